// Stand-in for the old Pushwoosh SDK's device registrar (not served here): logs the GCM id it is handed and sends nothing.
package com.arellomobile.android.push;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceRegistrar {

    private static final Logger Log = LoggerFactory.getLogger(DeviceRegistrar.class);

    public static void registerWithServer(Context context, String registrationId) {
        Log.debug("Pushwoosh stand-in: GCM id " + registrationId + " for " + context.getPackageName());
    }
}
