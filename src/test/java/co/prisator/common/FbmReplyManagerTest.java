/*
 * Tests how the app answers a reply request from Messenger. The helper reply builds an ACTION_PICK
 * intent that carries the thread token inside the al_applink_data bundle, and replyFromMessenger
 * resolves that intent against the package manager and starts the matching activity on an
 * AppDevice. The two device tests then record a video or open the home screen, and check the
 * result that the first-started activity receives. The last test calls FbmReplyManager's singleton
 * directly, with updateFbmReply, and reads isFbmReply.
 */
package co.prisator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import co.prisator.fliplip.HomeScreen;
import co.prisator.fliplip.activities.FLHomeActivity;
import co.prisator.stubs.AppDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FbmReplyManagerTest {

    /** Messenger's reply intent for a thread, aimed at this app; the token may be missing. */
    private static Intent reply(String threadToken) {
        Bundle extras = new Bundle();
        // The token goes in a nested extras bundle under al_applink_data, not as a top-level
        // extra; reply(null) builds the same intent with a null token, which the last test expects
        // not to count as a reply.
        extras.putString("com.facebook.orca.extra.THREAD_TOKEN", threadToken);
        extras.putBoolean("com.facebook.orca.extra.IS_REPLY", true);
        Bundle appLink = new Bundle();
        appLink.putBundle("extras", extras);
        return new Intent(Intent.ACTION_PICK).addCategory(Intent.CATEGORY_DEFAULT)
                .addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
                .setPackage("co.prisator.fliplip").putExtra("al_applink_data", appLink);
    }

    private static Activity replyFromMessenger(AppDevice device) {
        Intent reply = reply("thread-7");
        // resolveActivity finds the app activity whose filter matches this action and these
        // categories, so the test needs no class name; if nothing matched, info would be null and
        // the next line would throw.
        ResolveInfo info = device.app.getPackageManager().resolveActivity(reply, 0);
        // The returned activity is the one whose result code and result intent the tests inspect
        // later.
        return device.start(reply.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    @Test
    public void aReplyFromMessengerRecordsAndHandsTheExportBackAsTheResult() {
        AppDevice device = new AppDevice();
        Activity splash = replyFromMessenger(device);
        FLHomeActivity home = HomeScreen.record(device);
        // The selected video's key names the exported file that is checked below.
        String key = home.getSelectedVideo().getKey();
        device.tap("messenger_send_button", 50);
        device.settle(10000);

        // A null current activity shows that the app closed back to its caller after sending.
        assertNull(device.current());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        Intent result = shadowOf(splash).getResultIntent();
        // The export is expected as <key>_exported.mp4 in the public Movies folder, e.g. key abc
        // gives Movies/abc_exported.mp4, and the result's data URI must point at that same file.
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                key + "_exported.mp4");
        assertTrue(exported.length() > 0);
        assertEquals(Uri.fromFile(exported), result.getData());
        assertEquals("video/mp4", result.getType());
        // The thread token from the incoming intent must come back unchanged in the result.
        assertEquals("thread-7", result.getStringExtra("com.facebook.orca.extra.THREAD_TOKEN"));
    }

    @Test
    public void inAReplyTheHomeUpButtonLeaves() {
        AppDevice device = new AppDevice();
        Activity splash = replyFromMessenger(device);
        FLHomeActivity home = HomeScreen.open(device);
        ArrayList<View> up = new ArrayList<View>();
        // The up button is found by its content description, using appcompat's up string;
        // up.get(0) assumes at least one view matched.
        home.getWindow().getDecorView().findViewsWithText(up,
                home.getString(android.support.v7.appcompat.R.string.abc_action_bar_up_description),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        device.settle(5000);

        assertNull(device.current());
        // In reply mode, leaving through up reports RESULT_CANCELED to the starting activity.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).getResultCode());
    }

    @Test
    public void onlyAnIntentWithAThreadTokenIsAReplyAndAnyOtherEndsIt() {
        FbmReplyManager replies = FbmReplyManager.getInstance();
        // Each updateFbmReply call replaces the previous state: a token makes it a reply, and a
        // null token or a null intent clears it, so the calls test both ways out of reply mode.
        replies.updateFbmReply(reply("thread-7"));
        assertTrue(replies.isFbmReply());
        replies.updateFbmReply(reply(null));
        assertFalse(replies.isFbmReply());
        replies.updateFbmReply(reply("thread-7"));
        replies.updateFbmReply(null);
        assertFalse(replies.isFbmReply());
    }
}
