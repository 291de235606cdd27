/*
 * Stand-in device for Robolectric: the hardware encoders. A device's codecs can't be had here, so
 * these shadows (registered in robolectric.properties) give an AVC encoder (NV12/I420 buffers or an
 * input surface) and an AAC encoder, listed by MediaCodecList and made by MediaCodec, that act as
 * hardware ones do for CodecFactory and the recorder: once started, after the output format, a
 * codec-config buffer comes first (the stream's SPS/PPS, or the AudioSpecificConfig of the
 * configured rate and channels), then one output per input buffer, the payload passed through
 * (every video frame a key frame), and per frame drawn and swapped on the input surface, which
 * carries the frame's time. It codes nothing. Robolectric's ShadowMediaCodec does the buffer
 * keeping.
 */
package co.prisator.stubs.device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@Implements(MediaCodec.class)
public class DeviceCodec extends ShadowMediaCodec {
    static final String AVC = "OMX.standin.avc.encoder";
    static final String AAC = "OMX.google.aac.encoder";
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
        16000, 12000, 11025, 8000, 7350};
    private static final byte[] AVC_CONFIG = {0, 0, 0, 1, 0x67, 0x42, (byte) 0x80, 0x1f, (byte) 0xda,
        0x01, 0x40, 0x16, (byte) 0xe8, 0x06, (byte) 0xd0, (byte) 0xa1, 0x35, 0, 0, 0, 1, 0x68,
        (byte) 0xce, 0x06, (byte) 0xe2};
    /** ShadowMediaCodec keeps buffers 0 to 9; the codec-config output has the next index. */
    private static final int CONFIG_INDEX = 10;
    /** Input surfaces, and the EGL surfaces made on them, to the encoder they feed. */
    private static final Map<Object, DeviceCodec> SURFACES =
        Collections.synchronizedMap(new IdentityHashMap<Object, DeviceCodec>());

    private boolean _video;
    private ByteBuffer _config = ByteBuffer.allocate(0);
    /** 0: no config buffer to give, 1: given after the output format, 2: given next. */
    private int _configState;
    private volatile long _surfacePtsUs;
    private boolean _endPending;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        _video = name.equals(AVC);
        if (_video || name.equals(AAC)) {
            int size = _video ? 1280 * 720 * 3 / 2 : 16384;
            addEncoder(name, new CodecConfig(size, size, new PassThrough()));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Override
    @Implementation
    protected void native_start() {
        super.native_start();
        _configState = _config.capacity() > 0 ? 1 : 0;
    }

    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (_configState == 2) {
            _configState = 0;
            info.set(0, _config.capacity(), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            return CONFIG_INDEX;
        }
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && _configState == 1) {
            _configState = 2;
        }
        return index;
    }

    @Override
    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (_video && (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    @Implementation
    protected ByteBuffer[] getBuffers(boolean input) {
        ByteBuffer[] buffers = super.getBuffers(input);
        if (input) {
            return buffers;
        }
        buffers = Arrays.copyOf(buffers, CONFIG_INDEX + 1);
        buffers[CONFIG_INDEX] = _config.duplicate();
        return buffers;
    }

    @Override
    @Implementation
    protected ByteBuffer getBuffer(boolean input, int index) {
        return !input && index == CONFIG_INDEX ? _config.duplicate() : super.getBuffer(input, index);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (index != CONFIG_INDEX) {
            super.releaseOutputBuffer(index, render);
        }
        if (_endPending) {
            frameDrawn(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        SURFACES.put(surface, this);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        frameDrawn(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    protected void native_release() {
        synchronized (SURFACES) {
            SURFACES.values().removeAll(Collections.singleton(this));
        }
    }

    /**
     * A frame drawn on the input surface takes an input buffer, which carries its time as payload;
     * with none free, the frame is dropped, and the end of the stream waits for one.
     */
    private void frameDrawn(int flags) {
        int index = native_dequeueInputBuffer(0);
        _endPending = index < 0 && flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        if (index >= 0) {
            ByteBuffer buffer = getBuffer(true, index);
            buffer.clear();
            if (flags == 0) {
                buffer.putLong(_surfacePtsUs);
            }
            native_queueInputBuffer(index, 0, buffer.position(), _surfacePtsUs, flags);
        }
    }

    private final class PassThrough implements CodecConfig.Codec {
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
        }

        /** The codec-config data of an encoder, from the format it is configured with. */
        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            if ((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) == 0) {
                _config = ByteBuffer.allocate(0);
            } else if (_video) {
                _config = ByteBuffer.wrap(AVC_CONFIG);
            } else {
                int rate = rateIndex(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int config = (2 << 11) | (rate << 7) | (channels << 3);
                _config = ByteBuffer.wrap(new byte[] {(byte) (config >> 8), (byte) config});
            }
        }
    }

    private static int rateIndex(int sampleRate) {
        for (int i = 0; i < AAC_RATES.length; i++) {
            if (AAC_RATES[i] == sampleRate) {
                return i;
            }
        }
        return 4;
    }

    /**
     * The device's codec list: the two encoders above.
     */
    @Implements(MediaCodecList.class)
    public static class CodecList extends ShadowMediaCodecList {
        @Implementation
        protected static int native_getCodecCount() {
            return 2;
        }

        @Implementation
        protected static MediaCodecInfo getNewCodecInfoAt(int index) {
            boolean video = index == 0;
            MediaFormat format = video
                ? MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
                : MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
            CodecCapabilitiesBuilder capabilities = CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(true);
            if (video) {
                capabilities.setColorFormats(new int[] {
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
            }
            return MediaCodecInfoBuilder.newBuilder()
                .setName(video ? AVC : AAC)
                .setIsEncoder(true)
                .setIsHardwareAccelerated(video)
                .setCapabilities(capabilities.build())
                .build();
        }
    }

    /**
     * Ties the EGL window surfaces made on an encoder's input surface to that encoder, so that
     * each swap hands it a frame.
     */
    @Implements(EGL14.class)
    public static class Egl14 extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config,
                                                           Object window, int[] attributes, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            DeviceCodec codec = SURFACES.get(window);
            if (codec != null) {
                SURFACES.put(surface, codec);
            }
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            DeviceCodec codec = SURFACES.get(surface);
            if (codec != null) {
                codec.frameDrawn(0);
            }
            return true;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            SURFACES.remove(surface);
            return true;
        }
    }

    /**
     * The time of the next frame swapped on an encoder's input surface.
     */
    @Implements(EGLExt.class)
    public static class EglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            DeviceCodec codec = SURFACES.get(surface);
            if (codec != null) {
                codec._surfacePtsUs = timeNs / 1000;
            }
            return true;
        }
    }
}
