/*
 * Carries the TouchTrigger button's values as a Parcelable: writeToParcel writes the five fields,
 * and CREATOR reads them back into a new instance in the same order, so the two must be changed
 * together.
 */
package com.mellerix.bhtsdk.touchtrigger;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings of the TouchTrigger button: its position, size, whether it is fixed and whether it
 * starts automatically.
 */
public class TouchTriggerSettings implements Parcelable {
    private int mPositionX = 0;
    private int mPositionY = 0;
    /**
     * The name of a button size that the service knows.
     */
    private String mSize = "MEDIUM";
    private boolean mFixed = false;
    private boolean mAutoStart = false;

    public static final Creator<TouchTriggerSettings> CREATOR = new Creator<TouchTriggerSettings>() {
        @Override
        public TouchTriggerSettings createFromParcel(Parcel in) {
            TouchTriggerSettings settings = new TouchTriggerSettings();
            // The order must match writeToParcel exactly: x, y, size, fixed, autoStart; any other
            // order would put values in the wrong fields.
            settings.mPositionX = in.readInt();
            settings.mPositionY = in.readInt();
            settings.mSize = in.readString();
            // Booleans travel as ints, 1 for true and 0 for false; any nonzero int reads back as
            // true.
            settings.mFixed = in.readInt() != 0;
            settings.mAutoStart = in.readInt() != 0;
            return settings;
        }

        @Override
        public TouchTriggerSettings[] newArray(int size) {
            return new TouchTriggerSettings[size];
        }
    };

    public int getPositionX() {
        return mPositionX;
    }

    public void setPositionX(int positionX) {
        mPositionX = positionX;
    }

    public int getPositionY() {
        return mPositionY;
    }

    public void setPositionY(int positionY) {
        mPositionY = positionY;
    }

    public String getSize() {
        return mSize;
    }

    public void setSize(String size) {
        mSize = size;
    }

    public boolean isFixed() {
        return mFixed;
    }

    public void setFixed(boolean fixed) {
        mFixed = fixed;
    }

    public boolean isAutoStart() {
        return mAutoStart;
    }

    public void setAutoStart(boolean autoStart) {
        mAutoStart = autoStart;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPositionX);
        dest.writeInt(mPositionY);
        dest.writeString(mSize);
        dest.writeInt(mFixed ? 1 : 0);
        dest.writeInt(mAutoStart ? 1 : 0);
    }
}
