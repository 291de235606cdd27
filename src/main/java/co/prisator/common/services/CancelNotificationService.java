/*
 * Cancels the single new-notification status bar entry when CancelNotificationReceiver starts this
 * service, then releases the wake lock that receiver took.
 */
package co.prisator.common.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import co.prisator.common.CommonApplication;
import co.prisator.common.notifications.StatusBarNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelNotificationService extends IntentService {
    private static final Logger Log = LoggerFactory.getLogger(CancelNotificationService.class);

    public CancelNotificationService() {
        super("CancelNotificationService");
    }

    protected void onHandleIntent(Intent intent) {
        // The application is initialized before the notification manager is used.
        CommonApplication.getInstance().initialize();
        ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(StatusBarNotification.NEW_NOTIFICATION_SINGLE_ID);
        // Must stay the last step: it releases the receiver's wake lock, after which the device
        // may sleep.
        CancelNotificationReceiver.completeWakefulIntent(intent);
    }
}
