/*
 * Holds one event subscription: the event name and whether its message is ignored. It implements
 * Parcelable so that a list of them can travel as an Intent extra, and PushTest reads them back
 * from EXTRA_SUBSCRIPTIONS after a round trip through a Parcel.
 */
package com.seltera.push;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Event subscription of a subscriber, as the push server returns it
 */
public class Subscription implements Parcelable {
    private String event;
    private boolean ignoreMessage;

    public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            Subscription subscription = new Subscription();
            subscription.setEvent(in.readString());
            // The flag travels as an int, 1 for true and 0 otherwise. The two reads must stay in
            // the order writeToParcel writes them, with the event first, or the values come back
            // swapped.
            subscription.setIgnoreMessage(in.readInt() != 0);
            return subscription;
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    public String getEvent() {
        return event;
    }

    protected void setEvent(String event) {
        this.event = event;
    }

    public boolean isIgnoreMessage() {
        return ignoreMessage;
    }

    protected void setIgnoreMessage(boolean ignoreMessage) {
        this.ignoreMessage = ignoreMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(event);
        out.writeInt(ignoreMessage ? 1 : 0);
    }
}
