// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service): there is nothing to set up.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Only logs, where the SDK's sdkInitialize sets the SDK up.
     */
    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "sdkInitialize");
    }
}
