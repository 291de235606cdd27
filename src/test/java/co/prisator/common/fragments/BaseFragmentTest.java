/*
 * Checks that hiding and then showing a fragment through FragmentManager transactions reach
 * BaseFragment's onHidden and onShown hooks. Probe records each hook call in order, and the test
 * compares that list after three committed transactions.
 */
package co.prisator.common.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    public static class Probe extends BaseFragment {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onShown() {
            calls.add("shown");
        }

        @Override
        public void onHidden() {
            calls.add("hidden");
        }
    }

    @Test
    public void hideAndShowReachOnHiddenAndOnShown() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        Probe probe = new Probe();

        // commitNow applies each transaction at once, so calls is complete by the assertion;
        // adding the fragment must record nothing, since the expected list starts with hidden.
        manager.beginTransaction().add(probe, "probe").commitNow();
        manager.beginTransaction().hide(probe).commitNow();
        manager.beginTransaction().show(probe).commitNow();

        assertEquals(Arrays.asList("hidden", "shown"), probe.calls);
    }
}
