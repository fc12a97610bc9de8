package zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.Reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.NITHERYAMSOFT_BitmapUtils;
import zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.services.NewService2;

/**
 * Registered by RegisterReceiver for ACTION_TIME_TICK. Each minute it starts NewService2 again
 * with the last hour and minute, since NewService2 stops itself once it has set an image.
 */
public class RestartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("receiver","time tick");
        Intent service = new Intent(context, NewService2.class);
        service.putExtra("hour", NITHERYAMSOFT_BitmapUtils.getHour());
        service.putExtra("minute", NITHERYAMSOFT_BitmapUtils.getMin());
        context.startService(service);
    }
}
