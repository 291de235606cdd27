/*
 * Tracks the device's battery charge as a percentage. It registers itself for the system
 * battery-changed broadcast when constructed and updates the stored level each time that broadcast
 * arrives.
 */
package co.prisator.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatteryManager extends BroadcastReceiver {

    private static final Logger Log = LoggerFactory.getLogger(VersionManager.class);

    private Context _context;

    private float _batteryLevel;

    public BatteryManager(Context context) {
        _context = context;
        register(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int rawlevel = intent.getIntExtra("level", -1);
        int scale = intent.getIntExtra("scale", -1);

        // Skips intents that lack either extra (both default to -1) and keeps the previous level;
        // a level of 150 on a scale of 200 gives 75.0.
        if (rawlevel >= 0 && scale > 0) {
            _batteryLevel = (rawlevel * 100) / (float)scale;
        }

        Log.trace("Battery level: " + _batteryLevel);
    }

    private void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(this, filter);
    }
}
