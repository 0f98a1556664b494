/*
 * Shows a name and value pair in an alert, with one button that copies the value to the clipboard
 * and one that just closes.
 */
package com.calneno.android.ui.dialog.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calneno.android.util.ClipboardHelper;

public class InfoDialog extends DialogFragment {

    public InfoDialog() {}

    /**
     * Both strings travel in the arguments, so they are still there when the fragment is
     * recreated.
     */
    public static InfoDialog newInstance(String title, String value) {
        InfoDialog dialog = new InfoDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE,
                com.calneno.android.R.style.ContextMenu);

        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("content", value);
        dialog.setArguments(data);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // context is kept as a final local because the copy listener runs later, when the button
        // is tapped.
        final Context context = getActivity();
        final String title = getArguments().getString("title");
        final String content = getArguments().getString("content");
        String actualTitle;

        // Only the part before the last colon is used as the title: "Version name:" becomes
        // "Version name" and "a:b:c" becomes "a:b". A title with no colon is shown whole.
        int index = title.lastIndexOf(":");

        if (index != -1) {
            actualTitle = title.substring(0, index);
        } else {
            actualTitle = title;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), com.calneno.android.R.style.AboutDialog);
        builder.setIcon(com.calneno.android.R.mipmap.ic_launcher);
        builder.setTitle(actualTitle);
        builder.setMessage(content)
                .setNeutralButton(com.calneno.android.R.string.copy_value, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies the full value from the arguments, not the trimmed title, then
                        // closes the dialog.
                        new ClipboardHelper(context)
                                .copyToClipboard(content);

                        dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        return builder.create();
    }
}
