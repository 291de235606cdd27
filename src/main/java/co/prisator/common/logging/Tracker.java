/*
 * Abstract analytics interface whose subclasses do the actual sending. Convenience overloads wrap
 * one name and value into a new HashMap and hand it to the matching abstract map method, so
 * subclasses only implement the map forms. The once-only methods keep a boolean per event in the
 * shared Preferences store, under a key that starts with the subclass's getTrackOnceName prefix.
 */
package co.prisator.common.logging;

import android.app.Activity;

import co.prisator.common.utils.Preferences;

import java.util.HashMap;
import java.util.Map;

public abstract class Tracker {

    protected abstract String getTrackOnceName();

    public abstract void showMixpanelSurveyIfAvailable(Activity activity);

    public void track(String name) {
        track(name, null);
    }

    public abstract void track(String name, Map<String,String> properties);

    public void track(String name, String propertyName, String propertyValue) {
        Map<String,String> map = new HashMap<String,String>();
        map.put(propertyName, propertyValue);
        track(name, map);
    }

    public abstract void trackTimedEvent(String name, Map<String,String> properties);

    public abstract void endTimedEvent(String name);

    public abstract void identify(String userID);

    public abstract void identifyTraits(Map<String,String> properties);

    public abstract void identifyTraitsOnce(Map<String,String> properties);

    public void trackOnce(String name) {
        trackOnce(name, null);
    }

    /**
     * The flag is keyed on the event name only and is set before track runs. Later calls with
     * different properties are dropped, and if track fails the event is not tried again. Example:
     * with prefix "Analytics" and name "Signup", the key is "Analytics-trackOnce-Signup".
     */
    public void trackOnce(String name, Map<String,String> properties) {
        Preferences prefs = Preferences.getInstance();
        String key = getTrackOnceName() + "-trackOnce-" + name;
        if (!prefs.getBoolean(key)) {
            prefs.setBoolean(key, true);
            track(name, properties);
        }
    }

    public void identifyAndTrackWebOnce(String userID, String eventName) {
        identifyAndTrackWebOnce(userID, eventName, null);
    }

    /**
     * Uses a separate "-trackWebOnce-" key, so it does not share a flag with trackOnce for the
     * same name. The key leaves out userID, so once the event has been sent for one user, the same
     * event for another user on this device is skipped.
     */
    public void identifyAndTrackWebOnce(String userID, String eventName, Map<String,String> properties) {
        Preferences prefs = Preferences.getInstance();
        String key = getTrackOnceName() + "-trackWebOnce-" + eventName;
        if (!prefs.getBoolean(key)) {
            prefs.setBoolean(key, true);
            identifyAndTrackWeb(userID, eventName, properties);
        }
    }

    public abstract void identifyAndTrackWeb(String userID, String eventName, Map<String,String> properties);

    public void identifyTrait(String propertyName, String propertyValue) {
        Map<String,String> map = new HashMap<String,String>();
        map.put(propertyName, propertyValue);
        identifyTraits(map);
    }

    public void identifyTraitOnce(String propertyName, String propertyValue) {
        Map<String,String> map = new HashMap<String,String>();
        map.put(propertyName, propertyValue);
        identifyTraitsOnce(map);
    }

    public abstract void registerSuperProperties(Map<String,String> properties);

    public abstract void registerSuperPropertiesOnce(Map<String,String> properties);

    public void registerSuperProperty(String propertyName, String propertyValue) {
        Map<String,String> map = new HashMap<String,String>();
        map.put(propertyName, propertyValue);
        registerSuperProperties(map);
    }

    public void registerSuperPropertyOnce(String propertyName, String propertyValue) {
        Map<String,String> map = new HashMap<String,String>();
        map.put(propertyName, propertyValue);
        registerSuperPropertiesOnce(map);
    }
}
