/*
 * Pairs a locale with a currency code that may be null, for prices and payment; getDefault derives
 * both from the device settings.
 */
package com.privonor.android.mobile;

import java.util.Currency;
import java.util.Locale;
import java.util.Optional;

/**
 * A locale for prices and the payment page, with the currency to pay in.
 */
public final class LocaleInfo {
    private final Locale locale;
    private final String currencyCode;

    public LocaleInfo(Locale locale, String currencyCode) {
        this.locale = locale;
        this.currencyCode = currencyCode;
    }

    /**
     * The device's locale, with its country's currency when the locale names a known country.
     */
    public static LocaleInfo getDefault() {
        Locale locale = Locale.getDefault();
        String currencyCode;
        try {
            Currency currency = Currency.getInstance(locale);
            // Currency.getInstance returns null for a country with no currency and throws for an
            // unsupported or missing country; both cases leave the code null.
            currencyCode = currency != null ? currency.getCurrencyCode() : null;
        } catch (IllegalArgumentException e) {
            currencyCode = null;
        }
        return new LocaleInfo(locale, currencyCode);
    }

    public Locale getLocale() {
        return locale;
    }

    public Optional<NonEmptyString> getCurrencyCode() {
        return NonEmptyString.of(currencyCode);
    }

    @Override
    public String toString() {
        // For example, US English with USD prints "en_US/USD", and with no code just "en_US".
        return locale + (currencyCode != null ? "/" + currencyCode : "");
    }
}
