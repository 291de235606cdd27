/*
 * Fans each tracker call out to a fixed list of trackers, so several analytics backends receive
 * the same events. Each overridden method loops over the array in constructor order and passes its
 * arguments on unchanged. An exception from one tracker ends the loop, so later trackers miss that
 * call.
 */
package co.prisator.common.logging;

import android.app.Activity;

import java.util.Map;

public class CompositeTracker extends Tracker {

    /**
     * The varargs array is kept by reference, so an array passed in directly is shared with the
     * caller; an empty list makes every overridden call do nothing.
     */
    private final Tracker[] _trackers;

    public CompositeTracker(Tracker... trackers) {
        _trackers = trackers;
    }

    @Override
    protected String getTrackOnceName() {
        // Returns null, while FlurryTracker returns a name; the composite has no track-once name
        // of its own.
        return null;
    }

    @Override
    public void showMixpanelSurveyIfAvailable(Activity activity) {
        // Survey display is forwarded too, leaving each tracker to act on it or not;
        // FlurryTracker's version is empty.
        for (Tracker tracker : _trackers) {
            tracker.showMixpanelSurveyIfAvailable(activity);
        }
    }

    @Override
    public void track(String event, Map<String, String> properties) {
        for (Tracker tracker : _trackers) {
            tracker.track(event, properties);
        }
    }

    @Override
    public void trackTimedEvent(String event, Map<String, String> properties) {
        for (Tracker tracker : _trackers) {
            tracker.trackTimedEvent(event, properties);
        }
    }

    @Override
    public void endTimedEvent(String event) {
        for (Tracker tracker : _trackers) {
            tracker.endTimedEvent(event);
        }
    }

    @Override
    public void identifyAndTrackWeb(String uniqueID, String event, Map<String, String> properties) {
        for (Tracker tracker : _trackers) {
            tracker.identifyAndTrackWeb(uniqueID, event, properties);
        }
    }

    @Override
    public void identifyTraits(Map<String, String> traits) {
        for (Tracker tracker : _trackers) {
            tracker.identifyTraits(traits);
        }
    }

    @Override
    public void registerSuperProperties(Map<String, String> properties) {
        for (Tracker tracker : _trackers) {
            tracker.registerSuperProperties(properties);
        }
    }

    @Override
    public void registerSuperPropertiesOnce(Map<String, String> properties) {
        for (Tracker tracker : _trackers) {
            tracker.registerSuperPropertiesOnce(properties);
        }
    }

    @Override
    public void identify(String uniqueID) {
        for (Tracker tracker : _trackers) {
            tracker.identify(uniqueID);
        }
    }

    @Override
    public void identifyTraitsOnce(Map<String, String> traits) {
        for (Tracker tracker : _trackers) {
            tracker.identifyTraitsOnce(traits);
        }
    }
}
