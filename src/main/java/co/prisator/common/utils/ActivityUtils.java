package co.prisator.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import co.prisator.common.CommonApplication;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers for main-thread checks, posting work to the UI thread, view ids and the action
 * bar.
 */
public class ActivityUtils {

    /**
     * Bound to the main looper at class load, so work posted from any thread runs on the UI
     * thread.
     */
    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        return copiedGenerateViewId();
    }

    /**
     * Generate a view ID value that will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    private static int copiedGenerateViewId() {
        // Lock-free retry: if another thread moved the counter between get and compareAndSet,
        // reload and try again, so no two callers get the same id.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // Ids stay in 1..0x00FFFFFF; once 16777215 is handed out, the stored next value wraps
            // to 1.
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }


    public static String listRunningApps() {
        StringBuilder sb = new StringBuilder();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        Activity activity = CommonApplication.getInstance().getCurrentActivity();
        // With no current activity or no package manager the result is an empty string.
        if (activity == null) {
            return "";
        }
        PackageManager pm = activity.getPackageManager();

        if (pm == null) {
            return "";
        }
        // One "name - package" line per activity that accepts a text/plain ACTION_SEND; no matches
        // give an empty string.
        List<ResolveInfo> appList = pm.queryIntentActivities(sendIntent, 0);
        if (!appList.isEmpty()) {
            for (ResolveInfo ri : appList) {
                sb.append(ri.activityInfo.name)
                        .append(" - ")
                        .append(ri.activityInfo.packageName)
                        .append("\n");
            }
        }
        return sb.toString();
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void runOnUiThread(Runnable r) {
        _uiHandler.post(r);
    }

    public static void runOnUiThread(Runnable r, long delayMillis) {
        _uiHandler.postDelayed(r, delayMillis);
    }

    public static void setActionBarVisible(AppCompatActivity activity, boolean visible) {
        if (activity.getWindow() == null) {
            return;
        }
        View parentView = activity.getWindow().getDecorView();
        int id;
        // Below API 11 the id is looked up in the app's own resources; from 11 on, it is the
        // AppCompat decor's own container.
        if (Build.VERSION.SDK_INT < 11) {
            id = activity.getResources().getIdentifier("action_bar_container", "id", activity.getPackageName());
        } else {
            id = android.support.v7.appcompat.R.id.action_bar_container;
        }
        // getIdentifier returns 0 when the name is not found, and a window without an action bar
        // has no container; then visibility is left as it is.
        if (id != 0) {
            View actionBarContainer = parentView.findViewById(id);
            if (actionBarContainer != null) {
                actionBarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

}
