// Stand-in for the GCM client's registrar (not served here): no registration reaches GCM, so the id is "" until one is stored.
package com.google.android.gcm;

import android.content.Context;

public class GCMRegistrar {

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE)
                .getString("regId", "");
    }
}
