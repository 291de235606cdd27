/*
 * Drives the record-and-send screen through AppDevice the way a user would, then checks what the
 * app leaves behind. Each test records or opens the home screen, taps send, retake or export by
 * view id name, and lets the app settle. It then checks the files in public external storage, the
 * Video rows, the intents the app started and which views are shown. The exported helper builds
 * the paths the app is expected to write. AppDevice only records intents aimed at other apps, so
 * the share and store intents are read back as the last entry of its started list.
 */
package co.prisator.fliplip.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import co.prisator.common.models.Video;
import co.prisator.fliplip.HomeScreen;
import co.prisator.fliplip.OtherApps;
import co.prisator.fliplip.R;
import co.prisator.fliplip.activities.FLHomeActivity;
import co.prisator.stubs.AppDevice;
import co.prisator.stubs.hbmx.StandInVideoConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FLRecordAndSendFragmentTest {

    /**
     * Resolves name inside the given public external storage directory, such as DIRECTORY_MOVIES
     * with "key.mp4". It only builds the path, so callers check exists or length themselves.
     */
    private static File exported(String directory, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(directory), name);
    }

    @Test
    public void sendExportsWithTheChosenEffectToMessengerAndTheRecorderShowsOnReturn() {
        // Without this install, the send opens a store page instead, as
        // withoutMessengerTheSdkOpensItsStorePage shows.
        OtherApps.installMessenger();
        AppDevice device = new AppDevice();
        FLHomeActivity home = HomeScreen.record(device);
        device.tap("acivity_home_fliplip_voice_panel_robot", 50);
        device.tap("messenger_send_button", 50);
        device.settle(10000);

        // The export is named after the selected video's key plus an _exported suffix, in the same
        // Movies directory as the raw key.mp4 recording.
        File file = exported(Environment.DIRECTORY_MOVIES, home.getSelectedVideo().getKey() + "_exported.mp4");
        assertTrue(file.length() > 0);
        // The converter's APPLIED must hold the ROBOT effect chosen on the voice panel, paired
        // with the exported file's absolute path.
        assertTrue(StandInVideoConverter.APPLIED.contains("audioEffect ROBOT " + file.getAbsolutePath()));
        // started keeps every activity intent in order, so the share is the last one.
        Intent share = device.started.get(device.started.size() - 1).intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.orca", share.getPackage());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Finishes the other app with RESULT_OK and no data, after which the home activity
        // resumes.
        device.returnFromOtherApp(Activity.RESULT_OK, null);
        device.settle(5000);
        assertTrue(device.find("fragment_video_recorder_texture_view").isShown());
        // Once back, the recorder preview takes the screen again, so the send button is no longer
        // shown.
        assertFalse(home.findViewById(R.id.messenger_send_button).isShown());
    }

    @Test
    public void anAudioOnlyRecordingIsSentAsAnM4aFromMusic() {
        OtherApps.installMessenger();
        AppDevice device = new AppDevice();
        HomeScreen.open(device);
        device.tap("fl_activity_home_tip", 50);
        // Back from the first filter to the last ones: the audio-only mask is the fourth.
        for (int i = 0; i < 4; i++) {
            device.swipe("fragment_video_recorder_texture_view", 1);
        }
        // A 2000 ms press-and-hold on record makes the recording.
        device.tap("activity_home_record", 2000);
        device.settle(10000);
        // The activity is taken from the top of AppDevice's stack, because the result of
        // HomeScreen.open was not kept.
        FLHomeActivity home = (FLHomeActivity) device.current();
        device.tap("messenger_send_button", 50);
        device.settle(10000);

        File file = exported(Environment.DIRECTORY_MUSIC, home.getSelectedVideo().getKey() + "_exported.m4a");
        assertTrue(file.length() > 0);
        Intent share = device.started.get(device.started.size() - 1).intent;
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("audio/*", share.getType());
    }

    @Test
    public void withoutMessengerTheSdkOpensItsStorePage() {
        AppDevice device = new AppDevice();
        HomeScreen.record(device);
        device.tap("messenger_send_button", 50);
        device.settle(10000);

        // AppDevice starts no other app, so the store intent is only read back from started.
        Intent store = device.started.get(device.started.size() - 1).intent;
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.facebook.orca", store.getDataString());
    }

    @Test
    public void retakeDeletesTheUnsentRecordingAndReturnsToTheCamera() {
        AppDevice device = new AppDevice();
        FLHomeActivity home = HomeScreen.record(device);
        Video video = home.getSelectedVideo();
        // The raw, unexported recording sits in Movies as key.mp4, without the _exported suffix.
        File recording = exported(Environment.DIRECTORY_MOVIES, video.getKey() + ".mp4");
        assertTrue(recording.exists());

        device.tap("fragment_record_and_send_retake", 50);
        device.settle(5000);
        assertFalse(recording.exists());
        // Retake also removes the Video row, so looking it up by id returns null.
        assertNull(Video.get(video.getID()));
        assertTrue(device.find("fragment_video_recorder_texture_view").isShown());
    }

    @Test
    public void retakeKeepsARecordingThatWasExported() {
        AppDevice device = new AppDevice();
        FLHomeActivity home = HomeScreen.record(device);
        Video video = home.getSelectedVideo();
        // Export and then download save the recording, and after that retake must leave both the
        // file and the row.
        device.tap("fragment_record_and_send_export", 50);
        device.tap("view_export_download", 50);
        device.settle(10000);

        device.tap("fragment_record_and_send_retake", 50);
        device.settle(5000);
        assertTrue(exported(Environment.DIRECTORY_MOVIES, video.getKey() + ".mp4").exists());
        assertNotNull(Video.get(video.getID()));
    }
}
