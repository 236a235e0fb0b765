package com.galletor.webviewtest;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a plain long toast; nothing is shown when the context is already gone.
 */
public class CustomToast {
    public static void ShowToast(Context context, String text) {
        if (context == null)
            return;
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
