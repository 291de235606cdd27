// Stand-in for a helper of the old Pushwoosh SDK (not served here): logs the GCM id it is handed and sends nothing.
package com.arellomobile.android.push;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class f {

    private static final Logger Log = LoggerFactory.getLogger(f.class);

    public static void a(Context context, String registrationId) {
        Log.debug("Pushwoosh stand-in: GCM id " + registrationId + " for " + context.getPackageName());
    }
}
