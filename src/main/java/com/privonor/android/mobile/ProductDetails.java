/*
 * Builds product details from a fetched store item, keeping the SKU as product ID and, for a
 * priced item, a formatted price, the currency code and the amount in micros. Details are only
 * made through fromFetchedVirtualItem, which returns either them or a BillingResult error.
 */
package com.privonor.android.mobile;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * A product from the store's catalog. An item with a price has a one-time purchase offer.
 */
public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    private ProductDetails(String productId, OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails) {
        this.productId = productId;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Null for an item without a price.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /**
     * The price is formatted for the item's locale, or the device's without one. An unknown
     * currency code fails with ITEM_UNAVAILABLE.
     */
    static Either<BillingResult, ProductDetails> fromFetchedVirtualItem(FetchedVirtualItem fetchedVirtualItem) {
        VirtualItemsResponse.VirtualItem item = fetchedVirtualItem.getVirtualItem();
        VirtualItemsResponse.Price price = item.getPrice();
        // An item without a price, or with no decimal amount, is still a valid product that just
        // has no offer.
        if (price == null || price.getAmountDecimal() == null) {
            return Either.right(new ProductDetails(item.getSku(), null));
        }
        try {
            BigDecimal amount = price.getAmountDecimal();
            // The locale sets the layout, so a US locale with USD formats 4.99 as $4.99, while
            // setCurrency picks the currency shown.
            NumberFormat format = NumberFormat.getCurrencyInstance(fetchedVirtualItem.getLocale().orElseGet(Locale::getDefault));
            // Currency.getInstance throws for an unknown or null code, and the catch below turns
            // that into the error.
            format.setCurrency(Currency.getInstance(price.getCurrencyId()));
            return Either.right(new ProductDetails(item.getSku(), new OneTimePurchaseOfferDetails(
                    format.format(amount),
                    price.getCurrencyId(),
                    amount.movePointRight(6).longValue()
            )));
        } catch (RuntimeException e) {
            // Any RuntimeException while building the offer is caught, so a bad price only marks
            // this product unavailable.
            return Either.left(Error.of(e, "Invalid price for a product (sku=%s)", item.getSku())
                    .toBillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String priceCurrencyCode;
        private final long priceAmountMicros;

        private OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode, long priceAmountMicros) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
            this.priceAmountMicros = priceAmountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        /**
         * Returns the micros amount computed when the details were built.
         */
        public long getFullPriceAmountMicros() {
            return priceAmountMicros;
        }
    }
}
