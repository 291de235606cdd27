package co.prisator.common.logging;

import android.app.Activity;
import android.content.Context;

import co.prisator.common.CommonApplication;
import co.prisator.common.utils.AnalyticsUtils;

import com.mixpanel.android.mpmetrics.v;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;

/**
 * Tracker that writes to up to three instances: the main one gets events and identity, the web one
 * is used only by identifyAndTrackWeb, and the transmission one gets only super properties here.
 * Several methods skip an instance whose field is null.
 */
public class MixpanelTracker extends Tracker {
    private static final Logger Log = LoggerFactory.getLogger(MixpanelTracker.class);
    private v _mixpanel;
    private v _mixpanelWeb;
    private v _mixpanelTransmission;
    private final boolean _logPeopleProperties;

    /**
     * Non-release builds always send people properties, whatever the constructor flag says.
     * Release builds send them only when the flag is set.
     */
    private boolean isLoggingPeopleProperties() {
        return _logPeopleProperties || !CommonApplication.getEnvironment().isReleaseBuild();
    }

    /**
     * Prefix for Tracker's once-only preference keys, e.g. "Analytics-trackOnce-Signup".
     */
    protected String getTrackOnceName() {
        return "Analytics";
    }

    public MixpanelTracker(Context context, String mixpanelToken, String mixpanelWebToken, String mixpanelTransmissionToken, boolean logPeopleProperties) {
        _mixpanel = v.a(context, mixpanelToken);
        _mixpanelWeb = v.a(context, mixpanelWebToken);
        _mixpanelTransmission = v.a(context, mixpanelTransmissionToken);
        _logPeopleProperties = logPeopleProperties;
    }

    public void showMixpanelSurveyIfAvailable(Activity activity) {
        if (_mixpanel == null) return;
        if (isLoggingPeopleProperties()) {
            _mixpanel.a.a(activity);
        }
    }

    @Override
    public void track(String eventName, Map<String,String> properties) {
        // Unlike the people-property methods, this path does not null-check _mixpanel.
        track(_mixpanel, eventName, properties);

        Log.info("Track event {} properties {}", eventName, properties);
    }

    @Override
    public void trackTimedEvent(String eventName, Map<String,String> properties) {
        // Timed events are sent as ordinary events, and endTimedEvent does nothing, so nothing
        // here marks when one ends.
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
            _mixpanel.a.a(AnalyticsUtils.mapToJson(properties));
            _mixpanel.a();
            Log.debug("Set mixpanel people properties {}", properties);
        }
    }

    @Override
    public void identifyTraitsOnce(Map<String,String> properties) {
        if (_mixpanel == null) return;

        if (isLoggingPeopleProperties()) {
            _mixpanel.a.b(AnalyticsUtils.mapToJson(properties));
            _mixpanel.a();
            Log.debug("Set mixpanel people properties once {}", properties);
        }
    }

    @Override
    public void identifyAndTrackWeb(String userID, String eventName, Map<String,String> properties) {
        if (_mixpanelWeb == null) return;

        // Holding the lock on the web instance keeps identify and track together. A concurrent
        // call cannot change the ID between this caller's identify and its track.
        synchronized (_mixpanelWeb) {
            identify(_mixpanelWeb, userID);
            Log.debug("Set Mixpanel Web and Mixpanel Web people distinctID to {}", userID);

            track(_mixpanelWeb, eventName, properties);
            Log.debug("Track event - WEB {} in mixpanel {}", eventName, properties);
        }
    }

    @Override
    public void registerSuperProperties(Map<String,String> properties) {
        // Each instance is checked on its own, so a null one does not stop registration on the
        // others.
        if (_mixpanel != null) {
            _mixpanel.a(AnalyticsUtils.mapToJson(properties));
            Log.debug("Registering Mixpanel superproperties {}", properties);
        }
        if (_mixpanelWeb != null) {
            _mixpanelWeb.a(AnalyticsUtils.mapToJson(properties));
            Log.debug("Registering Mixpanel Web superproperties {}", properties);
        }
        if (_mixpanelTransmission != null) {
            _mixpanelTransmission.a(AnalyticsUtils.mapToJson(properties));
            Log.debug("Registering Mixpanel Transmission superproperties {}", properties);
        }
    }

    @Override
    public void registerSuperPropertiesOnce(Map<String,String> properties) {
        if (_mixpanel != null) {
            _mixpanel.b(AnalyticsUtils.mapToJson(properties));
            Log.debug("Registering Mixpanel superproperties once {}", properties);
        }
        if (_mixpanelWeb != null) {
            _mixpanelWeb.b(AnalyticsUtils.mapToJson(properties));
            Log.debug("Registering Mixpanel Web superproperties once {}", properties);
        }
        if (_mixpanelTransmission != null) {
            _mixpanelTransmission.b(AnalyticsUtils.mapToJson(properties));
            Log.debug("Registering Mixpanel Transmission superproperties once {}", properties);
        }
    }

    private void track(v mixpanel, String eventName, Map<String,String> properties) {
        JSONObject json = AnalyticsUtils.mapToJson(properties);
        mixpanel.a(eventName, json);
        mixpanel.a();
    }

    private void identify(v mixpanel, String userID) {

        // The ID always goes to b. It also goes to a, but only when people properties are enabled.
        mixpanel.b.a(userID);

        if (isLoggingPeopleProperties()) {
            mixpanel.a.a(userID);
            Log.info("People properties enabled with distinct ID: " + userID);
        } else {
            Log.info("People properties disabled");
        }

    }

}
