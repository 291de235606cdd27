package co.prisator.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the device's launcher, screen and touch input under Robolectric (the app's Android
 * host here). It starts the app from its launcher entry as a tap on the app's icon would, runs the
 * activities the app starts in a back stack, lets the app run while the clock advances, taps views
 * by resource name, and reads the screen's texts and pixels. Intents aimed at other apps are only
 * recorded (in {@link #started}): this device has no other apps but its home app. It also runs the
 * services the app starts, fires its alarms when their time comes, and delivers pushes as GCM does.
 */
public class AppDevice {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Every activity intent the app started, in order, its own and other apps' alike. */
    public final List<IntentForResult> started = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> startIds = new HashMap<>();
    private ComponentName launcher;
    private final List<Throwable> crashes = new ArrayList<>();
    private int toastsSeen;

    /** Make it first in a test: it starts the app's process-wide local broadcasts empty. */
    public AppDevice() {
        // Robolectric makes a new Application for each test, but the support library's
        // LocalBroadcastManager outlives it: the receivers that earlier tests' apps registered go,
        // as they would with a fresh process.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        ReflectionHelpers.<Map<?, ?>>getField(broadcasts, "mReceivers").clear();
        ReflectionHelpers.<Map<?, ?>>getField(broadcasts, "mActions").clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            synchronized (crashes) {
                crashes.add(e);
            }
        });
        ShadowAlarmManager.setAutoSchedule(true);
        setLauncher("co.prisator.stubs.launcher");
    }

    /** Makes the named package the device's home app, in place of the one before. */
    public void setLauncher(String packageName) {
        if (launcher != null) {
            shadowOf(app.getPackageManager()).clearIntentFilterForActivity(launcher);
        }
        launcher = new ComponentName(packageName, packageName + ".Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Delivers a push as GCM does: an ordered RECEIVE broadcast, with the given extras (name, value,
     * ...), to the app's receiver for it, one push at a time.
     */
    public void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ResolveInfo info = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0);
        app.sendOrderedBroadcast(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the app's icon: starts the manifest's MAIN/LAUNCHER activity in a new task. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return start(intent);
    }

    /** Starts one of the app's activities from outside, as another app or the system would. */
    public Activity start(Intent intent) {
        ActivityController<? extends Activity> top = top();
        if (top != null) {
            top.pause();
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
        if (top != null) {
            top.stop();
        }
        return controller.get();
    }

    /** Presses the device's Home button: the app's screen goes to the background, its UI hidden. */
    public void pressHome() {
        top().pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        run(100);
    }

    /** Returns to the app from the background: its last screen comes back. */
    public void returnToApp() {
        top().restart().resume();
        run(100);
    }

    /**
     * The other app's activity that the app started last finishes with this result, and the app's
     * top activity comes back to the front: it gets the result if it asked for one, then resumes.
     */
    public void returnFromOtherApp(int resultCode, Intent data) {
        IntentForResult last = started.get(started.size() - 1);
        ActivityController<? extends Activity> top = top();
        top.pause().stop();
        if (last.requestCode >= 0) {
            shadowOf(top.get()).receiveResult(last.intent, resultCode, data);
        }
        top.start().resume();
    }

    public Activity current() {
        ActivityController<? extends Activity> top = top();
        return top == null ? null : top.get();
    }

    /**
     * Lets the app run for the given time: the clock advances in steps while other threads work,
     * in step with the wall clock that those threads (camera, microphone, codecs, player) run by.
     */
    public void run(long millis) {
        long start = System.nanoTime();
        for (long t = 0; t < millis; t += 20) {
            step(20);
            try {
                Thread.sleep(Math.max(1, (start - System.nanoTime()) / 1000000 + t + 20));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets the app run until the condition holds or {@code maxMillis} have passed; says whether it holds. */
    public boolean runUntil(BooleanSupplier condition, long maxMillis) {
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 20) {
            run(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * Lets the app run until its screen settles: nothing on screen has changed for a second, on the
     * app's clock and on the wall clock that other threads run by, or {@code maxMillis} have passed.
     */
    public void settle(long maxMillis) {
        String last = null;
        long stableSince = 0;
        long stableSinceNanos = 0;
        for (long t = 0; t < maxMillis; t += 100) {
            run(100);
            String now = current() + "\n" + String.join("\n", texts());
            if (!now.equals(last)) {
                last = now;
                stableSince = t;
                stableSinceNanos = System.nanoTime();
            } else if (t - stableSince >= 1000 && System.nanoTime() - stableSinceNanos >= 1000000000L) {
                return;
            }
        }
    }

    private void step(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        followActivities();
        followServices();
        synchronized (crashes) {
            if (!crashes.isEmpty()) {
                throw new AssertionError("The app crashed", crashes.get(0));
            }
        }
    }

    /** Runs what the app did to its activities: the ones it started, finished or returned from. */
    private void followActivities() {
        IntentForResult next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
            started.add(next);
            if (next.intent.getComponent() != null
                    && app.getPackageName().equals(next.intent.getComponent().getPackageName())) {
                requestCodes.put(start(next.intent), next.requestCode);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                if (wasTop) {
                    controller.pause();
                }
                stack.remove(i);
                ActivityController<? extends Activity> below = top();
                if (wasTop && below != null) {
                    Integer requestCode = requestCodes.remove(controller.get());
                    if (requestCode != null && requestCode >= 0) {
                        shadowOf(below.get()).receiveResult(controller.getIntent(),
                                shadowOf(controller.get()).getResultCode(),
                                shadowOf(controller.get()).getResultIntent());
                    }
                    below.start().resume();
                }
                controller.stop().destroy();
            }
        }
    }

    /**
     * Runs the services the app started, as the system does: a service not running is created, each
     * start is handed to it, and it ends once it stops itself after its latest start. Other apps'
     * services are left alone.
     */
    private void followServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, startIds.merge(name, 1, Integer::sum));
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> i = services.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> service = i.next();
            if (shadowOf(service.getValue().get()).getStopSelfId() == startIds.get(service.getKey())) {
                i.remove();
                startIds.remove(service.getKey());
                service.getValue().destroy();
            }
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Views of every window on screen, the top one last. */
    public List<View> windows() {
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<View> shown = new ArrayList<>();
        for (View view : views) {
            if (view.isShown()) {
                shown.add(view);
            }
        }
        return shown;
    }

    /** The topmost shown view with the app's resource id of that name. */
    public View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("No view " + idName + " on screen");
    }

    /** Taps a view with a finger: down, then up after the given time (a press-and-hold when long). */
    public void tap(String idName, long holdMillis) {
        View view = find(idName);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x, y);
        run(Math.max(holdMillis, 50));
        touch(root, down, MotionEvent.ACTION_UP, x, y);
    }

    /** Swipes a finger across a view, from one side to the other (dx -1 leftwards, 1 rightwards). */
    public void swipe(String idName, int dx) {
        View view = find(idName);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        float from = at[0] + view.getWidth() * (dx > 0 ? 0.1f : 0.9f);
        float to = at[0] + view.getWidth() * (dx > 0 ? 0.9f : 0.1f);
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, from, y);
        for (int i = 1; i <= 5; i++) {
            run(20);
            touch(root, down, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y);
        }
        touch(root, down, MotionEvent.ACTION_UP, to, y);
    }

    private void touch(View root, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts shown on screen, window by window. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            collectTexts(window, texts);
        }
        return texts;
    }

    /** The text of the latest toast, if one was shown since the last call; else null. */
    public String newToast() {
        int count = ShadowToast.shownToastCount();
        if (count == toastsSeen) {
            return null;
        }
        toastsSeen = count;
        return ShadowToast.getTextOfLatestToast();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Writes a PNG of the screen, every window drawn in turn. */
    public void screenshot(File file) throws Exception {
        List<View> windows = windows();
        View base = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(base.getWidth(), 1), Math.max(base.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
