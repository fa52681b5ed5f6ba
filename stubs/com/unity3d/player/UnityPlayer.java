package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's player, which hosts the library in a game. It keeps the current activity and
 * records each message sent to a game object, as {gameObject, method, message}, in sentMessages.
 */
public class UnityPlayer {
  public static Activity currentActivity;

  public static final List<String[]> sentMessages = new CopyOnWriteArrayList<String[]>();

  public static void UnitySendMessage(String gameObject, String method, String message) {
    Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    sentMessages.add(new String[] {gameObject, method, message});
  }
}
