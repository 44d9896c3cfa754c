/*
 * Tests the events integration: the client polls the server's event list for its project and turns
 * purchase events into purchase updates for the app. It hands other events to an app listener,
 * which marks them processed on the server when it answers true, and it lists and consumes owned
 * purchases. Each test picks a poll setup through Config.Integration events settings: a fixed
 * QueryPeriod, an expecting profile that starts after a payment, or polling tied to focus.
 * Progress is read from the servers' eventQueryCount and isProcessed, and host is kept in a field
 * so @After can end the client.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privonor.android.payments.XPayments;
import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Purchase events, and owned purchases listed and consumed through the event-based purchase manager. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private TestHost host;

    /** A client left running would poll on into the next test. */
    @After
    public void endConnection() {
        if (host != null && host.client != null) {
            host.client.endConnection();
        }
    }

    @Test
    public void aPurchaseEventReachesTheAppOnceAndIsQueriedAndConsumed() throws Exception {
        host = new TestHost();
        // The connect helper also fetches a token, so login is done before any event is added.
        connect(host, new Config.Integration.Privonor.Events(new QueryPeriod(20L), null, false, null));
        // addEvent returns the server's id for the event; quantity 2 and order_id 77 must come
        // back on the Purchase.
        int id = host.servers.addEvent(TestHost.PROJECT_ID, event("purchase", "gem").put("quantity", 2).put("order_id", 77).put("invoice_id", 9));
        // An event for another project must never reach this client; the single update counted at
        // the end checks that.
        host.servers.addEvent(TestHost.PROJECT_ID + 1, event("purchase", "other"));

        // The app hears of it through the main looper, which only the test runs: it is marked first.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!host.servers.isProcessed(id)) {
            assertTrue("marked processed", System.currentTimeMillis() < deadline);
            Thread.sleep(5L);
        }
        // Still empty, because the sleep loop above never ran the main looper that delivers
        // updates.
        assertTrue(host.updates.isEmpty());
        TestHost.Pair update = host.awaitUpdate();
        assertEquals(BillingClient.BillingResponseCode.OK, update.result.getResponseCode());
        assertEquals(1, update.purchases.size());
        Purchase purchase = update.purchases.get(0);
        // Product, quantity and order id are compared together as strings, so one failure shows
        // all three values.
        assertEquals(Arrays.asList("gem", "2", "77"), Arrays.asList(purchase.getProducts().get(0), "" + purchase.getQuantity(), "" + purchase.getOrderId()));

        String token = purchase.getPurchaseToken();
        List<Purchase> owned = PurchasesTest.query(host);
        assertEquals(1, owned.size());
        assertEquals(token, owned.get(0).getPurchaseToken());
        // consume returns the consumed token; a second consume of the same token answers
        // ITEM_NOT_OWNED.
        assertEquals(token, PurchasesTest.consume(host, token, BillingClient.BillingResponseCode.OK));
        assertTrue(PurchasesTest.query(host).isEmpty());
        PurchasesTest.consume(host, token, BillingClient.BillingResponseCode.ITEM_NOT_OWNED);

        // Three more polls still bring no second update, so a processed event is not delivered
        // again.
        awaitPolls(host, 3);
        assertEquals(1, host.updates.size());
    }

    @Test
    public void theAppListenerConsumesTheEventsItAnswersTrueFor() throws Exception {
        host = new TestHost();
        List<Integer> seen = new CopyOnWriteArrayList<>();
        // The listener records every id it sees and returns true only for reward, so only that
        // event is marked processed.
        connect(host, new Config.Integration.Privonor.Events(new QueryPeriod(20L), null, false, event -> {
            seen.add(event.getId());
            return "reward".equals(event.getType());
        }));
        int reward = host.servers.addEvent(TestHost.PROJECT_ID, event("reward", null));
        int notice = host.servers.addEvent(TestHost.PROJECT_ID, event("notice", null));
        int free = host.servers.addEvent(TestHost.PROJECT_ID, event("free_purchase", "gift"));

        TestHost.waitFor(() -> seen.size() == 3 && host.servers.isProcessed(reward));
        // Three extra polls give a repeat delivery of the unprocessed events the chance to show.
        awaitPolls(host, 3);
        // Each reaches the listener once, though two stay listed; a free purchase is no purchase
        // without external free purchase handling.
        assertEquals(new TreeSet<>(Arrays.asList(reward, notice, free)), new TreeSet<>(seen));
        // Exactly three calls prove no event reached the listener twice, although notice and free
        // stay unprocessed on the server.
        assertEquals(3, seen.size());
        assertFalse(host.servers.isProcessed(notice));
        assertFalse(host.servers.isProcessed(free));
        // The free purchase went only to the listener, not to the purchase updates.
        assertTrue(host.updates.isEmpty());
    }

    @Test
    public void pollingRunsOnlyWithFocusAndUntilEndConnection() throws Exception {
        host = new TestHost();
        // The game's activity is resumed before the client exists, as when an engine builds it.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        // The third argument is set to true only in this test, which expects polling to follow
        // focus.
        connect(host, new Config.Integration.Privonor.Events(new QueryPeriod(20L), null, true, null));
        awaitPolls(host, 1);
        // Both the client's own activity and the game's are paused, so no activity is left
        // resumed.
        new android.app.Instrumentation().callActivityOnPause(host.activity);
        game.pause();
        // quietPolls lets a poll already in flight finish before the count is taken.
        int polls = quietPolls(host);
        // The event added while paused must not be fetched: the count stays the same and no update
        // arrives.
        host.servers.addEvent(TestHost.PROJECT_ID, event("free_purchase", "gift"));
        TestHost.settle(200L);
        assertEquals(polls, host.servers.eventQueryCount());
        assertTrue(host.updates.isEmpty());

        // Resuming the game restarts polling, and the free purchase queued during the pause
        // arrives as an update for gift.
        game.resume();
        TestHost.waitFor(() -> host.updates.size() == 1);
        assertEquals(Collections.singletonList("gift"), host.updates.get(0).purchases.get(0).getProducts());

        host.client.endConnection();
        // After endConnection polling stops for good: a new purchase event is neither fetched nor
        // delivered.
        polls = quietPolls(host);
        host.servers.addEvent(TestHost.PROJECT_ID, event("purchase", "gem"));
        TestHost.settle(200L);
        assertEquals(polls, host.servers.eventQueryCount());
        assertEquals(1, host.updates.size());
    }

    @Test
    public void afterAPaymentTheExpectingProfilePollsUntilItEndsByItself() throws Exception {
        // byTicks must stop after three polls, as the assertion below checks; byTimeout has ticks
        // 0 and a limit of 1000.
        EventQueryProfile byTicks = new EventQueryProfile(new QueryPeriod(20L), 0L, 3);
        EventQueryProfile byTimeout = new EventQueryProfile(new QueryPeriod(20L), 1000L, 0);
        for (EventQueryProfile profile : Arrays.asList(byTicks, byTimeout)) {
            host = new TestHost();
            // Each round registers gem so that host.products finds it for the billing flow.
            XStore.addVirtualItem("gem", "consumable", false, false, new VirtualItemsResponse.Price(BigDecimal.ONE, "USD"));
            // Only the expecting profile is given, with no regular period, so nothing polls before
            // a payment, as the zero count checks.
            connect(host, new Config.Integration.Privonor.Events(null, profile, false, null));
            ProductDetails gem = host.products("gem").get(0);
            host.servers.addEvent(TestHost.PROJECT_ID, event("purchase", "gem").put("invoice_id", 9));
            TestHost.settle(100L);
            assertEquals(0, host.servers.eventQueryCount());

            BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(gem).build())).build();
            assertEquals(BillingClient.BillingResponseCode.OK, host.client.launchBillingFlow(host.activity, params).getResponseCode());
            // The pay page completes invoice 9, the same invoice_id the waiting event carries.
            host.payPage(XPayments.Status.COMPLETED, 9L);
            TestHost.waitFor(() -> host.updates.size() == 1);
            assertEquals(Collections.singletonList("gem"), host.updates.get(0).purchases.get(0).getProducts());

            int polls = quietPolls(host);
            // With a period of 20 and a limit of 1000, byTimeout can poll at most 1000 / 20 = 50
            // times.
            assertTrue("polls " + polls, profile == byTicks ? polls == 3 : polls > 0 && polls <= 50);
            assertEquals(1, host.updates.size());
            host.client.endConnection();
            // The started activities are listed app-wide: the next flow must not find this one's.
            org.robolectric.Shadows.shadowOf(host.activity).clearNextStartedActivities();
        }
    }

    /** The inventory refuses the project before the event manager's start would. */
    @Test
    public void aNonPositiveProjectFailsTheLoginAndNothingPolls() {
        host = new TestHost();
        // Project id 0 is given here; every other test uses TestHost.PROJECT_ID.
        host.connected(new Config.Integration.Privonor.Authentication.Device(new ProjectId(0), TestHost.LOGIN_UUID, null, false),
                new Config.Integration.Privonor.Events(new QueryPeriod(20L), null, false, null), TestHost.fastCommon(), new ConfigWithoutIntegration.Payments());
        AtomicReference<BillingResult> result = new AtomicReference<>();
        host.client.getAuthenticationToken((billingResult, token) -> result.set(billingResult));
        // The token request answers ERROR, and the settle that follows shows no poll was ever
        // made.
        assertEquals(BillingClient.BillingResponseCode.ERROR, TestHost.await(result).getResponseCode());
        TestHost.settle(200L);
        assertEquals(0, host.servers.eventQueryCount());
    }

    /** An error answer, here to a token the server refuses, is a failure and not an empty list. */
    @Test
    public void anEventsQueryTheServerRefusesFails() throws Exception {
        host = new TestHost();
        // The server is called directly with a token built from a value it rejects, leaving the
        // client out.
        AuthToken token = AuthToken.of(TokenValue.of("not.a.token").asRight().get());
        Either<Error, JSONArray> result = Server.queryEventsAsync(new ProjectId(TestHost.PROJECT_ID), token,
                new ThreadPool().getExecutorService()).get(10, TimeUnit.SECONDS);
        // getLeftOr maps a success to null, so an unexpected event list fails here on toString.
        assertTrue(result.getLeftOr(events -> null).toString().contains("invalid_token"));
    }

    /**
     * Connects with device login and the given events settings, then fetches a token so login is
     * finished before the test goes on.
     */
    private static void connect(TestHost host, Config.Integration.Privonor.Events events) {
        host.connected(TestHost.deviceLogin(), events, TestHost.fastCommon(), new ConfigWithoutIntegration.Payments());
        host.token();
    }

    /**
     * Builds an event JSON with its type, adding sku only when one is given.
     */
    private static JSONObject event(String type, String sku) throws Exception {
        JSONObject event = new JSONObject().put("type", type);
        return sku == null ? event : event.put("sku", sku);
    }

    /**
     * Waits until at least the given number of polls arrive after the call, counting from the
     * value read on entry.
     */
    private static void awaitPolls(TestHost host, int more) {
        int polls = host.servers.eventQueryCount();
        TestHost.waitFor(() -> host.servers.eventQueryCount() >= polls + more);
    }

    /** Waits until no poll arrives for 150 ms (for six seconds at most) and gives the count then. */
    private static int quietPolls(TestHost host) {
        for (int i = 0; i < 40; i++) {
            int polls = host.servers.eventQueryCount();
            TestHost.settle(150L);
            if (polls == host.servers.eventQueryCount()) {
                return polls;
            }
        }
        // Forty rounds without a quiet gap fail the test.
        throw new AssertionError("Polling goes on");
    }
}
