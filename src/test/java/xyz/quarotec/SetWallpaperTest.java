package xyz.quarotec;

import static android.app.WallpaperManager.FLAG_LOCK;
import static android.app.WallpaperManager.FLAG_SYSTEM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Images of stubs/gallery-api/images: sunrise is orange, token 0xc0ffee/7 green. */
@RunWith(RobolectricTestRunner.class)
public class SetWallpaperTest {
  @Before
  public void launch() throws Exception {
    Launch.start();
  }

  @Test
  public void slugIsSetOnTheScreenAskedForOnly() throws Exception {
    // Only the first line, the promise's outcome, is compared; call appends the screens after it.
    assertEquals("resolved: null", Launch.call("WallpaperModule.setWallpaper sunrise HOME").split("\n")[0]);

    assertEquals("320x470 #ffff8c00", Launch.describe(Launch.wallpaper(FLAG_SYSTEM)));
    assertNull(Launch.wallpaper(FLAG_LOCK));
  }

  @Test
  public void tokenImageIsSetOnTheScreenAskedForOnly() throws Exception {
    assertEquals("resolved: null", Launch.call("WallpaperModule.setWallpaperFromToken 0xc0ffee 7 LOCK").split("\n")[0]);

    assertEquals("320x470 #ff228b22", Launch.describe(Launch.wallpaper(FLAG_LOCK)));
    assertNull(Launch.wallpaper(FLAG_SYSTEM));
  }

  @Test
  public void unknownSlugOrTokenRejects() throws Exception {
    assertEquals("rejected: Failed request: 404", Launch.call("WallpaperModule.setWallpaper nothing BOTH").split("\n")[0]);
    assertEquals("rejected: HTTP 404", Launch.call("WallpaperModule.setWallpaperFromToken 0xc0ffee 8 BOTH").split("\n")[0]);
    // BOTH was asked for, yet after both rejections neither screen holds an image.
    assertNull(Launch.wallpaper(FLAG_SYSTEM));
  }
}
