/*
 * Declares the steps of a video frame source: prepare the camera, build the encoder, set up,
 * encode frames one at a time and tear down.
 */
package co.prisator.common.video.recorder;

import android.media.MediaFormat;

import co.prisator.common.video.codec.Codec;
import co.prisator.common.video.codec.CodecOption;

interface FrameSource {
    void prepareForCamera();
    Codec createVideoEncoder(MediaFormat videoFormat, CodecOption codecOption) throws IllegalStateException;
    void preEncoderLoop();
    boolean encodeFrame() throws InterruptedException;
    void postEncoderLoop();
}
