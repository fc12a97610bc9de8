package zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger;

/**
 * Keeps the folder and duration of the last rotation, so that MultiWallService can take them back
 * when the system restarts it with a null intent.
 */
public class NITHERYAMSOFT_Utils {
    private static String duration, folder;

    public NITHERYAMSOFT_Utils(String duration, String folder) {
        NITHERYAMSOFT_Utils.duration = duration;
        NITHERYAMSOFT_Utils.folder = folder;
    }

    public static String getDuration() {
        return duration;
    }

    public static String getFolder() {
        return folder;
    }
}
