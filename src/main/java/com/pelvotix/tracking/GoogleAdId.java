/*
 * Looks up the device's Google advertising ID for the current Unity activity. It sends the ID to
 * the named game object's OnReceivedGoogleAdId handler, or sends the string "error" if the lookup
 * fails.
 */
package com.pelvotix.tracking;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

public class GoogleAdId {
	public static void fetchAdId(String gameObjectName) {
		Context context = UnityPlayer.currentActivity;
		final String adId = GoogleAdId.getAdId(context);
		UnityPlayer.UnitySendMessage(gameObjectName, "OnReceivedGoogleAdId", adId);	
	}

    private static String getAdId(Context context) {
        String adId;
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            adId = adInfo.getId();
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", so Log.e always gets a
            // string.
            Log.e("GoogleAdId", String.valueOf(e.getMessage()));
            adId = "error";
        }
        return adId;
    }

}
