/*
 * Wraps the Play Store's in-app billing service for one-time products. startSetup binds the
 * service, and every other call uses the mService that the bind sets. queryInventoryAsync and
 * consumeAsync each work on a new thread, clear the busy flag, then post their listener to the
 * main looper. launchPurchaseFlow starts the purchase screen, and handleActivityResult ends that
 * operation when the activity passes the result on. flagStartAsync and flagEndAsync guard one
 * shared busy flag, and purchase data reaches an Inventory or a listener only after verifyPurchase
 * accepts its signature.
 */
package com.pelvotix.androidstore.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.pelvotix.androidstore.UnityBridge;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Play in-app billing (API v3) for one-time products. Setup binds the Play Store's billing
 * service; queries and consumes run off the main thread and report on it. One operation runs at a
 * time. Purchases count only if their signature verifies with the game's public key.
 */
public class IabHelper {
  /**
   * Not read in this class; log passes every line to UnityBridge.relayLogMessage whatever this
   * holds.
   */
  public static boolean RelayLogMessagesToUnity = false;
  /**
   * When true, log raises VERBOSE and DEBUG lines to INFO, while WARN and ERROR keep their level.
   */
  public static boolean ForceInfoLog = false;

  private static final String TAG = "IAP.IabHelper";
  private static final int API_VERSION = 3;
  private static final String ITEM_TYPE_INAPP = "inapp";
  /**
   * Also the result for a failed bind or an unsupported API; UnityBridgeTest expects it for a
   * purchase made with no store.
   */
  public static final int BILLING_UNAVAILABLE = 3;
  private static final int REMOTE_EXCEPTION = -1001;
  private static final int BAD_RESPONSE = -1002;
  private static final int VERIFICATION_FAILED = -1003;
  private static final int SEND_INTENT_FAILED = -1004;
  public static final int USER_CANCELLED = -1005;
  /**
   * getSkuDetails is asked about at most this many SKUs per call, and querySkuDetails splits
   * longer lists into batches.
   */
  private static final int SKU_DETAILS_BATCH = 20;

  /**
   * Set only in onServiceConnected, to true when API 3 supports in-app items.
   */
  public boolean mSetupDone = false;

  private final Context mContext;
  private final String mSignatureBase64;
  /**
   * Listeners of the background operations are posted here so they run on the main thread; the
   * main looper must exist when the helper is built.
   */
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());
  private IInAppBillingService mService;
  /**
   * Busy flag and the running operation's name, read and written only under the helper's monitor;
   * the name is empty when idle.
   */
  private boolean mAsyncInProgress = false;
  private String mAsyncOperation = "";
  private int mRequestCode;
  /**
   * Pending purchase listener, null when no purchase screen is up, which lets handleActivityResult
   * drop a second result for the same request code.
   */
  private OnIabPurchaseFinishedListener mPurchaseListener;

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
  }

  public interface OnConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, IabResult result);
  }

  public static class IabAsyncInProgressException extends Exception {
    public IabAsyncInProgressException(String message) {
      super(message);
    }
  }

  public IabHelper(Context context, String base64PublicKey) {
    // Holds the application context, not the activity; the key is decoded at each verification,
    // not here.
    mContext = context.getApplicationContext();
    mSignatureBase64 = base64PublicKey;
  }

  public void startSetup(final OnIabSetupFinishedListener listener) {
    log(Log.DEBUG, "Starting in-app billing setup.");
    ServiceConnection connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
        // Stays unavailable for a null binder or a non-zero isBillingSupported answer, and becomes
        // REMOTE_EXCEPTION on a remote failure.
        int response = BILLING_UNAVAILABLE;
        try {
          if (mService != null
              && mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP) == 0) {
            response = 0;
          }
        } catch (RemoteException e) {
          response = REMOTE_EXCEPTION;
        }
        mSetupDone = response == 0;
        listener.onIabSetupFinished(new IabResult(response,
            mSetupDone ? "Setup successful." : "In-app billing is not available."));
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // Only the binder is cleared; mSetupDone keeps its value and setup is not rerun here.
        mService = null;
      }
    };
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // The explicit package means only the Play Store's billing service can be bound.
    serviceIntent.setPackage("com.android.vending");
    // A false return means no connection will come, so the listener is told here, on the calling
    // thread.
    if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
      listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }
  }

  public boolean GetAsyncInProgress() {
    // Synchronized, so callers on other threads see the flag that the worker threads clear.
    synchronized (this) {
      return mAsyncInProgress;
    }
  }

  public String GetAsyncOperationInProgress() {
    synchronized (this) {
      return mAsyncOperation;
    }
  }

  public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
      List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
      throws IabAsyncInProgressException {
    // Throws before any thread starts if another operation runs, leaving that operation's flag as
    // it was.
    flagStartAsync("refresh inventory");
    new Thread(new Runnable() {
      public void run() {
        // Filled on the worker thread and handed over only once finished, so the listener sees it
        // complete.
        final Inventory inventory = new Inventory();
        IabResult result;
        try {
          int response = queryPurchases(inventory);
          // Details are asked for only if purchases were read without error; otherwise the
          // purchase code becomes the result.
          if (response == 0 && querySkuDetails) {
            response = querySkuDetails(inventory, moreItemSkus);
          }
          // Example: purchases read fine and getSkuDetails answers 6, giving result 6 with the
          // purchases already in the inventory.
          result = new IabResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
        } catch (RemoteException e) {
          result = new IabResult(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
          result = new IabResult(BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        // Cleared before posting, so the listener on the main thread can start the next operation
        // without IabAsyncInProgressException.
        flagEndAsync();
        final IabResult finalResult = result;
        mMainHandler.post(new Runnable() {
          public void run() {
            listener.onQueryInventoryFinished(finalResult, inventory);
          }
        });
      }
    }).start();
  }

  public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
      OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
    // The flag stays set while the purchase screen is up and is cleared only in
    // handleActivityResult, which is why a second purchase meanwhile is refused.
    flagStartAsync("launchPurchaseFlow");
    IabResult failure;
    try {
      Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
      int response = getResponseCode(buyIntentBundle);
      if (response == 0) {
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // Stored before the screen starts, so a result that comes back at once still matches.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        return;
      }
      failure = new IabResult(response, "Unable to buy item");
    } catch (IntentSender.SendIntentException e) {
      failure = new IabResult(SEND_INTENT_FAILED, "Failed to send intent.");
    } catch (RemoteException e) {
      failure = new IabResult(REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
    }
    // Each failure path clears the flag and tells the listener at once, on the calling thread.
    flagEndAsync();
    listener.onIabPurchaseFinished(failure, null);
  }

  /**
   * Takes the purchase screen's result for the request code of launchPurchaseFlow; returns false
   * for any other request code.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // A pending listener is also needed, so only the first result for a request code is handled.
    if (requestCode != mRequestCode || mPurchaseListener == null) {
      return false;
    }
    OnIabPurchaseFinishedListener listener = mPurchaseListener;
    // Cleared before the listener runs, so the listener can start a new purchase.
    mPurchaseListener = null;
    flagEndAsync();

    // With no data the response is BAD_RESPONSE; data without RESPONSE_CODE counts as 0.
    int response = data == null ? BAD_RESPONSE : getResponseCode(data.getExtras());
    IabResult result;
    Purchase purchase = null;
    // Cases in order: RESULT_OK with response 0 goes to signature checking, RESULT_CANCELED is
    // USER_CANCELLED whatever the response, and anything else reports the store's response; for
    // example RESULT_OK with response 7 gives result 7.
    if (resultCode == Activity.RESULT_OK && response == 0) {
      String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
      String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
      // Unverified data is never parsed, and the listener gets a null purchase.
      if (!verifyPurchase(purchaseData, signature)) {
        result = new IabResult(VERIFICATION_FAILED, "Signature verification failed.");
      } else {
        try {
          purchase = new Purchase(purchaseData, signature);
          result = new IabResult(0, "Success");
        } catch (JSONException e) {
          result = new IabResult(BAD_RESPONSE, "Failed to parse purchase data.");
        }
      }
    } else if (resultCode == Activity.RESULT_CANCELED) {
      result = new IabResult(USER_CANCELLED, "User canceled.");
    } else {
      result = new IabResult(response, "Problem purchasing item.");
    }
    log(Log.DEBUG, "Purchase result: " + result);
    listener.onIabPurchaseFinished(result, purchase);
    return true;
  }

  public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
      throws IabAsyncInProgressException {
    // Same sequence as queryInventoryAsync: set the flag, work on a new thread, clear the flag,
    // post the listener.
    flagStartAsync("consume");
    new Thread(new Runnable() {
      public void run() {
        IabResult result;
        try {
          // Consumes by token; a purchase whose JSON lacks purchaseToken sends an empty string.
          int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
          result = new IabResult(response, response == 0
              ? "Successful consume of sku " + purchase.getSku()
              : "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
          result = new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
        flagEndAsync();
        final IabResult finalResult = result;
        mMainHandler.post(new Runnable() {
          public void run() {
            listener.onConsumeFinished(purchase, finalResult);
          }
        });
      }
    }).start();
  }

  /**
   * Reads owned purchases page by page until no continuation token comes back; a non-zero page
   * code returns at once, keeping the purchases of earlier pages.
   */
  private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
    String continuationToken = null;
    do {
      Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
      int response = getResponseCode(owned);
      if (response != 0) {
        return response;
      }
      ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
      // Data and signature lists are paired by index.
      for (int i = 0; i < dataList.size(); i++) {
        if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
          // Keyed by SKU, so a later purchase of the same SKU replaces an earlier one.
          inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
        } else {
          log(Log.WARN, "Purchase signature verification failed, not adding item: " + dataList.get(i));
        }
      }
      continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
    } while (!TextUtils.isEmpty(continuationToken));
    return 0;
  }

  private int querySkuDetails(Inventory inventory, List<String> moreItemSkus)
      throws RemoteException, JSONException {
    // Owned SKUs first, then requested ones not yet listed, so each is asked once; owned gold with
    // gold, silver and diamond requested gives gold, silver, diamond.
    ArrayList<String> skus = new ArrayList<String>();
    for (Purchase purchase : inventory.getAllPurchases()) {
      skus.add(purchase.getSku());
    }
    if (moreItemSkus != null) {
      for (String sku : moreItemSkus) {
        if (!skus.contains(sku)) {
          skus.add(sku);
        }
      }
    }
    // Example: 45 SKUs go as 0 to 19, 20 to 39 and 40 to 44; a failing batch returns its code and
    // later batches are not sent.
    for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
      Bundle query = new Bundle();
      query.putStringArrayList("ITEM_ID_LIST",
          new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
      Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
      int response = getResponseCode(details);
      if (response != 0) {
        return response;
      }
      // Only returned entries are added, so a requested SKU missing from DETAILS_LIST gets no
      // details.
      for (String json : details.getStringArrayList("DETAILS_LIST")) {
        inventory.addSkuDetails(new SkuDetails(json));
      }
    }
    return 0;
  }

  /** SHA1withRSA over the purchase data, with the game's base64 X.509 public key. */
  private boolean verifyPurchase(String signedData, String signature) {
    // An empty key, data or signature fails without any crypto work.
    if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
      return false;
    }
    try {
      // Any bad key, bad base64 or signature error is caught below and counts as unverified.
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
      Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(key);
      verifier.update(signedData.getBytes("UTF-8"));
      return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception e) {
      log(Log.ERROR, "Signature verification failed: " + e);
      return false;
    }
  }

  // The store gives the response code as an int or a long; a missing one means OK.
  private static int getResponseCode(Bundle bundle) {
    // A null bundle also gives 0.
    Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
    return code == null ? 0 : ((Number) code).intValue();
  }

  private void flagStartAsync(String operation) throws IabAsyncInProgressException {
    synchronized (this) {
      // Check and set share one synchronized block, so two threads can't both start an operation.
      if (mAsyncInProgress) {
        throw new IabAsyncInProgressException("Can't start async operation (" + operation
            + ") because another async operation (" + mAsyncOperation + ") is in progress.");
      }
      mAsyncInProgress = true;
      mAsyncOperation = operation;
    }
  }

  private void flagEndAsync() {
    synchronized (this) {
      mAsyncInProgress = false;
      mAsyncOperation = "";
    }
  }

  private static void log(int level, String msg) {
    // Unity receives the original level, not the one raised for ForceInfoLog.
    Log.println(ForceInfoLog && level < Log.INFO ? Log.INFO : level, TAG, msg);
    UnityBridge.relayLogMessage(level, msg);
  }
}
