package com.qualaro.utils;

import core.app.model.AppState;

import java.util.Locale;

/**
 * Formats prices with the shop's money format (AppState.priceFormat, "{{amount}}" standing for
 * the number) and AppState.currencyDecimalPlaces.
 */
public class PriceFormatter {
    public static String format(float amount) {
        String number = String.format(Locale.US, "%." + AppState.currencyDecimalPlaces + "f", amount);
        return AppState.priceFormat.replace("{{amount}}", number);
    }

    /** A price given as text; null where the text is not a number. */
    public static String format(String amount) {
        try {
            return format(Float.parseFloat(amount));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }
}
