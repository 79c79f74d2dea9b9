/*
 * A plain field holder with package access and no behaviour or checks.
 */
package net.brinevio;

/**
 * One file read for a backup: its name, its bytes, the hex MD5 of them, and whether that differs
 * from the digest stored at the last backup.
 */
final class FileEntry {
	String name;
	byte[] data;
	String digest;
	boolean changed;
}
