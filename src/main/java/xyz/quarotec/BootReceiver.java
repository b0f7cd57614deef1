/*
 * Restores the scheduled wallpaper update after a reboot, because AlarmManager alarms do not
 * survive a restart. On boot it reads the settings that the React Native side saved in
 * AsyncStorage's SQLite database. It then passes their slug, screen and intervalType to
 * WallpaperService.scheduleWallpaperUpdate.
 */
package xyz.quarotec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.reactnativecommunity.asyncstorage.AsyncLocalStorageUtil;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {
  private static final String TAG = "BootReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "onReceive");

    Context ctx = context.getApplicationContext();
    String action = intent.getAction();
    // Any other broadcast that reaches this receiver is ignored.
    if (action.equals("android.intent.action.BOOT_COMPLETED")) {
      // Get existing wallpaper settings from async storage and resubscribe to alarms
      JSONObject wallpaperState = readAsyncLocalStorage(ctx);
      // If the read failed (state is null) or a key is missing, the call throws, the error is only
      // logged, and no alarm is set.
      try {
        WallpaperService.scheduleWallpaperUpdate(
          ctx,
          wallpaperState.getString("slug"),
          wallpaperState.getString("screen"),
          wallpaperState.getString("intervalType")
        );
        Log.d(TAG, "Saved existing wallpaper settings after boot");
      } catch (Exception e) {
        Log.e(TAG, e.toString());
      }
    }
  }

  private JSONObject readAsyncLocalStorage(Context ctx) {
    Log.d(TAG, "Reading wallpaper settings from async storage");

    JSONObject state = null;
    SQLiteDatabase db = ReactDatabaseSupplier.getInstance(ctx).getReadableDatabase();
    try {
      // The stored value is JSON whose state object holds the wallpaper settings.
      final String stateString = AsyncLocalStorageUtil.getItemImpl(db, "deca-storage");
      state = new JSONObject(stateString).getJSONObject("state");
    } catch (Exception e) {
      Log.e(TAG, e.toString());
    }
    db.close();

    return state;
  }
}
