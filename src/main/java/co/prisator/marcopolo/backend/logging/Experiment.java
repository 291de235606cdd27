/*
 * Decides whether the current install would take part in an experiment, based on stored
 * preferences. Only installs with no stored experiment number or with "012" reach the final
 * branch, and of those, invited or existing users are skipped; in every case the method just logs
 * a reason and changes nothing.
 */
package co.prisator.marcopolo.backend.logging;

import co.prisator.marcopolo.backend.utils.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Experiment {
    private static Logger Log = LoggerFactory.getLogger(Experiment.class);

    public static void initializeExperiment() {
        Preferences preferences = Preferences.getInstance();
        String experimentNumber = preferences.getString("EXPERIMENT_NUMBER");
        // A missing number or "012" goes on to the user check; any other stored number counts as
        // an upgrading user and returns.
        if(experimentNumber == null || experimentNumber.equals("012")) {
            //if we're logged in or we've been invited, let's not flip their ethers upside down.
            if(preferences.getBoolean("USER_INVITED") ||
                    preferences.getBoolean("EXISTING_USER")) {
                Log.info("Skipping experiment for logged in or invited user");
                return;
            }
        }
        else {
            Log.info("Skipping experiment for upgrading user");
            return;
        }
        // Reached only by new, uninvited users, yet nothing is enrolled: the method only logs that
        // experiments are off.
        Log.info("Skipping experiment - experiments disabled for this version");
    }
}
