/*
 * main runs the nested Launch class through JUnitCore, because the Robolectric runner has to set
 * up the Android environment first. It prints each failure trace and exits with 0 on success and 1
 * otherwise. Launch follows the chain of started intents, building each activity from its intent.
 */
package com.syratix.bootobb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, in Robolectric: the manifest's launcher activity, then each
 * activity it opens, printing what the screens show.
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The loop ends when the package has no launcher activity or when an activity starts
            // nothing, since getNextStartedActivity then returns null.
            while (intent != null) {
                // The class is loaded by the intent's component name, and asSubclass throws if
                // that class is not an Activity.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                System.out.println("Activity: " + type.getName());
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // getLatestAlertDialog is null when no dialog has been built, and a dismissed
                // dialog is skipped.
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("Dialog title: " + shadowOf(dialog).getTitle());
                    System.out.println("Dialog message: " + shadowOf(dialog).getMessage());
                }
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }
}
