/*
 * Collects activity-recognition confidences from Google Play services and pushes them to a pricing
 * session. The constructor registers ActivityDetectionBroadcastReceiver with the local broadcast
 * manager. Each scrape checks the permission, the Play services classes and the manifest APP_ID,
 * then builds and connects a fresh GoogleApiClient, adding only errors to the results. Once
 * connected, onConnected requests activity updates delivered to ActivityRecognitionService.
 * Broadcasts reaching the receiver become a detected-activity message sent through the session and
 * user id set by withPricingSession, and some failed connections are retried on the shared
 * executor after a fixed delay.
 */
package com.dormevo.internal.scraper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;
import com.dormevo.internal.ActivityRecognitionService;
import com.dormevo.internal.LogWrapper;
import com.dormevo.internal.PricingSession;
import com.dormevo.internal.protocol.MessageFactory;

import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Scraper to scrape the detected activity information
 * from the Google Play services API.
 */
public class DetectedActivityScraper extends BackgroundScraper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Replaced on every scrape; onConnected and the retry task both use whatever client this holds
     * when they run.
     */
    GoogleApiClient mGoogleApiClient;
    protected ActivityDetectionBroadcastReceiver mBroadcastReceiver;

    private final Context context;

    // Used for sending retry attempts
    private final ScheduledThreadPoolExecutor internalSRThreadPool;

    /**
     * Wait before each reconnect attempt, set to 5000 ms in the constructor.
     */
    private long retryDelay;

    /**
     * Remaining reconnect budget; onConnectionFailed decrements it and nothing resets it, so the 5
     * attempts are shared by every client this scraper builds.
     */
    private int maxRetryAttempts;

    DetectedActivityScraper(Context context,
            ScheduledThreadPoolExecutor internalSRThreadPool) {

        this.context = context;
        this.internalSRThreadPool = internalSRThreadPool;
        this.retryDelay = 5000l; // In milliseconds
        this.maxRetryAttempts = 5;
        this.mBroadcastReceiver = new ActivityDetectionBroadcastReceiver();

        // Registered once per instance, so broadcasts are received whether or not a scrape is
        // running; the receiver ignores them until a session and user id exist.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                new IntentFilter("com.dormevo.service.BROADCAST_ACTION"));
    }

    /**
     * Add the latest activity detection information from the GoogleApiClient
     *
     * @param scraperResults ScraperResults contains Activity Confidence
     */
    public final void scrape(ScraperResults scraperResults) {
        LogWrapper.debug("DetectedActivityScraper");

        final String readPermission = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
        // Without the activity recognition permission, the scrape stops with an error and no
        // client is built.
        if (context.checkCallingOrSelfPermission(readPermission) != PackageManager.PERMISSION_GRANTED) {
            scraperResults.addError("Permission \"" + readPermission + "\" not granted.");
            LogWrapper.debug("Permission \"" + readPermission + "\" not granted.");
            return;
        }
        try {
            // Check if com.google.android.gms.common.api.GoogleApiClient exists
            // If it doesn't exist this will throw a ClassNotFoundException
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");

            // GET_META_DATA fills ai.metaData; when the manifest has no meta-data at all it is
            // null, and the next line throws into the NullPointerException branch.
            ApplicationInfo ai =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            //Check if the Games app id is in the android manifest
            String appIdValue = ai.metaData.getString("com.google.android.gms.games.APP_ID");
            // A missing APP_ID entry ends the scrape with an error before any client is created.
            if (appIdValue == null) {
                scraperResults.addError("DetectedActivityScraper: AndroidManifest not properly configured");
                LogWrapper.debug("DetectedActivityScraper: AndroidManifest not properly configured");
                return;
            }

            // A new client is built on every scrape call and replaces the previous one, which is
            // disconnected first. The retry runnable reconnects whichever client is current when
            // it runs.
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(ActivityRecognition.API)
                    .build();
            // connect returns at once; the outcome arrives later through onConnected or
            // onConnectionFailed.
            mGoogleApiClient.connect();
        } catch (ClassNotFoundException e) {
            scraperResults.addError("DetectedActivityScraper " + e.getMessage());
            LogWrapper.debug("DetectedActivityScraper: Google Play Services library not present " + e.getMessage());
        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError and IncompatibleClassChangeError are Errors, not Exceptions, so
            // they need their own branches; the final Exception branch takes everything else.
            scraperResults.addError("DetectedActivityScraper " + e.getMessage());
            LogWrapper.debug("DetectedActivityScraper: Google Play Services library not present " + e.getMessage());
        } catch (PackageManager.NameNotFoundException e) {
            scraperResults.addError("DetectedActivityScraper " + e.getMessage());
            LogWrapper.debug("DetectedActivityScraper: Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            scraperResults.addError("DetectedActivityScraper " + e.getMessage());
            LogWrapper.debug("DetectedActivityScraper: Failed to load meta-data, NullPointer: " + e.getMessage());
        } catch (IncompatibleClassChangeError e) {
            scraperResults.addError("DetectedActivityScraper " + e.getMessage());
            LogWrapper.debug("DetectedActivityScraper: Incompatible Play versions: " + e.getMessage());
        } catch (Exception e) {
            scraperResults.addError("DetectedActivityScraper " + e.getMessage());
            LogWrapper.debug("DetectedActivityScraper: Caught error: " + e.getMessage());
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Intent intent = new Intent(context, ActivityRecognitionService.class);

        // An interval of 0 asks Play services for updates as often as it will deliver them, sent
        // to ActivityRecognitionService through a FLAG_ONE_SHOT PendingIntent.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                mGoogleApiClient, 0L,
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT));
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Check if the error is one we can attempt to resolve
        if (connectionResult.getErrorCode() != ConnectionResult.SIGN_IN_REQUIRED &&
                connectionResult.getErrorCode() != 17 &&
                connectionResult.getErrorCode() != 18 &&
                connectionResult.getErrorCode() != ConnectionResult.NETWORK_ERROR &&
                connectionResult.getErrorCode() != ConnectionResult.RESOLUTION_REQUIRED) {
            // Any error code not listed above is treated as final, and no retry is scheduled.
            return;
        }

        // Only attempt if we haven't used up all our retry attempts
        if (maxRetryAttempts > 0) {
            // Starting from 5, the first five qualifying failures drop the count to 4, 3, 2, 1, 0
            // and each schedule a retry; the sixth finds 0 and returns.
            maxRetryAttempts--;
        } else {
            return;
        }

        // The retry runs on the shared executor after retryDelay ms and reconnects the client
        // current at that moment, which a later scrape may already have replaced.
        internalSRThreadPool.schedule(new Runnable() {
            public final void run() {
                mGoogleApiClient.connect();
            }
        }, retryDelay, TimeUnit.MILLISECONDS);
    }

    /**
     * Supplies the session and user id that ActivityDetectionBroadcastReceiver needs before it
     * will send anything.
     */
    public final void withPricingSession(PricingSession pricingSession, String userId) {
        super.withPricingSession(pricingSession, userId);
    }

    /**
     * As an inner class it reads the enclosing scraper's pricingSession and userId, which come
     * from BackgroundScraper.
     */
    public class ActivityDetectionBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<DetectedActivity> detectedActivities = intent.getParcelableArrayListExtra(
                    "com.dormevo.service.ACTIVITY_DETECTION_RESULT");
            // Only handle if we have a pricingSession, and userId
            if (userId == null || pricingSession == null) {
                // Broadcasts arriving before withPricingSession has set both values are dropped,
                // not queued.
                return;
            }

            // Each activity type starts at 0, so a type absent from the broadcast is sent with
            // zero confidence.
            int confidenceInVehicle = 0;
            int confidenceOnBicycle = 0;
            int confidenceOnFoot = 0;
            int confidenceRunning = 0;
            int confidenceStill = 0;
            int confidenceTiltint = 0;
            int confidenceUnknown = 0;
            int confidenceWalking = 0;

            // If a type appears more than once, the last entry wins; types not covered by the
            // switch are ignored. For example, [STILL 80, TILTING 15] sends still 80, tilting 15
            // and 0 for the other six.
            for (DetectedActivity activity : detectedActivities) {
                int currentConfidence = activity.getConfidence();
                switch (activity.getType()) {
                    case DetectedActivity.IN_VEHICLE:
                        confidenceInVehicle = currentConfidence;
                        break;
                    case DetectedActivity.ON_BICYCLE:
                        confidenceOnBicycle = currentConfidence;
                        break;
                    case DetectedActivity.ON_FOOT:
                        confidenceOnFoot = currentConfidence;
                        break;
                    case DetectedActivity.STILL:
                        confidenceStill = currentConfidence;
                        break;
                    case DetectedActivity.UNKNOWN:
                        confidenceUnknown = currentConfidence;
                        break;
                    case DetectedActivity.TILTING:
                        confidenceTiltint = currentConfidence;
                        break;
                    case DetectedActivity.WALKING:
                        confidenceWalking = currentConfidence;
                        break;
                    case DetectedActivity.RUNNING:
                        confidenceRunning = currentConfidence;
                        break;
                }
            }

            JsonObject detectedActivityMessage = MessageFactory.buildDetectedActivity(confidenceInVehicle,
                    confidenceOnBicycle, confidenceOnFoot, confidenceRunning, confidenceStill,
                    confidenceTiltint, confidenceUnknown, confidenceWalking);

            // One message carrying all eight confidences is sent per broadcast.
            pricingSession.send(detectedActivityMessage, null);
        }
    }
}
