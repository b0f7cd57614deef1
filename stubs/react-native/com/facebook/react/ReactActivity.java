// Stand-in for React Native (stubs/, see README): no JavaScript runs here; only what this app and its start call.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class ReactActivity extends Activity {
  protected abstract String getMainComponentName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // React Native's ReactActivity mounts this component in a root view here.
    Log.w("ReactActivity", "No JavaScript engine here: component " + getMainComponentName() + " is not rendered");
  }

  @Override
  protected void onResume() {
    super.onResume();
    ((ReactApplication) getApplication()).getReactNativeHost().getCurrentReactContext().onHostResume(this);
  }
}
