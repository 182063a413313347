/*
 * Small JSON helpers that turn failures into null or a removed key instead of exceptions.
 * Alongside them is a parser that reads a store's localized price text into a number and the
 * currency of the store's country.
 */
package com.obvovel.adsystem;

import java.security.InvalidParameterException;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
    /**
     * Returns null when json is null or not a JSON object.
     */
    public static JSONObject JSONParse(String json)
    {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Invalid text and the text of a JSON array both end here, since the JSONObject
            // constructor throws JSONException for them.
            return null;
        }
    }

    public static JSONObject JSONEmptyIfNull(JSONObject json)
    {
        return json == null ? new JSONObject() : json;
    }

    /**
     * A null value removes the key. Maps and collections are put as JSON objects and arrays.
     */
    public static void JSONPut(JSONObject json, String key, Object value)
    {
        if (value == null) {
            json.remove(key);
            return;
        }
        try {
            // wrap turns maps into JSONObject and collections and arrays into JSONArray. A
            // JSONException, such as one from a NaN or infinite double, leaves json unchanged.
            json.put(key, JSONObject.wrap(value));
        } catch (JSONException ignored) {}
    }

    /**
     * Reads a store's free-form price text, such as "$1,234.56", "1.234,56 €", "¥120" or
     * "R$ 3,99".
     */
    public static class PriceParser
    {
        public static class Price
        {
            private final double value;
            private final String currency;

            Price(double value, String currency)
            {
                this.value = value;
                this.currency = currency;
            }

            public double GetValue()
            {
                return value;
            }

            public String GetCurrency()
            {
                return currency;
            }
        }

        /**
         * Matches one digit, or a run from a digit to a digit that may hold dots, commas, spaces
         * and no-break spaces. From "R$ 3,99" it takes "3,99", and from "1.234,56 €" it takes
         * "1.234,56".
         */
        private static final Pattern NUMBER = Pattern.compile("\\d(?:[\\d.,\\s\\u00A0]*\\d)?");

        /**
         * The currency is that of the country code. The last '.' or ',' is the decimal mark when
         * no more digits follow it than the currency has fraction digits ("1,234" is 1234 in
         * dollars, "1,23" is 1.23); every other separator groups thousands.
         *
         * @throws InvalidParameterException when the country has no known currency or the text
         *         holds no number.
         */
        public static Price Parse(String price, String countryCode)
        {
            Currency currency = null;
            try {
                // Currency.getInstance throws for a country it doesn't know, and new Locale throws
                // for a null code; both are caught. A known country without a currency yields
                // null.
                currency = Currency.getInstance(new Locale("", countryCode));
            } catch (RuntimeException ignored) {}
            if (currency == null) {
                throw new InvalidParameterException("Unknown country code: " + countryCode);
            }
            // A null price is matched as empty text, so it ends in the same exception as text
            // without digits.
            final Matcher matcher = NUMBER.matcher(price == null ? "" : price);
            if (!matcher.find()) {
                throw new InvalidParameterException("No number in price: " + price);
            }
            // Grouping spaces, as in "1 234,56", are removed before the separators are examined.
            final String number = matcher.group().replaceAll("[\\s\\u00A0]", "");
            final int mark = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
            String digits = number.replaceAll("[.,]", "");
            // In DE (EUR, 2 fraction digits), "1.234,56" has 2 digits after the last ',', so it
            // becomes 1234.56. In US, "1,234" has 3, so every separator is dropped and it is 1234.
            // In JP (0 fraction digits), "1,200" gives 1200.
            if (mark >= 0 && number.length() - mark - 1 <= currency.getDefaultFractionDigits()) {
                digits = number.substring(0, mark).replaceAll("[.,]", "") + "." + number.substring(mark + 1);
            }
            return new Price(Double.parseDouble(digits), currency.getCurrencyCode());
        }
    }
}
