/*
 * Robolectric tests that drive the launcher activity and each service from its start, checking
 * which service each one starts next, which image becomes the system wallpaper, and what a removed
 * task schedules. Images and data.txt are written under the WallpaperChanger folder of external
 * storage, and the wallpaper is read back from the WallpaperManager shadow. Services keeping their
 * own Timer run on real time through letTheFirstCheckRun, while MultiWallService gets a
 * ManualTimer before creation so each tick runs on demand. assertStarted takes the next entry from
 * the application's queue of started services, so starts are checked in the order they happened.
 */
package zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.NITHERYAMSOFT_BitmapUtils;
import zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.R;

/** Each of the app's jobs from its start; images are told apart by their width. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The data, temp and Multiwall folders the services read are all placed under this folder.
     */
    private final File root = new File(Environment.getExternalStorageDirectory(), "WallpaperChanger");

    @Test
    public void launcherStartsTheServicesAndTheIconLoads() throws Exception {
        // The launch intent comes from the manifest, so the test follows whichever activity is the
        // launcher rather than naming it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through creation, and the activity finishes inside onCreate.
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();

        // RegisterReceiver must come off the queue before MultiWallService, matching the order of
        // the two starts.
        assertStarted(RegisterReceiver.class);
        assertStarted(MultiWallService.class);
        assertTrue(activity.isFinishing());
        assertEquals(R.mipmap.ic_launcher, app.getApplicationInfo().icon);
        assertNotNull(app.getDrawable(app.getApplicationInfo().icon));
    }

    @Test
    public void registerReceiverGoesForegroundAndEachTickRestartsNewService2() {
        // Only create is run, so the foreground notification must be posted during creation.
        RegisterReceiver service = Robolectric.buildService(RegisterReceiver.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("my_service_channelid", notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());

        // The constructor stores 7 and 5 in static fields and ignores the bitmap, so null is
        // enough here.
        new NITHERYAMSOFT_BitmapUtils(null, 7, 5);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The tick reaches the receiver RegisterReceiver registered only once the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = assertStarted(NewService2.class);
        assertEquals(7, started.getIntExtra("hour", -1));
        assertEquals(5, started.getIntExtra("minute", -1));
    }

    @Test
    public void newService2SetsThisMinutesImageStopsAndHandsOn() throws Exception {
        ServiceController<NewService2> nothingYet = startNewService2(8, 30);
        letTheFirstCheckRun();
        // Cancelling stops this instance from still checking once the second half writes an image
        // for this minute.
        nothingYet.get().timer.cancel();
        assertNull(wallpaper());
        assertFalse(shadowOf(nothingYet.get()).isStoppedBySelf());

        imageForThisMinute(4);
        ServiceController<NewService2> controller = startNewService2(8, 30);
        // The service's Timer runs on its own thread, so the check is repeated for up to five
        // seconds until a wallpaper appears.
        for (long end = System.currentTimeMillis() + 5000; wallpaper() == null && System.currentTimeMillis() < end; ) {
            letTheFirstCheckRun();
        }
        assertEquals(4, wallpaper().getWidth());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // Destroying cancels the Timer and hands the same hour and minute on to NewService.
        controller.destroy();
        assertCancelled(controller.get().timer);
        Intent next = assertStarted(NewService.class);
        assertEquals(8, next.getIntExtra("hour", -1));
        assertEquals(30, next.getIntExtra("minute", -1));
    }

    @Test
    public void newServiceSetsThisMinutesImageAtCreationAndRestartsFromTheKeptTime() throws Exception {
        imageForThisMinute(5);
        // No start command is sent, so the image for this minute is set during creation alone.
        NewService service = Robolectric.buildService(NewService.class,
                new Intent().putExtra("hour", 10).putExtra("minute", 15)).create().get();
        assertEquals(5, wallpaper().getWidth());

        new NITHERYAMSOFT_BitmapUtils(null, 9, 7);
        // A null intent makes the service take the kept time and pad it to two digits, 9 and 7
        // becoming "09" and "07".
        service.onStartCommand(null, 0, 1);
        assertEquals("09", service.hour);
        assertEquals("07", service.min);
    }

    @Test
    public void destroyedNewServiceStartsRegisterReceiverAgain() {
        // Destroying NewService cancels its Timer and starts AccessibilityService, whose start
        // command starts RegisterReceiver.
        assertCancelled(Robolectric.buildService(NewService.class).create().destroy().get().timer);
        Intent keepAlive = assertStarted(AccessibilityService.class);

        Robolectric.buildService(AccessibilityService.class, keepAlive).create().startCommand(0, 1);
        assertStarted(RegisterReceiver.class);
    }

    @Test
    public void multiWallRotatesTodaysFolderOnePerPeriodOfDataTxt() throws Exception {
        // Both lines name trip; the asserted one-minute period matches the later line, 00:01, not
        // 00:05.
        write(new File(root, "data/data.txt"), "trip 00:05\ntrip 00:01\n");
        File multiwall = new File(root, "Multiwall");
        // Today's folder is the name from data.txt, an underscore and dd_MM_yy.
        String today = new SimpleDateFormat("dd_MM_yy").format(new Date());
        for (int width = 1; width <= 3; width++) {
            image(new File(multiwall, "trip_" + today + "/" + width + ".jpg"), width);
        }
        // An image in a folder of another date must never be shown; width 9 would reveal it.
        image(new File(multiwall, "trip_01_01_20/9.jpg"), 9);

        ManualTimer timer = new ManualTimer();
        ServiceController<MultiWallService> controller = createMultiWallService(timer);
        assertEquals(60_000, timer.period);
        List<Integer> shown = new ArrayList<>();
        for (int tick = 0; tick < 4; tick++) {
            shown.add(tickAndRead(timer).getWidth());
        }
        // Three ticks show each of today's three images once, in whatever order, and the fourth
        // wraps back to the first.
        assertEquals(Set.of(1, 2, 3), new HashSet<>(shown.subList(0, 3)));
        assertEquals(shown.get(0), shown.get(3));

        controller.destroy();
        assertCancelled(timer);
    }

    @Test
    public void multiWallChangesNothingWithoutDataTxtOrTodaysFolder() throws Exception {
        File todaysFolder = new File(root, "Multiwall/trip_" + new SimpleDateFormat("dd_MM_yy").format(new Date()));
        image(new File(todaysFolder, "1.jpg"), 1);
        // Without data.txt the service keeps its real Timer, so the first check is awaited and the
        // Timer then cancelled.
        MultiWallService noData = Robolectric.buildService(MultiWallService.class).create().get();
        letTheFirstCheckRun();
        noData.timer.cancel();
        assertNull(wallpaper());

        write(new File(root, "data/data.txt"), "trip 00:01\n");
        // data.txt now exists, but no folder carries today's date.
        assertTrue(todaysFolder.renameTo(new File(root, "Multiwall/trip_01_01_20")));
        ManualTimer timer = new ManualTimer();
        createMultiWallService(timer);
        assertNull(tickAndRead(timer));
    }

    @Test
    public void taskRemovedSchedulesARestartThatKeepsItsExtras() {
        MultiWallService multiWall = Robolectric.buildService(MultiWallService.class,
                new Intent().putExtra("folder", "trip").putExtra("duration", "00:01"))
                .create().startCommand(0, 1).get();
        // Removing the task schedules an alarm whose intent restarts MultiWallService with the
        // same extras.
        Intent again = restartAfterTaskRemoved(multiWall);
        assertEquals("trip", again.getStringExtra("folder"));
        assertEquals("00:01", again.getStringExtra("duration"));
        MultiWallService restartedMultiWall = Robolectric.buildService(MultiWallService.class).create().get();
        // The new instance has no extras, so folder and duration must come from what the earlier
        // start kept.
        restartedMultiWall.onStartCommand(null, 0, 1);
        assertEquals("trip", restartedMultiWall.folder);
        assertEquals("00:01", restartedMultiWall.duration);

        NewService2 newService2 = startNewService2(6, 45).get();
        // The Timer is cancelled so this instance stops checking for images during the rest of the
        // test.
        newService2.timer.cancel();
        again = restartAfterTaskRemoved(newService2);
        assertEquals(6, again.getIntExtra("hour", -1));
        assertEquals(45, again.getIntExtra("minute", -1));
        NewService2 restartedNewService2 = Robolectric.buildService(NewService2.class).create().get();
        restartedNewService2.timer.cancel();
        // The kept 6 and 45 come back padded to two digits.
        restartedNewService2.onStartCommand(null, 0, 1);
        assertEquals("06", restartedNewService2.hour);
        assertEquals("45", restartedNewService2.min);
    }

    /** Stands in for the clock alone: it keeps the task so that a test runs each tick at once. */
    static class ManualTimer extends Timer {
        /**
         * Holds the last task given to the three-argument schedule; the tick is run by calling it
         * directly.
         */
        TimerTask task;
        long period;

        ManualTimer() {
            // A daemon Timer thread cannot keep the test JVM running.
            super(true);
        }

        /**
         * Only this overload is replaced; schedule(task, delay) in assertCancelled still reaches
         * Timer and throws once cancelled.
         */
        @Override
        public void schedule(TimerTask task, long delay, long period) {
            this.task = task;
            this.period = period;
        }
    }

    private ServiceController<MultiWallService> createMultiWallService(ManualTimer timer) {
        ServiceController<MultiWallService> controller = Robolectric.buildService(MultiWallService.class);
        // The field is set before create because creation schedules the task on it.
        controller.get().timer = timer;
        return controller.create();
    }

    private Bitmap tickAndRead(ManualTimer timer) {
        // The task runs on the test thread, and idling then runs whatever it posted to the main
        // looper.
        timer.task.run();
        shadowOf(Looper.getMainLooper()).idle();
        return wallpaper();
    }

    private ServiceController<NewService2> startNewService2(int hour, int minute) {
        return Robolectric.buildService(NewService2.class,
                new Intent().putExtra("hour", hour).putExtra("minute", minute)).create().startCommand(0, 1);
    }

    private Intent restartAfterTaskRemoved(Service service) {
        // A null removed-task intent is passed; only the scheduled alarm is checked.
        service.onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The alarm must be due exactly one second after the current elapsed realtime, so the
        // clock may not move between scheduling and this check.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());
        // The saved intent is the one the alarm's PendingIntent would start.
        Intent again = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(service.getClass().getName(), again.getComponent().getClassName());
        return again;
    }

    /** Only a cancelled Timer refuses a new task. */
    private static void assertCancelled(Timer timer) {
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    private Intent assertStarted(Class<? extends Service> service) {
        // Each call takes one entry off the queue, so two calls for the same class check two
        // starts.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        return started;
    }

    /** A service's own Timer first runs 100 ms after creation, on its thread, and posts to the main looper. */
    private static void letTheFirstCheckRun() throws InterruptedException {
        // 300 ms leaves margin over the Timer's 100 ms first delay.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap wallpaper() {
        // Null means no system wallpaper was set.
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    /** The image for this minute and the next, so that a minute turning during the test changes nothing. */
    private void imageForThisMinute(int width) throws IOException {
        SimpleDateFormat watchTime = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        // At 08:59 this writes temp/08:59.jpg and temp/09:00.jpg, the HH:mm names the services
        // look up.
        image(new File(root, "temp/" + watchTime.format(new Date(now)) + ".jpg"), width);
        image(new File(root, "temp/" + watchTime.format(new Date(now + 60_000)) + ".jpg"), width);
    }

    private static void image(File file, int width) throws IOException {
        file.getParentFile().mkdirs();
        // Each image is one pixel high, and its width is the value the tests compare.
        ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    private static void write(File file, String text) throws IOException {
        // The parent folders are created first because FileWriter does not create them.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
