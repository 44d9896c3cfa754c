/*
 * Describes which products a product details query asks for, built through nested builders:
 * Product.Builder makes each entry with one product ID, and Builder gathers the entries into the
 * params. getSignature reduces the params to the ordered list of product IDs, wrapped in a
 * Signature whose equality and hash follow that list, so two queries for the same IDs compare
 * equal and can share one map key. The list is kept by reference as the caller gave it.
 */
package com.privonor.android.mobile;

import java.util.List;
import java.util.stream.Collectors;

public final class QueryProductDetailsParams {
    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<Product> getProductList() {
        return productList;
    }

    /**
     * Queries for the same product IDs in the same order share a signature.
     */
    Signature getSignature() {
        // Needs a non-null product list, since it streams it. Lists [a, b] and [b, a] give
        // different signatures, and a duplicated ID stays duplicated.
        return new Signature(productList.stream().map(Product::getProductId).collect(Collectors.toList()));
    }

    public static final class Builder {
        /**
         * Null until setProductList runs; building without it leaves getProductList null and makes
         * getSignature throw.
         */
        private List<Product> productList;

        public Builder setProductList(List<Product> productList) {
            this.productList = productList;
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(productList);
        }
    }

    public static final class Product {
        private final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getProductId() {
            return productId;
        }

        public static final class Builder {
            private String productId;

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Product build() {
                // No check on the ID: a null or empty product ID is kept as given.
                return new Product(productId);
            }
        }
    }

    static final class Signature {
        private final List<String> productIds;

        Signature(List<String> productIds) {
            this.productIds = productIds;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares the ID lists element by element, so order and duplicates both count.
            return obj instanceof Signature && ((Signature) obj).productIds.equals(productIds);
        }

        @Override
        public int hashCode() {
            // Follows equals, so equal signatures share a hash code.
            return productIds.hashCode();
        }

        @Override
        public String toString() {
            return productIds.toString();
        }
    }
}
