/*
 * Home screen hosting recorder, player and send-controls child fragments, and switching between
 * configurations: RECORD_AND_SEND and RECORDING show only the recorder, while PLAYBACK shows the
 * player and the send controls. The record button starts and stops the recorder, and recorder
 * callbacks update the timer and analytics. A finished recording is stored as the activity's
 * selected video and then played back. Retaking, or a failed recording or playback, returns to
 * RECORD_AND_SEND, and the voice controls push the chosen audio effect to both the player and the
 * send controls.
 */
package co.prisator.fliplip.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.prisator.common.CommonApplication;
import co.prisator.common.FbmReplyManager;
import co.prisator.common.fragments.BaseFragment;
import co.prisator.common.fragments.PlayerFragment;
import co.prisator.common.fragments.RecorderFragment;
import co.prisator.common.models.Video;
import co.prisator.common.ui.UIConfiguration;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.MessageType;
import co.prisator.common.views.AnimatedProgressBar;
import co.prisator.common.views.OnboardingPromptView;
import co.prisator.common.views.ShareToFacebookMenu;
import co.prisator.fliplip.R;
import co.prisator.fliplip.activities.FLHomeActivity;
import co.prisator.fliplip.logging.FLAnalytics;
import co.prisator.hbmx.AudioEffect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FLHomeFragment extends BaseFragment implements PlayerFragment.OnPlayerTransitionsListener, RecorderFragment.OnRecorderTransitionsListener, FLRecordAndSendFragment.FLSendControlsListener, FLVoiceControls.FLVoiceControlsListener {

  private static final Logger Log = LoggerFactory.getLogger(FLHomeFragment.class);

  /**
   * Null until the first setConfiguration call at the end of onCreateView; isInMode compares
   * against this value.
   */
  private UIConfiguration _currentConfig;
  private FLPlayerFragment _player;
  /**
   * Created only in onCreateView, which is why isRecording checks it for null.
   */
  FLRecorderFragment _recorder;
  private FLRecordAndSendFragment _shareControls;
  /**
   * The three child fragments; setConfiguration shows the ones chosen for a configuration and
   * hides every other one.
   */
  private List<Fragment> _fragments;
  private AnimatedProgressBar _recordingTimer;
  private FLLoadingProgressView _loadingProgress;
  /**
   * Set in onAttach, which runs before onCreateView, so the setConfiguration call at the end of
   * onCreateView can already use it.
   */
  FLHomeActivity _homeActivity;

  private FLRecordButton _recordButton;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.fl_fragment_home, container, false);

    _player = new FLPlayerFragment();

    _recorder = new FLRecorderFragment();
    // The recorder starts on the first filter graph.
    _recorder.setFilterGraphIndex(0);

    _shareControls = new FLRecordAndSendFragment();

    _fragments = new ArrayList<Fragment>();
    Collections.addAll(_fragments, _player, _recorder, _shareControls);

    _loadingProgress = (FLLoadingProgressView) root.findViewById(R.id.fl_activity_home_welcome_progress);

    _recordingTimer = (AnimatedProgressBar) root.findViewById(R.id.fl_activity_home_progress_bar);
    // The bar's max is the recorder's limit in milliseconds, and onRecorderUpdateRecordingTime
    // feeds it elapsed milliseconds, so the bar is full exactly at the limit.
    _recordingTimer.setMax((int)_recorder.maxRecordDurationMs());

    ShareToFacebookMenu shareMenu = (ShareToFacebookMenu) root.findViewById(R.id.fl_activity_home_share_menu);
    _shareControls.setShareMenu(shareMenu);

    FLVoiceControls audioControls = (FLVoiceControls) root.findViewById(R.id.fl_activity_home_voice_controls);
    audioControls.setSelectionListener(this);
    audioControls.setSelectedEffect(AudioEffect.HELIUM);

    _recordButton = (FLRecordButton) root.findViewById(R.id.activity_home_record);
    _recordButton.configure(new FLRecordButton.FLRecordButtonListener() {
      @Override
      public void onRecordingStarted(FLRecordButton button) {
        // Switches to RECORDING, which hides the action bar, before starting the recorder; the
        // recorder's callbacks then drive the rest.
        setConfiguration(UIConfiguration.RECORDING);
        _recorder.start();
      }

      @Override
      public void onRecordingFinished(FLRecordButton button) {
        _recorder.stop();
      }
    }, root.findViewById(R.id.fl_fragment_recording_help));
    final OnboardingPromptView help = (OnboardingPromptView) root.findViewById(R.id.fl_fragment_recording_help);
    help.setBody(getString(R.string.fl_hold_to_record));

    final View recordAndPreview = root.findViewById(R.id.fl_activity_home_record_and_preview);
    ViewGroup.LayoutParams params = recordAndPreview.getLayoutParams();
    // The height is set to the display width, which makes the record-and-preview area square.
    params.height = CommonApplication.getInstance().getDisplaySize().x;
    recordAndPreview.setLayoutParams(params);

    FLOnboardingTip tip = (FLOnboardingTip) root.findViewById(R.id.fl_activity_home_tip);
    // On first use the recorder's filter toast is held back; clicking the tip enables it and shows
    // it at once.
    if (!tip.hasBeenShown()) {
      Log.debug("initialize - showing onboarding");
      _recorder.setFilterToastEnabled(false);
      tip.showUntilClicked(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          _recorder.setFilterToastEnabled(true);
          _recorder.showFilterToast();
        }
      });
    }

    FragmentManager manager = getChildFragmentManager();
    FragmentTransaction transaction = manager.beginTransaction();
    transaction.add(R.id.activity_home_stub_recorder, _recorder);
    transaction.add(R.id.activity_home_stub_player, _player);
    transaction.add(R.id.activity_home_stub_record_and_send_controls, _shareControls);
    transaction.commit();
    // The adds are flushed now, so that the show/hide transaction in setConfiguration works on
    // fragments that are already added.
    manager.executePendingTransactions();

    // The starting configuration; _currentConfig is still null here, so no playback is stopped.
    setConfiguration(UIConfiguration.RECORD_AND_SEND);

    return root;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    _homeActivity = (FLHomeActivity) getActivity();
  }

  /**
   * An overload taking fromCreate, separate from Fragment.onResume. In RECORD_AND_SEND it hides
   * the action bar while the loading view waits for the camera, and the runnable shows the bar
   * again once the camera is ready.
   */
  public void onResume(boolean fromCreate) {
    if (isInMode(UIConfiguration.RECORD_AND_SEND)) {
      ActivityUtils.setActionBarVisible(_homeActivity, false);

      Runnable onCameraReady = new Runnable() {
        @Override
        public void run() {
          ActivityUtils.setActionBarVisible(_homeActivity, true);
        }
      };
      _loadingProgress.showUntilCameraReady(fromCreate, onCameraReady);
    }
  }

  //////////////////////////////////////////////////////////////////////////////////
  /// Change our configuration
  //////////////////////////////////////////////////////////////////////////////////
  public void setConfiguration(UIConfiguration configuration) {
    // The old configuration is checked before it is replaced, so the player is stopped when
    // leaving PLAYBACK and also when entering PLAYBACK again from PLAYBACK.
    if (_currentConfig == UIConfiguration.PLAYBACK) {
      _player.stop();
    }

    _currentConfig = configuration;
    // The action bar shows only in RECORD_AND_SEND; RECORDING and PLAYBACK hide it.
    boolean showActionBar = (configuration == UIConfiguration.RECORD_AND_SEND);
    ActivityUtils.setActionBarVisible(_homeActivity, showActionBar);

    ArrayList<Fragment> fragmentsToShow = new ArrayList<Fragment>();
    // Any other configuration leaves the list empty, which hides all three fragments.
    switch (configuration) {
      case RECORDING:
      case RECORD_AND_SEND:
        fragmentsToShow.add(_recorder);
        break;
      case PLAYBACK:
        fragmentsToShow.add(_player);
        fragmentsToShow.add(_shareControls);
        break;
      default:
        break;
    }
    FragmentManager fm = getChildFragmentManager();
    FragmentTransaction fragmentTransaction = fm.beginTransaction();
    for (Fragment f : _fragments) {
      if (fragmentsToShow.contains(f)) {
        fragmentTransaction.show(f);
      } else {
        fragmentTransaction.hide(f);
      }
    }
    fragmentTransaction.commit();
    // The transaction is flushed immediately, so the player is already shown when play is called
    // below.
    fm.executePendingTransactions();

    if (_currentConfig == UIConfiguration.PLAYBACK) {
      // Plays the activity's selected video, which onRecorderStoppedRecording sets just before
      // switching to PLAYBACK.
      Video video = _homeActivity.getSelectedVideo();
      _player.play(video);
    }
  }

  public boolean isInMode(UIConfiguration configuration) {
    return _currentConfig == configuration;
  }

  //////////////////////////////////////////////////////////////////////////////////
  /// OnRecorderTransitionsListener implementation
  //////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onRecorderStartedRecording(Video video) {
    _recordButton.setChecked(true);
    // Resets the timer to 0 and shows it; after that, progress comes from
    // onRecorderUpdateRecordingTime.
    _recordingTimer.setProgress(0);
    _recordingTimer.setVisibility(View.VISIBLE);

    String vfx = _recorder.getCurrentFilterEnglishName();
    // The audio effect is read from the player, which onVoiceEffectSelected keeps in step with the
    // voice controls; the final false marks the recording as not a gif.
    String afx = _player.getAudioEffect().name();
    FLAnalytics.getInstance().recordStart(vfx, afx, FbmReplyManager.getInstance().isFbmReply(), false);
  }

  @Override
  public void onRecorderStoppedRecording(Video video) {
    _recordButton.setChecked(false);
    _recordingTimer.setVisibility(View.GONE);

    String videoEffect = _recorder.getCurrentFilterEnglishName();
    AudioEffect audioEffect = _player.getAudioEffect();
    // Closes the RECORD START timed event opened in onRecorderStartedRecording and reports the
    // video's duration in milliseconds.
    FLAnalytics.getInstance().recordDone(videoEffect, audioEffect.name(), FbmReplyManager.getInstance().isFbmReply(), false, video.getDurationMs());

    // A recorder in audio-only mode produces an AUDIO message; otherwise the message is VIDEO.
    MessageType type = _recorder.isAudioOnly() ? MessageType.AUDIO : MessageType.VIDEO;
    _shareControls.setVideo(video, type, false);
    _shareControls.setVideoEffect(videoEffect);

    // The selected video has to be set before switching to PLAYBACK, because setConfiguration
    // plays _homeActivity.getSelectedVideo().
    _homeActivity.setSelectedVideo(video);
    setConfiguration(UIConfiguration.PLAYBACK);
  }

  @Override
  public void onRecorderFailedRecording(Video video) {
    // Undoes what onRecorderStartedRecording showed, and closes its timed event.
    _recordButton.setChecked(false);
    _recordingTimer.setVisibility(View.GONE);
    FLAnalytics.getInstance().getTracker().endTimedEvent("RECORD START");
    // Returns to RECORD_AND_SEND, which shows the action bar again.
    setConfiguration(UIConfiguration.RECORD_AND_SEND);
  }

  @Override
  public void onRecorderUpdateRecordingTime(Video video, long currentRecordingDurationMs, long maxRecordDurationMs) {
    // Only the elapsed time is passed on; the bar's max was fixed from maxRecordDurationMs in
    // onCreateView.
    _recordingTimer.updateProgress(currentRecordingDurationMs);
  }

  //////////////////////////////////////////////////////////////////////////////////
  /// OnPlayerTransitionsListener implementation
  //////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onPlaybackStarted(PlayerFragment player) {
  }

  @Override
  public void onPlaybackStopped(PlayerFragment player) {
  }

  @Override
  public void onPlaybackFailed(PlayerFragment playerFragment) {
    // Returns to recording mode; because the old configuration is PLAYBACK, setConfiguration stops
    // the player first.
    setConfiguration(UIConfiguration.RECORD_AND_SEND);
  }

  //////////////////////////////////////////////////////////////////////////////////
  /// FLSendControlsListener implementation
  //////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onRetakeVideo(FLRecordAndSendFragment shareControls, boolean exportedVideo) {
    // The selected message is cleared only when the video has not been sent or exported.
    if (!exportedVideo) {
      // Inside this branch the argument passed is always false.
      _homeActivity.clearSelectedMessage(exportedVideo);
    }
    setConfiguration(UIConfiguration.RECORD_AND_SEND);
  }

  @Override
  public void onSendToFacebookMessenger(FLRecordAndSendFragment shareControls) {
    // Only a Messenger reply closes the activity after sending; in every other case the screen
    // stays where it is.
    if (FbmReplyManager.getInstance().isFbmReply()) {
      _homeActivity.finish();
    }
  }

  //////////////////////////////////////////////////////////////////////////////////
  /// FLVoiceControlsListener implementation
  //////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onVoiceEffectSelected(FLVoiceControls controls) {
    AudioEffect effect = controls.getSelectedEffect();
    // Both the send controls and the player receive the effect, so the preview and the shared
    // message use the same one; a player that is already visible restarts from the beginning to
    // preview it.
    _shareControls.setAudioEffect(effect);
    _player.setAudioEffect(effect);
    if (_player.isVisible()) {
      _player.playFromBeginning();
    }
  }

  //////////////////////////////////////////////////////////////////////////////////
  /// Misc
  //////////////////////////////////////////////////////////////////////////////////
  public void setVideo(Video video, boolean isFbmReply) {
    // Always sends the message as VIDEO, whereas onRecorderStoppedRecording picks AUDIO for
    // audio-only recordings.
    _shareControls.setVideo(video, MessageType.VIDEO, isFbmReply);
  }

  public boolean isRecording() {
    // Returns false until onCreateView has created the recorder.
    return _recorder != null && _recorder.isRecording();
  }
}
