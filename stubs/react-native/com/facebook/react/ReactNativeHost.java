// Stand-in for React Native (stubs/, see README): no JavaScript runs here; only what this app and its start call.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * Creates the native modules of each package once, in one context, where they are found by name.
 */
public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactApplicationContext mReactContext;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public synchronized ReactApplicationContext getCurrentReactContext() {
    // Built at first call here; React Native builds its context in the background.
    if (mReactContext == null) {
      mReactContext = new ReactApplicationContext(mApplication);
      for (ReactPackage reactPackage : getPackages()) {
        mReactContext.registerNativeModules(reactPackage.createNativeModules(mReactContext));
      }
    }
    return mReactContext;
  }
}
