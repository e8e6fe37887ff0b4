/*
 * Moves recordings into a hidden .deleted folder beside them, under names of the form
 * .deleted<name>#<code>, where the code is the deletion time in milliseconds. It lists them back
 * as DeletedRecord objects by parsing those names, and restores them to the folder above the trash
 * folder. Emptying runs on an AsyncTask that permanently deletes expired entries and asks
 * RecordManager.removeRecord to drop their stored cloud uuids and remote entries.
 */
package app.license;

import android.content.Context;
import android.os.AsyncTask;

import com.pridedex.voicerecorder.model.DeletedRecord;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util2.FileNames;

/**
 * Manager for recently deleted recordings and their base62 naming format.
 */
public class TrashManager {
    private Context context;

    public TrashManager(Context context) {
        this.context = context;
    }

    /**
     * Digits run least significant first. Reading from the last character, each step multiplies by
     * 62 and adds the digit's index, so BB gives 1*62+1 = 63. A character outside the alphabet
     * adds -1.
     */
    private static long decodeBase62(String str) {
        if (str.length() == 0) return 0L;
        long value = 0;
        for (int i = str.length() - 1; i >= 0; i--) {
            value = (value * 62) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".indexOf(str.charAt(i));
        }
        return value;
    }

    private static String encodeBase62(long value) {
        String str = "";
        while (value > 0) {
            // The lowest digit is written first, so 64 becomes C then B, giving CB. decodeBase62
            // reads that back as 64.
            str = str + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".charAt((int) (value % 62));
            value /= 62;
        }
        return str;
    }

    public static File createTrashFile(File file) {
        File ensureTrashDir;
        try {
            ensureTrashDir = ensureTrashDir(file.getParentFile());
        }
        catch (IOException e) {
            return null;
        }
        // For /r/a.m4a this names /r/.deleted/.deleteda.m4a#<code>. Two trashes of the same name
        // in the same millisecond get the same path.
        return new File(ensureTrashDir.getAbsolutePath() + "/" + String.format(".deleted%s#%s", file.getName(), encodeBase62(System.currentTimeMillis())));
    }

    public static File getRestoreFile(DeletedRecord deletedRecord) {
        // Goes up two levels from the trashed path, from the trash folder to the recordings
        // folder.
        File parentFile = new File(deletedRecord.getPath()).getParentFile().getParentFile();
        String fileName = deletedRecord.getFileName();
        String extension = FileNames.getExtension(fileName);
        String sanitizeFileName = FileNames.sanitizeFileName(fileName);
        File file = new File(parentFile, fileName);
        if (!file.exists()) {
            return file;
        }
        // Tries <sanitized name>-0<extension> through -19 in turn and takes the first free one.
        for (int i = 0; i < 20; i++) {
            file = new File(parentFile, sanitizeFileName + '-' + i + extension);
            if (!file.exists()) {
                return file;
            }
        }
        // Every name is taken; a rename would overwrite the last one.
        return null;
    }

    public static File getTrashDir(Context context, boolean isAppStorage) {
        File recordingsFolder = Utils.getRecordingsFolder(context, isAppStorage);
        // Null when the recordings folder is unavailable or its trash folder cannot be made.
        if (recordingsFolder == null) return null;
        try {
            return ensureTrashDir(recordingsFolder);
        } catch (Exception e) {
            return null;
        }
    }

    public static File ensureTrashDir(File file) throws IOException {
        if (file == null) {
            throw new IOException("Root file is null");
        }
        File file2 = new File(file.getAbsolutePath() + "/.deleted");
        File file3 = new File(file2.getAbsolutePath() + "/.nomedia");
        // A plain file named .deleted is removed so the folder can be created. mkdir does not
        // create missing parents.
        if (!file2.exists() || !file2.isDirectory()) {
            if (file2.exists() && file2.isFile()) {
                Utils.deleteFile(file2);
            }
            if (!file2.mkdir()) {
                throw new IOException("Unable to create recovery folder");
            }
        }
        // The .nomedia marker keeps media scanners out of the trash folder. Failure to create it
        // is ignored.
        if (!file3.exists()) {
            try {
                new File(file2.getAbsolutePath() + "/.nomedia").createNewFile();
            }
            catch (Exception e) { }
        }
        return file2;
    }

    private ArrayList listTrashFiles(File file) {
        if (file == null) return new ArrayList();
        File[] listFiles = file.listFiles();
        if (listFiles == null) return new ArrayList();
        ArrayList arrayList = new ArrayList();
        for (File file2 : listFiles) {
            // Only names with the prefix and a # are parsed, so entries such as .nomedia are
            // skipped. A name that still fails to parse is dropped by the catch.
            if (file2.getName().startsWith(".deleted") && file2.getName().contains("#")) {
                try {
                    // Eight characters remove the .deleted prefix, and the last # splits the rest,
                    // so .deleteda#b.m4a#BB yields a#b.m4a deleted at 63.
                    String substring = file2.getName().substring(8);
                    int lastIndexOf = substring.lastIndexOf("#");
                    String substring2 = substring.substring(0, lastIndexOf);
                    String substring3 = substring.substring(lastIndexOf + 1);
                    long lastModified = file2.lastModified();
                    long decodeBase62 = decodeBase62(substring3);
                    int duration = Utils.getAudioDuration(file2);
                    arrayList.add(new DeletedRecord(substring2, file2.getAbsolutePath(), decodeBase62, lastModified, file2.length(), duration));
                }
                catch (Exception e) { }
            }
        }
        return arrayList;
    }

    public static void sortTrash(List list) {
        Collections.sort(list, new DeletedRecord.NewestFirstComparator());
    }

    // Permanently deletes expired trashed recordings in the background
    public void emptyTrash() {
        // Returns at once. The scan and the deletions run on the AsyncTask's worker.
        new EmptyTrashTask().execute(new Void[0]);
    }

    public boolean deleteTrashedRecord(DeletedRecord deletedRecord, boolean permanent) {
        try {
            // Any exception from the delete counts as failure.
            return Utils.deleteRecordFile(new File(deletedRecord.getPath()), permanent, true);
        } catch (Exception e) {
            return false;
        }
    }

    public ArrayList getTrashedRecords() {
        File trashDir = getTrashDir(context, true);
        File trashDir2 = getTrashDir(context, false);
        ArrayList listTrashFiles = listTrashFiles(trashDir);
        // The second folder is added only when it exists and differs from the first, so one
        // folder is never listed twice.
        if (trashDir2 != null && (trashDir == null || !trashDir2.getAbsolutePath().equals(trashDir.getAbsolutePath()))) {
            listTrashFiles.addAll(listTrashFiles(trashDir2));
        }
        return listTrashFiles;
    }

    public File restoreRecord(DeletedRecord deletedRecord) {
        try {
            File file = new File(deletedRecord.getPath());
            File restoreFile = getRestoreFile(deletedRecord);
            // If getRestoreFile found no free name, renameTo(null) throws and the catch returns
            // null.
            if (file.renameTo(restoreFile)) {
                return restoreFile;
            }
        } catch (Exception e) { }
        return null;
    }

    public File restoreFile(File file) {
        String name = file.getName();
        int duration = Utils.getAudioDuration(file);
        long lastModified = file.lastModified();
        DeletedRecord deletedRecord;
        // Names in the trash format are parsed as in listTrashFiles. Any other file is treated as
        // deleted now under its own name. Either way, the target lies in the folder two levels
        // above the file.
        if (name.startsWith(".deleted") && name.contains("#")) {
            String substring = name.substring(8);
            int lastIndexOf = substring.lastIndexOf("#");
            String originalName = substring.substring(0, lastIndexOf);
            long deletedAt = decodeBase62(substring.substring(lastIndexOf + 1));
            deletedRecord = new DeletedRecord(originalName, file.getAbsolutePath(), deletedAt, lastModified, file.length(), duration);
        } else {
            deletedRecord = new DeletedRecord(file.getName(), file.getAbsolutePath(), System.currentTimeMillis(), lastModified, file.length(), duration);
        }
        return restoreRecord(deletedRecord);
    }

    private class EmptyTrashTask extends AsyncTask {
        protected Void emptyTrashInBackground(Void... voidArr) {
            // An exception anywhere ends the pass silently, and the later records wait for the
            // next run.
            try {
                List<DeletedRecord> trashedRecords = getTrashedRecords();
                RecordManager instance = RecordManager.getInstance(TrashManager.this.context);
                for (DeletedRecord deletedRecord : trashedRecords) {
                    // Only expired records that were actually deleted lose their stored cloud
                    // uuid. removeRecord gets the trash path, which is the key trashRecord stored.
                    if (deletedRecord.isExpired() && deleteTrashedRecord(deletedRecord, true)) {
                        instance.removeRecord(deletedRecord.getPath());
                    }
                }
            }
            catch (Exception e) { }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // emptyTrash passes a Void array, so the cast holds.
            return emptyTrashInBackground((Void[]) objects);
        }
    }
}
