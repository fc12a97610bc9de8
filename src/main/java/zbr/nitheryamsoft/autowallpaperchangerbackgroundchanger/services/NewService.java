/*
 * Applies, once at creation, the wallpaper image saved for the current minute. onCreate looks for
 * temp/<HH:mm>.jpg named after the clock time and sets it with WallpaperManager if it exists.
 * onStartCommand then stores the requested hour and minute, from the intent or from
 * NITHERYAMSOFT_BitmapUtils, as zero-padded strings. onDestroy starts AccessibilityService.
 */
package zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.NITHERYAMSOFT_BitmapUtils;
import zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.R;
import zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.Reciver.RestartServiceReceiver;

public class NewService extends Service {
   int hour_int, min_int;
    String hour,min;
    Bitmap bm;
    Timer timer = new Timer();
    Handler handler = new Handler();
    RestartServiceReceiver restartServiceReceiver ;
    /**
     * Formats the current time as 24-hour HH:mm, the form the temp image files are named by.
     */
    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("HH:mm");

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Log.e("service","on Start");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("service","on Destroy");
        timer.cancel();
        startService(new Intent(this, AccessibilityService.class));

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("service","on Created");

        // onCreate runs before the first onStartCommand, so hour and min are still unset here; the
        // file is chosen by the clock time t alone, and time is only logged.
        String t = _sdfWatchTime.format(new Date());
        String time= hour +":"+ min;
        String path= Environment.getExternalStorageDirectory().getAbsolutePath()+"/WallpaperChanger/temp/" + t +".jpg";
        Log.e("time/t:-",_sdfWatchTime.format(new Date())+"/"+time);
        try {
            File file =new File(path);
            // If no file matches this minute, no wallpaper is set.
            if(file.exists()){
                Log.e("file","exist");
                 bm=BitmapFactory.decodeFile(path);
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                wallpaperManager.setBitmap(bm);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("service","on start command");
        if(intent!=null){
            // Both extras default to 12 when absent.
            hour_int = intent.getIntExtra("hour", 12);
            min_int = intent.getIntExtra("minute", 12);

        }else {
            hour_int= NITHERYAMSOFT_BitmapUtils.getHour();
            min_int=NITHERYAMSOFT_BitmapUtils.getMin();
        }

        // Zero-pads single digits, e.g. hour 7 and minute 5 become "07" and "05", matching the
        // HH:mm form.
        if (hour_int<10){
            hour="0"+hour_int;
        }else {
            hour=String.valueOf(hour_int);
        }
        if(min_int<10){
            min="0"+min_int;
        }else {
            min=String.valueOf(min_int);

        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate this service
        // until another start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    /**
     * Makes the service foreground with notification id 1334; on API 26 and up the notification
     * needs the channel created below, while earlier versions ignore the channel id.
     */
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
        // The channel is built at IMPORTANCE_HIGH and lowered to IMPORTANCE_NONE before
        // registration, so NONE is the value registered.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }
}
