/*
 * Stand-in for the Firebase Realtime Database library's reference: a path into the JSON tree that
 * FirebaseDatabase keeps on this machine. Reads and writes finish before the task is returned.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;

import java.io.IOException;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    /** Reads the node at this path once. */
    public Task<DataSnapshot> get() {
        try {
            return Tasks.forResult(new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), database.read(path)));
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        try {
            database.update(path, update);
            return Tasks.forResult(null);
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
    }
}
