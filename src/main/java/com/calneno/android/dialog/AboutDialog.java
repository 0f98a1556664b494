/*
 * Builds the app's About dialog: a themed alert showing the app icon, the about title and a
 * message filled with the installed version name. It has three buttons. The neutral one opens this
 * app's store listing, the negative one opens a web page whose URL is built from string resources,
 * and the positive one dismisses the dialog. Tapping outside the dialog does not close it.
 */
package com.calneno.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.calneno.android.R;
import com.calneno.android.impl.PackageUtils;
import com.calneno.android.util.ActivityLauncher;

public class AboutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context context = getActivity();
        // The same R.style.AboutDialog theme is used by RateDialog and UpdateDialog, so all three
        // dialogs look alike.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AboutDialog);

        builder.setIcon(R.mipmap.ic_launcher);

        builder.setTitle(R.string.about);

        // Looks up this app's own package through the package manager; its versionName becomes the
        // format argument of about_content.
        PackageInfo pInfo = PackageUtils.getPackageInfoOrNull(context.getPackageManager(), context.getPackageName());
        String info = getString(R.string.about_content, pInfo.versionName);
        builder.setMessage(info)

                .setNeutralButton(R.string.rate_this_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PackageUtils.openInMarket(context, context.getPackageName());
                    }
                }).setNegativeButton(R.string.home, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds the argument for the home_url format from two string resources
                        // plus the literal "manager". getText returns a CharSequence, which the
                        // buffer copies as plain characters.
                        StringBuffer sb = new StringBuffer(getText(R.string.protocol_prefix));
                        sb.append(getText(R.string.apk)).append("manager");
                        ActivityLauncher.openUrl(context, getString(R.string.home_url, sb.toString()));
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AboutDialog.this.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        // Only a button press or Back closes the dialog; a stray tap outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
