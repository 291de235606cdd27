/*
 * Process-wide singleton over the support library's LocalBroadcastManager. Callers use it to
 * register receivers for string actions and to send broadcasts by action name within the app.
 */
package co.prisator.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple wrapper around the LocalBroadcastManager.
 */
public class ModelBroadcastManager {
    private static final Logger Log = LoggerFactory.getLogger(ModelBroadcastManager.class);

    private static ModelBroadcastManager _instance;
    private final LocalBroadcastManager _broadcastManager;

    private ModelBroadcastManager(Context context) {
        _broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * The first caller's context builds the instance; contexts passed on later calls are ignored.
     */
    public static ModelBroadcastManager getInstance(Context context) {
        synchronized (ModelBroadcastManager.class) {
            if (_instance == null) {
                _instance = new ModelBroadcastManager(context);
            }
            return _instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, String... actions) {
        if (receiver == null) {
            // A null receiver is logged with a new Throwable that captures the caller's stack, and
            // it is not registered.
            Log.error("Attempting to register a null broadcast receiver!", new Throwable("Attempting to register a null broadcast receiver!"));
        } else {
            IntentFilter filter = new IntentFilter();
            // One filter holds every action given, so the receiver gets any of them.
            for (String action : actions) {
                filter.addAction(action);
            }
            _broadcastManager.registerReceiver(receiver, filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        _broadcastManager.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        return _broadcastManager.sendBroadcast(intent);
    }

    /**
     * Wraps the action in an otherwise empty intent; returns true if at least one registered
     * receiver matched.
     */
    public boolean sendBroadcast(String action) {
        Intent intent = new Intent(action);
        return _broadcastManager.sendBroadcast(intent);
    }
}
