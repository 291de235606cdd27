/*
 * Sends pushes through SampleAccount and checks how the app handles them. A new-video push leads
 * to a receipt log entry, a NEW_VIDEO broadcast limited to this package, and a notification that
 * opens home. Other push types post their own notifications, a message-deleted push removes the
 * message and its notification, and a push for a conversation the server lacks leaves no trace.
 * Each test waits with runUntil because the handling finishes after the push call returns.
 */
package co.prisator.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ch.qos.logback.classic.Level;

import co.prisator.common.AppLog;
import co.prisator.common.SampleAccount;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.fliplip.activities.FLHomeActivity;
import co.prisator.stubs.AppDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMBroadcastServiceTest {

    @Test
    public void newVideoPushIsReceiptedSyncedAndNotifiedAndItsNotificationOpensHome() throws Exception {
        // AppLog is opened alongside the account so this push's log lines can be matched; both
        // close when the test ends.
        try (SampleAccount account = new SampleAccount(); AppLog log = new AppLog()) {
            AppDevice device = account.device;
            account.push("nm");

            // Waiting on both the notification and the log line keeps either check from racing the
            // other.
            assertTrue(device.runUntil(() -> account.notifications().size() > 0
                    && log.has(Level.DEBUG, "Called transmissionReceived for message: " + SampleAccount.MID), 30000));
            assertTrue(account.broadcasts().contains("co.prisator.NEW_VIDEO"));
            assertEquals("[Message from Alex: Hello from Alex]", account.notificationTexts().toString());

            // contentIntent is the PendingIntent behind the notification, and sending it acts as
            // the user's tap.
            account.notifications().getAllNotifications().get(0).contentIntent.send();
            assertTrue(device.runUntil(() -> device.current() instanceof FLHomeActivity, 20000));
        }
    }

    @Test
    public void newVideoBroadcastIsForThisAppAlone() throws Exception {
        try (SampleAccount account = new SampleAccount()) {
            account.push("nm");

            assertTrue(account.device.runUntil(() -> account.broadcasts().contains("co.prisator.NEW_VIDEO"), 30000));
            for (Intent intent : shadowOf(account.device.app).getBroadcastIntents()) {
                if (intent.getAction().equals("co.prisator.NEW_VIDEO")) {
                    // Each NEW_VIDEO broadcast must name this package, so that no other app's
                    // receiver gets it.
                    assertEquals(account.device.app.getPackageName(), intent.getPackage());
                }
            }
        }
    }

    @Test
    public void otherPushesPostTheirNotificationsAndMessageDeletedDeletesTheMessage() throws Exception {
        try (SampleAccount account = new SampleAccount()) {
            String[][] pushes = {
                {"vw", "Alex Sample watched your video: Your video was watched."},
                {"is", "Alex Sample joined: Send them a video with FlipLip."},
                {"cc", "Alex Sample changed the conversation: New title."},
                {"ri", " haven't joined yet: Invite them again."}};
            for (String[] push : pushes) {
                // Each push carries the title Party, and its text is awaited before the next push
                // is sent; push[0] labels a failed wait.
                account.push(push[0], "title", "Party");
                assertTrue(push[0], account.device.runUntil(() -> account.notificationTexts().contains(push[1]), 30000));
            }

            account.push("md");
            assertTrue(account.device.runUntil(() -> Message.get(SampleAccount.MID) == null, 30000));
            // One message remains in the sample conversation after the deletion.
            assertEquals(1, Conversation.getByServerConversationID(SampleAccount.CID).getMessages().size());
            // The notification under the message's id, the repeat invite's, goes with it.
            assertTrue(account.device.runUntil(() -> !account.notificationTexts().contains(pushes[3][1]), 1000));
        }
    }

    @Test
    public void pushForAConversationTheServerDoesNotHaveIsDropped() throws Exception {
        try (SampleAccount account = new SampleAccount(); AppLog log = new AppLog()) {
            account.push("nm", "cid", "NoSuchConversation000A");

            assertTrue(account.device.runUntil(() -> log.has(Level.WARN, "Failed to get conversation"), 30000));
            // After the warning, run(500) gives any later work time to happen, so the absence
            // checks below can't pass too early.
            account.device.run(500);
            assertFalse(account.broadcasts().contains("co.prisator.NEW_VIDEO"));
            assertNull(Message.get(SampleAccount.MID));
            assertEquals(0, account.notifications().size());
        }
    }
}
