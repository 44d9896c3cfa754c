/*
 * Drives payment-token billing flows end to end. A test seeds invoices for the token on the
 * servers, launches a flow, lets TestHost play the payment page with a chosen status and invoice
 * id, then reads the next onPurchasesUpdated call. The result depends on the invoice the servers
 * report and on the payment options, not only on the page's status. The events list records the
 * payment event listeners in order, so tests also check the sequence of opened, loaded, cancelled
 * and completed.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenFlowTest {
    /**
     * Used both to launch every flow and as the key for invoices added on the servers.
     */
    private static final String TOKEN = "backend-token";

    /**
     * JUnit makes a new instance for each test, so this starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    private TestHost host(ConfigWithoutIntegration.Common common, ConfigWithoutIntegration.Payments payments) {
        TestHost host = new TestHost();
        // The listeners are passed as loaded, opened, cancelled, completed, while the tests expect
        // "opened" to be recorded before "loaded".
        host.connected(TestHost.deviceLogin(), null, common, payments.setEventListeners(new ConfigWithoutIntegration.Payments.EventListeners(
                () -> events.add("loaded"), () -> events.add("opened"), () -> events.add("cancelled"), () -> events.add("completed"))));
        return host;
    }

    private static void launch(TestHost host, BillingFlowTokenParams.Builder params) {
        // launchBillingFlow returns at once; the purchase arrives later through
        // onPurchasesUpdated.
        assertEquals(BillingClient.BillingResponseCode.OK, host.client.launchBillingFlow(host.activity, params.setPaymentToken(TOKEN).build()).getResponseCode());
    }

    private static TestHost.Pair pay(TestHost host, BillingFlowTokenParams.Builder params, XPayments.Status status, Long invoiceId) {
        launch(host, params);
        host.payPage(status, invoiceId);
        return host.awaitUpdate();
    }

    private static int code(TestHost host, XPayments.Status status, Long invoiceId) {
        return pay(host, BillingFlowTokenParams.newBuilder(), status, invoiceId).result.getResponseCode();
    }

    @Test
    public void doneInvoiceGivesThePurchaseOfTheOrdersFirstItem() {
        TestHost host = host(TestHost.fastCommon(), new ConfigWithoutIntegration.Payments());
        // Canceled invoice 8 and done invoice 9 share the token. The page reports 9, so the
        // purchase comes from 9's order 555.
        host.servers.addInvoice(TOKEN, 8L, InvoicesDataResponse.Status.CANCELED, null);
        host.servers.addInvoice(TOKEN, 9L, InvoicesDataResponse.Status.DONE, 555L);
        // Order 555 lists gems x3 and then coins x1. Only the first item becomes the purchase,
        // giving products [gems] and quantity 3.
        host.servers.setOrderItems(TestHost.PROJECT_ID, 555L, Arrays.asList(new String[]{"gems", "3"}, new String[]{"coins", "1"}));

        TestHost.Pair update = pay(host, BillingFlowTokenParams.newBuilder().setDeveloperPayload("payload"), XPayments.Status.COMPLETED, 9L);

        assertEquals(update.result.getDebugMessage(), BillingClient.BillingResponseCode.OK, update.result.getResponseCode());
        Purchase purchase = update.purchases.get(0);
        assertEquals(Collections.singletonList("gems"), purchase.getProducts());
        assertEquals(3, purchase.getQuantity());
        assertEquals(555L, purchase.getOrderId());
        assertEquals("payload", purchase.getDeveloperPayload());
        assertEquals(Arrays.asList("opened", "loaded", "completed"), events);
    }

    @Test
    public void noInvoiceIsACancel() {
        TestHost host = host(TestHost.fastCommon(), new ConfigWithoutIntegration.Payments().setQueryCancellationReasonEnabled(true));

        TestHost.Pair update = pay(host, BillingFlowTokenParams.newBuilder(), XPayments.Status.CANCELLED, null);

        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, update.result.getResponseCode());
        // A cancel carries a null list, not an empty one.
        assertNull(update.purchases);
        assertEquals(Arrays.asList("opened", "loaded", "cancelled"), events);
    }

    @Test
    public void doneWithoutAnOrderIdFollowsTheOption() {
        // The config turns the option off and the first launch overrides it to on, so the DONE
        // invoice with no order id still reports a purchase.
        TestHost host = host(TestHost.fastCommon(), new ConfigWithoutIntegration.Payments().setInvokePurchasesUpdatedIfOrderIdMissing(false));
        host.servers.addInvoice(TOKEN, 9L, InvoicesDataResponse.Status.DONE, null);

        TestHost.Pair update = pay(host, BillingFlowTokenParams.newBuilder().setInvokePurchasesUpdatedIfOrderIdMissingOverride(true), XPayments.Status.COMPLETED, 9L);
        assertEquals(update.result.getDebugMessage(), BillingClient.BillingResponseCode.OK, update.result.getResponseCode());
        assertEquals(1, update.purchases.size());
        assertEquals(1, update.purchases.get(0).getQuantity());
        // With no order id, the purchase gets quantity 1 and order id -1.
        assertEquals(-1L, update.purchases.get(0).getOrderId());
        assertEquals(Arrays.asList("opened", "loaded", "completed"), events);

        events.clear();
        // This launch has no override, so the config's false applies: the flow completes but adds
        // no update, leaving one.
        launch(host, BillingFlowTokenParams.newBuilder());
        host.payPage(XPayments.Status.COMPLETED, 9L);
        // Waits on the completed event, since no update will come to wait for.
        TestHost.waitFor(() -> events.contains("completed"));
        assertEquals(1, host.updates.size());
    }

    @Test
    public void emptyOrderOrStuckInvoiceWithoutCancellationReasons() {
        TestHost host = host(TestHost.fastCommon(), new ConfigWithoutIntegration.Payments());
        // Order 555 has no items, so the DONE invoice yields nothing to report and the flow gives
        // ERROR.
        host.servers.addInvoice(TOKEN, 9L, InvoicesDataResponse.Status.DONE, 555L);
        host.servers.setOrderItems(TestHost.PROJECT_ID, 555L, Collections.emptyList());
        assertEquals(BillingClient.BillingResponseCode.ERROR, code(host, XPayments.Status.COMPLETED, 9L));

        // With cancellation reasons off, invoice 9 at PROCESSING and a page reporting UNKNOWN end
        // as USER_CANCELED.
        host.servers.addInvoice(TOKEN, 9L, InvoicesDataResponse.Status.PROCESSING, null);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, code(host, XPayments.Status.UNKNOWN, null));

        host.servers.setFailStatusQueries(true);
        assertEquals("a failed query reads as a cancel", BillingClient.BillingResponseCode.USER_CANCELED, code(host, XPayments.Status.CANCELLED, null));
    }

    @Test
    public void withCancellationReasonsAFailedStatusQueryIsAnError() {
        // The same PROCESSING case as the previous test gives ERROR here, because cancellation
        // reasons are on.
        TestHost host = host(TestHost.fastCommon(), new ConfigWithoutIntegration.Payments().setQueryCancellationReasonEnabled(true));
        host.servers.addInvoice(TOKEN, 9L, InvoicesDataResponse.Status.PROCESSING, null);
        assertEquals(BillingClient.BillingResponseCode.ERROR, code(host, XPayments.Status.UNKNOWN, null));

        host.servers.setFailStatusQueries(true);
        // Counted just before this flow, so the check below sees only this flow's status queries.
        int queries = host.servers.statusQueryCount();
        assertEquals(BillingClient.BillingResponseCode.ERROR, code(host, XPayments.Status.CANCELLED, null));
        assertEquals("a failed query ends the polling at once", queries + 1, host.servers.statusQueryCount());
    }

    @Test
    public void cancellingStopsThePolling() {
        TestHost host = host(TestHost.fastCommon().setRetryPolicies(new RetryPolicies()
                .setPendingOrderStatusQueryRetryProfileOverride(new RetryProfile(500, 20L))), new ConfigWithoutIntegration.Payments());
        host.servers.addInvoice(TOKEN, 9L, InvoicesDataResponse.Status.PROCESSING, null);
        BillingFlowCanceller canceller = new BillingFlowCanceller();

        // Passing the canceller in the params lets the test end the flow from outside while
        // polling runs.
        launch(host, BillingFlowTokenParams.newBuilder().setCanceller(canceller));
        host.payPage(XPayments.Status.CANCELLED, null);
        // At least two status queries show polling is under way before the cancel.
        TestHost.waitFor(() -> host.servers.statusQueryCount() >= 2);
        canceller.cancel();

        BillingResult result = host.awaitUpdate().result;
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, result.getResponseCode());
        assertTrue(result.getDebugMessage(), result.getDebugMessage().contains(TOKEN));
        assertTrue(events.contains("cancelled"));
        int queries = host.servers.statusQueryCount();
        TestHost.settle(200);
        // One query already in flight at the cancel may still land, so up to one more is allowed
        // during the 200 ms settle.
        assertTrue(host.servers.statusQueryCount() <= queries + 1);
    }
}
