/*
 * Cycles the wallpaper through images kept in dated subfolders on external storage. onCreate first
 * calls readData, which takes the timer period from the last line of data.txt through convert,
 * then starts a Timer whose ticks move onto the main thread through the Handler. Each tick builds
 * today's dd_MM_yy string, scans the Multiwall folder for entries whose names contain it, and
 * shows the next image from each match, with imageIndex carried between ticks. onStartCommand and
 * onTaskRemoved pass folder and duration between intents, NITHERYAMSOFT_Utils and a delayed
 * restart alarm.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.NITHERYAMSOFT_Utils;

public class MultiWallService extends Service {
    /**
     * folder is set by readData, by the start intent, and again on every tick, where today's date
     * string replaces it; duration holds the HH:mm text that convert parses.
     */
    String duration, folder;
    Timer timer = new Timer();
    Handler handler = new Handler();
    Bitmap bitmap;
    /**
     * Position in a matched folder's listing; the same counter serves every matching folder in a
     * tick and is kept across ticks.
     */
    int imageIndex=0;
    /**
     * Timer period in milliseconds, set by readData before scheduling; it stays 0 if data.txt
     * yields no line.
     */
    long milisec;
    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("HH:mm");

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("service","on Destroy");
        // Cancelling the Timer stops further ticks, but a Runnable already posted to the Handler
        // can still run.
        timer.cancel();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("service","on Created");
        // readData must come before timer.schedule, since the period is read from milisec once at
        // scheduling time; later changes to duration do not reschedule.
        readData();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread; posting to the Handler, created on the
                // main thread with the service, moves decoding and setBitmap onto the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final Date currentTime = Calendar.getInstance().getTime();
                        // Day, month and two-digit year joined by underscores, so a folder matches
                        // only if its name embeds that text.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yy");
                        String currentDateandTime = sdf.format(currentTime);
                        folder=currentDateandTime;
                        String path= Environment.getExternalStorageDirectory().getAbsolutePath()+"/WallpaperChanger/Multiwall/";

                        try {
                            File multi = new File(path);
                            if (multi.exists()) {
                                // listFiles returns null if the path exists but is not a readable
                                // directory; the resulting NullPointerException lands in the outer
                                // catch and the tick does nothing.
                                File flist[] = multi.listFiles();
                                for (int i = 0; i < flist.length; i++)
                                {
                                    String name = flist[i].getName();
                                    Log.e("name/date",name+"/"+folder);
                                    // contains, not equals: any entry whose name includes today's
                                    // string matches, and every match in the same tick advances
                                    // imageIndex.
                                    if(name.contains(folder)){
                                        Log.e("folder","available");

                                        File multi_select = new File(path+name);
                                        if (multi_select.isDirectory()) {
                                            // Images are taken in listFiles order, which File does
                                            // not promise to sort.
                                            File mlist[] = multi_select.listFiles();

                                            // imageIndex survives between ticks. It advances even
                                            // when setBitmap fails, so the next tick moves on from
                                            // a file that can't be shown.
                                            if(imageIndex < mlist.length){
                                                // With three files, ticks show indices 0, 1 and 2;
                                                // the fourth tick finds imageIndex 3, resets it,
                                                // shows index 0 and leaves imageIndex at 1.
                                                bitmap=BitmapFactory.decodeFile(mlist[imageIndex].getAbsolutePath());
                                                imageIndex++;
                                                try {
                                                    WallpaperManager.getInstance(getApplicationContext()).setBitmap(bitmap);

                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }else {
                                                // past the last image: start over with the first one
                                                imageIndex=0;
                                                // The length check keeps an empty folder from
                                                // reading mlist[0]; imageIndex then stays 0.
                                                if (mlist.length > 0) {
                                                    bitmap=BitmapFactory.decodeFile(mlist[imageIndex].getAbsolutePath());
                                                    imageIndex++;
                                                    try {
                                                        WallpaperManager.getInstance(getApplicationContext()).setBitmap(bitmap);

                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }

                            } else {
                                Log.e("folder","unavailable");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                });
            }
        };
        try {
            // First tick 100 ms after creation, then every milisec ms; a period of 0 or less makes
            // schedule throw IllegalArgumentException, caught here, and no ticks run.
            timer.schedule(timerTask, 100, milisec);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("service","on start command");

        // When the intent is null, folder and duration fall back to the NITHERYAMSOFT_Utils
        // getters.
        if(intent!=null){
            folder = intent.getStringExtra("folder");
            duration = intent.getStringExtra("duration");
            Log.e("folder/duration", folder + "/" + duration);
        }else {
            folder= NITHERYAMSOFT_Utils.getFolder();
            duration=NITHERYAMSOFT_Utils.getDuration();
        }
        // START_REDELIVER_INTENT asks the system, after killing the service, to recreate it and
        // deliver the last intent again with its extras.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Restarts this same service: the values go into the intent extras and are also passed to
        // a new NITHERYAMSOFT_Utils, the class whose getters the null-intent branch of
        // onStartCommand reads.
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.putExtra("folder", folder);
        restartService.putExtra("duration",duration);
        new NITHERYAMSOFT_Utils(duration,folder);
        restartService.setPackage(getPackageName());
        // FLAG_ONE_SHOT lets the PendingIntent fire once; the ELAPSED_REALTIME alarm goes off
        // about 1000 ms from now and does not wake the device.
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime() + 1000, restartServicePI);
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Parses "HH:mm" into milliseconds, e.g. "01:30" gives 3,600,000 + 1,800,000 = 5,400,000. Text
     * without a colon throws ArrayIndexOutOfBoundsException and non-digits throw
     * NumberFormatException; readData catches neither, so they propagate out of onCreate.
     */
    public long convert(String time){
        String arr[]=time.split(":");
        int hour=Integer.parseInt(arr[0]);
        int minute=Integer.parseInt(arr[1]);
        long milli=hour*60*60*1000;
        milli=milli + minute*60*1000;
        Log.e("mili",""+milli);
        return milli;
    }

    /**
     * Splits each line on a single space, and each line overwrites folder, duration and milisec. A
     * missing file raises an IOException that is logged, leaving milisec at 0.
     */
    public void readData(){
        File sdcard = Environment.getExternalStorageDirectory();
        //Get the text file
        File file = new File(sdcard,"/WallpaperChanger/data/data.txt");

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            // each line is "<folder> <HH:mm>"; the last line wins
            while ((line = br.readLine()) != null) {
                String arr[] = line.split(" ");
                folder = arr[0];
                duration = arr[1];
                milisec=convert(duration);
            }
            br.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
