package co.prisator.fliplip.views;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.prisator.common.fragments.PlayerFragment;
import co.prisator.common.models.Video;
import co.prisator.common.utils.FileUtils;
import co.prisator.fliplip.R;

import java.io.File;

public class FLPlayerFragment extends PlayerFragment {
    View _replayButton;

    private Video _video;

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
        // The root is handed to the base class before super.onCreateView runs. The super call's
        // return value is ignored, and this layout is what gets returned.
        final View view = inflater.inflate(R.layout.fl_fragment_player, container, false);
        setLayoutRoot(view);
        super.onCreateView(inflater, container, savedInstanceState);
        _replayButton = view.findViewById(R.id.activity_home_replay);
        _replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The replay button stays hidden until onPlaybackComplete shows it again.
                _replayButton.setVisibility(View.GONE);
                playFromBeginning();
            }
        });
        return view;
    }

    public void play(Video video) {
        _video = video;
        // The file is looked up in the same public Movies directory that FLRecorderFragment
        // records into.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // ".mp4" is appended to the key before getFilenameFromKey is applied. For example, key
        // "abc" gives getFilenameFromKey("abc.mp4").
        play(new File(path, FileUtils.getFilenameFromKey(_video.getKey() + ".mp4")), _video.getID());
    }

    @Override
    public void onShown() {
        super.onShown();
        _replayButton.setVisibility(View.GONE);
    }

    @Override
    public void onPlaybackComplete(Exception error) {
        super.onPlaybackComplete(error);
        // Replay is offered even when playback ended with an error.
        _replayButton.setVisibility(View.VISIBLE);
    }
}
