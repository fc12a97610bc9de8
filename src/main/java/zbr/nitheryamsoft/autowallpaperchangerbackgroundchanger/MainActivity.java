package zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.services.MultiWallService;
import zbr.nitheryamsoft.autowallpaperchangerbackgroundchanger.services.RegisterReceiver;

/**
 * The launcher's entry. It shows nothing: it starts the minute ticks and the daily rotation,
 * then finishes.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, RegisterReceiver.class));
        startService(new Intent(this, MultiWallService.class));
        finish();
    }
}
