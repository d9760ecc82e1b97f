/*
 * Checks when PlayerActivity starts PermissionRequestActivity: once per creation while
 * WRITE_EXTERNAL_STORAGE is not granted, and not at all once it is.
 */
package com.syratix.bootobb;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void withoutStoragePermissionOpensTheRequestOncePerCreation() {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        // getNextStartedActivity takes the intent off Robolectric's queue of started activities,
        // so the later checks see only starts made after this one.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), next.getComponent().getClassName());

        // Back from the request screen: the same creation does not ask again.
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // A recreated activity asks once more.
        controller.recreate();
        assertEquals(PermissionRequestActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withStoragePermissionOpensNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting through the application's shadow makes the permission check report granted
        // before the activity is created.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
