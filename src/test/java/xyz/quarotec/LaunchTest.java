/*
 * Checks that Launch.start brings up the manifest's MainApplication, whose context holds a
 * WallpaperModule under that name and reports MainActivity as current after it resumed.
 */
package xyz.quarotec;

import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void appFromManifestHasWallpaperModuleWithMainActivity() throws Exception {
    ReactApplicationContext context = Launch.start();

    assertTrue(Launch.app() instanceof MainApplication);
    assertTrue(context.getNativeModule("WallpaperModule") instanceof WallpaperModule);
    assertTrue(context.getCurrentActivity() instanceof MainActivity);
  }
}
