// Stand-in for the old Pushwoosh SDK's registration receiver (not served here): hands each broadcast to onRegisterActionReceive.
package com.arellomobile.android.push.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class RegisterBroadcastReceiver extends BroadcastReceiver {

    public abstract void onRegisterActionReceive(Context context, Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        onRegisterActionReceive(context, intent);
    }
}
