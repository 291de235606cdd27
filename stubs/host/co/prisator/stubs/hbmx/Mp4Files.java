package co.prisator.stubs.hbmx;

import co.prisator.hbmx.Error;
import co.prisator.hbmx.ErrorCode;

import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.boxes.sampleentry.SampleEntry;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the MP4 container code of the absent library hbmx_android, on the served
 * org.mp4parser library: a track built from the samples handed in, and reading and writing files.
 */
final class Mp4Files {

    static final String VIDEO = "vide";
    static final String AUDIO = "soun";

    private Mp4Files() {
    }

    /**
     * A track kept in memory. Sample times are in microseconds; each sample lasts until the next
     * one starts, and the last one as long as the one before it (or defaultDurationUs).
     */
    static final class MemoryTrack extends AbstractTrack {
        private final String _handler;
        private final SampleEntry _entry;
        private final TrackMetaData _metaData = new TrackMetaData();
        private final long _defaultDurationUs;
        private final List<Sample> _samples = new ArrayList<Sample>();
        private final List<Long> _timesUs = new ArrayList<Long>();
        private final List<Long> _syncSamples;

        MemoryTrack(String handler, SampleEntry entry, long timescale, long defaultDurationUs,
                    boolean hasSyncTable) {
            super(handler);
            _handler = handler;
            _entry = entry;
            _defaultDurationUs = defaultDurationUs;
            _syncSamples = hasSyncTable ? new ArrayList<Long>() : null;
            _metaData.setTimescale(timescale);
        }

        void add(byte[] data, long timeUs, boolean sync) {
            _samples.add(new SampleImpl(ByteBuffer.wrap(data), _entry));
            _timesUs.add(timeUs);
            if (sync && _syncSamples != null) {
                _syncSamples.add((long) _samples.size());
            }
        }

        void clear() {
            _samples.clear();
            _timesUs.clear();
            if (_syncSamples != null) {
                _syncSamples.clear();
            }
        }

        @Override
        public long[] getSampleDurations() {
            int count = _samples.size();
            long[] durations = new long[count];
            long lastUs = _defaultDurationUs;
            for (int i = 0; i < count; i++) {
                long startUs = _timesUs.get(i);
                long endUs = Math.max((i + 1 < count) ? _timesUs.get(i + 1) : startUs + lastUs, startUs);
                lastUs = endUs - startUs;
                durations[i] = ticks(endUs) - ticks(startUs);
            }
            return durations;
        }

        private long ticks(long timeUs) {
            return Math.round(timeUs * (double) _metaData.getTimescale() / 1000000.0);
        }

        @Override
        public long[] getSyncSamples() {
            if (_syncSamples == null) {
                return null;
            }
            long[] sync = new long[_syncSamples.size()];
            for (int i = 0; i < sync.length; i++) {
                sync[i] = _syncSamples.get(i);
            }
            return sync;
        }

        @Override
        public List<SampleEntry> getSampleEntries() {
            return Collections.singletonList(_entry);
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return _metaData;
        }

        @Override
        public String getHandler() {
            return _handler;
        }

        @Override
        public List<Sample> getSamples() {
            return _samples;
        }

        @Override
        public void close() {
        }
    }

    static void write(List<Track> tracks, String path) throws IOException {
        Movie movie = new Movie();
        for (Track track : tracks) {
            movie.addTrack(track);
        }
        FileOutputStream out = new FileOutputStream(path);
        try {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        } finally {
            out.close();
        }
    }

    static Movie read(String path) throws IOException {
        return MovieCreator.build(path);
    }

    /** The Error for a file that read failed on: missing, or no MP4. */
    static Error readError(String path, Exception e) {
        return StandIn.error(e instanceof FileNotFoundException ? ErrorCode.FILE_NOT_FOUND : ErrorCode.INVALID_DATA_FORMAT,
                "cannot read " + path + ": " + e);
    }

    /** The first track with the handler, or null. */
    static Track track(Movie movie, String handler) {
        for (Track track : movie.getTracks()) {
            if (handler.equals(track.getHandler())) {
                return track;
            }
        }
        return null;
    }

    static void close(Movie movie) {
        for (Track track : movie.getTracks()) {
            try {
                track.close();
            } catch (IOException ignored) {
            }
        }
    }
}
