/*
 * Drives the Backup agent through Robolectric's backup shadows. State files in the cache folder
 * carry the record of what was sent between calls, and each backup() call reads one state file and
 * writes the next. The test checks that only settings and numbered saves are sent, that only
 * changed files are sent again, and that a restore writes the files back. It also checks that the
 * restore records the new state, so the next backup sends nothing.
 */
package net.brinevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private Backup agent;
    private File dir;

    @Test
    public void backsUpSettingsAndSavesOnlyWhenChangedAndRestoresThem() throws Exception {
        // The agent's files and cache folders are the ones written and read below.
        agent = BackupAgentController.of(new Backup()).create().get();
        dir = agent.getFilesDir();
        write("settings", 1, 2);
        write("0", 3);
        write("4", 4);
        write("notes", 5);
        // "notes" is never sent, and s0 does not exist yet, so every eligible file counts as new.
        TreeMap<String, byte[]> sent = backup("s0", "s1");
        // TreeMap keeps keys sorted, so the printed key list does not depend on the order of
        // sending.
        assertEquals("[0, 4, settings]", sent.keySet().toString());

        write("0", 6);
        TreeMap<String, byte[]> changed = backup("s1", "s2");
        assertEquals("[0]", changed.keySet().toString());
        // An unchanged file is not sent again.
        assertEquals("[]", backup("s2", "s3").keySet().toString());

        // The later copy of "0" ({6}) replaces the first ({3}), so the restore gets the newest
        // content.
        sent.putAll(changed);
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        for (String name : sent.keySet()) {
            new File(dir, name).delete();
            input.addEntity(BackupDataEntity.create(name, sent.get(name)));
        }
        // MODE_CREATE in open() lets the restore write a fresh state file, s4.
        agent.onRestore(input.build(), 1, open("s4"));
        assertArrayEquals(new byte[] {6}, Files.readAllBytes(new File(dir, "0").toPath()));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(new File(dir, "settings").toPath()));
        // Nothing is sent, so the state written by the restore matches the restored files.
        assertEquals("[]", backup("s4", "s5").keySet().toString());
    }

    private void write(String name, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        Files.write(new File(dir, name).toPath(), data);
    }

    private ParcelFileDescriptor open(String state) throws Exception {
        return ParcelFileDescriptor.open(new File(agent.getCacheDir(), state), ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_CREATE);
    }

    private TreeMap<String, byte[]> backup(String oldState, String newState) throws Exception {
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        agent.onBackup(open(oldState), out, open(newState));
        List<BackupDataEntity> entities = ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities();
        TreeMap<String, byte[]> sent = new TreeMap<>();
        for (BackupDataEntity e : entities) sent.put(e.key(), e.data());
        return sent;
    }
}
