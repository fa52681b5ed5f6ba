package com.pelvotix.androidstore.utils;

/**
 * Outcome of a billing operation: a billing response code (0 is success; the helper's own codes
 * are negative) and a message.
 */
public class IabResult {
  private final int mResponse;
  private final String mMessage;

  public IabResult(int response, String message) {
    mResponse = response;
    mMessage = message;
  }

  public int getResponse() {
    return mResponse;
  }

  public String getMessage() {
    return mMessage;
  }

  /**
   * Only 0 succeeds; positive store codes and the helper's negative codes are all failures.
   */
  public boolean isSuccess() {
    return mResponse == 0;
  }

  public boolean isFailure() {
    return !isSuccess();
  }

  @Override
  public String toString() {
    return "IabResult: " + mMessage + " (response " + mResponse + ")";
  }
}
