package xyz.quarotec;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.reactnativecommunity.asyncstorage.AsyncLocalStorageUtil;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;
import com.squareup.picasso.PicassoProvider;

import gallery.GalleryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start. Under Robolectric it plays the host's part and no more: Android's (the app from the
 * manifest, Picasso's provider, MainActivity, the main looper, alarms and boot) and JavaScript's
 * (calls to the native modules and to AsyncStorage). It runs the calls of -Dcalls, separated by
 * ';', and prints what each gives; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  /** The gallery API stand-in; WallpaperService reads its address once, so it starts once. */
  private static GalleryServer gallery;

  /**
   * Running as a Robolectric test is what gives it an Android environment; with no -Dcalls the
   * split yields one empty string, skipped as blank, so it only starts the app.
   */
  @Test
  public void run() throws Exception {
    start();
    for (String call : System.getProperty("calls", "").split(";")) {
      if (!call.isBlank()) {
        System.out.println("> " + call.trim());
        System.out.println(call(call.trim()));
      }
    }
  }

  /** Starts the app as Android does; returns the context in which React Native keeps its modules. */
  static ReactApplicationContext start() throws Exception {
    // Each GalleryServer binds a fresh loopback port, so starting another would change the URL
    // behind these two properties.
    if (gallery == null) {
      // The default folder is resolved against the working directory; -Dgallery points elsewhere.
      gallery = new GalleryServer(Paths.get(System.getProperty("gallery", "stubs/gallery-api/images")));
      System.setProperty("xyz.quarotec.apiUrl", gallery.url);
      System.setProperty("xyz.quarotec.baseUrl", gallery.url);
    }
    // Picasso takes its context from this provider, so it must exist before any image is loaded.
    Robolectric.setupContentProvider(PicassoProvider.class);
    // setup() takes the activity through create, start and resume; the stub ReactActivity's
    // onResume builds the context and reports itself as the current activity.
    Robolectric.buildActivity(MainActivity.class).setup();
    return reactContext();
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static ReactApplicationContext reactContext() {
    // The stub host builds the context and its modules on the first request, so this also creates
    // them.
    return ((ReactApplication) app()).getReactNativeHost().getCurrentReactContext();
  }

  /** One call: "alarm", "boot", "AsyncStorage.setItem KEY VALUE" or "Module.method ARG…". */
  static String call(String call) throws Exception {
    // The first word picks the kind of call; the rest are its arguments.
    String[] words = call.split("\\s+");
    if (words[0].equals("alarm")) {
      return alarm();
    } else if (words[0].equals("boot")) {
      // Alarms do not outlive a reboot.
      for (ScheduledAlarm alarm : scheduledAlarms()) {
        alarmManager().cancel(alarm.operation);
      }
      // Robolectric queues the broadcast on the main looper, so idle() is what runs the boot
      // receiver before the alarms are read.
      app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
      shadowOf(getMainLooper()).idle();
      return alarms();
    } else if (words[0].equals("AsyncStorage.setItem")) {
      // The library's own write, with its schema and the values as parameters.
      Method setItem = AsyncLocalStorageUtil.class.getDeclaredMethod(
        "setItemImpl", SQLiteDatabase.class, String.class, String.class);
      setItem.setAccessible(true);
      // The limit of 3 keeps spaces in the value: "AsyncStorage.setItem deca-storage not json"
      // stores "not json".
      String[] keyValue = call.split("\\s+", 3);
      // setItemImpl is invoked with a null target, as a static method, on the library's own
      // database.
      return "stored: " + setItem.invoke(null, ReactDatabaseSupplier.getInstance(app()).get(), keyValue[1], keyValue[2]);
    }
    // "WallpaperModule.setWallpaper" splits into the module's registered name and the method name.
    String[] moduleMethod = words[0].split("\\.");
    NativeModule module = reactContext().getNativeModule(moduleMethod[0]);
    // The first public @ReactMethod with that name is taken; overloads are not told apart, and a
    // name with no match ends in NoSuchMethodException.
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(moduleMethod[1]) && method.isAnnotationPresent(ReactMethod.class)) {
        // Words after the name fill the parameters left to right as Strings. For
        // "setWallpaperFromToken 0xc0ffee 7 LOCK", three words go in and the fourth slot is left
        // for the promise.
        Object[] args = new Object[method.getParameterCount()];
        System.arraycopy(words, 1, args, 0, words.length - 1);
        Settled promise = new Settled();
        // A promise is passed only when the last parameter is a Promise; otherwise the slots not
        // filled by words stay null.
        boolean withPromise = args.length > 0 && method.getParameterTypes()[args.length - 1] == Promise.class;
        if (withPromise) {
          args[args.length - 1] = promise;
        }
        method.invoke(module, args);
        // Waits up to 30 s for the promise to settle; calls without one return at once, since the
        // condition already holds.
        loopUntil(() -> !withPromise || promise.text != null);
        String text = withPromise ? promise.text : "done";
        // Setters add both screens and scheduling adds the alarm list after the first line, which
        // is why tests compare only split("\n")[0].
        if (moduleMethod[1].startsWith("setWallpaper")) {
          return text + "\n" + wallpapers();
        }
        return moduleMethod[1].equals("enableBackgroundUpdate") ? text + "\n" + alarms() : text;
      }
    }
    throw new NoSuchMethodException(call);
  }

  /** Fires the alarms now scheduled, as Android would, and runs the services they start. */
  static String alarm() throws Exception {
    // Sends every scheduled alarm's PendingIntent, idles the main looper so the receivers run,
    // then runs each service they started.
    StringBuilder text = new StringBuilder();
    for (ScheduledAlarm alarm : scheduledAlarms()) {
      alarm.operation.send();
    }
    shadowOf(getMainLooper()).idle();
    // Robolectric records started services without running them; each one is built here and given
    // start id 1.
    for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
      Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
      Service service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
      // Waits until the service stops itself, or until 30 s have passed.
      loopUntil(() -> shadowOf(service).isStoppedBySelf());
      // A service counts as foreground when it posted a foreground notification; the line reads,
      // for example, "WallpaperService ran in the foreground and stopped".
      text.append(type.getSimpleName()).append(shadowOf(service).getLastForegroundNotification() == null ? " ran" : " ran in the foreground")
        .append(shadowOf(service).isStoppedBySelf() ? " and stopped\n" : " and did not stop\n");
    }
    return text + wallpapers();
  }

  static AlarmManager alarmManager() {
    return app().getSystemService(AlarmManager.class);
  }

  static List<ScheduledAlarm> scheduledAlarms() {
    return shadowOf(alarmManager()).getScheduledAlarms();
  }

  /**
   * Lists each alarm as its type, its first trigger as a local Date, and its interval as an
   * ISO-8601 Duration: 3600000 ms prints as PT1H and 86400000 ms as PT24H.
   */
  static String alarms() {
    List<ScheduledAlarm> scheduled = scheduledAlarms();
    StringBuilder text = new StringBuilder("alarms scheduled: " + scheduled.size());
    for (ScheduledAlarm alarm : scheduled) {
      text.append("\n  type ").append(alarm.getType()).append(", first ").append(new Date(alarm.getTriggerAtMs()))
        .append(", every ").append(Duration.ofMillis(alarm.getIntervalMs()));
    }
    return text.toString();
  }

  static Bitmap wallpaper(int which) {
    // Gives the bitmap last set for that flag, or null when none was set.
    return shadowOf(WallpaperManager.getInstance(app())).getBitmap(which);
  }

  static String wallpapers() {
    // FLAG_SYSTEM is the home screen.
    return "home: " + describe(wallpaper(WallpaperManager.FLAG_SYSTEM)) + ", lock: " + describe(wallpaper(WallpaperManager.FLAG_LOCK));
  }

  /** Size and the colour at the centre, which tells the images apart. */
  static String describe(Bitmap bitmap) {
    // For 320x470 the pixel at (160, 235) is read; an opaque ARGB colour prints as eight hex
    // digits beginning ff.
    return bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight()
      + " #" + Integer.toHexString(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
  }

  /** Keeps the main looper going, as Android's would, until done or 30 s have passed. */
  static void loopUntil(BooleanSupplier done) throws InterruptedException {
    // 300 rounds of 100 ms make the 30 s. Each round advances the paused main looper by 100 ms and
    // runs what is due, then sleeps 100 ms of real time so background threads can progress. No
    // exception is thrown on timeout, so the caller's assertion is what notices.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
  }

  /** JavaScript's side of a promise: what it was resolved or rejected with. */
  static class Settled implements Promise {
    /**
     * Volatile, so the test thread polling in loopUntil sees a value written on another thread.
     */
    volatile String text;

    @Override
    public void resolve(Object value) {
      // resolve(null) reads "resolved: null", which the setter tests expect.
      text = "resolved: " + value;
    }

    @Override
    public void reject(Throwable throwable) {
      // Keeps only the message, for example "Failed request: 404".
      text = "rejected: " + throwable.getMessage();
    }
  }
}
