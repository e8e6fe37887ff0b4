/*
 * Process-wide store of the recordings list and categories that screens read and edit. A
 * RecordLoadTask runs on one worker thread and returns both lists through onDataLoaded, which
 * replaces them, clears the loading guard and notifies listeners on the main thread. Each edit
 * writes RecordDatabase first. Then, when remote sync is on and an AuthSession exists, it repeats
 * the change remotely under the cloud uuid the database keeps for that path. Trashing, restoring
 * and renaming also move files on disk and update the media index, the Drive queue and Dropbox.
 */
package app.license;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.model.Category;
import com.pridedex.voicerecorder.model.Record;
import com.pridedex.voicerecorder.sync.DriveSyncDatabase;
import com.pridedex.voicerecorder.sync.DriveUploadWorker;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import app.cloud.AuthSession;
import app.cloud.DropboxManager;
import app.cloud.RecordEdit;
import app.cloud.GoogleDriveManager;
import app.loader.RecordLoadTask;
import app.util2.FileNames;

public class RecordManager implements RecordLoadTask.LoadCallback {
    private static RecordManager instance;
    /**
     * Decides whether edits are mirrored remotely. It is read from AppPreferences at construction
     * and overwritten by setRecordingPathDisabled.
     */
    private boolean syncEnabled = false;
    /**
     * True from construction until the first onDataLoaded, which uses it to push the whole loaded
     * list remotely exactly once.
     */
    private boolean initialized;
    /**
     * getRecordsByCategory and updateFavoriteCount read index 0 as all records and index 1 as
     * favourites. The list therefore needs at least two entries before those run.
     */
    private List<Category> categories = new ArrayList<>();

    private MediaIndexer fileOps;
    /**
     * Set when a load is queued and cleared only in onDataLoaded. While it is set, new load
     * requests are dropped.
     */
    private boolean loading = false;
    private List<RecordsListener> listeners = new ArrayList<>();
    private List<Record> records = new ArrayList<>();
    private Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Path of the record to mark after the next load completes. It is separate from the
     * pendingPath handed to loadRecords.
     */
    private String pendingId = null;
    private RecordDatabase database;

    private static boolean matchesCategory(String s, Record record) {
        return record.getNote().equals(s);
    }

    private static boolean isFavorite(Record record) {
        return record.favorite;
    }

    private static boolean isInCategory(String s, Record record) {
        return record.getNote().equals(s);
    }

    private static boolean isFavoriteRecord(Record record) {
        return record.favorite;
    }

    public static synchronized RecordManager getInstance(Context context) {
        if (instance == null) instance = new RecordManager(context.getApplicationContext());
        return instance;
    }

    private static boolean matchesId(String id, Record record) {
        // Matches on summary, which holds the cloud uuid, not on the record's own id.
        // Objects.equals lets a null summary be compared without throwing.
        return Objects.equals(id, record.summary);
    }

    public RecordDatabase.NoteInfo getEntry(String path) {
        return database.getNoteInfo(path);
    }

    public void setPendingSelection(String path) {
        pendingId = path;
    }

    /**
     * Stores category locally, and the remote call sends the same string as the title.
     */
    public void setRecordName(String path, String category) {
        database.setCategory(path, category);
        if (syncEnabled) {
            AuthSession authSession = AuthSession.getInstance(context);
            if (authSession != null) {
                String uuid = database.getCloudUuid(path);
                // Without a stored cloud uuid there is no remote key, so only the local row
                // changes.
                if (uuid != null) {
                    authSession.setTitle(uuid, category);
                }
            }
        }
    }

    /**
     * On the main thread, since the listeners redraw the screens (a load calls back on its own
     * thread).
     */
    public void notifyListeners() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (RecordsListener recordsListener : listeners) {
                recordsListener.onRecordsChanged();
            }
        });
    }

    /**
     * Swaps the two entries rather than moving one: for from 2 and to 4, entries 2 and 4 trade
     * places and entry 3 stays. Each category's item count is then reset to its new index before
     * the order is saved.
     */
    public void reorderCategories(int from, int to) {
        Collections.swap(categories, from, to);
        for (int i = 0; i < categories.size(); i++) {
            ((Category) categories.get(i)).setItemCount(i);
        }
        new AppPreferences(context).saveCategories(categories);
    }

    /**
     * Counts favourites in the loaded list, writes the count into the id of the favourites entry
     * and returns it. With three favourite records, categories.get(1).id becomes 3.
     */
    public int updateFavoriteCount() {
        int count = 0;
        // Streams are available only from API 24. Older levels count with a loop that gives the
        // same result.
        if (Build.VERSION.SDK_INT >= 24)
            count = (int) records.stream().filter(record -> isFavoriteRecord(record)).count();
        else for (Record recordsNext : records) {
            if (recordsNext.favorite) count++;
        }
        ((Category) categories.get(1)).id = count;
        return count;
    }

    private RecordManager(Context context) {
        this.context = context;
        fileOps = new MediaIndexer(context);
        database = RecordDatabase.getInstance(this.context);
        initialized = true;
        syncEnabled = new AppPreferences(this.context).isUseRemoteRecordings();
    }

    /**
     * Synchronized with reload so two callers cannot both pass the loading check. A request made
     * while a load runs is dropped along with its arguments.
     */
    public synchronized void loadRecords(String pendingPath, boolean reload) {
        if (loading) return;
        loading = true;
        RecordLoadTask recordLoadTask = new RecordLoadTask(context, this);
        recordLoadTask.pendingId = pendingPath;
        recordLoadTask.reload = reload;
        // The single-thread executor keeps loads strictly one after another.
        executor.execute(recordLoadTask);
    }

    public void removeListener(RecordsListener recordsListener) {
        listeners.remove(recordsListener);
    }

    public void setRecordTag(String path, String uuid) {
        database.setCloudUuid(path, uuid);
    }

    /**
     * newName excludes the extension, which is taken from the old path: renaming /rec/a.m4a to b
     * gives /rec/b.m4a. Returns null for an empty path, an existing target or a failed rename, and
     * in those cases nothing else changes.
     */
    public File renameRecordFile(String path, String newName) {
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        String extension = FileNames.getExtension(path);
        String newPath = file.getParent() + "/" + newName + extension;
        File file2 = new File(newPath);
        if (file2.exists()) return null;
        if (!file.renameTo(file2)) {
            Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
            return null;
        }
        // The database row is moved before the cloud lookup, so the uuid is looked up under the
        // new path. The title keeps the extension, as a fresh insert does.
        database.updatePathAndTitle(path, newPath, file2.getName());
        // A take queued for Drive is uploaded under the name it keeps.
        DriveSyncDatabase.getInstance(context).renameItem(path, newPath);
        if (syncEnabled) {
            AuthSession authSession = AuthSession.getInstance(context);
            if (authSession != null) {
                String uuid = database.getCloudUuid(newPath);
                // Without a cloud uuid there is nothing remote to rename, but the renamed file is
                // still returned.
                if (uuid == null) return file2;
                authSession.renameRecord(uuid, newName + extension);
            }
        }
        return file2;
    }

    /**
     * The database is renamed by the old name first. The first loaded category with that name then
     * takes the new name, parent and order, and is returned. Null means no loaded category
     * matched, though the database change has already been made.
     */
    public Category updateCategory(Category category, String newName, int parentId, int sortOrder) {
        String name = category.getName();
        database.replaceCategory(name, newName);
        for (Category category2 : categories) {
            if (category2.getName().equals(name)) {
                category2.setName(newName);
                category2.setParentId(parentId);
                category2.setSortOrder(sortOrder);
                return category2;
            }
        }
        return null;
    }

    /**
     * Builds a Record for filePath without writing it to the database. If popDeletedCloudUuid
     * returns a uuid for path, that uuid becomes both id and summary, and the remote entry is
     * marked unsynced and upserted. Otherwise the id is a random UUID and summary stays null.
     */
    public Record addRecord(String path, String filePath) {
        String uuid = database.popDeletedCloudUuid(path);
        Record record = new Record(filePath, uuid == null ? UUID.randomUUID().toString() : uuid);
        File file = new File(filePath);
        record.setFileName(file.getName());
        // New records start in the default category named by R.string.records.
        record.note = context.getString(R.string.records);
        record.setDuration(Utils.getAudioDuration(file));
        record.summary = uuid;
        if (uuid != null && syncEnabled) {
            // Sync with remote database if synced
            AuthSession authSession = AuthSession.getInstance(context);
            if (authSession != null) {
                authSession.setSynced(uuid, false);
                authSession.upsertRecord(uuid, record);
            }
        }
        return record;
    }

    // Restore recording file from trash
    public boolean importRecord(String uuid) {
        boolean restored = true;
        // The uuid must map to a stored path whose file still exists. Otherwise false is returned
        // and nothing changes.
        String path = database.getPathByCloudUuid(uuid);
        if (path == null) return false;
        File file = new File(path);
        if (!file.exists()) return false;
        // TrashManager.restoreFile places the file two folders above its trashed path, so the new
        // record is built from the returned location.
        File restoreFile = new TrashManager(context).restoreFile(file);
        restored = restoreFile != null;
        if (restoreFile != null) {
            Record record = new Record(restoreFile.getAbsolutePath(), uuid);
            record.setFileName(restoreFile.getName());
            record.note = context.getString(R.string.records);
            record.setDuration(Utils.getAudioDuration(restoreFile));
            record.summary = uuid;
            // The one-argument save also queues the Drive upload and sends the file to Dropbox.
            saveRecord(record);
        }
        return restored;
    }

    public void setRecordingPathDisabled(boolean enabled) {
        // The argument is stored as is: true turns remote mirroring on.
        syncEnabled = enabled;
    }

    public void setRecordFile(String path, String session) {
        database.setUploadSession(path, session);
    }

    // Move file to recovery / trash
    public boolean trashRecord(String path, String id) {
        boolean deleted;
        boolean recentlyDeletedEnabled = new AppPreferences(context).isRecentlyDeletedEnabled();
        File file = new File(path);
        if (file.exists()) {
            if (recentlyDeletedEnabled) {
                File trashFile = TrashManager.createTrashFile(file);
                // No trash folder could be made beside the file.
                if (trashFile == null) return false;
                try {
                    deleted = file.renameTo(trashFile);
                } catch (Exception e2) {
                    return false;
                }
                if (!deleted) return false;
                String uuid = database.getCloudUuid(path);
                database.insertRecentlyDeleted(trashFile.getAbsolutePath(), uuid);
                RecentItems.getInstance(context).add(id);
                if (id != null && syncEnabled) {
                    AuthSession authSession = AuthSession.getInstance(context);
                    if (authSession != null) {
                        // The remote entry is flagged true here, while addRecord passes false when
                        // it reuses the uuid.
                        authSession.setSynced(id, true);
                    }
                }
            }
            else {
                try {
                    deleted = Utils.deleteRecordFile(file, false, false);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        else {
            deleted = true;
        }
        // Check renaming result
        if (!deleted) return false;
        // Delete record
        database.deleteRecording(path);
        // Update media scan
        fileOps.scanMediaFile(path);
        return true;
    }

    public void trashRecordById(String id) {
        String pathByUuid = database.getPathByCloudUuid(id);
        if (pathByUuid != null) {
            // The list is reloaded after any trash attempt, whatever its result. Nothing happens
            // when the uuid maps to no path.
            String message = "Recording trashed sucess=" + trashRecord(pathByUuid, id);
            loadRecords(null, true);
        }
    }

    public void setRecordBookmarks(String path, ArrayList arrayList) {
        // Like the setters below, this always writes locally and writes remotely only when sync is
        // on and a cloud uuid exists.
        database.setBookmarks(path, arrayList);
        if (syncEnabled) {
            AuthSession authSession = AuthSession.getInstance(context);
            if (authSession != null) {
                String uuid = database.getCloudUuid(path);
                if (uuid == null) return;
                authSession.setBookmarks(uuid, arrayList);
            }
        }
    }

    public void setRecordIndex(String path, int duration) {
        // Stores duration locally and, when synced, remotely.
        database.setDuration(path, duration);
        if (syncEnabled) {
            AuthSession authSession = AuthSession.getInstance(context);
            if (authSession != null) {
                String uuid = database.getCloudUuid(path);
                if (uuid == null) return;
                authSession.setDuration(uuid, duration);
            }
        }
    }

    public void setRecordFavorite(String path, boolean favourite) {
        database.setFavourite(path, favourite);
        if (syncEnabled) {
            AuthSession authSession = AuthSession.getInstance(context);
            if (authSession != null) {
                String uuid = database.getCloudUuid(path);
                if (uuid == null) return;
                authSession.setFavourite(uuid, favourite);
            }
        }
    }

    public void setRecordLocation(String path, String note, String extra) {
        // Both note and extra go to the database, but only note is sent remotely.
        database.setNote(path, note, extra);
        if (syncEnabled) {
            AuthSession authSession = AuthSession.getInstance(context);
            if (authSession != null) {
                String uuid = database.getCloudUuid(path);
                if (uuid == null) return;
                authSession.setNote(uuid, note);
            }
        }
    }

    public void sortRecords() {
        // Sorts the held list in place with the comparator Utils builds from the context.
        Collections.sort(records, Utils.getRecordComparator(context));
    }

    @Override
    public void onDataLoaded(List records, List categories) {
        // Both held lists are replaced by the ones the task passes in.
        this.records = records;
        this.categories = categories;
        boolean wasInitialized = initialized;
        // loading is cleared before listeners are told, so a listener may start another load
        // straight away.
        loading = false;
        initialized = false;
        // Only the first completed load after construction pushes the whole list remotely.
        if (wasInitialized && syncEnabled) {
            AuthSession authSession = AuthSession.getInstance(context);
            if (authSession != null) {
                authSession.saveRecordList(this.records);
            }
        }
        // The record whose path equals pendingId is marked. pendingId is cleared even when no
        // record matches.
        if (pendingId != null) {
            for (Record record : this.records) {
                if (record.getPath().equals(pendingId)) {
                    record.markSynced();
                    break;
                }
            }
            pendingId = null;
        }
        notifyListeners();
    }

    public void addListener(RecordsListener recordsListener) {
        listeners.add(recordsListener);
    }

    public void saveRecord(Record record) {
        saveRecord(record, true);
    }

    /**
     * A take whose name the save screen is still to choose is saved with toDropbox false:
     * RecordService hands it to Dropbox once its name is kept.
     */
    public void saveRecord(Record record, boolean toDropbox) {
        // The file, metadata and category are inserted before any sync step.
        database.insertRecording(new File(record.getPath()), record.getDuration(), record.getFileName(), record.note, record.bookmarks, record.getFolder(), record.favorite, record.location, record.getTimestamp());
        String uuid = record.summary;
        // A known cloud uuid is simply linked to the new row. With none, the record is uploaded as
        // a new remote entry when sync is on.
        if (uuid != null) {
            database.setCloudUuid(record.getPath(), record.summary);
        } else if (syncEnabled && record.summary == null) {
            AuthSession authSession = AuthSession.getInstance(context);
            if (authSession != null) {
                // Create new instance of record on remote database
                authSession.uploadRecord(record);
            }
        }
        // While the Drive backup uploads new recordings, this one is queued for it.
        GoogleDriveManager drive = new GoogleDriveManager(context);
        if (drive.isAccountLinked() && drive.isAutoUpload()) {
            DriveSyncDatabase.getInstance(context).addItem(record.getPath());
            DriveUploadWorker.scheduleUploadNow(context);
        }
        if (toDropbox) new DropboxManager(context).uploadFile(new File(record.getPath()));
    }

    public boolean hasFile(String fileName) {
        // Looks only in the recordings folder given by getRecordingsFolder with false, using the
        // exact joined path.
        return database.hasRecording(Utils.getRecordingsFolder(context, false).getAbsolutePath() + "/" + fileName);
    }

    public boolean deleteRecordFile(String id) {
        // Finds a trashed path by uuid and, if the file is still there, drops the stored cloud
        // uuid for it. The file and the remote entry are left alone. Returns false when either
        // check fails.
        String path = database.getDeletedPathByUuid(id);
        if (path == null) return false;
        if (!new File(path).exists()) return false;
        database.popDeletedCloudUuid(path);
        return true;
    }

    public String removeRecord(String path) {
        // Pops the uuid saved for a trashed path and deletes its remote entry when synced. Returns
        // the uuid, or null when none was stored. TrashManager calls this after permanently
        // deleting an expired file.
        String uuid = database.popDeletedCloudUuid(path);
        if (uuid != null && syncEnabled) {
            AuthSession authSession = AuthSession.getInstance(context);
            if (authSession != null) {
                authSession.deleteRecord(uuid);
            }
        }
        return uuid;
    }

    public boolean hasRecord(String uuid) {
        return database.hasCloudUuid(uuid);
    }

    public Record findRecord(String id) {
        // A null list, an empty list or a null id all give null.
        if (records == null || records.isEmpty() || id == null) {
            return null;
        }
        Record recordNext;
        if (Build.VERSION.SDK_INT >= 24) {
            // Returns the first record whose summary equals id, so records with a null summary
            // never match.
            recordNext = records.stream().filter(item -> matchesId(id, item)).findFirst().orElse(null);
        } else {
            Iterator it = records.iterator();
            recordNext = null;
            while (it.hasNext()) {
                Record record = (Record) it.next();
                if (id.equals(record.summary)) {
                    recordNext = record;
                    break;
                }
            }
        }
        return recordNext;
    }

    public List getCategories() {
        return categories;
    }

    public ArrayList getCategoryNames() {
        ArrayList arrayList = new ArrayList();
        if (categories == null || categories.size() == 0) return arrayList;
        for (Category category : categories) {
            // A category is listed when it is not expanded. The default records category is always
            // listed.
            if (!category.expanded || category.getName().equals(context.getString(R.string.records))) {
                arrayList.add(category.getName());
            }
        }
        return arrayList;
    }

    public List getRecordsInSameCategory(Record record) {
        if (record == null) return new ArrayList();
        // With nothing loaded, the given record alone is returned in a new list.
        if (records.size() == 0) return new ArrayList(Collections.singletonList(record));
        String note = record.getNote();
        if (Build.VERSION.SDK_INT >= 24) {
            // Matches on note, which holds the record's category name.
            return records.stream().filter(item -> matchesCategory(note, item)).collect(Collectors.toCollection(ArrayList::new));
        }
        ArrayList arrayList = new ArrayList();
        for (Record record2 : records) {
            if (record2.getNote().equals(note)) {
                arrayList.add(record2);
            }
        }
        return arrayList;
    }

    /**
     * Index 0 returns the held records list itself, index 1 a new list of favourites, and any
     * other index a new list of records whose note equals that category's name. An index past the
     * category list throws.
     */
    public List getRecordsByCategory(int i) {
        List arrayList;
        List records = getRecords();
        if (Build.VERSION.SDK_INT >= 24) {
            if (i == 0) return records;
            if (i == 1) {
                return this.records.stream().filter(item -> isFavorite(item)).collect(Collectors.toCollection(ArrayList::new));
            }
            String item = ((Category) categories.get(i)).getName();
            return this.records.stream().filter(item2 -> isInCategory(item, item2)).collect(Collectors.toCollection(ArrayList::new));
        }
        arrayList = new ArrayList();
        if (i == 0) return records;
        if (i == 1) {
            for (Record record2 : this.records) {
                if (record2.favorite) {
                    arrayList.add(record2);
                }
            }
            return arrayList;
        }
        String item = ((Category) categories.get(i)).getName();
        for (Record record2 : this.records) {
            if (record2.getNote().equals(item)) {
                arrayList.add(record2);
            }
        }
        return arrayList;
    }

    public List getRecords() {
        // Returns the held list itself, not a copy, or a new empty list when none is held.
        return records == null ? new ArrayList() : records;
    }

    /**
     * Applies a RecordEdit to the record whose summary equals its uuid, writing each changed field
     * locally. A category change triggers a full reload to regroup records. Favourite or file-name
     * changes only notify listeners. A description or bookmark change on its own notifies no one.
     */
    public void updateRecord(RecordEdit recordEdit) {
        boolean reload = false;
        boolean refresh = false;
        Record findRecord = findRecord(recordEdit.uuid);
        if (findRecord != null) {
            // transcript and note must be non-null here, since equals is called on them.
            if (recordEdit.description != null && !findRecord.transcript.equals(recordEdit.description)) {
                findRecord.transcript = recordEdit.description;
                database.setNote(findRecord.getPath(), recordEdit.description, null);
            }
            if (recordEdit.favourite != findRecord.favorite) {
                findRecord.favorite = recordEdit.favourite;
                database.setFavourite(findRecord.getPath(), recordEdit.favourite);
                refresh = true;
            }
            // Bookmarks are compared in serialized form, so an unchanged list is not rewritten.
            if (!Bookmark.serialize(findRecord.bookmarks).equals(recordEdit.bookmarks)) {
                findRecord.bookmarks = Bookmark.deserialize(recordEdit.bookmarks);
                database.setBookmarks(findRecord.getPath(), findRecord.bookmarks);
            }
            if (!findRecord.note.equals(recordEdit.category)) {
                findRecord.note = recordEdit.category;
                database.setCategory(findRecord.getPath(), recordEdit.category);
                reload = true;
            }
            String sanitizeFileName = FileNames.sanitizeFileName(recordEdit.fileName);
            // Both names are compared after sanitizing. The rename keeps the file's old extension
            // and, when synced, renames the remote entry too.
            if (!FileNames.sanitizeFileName(findRecord.getFileName()).equals(sanitizeFileName)) {
                File renameRecordFile = renameRecordFile(findRecord.getPath(), sanitizeFileName);
                if (renameRecordFile != null) {
                    findRecord.setFileName(renameRecordFile.getName());
                    findRecord.setPath(renameRecordFile.getAbsolutePath());
                    refresh = true;
                }
            }
        }
        if (reload) {
            loadRecords(null, true);
        }
        else if (refresh) {
            notifyListeners();
        }
    }

    public boolean isBookmarked(String path) {
        // Answers from the deleted cloud uuid table for path.
        return database.hasDeletedCloudUuid(path);
    }

    /**
     * Uses the same guard as loadRecords but queues a task with no pending path.
     */
    public synchronized void reload(boolean driveEnabled, boolean reload) {
        if (loading) return;
        loading = true;
        RecordLoadTask recordLoadTask = new RecordLoadTask(context, this);
        recordLoadTask.reload = reload;
        executor.execute(recordLoadTask);
    }

    public void refresh(boolean reload) {
        reload(GoogleDriveManager.isDriveEnabled(context), reload);
    }

    public boolean isInitialized() {
        // True only until the first load completes.
        return initialized;
    }

    public boolean isLoadingEmpty() {
        // True while a load runs and no records are held yet.
        return loading && records.isEmpty();
    }

    /**
     * Called on the main thread through notifyListeners after each load or visible edit.
     */
    public interface RecordsListener {
        void onRecordsChanged();
    }
}
