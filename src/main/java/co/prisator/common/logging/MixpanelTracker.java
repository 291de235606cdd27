/*
 * Sends analytics events, user identity, people properties and super properties to three Mixpanel
 * project instances, one for each token given to the constructor. Ordinary tracking and identity
 * go to the main instance, and the web identify-and-track pair goes to the second. Super
 * properties are copied to all three. Property maps are turned into JSON by AnalyticsUtils before
 * each call, and each tracked event and people update is flushed right away. People-profile calls
 * run only when one shared check allows them.
 */
package co.prisator.common.logging;

import android.app.Activity;
import android.content.Context;

import co.prisator.common.CommonApplication;
import co.prisator.common.utils.AnalyticsUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

public class MixpanelTracker extends Tracker {
    private static final Logger Log = LoggerFactory.getLogger(MixpanelTracker.class);
    private MixpanelAPI _mixpanel;
    private MixpanelAPI _mixpanelWeb;
    private MixpanelAPI _mixpanelTransmission;
    private final boolean _logPeopleProperties;

    /**
     * True when the constructor flag is set or when the build is not a release build, so people
     * calls run in debug builds even with the flag off. Survey display, trait setting and people
     * identify all go through this check.
     */
    private boolean isLoggingPeopleProperties() {
        return _logPeopleProperties || !CommonApplication.getEnvironment().isReleaseBuild();
    }

    /**
     * Prefix of the preference keys that the base class uses for once-only events; for example,
     * trackOnce("Signup") uses the key "Analytics-trackOnce-Signup".
     */
    protected String getTrackOnceName() {
        return "Analytics";
    }

    /**
     * MixpanelAPI.getInstance keys instances by token, so each token gets its own project instance
     * with its own distinct ID and super properties.
     */
    public MixpanelTracker(Context context, String mixpanelToken, String mixpanelWebToken, String mixpanelTransmissionToken, boolean logPeopleProperties) {
        _mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
        _mixpanelWeb = MixpanelAPI.getInstance(context, mixpanelWebToken);
        _mixpanelTransmission = MixpanelAPI.getInstance(context, mixpanelTransmissionToken);
        _logPeopleProperties = logPeopleProperties;
    }

    public void showMixpanelSurveyIfAvailable(Activity activity) {
        if (_mixpanel == null) return;
        if (isLoggingPeopleProperties()) {
            _mixpanel.getPeople().showSurveyIfAvailable(activity);
        }
    }

    @Override
    public void track(String eventName, Map<String,String> properties) {
        track(_mixpanel, eventName, properties);

        Log.info("Track event {} properties {}", eventName, properties);
    }

    @Override
    public void trackTimedEvent(String eventName, Map<String,String> properties) {
        // Sent as an ordinary event. Because endTimedEvent does nothing, no duration is ever
        // recorded.
        track(eventName, properties);
    }

    @Override
    public void endTimedEvent(String eventName) {
        // NOP - Mixpanel
    }

    @Override
    public void identify(String userID) {
        identify(_mixpanel, userID);
        Log.debug("Set Mixpanel and Mixpanel people distinctID to {}", userID);
    }

    @Override
    public void identifyTraits(Map<String,String> properties) {
        if (_mixpanel == null) return;

        if (isLoggingPeopleProperties()) {
            _mixpanel.getPeople().set(AnalyticsUtils.mapToJson(properties));
            _mixpanel.flush();
            Log.debug("Set mixpanel people properties {}", properties);
        }
    }

    @Override
    public void identifyTraitsOnce(Map<String,String> properties) {
        if (_mixpanel == null) return;

        if (isLoggingPeopleProperties()) {
            // Mixpanel's setOnce keeps any value the profile already has for a key, while set in
            // identifyTraits overwrites it.
            _mixpanel.getPeople().setOnce(AnalyticsUtils.mapToJson(properties));
            _mixpanel.flush();
            Log.debug("Set mixpanel people properties once {}", properties);
        }
    }

    @Override
    public void identifyAndTrackWeb(String userID, String eventName, Map<String,String> properties) {
        if (_mixpanelWeb == null) return;

        // Locking the web instance keeps each identify and its event together. Without it, a
        // concurrent call with another user ID could change the distinct ID between the two steps,
        // and this event would be filed under the wrong user.
        synchronized (_mixpanelWeb) {
            identify(_mixpanelWeb, userID);
            Log.debug("Set Mixpanel Web and Mixpanel Web people distinctID to {}", userID);

            track(_mixpanelWeb, eventName, properties);
            Log.debug("Track event - WEB {} in mixpanel {}", eventName, properties);
        }
    }

    @Override
    public void registerSuperProperties(Map<String,String> properties) {
        // Each instance gets its own JSON built from the same map. A null instance is skipped
        // without stopping the others.
        if (_mixpanel != null) {
            _mixpanel.registerSuperProperties(AnalyticsUtils.mapToJson(properties));
            Log.debug("Registering Mixpanel superproperties {}", properties);
        }
        if (_mixpanelWeb != null) {
            _mixpanelWeb.registerSuperProperties(AnalyticsUtils.mapToJson(properties));
            Log.debug("Registering Mixpanel Web superproperties {}", properties);
        }
        if (_mixpanelTransmission != null) {
            _mixpanelTransmission.registerSuperProperties(AnalyticsUtils.mapToJson(properties));
            Log.debug("Registering Mixpanel Transmission superproperties {}", properties);
        }
    }

    @Override
    public void registerSuperPropertiesOnce(Map<String,String> properties) {
        if (_mixpanel != null) {
            _mixpanel.registerSuperPropertiesOnce(AnalyticsUtils.mapToJson(properties));
            Log.debug("Registering Mixpanel superproperties once {}", properties);
        }
        if (_mixpanelWeb != null) {
            _mixpanelWeb.registerSuperPropertiesOnce(AnalyticsUtils.mapToJson(properties));
            Log.debug("Registering Mixpanel Web superproperties once {}", properties);
        }
        if (_mixpanelTransmission != null) {
            _mixpanelTransmission.registerSuperPropertiesOnce(AnalyticsUtils.mapToJson(properties));
            Log.debug("Registering Mixpanel Transmission superproperties once {}", properties);
        }
    }

    /**
     * Flushing after every event sends it at once instead of leaving it in Mixpanel's queue until
     * a later upload.
     */
    private void track(MixpanelAPI mixpanel, String eventName, Map<String,String> properties) {
        JSONObject json = AnalyticsUtils.mapToJson(properties);
        mixpanel.track(eventName, json);
        mixpanel.flush();
    }

    private void identify(MixpanelAPI mixpanel, String userID) {

        // The ID always goes to the events. It also goes to people, but only when people properties are enabled.
        mixpanel.identify(userID);

        // Both branches log at info level, so every identify leaves a record of whether people
        // properties were on.
        if (isLoggingPeopleProperties()) {
            mixpanel.getPeople().identify(userID);
            Log.info("People properties enabled with distinct ID: " + userID);
        } else {
            Log.info("People properties disabled");
        }

    }

}
