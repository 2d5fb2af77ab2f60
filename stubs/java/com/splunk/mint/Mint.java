// Stand-in for Splunk Mint (a crash-reporting service): it logs what it is given and sends nothing.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {

    private static final String TAG = "Mint";

    private Mint() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "initAndStartSession " + apiKey);
    }

    public static void disableNetworkMonitoring() {
        Log.i(TAG, "disableNetworkMonitoring");
    }
}
