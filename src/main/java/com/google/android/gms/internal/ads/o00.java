/*
 * Broadcast receiver that calls back into the m00 instance it was built with whenever any
 * broadcast arrives.
 */
package com.google.android.gms.internal.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class o00 extends BroadcastReceiver {
    private final m00 a;

    o00(m00 host) {
        this.a = host;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Context and intent are ignored, so every broadcast passes the held host and the constant
        // 3 to m00.
        m00.access$1500(a, 3);
    }
}
