// Stand-in for the maker's speech-model library, in Java: one piece of a transcript, with its
// JSON form.
package com.smartmobitools.transclib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TranscriptionSegment {
    /** Times in hundredths of a second. */
    public int startTime;
    public int endTime;
    public String text;

    public TranscriptionSegment(int startTime, int endTime, String text) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }

    /** The start as m:ss, or h:mm:ss from an hour on. */
    public String getStartText() {
        int seconds = startTime / 100;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** {"segments":[{"start":…,"end":…,"text":…},…]} */
    public static JSONObject toJSON(List<TranscriptionSegment> segments) throws JSONException {
        JSONArray array = new JSONArray();
        for (TranscriptionSegment segment : segments) {
            array.put(new JSONObject()
                    .put("start", segment.startTime)
                    .put("end", segment.endTime)
                    .put("text", segment.text));
        }
        return new JSONObject().put("segments", array);
    }

    public static List<TranscriptionSegment> fromJSON(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("segments");
        List<TranscriptionSegment> segments = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            segments.add(new TranscriptionSegment(item.getInt("start"), item.getInt("end"), item.getString("text")));
        }
        return segments;
    }
}
