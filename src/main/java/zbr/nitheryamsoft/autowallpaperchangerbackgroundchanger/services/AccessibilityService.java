package zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by NewService when it is destroyed. It starts RegisterReceiver again, so that the
 * minute ticks keep restarting NewService2.
 */
public class AccessibilityService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("service","on start command");
        startService(new Intent(this, RegisterReceiver.class));
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
