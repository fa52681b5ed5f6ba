package com.pelvotix.androidstore;

import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.pelvotix.androidstore.utils.IabHelper;
import com.pelvotix.androidstore.utils.IabResult;
import com.pelvotix.androidstore.utils.Inventory;
import com.pelvotix.androidstore.utils.Purchase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between Unity and the Play billing helper; every result goes back to Unity through
 * UnitySendMessage on gameObjectName, so Initialize must run before any callback fires or messages
 * go to a null object name.
 */
public class UnityBridge {
  private static IabHelper helper;

  private static IabBroadcastReceiver broadcastReceiver;
  private static final String LOG_TAG = "IAP.UnityBridge";

  private static String gameObjectName;
  private static String publicKey;
  private static String[] requestedSkus;
  private static Inventory storedInventory;

  private static final int QUERY_STATE_NOT_INITIALIZED = -1;
  private static final int QUERY_STATE_IN_PROGRESS = 0;
  private static final int QUERY_STATE_SUCCESS = 1;
  private static final int QUERY_STATE_LESS_THAN_EXPECTED = 2;
  private static final int QUERY_STATE_PAYMENT_IS_DISABLED = 3;
  private static final int QUERY_STATE_FAILED = 4;
  private static int queryState = QUERY_STATE_NOT_INITIALIZED;

  // Listener that's called when we finish querying the items and subscriptions
  // we own
  private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
          new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
              if (result.isFailure()) {
                finishWithFailure(result);
              } else {
                // Querying SKUs to see if there were any referenced in
                // Google Play not associated to loaded product list
                Set <String> retrievedSKUs = inventory.getSkus();
                // Compares only counts: if 3 SKUs were requested and 2 came back, the state is
                // LESS_THAN_EXPECTED; a returned SKU that was not requested still counts toward
                // the total.
                setSuccessfulQueryState(retrievedSKUs);
                String joinedIDs = "";

                // Stored before Unity is told, because Unity may call GetProductData or
                // ConsumePurchase as soon as ProductsLoaded arrives.
                storedInventory = inventory;

                if (!retrievedSKUs.isEmpty()) {
                  joinedIDs = TextUtils.join("|", retrievedSKUs);
                }

                UBLog("Loaded SKUS: " + joinedIDs +
                                " with results : " +
                                result.getMessage() +
                                " pending count " +
                                inventory.getAllPurchases().size()
                );

                // Send the SKUs back to Unity as an argument, to be able
                // to see if not all productIds we expected were returned
                UnityPlayer.UnitySendMessage(gameObjectName,
                        "ProductsLoaded",
                        joinedIDs);

                // Every owned purchase is reported again on each query, so Unity receives
                // PaymentSucceeded for the same purchase more than once and must tolerate repeats.
                for (Purchase purchase : inventory.getAllPurchases()) {
                  sendPaymentSucceeded(purchase);
                }

              }
            }
          };


  // Callback for when a consumption is finished
  private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
          UBLog("Consumption finished. Purchase: " + purchase + ", result: " + result);
          if (result.isSuccess()) {
            // successfully consumed, so Unity can apply the effects of the item
            UBLog("Consumption successful. Provisioning.");
            UnityPlayer.UnitySendMessage(gameObjectName, "TransactionSucceeded", purchase.getSku());
          }
          else {
            sendTransactionFailed(result.getResponse(), purchase.getSku(), result.getMessage());
          }
          UBLog("End consumption flow.");
        }
      };

  /**
   * Stores the SKU list, target object and key, then queries the inventory and registers for
   * purchase updates; the key is read only when the helper is first created.
   */
  public static void Initialize(String[] productIds, String gameObjectId, String key) {
    UBLog("Inititalize with SKUS: " + productIds + " gameObjectName: " + gameObjectId + " and pk: " + key);
    gameObjectName = gameObjectId;
    publicKey = key;
    requestedSkus = productIds;
    UpdateInventoryAndInitPurchaseListener();
  }

  public static void Restart () {
    Log.d(LOG_TAG, "Restart");
    UpdateInventoryAndInitPurchaseListener();
  }

  /**
   * Refresh the inventory and register the purchases updated receiver
   */
  private static void  UpdateInventoryAndInitPurchaseListener() {
    UpdateInventory();
    InitPurchaseUpdatedIntent();
  }

  /**
   * Clean up registered receivers
   */
  public static void Stop() {
    Log.d(LOG_TAG, "stop");
    // Unregister failures are only logged; the field is cleared anyway so a later Restart
    // registers a fresh receiver.
    if (broadcastReceiver != null) {
      try {
        UnityPlayer.currentActivity.unregisterReceiver(broadcastReceiver);
      }
      catch (Exception ex) {
        UBLog("Exception encountered on unregister receiver : " + ex.getMessage());
      }
      broadcastReceiver = null;
    }
  }

  /**
   * Setup purchase updated listeners to delegate UpdateInventory calls
   */
  private static void InitPurchaseUpdatedIntent() {
    // Registers at most once until Stop clears the receiver, so repeated Initialize or Restart
    // calls do not add receivers.
    if (broadcastReceiver == null) {
      // dynamically register for broadcast messages about updated purchases
      IabBroadcastReceiver.IabBroadcastListener broadcastListener =
              new IabBroadcastReceiver.IabBroadcastListener() {
                @Override
                public void receivedBroadcast() {
                  // Received a broadcast notification that the inventory of items has changed
                  UpdateInventory();
                }
              };
      broadcastReceiver = new IabBroadcastReceiver(broadcastListener);
      IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
      UBLog("Setting up PURCHASES_UPDATED receiver");
      UnityPlayer.currentActivity.registerReceiver(broadcastReceiver, broadcastFilter);
    }
  }

  /**
   * Start the purchase operation from the Unity application
   * @param productId SKU of the product to purchase
   */
  public static void MakePurchase(final String productId) {
    // to make a purchase, first set up the payments helper
    if (!helper().mSetupDone) {
      // Sets up the helper, then calls MakePurchase again so the purchase goes through the
      // in-progress check below.
      IabHelper.OnIabSetupFinishedListener  makePurchaseAfterSetup = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
          if (!result.isSuccess()) {
            sendTransactionFailed(result.getResponse(), productId, result.getMessage());
          } else {
            // On this second pass mSetupDone is true, so the call goes on to the purchase branch
            // rather than setting up again.
            MakePurchase(productId);
          }
        }
      };
      setupIabHelper(makePurchaseAfterSetup);
    }
    else if (helper().GetAsyncInProgress()) {
      final String asyncOperationInProgress = "Helper operation " + helper().GetAsyncOperationInProgress() +
              " in progress, can't start purchase flow";
      Log.w(LOG_TAG, asyncOperationInProgress);
      sendTransactionCancelled(1, productId, asyncOperationInProgress);
    }
    else {
      IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener
              = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
          UBLog("Purchase finished: " + result + ", purchase: " + purchase);

          if (result.isFailure()) {
            // This response code is reported to Unity as a cancellation, not a failure.
            if (result.getResponse() == IabHelper.USER_CANCELLED) {
              sendTransactionCancelled(result.getResponse() , productId, result.getMessage());
            } else {
              sendTransactionFailed(result.getResponse() , productId, result.getMessage());
            }
            return;
          }
          UBLog("Purchase successful.");
          sendPaymentSucceeded(purchase);
        }
      };

      // The purchase flow is launched from the current Unity activity with request code 10001
      try {
        // The request code must match the one used when the activity forwards its result to the
        // helper.
        helper().launchPurchaseFlow(UnityPlayer.currentActivity, productId, 10001, purchaseFinishedListener);
      } catch(Exception ex) {
        // Launch exceptions are reported as billing unavailable.
        sendTransactionFailed(IabHelper.BILLING_UNAVAILABLE, productId, ex.getMessage());
        ex.printStackTrace();
      }
    }
  }

  public static int GetProductQueryState () {
    return queryState;
  }

  /**
   * Throws if no inventory is stored, for example before the first query or after a failed one, or
   * if the SKU has no details.
   */
  public static String GetProductData(final String productId) {
    return storedInventory.getSkuDetails(productId).getJson();
  }

  /**
   * Only purchases in the last stored inventory can be consumed; TransactionSucceeded is sent only
   * after the consume succeeds.
   */
  public static void ConsumePurchase(final String productId) throws Exception {
    Purchase purchase = storedInventory.getPurchase(productId);
    if (purchase == null) {
      throw new Exception("Trying to consume invalid productIds : " + productId +
              " did not find a purchase ");
    }
    helper().consumeAsync(storedInventory.getPurchase(productId), mConsumeFinishedListener);
  }

  /**
   * Update google play inventory products
   */
  private static void UpdateInventory() {
    // Checked first, so an inventory update is skipped while a purchase or consume runs and no
    // retry is scheduled.
    if (helper().GetAsyncInProgress()) {
      Log.w(LOG_TAG, "Helper operation " +
              helper().GetAsyncOperationInProgress() +
              " in progress, can't update inventory");
      return;
    }
    if (requestedSkus == null) {
      Log.w(LOG_TAG, "SKUs not initialised, can't update inventory");
      return;
    }

    // Guards against overlapping inventory queries; queryState stays IN_PROGRESS until a query
    // listener sets it to a success or failure state, so a setup or query that never calls back
    // blocks later updates.
    if (queryState == QUERY_STATE_IN_PROGRESS) {
      UBLog("Query already in progress");
      return;
    }

    // Set before setup starts so a broadcast arriving during setup does not launch a second query.
    queryState = QUERY_STATE_IN_PROGRESS;

    if (!helper().mSetupDone) {
      UBLog("Helper is not setup yet");
      // With a null listener, setupIabHelper queries the inventory once setup succeeds, so the
      // query still happens on this path.
      setupIabHelper(null);
    }
    else {
      UBLog("Query inventory");

      try {
        helper().queryInventoryAsync(true,
                Arrays.asList(requestedSkus),
                null,
                mGotInventoryListener);
      }
      catch(IabHelper.IabAsyncInProgressException ex) {
        // The query did not start, yet queryState stays IN_PROGRESS, and later UpdateInventory
        // calls return early until another query finishes.
        UBLog("Error on inventory query : " + ex.getMessage());
      }
    }
  }

  /**
   * Handles the payments helper setup for purchases and inventory updates. The listener
   * is passed in to be able to use the same code for purchases and inventory queries;
   * without one, the inventory is queried after setup.
   * @param setupFinishedListener listener to be called after setup done
   */
  private static void setupIabHelper(IabHelper.OnIabSetupFinishedListener setupFinishedListener) {
    UBLog("Setting up IabHelper...");
    if (setupFinishedListener == null) {
      setupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
          if (!result.isSuccess()) {
            finishWithFailure(result);
          } else {
            try {
              UBLog("Query inventory");
              helper().queryInventoryAsync(true,
                      Arrays.asList(requestedSkus),
                      null,
                      mGotInventoryListener);
            }
            catch(IabHelper.IabAsyncInProgressException ex) {
              UBLog("Error on inventory query : " + ex.getMessage());
            }
          }
        }
      };
    }
    helper().startSetup(setupFinishedListener);

  }

  /**
   * A billing unavailable response is kept apart as PAYMENT_IS_DISABLED; every other failure is
   * FAILED.
   */
  private static void setFailedQueryState(IabResult result) {
    if (result.getResponse() == IabHelper.BILLING_UNAVAILABLE) {
      queryState = QUERY_STATE_PAYMENT_IS_DISABLED;
    } else {
      queryState = QUERY_STATE_FAILED;
    }
  }

  private static void setSuccessfulQueryState(Set<String> retrievedSKUs) {
    if (retrievedSKUs.size() == requestedSkus.length) {
      queryState = QUERY_STATE_SUCCESS;
    } else {
      queryState = QUERY_STATE_LESS_THAN_EXPECTED;
    }
  }

  /**
   * Lazily creates the one helper and shares it with PaymentEnabledUnityPlayerActivity so activity
   * results reach the same instance; it uses the publicKey set at that moment.
   */
  private static IabHelper helper() {
    if (UnityBridge.helper == null) {
      UBLog("Creating helper with public key: " +
              publicKey);
      UnityBridge.helper = new IabHelper(UnityPlayer.currentActivity, publicKey);
      UBLog("Adding helper instance to PaymentEnabledUnityPlayerActivity");
      PaymentEnabledUnityPlayerActivity.helper = UnityBridge.helper;
    }
    return UnityBridge.helper;
  }

  /**
   * An empty ProductsLoaded argument tells Unity no products are available; the stored inventory
   * is dropped, so later GetProductData calls throw.
   */
  private static void finishWithFailure(IabResult result) {
    UBLog("Finished with failure: " + result.getMessage());
    setFailedQueryState(result);
    storedInventory = null;
    UnityPlayer.UnitySendMessage(gameObjectName, "ProductsLoaded", "");
  }

  private static void sendTransactionCancelled(int result, String productId, String message) {
    Map<String, Object> mobResponseArgs = new HashMap<String, Object>();
    mobResponseArgs.put("result", result);
    mobResponseArgs.put("sku", productId);
    mobResponseArgs.put("message", message);

    UnityPlayer.UnitySendMessage(gameObjectName, "TransactionCancelled",
            new JSONObject(mobResponseArgs).toString());
  }

  // sends the payment succeeded message back to Unity
  private static void sendPaymentSucceeded(Purchase purchase) {
    UBLog("sending payment succeeded " + purchase.getOriginalJson());
    JSONObject jsonObjectToSend = new JSONObject();
    try {
      jsonObjectToSend.put("rawData", purchase.getOriginalJson());
      jsonObjectToSend.put("signature", purchase.getSignature());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    UnityPlayer.UnitySendMessage(gameObjectName, "PaymentSucceeded", jsonObjectToSend.toString());
  }

  private static void sendTransactionFailed(int result, String productId, String message) {
    Map<String, Object> mobResponseArgs = new HashMap<String, Object>();
    mobResponseArgs.put("result", result);
    mobResponseArgs.put("sku", productId);
    mobResponseArgs.put("message", message);

    UnityPlayer.UnitySendMessage(gameObjectName, "TransactionFailed",
            new JSONObject(mobResponseArgs).toString());
  }


  /**
   * Wrapper method for logging to logcat. Logs using native logcat and,
   * if IabHelper.RelayLogMessagesToUnity is true, also sends the log to Unity.
   * @param msg message in plain text
   */
  private static void UBLog(String msg) {
    if (IabHelper.RelayLogMessagesToUnity) {
      relayLogMessage(android.util.Log.DEBUG, msg);
    }

    if (IabHelper.ForceInfoLog) {
      Log.i(LOG_TAG, msg);
    } else {
      Log.d(LOG_TAG, msg);
    }
  }

  /**
   * Sends the log message to the Unity LogNativeMessage callback when
   * IabHelper.RelayLogMessagesToUnity is true
   * @param logType log level
   * @param msg message in plain text
   */
  public static void relayLogMessage(int logType, String msg) {
    // Checked again here because this method is public and may be called without going through
    // UBLog.
    if (IabHelper.RelayLogMessagesToUnity) {
      HashMap<String, Object> mobResponseArgs = new HashMap<String, Object>();
      mobResponseArgs.put("level", logType);
      mobResponseArgs.put("message", msg);

      UnityPlayer.UnitySendMessage(gameObjectName, "LogNativeMessage",
              new JSONObject(mobResponseArgs).toString());
    }
  }
}
