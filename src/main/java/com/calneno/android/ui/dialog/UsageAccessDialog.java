/*
 * Asks for usage access and, on the positive button, opens the system usage-access settings
 * screen. The screen is started through the hosting activity's startActivityForResult with the
 * stored request code. Its result therefore reaches that activity's onActivityResult rather than
 * this fragment. Cancel notifies an optional listener, and the request code is carried in the
 * fragment arguments.
 */
package com.calneno.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.calneno.android.R;

public class UsageAccessDialog extends DialogFragment {

    int requestCode;
    UsageAccessDialog.OnUsageAccessListener listener;

    public static UsageAccessDialog newInstance(int requestCode) {
        UsageAccessDialog d = new UsageAccessDialog();
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        d.setArguments(args);
        return d;
    }

    public void setListener(UsageAccessDialog.OnUsageAccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the fragment is being recreated, so it dismisses itself instead of
        // showing again; its listener field would be empty at this point anyway.
        if (savedInstanceState != null) dismiss();
        // Without arguments or without the key, requestCode stays 0.
        if (getArguments() != null) if (getArguments().containsKey("request_code")) requestCode = getArguments().getInt("request_code");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AboutDialog);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.usage_access_message)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only this button calls onCancel. Closing with Back cancels the dialog
                        // without notifying the listener.
                        if (listener != null) listener.onCancel();
                        dismiss();
                    }
                })
                .setPositiveButton(R.string.request_usage_access, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), requestCode);
                        dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public interface OnUsageAccessListener {
        void onCancel();
    }
}
