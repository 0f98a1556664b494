/*
 * Stand-in for an internal class of the Google Mobile Ads SDK, which cannot be had. It holds only
 * the accessor that o00 calls, and that accessor does nothing.
 */
package com.google.android.gms.internal.ads;

final class m00 {

    static void access$1500(m00 host, int value) {
    }
}
