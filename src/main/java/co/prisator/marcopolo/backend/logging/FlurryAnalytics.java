/*
 * Sends app events to Flurry through one lazily created shared instance. Static helpers build a
 * string map of event parameters and pass it to private track methods, which drop the event
 * silently unless initialize() has run with the Flurry token. Recording uses a timed event:
 * recordStart() opens "RECORD START" and both recordDone() and recordError() end it, so each start
 * should be followed by one of them. Durations arrive in milliseconds and are sent as whole
 * seconds, rounded up.
 */
package co.prisator.marcopolo.backend.logging;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlurryAnalytics {
    private static final Logger Log = LoggerFactory.getLogger(FlurryAnalytics.class);

    /**
     * Set only by initialize(); until then all tracking and timed-event calls are no-ops.
     */
    private boolean _initialized;
    private static FlurryAnalytics _instance;

    public void initialize(Context applicationContext, String flurryToken) {
        // Turns on Flurry's own logging before init so its startup messages are visible.
        FlurryAgent.setLogEnabled(true);
        Log.info("Initializing flurry");
        FlurryAgent.init(applicationContext, flurryToken);
        _initialized = true;
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized FlurryAnalytics getInstance() {
        if (_instance == null) {
            _instance = new FlurryAnalytics();
        }
        return _instance;
    }

    public static void appOpen() {
        getInstance().track("APP OPEN");
    }
    public static void appOpenFromReply() { getInstance().track("APP OPEN FROM REPLY"); }

    public static void recordStart(String videoEffect, String audioEffect, boolean isReply, boolean isGif) {
        Map<String, String> params = new HashMap<>();
        params.put("VideoEffect", videoEffect);
        params.put("AudioEffect", audioEffect);
        params.put("Reply", Boolean.toString(isReply));
        params.put("Gif", Boolean.toString(isGif));
        // Opened as a timed event; Flurry measures its length until endTimedEvent("RECORD START")
        // in recordDone() or recordError().
        getInstance().trackTimedEvent("RECORD START", params);
    }

    public static void crashDetected(boolean isANR) {
        Map<String, String> params = new HashMap<>();
        params.put("ANR", Boolean.toString(isANR));
        getInstance().track("CRASH DETECTED", params);
    }

    public static void recordDone(String videoEffect, String audioEffect, boolean isReply, boolean isGif, long duration) {
        Map<String, String> params = new HashMap<>();
        params.put("VideoEffect", videoEffect);
        params.put("AudioEffect", audioEffect);
        params.put("Reply", Boolean.toString(isReply));
        params.put("Gif", Boolean.toString(isGif));
        // For example, a duration of 1500 ms is sent as "2", and 0 ms as "0".
        params.put("Duration", toSeconds(duration));
        getInstance().track("RECORD DONE", params);
        // The done event is logged before the timed start event is closed.
        getInstance().endTimedEvent("RECORD START");
    }

    public static void recordError(boolean isReply, boolean isGif) {
        Map<String, String> params = new HashMap<>();
        params.put("Reply", Boolean.toString(isReply));
        params.put("Gif", Boolean.toString(isGif));
        getInstance().track("RECORD ERROR", params);
        getInstance().endTimedEvent("RECORD START");
    }

    public static void playbackError() {
        getInstance().track("PLAYBACK ERROR");
    }

    public static void videoSave(String videoEffect, String audioEffect, boolean isGif, long duration) {
        Map<String, String> params = new HashMap<>();
        params.put("VideoEffect", videoEffect);
        params.put("AudioEffect", audioEffect);
        params.put("Gif", Boolean.toString(isGif));
        params.put("Duration", toSeconds(duration));
        getInstance().track("VIDEO SAVE", params);
    }

    public static void videoShare(String app, String videoEffect, String audioEffect, boolean isGif, long duration) {
        Map<String, String> params = new HashMap<>();
        params.put("App", app);
        params.put("VideoEffect", videoEffect);
        params.put("AudioEffect", audioEffect);
        params.put("Gif", Boolean.toString(isGif));
        params.put("Duration", toSeconds(duration));
        getInstance().track("VIDEO SHARE", params);
    }

    public static void videoSend(String videoEffect, String audioEffect, boolean isReply, boolean isGif, long duration) {
        Map<String, String> params = new HashMap<>();
        params.put("VideoEffect", videoEffect);
        params.put("AudioEffect", audioEffect);
        params.put("Reply", Boolean.toString(isReply));
        params.put("Gif", Boolean.toString(isGif));
        params.put("Duration", toSeconds(duration));
        getInstance().track("VIDEO SEND", params);
    }

    public static void videoResend(boolean isReply, boolean isGif, long duration) {
        Map<String, String> params = new HashMap<>();
        params.put("Reply", Boolean.toString(isReply));
        params.put("Gif", Boolean.toString(isGif));
        params.put("Duration", toSeconds(duration));
        getInstance().track("VIDEO RESEND", params);
    }

    private void track(String eventName) {
        if (_initialized) {
            Log.info("Track event " + eventName + " in flurry");
            FlurryAgent.logEvent(eventName);
        }
    }

    private void track(String eventName, Map<String, String> params) {
        if (_initialized) {
            // The joined "key=value;" string is built only for the local log line; HashMap gives
            // no fixed key order, so parameter order in the log can vary.
            StringBuffer stringBuffer = new StringBuffer();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                stringBuffer.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
            Log.info("Track event " + eventName + " in flurry with {" + stringBuffer.toString() + "}");
            FlurryAgent.logEvent(eventName, params);
        }
    }

    private void trackTimedEvent(String eventName, Map<String, String> params) {
        if (_initialized) {
            StringBuffer stringBuffer = new StringBuffer();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                stringBuffer.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
            Log.info("Track event " + eventName + " in flurry with {" + stringBuffer.toString() + "}");
            // The third argument marks the event as timed, so Flurry waits for endTimedEvent with
            // the same name.
            FlurryAgent.logEvent(eventName, params, true);
        }
    }

    private void endTimedEvent(String eventName) {
        if (_initialized) {
            FlurryAgent.endTimedEvent(eventName);
        }
    }

    private static String toSeconds(long time) {
        // Divides by 1000.0 to keep fractions, then rounds up: 1001 ms gives 1.001 and becomes 1
        // second, 1000 ms stays 1 second. The int cast caps very large values.
        return Integer.toString((int)Math.ceil(time / 1000.0));
    }

}
