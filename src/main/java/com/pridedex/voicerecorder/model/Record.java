/*
 * Holds one voice recording's file data and its list-display state, and maps a color index to
 * drawable and color resources. A record is built from a file path, from explicit metadata, or
 * from a Parcel. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order. Fields they skip, such as starred, position, selection, group mode, title and the sync
 * flags, come back at their defaults. The three static color helpers share one twelve-entry color
 * order, and any negative index selects the theme accent or primary instead.
 */
package com.pridedex.voicerecorder.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import com.pridedex.voicerecorder.R;
import com.pridedex.voicerecorder.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class Record implements Parcelable {
    /**
     * Renders each bookmark position, read as whole seconds, as minutes:seconds joined by spaces,
     * or "-" when there are none. For positions 75 and 5 the loop builds "01:15 00:05 " and the
     * substring drops the final space, giving "01:15 00:05". Minutes past 99 print with more than
     * two digits.
     */
    public static String formatBookmarks(ArrayList<Bookmark> markers) {
        if (markers == null || markers.size() == 0)
            return "-";
        String val = "";
        for (Bookmark marker : markers) {
            val += String.format("%02d:%02d ", marker.getPositionInt() / 60, marker.getPositionInt() % 60);
        }
        return val.substring(0, val.length() - 1);
    }

    /**
     * Maps colorIndex 0 to 11 onto the circle drawables in the shared color order. Any negative
     * value gives the accent circle, and 12 or more throws ArrayIndexOutOfBoundsException.
     */
    public static int getCircleBackground(int colorIndex) {
        if (colorIndex <= -1)
            return R.drawable.bg_circle_accent;
        int[] colors = {R.drawable.bg_circle_orange, R.drawable.bg_circle_deep_orange, R.drawable.bg_circle_red, R.drawable.bg_circle_pink,
                R.drawable.bg_circle_blue, R.drawable.bg_circle_indigo, R.drawable.bg_circle_lime, R.drawable.bg_circle_green,
                R.drawable.bg_circle_teal, R.drawable.bg_circle_blue_grey, R.drawable.bg_circle_grey, R.drawable.bg_circle_brown};
        return colors[colorIndex];
    }

    /**
     * Uses the same order as getCircleBackground but returns color resources. A negative index
     * instead resolves the theme's colorPrimary through Utils.getThemeResourceId, so the Context
     * is only used in that case.
     */
    public static int getCircleColor(Context context, int colorIndex) {
        if (colorIndex <= -1)
            return Utils.getThemeResourceId(context, R.attr.colorPrimary);
        int[] colors = {R.color.circleOrangeColor, R.color.circleDeepOrangeColor, R.color.circleRedColor, R.color.circlePinkColor,
                R.color.circleBlueColor, R.color.circleIndigoColor, R.color.circleLimeColor, R.color.circleGreenColor, R.color.circleTealColor,
                R.color.circleBlueGreyColor, R.color.circleGreyColor, R.color.circleBrownColor};
        return colors[colorIndex];
    }

    /**
     * Section backgrounds in the same twelve-color order. A negative index gives the accent
     * background, and the index must stay below 12.
     */
    public static int getSectionBackground(int colorIndex) {
        if (colorIndex <= -1)
            return R.drawable.section_background_accent;
        int[] backgrounds = {R.drawable.section_background_orange, R.drawable.section_background_deep_orange, R.drawable.section_background_red,
                R.drawable.section_background_pink, R.drawable.section_background_blue, R.drawable.section_background_indigo,
                R.drawable.section_background_lime, R.drawable.section_background_green, R.drawable.section_background_teal,
                R.drawable.section_background_blue_grey, R.drawable.section_background_grey, R.drawable.section_background_brown};
        return backgrounds[colorIndex];
    }

    /**
     * Lets the platform rebuild records from a Parcel through the Parcel constructor, and newArray
     * sizes typed arrays.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Record createFromParcel(Parcel in) {
            return new Record(in);
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };
    /**
     * Root folder fixed at construction, so it stays the same even when setPath later changes
     * path.
     */
    private final String folder;
    private String fileName;
    private String path;
    /**
     * Kept as decimal text: setDuration writes it and getDuration parses it back to a long.
     */
    private String duration;
    /**
     * Stays -1 until setPosition assigns a list position, and it is not parceled.
     */
    private int position = -1;
    public boolean active = true;
    public boolean loaded = true;
    public long timestamp;
    public String note = "";
    public Bookmark bookmark;
    public ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
    public boolean favorite = false;
    public boolean starred = false;
    private long size;
    public boolean nameMatched = false;
    public boolean pinned = false;
    /**
     * Index into the shared color order used by the static helpers; -1 selects their accent or
     * primary defaults.
     */
    public int colorIndex = -1;
    public Location location;
    public String transcript;
    public String summary;
    public Pair<Integer, Integer> listener;
    private boolean selected;
    private GroupMode groupMode;
    private String title;
    public enum GroupMode {
        NONE, NAME, BOOKMARK, LOCATION
    }
    /**
     * Takes fileName from the last path segment. duration, timestamp and size stay unset, so
     * getDuration throws NumberFormatException on the null duration until setDuration runs.
     */
    public Record(String path, String rootPath) {
        super();
        this.path = path;
        File file = new File(path);
        this.folder = rootPath;
        fileName = file.getName();
    }

    public Record(String fileName, long timestamp, String duration, String path, long size, String folder) {
        super();
        this.fileName = fileName;
        this.timestamp = timestamp;
        this.duration = duration;
        this.path = path;
        this.folder = folder;
        this.size = size;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    public Record(Parcel parcel) {
        fileName = parcel.readString();
        duration = parcel.readString();
        path = parcel.readString();
        note = parcel.readString();
        // readList appends into the list made by the field initializer, which is still empty here.
        parcel.readList(this.bookmarks, Bookmark.class.getClassLoader());
        timestamp = parcel.readLong();
        folder = parcel.readString();
        size = parcel.readLong();
        favorite = parcel.readInt() == 1;
        colorIndex = parcel.readInt();
        nameMatched = parcel.readInt() == 1;
        pinned = parcel.readInt() == 1;
        loaded = parcel.readInt() == 1;
        location = parcel.readParcelable(Location.class.getClassLoader());
        transcript = parcel.readString();
        summary = parcel.readString();
    }

    boolean dirty = false;
    public boolean synced = false;
    public boolean recoverable = true;

    public boolean isSynced() {
        return synced;
    }

    public void markSynced() {
        synced = true;
    }

    /**
     * Sets NONE explicitly; until any setter runs, groupMode is null.
     */
    public void resetGroupMode() {
        groupMode = GroupMode.NONE;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public String getFolder() {
        return folder;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Hashes only name, path, note, duration and folder, so changing any of them through the
     * setters or the public note field changes the hash of a record already held in a hash-based
     * collection.
     */
    @Override
    public int hashCode() {
        return Objects.hash(fileName, path, note, duration, folder);
    }

    public String getPath() {
        return path;
    }

    /**
     * nameMatched becomes true only when lastPath equals this record's path; a null lastPath
     * clears it.
     */
    public void setMatchState(String lastPath, boolean _pinned) {
        nameMatched = lastPath != null && lastPath.equals(path);
        pinned = _pinned;
    }

    /**
     * Stores the number as text, so 90500 becomes "90500" for getDuration to parse.
     */
    public void setDuration(long duration) {
        this.duration = "" + duration;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setGroupMode(GroupMode groupMode) {
        this.groupMode = groupMode;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Formats timestamp, taken as milliseconds since the epoch, as a short date in the device's
     * current locale, building a new formatter on each call.
     */
    public String getDateText() {
        Date date = new Date(timestamp);
        DateFormat formater = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        return formater.format(date);
    }

    public String getDateTimeText() {
        Date date = new Date(timestamp);
        DateFormat formater = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        return formater.format(date);
    }

    public long getDuration() {
        return Long.parseLong(duration);
    }

    public String getNote() {
        return note;
    }

    /**
     * Returns "" without coordinates, "Unknown" when coordinates exist but the name is empty, and
     * the stored name otherwise.
     */
    public String getLocationName() {
        if (location == null || !location.hasCoordinates())
            return "";
        if (location.name.isEmpty())
            return "Unknown";
        return location.name;
    }

    public String getFileName() {
        return fileName;
    }

    public GroupMode getGroupMode() {
        return groupMode;
    }

    public long getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasBookmarks() {
        return bookmarks != null && bookmarks.size() > 0;
    }

    public boolean hasLocation() {
        return location != null && location.hasCoordinates();
    }

    /**
     * True only with coordinates and a name that getLocationName returns as neither "Unknown" nor
     * empty, so a place actually named "Unknown" also counts as unnamed.
     */
    public boolean hasLocationName() {
        return hasLocation() && !getLocationName().equals("Unknown") && getLocationName().length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the contract with the Parcel constructor; a new field must be written and read
     * at the same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(duration);
        dest.writeString(path);
        dest.writeString(note);
        dest.writeList(bookmarks);
        dest.writeLong(timestamp);
        dest.writeString(folder);
        dest.writeLong(size);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeInt(colorIndex);
        dest.writeInt(nameMatched ? 1 : 0);
        dest.writeInt(pinned ? 1 : 0);
        dest.writeInt(loaded ? 1 : 0);
        dest.writeParcelable(location, flags);
        dest.writeString(transcript);
        dest.writeString(summary);
    }
}
