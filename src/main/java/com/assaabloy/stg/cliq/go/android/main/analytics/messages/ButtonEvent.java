package com.assaabloy.stg.cliq.go.android.main.analytics.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a user action event for a button press: the action is always "button", the label
 * names the button and the value is 0.
 */
public class ButtonEvent extends UserActionEvent {
    public ButtonEvent(String label) {
        super("button", label, 0);
    }

    private ButtonEvent(Parcel in) {
        super(in);
    }

    /**
     * With its own CREATOR, a parcel is read back as a ButtonEvent and not as a plain Event.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ButtonEvent createFromParcel(Parcel in) {
            return new ButtonEvent(in);
        }

        @Override
        public ButtonEvent[] newArray(int size) {
            return new ButtonEvent[size];
        }
    };
}
