/*
 * Parses the signed purchase JSON once and keeps the exact text and signature beside the SKU and
 * token read from it, so the original can be passed on for checking.
 */
package com.pelvotix.androidstore.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned in-app purchase, from the purchase data JSON that the store signed.
 */
public class Purchase {
  private final String mOriginalJson;
  private final String mSignature;
  private final String mSku;
  private final String mToken;

  public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
    // Throws JSONException unless the text is a JSON object; a missing productId or purchaseToken
    // becomes an empty string.
    JSONObject json = new JSONObject(jsonPurchaseInfo);
    mOriginalJson = jsonPurchaseInfo;
    mSignature = signature;
    mSku = json.optString("productId");
    mToken = json.optString("purchaseToken");
  }

  public String getSku() {
    return mSku;
  }

  public String getToken() {
    return mToken;
  }

  public String getOriginalJson() {
    return mOriginalJson;
  }

  public String getSignature() {
    return mSignature;
  }

  @Override
  public String toString() {
    return "Purchase: " + mOriginalJson;
  }
}
