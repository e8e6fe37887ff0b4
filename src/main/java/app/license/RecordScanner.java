/*
 * Finds audio files in the recordings folder, and in a secondary external folder when it can be
 * read, whose absolute paths are not already in a given record list. Each one becomes a new Record
 * with a random UUID. scanNewRecords stores the path to skip and both folders in fields before the
 * helpers read them, so each call reruns the whole scan.
 */
package app.license;

import android.content.Context;

import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.device.StorageUtils;
import app.util2.FileNames;

public class RecordScanner {
    private Context context;
    private File dir;
    private File externalDir;
    private String excludePath = null;

    public RecordScanner(Context context) {
        this.context = context;
    }

    private List buildRecords(List<File> list) {
        ArrayList arrayList = new ArrayList();
        for (File file : list) {
            String name = file.getName();
            long lastModified = file.lastModified();
            int duration = Utils.getAudioDuration(file);
            String uuid = UUID.randomUUID().toString();
           // The duration is passed to the Record as text, so 4200 becomes "4200".
           arrayList.add(new Record(name, lastModified, "" + duration, file.getAbsolutePath(), file.length(), uuid));
        }
        return arrayList;
    }

    private String getRecordingDir() {
        File recordingsFolder = Utils.getRecordingsFolder(context, true);
        if (recordingsFolder == null) return null;
        return recordingsFolder.getAbsolutePath();
    }

    private List findUnindexedFiles(List records, File directory) {
        // listFiles gives null for a missing folder or a read error, which yields an empty result.
        File[] listFiles = directory.listFiles();
        ArrayList arrayList = new ArrayList();
        if (listFiles == null) return arrayList;
        for (File file : listFiles) {
            // The dot is stripped, so a.m4a is checked as m4a.
            String extension = FileNames.getExtension(file.getAbsolutePath()).replace(".", "");
            if (!file.getAbsolutePath().equals(excludePath)) {
                if (FileNames.isSupportedExtension(extension)) {
                    boolean unindexed = true;
                    // Each file is checked by a linear search of the known paths, so the cost
                    // grows with files times records.
                    Iterator it = records.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            if (((Record) it.next()).getPath().equals(file.getAbsolutePath())) {
                                unindexed = false;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (unindexed) arrayList.add(file);
                }
            }
        }
        return arrayList;
    }

    public List scanNewRecords(List records, String excludePath) {
        String recordingDir = getRecordingDir();
        if (recordingDir == null) return new ArrayList();
        // Stored for findUnindexedFiles. A null excludePath excludes nothing, because equals with
        // null is false.
        this.excludePath = excludePath;
        dir = new File(recordingDir);
        externalDir = StorageUtils.getSecondaryExternalDir(context);
        // The primary folder is checked first, so when it is missing the external folder is
        // skipped too.
        if (!dir.exists()) return new ArrayList();
        List buildRecords = buildRecords(findUnindexedFiles(records, dir));
        File file = externalDir;
        // An unreadable or absent external folder leaves the result with primary files only.
        if (file == null || !file.canRead()) {
            return buildRecords;
        }
        buildRecords.addAll(buildRecords(findUnindexedFiles(records, externalDir)));
        return buildRecords;
    }
}
