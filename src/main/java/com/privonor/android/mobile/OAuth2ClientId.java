/*
 * Holds an int ID, which toInteger returns unchanged; nothing is validated.
 */
package com.privonor.android.mobile;

public final class OAuth2ClientId {
    private final int id;

    public OAuth2ClientId(int id) {
        this.id = id;
    }

    public int toInteger() {
        return id;
    }
}
