/*
 * Receives the update alarm that WallpaperService.scheduleWallpaperUpdate sets, and forwards its
 * action and extras (slug and screen) to WallpaperService.
 */
package xyz.quarotec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
  private static final String TAG = "AlarmReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "onReceive");

    Context ctx = context.getApplicationContext();
    Intent serviceIntent = new Intent(ctx, WallpaperService.class);
    serviceIntent.setAction(intent.getAction());
    serviceIntent.putExtras(intent.getExtras());

    // From API 26 a background start must use startForegroundService, and the service must then
    // call startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ctx.startForegroundService(serviceIntent);
    } else {
      ctx.startService(serviceIntent);
    }
  }
}
