/*
 * Checks that a push updates the app's launcher badge only once the device reports a launcher
 * package that the badger handles. Before that, the push is still processed but sends no badge
 * broadcast.
 */
package co.prisator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.prisator.stubs.AppDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonApplicationTest {

    /**
     * Collects each broadcast whose action contains BADGE as the action, a space and its badge
     * message extra. For example, an UPDATE_BADGE action with message 1 gives the action followed
     * by " 1".
     */
    static List<String> badges(AppDevice device) {
        List<String> badges = new ArrayList<String>();
        for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
            if (intent.getAction().contains("BADGE")) {
                badges.add(intent.getAction() + " " + intent.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE"));
            }
        }
        return badges;
    }

    @Test
    public void pushBadgesTheAppWithItsUnreadCountOnlyOnALauncherTheBadgerKnows() throws Exception {
        try (SampleAccount account = new SampleAccount()) {
            AppDevice device = account.device;
            account.push("nm");
            // Waiting for the new-video broadcast proves the first push was handled before
            // asserting that no badge was sent.
            assertTrue(device.runUntil(() -> account.broadcasts().contains("co.prisator.NEW_VIDEO"), 30000));
            assertEquals(0, badges(device).size());

            device.setLauncher("com.sonyericsson.home");
            account.push("vw");
            assertTrue(device.runUntil(() -> badges(device).size() > 0, 30000));
            // One unread item gives a single badge update carrying the count 1.
            assertEquals("[com.sonyericsson.home.action.UPDATE_BADGE 1]", badges(device).toString());
        }
    }
}
