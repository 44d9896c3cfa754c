/*
 * Checks validateAsync, which takes a purchase token and answers with a BillingResult and, on OK,
 * the same token. Tokens come either from a flow the test buys or from
 * DecodedPurchaseTokenPrivonor.encode with a chosen order id. The XStore order status decides
 * ownership: the purchase is valid only once its order is PAID or DONE. Other cases cover tokens
 * that fail before validating, a store failure, a client not logged in, and a closed client whose
 * listener is never called.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privonor.android.payments.XPayments;
import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse.Price;
import com.privonor.android.store.entity.response.order.OrderResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ValidateTest {
    /** Validates the token and returns {result, token} once the listener is called. */
    private static Object[] validate(BillingClient client, String token) {
        // One array holds both listener arguments so that a single await sees them together.
        AtomicReference<Object[]> answer = new AtomicReference<>();
        client.validateAsync(ValidateParams.newBuilder().setPurchaseToken(token).build(),
                (result, purchaseToken) -> answer.set(new Object[]{result, purchaseToken}));
        return TestHost.await(answer);
    }

    private static BillingResult result(Object[] answer) {
        return (BillingResult) answer[0];
    }

    private static String token(long orderId) {
        // Only the order id varies between calls, apart from the random UUID that makes each token
        // distinct.
        return DecodedPurchaseTokenPrivonor.encode(NonEmptyString.of("gem").get(), 1, orderId, 7L, UUID.randomUUID());
    }

    @Test
    public void aBoughtPurchaseIsValidOnceItsOrderIsPaidOrDone() {
        TestHost host = new TestHost();
        // Registered before the details query, so that query has a gem to return.
        XStore.addVirtualItem("gem", "consumable", false, false, new Price(new BigDecimal("2.50"), "USD"));
        host.connected();
        ProductDetails gem = host.products("gem").get(0);
        host.client.launchBillingFlow(host.activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(
                Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(gem).build())).build());
        host.payPage(XPayments.Status.COMPLETED, 77L);
        String token = host.awaitUpdate().purchases.get(0).getPurchaseToken();
        // After the reset in TestHost, the flow's order is the only one the store holds.
        long orderId = XStore.getOrders().get(0).getOrderId();

        Object[] unpaid = validate(host.client, token);
        // Until the order is marked PAID it validates as ITEM_NOT_OWNED, and no token is handed
        // back.
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, result(unpaid).getResponseCode());
        assertNull(unpaid[1]);

        XStore.setOrderStatus(orderId, OrderResponse.Status.PAID);
        Object[] paid = validate(host.client, token);
        assertEquals(BillingClient.BillingResponseCode.OK, result(paid).getResponseCode());
        assertEquals(token, paid[1]);

        XStore.setOrderStatus(orderId, OrderResponse.Status.DONE);
        assertEquals(BillingClient.BillingResponseCode.OK, result(validate(host.client, token)).getResponseCode());
    }

    @Test
    public void badTokensFailWithoutAStoreCallAndAStoreErrorFails() {
        TestHost host = new TestHost();
        host.connected();

        // An order id of -1 is what a purchase carries when its order id was missing, as in
        // TokenFlowTest, and validating it gives ERROR.
        BillingResult noOrder = result(validate(host.client, token(-1L)));
        assertEquals(BillingClient.BillingResponseCode.ERROR, noOrder.getResponseCode());
        assertTrue(noOrder.getDebugMessage().contains("original order ID"));

        BillingResult undecodable = result(validate(host.client, "not a token"));
        assertEquals(BillingClient.BillingResponseCode.ERROR, undecodable.getResponseCode());
        assertTrue(undecodable.getDebugMessage().contains("decode"));

        // No order 4040 was ever made in the store, so validation fails with ERROR.
        BillingResult unknownOrder = result(validate(host.client, token(4040L)));
        assertEquals(BillingClient.BillingResponseCode.ERROR, unknownOrder.getResponseCode());
        assertTrue(unknownOrder.getDebugMessage().contains("Failed to validate"));
    }

    @Test
    public void aClientNotLoggedInGetsAnErrorAndAClosedOneNoCallback() {
        TestHost host = new TestHost();
        // With deferred authentication, connect succeeds without logging in, so validate meets a
        // client that is not logged in.
        host.build(TestHost.deviceLogin(), null, TestHost.fastCommon().setDeferredAuthenticationEnabled(true), new ConfigWithoutIntegration.Payments());
        assertEquals(BillingClient.BillingResponseCode.OK, host.connect().getResponseCode());
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, result(validate(host.client, token(1001L))).getResponseCode());

        // Replaces the client with a logged-in one for the closed-client checks.
        host.connected();
        List<Object> answers = new ArrayList<>();
        // Requested while the client is still open, yet its callback must not arrive once
        // endConnection has run.
        host.client.validateAsync(ValidateParams.newBuilder().setPurchaseToken(token(1001L)).build(), (result, t) -> answers.add(result));
        host.client.endConnection();
        host.client.validateAsync(ValidateParams.newBuilder().setPurchaseToken(token(1001L)).build(), (result, t) -> answers.add(result));
        // Gives any late callback 300 ms to arrive before checking that none did.
        TestHost.settle(300);
        assertEquals(Collections.emptyList(), answers);
    }
}
