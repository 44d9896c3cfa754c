/*
 * Tests product details queries against the store's virtual items, which XStore.addVirtualItem
 * fills. It covers which products come back and in what order, price formatting and micros,
 * failure on missing ids, the locale used for prices, merging of identical pending queries, and
 * what happens when not logged in or closed. query wraps the async call into an {result, products}
 * array that TestHost.await waits for. Calling connect again on the same host applies another
 * Common config, so one test can compare settings.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.privonor.android.store.XStore;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse.Price;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsTest {
    private static Price usd(String amount) {
        return new Price(new BigDecimal(amount), "USD");
    }

    private static void connect(TestHost host, ConfigWithoutIntegration.Common common) {
        host.connected(TestHost.deviceLogin(), null, common, new ConfigWithoutIntegration.Payments());
    }

    /** Queries the ids and returns {result, products} once the listener is called. */
    private static Object[] query(BillingClient client, String... ids) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        client.queryProductDetailsAsync(params(ids), (result, products) -> answer.set(new Object[]{result, products}));
        return TestHost.await(answer);
    }

    private static QueryProductDetailsParams params(String... ids) {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String id : ids) {
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(list).build();
    }

    private static int code(Object[] answer) {
        return ((BillingResult) answer[0]).getResponseCode();
    }

    @Test
    public void queryGivesThePresentProductsInRequestOrderWithPrices() {
        TestHost host = new TestHost();
        // Sixty items are added: item0 at 0.99 up to item59 at 59.99.
        for (int i = 0; i < 60; i++) {
            XStore.addVirtualItem("item" + i, "consumable", false, false, usd(i + ".99"));
        }
        host.connected();

        // By default the missing id is skipped, and the result follows the request order rather
        // than the catalog order.
        List<ProductDetails> products = host.products("item55", "missing", "item3");

        assertEquals(2, products.size());
        assertEquals("item55", products.get(0).getProductId());
        assertEquals("item3", products.get(1).getProductId());
        ProductDetails.OneTimePurchaseOfferDetails offer = products.get(0).getOneTimePurchaseOfferDetails();
        assertEquals("$55.99", offer.getFormattedPrice());
        assertEquals("USD", offer.getPriceCurrencyCode());
        // 55.99 USD is 55.99 × 1,000,000 = 55,990,000 micros.
        assertEquals(55_990_000L, offer.getFullPriceAmountMicros());
        assertEquals(3_990_000L, products.get(1).getOneTimePurchaseOfferDetails().getFullPriceAmountMicros());

        // With skipping off, one missing id fails the whole query with ITEM_UNAVAILABLE, naming
        // the sku and giving null products.
        connect(host, TestHost.fastCommon().setSkipNonExistentProductsOnQuery(false));
        Object[] strict = query(host.client, "item55", "missing", "item3");
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, code(strict));
        assertTrue(((BillingResult) strict[0]).getDebugMessage().contains("sku=missing"));
        assertNull(strict[1]);
    }

    @Test
    public void anEmptyCatalogOrNoRequestedProductGivesItemUnavailable() {
        TestHost host = new TestHost();
        host.connected();
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, code(query(host.client, "item")));

        XStore.addVirtualItem("item", "consumable", false, false, usd("1.00"));
        connect(host, TestHost.fastCommon());
        // A catalog holding items but none of the requested ones still gives ITEM_UNAVAILABLE, not
        // OK with an empty list.
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, code(query(host.client, "other")));
    }

    @Test
    public void pricesFollowTheLocaleOverrideOrTheGeoLocaleAndPersonalizedOnlyFilters() {
        TestHost host = new TestHost();
        // Only gem is added with the third argument true, and only gem stays when
        // personalized-only is set below.
        XStore.addVirtualItem("gem", "consumable", true, false, new Price(new BigDecimal("1234.5"), "EUR"));
        XStore.addVirtualItem("coin", "consumable", false, false, usd("1.00"));
        XStore.setGeoLocale(Locale.US);
        LocaleInfo german = new LocaleInfo(Locale.GERMANY, "EUR");

        connect(host, TestHost.fastCommon().setLocaleOverride(german).setFetchPersonalizedProductsOnly(true));
        List<ProductDetails> local = host.products("gem", "coin");
        assertEquals(1, local.size());
        // The German locale formats 1234.5 EUR with a dot for grouping, a comma for decimals and a
        // no-break space before the euro sign.
        assertEquals("1.234,50\u00a0€", local.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice());

        // With the geo locale enabled, the US geo locale is used instead of the German override,
        // and personalized-only is off so both products return.
        connect(host, TestHost.fastCommon().setLocaleOverride(german).setUseGeoLocaleOnProductQuery(true));
        List<ProductDetails> geo = host.products("gem", "coin");
        assertEquals(2, geo.size());
        assertEquals("€1,234.50", geo.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice());
    }

    @Test
    public void anIdenticalQueryWhilePendingJoinsItAndALaterOneStartsAfresh() {
        TestHost host = new TestHost();
        ShadowLog.setLoggable("Privonor", Log.DEBUG);
        ConfigWithoutIntegration.Common common = TestHost.fastCommon();
        // The retry lets a failed first fetch wait long enough for the second query to join before
        // it retries.
        common.getRetryPolicies().setQueryProductsRetryProfileOverride(new RetryProfile(2, 1000L));
        connect(host, common);
        AtomicReference<List<ProductDetails>> first = new AtomicReference<>();
        AtomicReference<List<ProductDetails>> second = new AtomicReference<>();

        // The empty catalog fails the first fetch; its retry waits while the second query joins.
        host.client.queryProductDetailsAsync(params("item"), (result, products) -> first.set(products));
        host.client.queryProductDetailsAsync(params("item"), (result, products) -> second.set(products));
        // The debug line with refCount=2 shows the second query has joined the pending one; the
        // loggable level set above makes it captured.
        TestHost.waitFor(() -> ShadowLog.getLogsForTag("Privonor").stream().anyMatch(log -> log.msg.contains("refCount=2")));
        // The item is added only now, so the retried fetch finds it.
        XStore.addVirtualItem("item", "consumable", false, false, usd("1.00"));

        // Both listeners receive the very same list object from the one shared fetch.
        assertSame(TestHost.await(first), TestHost.await(second));
        assertEquals("item", first.get().get(0).getProductId());
        // A query made after the shared one completed starts afresh and gets a new list.
        assertNotSame(first.get(), query(host.client, "item")[1]);
    }

    @Test
    public void aClientNotLoggedInGetsAnErrorAndAClosedOneNoAnswer() {
        TestHost host = new TestHost();
        XStore.addVirtualItem("item", "consumable", false, false, usd("1.00"));
        host.servers.setRefuseLogins(true);
        // Deferred authentication lets the connection succeed while logins are refused, so the
        // login first happens, and fails, at the query.
        host.build(TestHost.deviceLogin(), null, TestHost.fastCommon().setDeferredAuthenticationEnabled(true), new ConfigWithoutIntegration.Payments());
        assertEquals(BillingClient.BillingResponseCode.OK, host.connect().getResponseCode());
        Object[] answer = query(host.client, "item");
        assertEquals(BillingClient.BillingResponseCode.ERROR, code(answer));
        assertNull(answer[1]);

        host.servers.setRefuseLogins(false);
        // Logins are allowed again and the client reconnected; one query is made before
        // endConnection and one after it, and neither listener is called within the settle.
        connect(host, TestHost.fastCommon());
        List<Object> answers = new ArrayList<>();
        host.client.queryProductDetailsAsync(params("item"), (result, products) -> answers.add(result));
        host.client.endConnection();
        host.client.queryProductDetailsAsync(params("item"), (result, products) -> answers.add(result));
        TestHost.settle(300);
        assertEquals(Collections.emptyList(), answers);
    }
}
