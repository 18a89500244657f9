/*
 * Holds one push message as six immutable strings so it can travel inside an Intent or Bundle.
 * writeToParcel writes the fields in declaration order and CREATOR reads them back in that same
 * order, so the two must change together.
 */
package com.telteno.ms.push;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message to show: its tracking id, category and label, title, text and the address it
 * opens.
 */
public final class PushNotificationMessage implements Parcelable {
    public final String id;
    public final String category;
    public final String label;
    public final String title;
    public final String text;
    public final String url;

    public PushNotificationMessage(String id, String category, String label, String title, String text, String url) {
        this.id = id;
        this.category = category;
        this.label = label;
        this.title = title;
        this.text = text;
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel, with id first and
        // url last. A null field is written as a null string and comes back as null.
        out.writeString(id);
        out.writeString(category);
        out.writeString(label);
        out.writeString(title);
        out.writeString(text);
        out.writeString(url);
    }

    public static final Creator<PushNotificationMessage> CREATOR = new Creator<PushNotificationMessage>() {
        @Override
        public PushNotificationMessage createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the six reads fill id, category, label,
            // title, text and url in the order they were written.
            return new PushNotificationMessage(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public PushNotificationMessage[] newArray(int size) {
            return new PushNotificationMessage[size];
        }
    };
}
