package app.cloud;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.pridedex.voicerecorder.cloud.operations.DownloadOperation;
import com.pridedex.voicerecorder.cloud.operations.UploadOperation;
import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.model.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import app.license.RecordManager;

/**
 * The signed-in user's remote recordings. Each recording is a node of the user's records
 * (database), keyed by its cloud uuid, and its audio is "<uuid>.bin" in the user's files (storage).
 * getInstance answers null while nobody is signed in.
 */
public class AuthSession {
    private static AuthSession instance;

    public final DatabaseReference database;
    public final StorageReference storage;
    public final RecordManager recordStore;
    private final Context context;
    private final String uid;

    private AuthSession(Context context, String uid) {
        this.context = context;
        this.uid = uid;
        database = FirebaseDatabase.getInstance().getReference().child("recordings").child(uid);
        storage = FirebaseStorage.getInstance().getReference().child(uid);
        recordStore = RecordManager.getInstance(context);
    }

    public static synchronized AuthSession getInstance(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            instance = null;
        } else if (instance == null || !instance.uid.equals(user.getUid())) {
            instance = new AuthSession(context.getApplicationContext(), user.getUid());
        }
        return instance;
    }

    /**
     * Remote recordings were just turned on: the records loaded so far are synced as the first
     * load syncs them.
     */
    public static void init(Context context) {
        AuthSession session = getInstance(context);
        if (session != null) {
            session.saveRecordList(session.recordStore.getRecords());
        }
    }

    public void setTitle(String uuid, String category) {
        update(uuid, "category", category);
    }

    public void renameRecord(String uuid, String fileName) {
        update(uuid, "fileName", fileName);
    }

    public void setSynced(String uuid, boolean trashed) {
        update(uuid, "trashed", trashed);
    }

    public void upsertRecord(String uuid, Record record) {
        database.child(uuid).updateChildren(values(record));
    }

    public void setBookmarks(String uuid, ArrayList<Bookmark> bookmarks) {
        update(uuid, "bookmarks", Bookmark.serialize(bookmarks));
    }

    /** The duration arrives in ms; the remote records keep seconds. */
    public void setDuration(String uuid, int duration) {
        update(uuid, "duration", duration / 1000L);
    }

    public void setFavourite(String uuid, boolean favourite) {
        update(uuid, "favourite", favourite);
    }

    public void setNote(String uuid, String note) {
        update(uuid, "description", note);
    }

    /**
     * Uploads the records that have no cloud uuid yet, then brings this device up to date with
     * the remote records: the ones it lacks are downloaded, the others take the remote changes.
     */
    public void saveRecordList(List<Record> records) {
        for (Record record : new ArrayList<>(records)) {
            if (record.summary == null) {
                uploadRecord(record);
            }
        }
        database.get().addOnSuccessListener(snapshot -> {
            for (DataSnapshot node : snapshot.getChildren()) {
                RecordEdit edit = toRecordEdit(node);
                if (recordStore.hasRecord(edit.uuid)) {
                    if (edit.trashed || edit.deleted) {
                        recordStore.trashRecordById(edit.uuid);
                    } else {
                        recordStore.updateRecord(edit);
                    }
                } else if (!edit.trashed && !edit.deleted) {
                    DownloadOperation.scheduleDownload(context, edit);
                }
            }
        });
    }

    public void deleteRecord(String uuid) {
        update(uuid, "deleted", true);
    }

    /** A new record: it gets a cloud uuid, its remote record, and its audio is queued for upload. */
    public void uploadRecord(Record record) {
        String uuid = UUID.randomUUID().toString();
        recordStore.setRecordTag(record.getPath(), uuid);
        record.summary = uuid;
        Map<String, Object> values = values(record);
        values.put("isUploading", true);
        database.child(uuid).updateChildren(values);
        UploadOperation.scheduleUpload(context, uuid);
    }

    /** The remote record, or null when there is none; waits for the read (not on the main thread). */
    public RecordEdit getRecordEdit(String uuid) throws ExecutionException, InterruptedException {
        DataSnapshot node = Tasks.await(database.child(uuid).get());
        return node.exists() ? toRecordEdit(node) : null;
    }

    private void update(String uuid, String key, Object value) {
        database.child(uuid).updateChildren(Collections.singletonMap(key, value));
    }

    private static Map<String, Object> values(Record record) {
        Map<String, Object> values = new HashMap<>();
        values.put("fileName", record.getFileName());
        values.put("category", record.note);
        values.put("description", record.transcript);
        values.put("bookmarks", Bookmark.serialize(record.bookmarks));
        values.put("favourite", record.favorite);
        values.put("duration", record.getDuration() / 1000);
        values.put("timestamp", record.getTimestamp());
        values.put("trashed", false);
        values.put("deleted", false);
        return values;
    }

    private static RecordEdit toRecordEdit(DataSnapshot node) {
        RecordEdit edit = new RecordEdit();
        edit.uuid = node.getKey();
        edit.fileName = (String) node.child("fileName").getValue();
        edit.category = (String) node.child("category").getValue();
        edit.description = (String) node.child("description").getValue();
        edit.bookmarks = (String) node.child("bookmarks").getValue();
        edit.favourite = Boolean.TRUE.equals(node.child("favourite").getValue());
        edit.deleted = Boolean.TRUE.equals(node.child("deleted").getValue());
        edit.trashed = Boolean.TRUE.equals(node.child("trashed").getValue());
        edit.uploading = Boolean.TRUE.equals(node.child("isUploading").getValue());
        edit.durationSeconds = number(node.child("duration"));
        edit.timestamp = number(node.child("timestamp"));
        return edit;
    }

    private static long number(DataSnapshot node) {
        Object value = node.getValue();
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }
}
