package com.galletor.webviewtest;

import android.app.Activity;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

// SKELETON: to be written (issue 6)
public class MainActivity extends Activity {
    static DefaultTrackSelector trackSelector;
    static final int maxCasts = 2;
    static boolean CastStarted = false;

    static int getNrOfCasts() {
        return 0;
    }

    static void SignalTeosManage(boolean show) {
    }
}
