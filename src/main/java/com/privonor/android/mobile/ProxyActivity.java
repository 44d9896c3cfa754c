/*
 * Bridges a caller that has an Activity to a screen that must report a result: open stores the
 * listener in a static map under a random ID and starts this activity with the ID as an extra,
 * onCreate looks the listener up and hands it this activity so it can start the real screen,
 * onActivityResult records the outcome and finishes, and onDestroy reports it. Listeners stay in
 * the static map until the closing report, so they outlive a recreated activity.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An invisible activity that starts the payment page for a result on behalf of the library and
 * reports that result, or null, when it closes.
 */
public final class ProxyActivity extends Activity {
    interface IListener {
        void onProxyActivityOpened(Activity proxyActivity);

        void onProxyActivityClosed(Result result);
    }

    static final class Result {
        private final int requestCode;
        private final int resultCode;
        private final Intent data;

        Result(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        int getRequestCode() {
            return requestCode;
        }

        int getCode() {
            return resultCode;
        }

        Intent getData() {
            return data;
        }
    }

    private static final String EXTRA_LISTENER_ID = "com.privonor.android.mobile.PROXY_LISTENER_ID";
    /**
     * Keyed by a random ID because only the string extra travels in the Intent; the map lets a
     * recreated instance find the same listener.
     */
    private static final Map<String, IListener> LISTENERS = new ConcurrentHashMap<>();

    private String listenerId;
    private IListener listener;
    private Result result;

    static void open(Activity activity, IListener listener) {
        String listenerId = UUID.randomUUID().toString();
        LISTENERS.put(listenerId, listener);
        try {
            activity.startActivity(new Intent(activity, ProxyActivity.class).putExtra(EXTRA_LISTENER_ID, listenerId));
        } catch (RuntimeException e) {
            // If the start fails, the listener is taken out of the map again and the caller gets
            // the exception.
            LISTENERS.remove(listenerId);
            throw e;
        }
    }

    /**
     * The listener hears of the opening once, not again when the activity is recreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listenerId = getIntent().getStringExtra(EXTRA_LISTENER_ID);
        listener = listenerId != null ? LISTENERS.get(listenerId) : null;
        if (listener == null) {
            // No listener is found when the ID is missing or already reported, or after the
            // process restarted and the static map was emptied; the activity then just closes.
            finish();
        } else if (savedInstanceState == null) {
            listener.onProxyActivityOpened(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        result = new Result(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish reports, not a destroy for recreation; remove returning non-null
        // ensures the listener hears of the close at most once, and result is null if no result
        // came back.
        if (isFinishing() && listener != null && LISTENERS.remove(listenerId) != null) {
            listener.onProxyActivityClosed(result);
        }
    }
}
