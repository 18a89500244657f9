/*
 * Parcelable holder for a scanner module's name. writeToParcel sends only moduleName, and CREATOR
 * rebuilds an instance through the private Parcel constructor, which reads that one string back.
 */
package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

public class ScannerModuleInfo implements Parcelable {

    /**
     * Leaves moduleName null.
     */
    protected ScannerModuleInfo() {};

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aDest, int aFlags) {
        // moduleName is the only field written, matching the single read in the Parcel
        // constructor.
        aDest.writeString(moduleName);
    }

    public static final Parcelable.Creator<ScannerModuleInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public final ScannerModuleInfo createFromParcel(final Parcel parcel) {
            return new ScannerModuleInfo(parcel);
        }

        @Override
        public final ScannerModuleInfo[] newArray(final int size) {
            return new ScannerModuleInfo[size];
        }
    };

    private ScannerModuleInfo(Parcel aSrc) {
        moduleName  = aSrc.readString();
    }

    public ScannerModuleInfo(String aModuleName) {
        moduleName = aModuleName;
    }

    public  String  moduleName;
}
