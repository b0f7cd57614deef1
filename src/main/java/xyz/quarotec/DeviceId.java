/*
 * Returns one random identifier per install. It is cached in a static field and stored in private
 * SharedPreferences, so it stays the same across restarts.
 */
package xyz.quarotec;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceId {
    private static String deviceId = null;
    private static final String DEVICE_ID_KEY = "deca-device-id";
    public static final String PLATFORM = "android";

    public static String getDeviceId(Context context) {
        if (DeviceId.deviceId != null) {
            return DeviceId.deviceId;
        }

        SharedPreferences prefs = context.getSharedPreferences(DEVICE_ID_KEY, Context.MODE_PRIVATE);
        DeviceId.deviceId = prefs.getString(DEVICE_ID_KEY, null);

        // On first use a new UUID is saved with apply, which writes in the background. The cached
        // value is returned at once.
        if (DeviceId.deviceId == null) {
            DeviceId.deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(DEVICE_ID_KEY, DeviceId.deviceId);
            editor.apply();
        }

        return DeviceId.deviceId;
    }
}
