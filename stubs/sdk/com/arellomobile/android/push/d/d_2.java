// Stand-in for a helper of the old Pushwoosh SDK (not served here): sets the pw_forceregister flag the app reads.
package com.arellomobile.android.push.d;

import android.content.Context;

import com.arellomobile.android.push.PushManager;

public class d_2 {

    public static void a(Context context, boolean forceRegister) {
        context.getSharedPreferences(PushManager.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("pw_forceregister", forceRegister).apply();
    }
}
