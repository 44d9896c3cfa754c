/*
 * Exercises listing and consuming owned purchases against in-memory inventory items, which each
 * test adds with XInventory.addItem after creating its TestHost and before connecting. The query
 * and consume helpers block until the async listener has run, so each test reads results in call
 * order. consume also checks that a failed consume hands the listener no token. The last two tests
 * hold the XInventory class monitor to freeze a fetch partway through, and they count messages
 * under the Privonor log tag to see what the client did meanwhile.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privonor.android.inventory.XInventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Owned purchases listed and consumed with the inventory. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    @Test
    public void ownedItemsAreListedAndOneIsConsumed() {
        // The TestHost comes first because its constructor resets XInventory, which would wipe any
        // items added before it.
        TestHost host = new TestHost();
        XInventory.addItem("sword", 1, 501L);
        XInventory.addItem("gem", 2, null);
        host.connected();

        List<Purchase> owned = query(host);
        assertEquals("[[sword], [gem]]", products(owned));
        assertEquals(501L, owned.get(0).getOrderId());
        // With the collapse option left as fastCommon sets it, the two gem units form one purchase
        // of quantity 2. The next test turns that option off.
        assertEquals(2, owned.get(1).getQuantity());

        String token = owned.get(0).getPurchaseToken();
        // A successful consume hands the listener back the same token it was given.
        assertEquals(token, consume(host, token, BillingClient.BillingResponseCode.OK));
        assertEquals("[[gem]]", products(query(host)));
        // The sword is gone: consuming it again finds nothing to take.
        consume(host, token, BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
    }

    @Test
    public void uncollapsedItemsArePagedAsOnePurchasePerUnit() {
        TestHost host = new TestHost();
        for (int i = 0; i < 120; i++) {
            // item110 gets three units and every other item gets one, so with collapsing off the
            // list holds 119 + 3 = 122 purchases.
            XInventory.addItem("item" + i, i == 110 ? 3 : 1, null);
        }
        host.connected(TestHost.deviceLogin(), null, TestHost.fastCommon().setCollapseRestoredMultiUnitPurchases(false), new ConfigWithoutIntegration.Payments());

        List<Purchase> owned = query(host);
        assertEquals(122, owned.size());
        // Indexes 110 to 112 are item110's three unit purchases, which pushes item111 to index
        // 113.
        assertEquals("[[item110], [item110], [item110], [item111]]", products(owned.subList(110, 114)));
        // Index 111 is one of item110's units, and each unit purchase carries quantity 1 rather
        // than 3.
        assertEquals(1, owned.get(111).getQuantity());

        // Consuming one unit's token takes one unit from item110, leaving 3 - 1 = 2, and the next
        // query lists 122 - 1 = 121 purchases.
        consume(host, owned.get(111).getPurchaseToken(), BillingClient.BillingResponseCode.OK);
        assertEquals(2, XInventory.getQuantity("item110"));
        assertEquals(121, query(host).size());
    }

    @Test
    public void tokensThatDoNotDecodeFailWithoutReachingTheInventory() {
        TestHost host = new TestHost();
        XInventory.addItem("gem", 1, null);
        host.connected();
        // A URL-safe Base64 JSON payload with a quantity but no sku field: a token that decodes
        // yet names no product.
        String noSku = android.util.Base64.encodeToString("{\"quantity\":1}".getBytes(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);

        // The cases are an empty token, one with no sku, one that is not Base64 JSON, and null.
        // Each must give ERROR, and consume asserts that no token reaches the listener.
        for (String bad : new String[]{"", noSku, "not-a-purchase-token", null}) {
            consume(host, bad, BillingClient.BillingResponseCode.ERROR);
        }
        // The gem's single unit is untouched, so none of the bad tokens reached a consume.
        assertEquals(1, XInventory.getQuantity("gem"));
    }

    @Test
    public void concurrentQueriesShareOneFetch() {
        TestHost host = new TestHost();
        // DEBUG logging under the Privonor tag lets logCount see the fetch request messages.
        ShadowLog.setLoggable("Privonor", android.util.Log.DEBUG);
        XInventory.addItem("gem", 1, null);
        host.connected();
        host.token();
        AtomicReference<List<Purchase>> first = new AtomicReference<>();
        AtomicReference<List<Purchase>> second = new AtomicReference<>();
        // Holding the inventory keeps the first fetch pending until both queries have joined.
        synchronized (XInventory.class) {
            host.client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, purchases) -> first.set(purchases));
            host.client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, purchases) -> second.set(purchases));
            // Both queries must have logged their fetch request before the monitor is released.
            // Otherwise the first fetch could finish before the second query joins it.
            TestHost.waitFor(() -> logCount("purchases fetch request") >= 2);
        }
        TestHost.await(first);
        TestHost.await(second);
        // Two fetch requests were logged but only one "no pending" message is expected, which is
        // what this test reads as one shared fetch.
        assertEquals(1, logCount("No pending purchases fetch request found"));
        assertEquals(first.get().get(0).getPurchaseToken(), second.get().get(0).getPurchaseToken());
    }

    @Test
    public void aClosedClientGetsNoCallbackAndStopsPaging() {
        TestHost host = new TestHost();
        // VERBOSE logging lets logCount see the stopping message awaited below.
        ShadowLog.setLoggable("Privonor", android.util.Log.VERBOSE);
        // gem is added first so that query(host).get(0) is the gem's purchase, whose token is
        // consumed later.
        for (int i = 0; i < 60; i++) {
            XInventory.addItem(i == 0 ? "gem" : "item" + i, 1, null);
        }
        host.connected();
        // This query runs before the monitor is taken, so it completes and supplies a valid token.
        String token = query(host).get(0).getPurchaseToken();
        List<Object> calls = new ArrayList<>();
        synchronized (XInventory.class) {
            host.client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, purchases) -> calls.add(result));
            // The fetch waits for the first page when the client closes.
            TestHost.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey().getState() == Thread.State.BLOCKED
                    && thread.getValue().length > 0 && thread.getValue()[0].getClassName().equals(XInventory.class.getName())));
            // endConnection runs while the fetch is still blocked on the XInventory monitor, so
            // the fetch resumes only after the client is closed.
            host.client.endConnection();
        }
        // Both calls go to the closed client. Neither listener may be called, and the gem must
        // keep its unit.
        host.client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, purchases) -> calls.add(result));
        host.client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (result, consumed) -> calls.add(result));
        // Exactly one stop message shows the blocked fetch noticed the close. settle then gives
        // any late callback 300 ms to show up.
        TestHost.waitFor(() -> logCount("[QueryPurchases] Stopping the fetching process") == 1);
        TestHost.settle(300L);
        assertTrue(calls.isEmpty());
        assertEquals(1, XInventory.getQuantity("gem"));
    }

    /**
     * Fails the test with the debug message unless the code is OK. The listener sets the result
     * last, so once await sees it the list is already stored.
     */
    static List<Purchase> query(TestHost host) {
        AtomicReference<BillingResult> result = new AtomicReference<>();
        AtomicReference<List<Purchase>> purchases = new AtomicReference<>();
        host.client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (billingResult, list) -> {
            purchases.set(list);
            result.set(billingResult);
        });
        assertEquals(TestHost.await(result).getDebugMessage(), BillingClient.BillingResponseCode.OK, result.get().getResponseCode());
        return purchases.get();
    }

    /** Consumes by token, checks the response code and gives the token the listener got. */
    static String consume(TestHost host, String token, int expectedCode) {
        AtomicReference<BillingResult> result = new AtomicReference<>();
        AtomicReference<String> consumed = new AtomicReference<>();
        // The token is stored before the result, for the same reason as in query: await watches
        // only the result.
        host.client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (billingResult, purchaseToken) -> {
            consumed.set(purchaseToken);
            result.set(billingResult);
        });
        assertEquals(TestHost.await(result).getDebugMessage(), expectedCode, result.get().getResponseCode());
        // A failed consume must never report a token back.
        if (expectedCode != BillingClient.BillingResponseCode.OK) {
            assertNull(consumed.get());
        }
        return consumed.get();
    }

    /**
     * Two single-product purchases print as "[[sword], [gem]]", which lets tests compare order and
     * products in one string.
     */
    private static String products(List<Purchase> purchases) {
        List<List<String>> products = new ArrayList<>();
        purchases.forEach(purchase -> products.add(purchase.getProducts()));
        return products.toString();
    }

    /**
     * Counts every Privonor-tagged message that contains the text anywhere, not only exact
     * matches.
     */
    private static long logCount(String text) {
        return ShadowLog.getLogsForTag("Privonor").stream().filter(log -> log.msg.contains(text)).count();
    }
}
