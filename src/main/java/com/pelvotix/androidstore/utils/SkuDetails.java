package com.pelvotix.androidstore.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store gives them, kept as JSON for Unity.
 */
public class SkuDetails {
  private final String mSku;
  private final String mJson;

  public SkuDetails(String jsonSkuDetails) throws JSONException {
    mJson = jsonSkuDetails;
    // getString throws if productId is absent, which fails the whole inventory query with
    // BAD_RESPONSE.
    mSku = new JSONObject(jsonSkuDetails).getString("productId");
  }

  public String getSku() {
    return mSku;
  }

  public String getJson() {
    return mJson;
  }
}
