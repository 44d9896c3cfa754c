/*
 * Tests the billing client's connection lifecycle under Robolectric, against a TestHost whose
 * servers record issued tokens and event queries. The lifecycle covered is: connecting, logging in
 * and polling on its own, closing for good, deferred login, fixed feature answers, the pay-page
 * domain and browser settings applied at setup, and a JWT cache that cannot be created. Each test
 * builds a fresh TestHost and drives the client through startConnection or host.connect. It then
 * checks the connection state together with the server counters. Callbacks arrive asynchronously,
 * so results are read through TestHost.await, waitFor and settle.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.ui.utils.BrowserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    @Test
    public void connectsLogsInByItselfAndClosesForGood() {
        TestHost host = new TestHost();
        // A lifetime of zero makes each issued token expired at once, so the second host.token()
        // below must log in again.
        host.servers.setTokenLifetimeSecs(0L);
        // The short QueryPeriod of 20 makes the event manager poll often enough for the poll
        // counts below to change within a settle.
        BillingClient client = host.build(TestHost.deviceLogin(), new Config.Integration.Privonor.Events(new QueryPeriod(20L), null, false, null),
                TestHost.fastCommon(), new ConfigWithoutIntegration.Payments());
        AtomicReference<BillingResult> first = new AtomicReference<>();
        // startConnection returns at once with the client still connecting; the result lands in
        // first later.
        client.startConnection(first::set);
        assertTrue(client.getBillingConnectionState().isConnecting());
        // A second connect while the first is pending gets the shared ALREADY_CONNECTING instance,
        // which is why identity is checked.
        assertSame(BillingResultHelper.ALREADY_CONNECTING, host.connect());
        assertEquals(BillingClient.BillingResponseCode.OK, TestHost.await(first).getResponseCode());
        IBillingConnectionState state = client.getBillingConnectionState();
        assertTrue(state.isConnected() && !state.isConnecting() && !state.isClosed());
        // Login and the first event poll happen with no call from the test once the connection is
        // up.
        TestHost.waitFor(() -> host.servers.lastIssuedToken() != null && host.servers.eventQueryCount() > 0);
        // Connecting again when already connected answers OK rather than an error.
        assertEquals(BillingClient.BillingResponseCode.OK, host.connect().getResponseCode());
        host.token();
        host.token(); // re-authenticates: the expired token is decoded into the JWT cache
        File jwtFolder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "privonor-jwt");
        assertTrue("the expired token was cached", jwtFolder.list().length > 0);

        List<BillingResult> late = new ArrayList<>();
        // The query is issued just before endConnection; late must stay empty, so closing drops
        // pending callbacks instead of answering them.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, purchases) -> late.add(result));
        client.endConnection();
        state = client.getBillingConnectionState();
        assertTrue(state.isClosed() && !state.isConnected() && !state.isConnecting());
        // A closed client cannot be reopened: connect now answers SERVICE_DISCONNECTED.
        assertSame(BillingResultHelper.SERVICE_DISCONNECTED, host.connect());
        // The first settle lets any poll in flight finish; the count must then stay the same
        // across the second settle.
        TestHost.settle(200L);
        int polls = host.servers.eventQueryCount();
        TestHost.settle(200L);
        assertEquals("the event manager stopped polling", polls, host.servers.eventQueryCount());
        assertEquals(Collections.emptyList(), late);
        // The folder held the expired token at the check above, so closing is what emptied it.
        assertEquals("the JWT cache dropped expired tokens", 0, jwtFolder.list().length);
        assertTrue(client.getBillingConnectionState().isClosed());

        // A second host is closed while its connection is still pending; late is reused so any
        // answer would show up there.
        TestHost closing = new TestHost();
        closing.build(TestHost.deviceLogin(), null, TestHost.fastCommon(), new ConfigWithoutIntegration.Payments());
        closing.client.startConnection(late::add);
        closing.client.endConnection();
        TestHost.settle(200L);
        assertEquals("closed while connecting: nothing reported", Collections.emptyList(), late);
        assertTrue(closing.client.getBillingConnectionState().isClosed());
        // No token was issued, so closing before login finished also stopped the login.
        assertNull(closing.servers.lastIssuedToken());
    }

    @Test
    public void deferredAuthenticationLogsInAtTheFirstCallThatNeedsIt() {
        TestHost host = new TestHost();
        // With deferred authentication the connection completes without logging in.
        host.connected(TestHost.deviceLogin(), null, TestHost.fastCommon().setDeferredAuthenticationEnabled(true), new ConfigWithoutIntegration.Payments());
        // 300 is long enough for a login that was not deferred to have happened, so a null token
        // shows none was attempted.
        TestHost.settle(300L);
        assertNull(host.servers.lastIssuedToken());

        // host.token() is the first call that needs a token, so it triggers the login; its value
        // must equal what the server issued.
        String token = host.token().toString();
        assertEquals(host.servers.lastIssuedToken(), token);
    }

    @Test
    public void fixedAnswers() {
        TestHost host = new TestHost();
        BillingClient client = host.build(TestHost.deviceLogin(), null, TestHost.fastCommon(), new ConfigWithoutIntegration.Payments());
        // PRODUCT_DETAILS is the only feature here answered OK.
        assertEquals(BillingClient.BillingResponseCode.OK, client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode());
        Set<String> messages = new HashSet<>();
        for (String feature : Arrays.asList(BillingClient.FeatureType.SUBSCRIPTIONS, BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION,
                BillingClient.FeatureType.IN_APP_MESSAGING, BillingClient.FeatureType.BILLING_CONFIG,
                BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE, BillingClient.FeatureType.ALTERNATIVE_BILLING_ONLY)) {
            assertEquals(feature, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, client.isFeatureSupported(feature).getResponseCode());
            // Debug messages go into a set, so identical results for different features would
            // collapse into fewer entries.
            messages.add(client.isFeatureSupported(feature).getDebugMessage());
        }
        // Six distinct messages for six features show that each feature key has its own
        // BillingResult.
        assertEquals("each key has its own result", 6, messages.size());
        // Any key outside the known features gets the shared UNKNOWN_FEATURE instance.
        assertSame(BillingResultHelper.UNKNOWN_FEATURE, client.isFeatureSupported("unknown"));

        List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
        // All three calls are unsupported and answer FEATURE_NOT_SUPPORTED asynchronously; onMain
        // fails the test if a callback runs off the main looper.
        client.acknowledgePurchase(new AcknowledgePurchaseParams(), result -> codes.add(onMain(result)));
        client.getBillingConfigAsync(new GetBillingConfigParams(), (result, config) -> codes.add(onMain(result)));
        client.queryPurchaseHistoryAsync(new QueryPurchaseHistoryParams(), (result, records) -> codes.add(onMain(result)));
        TestHost.waitFor(() -> codes.size() == 3);
        assertEquals(Collections.nCopies(3, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED), codes);
    }

    @Test
    public void setupAppliesDomainOverridesAndEmbeddedBrowserSettings() {
        TestHost host = new TestHost();
        // The domain override and the custom-tabs settings must reach the static state read by
        // XPayments and BrowserUtils once the client connects.
        ConfigWithoutIntegration.Payments payments = new ConfigWithoutIntegration.Payments()
                .setDomainOverrideConfig(new ConfigWithoutIntegration.Payments.DomainOverrideConfig("pay.example.test", null))
                .setActivity(new ConfigWithoutIntegration.Payments.Activity.CustomTabs()
                        .setBlacklistedProviders(Collections.singletonList("com.browser.a"))
                        .setInternalProviderBlacklistEnabled(false)
                        .setBlacklistedTWAProviders(Collections.singletonList("com.browser.b"))
                        .setInternalTWAProviderBlacklistEnabled(false)
                        .setProviderWeights(Collections.singletonMap("com.browser.c", 7))
                        .setFallbackToFirstAvailableTWAProvider(true));
        host.connected(TestHost.deviceLogin(), null, TestHost.fastCommon(), payments);
        // The override replaces the live domain for every version; the sandbox domain keeps its
        // default because the second override argument is null.
        for (XPayments.PayStationVersion version : XPayments.PayStationVersion.values()) {
            assertEquals("pay.example.test", XPayments.getPayStationDomain(version, false));
            assertEquals("sandbox-secure.privonor.com", XPayments.getPayStationDomain(version, true));
        }
        assertEquals(Collections.singletonList("com.browser.a"), BrowserUtils.getUserBlacklistedProviders());
        assertFalse(BrowserUtils.isEmbeddedProviderBlacklistEnabled());
        assertEquals(Collections.singletonList("com.browser.b"), BrowserUtils.getUserBlacklistedTWAProviders());
        assertFalse(BrowserUtils.isEmbeddedTWAProviderBlacklistEnabled());
        assertEquals(Collections.singletonMap("com.browser.c", 7), BrowserUtils.getUserProviderWeights());
        assertTrue(BrowserUtils.isUserFallbackToFirstAvailableTWA());
        host.client.endConnection();

        // A fresh host with both overrides null must bring the default live domain back, so the
        // first host's override does not linger.
        host = new TestHost();
        host.connected(TestHost.deviceLogin(), null, TestHost.fastCommon(), new ConfigWithoutIntegration.Payments()
                .setDomainOverrideConfig(new ConfigWithoutIntegration.Payments.DomainOverrideConfig(null, null)));
        assertEquals("secure.privonor.com", XPayments.getPayStationDomain(XPayments.PayStationVersion.V4, false));
        assertEquals("sandbox-secure.privonor.com", XPayments.getPayStationDomain(XPayments.PayStationVersion.V4, true));
    }

    @Test
    public void jwtCacheThatFailsToCreateClosesTheClient() throws Exception {
        TestHost host = new TestHost();
        // A plain file is created at the path of the cache folder, so the JWT cache cannot make
        // its directory there.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "privonor-jwt").createNewFile());
        host.build(TestHost.deviceLogin(), null, TestHost.fastCommon(), new ConfigWithoutIntegration.Payments());

        // Setup fails inside connect, which answers ERROR naming the JWT cache and leaves the
        // client closed.
        BillingResult result = host.connect();

        assertEquals(BillingClient.BillingResponseCode.ERROR, result.getResponseCode());
        assertTrue(result.getDebugMessage(), result.getDebugMessage().contains("JWT cache"));
        assertTrue(host.client.getBillingConnectionState().isClosed());
        TestHost.settle(200L);
        // The settle gives a stray login time to happen before checking that none did.
        assertNull("no login after a failed setup", host.servers.lastIssuedToken());
    }

    /**
     * Passes the response code through for collection, but first fails the test unless the
     * callback runs on the main looper's thread.
     */
    private static int onMain(BillingResult result) {
        assertTrue(Looper.getMainLooper().isCurrentThread());
        return result.getResponseCode();
    }
}
