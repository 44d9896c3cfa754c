// Stand-in for the store module: an in-memory catalog and order book.
package com.privonor.android.store;

import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.CreateOrderResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class XStore {
    public static final class StoreException extends Exception {
        public StoreException(String message) {
            super(message);
        }
    }

    private static final class CatalogItem {
        final String sku;
        final String type;
        final boolean personalized;
        final boolean externalIdRequired;
        final List<VirtualItemsResponse.Price> prices;

        CatalogItem(String sku, String type, boolean personalized, boolean externalIdRequired,
                List<VirtualItemsResponse.Price> prices) {
            this.sku = sku;
            this.type = type;
            this.personalized = personalized;
            this.externalIdRequired = externalIdRequired;
            this.prices = prices;
        }
    }

    private static final long FIRST_ORDER_ID = 1001;

    private static final Map<String, CatalogItem> CATALOG = new LinkedHashMap<>();
    private static final Map<Long, OrderResponse> ORDERS = new LinkedHashMap<>();
    private static Locale geoLocale;
    private static long nextOrderId = FIRST_ORDER_ID;

    private XStore() {
    }

    private static void check(int projectId, String token) throws StoreException {
        if (token == null || token.isEmpty()) {
            throw new StoreException("Unauthorized");
        }
        if (projectId <= 0) {
            throw new StoreException("Unknown project");
        }
    }

    /** language and country are accepted only: the stand-in has no localized names or regional prices. */
    public static synchronized VirtualItemsResponse getVirtualItems(int projectId, String token, int limit, int offset,
            String language, String currency, String country, boolean withGeoLocale, boolean personalizedOnly)
            throws StoreException {
        check(projectId, token);
        List<CatalogItem> filtered = new ArrayList<>();
        for (CatalogItem item : CATALOG.values()) {
            if (!personalizedOnly || item.personalized) {
                filtered.add(item);
            }
        }
        List<VirtualItemsResponse.VirtualItem> page = new ArrayList<>();
        boolean hasMore = false;
        if (limit > 0) {
            long end = (long) offset + limit;
            for (int i = Math.max(0, offset); i < filtered.size() && i < end; i++) {
                CatalogItem item = filtered.get(i);
                page.add(new VirtualItemsResponse.VirtualItem(item.sku, item.type, priceIn(item, currency)));
            }
            hasMore = end < filtered.size();
        }
        return new VirtualItemsResponse(page, withGeoLocale ? geoLocale : null, hasMore);
    }

    private static VirtualItemsResponse.Price priceIn(CatalogItem item, String currency) {
        for (VirtualItemsResponse.Price price : item.prices) {
            if (price.getCurrencyId() != null && price.getCurrencyId().equals(currency)) {
                return price;
            }
        }
        return item.prices.isEmpty() ? null : item.prices.get(0);
    }

    public static synchronized CreateOrderResponse createOrderBySku(int projectId, String token, String sku,
            PaymentOptions options, int quantity, String externalTransactionToken) throws StoreException {
        check(projectId, token);
        CatalogItem item = sku == null ? null : CATALOG.get(sku);
        if (item == null) {
            throw new StoreException("[0401-1000] Item not found (sku=" + sku + ")");
        }
        String externalId = options == null || options.getSettings() == null
                ? null : options.getSettings().getExternalTransactionId();
        if (item.externalIdRequired && (externalId == null || externalId.isEmpty())) {
            throw new StoreException("[0401-2000] External transaction ID is required (sku=" + sku + ")");
        }
        if (quantity < 1) {
            throw new StoreException("Invalid quantity (quantity=" + quantity + ")");
        }
        long orderId = nextOrderId++;
        String accessToken = "order-token-" + orderId;
        ORDERS.put(orderId, new OrderResponse(orderId, accessToken, sku, quantity, OrderResponse.Status.NEW,
                options, externalTransactionToken));
        return new CreateOrderResponse(orderId, accessToken);
    }

    public static synchronized OrderResponse getOrder(int projectId, String token, long orderId) throws StoreException {
        check(projectId, token);
        OrderResponse order = ORDERS.get(orderId);
        if (order == null) {
            throw new StoreException("[0404] Order not found (order_id=" + orderId + ")");
        }
        return order;
    }

    /** Adds a catalog item, or replaces the one with the same sku in its place. */
    public static synchronized void addVirtualItem(String sku, String type, boolean personalized,
            boolean externalIdRequired, VirtualItemsResponse.Price... prices) {
        CATALOG.put(sku, new CatalogItem(sku, type, personalized, externalIdRequired,
                prices == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(prices))));
    }

    public static synchronized void setGeoLocale(Locale locale) {
        geoLocale = locale;
    }

    public static synchronized void setOrderStatus(long orderId, OrderResponse.Status status) {
        OrderResponse order = ORDERS.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("Unknown order (order_id=" + orderId + ")");
        }
        ORDERS.put(orderId, new OrderResponse(orderId, order.getToken(), order.getSku(), order.getQuantity(), status,
                order.getPaymentOptions(), order.getExternalTransactionToken()));
    }

    public static synchronized List<OrderResponse> getOrders() {
        return new ArrayList<>(ORDERS.values());
    }

    public static synchronized void reset() {
        CATALOG.clear();
        ORDERS.clear();
        geoLocale = null;
        nextOrderId = FIRST_ORDER_ID;
    }
}
