/*
 * Tracker that discards everything: every tracking, identity, trait and super-property method has
 * an empty body, so it can be passed wherever a Tracker is expected without sending anything. The
 * inherited trackOnce and identifyAndTrackWebOnce still read and set their preference flags, even
 * though the calls they then reach do nothing.
 */
package co.prisator.common.logging;

import android.app.Activity;

import java.util.Map;

public class NullTracker extends Tracker {

    public NullTracker() {}

    @Override
    protected String getTrackOnceName() {
        return "";
    }

    @Override
    public void showMixpanelSurveyIfAvailable(Activity activity) {}

    @Override
    public void track(String eventName, Map<String,String> properties) {}

    @Override
    public void trackTimedEvent(String eventName, Map<String,String> properties) {

    }

    @Override
    public void endTimedEvent(String eventName) {

    }

    @Override
    public void identify(String userID) {

    }

    @Override
    public void identifyTraits(Map<String,String> properties) {

    }

    @Override
    public void identifyTraitsOnce(Map<String,String> properties) {

    }

    @Override
    public void identifyAndTrackWeb(String userID, String eventName, Map<String,String> properties) {

    }

    @Override
    public void registerSuperProperties(Map<String,String> properties) {

    }

    @Override
    public void registerSuperPropertiesOnce(Map<String,String> properties) {

    }

}
