// Stand-in for the old Pushwoosh SDK's push manager (not served here): keeps the token it is handed and sends nothing.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class g {

    private static final Logger Log = LoggerFactory.getLogger(g.class);

    /** The preferences file that also holds the pw_forceregister flag the app reads. */
    public static final String PREFERENCES = "com.pushwoosh.pushnotifications";

    public final Context a;
    public final Registrar b = new Registrar();

    private g(Context context) {
        a = context;
    }

    public static g a(Context context) {
        return new g(context);
    }

    /** The token registered through a(String), "" until one was. */
    public static String b(Context context) {
        return preferences(context).getString("pw_push_token", "");
    }

    /** Whether the GCM registration id differs from the token registered here. */
    public static boolean c(Context context) {
        return !b(context).equals(com.google.android.gcm.GCMRegistrar.getRegistrationId(context));
    }

    public static void d(Context context) {
        Log.debug("Pushwoosh stand-in: app open of " + context.getPackageName());
    }

    public void a(String token) {
        Log.debug("Pushwoosh stand-in: registering token " + token);
        preferences(a).edit().putString("pw_push_token", token).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The GCM side of the push manager; no registration reaches GCM here. */
    public static class Registrar {

        public void a(Context context) {
            Log.debug("Pushwoosh stand-in: device check for " + context.getPackageName());
        }

        public void b(Context context) {
            Log.debug("Pushwoosh stand-in: GCM registration asked for; no id comes");
        }
    }
}
