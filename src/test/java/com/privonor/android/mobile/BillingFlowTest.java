/*
 * Robolectric tests of launchBillingFlow from launch to purchase update, with the payment event
 * listeners recording each event. host registers consumable items in the store module and connects
 * with a device login; pay launches a flow, lets TestHost answer the payment page with a status
 * and invoice ID, and waits for the update. The tests cover a completed page, cancelled or unknown
 * pages checked against invoices on the status server, cancellation reasons turned on, flows
 * refused before they start, and the proxy activity closing without a page result.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.request.payment.CustomParameters;
import com.privonor.android.store.entity.request.payment.PaymentOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillingFlowTest {
    private static final String TRACKING_ID = "4f1c2b3a-5d6e-4f70-8a9b-0c1d2e3f4a5b";

    /**
     * Filled by the four event listeners in the order the flow fires them; each test builds its
     * own instance.
     */
    private final List<String> events = new ArrayList<>();

    private TestHost host(boolean cancellationReasons, String... skus) {
        TestHost host = new TestHost();
        for (String sku : skus) {
            // The last flag is set only for SKUs starting with "ext";
            // flowsThatCannotStartAreRejected expects such an item to fail in the store.
            XStore.addVirtualItem(sku, "consumable", false, sku.startsWith("ext"));
        }
        // With cancellationReasons on, a cancelled page whose invoice failed is reported as ERROR
        // instead of USER_CANCELED.
        host.connected(TestHost.deviceLogin(), null, TestHost.fastCommon(), new ConfigWithoutIntegration.Payments()
                .setQueryCancellationReasonEnabled(cancellationReasons)
                .setEventListeners(new ConfigWithoutIntegration.Payments.EventListeners(
                        () -> events.add("loaded"), () -> events.add("opened"), () -> events.add("cancelled"), () -> events.add("completed"))));
        return host;
    }

    private static BillingFlowParams.Builder params(List<ProductDetails> products) {
        // One ProductDetailsParams per product in the given order; an empty list is passed through
        // unchanged.
        List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
        for (ProductDetails product : products) {
            list.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build());
        }
        return BillingFlowParams.newBuilder().setProductDetailsParamsList(list);
    }

    private static TestHost.Pair pay(TestHost host, BillingFlowParams params, XPayments.Status status, Long invoiceId) {
        // The launch must return OK at once, before the page is answered; awaitUpdate then blocks
        // for the listener's result.
        assertEquals(BillingClient.BillingResponseCode.OK, host.client.launchBillingFlow(host.activity, params).getResponseCode());
        host.payPage(status, invoiceId);
        return host.awaitUpdate();
    }

    @Test
    public void completedPageGivesThePurchaseAndTheOrderCarriesTheParams() {
        TestHost host = host(false, "gems");
        BillingFlowParams params = params(host.products("gems"))
                .setDeveloperPayload("payload").setObfuscatedAccountId("account").setObfuscatedProfileId("profile")
                .setPaymentMethodId(26).setExternalTransactionId("ext-1").setExternalTransactionToken("ext-token")
                .setTrackingId(TRACKING_ID).build();

        // Invoice 77 is paid, yet the purchase's order ID must be 1001, not the invoice number.
        TestHost.Pair update = pay(host, params, XPayments.Status.COMPLETED, 77L);

        assertEquals(update.result.getDebugMessage(), BillingClient.BillingResponseCode.OK, update.result.getResponseCode());
        // The page reports opened before loaded, so the listeners must fire in that order, ending
        // with completed.
        assertEquals(Arrays.asList("opened", "loaded", "completed"), events);
        Purchase purchase = update.purchases.get(0);
        assertEquals(Collections.singletonList("gems"), purchase.getProducts());
        assertEquals(1, purchase.getQuantity());
        assertEquals(1001L, purchase.getOrderId());
        assertEquals("payload", purchase.getDeveloperPayload());
        assertEquals("profile", purchase.getObfuscatedProfileId());
        // Parsing the token must give back the SKU, the quantity and the order as original order
        // ID; the double get unwraps the Either and then the Optional.
        DecodedPurchaseTokenPrivonor token = DecodedPurchaseTokenPrivonor.parse(purchase.getPurchaseToken()).asRight().get().get();
        assertEquals("gems", token.getSkuNe().getString());
        assertEquals(1, token.getQuantity());
        assertEquals(Long.valueOf(1001L), token.getOriginalOrderId().get());

        PaymentOptions options = XStore.getOrders().get(0).getPaymentOptions();
        Map<String, CustomParameters.Value> custom = options.getCustomParameters().getParams();
        // Five custom parameters must exist in exactly this order; only the account ID's value is
        // checked among them.
        assertEquals(Arrays.asList("custom_payload", "custom_oaid", "custom_opid", "custom_etid", "custom_tid"), new ArrayList<>(custom.keySet()));
        assertEquals("account", ((CustomParameters.Value.String) custom.get("custom_oaid")).getValue());
        assertEquals(TRACKING_ID, options.getTrackingId().getValue());
        assertEquals(Integer.valueOf(26), options.getSettings().getPaymentMethodId());
        assertEquals("ext-1", options.getSettings().getExternalTransactionId());
        assertEquals("ext-token", XStore.getOrders().get(0).getExternalTransactionToken());
        String redirect = options.getSettings().getRedirectUrl();
        // The redirect URL must name the app's package and carry a 36-character UUID-shaped value.
        assertTrue(redirect, redirect.matches("app://xpayment\\." + RuntimeEnvironment.getApplication().getPackageName() + "\\?__xrn=[0-9a-f-]{36}"));
    }

    @Test
    public void cancelledPageIsCheckedWithTheStatusServer() {
        TestHost host = host(false, "gems");
        BillingFlowParams params = params(host.products("gems")).build();

        // With no invoice on the status server a cancelled page gives USER_CANCELED, a null list
        // and a cancelled event.
        TestHost.Pair unpaid = pay(host, params, XPayments.Status.CANCELLED, null);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, unpaid.result.getResponseCode());
        assertNull(unpaid.purchases);
        assertEquals(Arrays.asList("opened", "loaded", "cancelled"), events);

        // A FAILED invoice under the second flow's order token still reads as a plain cancel while
        // cancellation reasons are off.
        host.servers.addInvoice("order-token-1002", 5L, InvoicesDataResponse.Status.FAILED, null);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, pay(host, params, XPayments.Status.CANCELLED, null).result.getResponseCode());

        // A DONE invoice turns an UNKNOWN page into a successful purchase carrying that invoice's
        // order ID, 1003.
        host.servers.addInvoice("order-token-1003", 6L, InvoicesDataResponse.Status.DONE, 1003L);
        TestHost.Pair paid = pay(host, params, XPayments.Status.UNKNOWN, null);
        assertEquals(paid.result.getDebugMessage(), BillingClient.BillingResponseCode.OK, paid.result.getResponseCode());
        assertEquals(1003L, paid.purchases.get(0).getOrderId());
    }

    @Test
    public void withCancellationReasonsAFailedInvoiceIsAnError() {
        TestHost host = host(true, "gems");
        BillingFlowParams params = params(host.products("gems")).build();

        // A cancel with no invoice stays USER_CANCELED even with cancellation reasons on.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, pay(host, params, XPayments.Status.CANCELLED, null).result.getResponseCode());

        host.servers.addInvoice("order-token-1002", 5L, InvoicesDataResponse.Status.FAILED, null);
        // With reasons on, the failed invoice 5 turns the cancel into an ERROR.
        assertEquals(BillingClient.BillingResponseCode.ERROR, pay(host, params, XPayments.Status.CANCELLED, 5L).result.getResponseCode());
    }

    @Test
    public void flowsThatCannotStartAreRejected() {
        TestHost host = host(false, "gems", "ext-gems");
        List<ProductDetails> products = host.products("gems", "ext-gems");
        // Cancelled before launch, so the flow carrying it must end at once with USER_CANCELED.
        BillingFlowCanceller canceller = new BillingFlowCanceller();
        canceller.cancel();

        // An empty product list gives DEVELOPER_ERROR and two products give FEATURE_NOT_SUPPORTED,
        // both returned straight from the launch call.
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, host.client.launchBillingFlow(host.activity, params(Collections.emptyList()).build()).getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, host.client.launchBillingFlow(host.activity, params(products).build()).getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED,
                host.client.launchBillingFlow(host.activity, params(products.subList(0, 1)).setCanceller(canceller).build()).getResponseCode());
        // None of the refused launches may deliver a purchase update, checked after a 200 ms wait.
        TestHost.settle(200);
        assertTrue(host.updates.isEmpty());

        // The ext item launches, but the store refuses the order: the update is ERROR with the
        // store's code, no order exists and no activity is started.
        assertEquals(BillingClient.BillingResponseCode.OK, host.client.launchBillingFlow(host.activity, params(products.subList(1, 2)).build()).getResponseCode());
        TestHost.Pair storeError = host.awaitUpdate();
        assertEquals(BillingClient.BillingResponseCode.ERROR, storeError.result.getResponseCode());
        assertTrue(storeError.result.getDebugMessage(), storeError.result.getDebugMessage().contains("[0401-2000]"));
        assertTrue(XStore.getOrders().isEmpty());
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void proxyClosingWithoutThePageResult() {
        TestHost host = host(false, "gems");
        BillingFlowParams params = params(host.products("gems")).build();

        host.client.launchBillingFlow(host.activity, params);
        // The proxy gets a result for request code 7, which the flow must not take as the page
        // result; once destroyed, the flow must end in ERROR without any status query.
        ActivityController<ProxyActivity> foreign = openProxy(host);
        foreign.get().onActivityResult(7, Activity.RESULT_OK, null);
        foreign.destroy();
        assertEquals(BillingClient.BillingResponseCode.ERROR, host.awaitUpdate().result.getResponseCode());
        assertEquals(0, host.servers.statusQueryCount());

        host.servers.addInvoice("order-token-1002", 5L, InvoicesDataResponse.Status.DONE, 1002L);
        host.client.launchBillingFlow(host.activity, params);
        ActivityController<ProxyActivity> proxy = openProxy(host);
        // Finishing the proxy with no result makes the client ask the status server, which finds
        // the DONE invoice and reports OK.
        proxy.get().finish();
        proxy.destroy();
        assertEquals(BillingClient.BillingResponseCode.OK, host.awaitUpdate().result.getResponseCode());
    }

    private static ActivityController<ProxyActivity> openProxy(TestHost host) {
        // Builds the proxy from the intent TestHost captured and runs it through create, start and
        // resume.
        return Robolectric.buildActivity(ProxyActivity.class, host.nextProxyIntent()).setup();
    }
}
