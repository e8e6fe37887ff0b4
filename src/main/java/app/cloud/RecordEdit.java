package app.cloud;

/**
 * A recording as the user's remote records hold it; a change made on another device arrives as
 * one of these.
 */
public class RecordEdit {
    public String uuid;
    public String fileName;
    public String category;
    public String description;
    public String bookmarks;
    public boolean favourite;
    public boolean deleted;
    public boolean trashed;
    public boolean uploading;
    public long durationSeconds;
    public long timestamp;
}
