/*
 * Recorder screen that stores clips in the public Movies directory and caps each recording at 30
 * seconds. It offers a fixed, ordered set of preview filters and masks. One mask slot, index 16,
 * counts as audio-only on API 18 and above. While that slot is selected, an overlay covers the
 * preview, and a separate overlay is shown during recording. onShown re-evaluates the preview
 * overlay when the fragment is shown or the renderer reports a filter change; start swaps it for
 * the recording overlay.
 */
package co.prisator.fliplip.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import co.prisator.common.fragments.RecorderFragment;
import co.prisator.common.models.Video;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.camera.CameraPreviewRenderer;
import co.prisator.common.video.gl.NaturalMaskVideoFilterGraph;
import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.filters.FishEyeVideoFilterGraph;
import co.prisator.common.video.gl.filters.NaturalVideoFilterGraph;
import co.prisator.common.video.gl.filters.StretchVideoFilterGraph;
import co.prisator.common.video.gl.filters.SwirlVideoFilterGraph;
import co.prisator.fliplip.FLApplication;
import co.prisator.fliplip.R;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FLRecorderFragment extends RecorderFragment {
    private static final Logger Log = LoggerFactory.getLogger(FLRecorderFragment.class);

    /**
     * Both overlays stay null until onCreateView looks them up; onShown checks only the first,
     * since both are set together there.
     */
    private View _audioOnlyPreviewOverlay;
    private View _audioOnlyRecordOverlay;

    public FLRecorderFragment() {
        // The Movies directory is created up front when absent, before it is handed to
        // setVideoDirectory.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!path.exists()) {
            path.mkdirs();
        }
        setVideoDirectory(path);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fl_fragment_recorder, container, false);
        _audioOnlyPreviewOverlay = view.findViewById(R.id.activity_home_audio_only_preview_overlay);
        _audioOnlyRecordOverlay = view.findViewById(R.id.activity_home_audio_only_recording_overlay);
        // The base class receives the root and the flip and flash buttons before its own
        // onCreateView runs below.
        setFragmentRoot(view);
        setFlipButton((ImageButton)view.findViewById(R.id.fl_fragment_recorder_flip_button));
        setFlashButton((ImageButton)view.findViewById(R.id.fl_fragment_recorder_flash_button));
        super.onCreateView(inflater, container, savedInstanceState);
        // Called directly so the overlay matches the initial filter before any filter change is
        // reported.
        onShown();

        // Each filter switch reruns onShown. For example, swiping onto the audio-only mask shows
        // the preview overlay, and swiping off it hides the overlay again.
        getPreviewRenderer().setFilterChangedListener(new CameraPreviewRenderer.FilterChangedListener() {
            @Override
            public void onFilterChanged() {
                onShown();
            }
        });

        return view;
    }

    @Override
    public void onShown() {
        super.onShown();
        // Skipped until onCreateView has looked the overlays up.
        if (_audioOnlyPreviewOverlay != null) {
            _audioOnlyPreviewOverlay.setVisibility(isAudioOnly() ? View.VISIBLE : View.GONE);
            _audioOnlyRecordOverlay.setVisibility(View.GONE);
        }
    }

    public void start() {
        // Each recording starts from a new empty Video tagged with whether the front camera is
        // open; update runs after that flag is set.
        Video video = Video.createEmpty(true);
        video.setFrontCamera(CameraManager.getInstance().isFrontCameraOpen());
        video.update();
        // 30 * 1000L is 30000 ms, the same limit that maxRecordDurationMs returns; keep the two
        // equal.
        super.start(video, 30 * 1000L, RecordMode.RECORD_MODE_NORMAL);
        // While recording, the preview overlay is always hidden, and the recording overlay appears
        // only for the audio-only mask.
        _audioOnlyPreviewOverlay.setVisibility(View.GONE);
        _audioOnlyRecordOverlay.setVisibility(isAudioOnly() ? View.VISIBLE : View.GONE);
    }

    // Index 16 is the audio-only mask in createFilterGraphs
    public boolean isAudioOnly() {
        // Both conditions must hold: below API 18 (JELLY_BEAN_MR2) this is false even when slot 16
        // is selected.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && _currentFilterGraphIndex == 16;
    }

    public long maxRecordDurationMs() {
        return 30 * 1000L;
    }

    @Override
    public boolean isPreviewOverlayNeeded() {
        // Always false, so the base class is told that this screen needs no preview overlay of its
        // own.
        return false;
    }

    @Override
    public void showTutorialFilterToast() {
        // A long toast, shown through the base class showFilterToast, telling the user to swipe
        // between filters.
        showFilterToast(getActivity(), getString(R.string.camera_preview_swipe_for_fun),
                Toast.LENGTH_LONG);
    }

    @Override
    public VideoFilterGraph[] createFilterGraphs(Context context) {
        // The cast throws unless the application object is an FLApplication. Each call of this
        // method loads every mask again through loadMask.
        final FLApplication flApp = (FLApplication)FLApplication.getInstance();
        // Array order defines the filter indexes. Fish eye is 0 and the masks are 1 to 16, with
        // audio_only last at 16; stretch is 17, swirl 18 and natural 19. Adding or removing an
        // entry before audio_only shifts it away from 16 and breaks isAudioOnly. Each entry gets a
        // string and its _en variant.
        return new VideoFilterGraph[] {
                new FishEyeVideoFilterGraph(context.getString(R.string.camera_preview_filter_fish_eye),
                        context.getString(R.string.camera_preview_filter_fish_eye_en)),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_bear),
                        context.getString(R.string.mask_bear_en),
                        flApp.loadMask(R.raw.bear)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_sailor),
                        context.getString(R.string.mask_sailor_en),
                        flApp.loadMask(R.raw.sailor)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_zeus),
                        context.getString(R.string.mask_zeus_en),
                        flApp.loadMask(R.raw.zeus)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_baby),
                        context.getString(R.string.mask_baby_en),
                        flApp.loadMask(R.raw.baby)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_paris),
                        context.getString(R.string.mask_paris_en),
                        flApp.loadMask(R.raw.paris)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_surfer),
                        context.getString(R.string.mask_surfer_en),
                        flApp.loadMask(R.raw.surfer)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_surfer_dude),
                        context.getString(R.string.mask_surfer_dude_en),
                        flApp.loadMask(R.raw.surfer_dude)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_ninja),
                        context.getString(R.string.mask_ninja_en),
                        flApp.loadMask(R.raw.ninja)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_macho),
                        context.getString(R.string.mask_macho_en),
                        flApp.loadMask(R.raw.macho)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_princess),
                        context.getString(R.string.mask_princess_en),
                        flApp.loadMask(R.raw.princess)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_prince),
                        context.getString(R.string.mask_prince_en),
                        flApp.loadMask(R.raw.prince)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_jane),
                        context.getString(R.string.mask_jane_en),
                        flApp.loadMask(R.raw.jane)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_king_kong),
                        context.getString(R.string.mask_king_kong_en),
                        flApp.loadMask(R.raw.king_kong)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_mermaid),
                        context.getString(R.string.mask_mermaid_en),
                        flApp.loadMask(R.raw.mermaid)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_pirate),
                        context.getString(R.string.mask_pirate_en),
                        flApp.loadMask(R.raw.pirate)
                ),
                new NaturalMaskVideoFilterGraph(
                        context.getString(R.string.mask_audio_only),
                        context.getString(R.string.mask_audio_only_en),
                        flApp.loadMask(R.raw.audio_only)
                ),
                new StretchVideoFilterGraph(context.getString(R.string.camera_preview_filter_stretch),
                        context.getString(R.string.camera_preview_filter_stretch_en)),
                new SwirlVideoFilterGraph(context.getString(R.string.camera_preview_filter_swirl),
                        context.getString(R.string.camera_preview_filter_swirl_en)),
                new NaturalVideoFilterGraph(context.getString(R.string.camera_preview_filter_natural),
                        context.getString(R.string.camera_preview_filter_natural_en)),
        };
    }
}
