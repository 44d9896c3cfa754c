/*
 * Holds one payment as an immutable value. create checks the quantity and the signature and
 * returns either an Error or the Purchase. createForPrivonor runs the same check, stamps the
 * current time and turns the Error into a BillingResult. The constructor builds the purchase token
 * once from product, quantity, order, invoice and signature, so the invoice ID lives on only
 * inside that token. generateSignature makes the signature that callers pass in; without an
 * invoice it gives null, and create then refuses the purchase.
 */
package com.privonor.android.mobile;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A purchase of one product, or of none when the payment named no product. The order ID is -1
 * when there is no order.
 */
public final class Purchase {
    /**
     * Null when the payment named no product; getProducts then returns an empty list.
     */
    private final NonEmptyString skuNe;
    private final int quantity;
    private final UUID signature;
    private final long orderId;
    private final String developerPayload;
    private final String externalTransactionId;
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;
    /**
     * Epoch milliseconds; create uses the current time when the caller gives none.
     */
    private final long purchaseTime;
    /**
     * Computed once in the constructor and never recomputed, so it always matches the values the
     * purchase was built with.
     */
    private final String purchaseToken;

    private Purchase(NonEmptyString skuNe, int quantity, UUID signature, long invoiceId, long orderId, String developerPayload, String externalTransactionId, String obfuscatedAccountId, String obfuscatedProfileId, long purchaseTime) {
        this.skuNe = skuNe;
        this.quantity = quantity;
        this.signature = signature;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.purchaseTime = purchaseTime;
        // Encoded from the arguments rather than the fields, so it also holds invoiceId, which has
        // no field of its own.
        this.purchaseToken = DecodedPurchaseTokenPrivonor.encode(skuNe, quantity, orderId, invoiceId, signature);
    }

    /**
     * Derived from the two IDs, so the same payment always gives the same signature. Null
     * without an invoice.
     */
    static UUID generateSignature(long invoiceId, long orderId) {
        // For example invoice 77 and order 1001 hash the UTF-8 bytes of "77:1001" into a
        // name-based UUID, and the same pair always gives the same UUID. Order -1 is still hashed,
        // as "77:-1", but any negative invoice ID gives null.
        return invoiceId < 0 ? null : UUID.nameUUIDFromBytes((invoiceId + ":" + orderId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The price and its currency aren't known on this side and are not kept. A null purchase
     * time means now.
     */
    static Either<Error, Purchase> create(NonEmptyString skuNe, int quantity, UUID signature, long invoiceId, long orderId, String developerPayload, String externalTransactionId, String obfuscatedAccountId, String obfuscatedProfileId, String price, String priceCurrencyCode, Long purchaseTime) {
        // A quantity of 0 or less, or a missing signature, is refused before any object exists, so
        // every Purchase made here has a non-null signature.
        if (quantity < 1 || signature == null) {
            return Either.left(Error.of("Invalid purchase (sku=%s quantity=%d signature=%s)", skuNe, quantity, signature));
        }
        return Either.right(new Purchase(skuNe, quantity, signature, invoiceId, orderId, developerPayload, externalTransactionId, obfuscatedAccountId, obfuscatedProfileId,
                purchaseTime != null ? purchaseTime : System.currentTimeMillis()));
    }

    static Either<BillingResult, Purchase> createForPrivonor(NonEmptyString skuNe, int quantity, UUID signature, long invoiceId, long orderId, String developerPayload, String externalTransactionId, String obfuscatedAccountId, String obfuscatedProfileId, String price, String priceCurrencyCode) {
        // Passes a null purchase time, so the purchase is stamped with the current time, and maps
        // a refusal to a BillingResult for billing callers.
        return create(skuNe, quantity, signature, invoiceId, orderId, developerPayload, externalTransactionId, obfuscatedAccountId, obfuscatedProfileId, price, priceCurrencyCode, null)
                .mapLeft(Error::toBillingResult);
    }

    public List<String> getProducts() {
        // Never null: a one-element list with the SKU text, or an empty list.
        return skuNe != null ? Collections.singletonList(skuNe.getString()) : Collections.emptyList();
    }

    public int getQuantity() {
        return quantity;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        // Safe from null for any purchase built by create, because create refuses a null
        // signature.
        return signature.toString();
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getExternalTransactionId() {
        return externalTransactionId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        // Shows only products, quantity and order ID; token, signature, payload, time and account
        // IDs are left out.
        return "Purchase(products=" + getProducts() + ", quantity=" + quantity + ", orderId=" + orderId + ")";
    }
}
