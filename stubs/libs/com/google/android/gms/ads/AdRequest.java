/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest, which cannot be had. It carries nothing;
 * the stand-in AdView loads no ad whatever the request.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
