/*
 * Tells the user that a newer version exists. The message text comes from the
 * "new_version_content" preference rather than from a resource. Update now opens this app's store
 * listing and dismisses. Changelog sends a VIEW intent for a URL built from string resources.
 * Cancel dismisses. Like the other dialogs here, it ignores taps outside its window.
 */
package com.calneno.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calneno.android.R;
import com.calneno.android.impl.PackageUtils;
import com.calneno.android.settings.SharedPrefs;

public class UpdateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AboutDialog);

        builder.setIcon(R.mipmap.ic_launcher);

        builder.setTitle(R.string.new_version_available);
        // Falls back to an empty message when the preference has never been written.
        String details = SharedPrefs.getString(activity, "new_version_content", "");
        builder.setMessage(details)
                .setNeutralButton(R.string.update_now, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PackageUtils.openInMarket(activity, activity.getPackageName());
                        UpdateDialog.this.dismiss();
                    }
                })

                .setNegativeButton(R.string.changelog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Same argument construction as the home link in AboutDialog, but it is
                        // formatted into changelog_url instead.
                        StringBuffer sb = new StringBuffer(getText(R.string.protocol_prefix));
                        sb.append(getText(R.string.apk)).append("manager");

                        // Unlike AboutDialog, which goes through ActivityLauncher, this starts the
                        // VIEW intent directly from the fragment.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.changelog_url, sb.toString()))));

                    }
                })

                .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateDialog.this.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
