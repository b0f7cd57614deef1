// Stand-in for React Native (stubs/, see README): no JavaScript runs here; only what this app and its start call.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> mNativeModules = new HashMap<>();
  private volatile Activity mCurrentActivity;

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  /** Called by the host with the modules of each package, each found later under its name. */
  public void registerNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      // A repeated name replaces the earlier module; React Native throws unless the module allows
      // overriding.
      mNativeModules.put(module.getName(), module);
    }
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  /** The activity in front, as the host reports it. */
  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }
}
