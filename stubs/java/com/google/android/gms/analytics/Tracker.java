// Stand-in for Google Analytics' Tracker (an analytics service): it logs what it is given and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

public class Tracker {

    Tracker() {
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.i(GoogleAnalytics.TAG, "enableAutoActivityTracking " + enabled);
    }
}
