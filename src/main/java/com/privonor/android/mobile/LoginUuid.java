/*
 * Wraps the login project's UUID; toString yields the UUID's standard 36-character hyphenated
 * form.
 */
package com.privonor.android.mobile;

import java.util.UUID;

/**
 * The login project's ID.
 */
public final class LoginUuid {
    private final UUID uuid;

    public LoginUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID toUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
