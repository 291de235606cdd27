package co.prisator.fliplip.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import co.prisator.common.models.Video;
import co.prisator.fliplip.HomeScreen;
import co.prisator.fliplip.R;
import co.prisator.fliplip.activities.FLHomeActivity;
import co.prisator.stubs.AppDevice;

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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FLRecorderFragmentTest {
    private AppDevice device;
    private FLHomeActivity home;

    @Before
    public void openHome() {
        device = new AppDevice();
        home = HomeScreen.open(device);
        device.tap("fl_activity_home_tip", 50);
    }

    @Test
    public void holdingRecordWritesTheRecordingAndPlaysItToTheEnd() throws Exception {
        device.tap("activity_home_record", 2000);
        assertTrue(((ProgressBar) home.findViewById(R.id.fl_activity_home_progress_bar)).getProgress() > 0);
        waitFor(() -> home.getSelectedVideo() != null);

        Video video = Video.get(home.getSelectedVideo().getID());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                video.getKey() + ".mp4");
        Movie movie = MovieCreator.build(file.getPath());
        Track pictures = movie.getTracks().get(0);
        Track sound = movie.getTracks().get(1);
        assertEquals("vide", pictures.getHandler());
        assertEquals("soun", sound.getHandler());
        // Each frame the device's encoder gave holds its own time, which is where the MP4 puts it.
        List<Sample> frames = pictures.getSamples();
        assertTrue(frames.size() > 30);
        long first = frames.get(0).asByteBuffer().order(ByteOrder.LITTLE_ENDIAN).getLong();
        long ticks = 0;
        for (int i = 0; i < frames.size(); i++) {
            long timeUs = frames.get(i).asByteBuffer().order(ByteOrder.LITTLE_ENDIAN).getLong();
            assertEquals(Math.round(timeUs * 0.09) - Math.round(first * 0.09), ticks);
            ticks += pictures.getSampleDurations()[i];
        }
        // The sound is 100 ms of silence, then the microphone's 440 Hz tone as it was read.
        List<Sample> sounds = sound.getSamples();
        for (int i = 0; i < sounds.size(); i++) {
            ByteBuffer pcm = sounds.get(i).asByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
            for (int n = 0; n < 1024; n++) {
                long at = i * 1024L + n;
                assertEquals(i < 4 ? 0 : (short) (16384 * Math.sin(2 * Math.PI * 440 * at / 44100)), pcm.getShort());
            }
        }
        long lengthMs = pictures.getDuration() * 1000 / pictures.getTrackMetaData().getTimescale();
        assertTrue(lengthMs > 1000);
        assertEquals(lengthMs, video.getDurationMs(), 300);

        assertEquals(View.GONE, home.findViewById(R.id.activity_home_replay).getVisibility());
        waitFor(() -> home.findViewById(R.id.activity_home_replay).isShown());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            device.run(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
