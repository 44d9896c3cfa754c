// Stand-in for the payments module entry point: builds the payment page intent and reads its result.
package com.privonor.android.payments;

import android.app.Activity;
import android.content.Intent;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.PaymentActivity;
import com.privonor.android.payments.ui.TrustedWebActivityImage;

import java.util.ArrayList;
import java.util.List;

public final class XPayments {
    public enum Status { COMPLETED, CANCELLED, UNKNOWN }

    public enum PayStationVersion { V3, V4 }

    public interface PayStationClosedCallback {
        void onClosed(Intent resultData);
    }

    private static CustomDomainConfig customDomainConfig;
    private static PayStationClosedCallback closedCallback;

    private XPayments() {
    }

    public static IntentBuilder createIntentBuilder(Activity activity) {
        return new IntentBuilder(activity);
    }

    public static synchronized void setCustomDomainConfig(CustomDomainConfig config) {
        customDomainConfig = config;
    }

    public static synchronized String getPayStationDomain(PayStationVersion version, boolean sandbox) {
        PayStationDomainConfig config = customDomainConfig == null ? null : customDomainConfig.getDomainConfig(version);
        String custom = config == null ? null : sandbox ? config.getSandboxDomain() : config.getProductionDomain();
        if (custom != null) {
            return custom;
        }
        return sandbox ? "sandbox-secure.privonor.com" : "secure.privonor.com";
    }

    public static synchronized void reset() {
        customDomainConfig = null;
    }

    /** Hands the stored closed callback to the payment page once and clears the slot. */
    public static synchronized PayStationClosedCallback takeClosedCallback() {
        PayStationClosedCallback callback = closedCallback;
        closedCallback = null;
        return callback;
    }

    private static synchronized void setClosedCallback(PayStationClosedCallback callback) {
        closedCallback = callback;
    }

    public static final class IntentBuilder {
        private final Activity activity;
        private AccessToken accessToken;
        private boolean sandbox;
        private PayStationClosedCallback closedCallback;
        private String redirectUriScheme;
        private String redirectUriHost;
        private ActivityType activityType = ActivityType.WEB_VIEW;
        private boolean forceSystemBrowser;
        private ActivityOrientationLock orientationLock;
        private TrustedWebActivityImage trustedWebActivityImage;
        private List<String> allowedRedirectCustomParams;

        public IntentBuilder(Activity activity) {
            this.activity = activity;
        }

        public IntentBuilder accessToken(AccessToken accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public IntentBuilder isSandbox(boolean sandbox) {
            this.sandbox = sandbox;
            return this;
        }

        public IntentBuilder setPayStationClosedCallback(PayStationClosedCallback callback) {
            this.closedCallback = callback;
            return this;
        }

        public IntentBuilder setRedirectUriScheme(String scheme) {
            this.redirectUriScheme = scheme;
            return this;
        }

        public IntentBuilder setRedirectUriHost(String host) {
            this.redirectUriHost = host;
            return this;
        }

        public IntentBuilder setActivityType(ActivityType activityType) {
            this.activityType = activityType;
            return this;
        }

        public IntentBuilder setForceSystemBrowser(boolean forceSystemBrowser) {
            this.forceSystemBrowser = forceSystemBrowser;
            return this;
        }

        public IntentBuilder setActivityOrientationLock(ActivityOrientationLock orientationLock) {
            this.orientationLock = orientationLock;
            return this;
        }

        public IntentBuilder setTrustedWebActivityImage(TrustedWebActivityImage image) {
            this.trustedWebActivityImage = image;
            return this;
        }

        public IntentBuilder setAllowedRedirectCustomParams(List<String> params) {
            this.allowedRedirectCustomParams = params;
            return this;
        }

        public Intent build() {
            if (accessToken == null) {
                throw new IllegalStateException("Access token is not set");
            }
            Intent intent = new Intent(activity, PaymentActivity.class);
            intent.putExtra("access_token", accessToken.getToken());
            intent.putExtra("sandbox", sandbox);
            if (redirectUriScheme != null) {
                intent.putExtra("redirect_scheme", redirectUriScheme);
            }
            if (redirectUriHost != null) {
                intent.putExtra("redirect_host", redirectUriHost);
            }
            if (activityType != null) {
                intent.putExtra("activity_type", activityType.name());
            }
            intent.putExtra("force_system_browser", forceSystemBrowser);
            if (orientationLock != null) {
                intent.putExtra("orientation_lock", orientationLock.name());
            }
            if (allowedRedirectCustomParams != null) {
                intent.putStringArrayListExtra("allowed_redirect_params", new ArrayList<>(allowedRedirectCustomParams));
            }
            setClosedCallback(closedCallback);
            return intent;
        }
    }

    public static final class Result {
        private final Status status;
        private final Long invoiceId;

        private Result(Status status, Long invoiceId) {
            this.status = status;
            this.invoiceId = invoiceId;
        }

        public static Result fromResultIntent(Intent data) {
            if (data == null || data.getStringExtra("status") == null) {
                return null;
            }
            Long invoiceId = data.hasExtra("invoice_id") ? data.getLongExtra("invoice_id", 0L) : null;
            return new Result(Status.valueOf(data.getStringExtra("status")), invoiceId);
        }

        public Status getStatus() {
            return status;
        }

        public Long getInvoiceId() {
            return invoiceId;
        }
    }
}
