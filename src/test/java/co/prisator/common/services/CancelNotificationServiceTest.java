/*
 * Pushes new videos from two conversations and checks the notifications. After the second push
 * there are two: a summary and a detailed notification for the latest sender. The detailed one is
 * cancelled about twenty seconds later, while the summary stays.
 */
package co.prisator.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import co.prisator.common.SampleAccount;
import co.prisator.common.notifications.StatusBarNotification;
import co.prisator.stubs.AppDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CancelNotificationServiceTest {

    @Test
    public void secondSendersVideoIsSummedUpAndItsDetailedNotificationCancelledTwentySecondsOn() throws Exception {
        try (SampleAccount account = new SampleAccount()) {
            account.addSecondConversation(1);
            AppDevice device = account.device;
            account.push("nm");
            // Waiting for the first notification before the second push fixes the order in which
            // they arrive.
            assertTrue(device.runUntil(() -> account.notifications().size() == 1, 30000));
            account.pushSecondConversation();

            assertTrue(device.runUntil(() -> account.notifications().size() == 2, 30000));
            String summary = "FlipLip: 2 new videos from 2 people";
            assertTrue(account.notificationTexts().contains(summary));
            assertEquals("Video from Bo Other", shadowOf(account.notifications().getNotification(
                    StatusBarNotification.NEW_NOTIFICATION_SINGLE_ID)).getContentTitle());
            // At 19 s the detailed notification must still be there; runUntil then allows 3 s
            // more, so it must go between 19 s and 22 s.
            device.run(19000);
            assertNotNull(account.notifications().getNotification(StatusBarNotification.NEW_NOTIFICATION_SINGLE_ID));
            assertTrue(device.runUntil(() -> account.notifications().size() == 1, 3000));
            assertTrue(account.notificationTexts().contains(summary));
        }
    }
}
