/*
 * Parses a product's id, price and currency from the billing service's JSON. A missing key leaves
 * an empty id or currency, or a zero price, instead of failing.
 */
package com.alvolor.unityplugins.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service reports them in JSON.
 */
public class SkuDetails {
    private final String mSku;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        mSku = json.optString("productId");
        // Micros are millionths of the currency unit, so 1990000 stands for 1.99.
        mPriceAmountMicros = json.optLong("price_amount_micros");
        mPriceCurrencyCode = json.optString("price_currency_code");
    }

    public String getSku() { return mSku; }
    public long getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
}
