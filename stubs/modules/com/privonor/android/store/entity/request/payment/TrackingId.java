// Stand-in for the store module's UUID tracking id.
package com.privonor.android.store.entity.request.payment;

import java.util.UUID;

public final class TrackingId {
    private final String value;

    private TrackingId(String value) {
        this.value = value;
    }

    /** Throws IllegalArgumentException when the text is not a UUID. */
    public static TrackingId parse(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Tracking ID is null");
        }
        return new TrackingId(UUID.fromString(value).toString());
    }

    public String getValue() {
        return value;
    }
}
