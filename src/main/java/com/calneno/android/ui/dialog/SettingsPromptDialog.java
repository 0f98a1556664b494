/*
 * Shows a storage-access message with Cancel and a settings button, and passes a press of the
 * settings button to a listener along with the dialog's request code. newInstance stores the code
 * in the fragment arguments, onCreate reads it back, and the positive button hands it to the
 * listener. The listener lives only in a field. After the system recreates the fragment it is null
 * until setListener is called again, and until then the button just closes the dialog.
 */
package com.calneno.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calneno.android.R;

public class SettingsPromptDialog extends DialogFragment {

    /**
     * Stays 0 when the arguments lack the request_code key.
     */
    int requestCode;
    OnSettingsListener listener;

    public static SettingsPromptDialog newInstance(int requestCode) {
        SettingsPromptDialog d = new SettingsPromptDialog();
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        d.setArguments(args);
        return d;
    }

    public void setListener(OnSettingsListener listener) {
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

                        dismiss();
                    }
                })
                .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (listener != null) listener.onSettings(requestCode);

                        dismiss();
                    }
                });
        Dialog dialog = builder.create();
        // Tapping outside does not close the dialog. The buttons and Back do.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * The host gets back the same code it passed to newInstance, so one listener can tell apart
     * prompts opened for different requests.
     */
    public interface OnSettingsListener {
        void onSettings(int requestCode);
    }
}
