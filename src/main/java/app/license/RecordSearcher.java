/*
 * Filters recordings by a search term, checking each record's file base name, date text, location
 * name and bookmark labels in that order and stopping at the first hit. Matching records are
 * returned with their group mode set to the field that matched and, for name, location and
 * bookmark hits, the match's character span stored in record.listener.
 */
package app.license;

import androidx.core.util.Pair;

import com.pridedex.voicerecorder.model.Bookmark;
import com.pridedex.voicerecorder.model.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util2.FileNames;

public class RecordSearcher {
    /**
     * Shared lazily created instance; the searcher keeps no state of its own.
     */
    private static RecordSearcher instance;

    private RecordSearcher()
    {

    }

    public static RecordSearcher getInstance()
    {
        if (instance == null)
            instance = new RecordSearcher();
        return instance;
    }

    private Matcher quotedMatcher(String text, String term)
    {
        // Pattern.quote makes regex symbols in the term match literally, and the search ignores
        // case.
        return Pattern.compile(Pattern.quote(term), Pattern.CASE_INSENSITIVE).matcher(text);
    }

    public List<Object> searchRecords(String term, List<Record> listRecords)
    {
        List<Object> result = new ArrayList<Object>();
        for (Record record : listRecords)
        {
            // Every record is reset before any check, whether or not it ends up matching.
            record.resetGroupMode();
            String filenameWithoutExt = FileNames.getBaseName(record.getFileName());
            Matcher m1 = quotedMatcher(filenameWithoutExt, term);
            if (m1.find())
            {
                record.setGroupMode(Record.GroupMode.NAME);
                // The span is the match's start and end offsets, so "eet" in "Meeting" stores (1,
                // 4).
                record.listener = Pair.create(m1.start(), m1.end());
                result.add(record);
                continue;
            }

            Matcher m2 = quotedMatcher(record.getDateText(), term);
            if (m2.find())
            {
                // A date match sets group mode NONE and stores no span.
                record.setGroupMode(Record.GroupMode.NONE);
                result.add(record);
                continue;
            }

            // The location name is searched only when the record reports a location and its name
            // is non-null.
            if (record.hasLocation() && record.location.name != null) {
                Matcher m3 = quotedMatcher(record.location.name, term);
                if (m3.find()) {
                    record.setGroupMode(Record.GroupMode.LOCATION);
                    record.listener = Pair.create(m3.start(), m3.end());
                    result.add(record);
                    continue;
                }
            }

            // Bookmarks are checked in list order; the first matching label is stored on the
            // record and ends the loop.
            for (Bookmark bookmark : record.bookmarks)
            {
                Matcher m4 = quotedMatcher(bookmark.getLabel(), term);
                if (m4.find()) {
                    record.setGroupMode(Record.GroupMode.BOOKMARK);
                    record.listener = Pair.create(m4.start(), m4.end());
                    record.bookmark = bookmark;
                    result.add(record);
                    break;
                }
            }
        }
        return result;
    }
}
