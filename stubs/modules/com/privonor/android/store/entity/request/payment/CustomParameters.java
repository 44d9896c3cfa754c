// Stand-in for the store module's order custom parameters.
package com.privonor.android.store.entity.request.payment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomParameters {
    private final Map<java.lang.String, Value> params;

    private CustomParameters(Map<java.lang.String, Value> params) {
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    public Map<java.lang.String, Value> getParams() {
        return params;
    }

    public static final class Builder {
        private final Map<java.lang.String, Value> params = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder addParam(java.lang.String key, Value value) {
            params.put(key, value);
            return this;
        }

        public CustomParameters build() {
            return new CustomParameters(params);
        }
    }

    public abstract static class Value {
        private Value() {
        }

        public static final class String extends Value {
            private final java.lang.String value;

            public String(java.lang.String value) {
                this.value = value;
            }

            public java.lang.String getValue() {
                return value;
            }
        }
    }
}
