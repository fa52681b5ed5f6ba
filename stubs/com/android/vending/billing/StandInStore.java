/*
 * Answers billing calls from two maps, sold products by SKU and owned purchases by token, under
 * the instance lock.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service. It sells the products it is given and answers
 * unpaid: it owns nothing, and its buy intent opens a purchase screen that no one completes. Only
 * a test's own call to addOwnedPurchase gives it an owned purchase.
 */
public class StandInStore extends IInAppBillingService.Stub {
  private static final String PURCHASE_SCREEN_ACTION = "com.android.vending.billing.PURCHASE";

  private final Context context;
  private final Map<String, String> detailsBySku = new LinkedHashMap<String, String>();
  // purchase token -> {sku, purchase JSON, signature}
  private final Map<String, String[]> ownedByToken = new LinkedHashMap<String, String[]>();

  public StandInStore(Context context) {
    this.context = context;
  }

  public synchronized void sell(String sku, String title, String price) throws JSONException {
    detailsBySku.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
        .put("title", title).put("price", price).toString());
  }

  /** For tests only: a purchase as the store would report it, with its signature. */
  public synchronized void addOwnedPurchase(String purchaseJson, String signature)
      throws JSONException {
    JSONObject purchase = new JSONObject(purchaseJson);
    ownedByToken.put(purchase.getString("purchaseToken"),
        new String[] {purchase.getString("productId"), purchaseJson, signature});
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    // Only "inapp" is reported supported; the Play Store service also supports "subs" where
    // subscriptions are available.
    return "inapp".equals(type) ? 0 : 3;
  }

  @Override
  public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
      Bundle skusBundle) {
    ArrayList<String> details = new ArrayList<String>();
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
      if (detailsBySku.containsKey(sku)) {
        details.add(detailsBySku.get(sku));
      }
    }
    Bundle response = response(0);
    response.putStringArrayList("DETAILS_LIST", details);
    return response;
  }

  @Override
  public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
      String type, String developerPayload) {
    if (!detailsBySku.containsKey(sku)) {
      return response(4);
    }
    for (String[] owned : ownedByToken.values()) {
      if (owned[0].equals(sku)) {
        return response(7);
      }
    }
    Intent purchaseScreen = new Intent(PURCHASE_SCREEN_ACTION).putExtra("sku", sku);
    Bundle response = response(0);
    response.putParcelable("BUY_INTENT",
        PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
    return response;
  }

  @Override
  public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
      String continuationToken) {
    ArrayList<String> skus = new ArrayList<String>();
    ArrayList<String> data = new ArrayList<String>();
    ArrayList<String> signatures = new ArrayList<String>();
    for (String[] owned : ownedByToken.values()) {
      skus.add(owned[0]);
      data.add(owned[1]);
      signatures.add(owned[2]);
    }
    Bundle response = response(0);
    response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
    response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    return response;
  }

  @Override
  public synchronized int consumePurchase(int apiVersion, String packageName, String token) {
    return ownedByToken.remove(token) != null ? 0 : 8;
  }

  private static Bundle response(int code) {
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", code);
    return bundle;
  }
}
