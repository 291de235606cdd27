/*
 * Tracker that sends plain and timed events to Flurry and writes each event to the local log. The
 * constructor turns on Flurry's own logging and initializes the agent with the given token, so the
 * tracker must be built before events are sent. Identity, trait, super-property and survey calls
 * are empty, and web tracking only logs that it is unsupported.
 */
package co.prisator.common.logging;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlurryTracker extends Tracker {

    private static final Logger Log = LoggerFactory.getLogger(FlurryTracker.class);

    public FlurryTracker(Context context, String flurryToken) {
        FlurryAgent.setLogEnabled(true);
        Log.info("Initializing flurry");
        FlurryAgent.init(context, flurryToken);
    }

    @Override
    protected String getTrackOnceName() {
        // The name this tracker supplies for its track-once handling.
        return "FlurryAnalytics";
    }

    @Override
    public void showMixpanelSurveyIfAvailable(Activity activity) {

    }

    @Override
    public void track(String eventName, Map<String, String> properties) {
        // The buffer only builds the local log line, e.g. {Gif=true} prints as {Gif=true;}; the
        // map itself goes to Flurry unchanged, and a null map logs empty braces.
        StringBuffer buffer = new StringBuffer();
        if (properties != null) {
            for (Map.Entry<String, String> entry : properties.entrySet()){
                buffer.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
        }
        Log.info("Track event " +  eventName + " in flurry with {" + buffer.toString() + "}");
        FlurryAgent.logEvent(eventName, properties);
    }

    @Override
    public void trackTimedEvent(String eventName, Map<String, String> properties) {
        StringBuffer buffer = new StringBuffer();
        if (properties != null) {
            for (Map.Entry<String, String> entry : properties.entrySet()){
                buffer.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
        }
        Log.info("Track event " +  eventName + " in flurry with {" + buffer.toString() + "}");
        // The third argument marks the event as timed; endTimedEvent closes it by the same event
        // name.
        FlurryAgent.logEvent(eventName, properties, true);
    }

    @Override
    public void endTimedEvent(String eventName) {
        FlurryAgent.endTimedEvent(eventName);
    }

    @Override
    public void identifyAndTrackWeb(String uniqueID, String event, Map<String, String> properties) {
        Log.info("Track event WEB " +  event + " in flurry UNSUPPORTED");
    }

    @Override
    public void identifyTraits(Map<String, String> traits) {

    }

    @Override
    public void registerSuperProperties(Map<String, String> properties) {

    }

    @Override
    public void registerSuperPropertiesOnce(Map<String, String> properties) {

    }

    @Override
    public void identify(String uniqueID) {

    }

    @Override
    public void identifyTraitsOnce(Map<String, String> traits) {

    }

}
