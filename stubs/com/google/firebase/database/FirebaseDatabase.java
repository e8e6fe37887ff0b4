/*
 * Stand-in for the Firebase Realtime Database library: the tree is kept on this machine, as JSON
 * in the app's files dir (firebase-database.json). The app context comes from init(Context).
 */
package com.google.firebase.database;

import android.content.Context;


import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final File file;

    private FirebaseDatabase(Context context) {
        file = new File(context.getFilesDir(), "firebase-database.json");
    }

    public static synchronized void init(Context context) {
        instance = new FirebaseDatabase(context.getApplicationContext());
    }

    public static synchronized FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** The node at path: a JSONObject, a plain value, or null when there is none. */
    synchronized Object read(String path) throws IOException, JSONException {
        Object node = new JSONObject(file.exists() ? read() : "{}");
        for (String key : split(path)) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
        }
        return node;
    }

    /**
     * Writes each value at path/key, where a key may itself be a path; null removes the node.
     * Nodes on the way that are missing or hold a plain value become objects.
     */
    synchronized void update(String path, Map<String, Object> values) throws IOException, JSONException {
        JSONObject root = new JSONObject(file.exists() ? read() : "{}");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String[] keys = split(path + "/" + entry.getKey());
            JSONObject node = root;
            for (int i = 0; i < keys.length - 1; i++) {
                JSONObject next = node.optJSONObject(keys[i]);
                if (next == null) {
                    next = new JSONObject();
                    node.put(keys[i], next);
                }
                node = next;
            }
            if (entry.getValue() == null) {
                node.remove(keys[keys.length - 1]);
            } else {
                node.put(keys[keys.length - 1], JSONObject.wrap(entry.getValue()));
            }
        }
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Can't replace " + file);
        }
    }

    private static String[] split(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    private String read() throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
