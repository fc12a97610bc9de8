package zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger;

import android.graphics.Bitmap;

/**
 * Keeps the hour and minute of the last scheduled wallpaper, so that a service which the system
 * restarts with a null intent, and RestartServiceReceiver on each tick, can take them back.
 */
public class NITHERYAMSOFT_BitmapUtils {
    private static int hour, min;

    public NITHERYAMSOFT_BitmapUtils(Bitmap bm, int hour, int min) {
        NITHERYAMSOFT_BitmapUtils.hour = hour;
        NITHERYAMSOFT_BitmapUtils.min = min;
    }

    public static int getHour() {
        return hour;
    }

    public static int getMin() {
        return min;
    }
}
