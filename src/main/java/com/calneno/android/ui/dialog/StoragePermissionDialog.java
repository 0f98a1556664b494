/*
 * Asks the user to allow files access. The dialog shows the storage message with Cancel and an
 * allow button, and only the allow button notifies the listener. The request code travels through
 * the fragment arguments: newInstance sets it and onCreate reads it before the superclass call, so
 * it survives recreation. The listener field does not survive, and the host must set it again.
 */
package com.calneno.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calneno.android.R;

public class StoragePermissionDialog extends DialogFragment {

    /**
     * Remains 0 if onCreate finds no request_code argument.
     */
    int requestCode;
    OnFilesAccessListener listener;

    public static StoragePermissionDialog newInstance(int requestCode) {
        StoragePermissionDialog d = new StoragePermissionDialog();
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        d.setArguments(args);
        return d;
    }

    public void setListener(OnFilesAccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments().containsKey("request_code"))
            requestCode = getArguments().getInt("request_code");

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AboutDialog);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.access_to_your_storage_is_needed)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Cancel reports nothing to the listener, so the host learns only of the
                        // allow choice.
                        dismiss();
                    }
                })
                .setPositiveButton(R.string.allow_files_access, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Passes back the code from newInstance, letting the host match this
                        // answer to the request that opened the dialog.
                        if (listener != null) listener.onAllow(requestCode);

                        dismiss();
                    }
                });
        Dialog dialog = builder.create();
        // The buttons and Back close the dialog. Tapping outside does not.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public interface OnFilesAccessListener {
        void onAllow(int requestCode);
    }
}
