// Stand-in for the Flurry Analytics SDK (not served here): logs what it is given and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlurryAgent {

    private static final Logger Log = LoggerFactory.getLogger(FlurryAgent.class);

    private static volatile boolean logEnabled;
    /** Start times of the timed events not yet ended, by name. */
    private static final Map<String, Long> timedEvents = new ConcurrentHashMap<String, Long>();

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * The key is only written to the debug log here, and only after setLogEnabled(true); Flurry's
     * own init starts its analytics agent with it.
     */
    public static void init(Context context, String apiKey) {
        log("init with key " + apiKey);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        logEvent(eventName, parameters, false);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        if (timed) {
            timedEvents.put(eventName, System.currentTimeMillis());
        }
        log("event " + eventName + " " + parameters + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventName) {
        Long start = timedEvents.remove(eventName);
        if (start != null) {
            log("event " + eventName + " ended after " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.debug("Flurry stand-in: " + message);
        }
    }
}
