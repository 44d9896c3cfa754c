/*
 * Singleton value for results that carry no data; every Unit equals every other.
 */
package com.privonor.android.mobile;

final class Unit {
    private static final Unit INSTANCE = new Unit();

    public static Unit getInstance() { return INSTANCE; }

    private Unit() {
    }

    @Override
    public int hashCode() {
        // The constant hash agrees with equals, which treats all Units as equal.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Unit;
    }

    @Override
    public String toString() {
        return "Unit";
    }
}
