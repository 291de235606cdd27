/*
 * Holds a video together with how it will be sent and the effects to apply. VideoExporter reads
 * these values when it converts the file.
 */
package co.prisator.common.export;

import co.prisator.common.models.Video;
import co.prisator.common.utils.MessageType;
import co.prisator.hbmx.AudioEffect;

public class ExportableVideo {
    private Video _video;
    private MessageType _messageType;
    private AudioEffect _audioEffect;
    private String _videoEffect;

    public ExportableVideo(Video video, MessageType messageType) {
        _video = video;
        _messageType = messageType;

        // Until setEffects is called, the audio effect is NONE and the video effect is the string
        // "None".
        _audioEffect = AudioEffect.NONE;
        _videoEffect = "None";
    }

    public void setEffects(String videoEffect, AudioEffect audioEffect) {
        _videoEffect = videoEffect;
        _audioEffect = audioEffect;
    }

    public Video getVideo() {
        return _video;
    }

    public MessageType getMessageType() {
        return _messageType;
    }

    public String getVideoEffect() {
        return _videoEffect;
    }

    public AudioEffect getAudioEffect() {
        return _audioEffect;
    }
}
