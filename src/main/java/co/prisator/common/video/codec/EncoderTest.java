package co.prisator.common.video.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import co.prisator.hbmx.H264DecoderIntf;
import co.prisator.hbmx.Hbmx;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes one flat frame with the hardware encoder, decodes it, and checks whether the chroma
 * bytes come back in the order written.
 */
public class EncoderTest {

    private static class VideoFrame {
        long pts;
        byte[] data;
    }

    private final static Logger Log = LoggerFactory.getLogger(EncoderTest.class);

    /**
     * Encodes a gray scale frame with the video encoder, decodes it again and checks
     * whether the decoded values match the input.
     *
     * @param codecs The codec options to use
     * @return 22 if the encoder output has swapped U/V for the requested color format,
     *         0 if the requested color format works as expected
     * @throws IllegalStateException if the decoder did not output a result that we expected
     */
    public static int testVideoEncode(ArrayList<CodecOption> codecs) throws IllegalStateException {
        // Needs the options CodecFactory has published; these getters block until then.
        if (!CodecFactory.isHardwareVideoEncodingSupported()) {
            throw new IllegalStateException("No supported codec for test");
        }
        final int colorFormat = CodecFactory.getVideoEncoderCodecOption().getColorFormat();
        if(colorFormat == 0) {
            throw new IllegalStateException("No supported color format for test");

        }
        // Create a gray scale YUV frame in the YCbCr420SemiPlanar layout. This will be the resolution/color
        // that we test encode to simulate the encode/upload will work but may not be the
        // MediaCodec format we use to encode since we may have to swizzle the data into a better
        // format before handing it to the MediaCodec.
        final MediaFormat format = CodecFactory.buildVideoFormat(240, 320, 30, 500000, colorFormat);
        final Codec encoder = CodecFactory.createHardwareEncoder();
        encoder.setFormat(format);
        try {
            encoder.configureCodecOption(CodecFactory.getVideoEncoderCodecOption());
            encoder.start();
        } catch (Exception e){
            encoder.stop();
            encoder.cleanup();
            throw new IllegalStateException("Codec failed to start", e);
        }
        final VideoFrame f = new VideoFrame();
        f.pts = 0;
        // Used YUV format requires 1.5 bytes per pixel
        f.data = new byte[(int)(240 * 1.5 * 320)];
        // Fill Y with gray values
        for(int i = 0; i < 240 * 320; i++ ) {
            f.data[i] = (byte)0xC0;
        }
        // Fill U/V with values, can be anything, we decode to gray scale below
        for(int i = 240 * 320; i < (int)(240 * 1.5 * 320); i+=2 ) {
            // Interleaved chroma pairs fill the 38400 bytes after the 76800 Y bytes, 115200 in
            // all.
            f.data[i] = (byte)0x7F;
            f.data[i + 1] = (byte)0x40;
        }
        ByteBuffer codecData = null;
        {
            ByteBuffer inputBuffer = null;
            ByteBuffer outputBuffer = null;
            try {
                boolean endOfStreamReported = false;
                final ImageFormatConverter converter = new ImageFormatConverter();
                // The test frame is laid out as format 22 and converted into the layout the
                // encoder takes.
                converter.setSourceFormat(ImageFormatConverter.NV21);
                converter.setDestFormat(encoder.getColorFormat());
                while((inputBuffer = encoder.getNextInputBuffer(null)) == null);
                converter.convert(f.data, 240, 320);
                // Assumes the input buffer holds at least the 115200 bytes of the frame.
                inputBuffer.put(f.data);
                inputBuffer.rewind();

                encoder.queueSample(f.data.length, f.pts, 0);

                // Exits only once a config frame and one data frame are both captured; later data
                // frames are released without being kept.
                while(true) {
                    Frame frame = encoder.getNextOutputBuffer();

                    if (frame != null) {
                        // type 2 is codec config data
                        if (frame.type == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                            codecData = ByteBuffer.allocateDirect(frame.buffer.remaining());
                            codecData.put(frame.buffer);
                            codecData.rewind();
                        } else if(outputBuffer == null) {
                            outputBuffer = ByteBuffer.allocateDirect(frame.buffer.remaining());
                            outputBuffer.put(frame.buffer);
                            outputBuffer.rewind();
                        }
                        encoder.releaseOutputBuffer();
                    }

                    // Report end of stream once the codec config has been received
                    if(codecData != null &&
                      !endOfStreamReported &&
                      encoder.getNextInputBuffer(null) != null) {
                        encoder.reportEndOfStream();
                        endOfStreamReported = true;
                    }

                    // We got our data, yay!
                    if(codecData != null && outputBuffer != null)
                        break;
                }
            } catch(Exception e) {
                // Any failure, including an interrupt, becomes IllegalStateException; the finally
                // block still stops the encoder.
                throw new IllegalStateException("Encode failure");
            }finally {
                encoder.stop();
                encoder.cleanup();
            }

            H264DecoderIntf decoder = Hbmx.h264Decoder();
            // Config data goes to the decoder first so it can decode the frame that follows; the
            // output of this call is discarded.
            byte[] encodedData = new byte[codecData.remaining()];
            codecData.get(encodedData);
            byte[] decodedData = decoder.decode(encodedData);
            encodedData = new byte[outputBuffer.remaining()];
            outputBuffer.get(encodedData);
            decodedData = decoder.decode(encodedData);
            if(decodedData.length == 0) {
                // An empty result means the decoder is still holding the frame; flush drains it.
                decodedData = decoder.flush();
            }
            if(decodedData == null)
                throw new IllegalStateException("Decoder did not produce output");

            // Decoded values must lie close to the values written into the test frame
            final ImageFormatConverter converter = new ImageFormatConverter();
            converter.setSourceFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            // Converted back to format 22, so the first chroma pair sits at 76800 and 76801, as in
            // the input.
            converter.setDestFormat(ImageFormatConverter.NV21);
            converter.convert(decodedData, 240, 320);
            int colorformatResult = 0;

            // Java bytes are signed: 0xC0 reads as -64, 0x7F as 127 and 0x40 as 64.
            final int y = decodedData[0];
            final int u = decodedData[240 * 320];
            final int v = decodedData[240 * 320 + 1];

            // The first check passes when the chroma comes back in written order. A swapped match
            // counts only for the two semi-planar formats; any other result throws.
            if( !checkResults(y,v,u)) {
                if ( checkResults(y,u,v) &&
                        (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ||
                                colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                    // U and V are swapped in the encoder output
                    colorformatResult = ImageFormatConverter.NV21;
                }
                else
                    throw new IllegalStateException("Decoded format does not match expected");
            }
            return colorformatResult;
        }
    }

    /**
     * Each value must lie within 20 of its target: y near -64, the second argument near 64 and the
     * third near 127. The arguments are positional, so the caller sets the order.
     */
    private static boolean checkResults(int y,int u, int v) {
        return (y > -84) && (y < -44) &&
                (u > 44) && (u < 84) &&
                (v > 107) && (v < 147);
    }
}
