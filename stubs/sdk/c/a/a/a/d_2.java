// Stand-in for the Fabric SDK's start-up (not served here): logs the kits it is given and starts nothing.
package c.a.a.a;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class d_2 {

    private static final Logger Log = LoggerFactory.getLogger(d_2.class);

    public static void a(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.debug("Fabric stand-in: kit " + kit.getClass().getName());
        }
    }
}
