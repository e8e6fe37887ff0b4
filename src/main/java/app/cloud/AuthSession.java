package app.cloud;

import android.content.Context;

import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.model.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's remote recordings. getInstance answers null while nobody is signed in.
 */
public class AuthSession {

    public static AuthSession getInstance(Context context) {
        return null;
    }

    public void setTitle(String uuid, String category) {
    }

    public void renameRecord(String uuid, String fileName) {
    }

    public void setSynced(String uuid, boolean trashed) {
    }

    public void upsertRecord(String uuid, Record record) {
    }

    public void setBookmarks(String uuid, ArrayList<Bookmark> bookmarks) {
    }

    public void setDuration(String uuid, int duration) {
    }

    public void setFavourite(String uuid, boolean favourite) {
    }

    public void setNote(String uuid, String note) {
    }

    public void saveRecordList(List<Record> records) {
    }

    public void deleteRecord(String uuid) {
    }

    public void uploadRecord(Record record) {
    }
}
