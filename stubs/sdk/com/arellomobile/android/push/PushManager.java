// Stand-in for the old Pushwoosh SDK's push manager (not served here): keeps the token it is handed and sends nothing.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushManager {

    private static final Logger Log = LoggerFactory.getLogger(PushManager.class);

    /** The preferences file that also holds the pw_forceregister flag the app reads. */
    public static final String PREFERENCES = "com.pushwoosh.pushnotifications";

    public final Context context;
    public final Registrar registrar = new Registrar();

    private PushManager(Context context) {
        this.context = context;
    }

    public static PushManager getInstance(Context context) {
        return new PushManager(context);
    }

    /** The token registered through registerToken(String), "" until one was. */
    public static String getPushToken(Context context) {
        return preferences(context).getString("pw_push_token", "");
    }

    /** Whether the GCM registration id differs from the token registered here. */
    public static boolean isRegistrationNeeded(Context context) {
        return !getPushToken(context).equals(com.google.android.gcm.GCMRegistrar.getRegistrationId(context));
    }

    public static void sendAppOpen(Context context) {
        Log.debug("Pushwoosh stand-in: app open of " + context.getPackageName());
    }

    public void registerToken(String token) {
        Log.debug("Pushwoosh stand-in: registering token " + token);
        preferences(context).edit().putString("pw_push_token", token).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The GCM side of the push manager; no registration reaches GCM here. */
    public static class Registrar {

        public void checkDevice(Context context) {
            Log.debug("Pushwoosh stand-in: device check for " + context.getPackageName());
        }

        public void register(Context context) {
            Log.debug("Pushwoosh stand-in: GCM registration asked for; no id comes");
        }
    }
}
