/*
 * Exercises the home screen's recorder through AppDevice. It covers swiping through filter graphs,
 * flipping cameras and toggling flash, recording and checking the written MP4 frame by frame, and
 * recovering when the camera or microphone is held. Each test starts from openHome, which opens
 * the home screen and takes the recorder fragment held by the home fragment. Tests act by taps and
 * swipes, then poll with waitFor while AppDevice advances the clock, because camera and recording
 * work complete asynchronously. Static switches on DeviceCamera and DeviceMicrophone are set
 * inside try blocks and cleared in finally, so later tests see a working device.
 */
package co.prisator.fliplip.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import co.prisator.common.CommonApplication;
import co.prisator.common.activities.FlowManager;
import co.prisator.common.fragments.RecorderFragment;
import co.prisator.common.models.Video;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.gl.VideoFilterNode;
import co.prisator.common.video.recorder.VideoRecorder;
import co.prisator.fliplip.HomeScreen;
import co.prisator.fliplip.R;
import co.prisator.fliplip.activities.FLHomeActivity;
import co.prisator.stubs.AppDevice;
import co.prisator.stubs.device.DeviceCamera;
import co.prisator.stubs.device.DeviceMicrophone;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FLRecorderFragmentTest {
    /**
     * Resource id name of the camera preview, which takes the swipes and double taps.
     */
    private static final String PREVIEW = "fragment_video_recorder_texture_view";
    private AppDevice device;
    private FLHomeActivity home;
    private FLRecorderFragment recorder;

    @Before
    public void openHome() {
        // AppDevice is made first so that the app's local broadcasts start empty.
        device = new AppDevice();
        home = HomeScreen.open(device);
        device.tap("fl_activity_home_tip", 50);
        // The recorder is read from the home fragment's _recorder field rather than from the
        // fragment manager.
        recorder = ((FLHomeFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.fl_activity_home_fragment_stub))._recorder;
    }

    @Test
    public void swipesMoveThroughTheFilterGraphsAndTheAudioOnlyMaskShowsItsOverlay() {
        // newToast returns null unless a new toast was shown since the last call, so each check
        // also proves a toast appeared for that swipe.
        assertEquals(home.getString(R.string.camera_preview_swipe_for_fun), device.newToast());
        device.swipe(PREVIEW, 1);
        // A rightward swipe steps the filter index down with wraparound: from 0 it goes to 19, and
        // a leftward swipe brings it back to 0.
        assertEquals(19, recorder._currentFilterGraphIndex);
        assertEquals(home.getString(R.string.camera_preview_filter_natural), device.newToast());
        device.swipe(PREVIEW, -1);
        assertEquals(0, recorder._currentFilterGraphIndex);
        assertEquals(home.getString(R.string.camera_preview_filter_fish_eye), device.newToast());
        // By the steps above, four rightward swipes go 0, 19, 18, 17, 16 and land on the
        // audio-only mask.
        for (int i = 0; i < 4; i++) {
            device.swipe(PREVIEW, 1);
        }
        assertEquals(home.getString(R.string.mask_audio_only), device.newToast());
        // The overlay appears asynchronously, so it is polled; one leftward swipe leaves the mask
        // and must hide it again.
        waitFor(() -> home.findViewById(R.id.activity_home_audio_only_preview_overlay).isShown());
        device.swipe(PREVIEW, -1);
        assertEquals(home.getString(R.string.camera_preview_filter_stretch), device.newToast());
        waitFor(() -> !home.findViewById(R.id.activity_home_audio_only_preview_overlay).isShown());
    }

    @Test
    public void flipAndDoubleTapSwitchCamerasAndFlashLightsTheTorchOrTheFront() {
        // Checks flash on the camera open at start, flips with the button, checks flash on the
        // other camera, then flips back by a double tap on the preview: two 50 ms taps 100 ms
        // apart.
        flashOnAndOff();
        flip(() -> device.tap("fl_fragment_recorder_flip_button", 50));
        flashOnAndOff();
        flip(() -> {
            device.tap(PREVIEW, 50);
            device.run(100);
            device.tap(PREVIEW, 50);
        });
    }

    @Test
    public void theFrontCamerasFlashGoesOffWithThePauseAsItsButtonShowsOnResume() {
        // Flips only when the back camera is open, so the flash tap below always reaches the front
        // camera.
        if (!CameraManager.getInstance().isFrontCameraOpen()) {
            flip(() -> device.tap("fl_fragment_recorder_flip_button", 50));
        }
        // The front flash swaps the filter's input node, so the node seen before the tap shows
        // when flash turns on and when it turns off.
        VideoFilterNode cameraNode = recorder.getCurrentFilter().getInputNode();
        device.tap("fl_fragment_recorder_flash_button", 50);
        waitFor(() -> recorder.getCurrentFilter().getInputNode() != cameraNode);
        // Going to the background and back turns the front flash off: the input node returns to
        // the camera node and the flash button shows again, and the next tap turns flash on once
        // more.
        device.pressHome();
        device.returnToApp();
        waitFor(() -> home.findViewById(R.id.fl_fragment_recorder_flash_button).isShown()
                && recorder.getCurrentFilter().getInputNode() == cameraNode);
        device.tap("fl_fragment_recorder_flash_button", 50);
        waitFor(() -> recorder.getCurrentFilter().getInputNode() != cameraNode);
    }

    /**
     * Runs a flip gesture and waits until the front/back state has changed and the flip button is
     * shown. Going from front to back must open camera id 0, going from back to front id 1, and
     * the preview must be running.
     */
    private void flip(Runnable gesture) {
        boolean front = CameraManager.getInstance().isFrontCameraOpen();
        gesture.run();
        waitFor(() -> CameraManager.getInstance().isFrontCameraOpen() != front
                && home.findViewById(R.id.fl_fragment_recorder_flip_button).isShown());
        assertEquals(front ? 0 : 1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    /**
     * On the back camera, one flash tap sets torch mode in the camera parameters and a second tap
     * sets it off.
     */
    private void flashOnAndOff() {
        if (!CameraManager.getInstance().isFrontCameraOpen()) {
            device.tap("fl_fragment_recorder_flash_button", 50);
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
            device.tap("fl_fragment_recorder_flash_button", 50);
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
            return;
        }
        // The front camera's flash is night vision ahead of the filter graph...
        VideoFilterNode cameraNode = recorder.getCurrentFilter().getInputNode();
        device.tap("fl_fragment_recorder_flash_button", 50);
        waitFor(() -> recorder.getCurrentFilter().getInputNode() != cameraNode);
        device.tap("fl_fragment_recorder_flash_button", 50);
        waitFor(() -> recorder.getCurrentFilter().getInputNode() == cameraNode);
        // ...or, without video effects, a white overlay on the screen.
        CommonApplication.getInstance().getFlow().setRecorderType(FlowManager.RecorderType.CALLBACK);
        ViewGroup screen = (ViewGroup) home.getWindow().getDecorView();
        int views = screen.getChildCount();
        device.tap("fl_fragment_recorder_flash_button", 50);
        assertEquals(views + 1, screen.getChildCount());
        device.tap("fl_fragment_recorder_flash_button", 50);
        assertEquals(views, screen.getChildCount());
        // DEFAULT is restored so that the calling test's later flips and flash checks run with
        // video effects.
        CommonApplication.getInstance().getFlow().setRecorderType(FlowManager.RecorderType.DEFAULT);
    }

    @Test
    public void holdingRecordWritesTheRecordingAndPlaysItToTheEnd() throws Exception {
        // Holds record for 2000 ms, and the progress bar must already have moved by the time the
        // finger lifts.
        device.tap("activity_home_record", 2000);
        assertTrue(((ProgressBar) home.findViewById(R.id.fl_activity_home_progress_bar)).getProgress() > 0);
        waitFor(() -> home.getSelectedVideo() != null);

        Video video = Video.get(home.getSelectedVideo().getID());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                video.getKey() + ".mp4");
        // The file is found by the video's key in DIRECTORY_MOVIES; track 0 must be video and
        // track 1 sound.
        Movie movie = MovieCreator.build(file.getPath());
        Track pictures = movie.getTracks().get(0);
        Track sound = movie.getTracks().get(1);
        assertEquals("vide", pictures.getHandler());
        assertEquals("soun", sound.getHandler());
        // Each frame the device's encoder gave holds its own time, which is where the MP4 puts it.
        List<Sample> frames = pictures.getSamples();
        assertTrue(frames.size() > 30);
        // Each video sample starts with a little-endian long holding the frame time in
        // microseconds, and the first frame's time is the origin.
        long first = frames.get(0).asByteBuffer().order(ByteOrder.LITTLE_ENDIAN).getLong();
        long ticks = 0;
        for (int i = 0; i < frames.size(); i++) {
            long timeUs = frames.get(i).asByteBuffer().order(ByteOrder.LITTLE_ENDIAN).getLong();
            // 0.09 turns microseconds into ticks of 1/90000 s, and the sample durations summed so
            // far must match. For example, a frame at 33,333 µs after a first at 0 gives
            // round(2999.97) = 3000, so the durations before it must add up to 3000.
            assertEquals(Math.round(timeUs * 0.09) - Math.round(first * 0.09), ticks);
            ticks += pictures.getSampleDurations()[i];
        }
        // The sound is 100 ms of silence, then the microphone's 440 Hz tone as it was read.
        List<Sample> sounds = sound.getSamples();
        // Each sound sample holds 1024 16-bit little-endian PCM values at 44100 Hz, and the first
        // 4 samples must be all zero.
        for (int i = 0; i < sounds.size(); i++) {
            ByteBuffer pcm = sounds.get(i).asByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
            for (int n = 0; n < 1024; n++) {
                // at counts values from the start of the track, silence included, so the tone's
                // phase runs on from there; sample 4, value 0 has at = 4096.
                long at = i * 1024L + n;
                assertEquals(i < 4 ? 0 : (short) (16384 * Math.sin(2 * Math.PI * 440 * at / 44100)), pcm.getShort());
            }
        }
        // Track duration over its timescale gives milliseconds; the clip must last more than a
        // second and agree with the stored duration within 500 ms.
        long lengthMs = pictures.getDuration() * 1000 / pictures.getTrackMetaData().getTimescale();
        assertTrue(lengthMs > 1000);
        assertEquals(lengthMs, video.getDurationMs(), 500);

        // Replay is hidden right after recording and shows once playback reaches the end, and no
        // dialog may have been raised.
        assertEquals(View.GONE, home.findViewById(R.id.activity_home_replay).getVisibility());
        waitFor(() -> home.findViewById(R.id.activity_home_replay).isShown());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCameraThatFailsToOpenShowsTheErrorWhoseOkRetries() {
        String error = home.getString(R.string.activity_video_recorder_notification_camera_error);
        // With the camera held, opening it fails: the flip shows the error, and pressing OK while
        // the camera is still held shows the error again.
        DeviceCamera.held = true;
        try {
            device.tap("fl_fragment_recorder_flip_button", 50);
            waitFor(() -> device.texts().contains(error));
            device.tap("android:id/button1", 50);
            waitFor(() -> device.texts().contains(error));
        } finally {
            // Cleared in finally so that a failed check cannot leave the camera held for later
            // tests.
            DeviceCamera.held = false;
        }
        // Pressing OK with the camera free retries the open, so the error goes and the preview
        // runs.
        device.tap("android:id/button1", 50);
        waitFor(() -> home.findViewById(R.id.fl_fragment_recorder_flip_button).isShown());
        assertFalse(device.texts().contains(error));
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void aCameraWhoseFrameRateTopsOutUnderTheProfilesRecordsAtItsTopFramesPerSecond() {
        String range = DeviceCamera.fpsRange;
        // Camera fps ranges are in thousandths of a frame per second, so 24000 caps this camera at
        // 24 fps, which getVideoFPS must then report.
        DeviceCamera.fpsRange = "10000,24000";
        try {
            // The next open measures the camera again.
            CameraManager.getInstance().resetCamera();
            Camera before = camera();
            device.tap("fl_fragment_recorder_flip_button", 50);
            // camera() may be null while the camera reopens, so a new, non-null instance means the
            // flip has finished opening.
            waitFor(() -> camera() != null && camera() != before
                    && home.findViewById(R.id.fl_fragment_recorder_flip_button).isShown());
            assertEquals(24, CameraManager.getInstance().getVideoFPS());
        } finally {
            DeviceCamera.fpsRange = range;
            // The cameras' measures outlive this test's app.
            CameraManager.getInstance().resetCamera();
        }
    }

    @Test
    public void aSecondStartWhileRecordingKeepsTheRecordingThatRuns() {
        // The VideoRecorder behind the fragment is taken by reflection so that startRecording can
        // be called on it directly while the fragment's recording runs.
        VideoRecorder videoRecorder = ReflectionHelpers.getField(recorder, "_recorder");
        recorder.start();
        device.run(1500);
        videoRecorder.startRecording();
        device.run(500);
        recorder.stop();
        waitFor(() -> home.getSelectedVideo() != null);
        // About 1500 + 500 ms pass, so a duration above 1800 ms shows that the first recording ran
        // on through the second start.
        assertTrue(Video.get(home.getSelectedVideo().getID()).getDurationMs() > 1800);
    }

    @Test
    public void aGifRecordingStopsAtItsOwnLimit() {
        // A fresh empty Video is saved before it is passed to start with a limit of 1000.
        Video video = Video.createEmpty(true);
        video.update();
        recorder.start(video, 1000, RecorderFragment.RecordMode.RECORD_MODE_ANIMATED_GIF);
        // No stop is called: recording must begin and then end on its own, each within waitFor's
        // ten seconds.
        waitFor(() -> recorder.isRecording());
        waitFor(() -> !recorder.isRecording());
    }

    @Test
    public void aRecordingWhoseMicrophoneIsHeldFailsAndTheNextOneRecords() {
        DeviceMicrophone.held = true;
        try {
            // A 500 ms hold while the microphone is held, which the test name expects to fail.
            device.tap("activity_home_record", 500);
            device.run(500);
        } finally {
            DeviceMicrophone.held = false;
        }
        // Holds the id of any video the failed attempt selected, or null, so the next recording
        // must select a different one.
        String failed = home.getSelectedVideo() == null ? null : home.getSelectedVideo().getID();
        device.tap("activity_home_record", 2000);
        waitFor(() -> home.getSelectedVideo() != null && !home.getSelectedVideo().getID().equals(failed));
    }

    /**
     * Reads CameraManager's private _camera field, which callers treat as possibly null while a
     * camera reopens.
     */
    private static Camera camera() {
        return ReflectionHelpers.getField(CameraManager.getInstance(), "_camera");
    }

    /**
     * Polls up to 100 times with 100 ms of app running between checks, about 10 s in all. A
     * condition already true costs no time, and one that never holds fails the final assertion.
     */
    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            device.run(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
