package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for Play services' advertising ID client, whose ID comes from Play services on a
 * device. This one keeps one random ID for the process. Like the real client, it refuses to run on
 * the main thread.
 */
public class AdvertisingIdClient {
  private static final String PROCESS_AD_ID = UUID.randomUUID().toString();

  /**
   * Unlike the real client, this never throws I/O or unavailable errors.
   */
  public static Info getAdvertisingIdInfo(Context context) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
    }
    return new Info(PROCESS_AD_ID);
  }

  public static class Info {
    private final String id;

    Info(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }
}
