package com.calneno.android.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Clipboard helper.
 */
@SuppressWarnings("deprecation")
public class ClipboardHelper {

    ClipboardManager clipboardManager;

    public ClipboardHelper(Context context) {
        // The clipboard service is fetched once, when the helper is created.
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Copies a text to the clipboard.
     *
     * @param text text to copy to the clipboard
     */
    public void copyToClipboard(String text) {
        // The clip label is empty. Whatever was on the clipboard before is replaced.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("", text));
    }
}
