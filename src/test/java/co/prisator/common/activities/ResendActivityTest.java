/*
 * Records a video, backs out, and opens the resend list through the home menu. Then it finds that
 * video's row, checks its duration text and thumbnail, and picks it. It expects home to show the
 * video ready to send with the replay control, and expects the file and its Video row to outlast a
 * retake.
 */
package co.prisator.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import co.prisator.common.models.Video;
import co.prisator.fliplip.HomeScreen;
import co.prisator.fliplip.R;
import co.prisator.fliplip.activities.FLHomeActivity;
import co.prisator.stubs.AppDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResendActivityTest {

    @Test
    public void resendListsTheSavedVideoAndPlaysThePickedOneReadyToSend() {
        AppDevice device = new AppDevice();
        FLHomeActivity home = HomeScreen.record(device);
        Video video = home.getSelectedVideo();
        home.onBackPressed();
        device.settle(5000);
        // A PopupMenu gives a Menu for onPrepareOptionsMenu to fill, so the resend item can be
        // found by id and passed to onOptionsItemSelected as a tap would pass it.
        PopupMenu menu = new PopupMenu(home, home.getWindow().getDecorView());
        home.onPrepareOptionsMenu(menu.getMenu());
        home.onOptionsItemSelected(menu.getMenu().findItem(R.id.activity_fl_resend));
        device.settle(5000);

        assertTrue(device.current() instanceof ResendActivity);
        // Videos of earlier tests stay in the app's database; scroll to this one's row.
        ListView list = (ListView) device.find("activity_resend_list");
        int position = 0;
        // The loop assumes the video is listed; if it isn't, the search runs past the last row and
        // the test fails there.
        while (!((Video) list.getItemAtPosition(position)).getID().equals(video.getID())) {
            position++;
        }
        list.setSelection(position);
        device.run(100);
        // getChildAt takes an index among visible rows, so the position is offset by the first
        // visible one: e.g. position 12 with row 9 at the top gives child 3.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        long durationMs = Video.get(video.getID()).getDurationMs();
        assertTrue(durationMs > 0);
        // The text shows whole seconds by integer division: 4700 ms reads Duration: 4s.
        assertEquals("Duration: " + durationMs / 1000 + "s",
                ((TextView) row.findViewById(R.id.adapter_resend_video_primary_text)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.adapter_resend_video_thumb)).getDrawable());
        list.performItemClick(row, position, position);
        device.settle(10000);

        assertEquals(home, device.current());
        assertEquals(video.getID(), home.getSelectedVideo().getID());
        assertTrue(device.find("messenger_send_button").isShown());
        View replay = home.findViewById(R.id.activity_home_replay);
        // Polls up to 50 times at 100 ms each for replay to show before asserting.
        for (int i = 0; i < 50 && !replay.isShown(); i++) {
            device.run(100);
        }
        assertTrue(replay.isShown());
        // A resent video stays on a retake.
        device.tap("fragment_record_and_send_retake", 50);
        device.settle(5000);
        // The saved <key>.mp4 in Movies must still exist after the retake.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                video.getKey() + ".mp4").exists());
        assertNotNull(Video.get(video.getID()));
    }
}
