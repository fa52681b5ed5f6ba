/*
 * Holds one inventory query's result: product details and verified purchases, each keyed by SKU in
 * insertion order. IabHelper fills it through the package-private add methods on its worker
 * thread, and callers read it once the query listener runs.
 */
package com.pelvotix.androidstore.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Product details and owned purchases from one inventory query, by SKU.
 */
public class Inventory {
  private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
  private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

  /** The SKUs that have details. */
  public Set<String> getSkus() {
    // A live view of the map's keys, not a copy.
    return mSkuMap.keySet();
  }

  public SkuDetails getSkuDetails(String sku) {
    return mSkuMap.get(sku);
  }

  public Purchase getPurchase(String sku) {
    return mPurchaseMap.get(sku);
  }

  public List<Purchase> getAllPurchases() {
    // A copy in insertion order, so changing it leaves the inventory as it was.
    return new ArrayList<Purchase>(mPurchaseMap.values());
  }

  void addSkuDetails(SkuDetails details) {
    mSkuMap.put(details.getSku(), details);
  }

  void addPurchase(Purchase purchase) {
    mPurchaseMap.put(purchase.getSku(), purchase);
  }
}
