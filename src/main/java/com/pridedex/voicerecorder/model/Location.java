/*
 * Location is a parcelable named place with a latitude and a longitude. The point (0, 0) means
 * that no coordinates are set.
 */
package com.pridedex.voicerecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Location implements Parcelable {
    public String name;
    public double latitude;
    public double longitude;
    /**
     * Not parcelled, so it reads back as 0 after a Parcel round trip.
     */
    public long timestamp = 0;

    public Location(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * True only if at least one coordinate is non-zero, so the default instance and a real point
     * at (0, 0) both give false.
     */
    public boolean hasCoordinates(){
        return latitude!=0 || longitude!=0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    /**
     * An empty name at (0, 0), so hasCoordinates is false.
     */
    public Location() {
        name = "";
        latitude = 0;
        longitude = 0;
    }

    /**
     * Reads name, latitude and longitude in the order that writeToParcel writes them.
     */
    protected Location(Parcel in) {
        this.name = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
