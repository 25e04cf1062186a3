/*
 * Keeps one static toast, so each new message first cancels the one still showing and then
 * replaces it.
 */
package com.jalvalia.exportxmlreport;

import android.content.Context;
import android.widget.Toast;

/**
 * Simple static toast manager
 * Always only one toast
 */

class SingleToast {
    //Single static Toast
    private static Toast mToast;
    public static void show(Context context, String text, int duration) {
        if (mToast != null) mToast.cancel();
        mToast = Toast.makeText(context, text, duration);
        mToast.show();
    }
}
