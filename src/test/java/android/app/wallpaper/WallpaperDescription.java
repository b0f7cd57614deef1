package android.app.wallpaper;

/** Named by Robolectric 4.18.1's wallpaper shadow and missing from android-all 15: lets WallpaperManager load. */
public class WallpaperDescription {
}
