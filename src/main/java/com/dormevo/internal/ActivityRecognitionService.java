package com.dormevo.internal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

/**
 * Service that receives ActivityRecognition updates and broadcasts them locally.
 */
public class ActivityRecognitionService extends IntentService {


    /**
     * Constructs an ActivityRecognitionService.
     */
    public ActivityRecognitionService() {
        // Set the label for the service's background thread
        super("DormeVo");
    }

    /**
     * Called when a new activity detection update is available.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Get the update
        ActivityRecognitionResult result =
                ActivityRecognitionResult.extractResult(intent);

        // The cast to ArrayList selects the Serializable putExtra overload, since a plain List
        // cannot be passed as an extra. The broadcast reaches only receivers registered in this
        // process.
        ArrayList<DetectedActivity> listOfPossibleActions = (ArrayList) result.getProbableActivities();

        /*
         * Broadcast this information to receivers that have registered.
         */
        Intent localIntent = new Intent("com.dormevo.service.BROADCAST_ACTION");

        // Add the detected activities to the Intent
        localIntent.putExtra("com.dormevo.service.ACTIVITY_DETECTION_RESULT",
                listOfPossibleActions);

        // Broadcast the Intent
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
