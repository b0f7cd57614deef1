package xyz.quarotec;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "Deca";
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null discards the saved state, so nothing is restored from a previous instance.
    super.onCreate(null);
  }
}
