/*
 * Parcelable holder for one analytics screen name. Value equality lets two views of the same
 * screen compare as equal.
 */
package com.assaabloy.stg.cliq.go.android.main.analytics.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the analytics app view message.
 */
public class AppView implements Parcelable {
    private final String screenName;

    /**
     * Reads the one string in the same order writeToParcel wrote it.
     */
    public AppView(Parcel in) {
        screenName = in.readString();
    }

    public AppView(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(screenName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means instances of a subclass are never equal to an AppView.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AppView otherAppView = (AppView) o;
        if (screenName == null) {
            return otherAppView.screenName == null;
        }
        return screenName.equals(otherAppView.screenName);
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, which matches equals treating two null names as equal.
        return screenName == null ? 0 : screenName.hashCode();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public AppView createFromParcel(Parcel in) {
            return new AppView(in);
        }

        @Override
        public AppView[] newArray(int size) {
            return new AppView[size];
        }
    };
}
