// Stand-in for the Facebook SDK's LoginResult (a sign-in service): handed to onSuccess; the token is
// AccessToken.getCurrentAccessToken().
package com.facebook.login;

/**
 * Holds no token or permissions, unlike the SDK's LoginResult.
 */
public class LoginResult {
}
