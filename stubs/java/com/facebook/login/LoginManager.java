// Stand-in for the Facebook SDK's LoginManager (a sign-in service): a login shows no screen and completes
// with the stand-in server's account (Graph "me"), granting the permissions asked for. As in the SDK,
// the result comes back through the activity's onActivityResult, which feeds the activity's
// CallbackManager; the stand-in calls that method itself once the account has been read.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 0xface;

    private static final LoginManager INSTANCE = new LoginManager();

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();
    private GraphResponse pendingResult;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(final Activity activity, Collection<String> permissions) {
        final Set<String> granted = new HashSet<>(permissions);
        if (AccessToken.getCurrentAccessToken() != null) {
            granted.addAll(AccessToken.getCurrentAccessToken().getPermissions());
        }
        new GraphRequest(null, "me", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() == null) {
                    AccessToken.setCurrentAccessToken(new AccessToken(granted));
                }
                pendingResult = response;
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }).executeAsync();
    }

    /** Called by a CallbackManager fed with an activity result: delivers the login waiting for it. */
    public boolean onActivityResult(CallbackManager callbackManager, int requestCode) {
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (requestCode != LOGIN_REQUEST_CODE || callback == null || pendingResult == null) {
            return false;
        }
        GraphResponse result = pendingResult;
        pendingResult = null;
        // A login never ends in onCancel here, unlike the SDK, where the user can back out of the
        // login screen.
        if (result.getError() == null) {
            callback.onSuccess(new LoginResult());
        } else {
            callback.onError(new FacebookException(result.getError().getErrorMessage()));
        }
        return true;
    }
}
