// Stand-in for React Native (stubs/, see README): no JavaScript runs here; only what this app and its start call.
package com.facebook.react.common;

public class ReactConstants {
  public static final String TAG = "ReactNative";
}
