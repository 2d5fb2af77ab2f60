// Stand-in for the Facebook SDK's CallbackManager (a sign-in service): fed with the activity's results,
// it hands a finished login to the callback registered on it.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return LoginManager.getInstance().onActivityResult(this, requestCode);
    }
}
