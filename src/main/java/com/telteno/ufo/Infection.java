/*
 * Parcelable record of one detected infection: name, description, detail, severity, timestamp and
 * active flag. Instances can be built directly or rebuilt from a Parcel through CREATOR, which
 * calls the private Parcel constructor, and that constructor reads fields in exactly the order
 * writeToParcel writes them.
 */
package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

public class Infection implements Parcelable {

    public static final Creator<Infection> CREATOR = new Creator() {
        @Override
        public final Infection createFromParcel(final Parcel parcel) {
            return new Infection(parcel);
        }

        @Override
        public final Infection[] newArray(final int size) {
            return new Infection[size];
        }
    };
    public final  String                  name;
    public final  String                  description;
    public        String                  detail;
    public        int                     severity;
    public        long                    timestamp;
    public        boolean                 active;

    {
        // The instance initializer runs before every constructor body, so each new object starts
        // with timestamp -1 and inactive; the Parcel constructor then overwrites both.
        timestamp = -1;
        active = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aFlags) {
        // The write order here must match the read order in the Parcel constructor; changing one
        // without the other shifts every later field.
        aDest.writeString(name);
        aDest.writeString(description);
        aDest.writeString(detail);
        aDest.writeInt(severity);
        aDest.writeLong(timestamp);
        // The boolean goes out as 1 or 0; the reader treats any value other than 1 as false.
        aDest.writeInt(active ? 1 : 0);
    }

    private Infection(Parcel aSrc) {
        name = aSrc.readString();
        description = aSrc.readString();
        detail = aSrc.readString();
        severity = aSrc.readInt();
        timestamp = aSrc.readLong();
        active = aSrc.readInt() == 1;
    }

    public Infection() {
        // Both final fields must be assigned, so the no-argument form sets them to null.
        this.name = null;
        this.description = null;
    }

    /**
     * Severity stays 0 and detail stays null; timestamp keeps the initializer's -1.
     */
    public Infection(String aName, String aDescription, boolean aActive) {
        name = aName;
        description = aDescription;
        active = aActive;
    }
}
