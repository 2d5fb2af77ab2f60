// Stand-in for Localytics' LocalyticsSession (an analytics service): it logs what it is given and sends nothing.
package com.localytics.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

public class LocalyticsSession {

    private static final String TAG = "LocalyticsSession";

    /**
     * The context goes unused here; the library's session keeps it for storing and uploading data.
     */
    public LocalyticsSession(Context context) {
    }

    public void open() {
        Log.i(TAG, "open");
    }

    public void close() {
        Log.i(TAG, "close");
    }

    public void upload() {
        Log.i(TAG, "upload");
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        Log.i(TAG, "tagEvent " + event + " " + attributes);
    }

    public void tagScreen(String screen) {
        Log.i(TAG, "tagScreen " + screen);
    }

    public void registerPush(String senderId) {
        Log.i(TAG, "registerPush " + senderId);
    }

    public void handlePushReceived(Intent intent) {
        Log.i(TAG, "handlePushReceived " + intent);
    }
}
