/*
 * Callback that receives a BillingResult together with the product details list.
 */
package com.privonor.android.mobile;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
