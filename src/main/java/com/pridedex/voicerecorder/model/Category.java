/*
 * Category is a parcelable record for a category: a name, an id, a parent id, a sort order, an
 * item count and an expanded flag for the UI. Each constructor sets only some fields and leaves
 * the rest at their defaults (id 0, parent -1, sort order 1, count 0, collapsed).
 */
package com.pridedex.voicerecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Category implements Parcelable {
    public int id=0;
    private String name;
    private int itemCount=0;
    /**
     * -1 is the default parent for categories built without one.
     */
    private int parentId=-1;
    private int sortOrder = 1;
    public boolean expanded = false;

    public Category(String name, int id) {
        this.id = id;
        this.name = name;
    }
    /**
     * Leaves id at 0, so the category has no assigned id yet.
     */
    public Category(String name, int parentId, int sortOrder){
        this.name = name;
        this.parentId = parentId;
        this.sortOrder=sortOrder;
    }
    public Category(int id, String name, boolean expanded){
        this.id = id;
        this.name = name;
        this.expanded=expanded;
    }
    public int getParentId() {
        return parentId;
    }
    public int getSortOrder() {
        return sortOrder;
    }
    public String getName() {
        return name;
    }
    public int getItemCount() {
        return itemCount;
    }
    public int getId() {
        return id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
    @Override public int describeContents() {
        return 0;
    }
    /**
     * itemCount is not written, so an instance read back from a Parcel has a count of 0.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeInt(parentId);
        dest.writeInt(sortOrder);
        dest.writeInt(expanded ? 1 : 0);
    }
    public static final Parcelable.Creator<Category> CREATOR =
            new Parcelable.Creator<Category>() {
                @Override public Category createFromParcel(Parcel source) {
                    return new Category(source);
                }
                @Override public Category[] newArray(int size) {
                    return new Category[size];
                }
            };
    /**
     * Reads in the same order as writeToParcel; expanded is stored as 1 or 0.
     */
    public Category(Parcel source) {
        name = source.readString();
        id = source.readInt();
        parentId = source.readInt();
        sortOrder = source.readInt();
        expanded = source.readInt() == 1;
    }
}
