package com.pelvotix.androidstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener of each broadcast it receives, such as the Play Store's PURCHASES_UPDATED.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
  public interface IabBroadcastListener {
    void receivedBroadcast();
  }

  private final IabBroadcastListener mListener;

  public IabBroadcastReceiver(IabBroadcastListener listener) {
    mListener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The intent is not passed on; every broadcast this receiver gets triggers the listener the
    // same way.
    mListener.receivedBroadcast();
  }
}
