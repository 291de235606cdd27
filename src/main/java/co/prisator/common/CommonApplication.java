/*
 * Base application that holds the process-wide singleton, runs one-time library setup and tracks
 * whether the app is in the foreground. onCreate stores the instance and sets up preferences;
 * initialize() must be called later to build the model library, native video layer, ANR reporter,
 * version manager and battery manager. Entering the foreground is detected when an activity is set
 * as current while the app is flagged as background, and leaving it when the system reports the UI
 * hidden. Each transition sends a local broadcast that ANRReporter uses to start or stop its
 * watchdog.
 */
package co.prisator.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import co.prisator.common.activities.FlowManager;
import co.prisator.common.logging.Analytics;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.codec.CodecFactory;
import co.prisator.hbmx.AnalyticsIntf;
import co.prisator.hbmx.AppCallbackIntf;
import co.prisator.hbmx.Hbmx;

import me.leolin.shortcutbadger.Badger;
import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.impl.DefaultBadger;
import me.leolin.shortcutbadger.impl.NewHtcHomeBadger;
import me.leolin.shortcutbadger.impl.LGHomeBadger;
import me.leolin.shortcutbadger.impl.SamsungHomeBadger;
import me.leolin.shortcutbadger.impl.SonyHomeBadger;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonApplication extends MultiDexApplication {

    private static final Logger Log = LoggerFactory.getLogger(CommonApplication.class);

    /**
     * Set in onCreate; before then getInstance() returns null and the static getEnvironment()
     * fails.
     */
    protected static volatile CommonApplication _instance;
    /**
     * Not set in this class; initializeImpl reads it through getEnvironment().isDebuggable(), so
     * it must be assigned before initialize() runs.
     */
    public Environment _environment;

    protected boolean _initialized;

    public FlowManager _flowManager;
    private VersionManager _versionManager;
    private ANRReporter _anrReporter;
    private BatteryManager _batteryManager;

    private volatile Activity _currentActivity;
    /**
     * Starts true so that the first activity set as current triggers the foreground transition and
     * broadcast.
     */
    private boolean _inBackground = true;

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        // Preferences are ready here, before any activity runs, while the heavier setup waits for
        // initialize().
        Preferences.init(this);

        disableHardwareMenuKey();
    }

    @Override
    public void onTrimMemory(int level) {
        // The UI was hidden, so the app has moved to the background
        if (level == TRIM_MEMORY_UI_HIDDEN && _inBackground == false) {
            _inBackground = true;
            handleAppEnteredBackground();
        }

        super.onTrimMemory(level);
    }

    public synchronized boolean isInitialized() {
        return _initialized;
    }

    public static Environment getEnvironment() {
        return getInstance()._environment;
    }

    public FlowManager getFlow() {
        return _flowManager;
    }

    public VersionManager getVersionManager() {
        return _versionManager;
    }

    public Activity getCurrentActivity() {
        return _currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        _currentActivity = activity;

        // Only a non-null activity can flip the state; passing null clears the current activity,
        // which makes isInForeground() false, without changing _inBackground or sending a
        // broadcast.
        if (activity != null && _inBackground == true) {
            _inBackground = false;
            handleAppEnteredForeground();
        }
    }

    public boolean isInForeground() {
        // Based on the current activity rather than _inBackground, so the two can disagree, for
        // example after the activity is cleared but before the UI-hidden trim arrives.
        return getCurrentActivity() != null;
    }

    public boolean isInBackground() {
        return _inBackground;
    }

    public Point getDisplaySize() {
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        final Point outSize = new Point();
        defaultDisplay.getSize(outSize);
        return outSize;
    }

    public Point getDisplaySizeInches() {
        DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // An integer pixel count divided by a float dpi, then truncated to whole inches: 1080
        // pixels at 420 dpi is 2.57, reported as 2.
        double x = metrics.widthPixels / metrics.xdpi;
        double y = metrics.heightPixels / metrics.ydpi;
        return new Point((int) x, (int) y);
    }

    /**
     * Hook that returns null here; Environment.getPushWooshToken() forwards to it.
     */
    public String getPushWooshToken() {
        return null;
    }

    public abstract Intent getLaunchIntent(Context context, String reason, Conversation conversation, Message message, boolean screenLocked);

    /**
     * Synchronized and guarded by the flag, so initializeImpl runs at most once even when several
     * threads call this. The flag is set only after initializeImpl returns, so an exception leaves
     * it false and a later call retries.
     */
    public synchronized void initialize() {
        if (!_initialized) {
            initializeImpl();
            _initialized = true;
        }
    }

    public void runSyncService(boolean history) {
    }

    protected AppCallbackIntf getHbmxCallbacks() {
        return new CommonHbmxAppCallbacks();
    }

    /**
     * Returns null here, so Hbmx.initialize receives no analytics callbacks unless a subclass
     * overrides this.
     */
    protected AnalyticsIntf getHbmxAnalyticsCallbacks() {
        return null;
    }

    protected synchronized void initializeImpl() {
        Log.trace("INIT: Initting ModelLibrary");
        ModelLibrary.initialize(this, _environment);

        // StrictMode is enabled only for debuggable environments and only logs violations.
        if (getEnvironment().isDebuggable()) {
            Log.warn("Enabling StrictMode policies");

            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }

        Log.debug("INIT: initting hbmx");
        Hbmx.initialize(this, getHbmxCallbacks(), getHbmxAnalyticsCallbacks());
        // The ANR reporter registers for the foreground and background broadcasts at this point,
        // so it does not receive local broadcasts sent before initialize().
        _anrReporter = new ANRReporter(this);
        _versionManager = new VersionManager(this);
        _batteryManager = new BatteryManager(this);
        Log.trace("INIT: Caching codecs");
        CodecFactory.cachePlatformCodecs();
    }

    private void disableHardwareMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Uses reflection on the framework's private permanent-menu-key flag; setting it to
            // false makes the configuration report no hardware menu key. Any failure, such as the
            // field not existing, is logged and ignored.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Log.warn("Failed to disable hardware button", e);
        }
    }

    private void handleAppEnteredForeground() {
        Log.trace("handleAppEnteredForeground");

        ModelBroadcastManager.getInstance(this).sendBroadcast("APP_DID_ENTER_FOREGROUND");
    }

    protected void handleAppEnteredBackground() {
        Log.trace("handleAppEnteredBackground");

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.appClose();
        }

        ModelBroadcastManager.getInstance(this).sendBroadcast("APP_DID_ENTER_BACKGROUND");
    }

    public abstract boolean isRecording();

    public abstract void initializeAnalytics();

    public void updateAllRemoteBadges() {
        // The badge value is the unread message count; a count outside 0 to 99, such as 120,
        // raises a ShortcutBadgeException that the outer catch swallows, so no badge is set.
        long badgeValue = Message.getUnreadMessageCount();

        try {
            int badgeCount = (int)badgeValue;
            Context context = getApplicationContext();
            if (badgeCount < 0 || badgeCount > 99) {
                throw new ShortcutBadgeException(String.format("ShortBadger is currently not support the badgeCount \"%d\"", badgeCount));
            }

            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_HOME);
            // Resolves the default home-screen activity to find which launcher package is active;
            // only five listed launcher packages get a badger.
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
            String currentHomePackage = resolveInfo.activityInfo.packageName;
            Badger badger = null;

            if ("com.sonyericsson.home".equals(currentHomePackage)) {
                badger = new SonyHomeBadger();
            } else if ("com.sec.android.app.launcher".equals(currentHomePackage)) {
                badger = new SamsungHomeBadger();
            } else if ("com.lge.launcher2".equals(currentHomePackage)) {
                badger = new LGHomeBadger();
            } else if ("com.htc.launcher".equals(currentHomePackage)) {
                badger = new NewHtcHomeBadger();
            } else if ("com.android.launcher".equals(currentHomePackage)) {
                badger = new DefaultBadger();
            }

            if (null == badger) {
                throw new ShortcutBadgeException(String.format("ShortcutBadger is currently not support the home launcher package \"%s\"", currentHomePackage));
            }
            try {
                badger.executeBadge(context, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent(), badgeCount);
            } catch (Throwable throwable) {
                // Any failure inside the badger, including a missing launch intent, is rewrapped
                // so that the outer catch ignores it too.
                throw new ShortcutBadgeException("Unable to execute badge:" + throwable.getMessage());
            }
        } catch (ShortcutBadgeException exception) {
            // Don't crash when badging isn't supported
        }
    }

    public static CommonApplication getInstance() {
        return _instance;
    }
}
