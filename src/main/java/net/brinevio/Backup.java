/*
 * Backs up and restores the app's settings file and digit-named files in its files directory
 * through Android's key/value backup. onBackup reads each candidate with readEntry and compares
 * its MD5 hex digest with the name-to-digest map that readMap loads from the previous state. It
 * sends only the files whose digest differs, then saves the updated map with writeMap. onRestore
 * writes each entity back to its file and records its digest, and both sides touch files under
 * Platform.fileLock.
 */
package net.brinevio;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

import mojo.Platform;

import app.core.StringUtils;

public class Backup extends BackupAgent {
	@Override
	public void onCreate() {
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		File filesDir = getFilesDir();
		String[] fileList = filesDir.list();
		// If the directory is empty or cannot be listed, nothing is sent and newState is left
		// unwritten.
		if(fileList == null || fileList.length == 0) return;
		
		HashMap<String, String> oldDigests = new HashMap<String, String>();
		if(oldState != null) readMap(oldState, oldDigests);
		ArrayList<FileEntry> files = new ArrayList<FileEntry>();
		boolean needUpdate = false;
		for(int i = 0;i < fileList.length;i++){
			String fileName = fileList[i];
			char c0 = fileName.charAt(0);
			// only the settings file and files whose name starts with a digit are backed up
			if(fileName.equals("settings") || c0 >= '0' && c0 <= '9'){
				File file = new File(filesDir, fileName);
				FileEntry fileEntry = readEntry(file);
				if(fileEntry != null){
					files.add(fileEntry);
					String newDigest = fileEntry.digest;
					String oldDigest = oldDigests.get(fileEntry.name);
					// A file absent from the old map gives a null oldDigest, so equals returns
					// false and the file counts as changed.
					fileEntry.changed = !newDigest.equals(oldDigest);
					needUpdate |= fileEntry.changed;
					// oldDigests doubles as the new state map, so names of files no longer present
					// keep their earlier entries.
					oldDigests.put(fileEntry.name, fileEntry.digest);
				}
			}
		}
		
		if(needUpdate){
			for(FileEntry fileEntry : files){
				// Unchanged files are not written again in this pass.
				if(!fileEntry.changed) continue;
				byte[] buf = fileEntry.data;
				int size = buf.length;
				data.writeEntityHeader(fileEntry.name, size);
				data.writeEntityData(buf, size);
			}
		}
		writeMap(newState, oldDigests);
	}
	
	private static FileEntry readEntry(File file){
		FileEntry fileEntry = null;
		try{
			byte[] buf;
			// Holding Platform.fileLock keeps this read from interleaving with other code that
			// locks the same object.
			synchronized(Platform.fileLock){
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				int size = (int) raf.length();
				buf = new byte[size];
				raf.readFully(buf, 0, size);
				raf.close();
			}
			fileEntry = new FileEntry();
			fileEntry.name = file.getName();
			fileEntry.data = buf;
			fileEntry.digest = StringUtils.toHex(Platform.md5(buf, buf.length));
		}
		catch(Exception e){
			// Any read or digest failure yields null, and onBackup then skips that file.
			fileEntry = null;
		}
		return fileEntry;
	}
	
	private static void readMap(ParcelFileDescriptor pfd, HashMap<String, String> map){
		try{
			FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
			DataInputStream is = new DataInputStream(fis);
			// The entry count is stored as a short; a read error stops the loop and leaves the map
			// holding only the entries read so far.
			short size = is.readShort();
			for(int i = 0;i < size;i++){
				String name = is.readUTF();
				String digest = is.readUTF();
				map.put(name, digest);
			}
		}
		catch(Exception e){}
	}
	
	private static void writeMap(ParcelFileDescriptor pfd, HashMap<String, String> map){
		try{
			FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
			DataOutputStream os = new DataOutputStream(fos);
			os.writeShort(map.size());
			for(String name : map.keySet()){
				String digest = map.get(name);
				os.writeUTF(name);
				os.writeUTF(digest);
			}
		}
		catch(Exception e){}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		File filesDir = getFilesDir();
		HashMap<String, String> digests = new HashMap<String, String>();
		while(data.readNextHeader()){
			String name = data.getKey();
			int size = data.getDataSize();
			byte[] buf = new byte[size];
			data.readEntityData(buf, 0, size);
			synchronized(Platform.fileLock){
				RandomAccessFile raf = new RandomAccessFile(new File(filesDir, name), "rw");
				// Truncating first leaves the file holding exactly the restored bytes, even over a
				// longer existing copy.
				raf.setLength(0L);
				raf.write(buf);
				raf.close();
			}
			// Recording the restored bytes' digest lets the next onBackup treat this file as
			// unchanged.
			digests.put(name, StringUtils.toHex(Platform.md5(buf, size)));
		}
		writeMap(newState, digests);
	}
}
