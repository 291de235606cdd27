package co.prisator.common.video.recorder;

import android.annotation.TargetApi;
import android.media.MediaFormat;

import co.prisator.common.video.codec.Frame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public abstract class AacParser {
    private static final Logger Log = LoggerFactory.getLogger(AacParser.class);
    private static int ADTS_HEADER_SIZE = 7;
    private static final int[] _frequencyMap = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    public static boolean hasAdtsHeader(Frame sample) {
        boolean hasAdtsHeader = false;

        byte[] header = new byte[ADTS_HEADER_SIZE];

        if (sample.buffer.remaining() >= ADTS_HEADER_SIZE) {
            sample.buffer.get(header);
            // This leaves the buffer at position 0, so callers must not rely on an earlier
            // position.
            sample.buffer.rewind();

            int[] unsignedHeader = toUnsigned(header);
            // Matches the 12-bit sync word plus the 0xFC last byte that adtsHeaderForFrame writes.
            if (unsignedHeader[0] == 255 && ((unsignedHeader[1] & 0xF0) == 0xF0) && unsignedHeader[6] == 0xFC) {
                hasAdtsHeader = true;
            }
        }

        return hasAdtsHeader;
    }

    public static byte[] adtsHeaderForFrame(Frame sample, MediaFormat format) {
        byte[] header = new byte[ADTS_HEADER_SIZE];

        int adtsProfile = 1;
        header[0] = (byte) 255;
        // 0xF1 holds the sync bits, MPEG-4 and no CRC, which keeps the header at 7 bytes.
        header[1] = (byte) (0xf1);

        int frameLen = sample.buffer.remaining();
        // The length field counts the header and must fit in 13 bits, so under 8192 bytes. For
        // example, 100 data bytes give 107, and bytes 3..5 become 0x40, 0x0D, 0x7F in mono.
        frameLen += ADTS_HEADER_SIZE;

        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int idx = 0; // default to 96000
        for (int i = 0; i < _frequencyMap.length; i++) {
            if (sampleRate == _frequencyMap[i]) {
                idx = i;
                break;
            }
        }
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // For example, 44100 Hz is index 4, which gives 0x50. The 3-bit channel configuration
        // spans the last bit of byte 2 and the top two bits of byte 3.
        header[2] = (byte) ((adtsProfile << 6) | (idx << 2) | 0x40 | (channels >> 2));
        header[3] = (byte) (((channels & 0x3) << 6) | (frameLen >> 11));
        header[4] = (byte) ((frameLen >> 3) & 0xFF);
        header[5] = (byte) (((frameLen & 0x7) << 5) | 0x1f);
        header[6] = (byte) 0xFC;
        return header;
    }

    private static int toUnsigned(byte val) {
        return (val & (0xFF));
    }

    private static int[] toUnsigned(byte[] vals) {
        int[] unsigned = new int[vals.length];
        for (int i = 0; i < vals.length; i++) {
            unsigned[i] = toUnsigned(vals[i]);
        }
        return unsigned;
    }

}
