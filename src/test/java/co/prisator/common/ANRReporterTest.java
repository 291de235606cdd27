package co.prisator.common;

import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.os.Handler;
import android.os.Looper;

import ch.qos.logback.classic.Level;

import co.prisator.stubs.AppDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ANRReporterTest {

    @Test
    public void mainThreadBlockedPastTheWatchdogsTimeIsReportedAsAnANR() throws Exception {
        try (AppLog log = new AppLog()) {
            AppDevice device = new AppDevice();
            // The app's own trackers, though a test before may have disabled them.
            CommonApplication.getInstance().initializeAnalytics();
            device.launch();
            device.settle(10000);
            // The watchdog starts when the app comes back to the foreground.
            device.pressHome();
            device.returnToApp();
            // The first run's welcome shows on the splash.
            String anr = "ANR - Application Not Responding - Activity: FLSplashActivity";
            // The main thread blocks until the watchdog reports it (25 s at most).
            new Handler(Looper.getMainLooper()).post(() -> {
                for (int i = 0; i < 250 && !log.has(Level.ERROR, anr); i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            device.run(20);

            assertTrue(log.has(Level.ERROR, anr));
            // The watchdog's thread tracks the crash after logging it.
            assertTrue(device.runUntil(() -> log.has(Level.INFO, "Track event CRASH DETECTED properties {ANR=true}"), 5000));
            device.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        }
    }
}
