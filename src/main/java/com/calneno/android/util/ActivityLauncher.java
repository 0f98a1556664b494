package com.calneno.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts activities without failing when nothing can handle the intent.
 */
public class ActivityLauncher {

    /**
     * Starts an activity. A null intent, or one that no activity can handle, starts nothing.
     *
     * @param context context
     * @param intent  intent to start, may be null
     */
    public static void startActivity(Context context, Intent intent) {
        if (intent == null) return;
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Opens a web address.
     *
     * @param context context
     * @param url     address to open
     */
    public static void openUrl(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

}
