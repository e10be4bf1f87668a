package com.assaabloy.stg.cliq.go.android.main.analytics.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents an analytics event message: category, action, label and value. Subclasses fix the
 * category and bring their own CREATOR.
 */
public abstract class Event implements Parcelable {
    private final String category;
    private final String action;
    private final String label;
    private final long value;

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Event(Parcel in) {
        category = in.readString();
        action = in.readString();
        label = in.readString();
        value = in.readLong();
    }

    protected Event(String category, String action, String label, long value) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public long getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(action);
        dest.writeString(label);
        dest.writeLong(value);
    }
}
