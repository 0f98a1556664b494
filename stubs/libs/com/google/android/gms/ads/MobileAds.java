/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds, which cannot be had. initialize does
 * nothing: there is no SDK to start and no ad server is contacted.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
