/*
 * DeletedRecord describes a recording in a 30-day trash: its file, path, duration, size, and when
 * it was recorded and deleted. The text helpers and expiry checks all work out the time left from
 * deletedAt plus 30 days, measured against the current clock. NewestFirstComparator orders records
 * from the most recent deletion to the oldest. The UI flags selected, checked and highlighted are
 * not parcelled, so they are reset to false after a round trip.
 */
package com.pridedex.voicerecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.util2.FileNames;

public class DeletedRecord implements Parcelable {
    String fileName;
    String path;
    int durationMillis;
    long recordedAt;
    long deletedAt;
    long sizeBytes;
    public boolean selected = false;
    public boolean checked = false;
    public boolean highlighted = false;

    public DeletedRecord(String fileName, String path, long deletedAt, long recordedAt, long fileSizeInBytes, int durationMillis) {
        this.fileName = fileName;
        this.path = path;
        this.recordedAt = recordedAt;
        this.deletedAt = deletedAt;
        this.sizeBytes = fileSizeInBytes;
        this.durationMillis = durationMillis;
    }

    public long getDeletedAt() {
        return deletedAt;
    }

    public String getRecordedDateText() {
        Date date = new Date(recordedAt);
        String dateFormatted = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);
        return dateFormatted;
    }

    /**
     * Whole seconds shown as mm:ss plus a trailing space, and minutes are not wrapped into hours.
     * For example, 125000 ms gives "02:05 " and 3725000 ms gives "62:05 ".
     */
    public String getDurationText(){
        int durationSec = durationMillis/1000;
        String str_duration = String.format("%02d:%02d ", durationSec / 60, durationSec % 60);
        return str_duration;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {

        return fileName;
    }

    public String getDisplayName(){
        return FileNames.toDisplayName(fileName);
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    /**
     * Rounds the time left to the nearest whole day, with a floor of 0. For example, 36 hours left
     * gives "2 days", while 12 hours rounds to 1 and gives "< 1 days".
     */
    public String getDaysRemainingText(){
        long now = System.currentTimeMillis();
        long expiresAt = deletedAt + 30L *24*60*60*1000;
        long secondsLeft = (expiresAt -now)/1000;
        int daysLeft = Math.max(0, Math.round(secondsLeft * 1.0f / (60*60*24) ));

        if (daysLeft<=1){
            return String.format("< %d days",daysLeft);
        }else{
            return String.format("%d days",daysLeft);
        }
    }

    /**
     * Uses the same rounded day count as getDaysRemainingText, so up to about 3.5 days left counts
     * as soon.
     */
    public boolean isExpiringSoon(){
        long now = System.currentTimeMillis();
        long expiresAt = deletedAt + 30L *24*60*60*1000;
        long secondsLeft = (expiresAt -now)/1000;
        int daysLeft = Math.max(0, Math.round(secondsLeft * 1.0f  / (60*60*24) ));
        return daysLeft<=3;
    }

    /**
     * Unlike the day counts, this compares exact milliseconds, so a record expires at the exact
     * 30-day mark.
     */
    public boolean isExpired(){
        return deletedAt + 30L*24*60*60*1000 <= System.currentTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fileName);
        dest.writeString(this.path);
        dest.writeInt(this.durationMillis);
        dest.writeLong(this.recordedAt);
        dest.writeLong(this.deletedAt);
        dest.writeLong(this.sizeBytes);
    }

    protected DeletedRecord(Parcel in) {
        this.fileName = in.readString();
        this.path = in.readString();
        this.durationMillis = in.readInt();
        this.recordedAt = in.readLong();
        this.deletedAt = in.readLong();
        this.sizeBytes = in.readLong();
    }

    public static final Parcelable.Creator<DeletedRecord> CREATOR = new Parcelable.Creator<DeletedRecord>() {
        @Override
        public DeletedRecord createFromParcel(Parcel source) {
            return new DeletedRecord(source);
        }

        @Override
        public DeletedRecord[] newArray(int size) {
            return new DeletedRecord[size];
        }
    };

    /**
     * Orders by descending deletedAt, so the latest deletions sort first; equal times compare as
     * 0.
     */
    public static class NewestFirstComparator implements Comparator {

        public int compareByDeletedAt(DeletedRecord record1, DeletedRecord record2) {
            long deleted1 = record1.getDeletedAt();
            long deleted2 = record2.getDeletedAt();

            if (deleted1==deleted2){
                return 0;
            }else if (deleted1>deleted2){
                return -1;// I need to return -1 (NOT 1) to make newest records at top
            }else{
                return 1;
            }
        }

        @Override
        public int compare(Object record1, Object record2) {
            return compareByDeletedAt((DeletedRecord) record1, (DeletedRecord) record2);
        }
    }
}
