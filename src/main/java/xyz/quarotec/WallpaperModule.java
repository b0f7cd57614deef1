package xyz.quarotec;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * If you export a method in a ReactContextBaseJavaModule, annotate the method with @ReactMethod.
 * This registers the method with the JavaScript layer.
 */
public class WallpaperModule extends ReactContextBaseJavaModule {
  private static final String TAG = "WallpaperModule";

  private final WallpaperManager wallpaperManager;
  private final ExecutorService pool;
  /** Picasso holds its target weakly; this keeps the one being loaded until its callback runs. */
  private Target target;

  WallpaperModule(ReactApplicationContext context) {
    super(context);
    this.wallpaperManager = WallpaperManager.getInstance(context);
    // Run NO more than 1 task at a time
    this.pool = Executors.newFixedThreadPool(1);
  }

  @Override
  public String getName() {
    return "WallpaperModule";
  }

  /**
   * Sets the desktop wallpaper of the device
   *
   * @param slug a string indicating which wallpaper to fetch from the API gateway
   * @param screen target screen (ie. lock screen, home screen, or both)
   */
  @ReactMethod
  public void setWallpaper(final String slug, final String screen, final Promise promise) {
    pool.submit(() -> doSetWallpaper(slug, null, null, screen, promise));
  }

  /**
   * Sets the desktop wallpaper of the device
   *
   * @param contract nft address of the wallpaper
   * @param tokenId nft token id of the wallpaper
   * @param screen target screen (ie. lock screen, home screen, or both)
   */
  @ReactMethod
  public void setWallpaperFromToken(final String contract, final String tokenId, final String screen, final Promise promise) {
    pool.submit(() -> doSetWallpaper(null, contract, tokenId, screen, promise));
  }


  /**
   * Runs on the single pool thread and blocks until Picasso reports back, so wallpaper requests
   * run one after another. Rejects the promise when there is no activity or the URL can't be
   * resolved.
   */
  private void doSetWallpaper(
    String slug,
    String contract,
    String tokenId,
    String screen,
    Promise promise
  ) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject(new Error("No current activity"));
      return;
    }

    DisplayMetrics displayMetrics = new DisplayMetrics();
    activity.getWindowManager()
      .getDefaultDisplay()
      .getMetrics(displayMetrics);

    String imageUrl;
    // Token info is used only when both contract and tokenId are set; otherwise the slug is
    // resolved through the gallery API.
    if (contract != null && tokenId != null) {
      try {
        imageUrl = WallpaperService.urlFromTokenInfo(contract, tokenId, displayMetrics);
      } catch (Exception e) {
        promise.reject(e);
        return;
      }
    } else {
      try {
        imageUrl = WallpaperService.urlFromSlug(
          slug,
          displayMetrics,
          getReactApplicationContext()
        );
      } catch (Exception e) {
        promise.reject(e);
        return;
      }
    }
    // Released by whichever Picasso callback runs, so this thread waits for the load and the
    // wallpaper update to finish.
    CountDownLatch signal = new CountDownLatch(1);

    target = new Target() {
      @Override
      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        try {
          // Below Android N there is no screen selection, and screen is ignored.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int which = WallpaperService.selectScreen(screen);
            // A null crop hint uses the whole bitmap; true allows the wallpaper to be backed up.
            wallpaperManager.setBitmap(bitmap, null, true, which);
          } else {
            wallpaperManager.setBitmap(bitmap);
          }
          promise.resolve(null);
        } catch (Exception e) {
          promise.reject(e);
        } finally {
          signal.countDown();
        }
      }

      @Override
      public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        promise.reject(e);
        signal.countDown();
      }

      @Override
      public void onPrepareLoad(Drawable placeHolderDrawable) { }
    };

    // Picasso's into() must be called on the main thread. The image is scaled to cover the screen
    // size in pixels, for example 1080x2400, and the overflow is cropped.
    activity.runOnUiThread(() -> Picasso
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
  }

  /**
   * Schedules, replaces or cancels the background alarms through
   * WallpaperService.scheduleWallpaperUpdate.
   */
  @ReactMethod
  public void enableBackgroundUpdate(String slug, String screen, String intervalType) {
    WallpaperService.scheduleWallpaperUpdate(
      this.getReactApplicationContext(),
      slug,
      screen,
      intervalType
    );
  }

  @ReactMethod
  public void getDeviceId(Promise promise) {
    promise.resolve(DeviceId.getDeviceId(this.getReactApplicationContext()));
  }
}
