package app.license;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the recordings trashed while the app runs, newest last.
 */
public class RecentItems {
    private static RecentItems instance;
    private final List<String> items = new ArrayList<>();

    public static synchronized RecentItems getInstance(Context context) {
        if (instance == null) instance = new RecentItems();
        return instance;
    }

    public synchronized void add(String id) {
        items.add(id);
    }
}
