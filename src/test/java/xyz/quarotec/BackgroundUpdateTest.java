/*
 * Robolectric tests of WallpaperModule's scheduling and of WallpaperService, driven through Launch
 * as JavaScript and Android would drive them. Most tests call enableBackgroundUpdate and then
 * either read the shadow AlarmManager's alarms or fire them with Launch.alarm. After firing, they
 * check that the service stopped and which screen's bitmap it set. One test starts the service
 * twice by hand. The last checks that DeviceId keeps the same id until both its cached and its
 * stored copies are gone.
 */
package xyz.quarotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {
  @Before
  public void launch() throws Exception {
    Launch.start();
  }

  @Test
  public void dailyAndHourlyReplaceEachOtherAndAnythingElseCancelsBoth() throws Exception {
    Launch.call("WallpaperModule.enableBackgroundUpdate sunrise HOME HOURLY");
    Launch.call("WallpaperModule.enableBackgroundUpdate sunrise HOME DAILY");
    // Going from HOURLY to DAILY leaves one alarm, so the second call replaced the first rather
    // than adding to it.
    assertEquals(1, Launch.scheduledAlarms().size());
    assertEquals(24 * 3600_000L, Launch.scheduledAlarms().get(0).getIntervalMs());
    Calendar first = Calendar.getInstance();
    first.setTimeInMillis(Launch.scheduledAlarms().get(0).getTriggerAtMs());
    // The daily alarm's first run is pinned to 04:00 local time, not to an hour after the call.
    assertEquals(4, first.get(Calendar.HOUR_OF_DAY));
    assertEquals(0, first.get(Calendar.MINUTE));
    // The next 04:00 must lie in the future and at most a day ahead: called at 05:00, it is
    // tomorrow's, 23 h away.
    long wait = first.getTimeInMillis() - System.currentTimeMillis();
    assertTrue(wait > 0 && wait <= 24 * 3600_000L);

    Launch.call("WallpaperModule.enableBackgroundUpdate sunrise HOME HOURLY");
    assertEquals(1, Launch.scheduledAlarms().size());
    assertEquals(3600_000L, Launch.scheduledAlarms().get(0).getIntervalMs());
    // Hourly starts about an hour from now; the one-minute delta covers the time between the call
    // and this check.
    assertEquals(System.currentTimeMillis() + 3600_000L, Launch.scheduledAlarms().get(0).getTriggerAtMs(), 60_000);

    // NONE cancels whichever alarm is set and schedules none.
    Launch.call("WallpaperModule.enableBackgroundUpdate sunrise HOME NONE");
    assertEquals(0, Launch.scheduledAlarms().size());
  }

  @Test
  public void firedAlarmSetsTheScheduledWallpaperAndStopsTheService() throws Exception {
    Launch.call("WallpaperModule.enableBackgroundUpdate night LOCK HOURLY");

    String fired = Launch.alarm();

    // Launch.alarm builds and runs each started service itself and reports it first, so its
    // opening line says how the service ended.
    assertTrue(fired, fired.startsWith("WallpaperService ran in the foreground and stopped\n"));
    assertEquals("320x470 #ff191970", Launch.describe(Launch.wallpaper(WallpaperManager.FLAG_LOCK)));
    // Only the lock screen was asked for; FLAG_SYSTEM is the home screen and must stay unset.
    assertNull(Launch.wallpaper(WallpaperManager.FLAG_SYSTEM));
  }

  @Test
  public void failedUpdateStillStopsTheService() throws Exception {
    Launch.call("WallpaperModule.enableBackgroundUpdate nothing LOCK HOURLY");

    String fired = Launch.alarm();

    // The service stops itself even when the image could not be fetched.
    assertTrue(fired, fired.startsWith("WallpaperService ran in the foreground and stopped\n"));
    assertNull(Launch.wallpaper(WallpaperManager.FLAG_LOCK));
  }

  @Test
  public void secondStartWhileTheFirstRunsIsCarriedOutToo() throws Exception {
    Intent update = new Intent(Launch.app(), WallpaperService.class).setAction(WallpaperService.ACTION_WALLPAPER)
      .putExtra(WallpaperService.EXTRA_PARAM_SLUG, "night").putExtra(WallpaperService.EXTRA_PARAM_SCREEN, "LOCK");
    // Two start commands (ids 1 and 2) reach the same service before the first update can finish;
    // the second copies the intent but names sunrise on HOME.
    WallpaperService service = Robolectric.buildService(WallpaperService.class, update).create().startCommand(0, 1)
      .withIntent(new Intent(update).putExtra(WallpaperService.EXTRA_PARAM_SLUG, "sunrise").putExtra(WallpaperService.EXTRA_PARAM_SCREEN, "HOME"))
      .startCommand(0, 2).get();

    // The two updates may finish in either order, so the test waits for both screens rather than
    // for the service to stop.
    Launch.loopUntil(() -> Launch.wallpaper(WallpaperManager.FLAG_LOCK) != null && Launch.wallpaper(WallpaperManager.FLAG_SYSTEM) != null);
    assertEquals("home: 320x470 #ffff8c00, lock: 320x470 #ff191970", Launch.wallpapers());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void deviceIdIsKeptPerInstall() throws Exception {
    String id = Launch.call("WallpaperModule.getDeviceId");
    assertEquals(id, Launch.call("WallpaperModule.getDeviceId"));

    // A new process on a new install: no id in memory, none in preferences.
    Launch.app().getSharedPreferences("deca-device-id", Context.MODE_PRIVATE).edit().clear().commit();
    // Reflection reaches DeviceId's cached id; setting it with a null target, as for a static
    // field, empties the in-memory copy.
    java.lang.reflect.Field cached = DeviceId.class.getDeclaredField("deviceId");
    cached.setAccessible(true);
    cached.set(null, null);
    // With either copy left in place the old id would come back and this would fail.
    assertNotEquals(id, Launch.call("WallpaperModule.getDeviceId"));
  }
}
