// Stand-in for the old Pushwoosh SDK's preference helper (not served here): sets the pw_forceregister flag the app reads.
package com.arellomobile.android.push.utils;

import android.content.Context;

import com.arellomobile.android.push.PushManager;

public class PreferenceUtils {

    public static void setForceRegister(Context context, boolean forceRegister) {
        context.getSharedPreferences(PushManager.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("pw_forceregister", forceRegister).apply();
    }
}
