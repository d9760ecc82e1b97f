/*
 * Play services stand-in (a device service, not rebuilt): one activity that the device detected,
 * with its confidence from 0 to 100.
 */
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels as two bare ints, type then confidence, read back in that order, unlike Play services,
 * whose class writes a safe-parcel layout with field ids.
 */
public class DetectedActivity implements Parcelable {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    public static final Creator<DetectedActivity> CREATOR = new Creator<DetectedActivity>() {
        @Override
        public DetectedActivity createFromParcel(Parcel in) {
            return new DetectedActivity(in.readInt(), in.readInt());
        }

        @Override
        public DetectedActivity[] newArray(int size) {
            return new DetectedActivity[size];
        }
    };

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeInt(confidence);
    }
}
