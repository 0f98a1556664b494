/*
 * Asks the user to rate the app, under the app name and rate_message. Both buttons write false
 * under the "rate_this_app" preference and then dismiss. The rate button first opens this app's
 * store listing. Tapping outside does not close the dialog, so the flag is written only when the
 * user picks a button.
 */
package com.calneno.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calneno.android.R;
import com.calneno.android.impl.PackageUtils;
import com.calneno.android.settings.SharedPrefs;

public class RateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AboutDialog);

        builder.setIcon(R.mipmap.ic_launcher);

        builder.setTitle(R.string.app_name);

        builder.setMessage(R.string.rate_message)

                .setNeutralButton(R.string.rate_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining stores the same key and value as rating, so the stored flag
                        // cannot tell the two choices apart.
                        SharedPrefs.putBoolean(activity, "rate_this_app", false);
                        RateDialog.this.dismiss();
                    }
                }).setPositiveButton(R.string.rate_this_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store is opened before the flag is written, so the flag is still set
                        // after the user leaves for the store.
                        PackageUtils.openInMarket(activity, activity.getPackageName());
                        SharedPrefs.putBoolean(activity, "rate_this_app", false);
                        RateDialog.this.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
