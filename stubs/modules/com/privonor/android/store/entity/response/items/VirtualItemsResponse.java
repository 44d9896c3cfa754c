// Stand-in for the store module's catalog page.
package com.privonor.android.store.entity.response.items;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public final class VirtualItemsResponse {
    private final List<VirtualItem> items;
    private final Locale geoLocale;
    private final boolean hasMore;

    public VirtualItemsResponse(List<VirtualItem> items, Locale geoLocale, boolean hasMore) {
        this.items = items;
        this.geoLocale = geoLocale;
        this.hasMore = hasMore;
    }

    public List<VirtualItem> getItems() {
        return items;
    }

    public Locale getGeoLocale() {
        return geoLocale;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    public static final class VirtualItem {
        private final String sku;
        private final String type;
        private final Price price;

        public VirtualItem(String sku, String type, Price price) {
            this.sku = sku;
            this.type = type;
            this.price = price;
        }

        public String getSku() {
            return sku;
        }

        public String getType() {
            return type;
        }

        public Price getPrice() {
            return price;
        }
    }

    public static final class Price {
        private final BigDecimal amountDecimal;
        private final String currencyId;

        public Price(BigDecimal amountDecimal, String currencyId) {
            this.amountDecimal = amountDecimal;
            this.currencyId = currencyId;
        }

        public BigDecimal getAmountDecimal() {
            return amountDecimal;
        }

        public String getCurrencyId() {
            return currencyId;
        }
    }
}
