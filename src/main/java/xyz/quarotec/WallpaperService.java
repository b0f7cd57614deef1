/*
 * Runs the background wallpaper refresh. scheduleWallpaperUpdate arms an alarm whose broadcast
 * reaches AlarmReceiver, which starts this service with slug and screen extras. Each start command
 * gets a worker thread that fetches the image URL from the gallery API and has Picasso download
 * the image on the main thread. The worker waits on a latch while the bitmap is applied through
 * WallpaperManager, and the service then stops itself.
 */
package xyz.quarotec;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.util.Log;
import android.view.WindowManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nullable;

public class WallpaperService extends Service {
  private static final String TAG = "WallpaperService";
  private static final String NOTIFICATION_CHANNEL_ID = "DecaNotifications";
  private static final int ONGOING_NOTIFICATION_ID = 1337;
  /**
   * TASK_ID and HOURLY_TASK_ID are request codes that keep the daily and hourly PendingIntents
   * apart, even though both wrap the same Intent.
   */
  private static final int TASK_ID = 1234;
  private static final int HOURLY_TASK_ID = 5678;
  /**
   * The value is in milliseconds and applies to connect and to read separately, so each phase may
   * wait up to 100 s.
   */
  private static final int TIMEOUT = 100000;

  /** Read once, when the class is first used; the settings point the app at another gallery. */
  public static final String DECA_API_URL = System.getProperty("xyz.quarotec.apiUrl", "https://client-api.gallery.example");
  public static final String DECA_BASE_URL = System.getProperty("xyz.quarotec.baseUrl", "https://gallery.example");
  public static final String ACTION_WALLPAPER = "xyz.quarotec.action.SET_WALLPAPER";
  public static final String EXTRA_PARAM_SLUG = "xyz.quarotec.extra.SLUG";
  public static final String EXTRA_PARAM_SCREEN = "xyz.quarotec.extra.SCREEN";

  /** Picasso holds its targets weakly; these stay here until their callbacks have run. */
  private final Set<Target> targets = Collections.synchronizedSet(new HashSet<>());

  /**
   * Sets, replaces or cancels the repeating alarm. FLAG_UPDATE_CURRENT lets a later call put new
   * extras on an existing PendingIntent. "DAILY" and "HOURLY" each cancel the other's alarm, so at
   * most one stays active, and any other value cancels both.
   */
  public static void scheduleWallpaperUpdate(Context ctx, String slug, String screen, String intervalType) {
    AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    Intent alarmIntent = new Intent(ctx, AlarmReceiver.class);
    alarmIntent.setAction(ACTION_WALLPAPER);
    alarmIntent.putExtra(WallpaperService.EXTRA_PARAM_SLUG, slug);
    alarmIntent.putExtra(WallpaperService.EXTRA_PARAM_SCREEN, screen);
    PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
      ctx, TASK_ID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent hourlyAlarmPendingIntent = PendingIntent.getBroadcast(
      ctx, HOURLY_TASK_ID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // For daily we run at ~4am, hourly we run every hour
    if (intervalType.equals("DAILY")) {
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, 4);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      // If 04:00 today has already passed, the first run moves to tomorrow. At 10:30 the calendar
      // reads 04:00 today, which is before now, so it becomes 04:00 tomorrow. Milliseconds keep
      // their current value.
      if (calendar.getTime().before(new Date())) {
        calendar.add(Calendar.DAY_OF_YEAR, 1);
      }

      alarmManager.setInexactRepeating(
        AlarmManager.RTC_WAKEUP,
        calendar.getTimeInMillis(),
        AlarmManager.INTERVAL_DAY,
        alarmPendingIntent
      );
      Log.d(TAG, "Schedule update " + slug + " in " + (calendar.getTimeInMillis() - System.currentTimeMillis()) / 1000 + "s");

      // Cancel hourly PendingIntent in case it was previously set
      alarmManager.cancel(hourlyAlarmPendingIntent);
      Log.d(TAG, "Cancel scheduled hourly wallpaper updates");
    } else if (intervalType.equals("HOURLY")) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date());
      // The first run is one hour from now and then repeats every INTERVAL_HOUR, so the log below
      // prints about 3600 s.
      calendar.add(Calendar.HOUR_OF_DAY, 1);

      alarmManager.setRepeating(
        AlarmManager.RTC_WAKEUP,
        calendar.getTimeInMillis(),
        AlarmManager.INTERVAL_HOUR,
        hourlyAlarmPendingIntent
      );
      Log.d(TAG, "Schedule update " + slug + " in " + (calendar.getTimeInMillis() - System.currentTimeMillis()) / 1000 + "s");

      // Cancel regular PendingIntent in case it was previously set
      alarmManager.cancel(alarmPendingIntent);
      Log.d(TAG, "Cancel scheduled daily wallpaper updates");
    } else {
      // Cancel both PendingIntents
      alarmManager.cancel(alarmPendingIntent);
      alarmManager.cancel(hourlyAlarmPendingIntent);
      Log.d(TAG, "Cancel all scheduled wallpaper updates");
    }
  }

  /**
   * Maps the screen string to WallpaperManager flags: "LOCK" gives FLAG_LOCK, "HOME" gives
   * FLAG_SYSTEM, and any other value gives both ORed together. Below API 24 it returns 0, and
   * callers there use setBitmap without flags.
   */
  public static int selectScreen(String screen) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return 0;
    }

    if (screen.equals("LOCK")) {
      return WallpaperManager.FLAG_LOCK;
    } else if (screen.equals("HOME")) {
      return WallpaperManager.FLAG_SYSTEM;
    } else {
      return WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(TAG, "onStartCommand:" + flags + " " + startId);

    // Each start command gets its own thread, which handles that command's intent.
    new Thread(() -> onHandleIntent(intent)).start();

    // Create Android notification channel and present ongoing notification
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // A service started with startForegroundService must call startForeground with a
      // notification, and on API 26+ that notification needs a channel.
      NotificationChannel channel = new NotificationChannel(
        NOTIFICATION_CHANNEL_ID,
        "Gallery Notifications",
        NotificationManager.IMPORTANCE_DEFAULT
      );
      channel.setDescription("Notifications from the Gallery app");
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);

      Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
               .setContentTitle("Gallery")
               .setContentText("Updating wallpaper...")
               .setSmallIcon(R.mipmap.ic_launcher)
               .build();
      startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    // START_STICKY lets the system recreate the service after it is killed, possibly with a null
    // intent, which onHandleIntent checks for.
    return START_STICKY;
  }

  private void onHandleIntent(Intent intent) {
    Log.d(TAG, "onHandleIntent");

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_WALLPAPER.equals(action)) {
        final String slug = intent.getStringExtra(EXTRA_PARAM_SLUG);
        final String screen = intent.getStringExtra(EXTRA_PARAM_SCREEN);
        handleWallpaperAction(slug, screen);
      }
    }
    // Runs even when the intent was null or had another action, so the service always ends after
    // the command.
    stopSelf();
  }

  /**
   * Runs on the worker thread, so the blocking request and the latch wait stay off the main
   * thread. Any failure is only logged.
   */
  private void handleWallpaperAction(final String slug, final String screen) {
    try {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

      wm.getDefaultDisplay().getMetrics(displayMetrics);

      String imageUrl = urlFromSlug(slug, displayMetrics, getApplicationContext());
      setWallpaperFromUrl(imageUrl, screen, displayMetrics);
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
  }

  /**
   * Appends each value to the query as it is. For slug x on a 1080 by 2340 screen the query reads
   * ?slug=x&noRedirect=true&platform=android&deviceId=<stored id>&width=1080&height=2340, placed
   * after /wallpaper.
   */
  public static URL buildGalleryUrl(String slug, DisplayMetrics displayMetrics, Context ctx) throws MalformedURLException {
    String params = "?slug=" + slug +
      "&noRedirect=true" +
      "&platform=" + DeviceId.PLATFORM +
      "&deviceId=" + DeviceId.getDeviceId(ctx) +
      "&width=" + displayMetrics.widthPixels +
      "&height=" + displayMetrics.heightPixels;
    return new URL(DECA_API_URL + "/wallpaper" + params);
  }

  public static String urlFromTokenInfo(
    String contract, // nft address
    String tokenId, // nft token id
    DisplayMetrics displayMetrics
  ) {
    String params = "?contract=" + contract +
      "&tokenId=" + tokenId +
      "&width=" + displayMetrics.widthPixels +
      "&height=" + displayMetrics.heightPixels;
    return DECA_BASE_URL + "/api/nft" + params;
  }

  // Fetches the NFT image url from the gallery API
  public static String urlFromSlug(
    String slug,
    DisplayMetrics displayMetrics,
    Context ctx
  ) throws Exception {
    URL url = WallpaperService.buildGalleryUrl(slug, displayMetrics, ctx);
    Log.d(TAG, "Fetching: " + url.toString());

    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    urlConnection.setRequestMethod("GET");
    urlConnection.setConnectTimeout(TIMEOUT);
    urlConnection.setReadTimeout(TIMEOUT);
    int responseCode = urlConnection.getResponseCode();

    // Any status outside 200–299 throws, e.g. 404 gives "Failed request: 404".
    if (responseCode >= 200 && responseCode < 300) {
      JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream()));
      // Streams the body looking for the string mediaUrl inside the top-level object nft, skipping
      // every other key, and returns the first match. For
      // {"id":1,"nft":{"name":"a","mediaUrl":"u"}} the result is u. If either key is absent, the
      // loops end and "No url" is thrown.
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("nft")) {
          reader.beginObject();
          while (reader.hasNext()) {
            String nftName = reader.nextName();
            if (nftName.equals("mediaUrl")) {
              String imageUrl = reader.nextString();
              reader.close();
              return imageUrl;
            } else {
              reader.skipValue();
            }
          }
          reader.endObject();
        } else {
          reader.skipValue();
        }
      }
      reader.endObject();
      reader.close();
    } else {
      throw new Exception("Failed request: " + responseCode);
    }

    throw new Exception("No url");
  }

  // Downloads the image from the provided URL and sets it as the wallpaper
  private void setWallpaperFromUrl(String imageUrl, String screen, DisplayMetrics displayMetrics) {
    Log.d(TAG, "setting wp from url: " + imageUrl);
    WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());

    // The latch makes this method blocking: the worker waits until a Picasso callback counts down.
    // Without it, stopSelf would run before the wallpaper is applied.
    CountDownLatch signal = new CountDownLatch(1);
    final Target target = new Target() {
      @Override
      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        try {
          // Passing screen flags needs API 24. The true argument allows the wallpaper in backups.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wallpaperManager.setBitmap(bitmap, null, true, selectScreen(screen));
          } else {
            wallpaperManager.setBitmap(bitmap);
          }
        } catch (Exception e) {
          Log.e(TAG, e.toString());
        } finally {
          // Counting down in finally releases the waiting worker even when setBitmap throws.
          signal.countDown();
        }
      }

      @Override
      public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        signal.countDown();
        Log.e(TAG, "onBitmapFailed: " + e.toString());
      }

      @Override
      public void onPrepareLoad(Drawable placeHolderDrawable) { }
    };

    // Picasso holds targets weakly, so this strong reference keeps the target alive. If it were
    // collected, no callback would run and the latch would wait forever.
    targets.add(target);
    // Picasso's into() must run on the main thread, so the load is posted to the main looper.
    // resize with centerCrop scales the image to cover the screen and trims what overflows.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(() -> Picasso
      .get()
      .load(imageUrl)
      .resize(displayMetrics.widthPixels, displayMetrics.heightPixels)
      .centerCrop()
      .into(target)
    );

    try {
      signal.await();
      Log.d(TAG, "done setting wallpaper");
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
    targets.remove(target);
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy");
    super.onDestroy();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means the service cannot be bound and is used only through start intents.
    return null;
  }
}
