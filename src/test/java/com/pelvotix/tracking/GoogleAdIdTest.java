/*
 * Checks that GoogleAdId.fetchAdId answers Unity by message: off the main thread it sends the
 * process's advertising ID, and on the main thread, where the ID client throws, it sends "error".
 */
package com.pelvotix.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.pelvotix.androidstore.PaymentEnabledUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAdIdTest {
  @Before
  public void startGame() {
    // A static list shared by all tests, so it is emptied before each one.
    UnityPlayer.sentMessages.clear();
    Robolectric.buildActivity(PaymentEnabledUnityPlayerActivity.class).setup();
  }

  @Test
  public void fetchAdIdFromAWorkerThreadSendsTheIdAndFromTheMainThreadAnError() throws Exception {
    Thread unityThread = new Thread(() -> GoogleAdId.fetchAdId("Tracking"));
    unityThread.start();
    unityThread.join();
    // The test thread is Robolectric's main thread, so this call takes the error path.
    GoogleAdId.fetchAdId("Tracking");

    // Index 0 comes from the worker, which was joined before the main-thread call.
    String[] fromWorker = UnityPlayer.sentMessages.get(0);
    assertEquals("Tracking", fromWorker[0]);
    assertEquals("OnReceivedGoogleAdId", fromWorker[1]);
    assertNotEquals("error", fromWorker[2]);
    // 36 characters, the length of the UUID string the ID client gives.
    assertEquals(36, fromWorker[2].length());
    assertArrayEquals(new String[] {"Tracking", "OnReceivedGoogleAdId", "error"},
        UnityPlayer.sentMessages.get(1));
  }
}
