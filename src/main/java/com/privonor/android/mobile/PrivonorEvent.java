/*
 * Wraps one event's JSON object and reads its fields leniently: a missing or unparsable id gives
 * -1, and getType never returns null.
 */
package com.privonor.android.mobile;

import org.json.JSONObject;

/**
 * An event from the events server, such as a purchase.
 */
public final class PrivonorEvent {
    private final JSONObject json;

    PrivonorEvent(JSONObject json) {
        this.json = json;
    }

    public int getId() {
        return json.optInt("id", -1);
    }

    public String getType() {
        return json.optString("type");
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
