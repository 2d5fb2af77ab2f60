/*
 * Reacts to user-id-change broadcasts. It notifies the listener first, then compares the user id
 * stored in the app's shared preferences with the one held by the user content provider. When the
 * app has an id and the provider's id is empty or different, it asks the app's user service to
 * load that user, and the callback only logs the outcome.
 */
package com.melverex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.melverex.client.AppConstants;
import com.melverex.client.UtmApp;
import com.melverex.client.listener.UserIDChangeListener;
import com.melverex.domain.User;
import com.melverex.provider.UserContract;
import com.melverex.service.IUserService;
import com.melverex.util.LogUtils;

public class UserIDChangeCallback extends BroadcastReceiver {
    private static final String TAG = LogUtils.makeLogTag(UserIDChangeCallback.class);
	/**
	 * Shared static filter matching only the user-id-change action, used when registering the
	 * receiver.
	 */
	public static final IntentFilter Filter = new IntentFilter();
	static {
		Filter.addAction(AppConstants.EVENT_USER_ID_CHANGE);
	}

	private UserIDChangeListener listener;

	public UserIDChangeCallback(UserIDChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.LOGD(TAG, "onReceive user id change");
		if (AppConstants.EVENT_USER_ID_CHANGE.equals(intent.getAction())) {
			// The listener is called synchronously, before the comparison starts, on the
			// receiver's thread.
			listener.onUserIDChanged();
			syncUserId(context);
		}
	}

    private void syncUserId(Context context ) {
		LogUtils.LOGD(TAG, "userid changed ");
        // Reads preferences and the user service from the application singleton; the passed
        // context is used only for the content resolver.
        final UtmApp app = UtmApp.getInstance();
        String uIdInApp = app.getSharedPreferences().getString("user_id", null);
        String uIdInSdk = UserContract.Users.getUid(context.getContentResolver());
        LogUtils.LOGD(TAG, "app uid "+uIdInApp);
        LogUtils.LOGD(TAG, "sdk uid "+uIdInSdk);
        // For example, an app id of "42" with a provider id of "" or "17" starts a load, while an
        // empty app id, or "42" in both places, does nothing.
        if(!TextUtils.isEmpty(uIdInApp) && (TextUtils.isEmpty(uIdInSdk) || !uIdInApp.equals(uIdInSdk))) {
            // req uid mismatch
            if(app.getUserService() != null) {
				LogUtils.LOGD(TAG, "Update uid in sdk ");
                // A null user service skips the load without notice. Neither callback changes any
                // state; each one only writes a log line.
                app.getUserService().load(uIdInApp, new IUserService.Callback<User>() {

                    @Override
                    public void onSuccess(User result) {
                        LogUtils.LOGD(TAG, "onSuccess uid in sdk set to "+result.getId());
                    }

                    @Override
                    public void onFailure(Throwable failure) {
                        com.melverex.util.LogUtils.LOGE(TAG, "onFailure");
                    }
                });
            }
        }
    }

}
