/*
 * Records a video on the home screen and checks the player and send fragments it brings up. record
 * holds the record button, waits for a selected video and finds both child fragments of the home
 * fragment. Tests then tap voice toggles, reattach the player's view, or damage the saved file.
 * They read the player's private _player and _currentPosition through reflection. waitFor runs the
 * device in steps until a condition holds, or fails the test.
 */
package co.prisator.fliplip.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ToggleButton;

import co.prisator.fliplip.HomeScreen;
import co.prisator.fliplip.R;
import co.prisator.fliplip.activities.FLHomeActivity;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.VideoPlayerIntf;
import co.prisator.stubs.AppDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** On a phone's screen: on the default 470 dp one, the record button covers voice toggles. */
@RunWith(RobolectricTestRunner.class)
public class FLPlayerFragmentTest {
    /**
     * Set up fresh for each test by openHome; player and sendControls are only set once record has
     * run.
     */
    private AppDevice device;
    private FLHomeActivity home;
    private FLPlayerFragment player;
    private FLRecordAndSendFragment sendControls;

    @Before
    public void openHome() {
        device = new AppDevice();
        home = HomeScreen.open(device);
        // Taps the first-run tip away so that later taps reach the controls under it.
        device.tap("fl_activity_home_tip", 50);
    }

    /** Holds the record button for two seconds; the home screen then plays the recording. */
    private void record() {
        device.tap("activity_home_record", 2000);
        // A selected video means the recording has finished.
        waitFor(() -> home.getSelectedVideo() != null);
        FLHomeFragment homeFragment = (FLHomeFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.fl_activity_home_fragment_stub);
        // Both fragments are children of the home fragment, not of the activity; if either is not
        // found, its field stays null.
        for (Fragment fragment : homeFragment.getChildFragmentManager().getFragments()) {
            if (fragment instanceof FLPlayerFragment) {
                player = (FLPlayerFragment) fragment;
            } else if (fragment instanceof FLRecordAndSendFragment) {
                sendControls = (FLRecordAndSendFragment) fragment;
            }
        }
    }

    @Test
    public void eachVoiceToggleChecksItselfAloneAndRestartsThePlaybackWithItsEffect() {
        record();
        Object[][] toggles = {
            {R.id.acivity_home_fliplip_voice_panel_normal, AudioEffect.NONE},
            {R.id.acivity_home_fliplip_voice_panel_helium, AudioEffect.HELIUM},
            {R.id.acivity_home_fliplip_voice_panel_robot, AudioEffect.ROBOT},
            {R.id.acivity_home_fliplip_voice_panel_girl, AudioEffect.GIRL},
            {R.id.activity_home_fliplip_voice_panel_chipmunk, AudioEffect.CHIPMUNK},
            {R.id.acivity_home_fliplip_voice_panel_macho, AudioEffect.MACHO},
            {R.id.acivity_home_fliplip_voice_panel_echo, AudioEffect.ECHO},
            {R.id.acivity_home_fliplip_voice_panel_god, AudioEffect.GOD},
            {R.id.acivity_home_fliplip_voice_panel_cyborg, AudioEffect.CYBORG},
            {R.id.acivity_home_fliplip_voice_panel_gadget, AudioEffect.GADGET},
            {R.id.activity_home_fliplip_voice_panel_wacko, AudioEffect.WACKO},
        };
        for (Object[] toggle : toggles) {
            // Waits until playback passes 300, so a restart from the beginning shows as a lower
            // position.
            waitFor(() -> position() > 300);
            int before = position();
            // tap takes the view's resource entry name, so the id is turned back into that name.
            device.tap(home.getResources().getResourceEntryName((Integer) toggle[0]), 50);
            for (Object[] other : toggles) {
                // Identity comparison: only the toggle just tapped may be checked, and every other
                // one must be unchecked.
                assertEquals(other == toggle, ((ToggleButton) home.findViewById((Integer) other[0])).isChecked());
            }
            VideoPlayerIntf nativePlayer = ReflectionHelpers.getField(player, "_player");
            assertEquals(toggle[1], nativePlayer.getAudioEffect());
            assertEquals(toggle[1], sendControls._video.getAudioEffect());
            // The playback starts again from the beginning.
            waitFor(() -> position() < before);
        }
    }

    @Test
    public void aPlayAsThePlayersViewIsMadeAgainStartsOnItsNewSurface() {
        record();
        waitFor(() -> home.findViewById(R.id.activity_home_replay).isShown());
        FragmentManager manager = player.getFragmentManager();
        // Detach then attach destroys and recreates the player's view, so play runs against a new
        // surface; executePendingTransactions makes each step take effect at once.
        manager.beginTransaction().detach(player).commit();
        manager.executePendingTransactions();
        manager.beginTransaction().attach(player).commit();
        manager.executePendingTransactions();
        player.play(home.getSelectedVideo());
        // Passing 300 shows that the playback really advances on the new surface.
        waitFor(() -> position() > 300);
    }

    private int position() {
        // ReflectionHelpers reads the private field, which is unboxed to int.
        return ReflectionHelpers.getField(player, "_currentPosition");
    }

    @Test
    public void aVoicePickedBeforeRecordingGoesToThePlayerAndTheSendControls() {
        // The voice is chosen before recording, so the effect must carry over to both new
        // fragments.
        device.tap("acivity_home_fliplip_voice_panel_robot", 50);
        record();
        VideoPlayerIntf nativePlayer = ReflectionHelpers.getField(player, "_player");
        assertEquals(AudioEffect.ROBOT, nativePlayer.getAudioEffect());
        assertEquals(AudioEffect.ROBOT, sendControls._video.getAudioEffect());
    }

    @Test
    public void aPlaybackThatFailsShowsTheErrorWhoseReportStartsTheSupportEmail() throws Exception {
        record();
        waitFor(() -> home.findViewById(R.id.activity_home_replay).isShown());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                home.getSelectedVideo().getKey() + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Overwrites the saved video with a few text bytes so that playing it fails.
            out.write("damaged".getBytes());
        }
        // Back to the camera, then the menu's resend picks the saved video to play it again.
        home.onBackPressed();
        home.onOptionsItemSelected(shadowOf(home).getOptionsMenu().findItem(R.id.activity_fl_resend));
        device.settle(5000);
        // Picks the saved video in the resend list, which plays the damaged file.
        device.tap("adapter_resend_video_primary_text", 50);
        String error = home.getString(R.string.activity_video_notification_play_error);
        waitFor(() -> device.texts().contains(error));

        // button1 is the dialog's positive button, here the one that reports the error.
        device.tap("android:id/button1", 50);
        device.run(100);
        Intent email = device.started.get(device.started.size() - 1).intent;
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(error, email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The report's body must name the failing video's id.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("video id: " + home.getSelectedVideo().getID()));
    }

    private void waitFor(BooleanSupplier condition) {
        // At most 100 steps of device.run(100); the assert afterwards fails the test if the
        // condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            device.run(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
