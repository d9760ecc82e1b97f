/*
 * Play services stand-in (a device service, not rebuilt): the activities that the device
 * detected, carried in the intent that the recognition updates send.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Parcelable {
    static final String EXTRA_RESULT = "com.google.android.gms.location.ActivityRecognitionResult";

    public static final Creator<ActivityRecognitionResult> CREATOR = new Creator<ActivityRecognitionResult>() {
        @Override
        public ActivityRecognitionResult createFromParcel(Parcel in) {
            return new ActivityRecognitionResult(in.createTypedArrayList(DetectedActivity.CREATOR));
        }

        @Override
        public ActivityRecognitionResult[] newArray(int size) {
            return new ActivityRecognitionResult[size];
        }
    };

    /**
     * Only the activity list is kept and parcelled in this stub, while a Play services result also
     * carries the time of detection.
     */
    private final List<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = new ArrayList<DetectedActivity>(probableActivities);
    }

    /**
     * Null when the intent carries no result.
     */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        return intent.getParcelableExtra(EXTRA_RESULT);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(probableActivities);
    }
}
