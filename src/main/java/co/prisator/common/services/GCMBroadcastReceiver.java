/*
 * Receives GCM push broadcasts, logs each push's type and push id, and hands the same intent on to
 * GCMBroadcastService under a wake lock. That service releases the wake lock when it finishes.
 */
package co.prisator.common.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import co.prisator.common.CommonApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final Logger Log = LoggerFactory.getLogger(GCMBroadcastReceiver.class);

    public void onReceive(Context context, Intent intent) {
        CommonApplication.getInstance().initialize();
        // The log line reads, for example, "GCM Received push notification with action nm and push
        // id of 42". Each part is added only when its extra is present.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("GCM Received push notification with action ");
        if (intent.hasExtra("type")) {
            stringBuilder.append(intent.getStringExtra("type"));
        }
        if (intent.hasExtra("i")) {
            stringBuilder.append(" and push id of ");
            stringBuilder.append(intent.getStringExtra("i"));
        }
        Log.info(stringBuilder.toString());
        // The original intent is retargeted at the service, so every push extra reaches it
        // unchanged.
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), GCMBroadcastService.class.getName())));
        // Reports the broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
