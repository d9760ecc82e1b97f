/*
 * Play services stand-in (a device service, not rebuilt): the activity recognition API.
 */
package com.google.android.gms.location;

public final class ActivityRecognition {
    public static final String API = "ActivityRecognition.API";
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    private ActivityRecognition() {
    }
}
