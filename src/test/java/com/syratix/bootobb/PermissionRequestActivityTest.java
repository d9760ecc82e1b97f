/*
 * Drives PermissionRequestActivity under Robolectric. On creation it shows a dialog titled CCCG
 * whose message follows the default Locale, and its OK button asks for WRITE_EXTERNAL_STORAGE. The
 * permission result then finishes the activity, shows a new dialog or opens the app's settings
 * page. Tests change Locale.getDefault, which the whole JVM shares, so restoreLocale puts it back
 * after each one.
 */
package com.syratix.bootobb;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Locale original = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(original);
    }

    /**
     * The locale is set before the activity is built because the dialog text is chosen during
     * setup. Each call builds a fresh activity, so the latest dialog is the one this call just
     * showed.
     */
    private static String messageFor(Locale locale) {
        Locale.setDefault(locale);
        Robolectric.buildActivity(PermissionRequestActivity.class).setup();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void showsAnUncancellableDialogNamedAfterTheApp() {
        Locale.setDefault(Locale.US);
        Robolectric.buildActivity(PermissionRequestActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("CCCG", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("CCCG needs permission to access your device storage"));
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void messageFollowsTheLocaleThenTheLanguageThenEnglish() {
        assertTrue(messageFor(Locale.TAIWAN).startsWith("CCCG 需要獲得"));
        // zh-Hant-HK has another region but the same Traditional script, and the test expects it
        // to get exactly Taiwan's text.
        Locale hongKongTraditional = new Locale.Builder().setLanguage("zh").setRegion("HK").setScript("Hant").build();
        assertEquals(messageFor(Locale.TAIWAN), messageFor(hongKongTraditional));
        // Canadian French expects the French text, matched by language alone. Dutch has no text of
        // its own expected, so it falls back to English.
        assertTrue(messageFor(Locale.CANADA_FRENCH).startsWith("CCCG a besoin de votre permission"));
        assertTrue(messageFor(new Locale("nl", "NL")).startsWith("CCCG needs permission"));
    }

    @Test
    public void okAsksForStorageAndGrantFinishes() {
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog hands the click to its listener through a message on the main looper, so the
        // looper is run before the request is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Request code 0 and a single granted result are fed in directly, as the system would
        // deliver them after the user allows.
        activity.onRequestPermissionsResult(0, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denialWithRationaleAsksAgain() {
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class).setup().get();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // This makes shouldShowRequestPermissionRationale return true for storage, which picks the
        // ask-again branch over the settings branch.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

        activity.onRequestPermissionsResult(0, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        // A new dialog, not the first one, must be showing, and the activity stays open for the
        // second answer.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void denialWithoutRationaleOpensTheAppSettings() {
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class).setup().get();
        // An interrupted request delivers no result at all: a denial too.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        // With no rationale set, Robolectric reports false. The denial therefore starts the app
        // details settings screen for the package com.syratix.cccg, and the activity stays open.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.syratix.cccg", settings.getDataString());
        assertFalse(activity.isFinishing());
    }
}
