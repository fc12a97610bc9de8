/*
 * Keeps a RestartServiceReceiver registered for the system's once-a-minute time tick while this
 * service lives. onCreate first makes the service foreground with a minimal notification and then
 * registers the receiver, and onDestroy unregisters that same instance. The service cannot be
 * bound, and it asks to be recreated if killed.
 */
package zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.R;
import zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.Reciver.RestartServiceReceiver;

public class RegisterReceiver extends Service {
    /**
     * Kept in a field so onDestroy can unregister the exact instance onCreate registered;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    RestartServiceReceiver restartServiceReceiver;
    IntentFilter mTime;
    int selectedHour;
    int selectedMinute;
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onDestroy() {
        Log.e("unregister","receiver");
        unregisterReceiver(restartServiceReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("registered","receiver");
        // Goes foreground, with id 1334 and the channel below, before registering, so the service
        // holding the registration runs as a foreground service.
        runAsForeground();
        restartServiceReceiver=new RestartServiceReceiver();
        // ACTION_TIME_TICK is sent once a minute and reaches only receivers registered in code, so
        // the registration lasts only as long as this service.
        mTime= new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(restartServiceReceiver,mTime);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY: if killed, the service is recreated, and onCreate registers a fresh
        // receiver.
        return Service.START_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    private void runAsForeground(){
        NotificationManager notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String NOTIFICATION_CHANNEL_ID="";
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NOTIFICATION_CHANNEL_ID=createNotificationChannel(notificationManager);
        }


        Notification notification=new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        startForeground(1334,notification);
    }
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager){
        String channelId="my_service_channelid";
        String channelName = "My Foreground Service";
        NotificationChannel notificationChannel=new NotificationChannel(channelId,channelName,NotificationManager.IMPORTANCE_HIGH);
        // Registered at the lowered IMPORTANCE_NONE with private lockscreen visibility; the id is
        // returned for the notification builder.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }
}
