/*
 * Watches the main thread for stalls of ten seconds or more and logs each one as an error with a
 * trimmed stack trace and the current screen. The constructor subscribes to the app's foreground
 * and background local broadcasts, which start and stop the watchdog thread, so no monitoring
 * happens until a foreground broadcast arrives or start() is called directly. Reports are dropped
 * while a debugger is attached or no activity is current.
 */
package co.prisator.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import co.prisator.common.activities.BaseActionBarActivity;
import co.prisator.common.activities.BaseActivity;
import co.prisator.common.logging.Analytics;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;

public class ANRReporter {
    static final Logger Log = LoggerFactory.getLogger(ANRReporter.class);

    /**
     * Watchdog thread that is currently running, or the last one stopped; start() replaces it once
     * it is no longer alive.
     */
    private ANRWatchDog _watchdog;

    public ANRReporter(Context context) {
        ModelBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                start();
            }
        }, "APP_DID_ENTER_FOREGROUND");
        ModelBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stop();
            }
        }, "APP_DID_ENTER_BACKGROUND");
    }

    public void start() {
        // Creates a new watchdog only when none exists or the previous thread has ended, so
        // repeated foreground broadcasts do not start duplicates.
        if (_watchdog == null || !_watchdog.isAlive()) {
            // Timeout in milliseconds: the listener fires when the main thread has not responded
            // for 10000 ms.
            _watchdog = new ANRWatchDog(10000);

            _watchdog.setANRListener(new ANRWatchDog.ANRListener() {
                @Override
                public void onAppNotResponding(ANRError anrError) {
                    // Ignore ANRs if a debugger is attached
                    // Likewise - only log ANRs if the app is in the foreground
                    if (Debug.isDebuggerConnected() || !CommonApplication.getInstance().isInForeground()) {
                        return;
                    }

                    StackTraceElement[] elements = anrError.fillInStackTrace().getStackTrace();
                    ArrayList<StackTraceElement> traceElements = new ArrayList<StackTraceElement>();

                    // Filter any framework calls before you get to the marco code
                    boolean addElement = false;
                    // Keeps the first element whose class name contains "marco" and every element
                    // after it; frames [Looper, MessageQueue, marco.A, marco.B] become [marco.A,
                    // marco.B].
                    for (StackTraceElement element: elements) {
                        if (!addElement && element.getClassName().contains("marco")) {
                            addElement = true;
                        }

                        if (addElement) {
                            traceElements.add(element);
                        }
                    }

                    // If we found no marco code in the stack, use the one given by Android
                    if (addElement) {
                        anrError.setStackTrace(traceElements.toArray(new StackTraceElement[0]));
                    } else {
                        anrError.setStackTrace(elements);
                    }

                    String message = "ANR - Application Not Responding";
                    Activity activity = CommonApplication.getInstance().getCurrentActivity();

                    if (activity != null) {
                        message = "ANR - Application Not Responding - Activity: " + activity.getClass().getSimpleName();

                        // Action-bar activities are checked first; an activity that extends
                        // neither base class gets only its class name in the message.
                        if (activity instanceof BaseActionBarActivity) {
                            message += " UIConfig: " + ((BaseActionBarActivity) activity).describeUIConfiguration();
                        } else if (activity instanceof BaseActivity) {
                            message += " UIConfig: " + ((BaseActivity) activity).describeUIConfiguration();
                        }
                    }

                    Log.error(message, anrError);
                    // Records the stall with analytics as a crash, in addition to the error log.
                    Analytics.getInstance().crashDetected(true);
                }
            });

            _watchdog.start();
        }
    }

    public void stop() {
        if (_watchdog != null) {
            // Interrupts the watchdog thread to end monitoring; start() checks isAlive() before
            // deciding whether to reuse it.
            _watchdog.interrupt();
        }
    }
}
