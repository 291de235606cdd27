/*
 * With the app launched, both a new-video push and a watched push are sent. Only the watched push
 * should show as a notification, while the new video still goes out as a NEW_VIDEO broadcast.
 */
package co.prisator.common.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.prisator.common.SampleAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarNotificationTest {

    @Test
    public void inTheForegroundANewVideoIsNotNotifiedButAWatchedOneIs() throws Exception {
        try (SampleAccount account = new SampleAccount()) {
            account.device.launch();
            account.push("nm");
            account.push("vw");

            assertTrue(account.device.runUntil(() -> account.notifications().size() > 0, 30000));
            assertTrue(account.broadcasts().contains("co.prisator.NEW_VIDEO"));
            assertEquals("[Alex Sample watched your video: Your video was watched.]", account.notificationTexts().toString());
        }
    }
}
