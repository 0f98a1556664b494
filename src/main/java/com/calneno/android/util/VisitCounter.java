package com.calneno.android.util;

import android.content.Context;

import com.calneno.android.settings.SharedPrefs;

/**
 * Counts how many times the app was visited.
 */
public class VisitCounter {

    /**
     * Increments and stores the visit number.
     *
     * @param context activity context
     * @return number of app visits
     */
    public static int incrementVisitCount(Context context) {
        // Starts at 0, so the first call returns 1. The read and the write are separate steps.
        int visited = SharedPrefs.getInt(context, "app_visited", 0);
        visited++;
        SharedPrefs.putInt(context, "app_visited", visited);
        return visited;
    }

}
