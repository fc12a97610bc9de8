// Stand-in for the host class android.app.wallpaper.WallpaperDescription, added in Android 16
// (SDK 36). Robolectric's ShadowWallpaperManager names it, android-all 15 lacks it; on the test
// class path only, empty, so that WallpaperManager loads in tests.
package android.app.wallpaper;

public class WallpaperDescription {
}
