/*
 * Resets shared state before each test and drives a client through Robolectric. The constructor
 * clears the servers and every X module, so a TestHost must exist before a test seeds items,
 * orders or invoices. build then makes the client and a host activity, and connected adds
 * startConnection with an OK check. All waiting goes through waitFor, which polls a condition
 * while idling the main looper and gives up after ten seconds; await, awaitValue, awaitUpdate and
 * settle are built on it.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.login.XLogin;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.ui.PaymentActivity;
import com.privonor.android.payments.ui.utils.BrowserUtils;
import com.privonor.android.store.XStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Builds clients against the stand-ins and plays the Android host: it idles the main looper while
 * work runs on the pool, and opens the proxy activity and the payment page that a flow starts.
 */
final class TestHost {
    /**
     * Project id used by deviceLogin and by tests that register order items on the servers under
     * it.
     */
    static final int PROJECT_ID = 4242;
    static final LoginUuid LOGIN_UUID = new LoginUuid(UUID.fromString("0d3a4b60-1c2d-4e5f-8a9b-0c1d2e3f4a5b"));
    /**
     * Written as the device's ANDROID_ID in the constructor, so device login reads the same id in
     * every test.
     */
    static final String DEVICE_ID = "a1b2c3d4e5f60718";
    /**
     * Used for all six overrides in fastCommon. TokenFlowTest swaps in its own profile for
     * pending-order polling.
     */
    static final RetryProfile FAST = new RetryProfile(2, 10L);

    /**
     * Reset in the constructor before each test seeds it, so invoices and order items from an
     * earlier test don't carry over.
     */
    final PrivonorServers servers = PrivonorServers.get();
    /**
     * Every onPurchasesUpdated call in arrival order, appended by the listener set in build.
     * awaitUpdate and tests read it by index.
     */
    final List<Pair> updates = new ArrayList<>();
    /**
     * Created in build. Tests pass it to launchBillingFlow, and nextProxyIntent reads the
     * activities it started.
     */
    Activity activity;
    /**
     * Replaced on each build, so calling connected again on the same host leaves the earlier
     * client behind.
     */
    BillingClient client;

    /** One onPurchasesUpdated call. */
    static final class Pair {
        final BillingResult result;
        final List<Purchase> purchases;

        Pair(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }
    }

    TestHost() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // Set before any client is built, so device login reads DEVICE_ID.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, DEVICE_ID);
        // Resetting here makes each TestHost start empty; anything seeded before the constructor
        // is lost.
        servers.reset();
        XStore.reset();
        XInventory.reset();
        XLogin.reset();
        XPayments.reset();
        BrowserUtils.reset();
    }

    static ConfigWithoutIntegration.Common fastCommon() {
        return new ConfigWithoutIntegration.Common().setRetryPolicies(new RetryPolicies()
                .setAuthenticateRetryProfileOverride(FAST)
                .setQueryProductsRetryProfileOverride(FAST)
                .setQueryPurchasesRetryProfileOverride(FAST)
                .setCreateOrderRetryProfileOverride(FAST)
                .setConsumePurchasesRetryProfileOverride(FAST)
                .setPendingOrderStatusQueryRetryProfileOverride(FAST));
    }

    static Config.Integration.Privonor.Authentication deviceLogin() {
        return new Config.Integration.Privonor.Authentication.Device(new ProjectId(PROJECT_ID), LOGIN_UUID, null, false);
    }

    BillingClient build(Config.Integration.Privonor.Authentication authentication, Config.Integration.Privonor.Events events,
                        ConfigWithoutIntegration.Common common, ConfigWithoutIntegration.Payments payments) {
        // Events stay null unless given, and analytics gets two nulls. The listener only records
        // updates and never checks them.
        client = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setListener((result, purchases) -> updates.add(new Pair(result, purchases)))
                .setConfig(new Config(
                        new Config.Integration.Privonor(authentication, events),
                        new ConfigWithoutIntegration(common, payments, new ConfigWithoutIntegration.Analytics(null, null))))
                .build();
        // A set-up activity serves as the launch parent, and its shadow records the intents the
        // client starts from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        return client;
    }

    /** A device-login client with fast retries, connected and logged in. */
    BillingClient connected() {
        return connected(deviceLogin(), null, fastCommon(), new ConfigWithoutIntegration.Payments());
    }

    BillingClient connected(Config.Integration.Privonor.Authentication authentication, Config.Integration.Privonor.Events events,
                            ConfigWithoutIntegration.Common common, ConfigWithoutIntegration.Payments payments) {
        build(authentication, events, common, payments);
        // Fails at once if connecting is not OK, so callers can treat the client as live.
        assertEquals(BillingClient.BillingResponseCode.OK, connect().getResponseCode());
        return client;
    }

    BillingResult connect() {
        AtomicReference<BillingResult> result = new AtomicReference<>();
        // startConnection's listener takes a single BillingResult, so result::set fills the
        // reference directly.
        client.startConnection(result::set);
        return await(result);
    }

    AuthToken token() {
        AtomicReference<BillingResult> result = new AtomicReference<>();
        AtomicReference<AuthToken> token = new AtomicReference<>();
        client.getAuthenticationToken((billingResult, authToken) -> {
            token.set(authToken);
            result.set(billingResult);
        });
        assertEquals(await(result).getDebugMessage(), BillingClient.BillingResponseCode.OK, result.get().getResponseCode());
        return token.get();
    }

    /**
     * Asks for all ids in one query and returns the details as the listener got them, after an OK
     * check.
     */
    List<ProductDetails> products(String... ids) {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String id : ids) {
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).build());
        }
        AtomicReference<BillingResult> result = new AtomicReference<>();
        AtomicReference<List<ProductDetails>> details = new AtomicReference<>();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(), (billingResult, productDetails) -> {
            details.set(productDetails);
            result.set(billingResult);
        });
        assertEquals(await(result).getDebugMessage(), BillingClient.BillingResponseCode.OK, result.get().getResponseCode());
        return details.get();
    }

    /**
     * Plays the host for a launched flow: opens the proxy the client started, runs the payment
     * page it starts for a result with the given outcome, and hands that result back.
     */
    void payPage(XPayments.Status status, Long invoiceId) {
        ActivityController<ProxyActivity> proxy = Robolectric.buildActivity(ProxyActivity.class, nextProxyIntent()).setup();
        ShadowActivity.IntentForResult pageIntent = shadowOf(proxy.get()).getNextStartedActivityForResult();
        assertNotNull("the proxy starts the payment page", pageIntent);
        PaymentActivity.setNextOutcome(status, invoiceId);
        PaymentActivity page = Robolectric.buildActivity(PaymentActivity.class, pageIntent.intent).setup().get();
        // Delivers the page's result code and intent to the proxy as the answer to its request, as
        // Android would when the page finishes.
        shadowOf(proxy.get()).receiveResult(pageIntent.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        proxy.destroy();
    }

    /** Waits for the next proxy the client starts; Robolectric records every started activity in one list, so others are skipped. */
    Intent nextProxyIntent() {
        return awaitValue(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // An empty list and a non-proxy intent both give null, so polling goes on.
            // getNextStartedActivity removes what it returns, so each skipped intent is dropped
            // for good.
            return next == null || ProxyActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
    }

    /** Waits for the next onPurchasesUpdated call. */
    Pair awaitUpdate() {
        // Only updates added after this call count: with two already recorded, it waits for a
        // third and returns updates.get(2).
        int seen = updates.size();
        waitFor(() -> updates.size() > seen);
        return updates.get(seen);
    }

    static <T> T await(AtomicReference<T> ref) {
        // A listener that passes null is never seen, and the wait times out after ten seconds.
        // That is why helpers await the BillingResult, which they set last.
        waitFor(() -> ref.get() != null);
        return ref.get();
    }

    /**
     * The supplier runs once per poll, so a side effect in it, such as nextProxyIntent popping an
     * intent, happens on every poll.
     */
    static <T> T awaitValue(java.util.function.Supplier<T> supplier) {
        AtomicReference<T> value = new AtomicReference<>();
        waitFor(() -> {
            value.set(supplier.get());
            return value.get() != null;
        });
        return value.get();
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000L;
        // The condition is tested before each idle, so if it already holds, the looper isn't idled
        // at all.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting");
            }
            // Runs the tasks posted to the main looper, and the short sleep gives pool threads
            // time to progress between polls.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending work run for a while, for checks that nothing happens. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition only reads the clock, so the looper keeps idling for the whole period:
        // settle(300) polls roughly 60 times at 5 ms each.
        waitFor(() -> System.currentTimeMillis() >= end);
    }
}
