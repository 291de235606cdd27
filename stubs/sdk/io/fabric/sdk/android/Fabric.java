// Stand-in for the Fabric SDK's start-up (not served here): logs the kits it is given and starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Fabric {

    private static final Logger Log = LoggerFactory.getLogger(Fabric.class);

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.debug("Fabric stand-in: kit " + kit.getClass().getName());
        }
    }
}
