// Stand-in for the payments module's web checkout page: shows nothing and finishes with the outcome a test set.
package com.privonor.android.payments.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.ui.utils.NavigationEvent;
import com.privonor.android.payments.ui.utils.NavigationEventManager;

public final class PaymentActivity extends Activity {
    private static XPayments.Status nextStatus;
    private static Long nextInvoiceId;

    private String url;

    /** Sets the outcome of the next page only; without one a page ends CANCELLED with no invoice. */
    public static synchronized void setNextOutcome(XPayments.Status status, Long invoiceId) {
        nextStatus = status;
        nextInvoiceId = invoiceId;
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean sandbox = intent.getBooleanExtra("sandbox", false);
        url = "https://" + XPayments.getPayStationDomain(XPayments.PayStationVersion.V4, sandbox)
                + "/paystation4/?access_token=" + intent.getStringExtra("access_token");
        NavigationEventManager.dispatch(new NavigationEvent.LoadingFinished());

        XPayments.Status status;
        Long invoiceId;
        synchronized (PaymentActivity.class) {
            status = nextStatus == null ? XPayments.Status.CANCELLED : nextStatus;
            invoiceId = nextInvoiceId;
            nextStatus = null;
            nextInvoiceId = null;
        }
        Intent data = new Intent();
        data.putExtra("status", status.name());
        if (invoiceId != null) {
            data.putExtra("invoice_id", invoiceId.longValue());
        }
        setResult(status == XPayments.Status.COMPLETED ? RESULT_OK : RESULT_CANCELED, data);
        XPayments.PayStationClosedCallback callback = XPayments.takeClosedCallback();
        if (callback != null) {
            callback.onClosed(data);
        }
        finish();
    }
}
