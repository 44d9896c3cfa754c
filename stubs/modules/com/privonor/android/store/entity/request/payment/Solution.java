// Stand-in for the store module's payment solution kind.
package com.privonor.android.store.entity.request.payment;

public abstract class Solution {
    private Solution() {
    }

    public static final class BuyButton extends Solution {
        public static final BuyButton INSTANCE = new BuyButton();

        private BuyButton() {
        }
    }
}
