/*
 * Checks that ActivityLauncher.startActivity starts a given intent, and that it starts nothing and
 * throws nothing when the intent is null or no activity handles it.
 */
package com.calneno.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Every intent PackageUtils builds goes through ActivityLauncher.startActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsTheIntent() {
        // NEW_TASK is added because the context is the Application rather than an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=a.b"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityLauncher.startActivity(app, intent);

        // Robolectric records each started intent, so the next one taken must be the very intent
        // passed in.
        assertEquals(intent, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nullOrUnhandledIntentStartsNothingAndDoesNotThrow() {
        ShadowApplication shadow = shadowOf(app);
        // A package without a launcher activity gives a null launch intent.
        ActivityLauncher.startActivity(app, null);

        // With activity checks on, an intent nothing handles throws ActivityNotFoundException.
        shadow.checkActivities(true);
        ActivityLauncher.startActivity(app, new Intent("com.example.NO_SUCH_ACTION")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        // Passing requires both that nothing was recorded and that no exception escaped either
        // call above.
        assertNull(shadow.getNextStartedActivity());
    }
}
