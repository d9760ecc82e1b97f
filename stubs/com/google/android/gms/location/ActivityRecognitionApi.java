/*
 * Play services stand-in (a device service, not rebuilt): asks for activity updates. The
 * activities are the device's: none until deviceActivities is set; then each request is answered
 * at once through its PendingIntent, with the result as the intent's extra.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public class ActivityRecognitionApi {
    public static volatile List<DetectedActivity> deviceActivities;

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        if (!client.hasConnectedApi(ActivityRecognition.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to the ActivityRecognition API");
        }
        List<DetectedActivity> activities = deviceActivities;
        if (activities == null) {
            return;
        }
        Intent result = new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, new ActivityRecognitionResult(activities));
        try {
            callbackIntent.send(client.getContext(), 0, result);
        } catch (PendingIntent.CanceledException e) {
            // The app no longer wants the updates.
        }
    }
}
