/*
 * Produces a copy of a stored video, or of its audio alone, with an audio effect applied, running
 * in the background through SimpleAsyncTask. With no effect and full video output it just copies
 * the file under the export name. Otherwise it passes the source and output paths to the Hbmx
 * converter, and when there is no export name a converted video replaces its source.
 */
package co.prisator.common.tasks;

import android.os.Environment;

import co.prisator.common.models.Video;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.MessageType;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.VideoConverterIntf;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplyAudioEffectTask extends SimpleAsyncTask {


    ////////////////////////
    // Log
    ////////////////////////

    private static final Logger Log = LoggerFactory.getLogger(ApplyAudioEffectTask.class);


    ////////////////////////
    // this
    ////////////////////////

    private final Video _video;
    private final String _exportedFilename;
    private final AudioEffect _effect;
    private final boolean _audioOnly;

    public ApplyAudioEffectTask(Video video, String exportedFilename, AudioEffect effect, boolean audioOnly) {
        _video = video;
        _exportedFilename = exportedFilename;
        _effect = effect;
        _audioOnly = audioOnly;
    }

    @Override
    public void doInBackground() {
        // If there is no effect, simply copy the file to its exported location
        if (_effect == AudioEffect.NONE && !_audioOnly) {
            // With no export name there is nothing to copy, and the source stays as it is.
            if (_exportedFilename != null) {
                File parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                File origFile = new File(parentDir,
                        FileUtils.getFilenameFromKey(_video.getKey() + ".mp4"));
                File exportedFile = new File(parentDir, _exportedFilename);
                FileUtils.copyFile(origFile, exportedFile);
            }
            // otherwise, nothing to do
        } else { // There is an effect - transcode the file
            File parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            File origFile = new File(parentDir,
                    FileUtils.getFilenameFromKey(_video.getKey() + ".mp4"));
            MessageType type = _audioOnly ? MessageType.AUDIO : MessageType.VIDEO;
            // The output directory now comes from the MessageType: AUDIO's directory for
            // audio-only output, VIDEO's otherwise.
            parentDir = Environment.getExternalStoragePublicDirectory(type._exportDirectory);
            File newFile;
            if (_exportedFilename != null) {
                newFile = new File(parentDir, _exportedFilename);
            } else {
                // Without an export name the output gets a temporary name: for key abc and
                // extension .ext, the string abc~1.ext goes through getFilenameFromKey.
                newFile = new File(parentDir,
                        FileUtils.getFilenameFromKey(_video.getKey() + "~1" + type._fileExtension));
            }
            VideoConverterIntf converter = Hbmx.videoConverter(origFile.getAbsolutePath(), newFile.getAbsolutePath());
            try {
                if (_audioOnly) {
                    converter.convertToMp4AudioWithEffect(_effect);
                } else {
                    converter.applyAudioEffect(_effect);
                }
                // An unnamed video result takes over the source's path, so later lookups by key
                // find the version with the effect. An unnamed audio-only result keeps its ~1
                // name.
                if (_exportedFilename == null && !_audioOnly) {
                    origFile.delete();
                    newFile.renameTo(origFile); // Move it over the original file
                }
            } catch (Throwable ex) {
                Log.error("failed to add audio effect", ex);
                // The partial output is no conversion, so it goes.
                newFile.delete();
            }
        }
    }

}
