/*
 * Holds one purchase, either parsed from the billing service's JSON with its signature or built
 * from only a type and a product id. The JSON constructor keeps the raw text and the signature as
 * given and copies selected fields out of the JSON. Every field is final, so a Purchase never
 * changes after it is built.
 */
package com.alvolor.unityplugins.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON and the signature over that JSON.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;

    /**
     * Throws JSONException only when the text does not parse as a JSON object. A missing key gives
     * an empty string or zero through the opt getters, so JSON without purchaseToken yields a
     * token of "".
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mOrderId = json.optString("orderId");
        mPackageName = json.optString("packageName");
        mSku = json.optString("productId");
        mPurchaseTime = json.optLong("purchaseTime");
        mPurchaseState = json.optInt("purchaseState");
        mDeveloperPayload = json.optString("developerPayload");
        mToken = json.optString("purchaseToken");
    }

    /** A purchase known only by its type and product id, for reports about a product not bought. */
    public Purchase(String itemType, String sku) {
        mItemType = itemType;
        mSku = sku;
        // Empty strings rather than null keep the getters from returning null; toString then
        // prints just "Purchase(type:" plus the type and "):".
        mOriginalJson = mSignature = mOrderId = mPackageName = mDeveloperPayload = mToken = "";
        mPurchaseTime = 0;
        mPurchaseState = 0;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "):" + mOriginalJson;
    }
}
