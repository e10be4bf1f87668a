/*
 * Event with the fixed category "user_action". It supports parceling through a Parcel constructor
 * and its own CREATOR.
 */
package com.assaabloy.stg.cliq.go.android.main.analytics.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the analytics event message with category "user_action".
 */
public class UserActionEvent extends Event {
    public UserActionEvent(String action, String label, long value) {
        super("user_action", action, label, value);
    }

    /**
     * Protected, so subclasses can also be rebuilt from a Parcel through Event's reader.
     */
    protected UserActionEvent(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public UserActionEvent createFromParcel(Parcel in) {
            return new UserActionEvent(in);
        }

        @Override
        public UserActionEvent[] newArray(int size) {
            return new UserActionEvent[size];
        }
    };
}
