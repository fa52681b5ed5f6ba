import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import com.android.vending.billing.StandInStore;
import com.pelvotix.androidstore.PaymentEnabledUnityPlayerActivity;
import com.pelvotix.androidstore.UnityBridge;
import com.pelvotix.services.erroranalytics.facade.EAFacade;
import com.pelvotix.tracking.GoogleAdId;
import com.unity3d.player.UnityPlayer;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import sbs.SBSBackend;

/**
 * Runs the library as a Unity game would, with Robolectric hosting Android and the stand-ins in
 * stubs/ playing Unity, the Play Store and the SBS backend. Prints each Unity message and each
 * payload the backend receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * Counts Unity messages printed so far, so each runQueue prints only the new ones.
   */
  private int printed = 0;

  @Test
  public void run() throws Exception {
    // The hosts' part: Unity's activity, the Play Store, the SBS backend.
    Application application = RuntimeEnvironment.getApplication();
    // This activity hands the purchase screen's result to the billing helper; a plain activity
    // would not.
    Activity activity = Robolectric.buildActivity(PaymentEnabledUnityPlayerActivity.class).setup().get();
    StandInStore store = new StandInStore(activity);
    store.sell("gold", "Gold Coins", "$1.99");
    store.sell("silver", "Silver Coins", "$0.99");
    shadowOf(application).setComponentNameAndServiceForBindService(
        new ComponentName("com.android.vending", "InAppBillingService"), store);
    SBSBackend backend = new SBSBackend(0);
    // Set before the library is initialized, so its uploads go to this backend.
    System.setProperty("sbs.errorservice.baseURL", backend.baseURL());
    // Each upload runs on the thread that asks for it, so the output comes in order.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

    // Unity's part: the game's scripts call the library.
    EAFacade.initErrorAnalytics(application, "game-1", "player-7", "1.0", "100", "com.pelvotix.game");
    // Each wait counts the payloads received so far: 1 after initialization, 2 after the reported
    // error, 3 after the worker's exception.
    runQueue(() -> backend.received.size() == 1);
    EAFacade.setSBSUserId("sbs-user-1");
    EAFacade.setSBSDeviceId("sbs-device-1");
    EAFacade.addBreadcrumb("opened the shop");
    EAFacade.reportError(new IllegalStateException("shop data missing"));
    runQueue(() -> backend.received.size() == 2);
    // Left uncaught on purpose; the wait below expects it to reach the backend as the third
    // payload.
    Thread worker = new Thread(() -> {
      throw new ArithmeticException("divide by zero on a worker thread");
    });
    worker.start();
    worker.join();
    runQueue(() -> backend.received.size() == 3);

    KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
    keys.initialize(2048);
    String gameKey = Base64.getEncoder().encodeToString(keys.generateKeyPair().getPublic().getEncoded());
    // "diamond" is not sold, so only gold and silver load.
    UnityBridge.Initialize(new String[] {"gold", "silver", "diamond"}, "Shop", gameKey);
    runQueue(() -> sent("ProductsLoaded") == 1);
    System.out.println("GetProductQueryState: " + UnityBridge.GetProductQueryState());
    System.out.println("GetProductData(gold): " + UnityBridge.GetProductData("gold"));

    UnityBridge.MakePurchase("gold");
    // The purchase screen: the player backs out of it.
    int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
    shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
    runQueue(() -> sent("TransactionCancelled") == 1);
    // Nothing was bought, so a throw is printed rather than ending the run.
    try {
      UnityBridge.ConsumePurchase("gold");
    } catch (Exception e) {
      System.out.println("ConsumePurchase(gold) threw: " + e.getMessage());
    }
    UnityBridge.Stop();
    UnityBridge.Restart();
    // Restart loads the products again, hence a second ProductsLoaded.
    runQueue(() -> sent("ProductsLoaded") == 2);

    // Called from a thread other than the main one, as Unity's scripts would call it.
    Thread unityThread = new Thread(() -> GoogleAdId.fetchAdId("Tracking"));
    unityThread.start();
    unityThread.join();
    runQueue(() -> sent("OnReceivedGoogleAdId") == 1);
    backend.stop();
  }

  // Runs the main looper's queue, as Android would, until the condition holds or 5 s pass.
  private void runQueue(BooleanSupplier until) throws InterruptedException {
    // If the condition never holds, the run goes on after 5 s and prints what was sent.
    long end = System.currentTimeMillis() + 5000;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    } while (!until.getAsBoolean() && System.currentTimeMillis() < end);
    // printed lives across calls, so a message is never printed twice.
    for (; printed < UnityPlayer.sentMessages.size(); printed++) {
      String[] message = UnityPlayer.sentMessages.get(printed);
      System.out.println("Unity message to " + message[0] + "." + message[1] + ": " + message[2]);
    }
  }

  /**
   * Counts by method name, whatever object the message was sent to.
   */
  private static int sent(String method) {
    int count = 0;
    for (String[] message : UnityPlayer.sentMessages) {
      count += message[1].equals(method) ? 1 : 0;
    }
    return count;
  }
}
