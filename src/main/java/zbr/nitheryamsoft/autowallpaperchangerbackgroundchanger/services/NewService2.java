/*
 * Polls every 20 seconds for an image saved for the current minute and stops itself once one is
 * applied as the wallpaper. Timer ticks are posted through the Handler to the main thread, where
 * temp/<HH:mm>.jpg is checked. Stopping leads to onDestroy, which hands bm, hour_int and min_int
 * to NITHERYAMSOFT_BitmapUtils and starts NewService with the same hour and minute. onTaskRemoved
 * schedules a restart of this service one second later with the same values.
 */
package zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.NITHERYAMSOFT_BitmapUtils;

public class NewService2 extends Service {
    Timer timer = new Timer();
    Handler handler = new Handler();
    Bitmap bm;
    int hour_int,min_int;
    String hour,min;
    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("HH:mm");

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("service","on Destroy");
        // Stops further Timer ticks before the handoff to NewService.
        timer.cancel();

        Intent intent =new Intent(this,NewService.class);
        intent.putExtra("hour",hour_int);
        intent.putExtra("minute",min_int);

        // The same values go to NITHERYAMSOFT_BitmapUtils, whose getHour and getMin onStartCommand
        // uses when it receives a null intent.
        new NITHERYAMSOFT_BitmapUtils(bm, hour_int, min_int);
        startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("service","on Created");

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("timer task","called");
                        String t = _sdfWatchTime.format(new Date());
                        // time, built from the fields set in onStartCommand, is only logged; the
                        // file is chosen by the current clock minute t.
                        String time= hour +":"+ min;
                        String path= Environment.getExternalStorageDirectory().getAbsolutePath()+"/WallpaperChanger/temp/" + t +".jpg";
                        Log.e("time/t:-",_sdfWatchTime.format(new Date())+"/"+time);
                        try {
                            File file =new File(path);
                            // With a 20 s period, each clock minute gets about three checks for
                            // its file.
                            if(file.exists()){
                                bm=BitmapFactory.decodeFile(path);
                                try {
                                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                                    wallpaperManager.setBitmap(bm);
                                    // stopSelf runs only after setBitmap returns; if setBitmap
                                    // throws, the service keeps polling and retries on later
                                    // ticks.
                                    stopSelf();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                        }catch (Exception e){
                        }
                    }
                });
            }
        };
        // First tick 100 ms after creation, then every 20000 ms.
        long milisec=20000;
        timer.schedule(timerTask,100,milisec);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("service","on start command");

        // Extras default to 12; a null intent falls back to the NITHERYAMSOFT_BitmapUtils getters.
        if(intent!=null){
            hour_int = intent.getIntExtra("hour", 12);
            min_int = intent.getIntExtra("minute", 12);
        }else {
            hour_int= NITHERYAMSOFT_BitmapUtils.getHour();
            min_int=NITHERYAMSOFT_BitmapUtils.getMin();
        }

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

        // START_STICKY: after the process is killed, the system recreates the service and calls
        // onStartCommand with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.putExtra("hour", hour_int);
        restartService.putExtra("minute",min_int);
        new NITHERYAMSOFT_BitmapUtils(bm, hour_int, min_int);
        restartService.setPackage(getPackageName());
        // FLAG_ONE_SHOT lets it fire once; the ELAPSED_REALTIME alarm goes off about 1000 ms from
        // now and does not wake the device.
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime() + 1000, restartServicePI);
        super.onTaskRemoved(rootIntent);
    }
}
