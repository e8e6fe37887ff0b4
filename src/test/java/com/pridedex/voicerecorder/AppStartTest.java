package com.pridedex.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pridedex.voicerecorder.model.Category;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.license.AppPreferences;
import app.license.RecordDatabase;
import app.license.RecordManager;
import app.license.TrashManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Application app;
    private File folder;

    @Before
    public void setUp() throws Exception {
        AppProcess.reset();
        app = AppProcess.application();
        folder = Utils.getRecordingsFolder(app, true);
        folder.mkdirs();
    }

    private File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return file;
    }

    @Test
    public void startListsTheRecordsOfTheDatabaseAndTheFolderWithTheirCategories() throws Exception {
        RecordDatabase database = RecordDatabase.getInstance(app);
        database.insertRecording(file(folder, "meeting.m4a"), 5000, "meeting.m4a", "Work", new ArrayList<>(),
                "uuid-1", true, null, 1_700_000_000_000L);
        database.insertRecording(file(folder, "memo.m4a"), 3000, "memo.m4a", null, new ArrayList<>(),
                "uuid-2", false, null, 1_600_000_000_000L);
        file(folder, "found.wav");
        List<Category> saved = new ArrayList<>(Arrays.asList(new Category("Work", 3, 6)));
        new AppPreferences(app).saveCategories(saved);

        AppProcess.start();
        RecordManager manager = RecordManager.getInstance(app);
        AppProcess.await(() -> manager.getRecords().size() == 3 && !manager.isLoadingEmpty());

        List<Record> records = manager.getRecords();
        assertEquals(Arrays.asList("found.wav", "meeting.m4a", "memo.m4a"), Arrays.asList(records.get(0).getFileName(),
                records.get(1).getFileName(), records.get(2).getFileName()));
        List<Category> categories = manager.getCategories();
        assertEquals(Arrays.asList("All recordings", "Favourites", "Recordings", "Work"),
                Arrays.asList(categories.get(0).getName(), categories.get(1).getName(),
                        categories.get(2).getName(), categories.get(3).getName()));
        assertEquals(3, categories.get(0).getId());
        assertEquals(1, categories.get(1).getId());
        assertEquals(2, categories.get(2).getId());
        assertEquals(1, categories.get(3).getId());
        assertEquals(6, categories.get(3).getSortOrder());
        assertEquals(1, manager.getRecordsByCategory(3).size());
        assertTrue(RecordDatabase.getInstance(app).hasRecording(new File(folder, "found.wav").getAbsolutePath()));
    }

    @Test
    public void startEmptiesTrashOlderThanThirtyDaysAndKeepsNewerTrash() throws Exception {
        File trash = TrashManager.getTrashDir(app, true);
        assertNotNull(trash);
        Method encode = TrashManager.class.getDeclaredMethod("encodeBase62", long.class);
        encode.setAccessible(true);
        long day = 24L * 60 * 60 * 1000;
        File old = file(trash, ".deletedold.m4a#" + encode.invoke(null, System.currentTimeMillis() - 31 * day));
        File recent = file(trash, ".deletedrecent.m4a#" + encode.invoke(null, System.currentTimeMillis() - 29 * day));

        AppProcess.start();
        AppProcess.await(() -> !old.exists());

        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
