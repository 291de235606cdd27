/*
 * Tests the first-run path from launch to home. The welcome screen shows "Get started", and a
 * double tap on it must open home only once. On a later launch, a stored WELCOME_VIDEO_PLAYED flag
 * skips the welcome screen.
 */
package co.prisator.fliplip.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import co.prisator.common.utils.Preferences;
import co.prisator.fliplip.HomeScreen;
import co.prisator.fliplip.R;
import co.prisator.stubs.AppDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FLSplashActivityTest {

    @Test
    public void firstLaunchWelcomesThenGetStartedOpensHomeWithThePreviewRunning() {
        AppDevice device = new AppDevice();
        device.launch();
        assertTrue(device.current() instanceof FLSplashActivity);
        assertTrue(device.texts().contains("Get started"));

        FLHomeActivity home = HomeScreen.open(device);
        // At least RESUMED, so the home screen is in the foreground after "get started".
        assertTrue(home.getLifecycle().getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED));
        // The loading overlay goes away on the preview's first drawn frame.
        assertEquals(View.GONE, home.findViewById(R.id.fl_activity_home_welcome_progress).getVisibility());
    }

    @Test
    public void getStartedTappedTwiceOpensHomeOnceStartUpHasFinished() {
        AppDevice device = new AppDevice();
        device.launch();
        device.tap("fl_activity_welcome_get_started", 50);
        device.tap("fl_activity_welcome_get_started", 50);
        // Only a short run, so start-up has not finished and the splash is still current.
        device.run(20);
        assertTrue(device.current() instanceof FLSplashActivity);

        device.settle(10000);
        assertTrue(device.current() instanceof FLHomeActivity);
        // One start in total despite the two taps.
        assertEquals(1, device.started.size());
    }

    @Test
    public void laterLaunchShowsTheSplashInsteadOfTheWelcome() {
        Preferences.init(org.robolectric.RuntimeEnvironment.getApplication());
        // Init comes first so that getInstance has an instance to write to; the flag makes the
        // launch skip the welcome screen.
        Preferences.getInstance().setBoolean("WELCOME_VIDEO_PLAYED", true);
        AppDevice device = new AppDevice();
        device.launch();

        assertFalse(device.texts().contains("Get started"));
        device.settle(10000);
        assertTrue(device.current() instanceof FLHomeActivity);
    }
}
