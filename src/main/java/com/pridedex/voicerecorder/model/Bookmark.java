/*
 * Bookmark marks a float position in a recording with a label and converts lists of bookmarks to
 * and from a compact text form. serialize writes "position,label;" entries, and deserialize parses
 * them back, skipping bad entries and sorting the result by position. isPositionFree enforces a
 * minimum spacing between bookmarks, and the class can also travel in a Parcel or be cloned.
 */
package com.pridedex.voicerecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Bookmark implements Parcelable, Cloneable {
    /**
     * A raw Comparator that orders bookmarks by ascending position; Float.compare also gives NaN a
     * fixed place.
     */
    public static class PositionComparator implements Comparator {

        public int compareByPosition(Bookmark entry1, Bookmark entry2) {
            return Float.compare(entry1.position, entry2.position);
        }

        @Override
        public int compare(Object entry1, Object entry2) {
            return compareByPosition((Bookmark) entry1, (Bookmark) entry2);
        }
    }
    private String label;
    private String description;
    private float position;

    public Bookmark(String label, float position) {
        this.label = label;
        this.position = position;
    }

    /**
     * A null list gives "". Commas and semicolons are stripped from labels so they cannot break
     * the format; for example, 12.5 with the label "a,b" becomes "12.5,ab;".
     */
    public static String serialize(ArrayList<Bookmark> bookmarks){
        if (bookmarks==null){
            return "";
        }
        String result = "";
        for (Bookmark bookmark: bookmarks){
            String pos = ""+bookmark.position;
            String label = bookmark.label == null ? "" : bookmark.label;
            // The format is "position,label;"
            label = label.replace(";","").replace(",",""); // Just remove , and ; from description/label
            result += String.format("%s,%s;",pos,label);
        }
        return result;
    }

    /**
     * A position counts as taken if it lies within 4 units of any existing bookmark, ends
     * included. With a bookmark at 10, the value 14 is rejected and 14.5 is accepted. An empty
     * list always gives true.
     */
    public static boolean isPositionFree(float newPos, ArrayList<Bookmark> existingBookmarks){
        for (int i=0; i < existingBookmarks.size(); i++ ) {
            float existPos = existingBookmarks.get(i).position;
            if (newPos>=existPos-4 && newPos<=existPos+4){
                return false;
            }
        }
        return true;
    }

    /**
     * An empty string gives an empty list. Entries whose position does not parse are skipped, and
     * an entry without a label gets "". The list is sorted by position, whatever order the string
     * had.
     */
    public static ArrayList<Bookmark> deserialize(String ser){
        ArrayList<Bookmark> bookmarks = new ArrayList<>();
        for (String obj: ser.split(";")){
            try {
                if (!obj.isEmpty()){
                    String[] splitObj = obj.split(",");
                    float pos = Float.parseFloat(splitObj[0]);
                    String label = "";
                    if (splitObj.length>1){
                        label = splitObj[1];
                    }
                    bookmarks.add(new Bookmark(label, pos));
                }
            } catch (NumberFormatException ex){
            }
        }

        Collections.sort(bookmarks, new Bookmark.PositionComparator());
        return bookmarks;
    }

    public String getLabel() {
        return this.label;
    }

    public String getDescription() {
        return description;
    }

    public int getPositionInt() {
        return (int) position;
    }

    public float getPosition(){
        return position;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeString(this.description);
        dest.writeFloat(this.position);
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them: label, description, then
     * position.
     */
    protected Bookmark(Parcel in) {
        this.label = in.readString();
        this.description = in.readString();
        this.position = in.readFloat();
    }

    public static final Parcelable.Creator<Bookmark> CREATOR = new Parcelable.Creator<Bookmark>() {
        @Override
        public Bookmark createFromParcel(Parcel source) {
            return new Bookmark(source);
        }

        @Override
        public Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };

    /**
     * A shallow copy; every field is a String or a float, so the copy shares no mutable state.
     */
    @Override
    public Bookmark clone() {
        try {
            Bookmark entry = (Bookmark) super.clone();
            return entry;
        } catch (CloneNotSupportedException e) {
            //This should never happen
            throw new Error("Something impossible just happened");
        }
    }
}
