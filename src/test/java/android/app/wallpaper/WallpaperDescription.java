package android.app.wallpaper;

/**
 * Test-only placeholder: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in
 * its methods, which the sdk 35 framework lacks, so WallpaperManager could not load under the tests.
 */
public final class WallpaperDescription {
}
