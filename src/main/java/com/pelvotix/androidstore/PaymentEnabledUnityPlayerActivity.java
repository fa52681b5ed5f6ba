package com.pelvotix.androidstore;

import android.content.Intent;

import com.pelvotix.androidstore.utils.IabHelper;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity's player activity, handing the purchase screen's result to the billing helper that
 * UnityBridge sets.
 */
public class PaymentEnabledUnityPlayerActivity extends UnityPlayerActivity {
  /**
   * Null until UnityBridge sets it; until then every result goes to Unity's activity.
   */
  public static IabHelper helper;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results the helper does not claim, such as other request codes, still reach Unity's
    // activity.
    if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
