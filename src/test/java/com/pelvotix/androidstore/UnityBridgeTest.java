/*
 * Tests UnityBridge end to end under Robolectric: a StandInStore bound as the billing service, a
 * real RSA key pair to sign purchase data, and UnityPlayer.sentMessages as the record of what
 * Unity receives. startGame resets UnityBridge's static state by reflection, then each test calls
 * the bridge and waits with idleUntil, which runs the main looper so the helper's posted callbacks
 * arrive. Purchase screens are answered by handing the activity a result for the request code it
 * last started.
 */
package com.pelvotix.androidstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.android.vending.billing.StandInStore;
import com.pelvotix.androidstore.utils.IabHelper;
import com.unity3d.player.UnityPlayer;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives UnityBridge as Unity's scripts do, one game process per test. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
  private static final String SHOP = "Shop";
  /**
   * Generated on first use and then reused by the following tests.
   */
  private static KeyPair gameKeys;

  private Activity activity;
  private StandInStore store;

  @Before
  public void startGame() throws Exception {
    if (gameKeys == null) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      gameKeys = generator.generateKeyPair();
    }
    // UnityBridge keeps its state for the process: clear it as a new process would have it.
    for (String name : new String[] {"helper", "broadcastReceiver", "storedInventory"}) {
      // Names must match UnityBridge's private statics; a renamed field makes getDeclaredField
      // throw and every test fail in setup.
      setStatic(name, null);
    }
    setStatic("queryState", -1);
    // Otherwise the activity would still hold the previous test's helper and hand it this test's
    // results.
    PaymentEnabledUnityPlayerActivity.helper = null;
    IabHelper.RelayLogMessagesToUnity = false;
    // Cleared so that messages and await see only this test's messages.
    UnityPlayer.sentMessages.clear();

    activity = Robolectric.buildActivity(PaymentEnabledUnityPlayerActivity.class).setup().get();
    // Built but not bound; tests that need it call openStore, and one test relies on the bind
    // failing.
    store = new StandInStore(activity);
    store.sell("gold", "Gold", "$1.99");
    store.sell("silver", "Silver", "$0.99");
  }

  @Test
  public void initializeLoadsTheSoldProductsAndTheirData() throws Exception {
    openStore();
    // diamond is asked for but not sold.
    UnityBridge.Initialize(new String[] {"gold", "silver", "diamond"}, SHOP, publicKey());

    // ProductsLoaded names the SKUs with details, separated by |, so the unsold diamond is
    // missing.
    assertEquals("gold|silver", await("ProductsLoaded"));
    assertEquals(2, UnityBridge.GetProductQueryState()); // LESS_THAN_EXPECTED
    JSONObject gold = new JSONObject(UnityBridge.GetProductData("gold"));
    assertEquals("Gold", gold.getString("title"));
    assertEquals("$1.99", gold.getString("price"));
  }

  @Test
  public void withoutAStorePaymentIsDisabledAndAPurchaseFails() throws Exception {
    // openStore is not called here, so the bind fails and setup reports BILLING_UNAVAILABLE.
    UnityBridge.Initialize(new String[] {"gold"}, SHOP, publicKey());

    assertEquals("", await("ProductsLoaded"));
    assertEquals(3, UnityBridge.GetProductQueryState()); // PAYMENT_IS_DISABLED

    UnityBridge.MakePurchase("gold");
    JSONObject failed = new JSONObject(await("TransactionFailed"));
    // 3 is IabHelper.BILLING_UNAVAILABLE.
    assertEquals(3, failed.getInt("result"));
    assertEquals("gold", failed.getString("sku"));
    // The failed purchase does not cause a second product load.
    assertEquals(1, messages("ProductsLoaded").size());
  }

  @Test
  public void aPurchaseThePurchaseScreenCancelsIsReportedCancelled() throws Exception {
    initializeWithStore();
    // The purchase screen is now up, and the helper's busy flag stays set until it is answered.
    UnityBridge.MakePurchase("gold");

    // A second purchase while busy is reported as TransactionCancelled with result 1 for silver.
    UnityBridge.MakePurchase("silver");
    JSONObject busy = new JSONObject(await("TransactionCancelled"));
    assertEquals(1, busy.getInt("result"));
    assertEquals("silver", busy.getString("sku"));

    // Answering clears the flag, and RESULT_CANCELED gives USER_CANCELLED, -1005, for gold.
    answerPurchaseScreen(Activity.RESULT_CANCELED, null);
    // Index 1, because the busy message for silver came first.
    JSONObject cancelled = new JSONObject(messages("TransactionCancelled").get(1));
    assertEquals(-1005, cancelled.getInt("result"));
    assertEquals("gold", cancelled.getString("sku"));
  }

  @Test
  public void aPaidPurchaseWithTheGamesSignatureSucceeds() throws Exception {
    initializeWithStore();
    UnityBridge.MakePurchase("gold");
    String data = purchaseData("gold");
    // Data signed with the game's private key verifies against the public key given to Initialize.
    answerPurchaseScreen(Activity.RESULT_OK, purchaseResult(data, sign(data)));

    JSONObject paid = new JSONObject(await("PaymentSucceeded"));
    // Unity gets the exact signed text and signature.
    assertEquals(data, paid.getString("rawData"));
    assertEquals(sign(data), paid.getString("signature"));
  }

  @Test
  public void aPurchaseFailsForAnUnsoldProductOrAWrongSignature() throws Exception {
    initializeWithStore();
    // The store answers diamond with response 4, so launchPurchaseFlow fails before any screen
    // starts and no result is needed.
    UnityBridge.MakePurchase("diamond");
    JSONObject unsold = new JSONObject(await("TransactionFailed"));
    assertEquals(4, unsold.getInt("result"));
    assertEquals("diamond", unsold.getString("sku"));

    UnityBridge.MakePurchase("gold");
    String data = purchaseData("gold");
    // A signature over other text fails verifyPurchase, giving VERIFICATION_FAILED, -1003, and no
    // PaymentSucceeded.
    answerPurchaseScreen(Activity.RESULT_OK, purchaseResult(data, sign("forged")));
    // Index 1, because the diamond failure is first.
    JSONObject forged = new JSONObject(messages("TransactionFailed").get(1));
    assertEquals(-1003, forged.getInt("result"));
    assertTrue(messages("PaymentSucceeded").isEmpty());
  }

  @Test
  public void anOwnedPurchaseIsReportedAndConsumed() throws Exception {
    // Owned before Initialize, so the first inventory query finds them.
    String gold = purchaseData("gold");
    store.addOwnedPurchase(gold, sign(gold));
    // queryPurchases drops this forged silver purchase, so only gold is reported.
    store.addOwnedPurchase(purchaseData("silver"), sign("forged"));
    initializeWithStore();
    assertEquals(1, UnityBridge.GetProductQueryState()); // SUCCESS
    assertEquals(1, messages("PaymentSucceeded").size());
    assertEquals(gold, new JSONObject(messages("PaymentSucceeded").get(0)).getString("rawData"));

    UnityBridge.ConsumePurchase("gold");
    assertEquals("gold", await("TransactionSucceeded"));
    // Silver never reached the inventory, so consuming it throws instead of sending a failure
    // message.
    assertThrows(Exception.class, () -> UnityBridge.ConsumePurchase("silver"));
  }

  @Test
  public void purchasesUpdatedRefreshesAfterRestartAndNotAfterStop() {
    initializeWithStore();
    // After Stop the broadcast must not cause a load.
    UnityBridge.Stop();
    activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
    // A condition that never holds makes idleUntil run the looper for the full 200 ms.
    idleUntil(() -> false, 200);
    assertEquals(1, messages("ProductsLoaded").size());

    // Restart loads products again and listens again, so the next broadcast makes the third load.
    UnityBridge.Restart();
    idleUntil(() -> messages("ProductsLoaded").size() == 2, 5000);
    activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
    idleUntil(() -> messages("ProductsLoaded").size() == 3, 5000);
    assertEquals(3, messages("ProductsLoaded").size());
  }

  @Test
  public void logLinesAreRelayedToUnityWhileAsked() throws Exception {
    // Set before Initialize, so setup's first log lines are relayed.
    IabHelper.RelayLogMessagesToUnity = true;
    initializeWithStore();

    List<String> logs = messages("LogNativeMessage");
    assertTrue(logs.stream().anyMatch(log -> log.contains("Setting up IabHelper")));
    assertTrue(logs.stream().anyMatch(log -> log.contains("Starting in-app billing setup")));
    // Relayed messages are JSON that carries the Android log level, and the first one is DEBUG.
    assertEquals(android.util.Log.DEBUG, new JSONObject(logs.get(0)).getInt("level"));
  }

  // The purchase screen's answer to the request the helper started.
  private void answerPurchaseScreen(int resultCode, Intent data) {
    // The request code the helper passed to startIntentSenderForResult.
    int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
    // Goes through PaymentEnabledUnityPlayerActivity.onActivityResult, which hands it to the
    // static helper.
    shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
  }

  private void openStore() {
    // bindService for this component now connects to the StandInStore.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName("com.android.vending", "InAppBillingService"), store);
  }

  private void initializeWithStore() {
    openStore();
    UnityBridge.Initialize(new String[] {"gold", "silver"}, SHOP, publicKey());
    // Waits for the first load, so each test goes on only after setup and the inventory query are
    // done.
    await("ProductsLoaded");
  }

  private static String publicKey() {
    // X.509 encoding in base64, the form verifyPurchase decodes.
    return Base64.getEncoder().encodeToString(gameKeys.getPublic().getEncoded());
  }

  private static String purchaseData(String sku) throws Exception {
    // productId and purchaseToken are the fields Purchase reads.
    return new JSONObject().put("packageName", "com.pelvotix").put("productId", sku)
        .put("purchaseState", 0).put("purchaseToken", "token-" + sku).toString();
  }

  private static String sign(String data) throws Exception {
    // Same algorithm and base64 encoding that verifyPurchase checks against.
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(gameKeys.getPrivate());
    signer.update(data.getBytes("UTF-8"));
    return Base64.getEncoder().encodeToString(signer.sign());
  }

  private static Intent purchaseResult(String data, String signature) {
    // RESPONSE_CODE 0 plus the two extras that handleActivityResult reads.
    return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
        .putExtra("INAPP_DATA_SIGNATURE", signature);
  }

  private static List<String> messages(String method) {
    List<String> found = new ArrayList<>();
    for (String[] message : UnityPlayer.sentMessages) {
      // Only messages to the Shop object count.
      if (message[0].equals(SHOP) && message[1].equals(method)) {
        found.add(message[2]);
      }
    }
    return found;
  }

  private static String await(String method) {
    // Returns the first match, failing the test if none arrives within 5 seconds.
    idleUntil(() -> !messages(method).isEmpty(), 5000);
    assertTrue("no " + method + " sent", !messages(method).isEmpty());
    return messages(method).get(0);
  }

  // The helper works on its own threads and reports on the main looper, which the test runs.
  private static void idleUntil(BooleanSupplier done, long millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idle();
    } while (!done.getAsBoolean() && System.currentTimeMillis() < end && pause());
  }

  private static boolean pause() {
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the loop still runs until its time is up.
      Thread.currentThread().interrupt();
    }
    return true;
  }

  private static void setStatic(String name, Object value) throws Exception {
    // The field is static, so set takes a null target.
    Field field = UnityBridge.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
