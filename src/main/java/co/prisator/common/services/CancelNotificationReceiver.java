package co.prisator.common.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.a.l;

import org.a.c_2;
import org.a.d_2;

/**
 * Hands the work to CancelNotificationService, which calls completeWakefulIntent when it is done.
 */
public class CancelNotificationReceiver extends l {
    private static final c_2 Log = d_2.a(CancelNotificationReceiver.class);

    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, CancelNotificationService.class));
    }
}
