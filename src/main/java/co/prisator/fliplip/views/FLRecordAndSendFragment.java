/*
 * Send controls for a just-recorded video. The video and its message type are wrapped in an
 * ExportableVideo, whose video and audio effects are kept in step with the latest setter calls.
 * Three buttons are wired: send, open the share menu, and retake. setShareMenu must be called
 * before setVideo or any export or retake tap, because those use the menu directly. A completed
 * send logs analytics and then calls onSendToFacebookMessenger. Retake reports whether the current
 * video already left the app through a send or a share-menu export.
 */
package co.prisator.fliplip.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.prisator.common.FbmReplyManager;
import co.prisator.common.export.ExportableVideo;
import co.prisator.common.export.VideoExporter;
import co.prisator.common.fragments.BaseFragmentWithListener;
import co.prisator.common.models.Video;
import co.prisator.common.utils.MessageType;
import co.prisator.common.views.ShareToFacebookMenu;
import co.prisator.fliplip.R;
import co.prisator.fliplip.logging.FLAnalytics;
import co.prisator.hbmx.AudioEffect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FLRecordAndSendFragment extends BaseFragmentWithListener<FLRecordAndSendFragment.FLSendControlsListener> {
    private static final Logger Log = LoggerFactory.getLogger(FLRecordAndSendFragment.class);

    public interface FLSendControlsListener {
        public void onRetakeVideo(FLRecordAndSendFragment fragment, boolean exportedVideo);
        public void onSendToFacebookMessenger(FLRecordAndSendFragment fragment);
    }

    /**
     * Replaced by each setVideo call and null before the first one, which is why the effect
     * setters check it.
     */
    ExportableVideo _video;
    ShareToFacebookMenu _shareMenu;
    /**
     * Set when a send starts and cleared by setVideo, so it only describes the current video.
     */
    boolean _sent;

    private View _sendButton;
    /**
     * Effects are cached here so values set before setVideo are applied when the wrapper is
     * created; the audio effect defaults to NONE and the video effect stays null until set.
     */
    private String _videoEffect;
    private AudioEffect _audioEffect = AudioEffect.NONE;

    public FLRecordAndSendFragment() {
    }

    /**
     * Instantiates a new {@link android.view.View} object and configures it.
     *
     * @param inflater The inflater used to instantiate the {@link android.view.View} object.
     * @param container The parent container for the {@link android.view.View} object.
     * @param savedInstanceState The current saved instance state.
     *
     * @return The new {@link android.view.View} object.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fl_fragment_send_controls, container, false);

        _sendButton = view.findViewById(R.id.messenger_send_button);
        _sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToFacebookMessenger();
            }
        });

        view.findViewById(R.id.fragment_record_and_send_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _shareMenu.show();
            }
        });

        view.findViewById(R.id.fragment_record_and_send_retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True when this video was sent here or exported through the share menu. For
                // example, an export followed by a retake passes true even with no send.
                _listener.onRetakeVideo(FLRecordAndSendFragment.this, _sent || _shareMenu.
                        didExport());
            }
        });

        super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    public void setVideo(Video video, MessageType type, boolean isInMessenger) {
        _video = new ExportableVideo(video, type);
        _video.setEffects(_videoEffect, _audioEffect);
        _shareMenu.setVideo(_video);
        // Clears the sent flag for the new video; the retake check still also asks the share menu
        // whether it exported.
        _sent = false;
    }

    public void setVideoEffect(String effect) {
        _videoEffect = effect;
        if (_video != null) {
            _video.setEffects(_videoEffect, _audioEffect);
        }
    }

    public void setAudioEffect(AudioEffect effect) {
        _audioEffect = effect;
        if (_video != null) {
            _video.setEffects(_videoEffect, _audioEffect);
        }
    }

    public void setShareMenu(ShareToFacebookMenu shareMenu) {
        _shareMenu = shareMenu;
    }

    final void sendToFacebookMessenger() {
        // Marked sent before the export starts, so a retake reports true even if the completion
        // callback below never runs.
        _sent = true;
        VideoExporter videoExporter =
                new VideoExporter(getActivity(), _video);
        videoExporter.exportToFacebookMessenger(
                getActivity(), FbmReplyManager.getInstance().isFbmReply(),
                new Runnable() {
                    @Override
                    public void run() {
                        // Analytics and the listener callback run only from the exporter's
                        // completion Runnable, reading the effects stored on the wrapper at that
                        // moment.
                        FLAnalytics.getInstance().videoSend(_video.getVideoEffect(),
                                _video.getAudioEffect().name(),
                                FbmReplyManager.getInstance().
                                isFbmReply(), false,
                                _video.getVideo().getDurationMs());
                        _listener.onSendToFacebookMessenger(FLRecordAndSendFragment.this);
                    }
                });
    }
}
