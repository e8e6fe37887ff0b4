/*
 * Describes one scheduled slot: a title, a start time and length in milliseconds, a color index, a
 * priority, a repeat count and a note. A schedule can become a pipe-separated line through
 * serialize and be rebuilt by the String constructor, or travel through a Parcel. Each constructor
 * also precomputes dateText as the long-form start date in the device locale. The time-text
 * methods format the start and the start plus length as times of day.
 */
package com.pridedex.voicerecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridedex.voicerecorder.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class Schedule implements Parcelable {
    public String title;
    public long startTime;
    public long length;
    public int colorIndex;
    public int priority;
    public int repeatCount;
    public String note;
    /**
     * Every constructor overwrites this with the formatted start date.
     */
    public String dateText = "September";

    public Schedule(String title, long startTime, long length, int colorIndex, int priority, int repeatCount, String note) {
        this.title = title;
        this.startTime = startTime;
        this.length = length;
        this.colorIndex = colorIndex;
        this.priority = priority;
        this.repeatCount = repeatCount;
        this.note = note;
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        dateText = formatter.format(new Date(startTime));
    }

    /**
     * Writes fields in the order the String constructor reads them. For example, title "Talk",
     * start 1000, length 60000, color 5, priority 1, repeat 0 and note "n" give
     * "Talk|1000|60000|5|1|0|n". A "|" inside the title or note would shift or cut fields on
     * reading back.
     */
    public String serialize() {
        return String.format("%s|%d|%d|%d|%d|%d|%s", title, startTime, length, colorIndex, priority, repeatCount, note);
    }

    /**
     * Maps colorIndex to a color resource; any index without its own case falls through to red.
     */
    public int getColor() {
        switch (colorIndex) {
            case 1: return R.color.circleOrangeColor;
            case 2: return R.color.circleDeepOrangeColor;
            case 4: return R.color.circlePinkColor;
            case 5: return R.color.circleBlueColor;
            case 6: return R.color.circleIndigoColor;
            case 7: return R.color.circleLimeColor;
            case 8: return R.color.circleGreenColor;
            case 9: return R.color.circleTealColor;
            case 10: return R.color.circleBlueGreyColor;
            case 11: return R.color.circleGreyColor;
            case 12: return R.color.circleBrownColor;
            default: return R.color.circleRedColor;
        }
    }

    /**
     * The end is startTime plus length, showing only the time of day, so a slot that crosses
     * midnight shows an end earlier than its start.
     */
    public String getEndTimeText() {
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        return formatter.format(new Date(startTime + length));
    }

    public String getStartTimeText() {
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        return formatter.format(new Date(startTime));
    }

    /**
     * Joins the start and end times with " - ", for example "9:00 AM - 9:30 AM" for a 30-minute
     * length in an English locale.
     */
    public String getTimeRangeText() {
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        return String.format("%s - %s", formatter.format(new Date(startTime)), formatter.format(new Date(startTime + length)));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same seven fields in the order the Parcel constructor reads them; dateText is not
     * written but recomputed on reading.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeLong(startTime);
        dest.writeLong(length);
        dest.writeInt(colorIndex);
        dest.writeInt(priority);
        dest.writeInt(repeatCount);
        dest.writeString(note);
    }

    /**
     * Expects the seven fields that serialize writes. Fewer fields throw
     * ArrayIndexOutOfBoundsException, and non-numeric values in the number fields throw
     * NumberFormatException.
     */
    public Schedule(String s) {
        // split takes a regex, and a bare "|" would split between every character. split also
        // drops trailing empty strings unless given a negative limit, which keeps an empty note.
        String[] parts = s.split(Pattern.quote("|"), -1);
        this.title = parts[0];
        this.startTime = Long.parseLong(parts[1]);
        this.length = Long.parseLong(parts[2]);
        this.colorIndex = Integer.parseInt(parts[3]);
        this.priority = Integer.parseInt(parts[4]);
        this.repeatCount = Integer.parseInt(parts[5]);
        this.note = parts[6];
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        dateText = formatter.format(new Date(startTime));
    }

    /**
     * Reads in writeToParcel's order and rebuilds dateText from startTime, so it uses the
     * receiving side's locale.
     */
    protected Schedule(Parcel in) {
        title = in.readString();
        startTime = in.readLong();
        length = in.readLong();
        colorIndex = in.readInt();
        priority = in.readInt();
        repeatCount = in.readInt();
        note = in.readString();
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        dateText = formatter.format(new Date(startTime));
    }

    /**
     * Lets the platform rebuild schedules through the Parcel constructor.
     */
    public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel in) {
            return new Schedule(in);
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };
}
