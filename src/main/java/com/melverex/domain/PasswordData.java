package com.melverex.domain;

/**
 * Body of the password check: {"oldPassword": ...}.
 */
public class PasswordData {

    /**
     * Null unless set or assigned directly.
     */
    public String oldPassword;

    public PasswordData() {
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }
}
