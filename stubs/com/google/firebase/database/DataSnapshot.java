/*
 * Stand-in for the Firebase Realtime Database library's snapshot: a node read from the JSON tree
 * that FirebaseDatabase keeps on this machine.
 */
package com.google.firebase.database;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String name : path.split("/")) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(name) : null;
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                children.add(child(keys.next()));
            }
        }
        return children;
    }

    /** String, Boolean, Long, Double, or a Map for a node with children; null when absent. */
    public Object getValue() {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (DataSnapshot child : getChildren()) {
                map.put(child.getKey(), child.getValue());
            }
            return map;
        }
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }
}
