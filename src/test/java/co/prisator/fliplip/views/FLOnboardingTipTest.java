/*
 * Follows the onboarding tip on the first home screen. It shows until tapped, and the tap hides it
 * and stores FL_ONBOARDING_SHOWN. A short tap on record then shows "Hold to record". A new launch
 * after the home screen is finished shows no tip.
 */
package co.prisator.fliplip.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import co.prisator.common.utils.Preferences;
import co.prisator.fliplip.HomeScreen;
import co.prisator.fliplip.R;
import co.prisator.fliplip.activities.FLHomeActivity;
import co.prisator.stubs.AppDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FLOnboardingTipTest {

    @Test
    public void tipCoversTheFirstHomeUntilTappedAndAShortTapOnRecordShowsHoldToRecord() {
        AppDevice device = new AppDevice();
        FLHomeActivity home = HomeScreen.open(device);
        assertTrue(device.find("fl_activity_home_tip").isShown());

        device.tap("fl_activity_home_tip", 50);
        assertEquals(View.GONE, home.findViewById(R.id.fl_activity_home_tip).getVisibility());
        // The stored flag is what hides the tip on later launches.
        assertTrue(Preferences.getInstance().getBoolean("FL_ONBOARDING_SHOWN"));

        assertFalse(home.findViewById(R.id.fl_fragment_recording_help).isShown());
        // A 50 tap is too short to record, unlike the 2000 hold that HomeScreen.record uses.
        device.tap("activity_home_record", 50);
        assertTrue(device.find("fl_fragment_recording_help").isShown());
        assertTrue(device.texts().contains("Hold to record"));

        // Later home screens come without the tip.
        home.finish();
        // Lets the finish complete before relaunching.
        device.run(100);
        device.launch();
        device.settle(10000);
        assertEquals(View.GONE, device.current().findViewById(R.id.fl_activity_home_tip).getVisibility());
    }
}
