/*
 * Event with the fixed category "result". Unparceling is left to Event through the private Parcel
 * constructor and CREATOR.
 */
package com.assaabloy.stg.cliq.go.android.main.analytics.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the analytics event message with category "result".
 */
public class ResultEvent extends Event {
    public ResultEvent(String action, String label, long value) {
        super("result", action, label, value);
    }

    /**
     * Private because only CREATOR below rebuilds instances.
     */
    private ResultEvent(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ResultEvent createFromParcel(Parcel in) {
            return new ResultEvent(in);
        }

        @Override
        public ResultEvent[] newArray(int size) {
            return new ResultEvent[size];
        }
    };
}
