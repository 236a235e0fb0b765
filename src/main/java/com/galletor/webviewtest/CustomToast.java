package com.galletor.webviewtest;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * Shows a plain long toast; nothing is shown when the activity is already gone.
 */
public class CustomToast {
    public static void ShowToast(Context context, String text) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing()))
            return;
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
