package app.license;

import android.content.Context;

import com.smartmobitools.transclib.TranscriptionSegment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and saves the transcript segments of a recording, keyed by its audio uuid.
 */
public class TranscriptionStore {
    private static TranscriptionStore instance;
    private final TranscriptionDatabase database;

    private TranscriptionStore(Context context) {
        database = TranscriptionDatabase.getInstance(context);
    }

    public static synchronized TranscriptionStore getInstance(Context context) {
        if (instance == null) instance = new TranscriptionStore(context.getApplicationContext());
        return instance;
    }

    /**
     * The saved segments (an empty list when a run found none), or null when the recording was
     * never transcribed.
     */
    public List<TranscriptionSegment> getSegments(String audioUuid) {
        String json = database.queryTranscription(audioUuid);
        if (json == null || json.isEmpty()) return null;
        try {
            return TranscriptionSegment.fromJSON(new JSONObject(json));
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    public void saveTranscription(String audioUuid, List<TranscriptionSegment> segments) throws JSONException {
        database.saveTranscription(audioUuid, TranscriptionSegment.toJSON(segments).toString());
    }
}
