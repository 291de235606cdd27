/*
 * Reads an experiment block from a bootstrap JSON object and records the user's cohort. init
 * accepts only an experiment whose name equals EXPERIMENT_KEY; another name, a missing block or a
 * JSON error leaves the experiment inactive. configureActive stores the cohort and overrides in
 * Preferences on first assignment only and announces it through the Analytics singleton, so
 * Analytics.initialize must have run. State lives in a static flag shared by all callers.
 */
package co.prisator.common.logging;

import co.prisator.common.utils.Preferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class Experiment {
    private static Logger Log = LoggerFactory.getLogger(Experiment.class);

    /**
     * Set true only by configureActive for a non-default cohort, and false only by setInactive.
     */
    private static boolean EXPERIMENT_ENABLED = false;
    private static final String EXPERIMENT_KEY="x05-Comprehensive Strategy";

    public static boolean isAvailable() {
        return Locale.getDefault().getLanguage().equals("en");
    }

    public static void init(JSONObject bootstrapJSON) {
        try {
            if (bootstrapJSON.has("experiment")) {
                JSONObject experiment = bootstrapJSON.getJSONObject("experiment");

                String name = experiment.getString("name");

                if (name.equals(EXPERIMENT_KEY)) {
                    String cohort = experiment.getString("cohort");
                    Log.info("experiment=" + name + " cohort=" + cohort);

                    JSONObject jsonOverrides = experiment.getJSONObject("overrides");
                    HashMap<String, String> overrides = new HashMap<>();
                    // Each override key and its string value are copied into a plain map, logging
                    // every pair.
                    Iterator i = jsonOverrides.keys();
                    while (i.hasNext()) {
                        String key = (String) i.next();
                        Log.info("experiment=" + name + " override: " + key + " = " + jsonOverrides.getString(key));
                        overrides.put(key, jsonOverrides.getString(key));
                    }

                    configureActive(cohort, overrides);

                } else {
                    setInactive();
                }
            } else {
                setInactive();
            }
        } catch (JSONException e) {
            // A missing name, cohort or overrides object lands here and also leaves the experiment
            // inactive.
            setInactive();
        }
    }

    public static void configureActive(final String cohort, Map<String, String> overrides) {
        // The "default" cohort never turns the flag on, and this method never turns it off, so a
        // flag set earlier stays set.
        if (!cohort.equals("default")) {
            EXPERIMENT_ENABLED = true;
        }

        // Assignment sticks: once EXPERIMENT_GROUP exists, later calls with another cohort can
        // still set the flag but leave the stored group, overrides and traits as they were.
        if (!Preferences.getInstance().contains("EXPERIMENT_GROUP")) {
            Preferences.getInstance().setString("EXPERIMENT_GROUP", cohort);
            Log.info("Assigning user to experiment {} cohort {}", EXPERIMENT_KEY, cohort);

            Preferences.getInstance().setObject("EXPERIMENT_OVERRIDES", overrides);

            Map<String, String> expMap = new HashMap<String, String>() {{
                put(EXPERIMENT_KEY, cohort);
            }};

            // The cohort is sent as a user trait and as a super property, both keyed by the
            // experiment name.
            Analytics.getInstance().getTracker().identifyTraits(expMap);
            Analytics.getInstance().getTracker().registerSuperProperties(expMap);

            Analytics.getInstance().xpStart();
        }
    }

    public static void setInactive() {
        EXPERIMENT_ENABLED = false;
    }
}
