package com.galletor.webviewtest;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A plain page that shows the device's logical name.
 */
public class Welcomepage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcomepage);
        ((TextView) findViewById(R.id.logicalNameText)).setText(GlobalVars.Receiver.LogicalName);
    }
}
