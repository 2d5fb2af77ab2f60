// Stand-in for the Facebook SDK's AccessToken (a sign-in service): present while logged in, with the
// permissions the login granted.
package com.facebook;

import java.util.Set;

public class AccessToken {

    private static AccessToken current;

    private final Set<String> permissions;

    public AccessToken(Set<String> permissions) {
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
