package co.prisator.stubs.hbmx;

import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.CropType;
import co.prisator.hbmx.Error;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.Image;
import co.prisator.hbmx.VideoConverterIntf;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the video converter of the absent library hbmx_android. It rewrites the input MP4
 * into the output, through a platform temp file: all tracks for the audio effect and the
 * watermark, the audio track alone for the audio-only conversion. The voice effect and the
 * watermark compositing belong to the media engine, so the samples pass through unchanged; what
 * each conversion was asked to apply is kept in {@link #APPLIED}.
 */
public final class StandInVideoConverter extends VideoConverterIntf {

    /** One line a conversion: "audioEffect ROBOT out.mp4", "audioOnly ROBOT out.m4a", "watermark 64x32 out.mp4". */
    public static final List<String> APPLIED = Collections.synchronizedList(new ArrayList<String>());

    private final String _input;
    private final String _output;

    StandInVideoConverter(String input, String output) {
        _input = input;
        _output = output;
    }

    @Override
    public Error applyAudioEffect(AudioEffect effect) {
        APPLIED.add("audioEffect " + effect + " " + _output);
        return convert(false);
    }

    @Override
    public Error convertToMp4AudioWithEffect(AudioEffect effect) {
        APPLIED.add("audioOnly " + effect + " " + _output);
        return convert(true);
    }

    @Override
    public Error addWatermarkToVideo(Image watermarkImage, int x, int y, int width, int height) {
        APPLIED.add("watermark " + watermarkImage.getWidth() + "x" + watermarkImage.getHeight() + " " + _output);
        return convert(false);
    }

    @Override
    public Error addWatermarkToAnimatedGif(Image watermarkImage, int x, int y, int width, int height) {
        throw new UnsupportedOperationException("the app makes no GIFs");
    }

    @Override
    public Error convertToAnimatedGif(int fps, CropType croptype, int height, int width) {
        throw new UnsupportedOperationException("the app makes no GIFs");
    }

    private Error convert(boolean audioOnly) {
        Movie movie;
        try {
            movie = Mp4Files.read(_input);
        } catch (IOException | RuntimeException e) {
            return Mp4Files.readError(_input, e);
        }
        try {
            List<Track> tracks = new ArrayList<Track>();
            for (Track track : movie.getTracks()) {
                if (!audioOnly || Mp4Files.AUDIO.equals(track.getHandler())) {
                    tracks.add(track);
                }
            }
            if (tracks.isEmpty()) {
                return StandIn.error(ErrorCode.INVALID_DATA_FORMAT,
                        _input + " has no " + (audioOnly ? "audio track" : "tracks"));
            }
            String temp = StandIn.platform.createTempFile();
            if (temp == null) {
                return StandIn.error(ErrorCode.UNKNOWN_ERROR, "no temp file for " + _output);
            }
            Mp4Files.write(tracks, temp);
            Path output = Paths.get(_output);
            Files.createDirectories(output.toAbsolutePath().getParent());
            Files.move(Paths.get(temp), output, StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (IOException | RuntimeException e) {
            return StandIn.error(ErrorCode.UNKNOWN_ERROR, "cannot write " + _output + ": " + e);
        } finally {
            Mp4Files.close(movie);
        }
    }
}
