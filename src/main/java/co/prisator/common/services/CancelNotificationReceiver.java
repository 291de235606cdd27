/*
 * Forwards any broadcast it receives to CancelNotificationService under a wake lock, sending a
 * fresh explicit intent rather than the incoming one.
 */
package co.prisator.common.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelNotificationReceiver extends WakefulBroadcastReceiver {
    private static final Logger Log = LoggerFactory.getLogger(CancelNotificationReceiver.class);

    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, CancelNotificationService.class));
    }
}
