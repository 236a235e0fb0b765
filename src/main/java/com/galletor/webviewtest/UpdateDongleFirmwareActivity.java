package com.galletor.webviewtest;

import android.app.Activity;

// SKELETON: to be written (issue 7)
public class UpdateDongleFirmwareActivity extends Activity {
}
