/*
 * Hosts a video player on a GL texture view and tells a listener when playback starts, stops or
 * fails. A play request becomes a PlaybackIntent. If no intent is current, it becomes current and
 * starts once the renderer reports its first surface change. Otherwise it waits as the single
 * pending intent, and any later request replaces it. Player callbacks update the position, the
 * stall overlay and the completion state. A failure logs diagnostics and shows a dialog that can
 * e-mail support.
 */
package co.prisator.common.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.R;
import co.prisator.common.errors.VideoPlayError;
import co.prisator.common.ui.DialogBuilder;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.EmailUtils;
import co.prisator.common.utils.NetworkUtils;
import co.prisator.common.video.player.PlayerRenderer;
import co.prisator.common.views.GLTextureView;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.Hbmx;
import co.prisator.hbmx.TransmissionRequest;
import co.prisator.hbmx.VideoPlayerCallbackIntf;
import co.prisator.hbmx.VideoPlayerIntf;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerFragment extends BaseFragmentWithListener<PlayerFragment.OnPlayerTransitionsListener> {
  private static final Logger Log = LoggerFactory.getLogger(PlayerFragment.class);
  /**
   * Created anew in each onCreateView and cleared in onDetach.
   */
  VideoPlayerIntf _player;
  protected GLTextureView _textureView;
  private LinearLayout _progressLayout;
  private TextView _progressTextView;
  private View _root;
  protected boolean _playing;
  protected String _videoID;
  /**
   * Reset in onCreateView for each new view and set by its first surface change. Until then,
   * startPlayback(PlaybackIntent) only records the intent.
   */
  boolean _surfaceReady;
  /**
   * Kept in milliseconds, converted from the player's seconds in playerDidUpdatePosition.
   */
  protected int _currentPosition;
  protected int _lastDuration;
  /**
   * Holds at most one waiting intent; a newer request overwrites an older one that has not
   * started.
   */
  private PlaybackIntent _pendingPlaybackIntent;
  /**
   * Stays set from the start of playback until onPlaybackComplete, and the error dialog and
   * support e-mail read it.
   */
  private PlaybackIntent _currentPlaybackIntent;
  private PlayerRenderer _renderer;

  /**
   * Kept here so that each player created in onCreateView gets the last effect chosen.
   */
  private AudioEffect _audioEffect = AudioEffect.NONE;

  public interface OnPlayerTransitionsListener {
    // Called when video playback starts.
    void onPlaybackStarted(PlayerFragment fragment);

    // Called when video playback finishes without an error.
    void onPlaybackStopped(PlayerFragment fragment);

    // Called when video playback finishes with an error.
    void onPlaybackFailed(PlayerFragment fragment);
  }

  public PlayerFragment() {
    DevUtils.AssertMainThread();
    _audioEffect = AudioEffect.NONE;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    // Reuses a root from setLayoutRoot or from an earlier view, but looks up the child views again
    // each time.
    if (_root == null) {
      _root = inflater.inflate(R.layout.fragment_video_player, container, false);
    }

    _textureView = (GLTextureView)_root.findViewById(R.id.fragment_video_player_texture_view);
    _progressLayout = (LinearLayout)_root.findViewById(R.id.fragment_video_player_progress);
    _progressTextView = (TextView)_root.findViewById(R.id.fragment_video_player_progress_text_view);
    _progressLayout.setVisibility(View.GONE);

    // Surface callbacks are posted to the UI thread because startPlayback and the player's state
    // are main-thread only. The new view's surface is not ready until its first change.
    _surfaceReady = false;
    _renderer = new PlayerRenderer(_textureView) {
      @Override
      public void onSurfaceCreated() {

      }

      @Override
      public void onSurfaceChanged() {
        // Only the first surface change of each view starts playback, so a later resize does not
        // restart the video.
        ActivityUtils.runOnUiThread(new Runnable() {
          public void run() {
            // Only the first surface change of each view starts playback; later size changes leave
            // the running video alone.
            if (!_surfaceReady) {
              _surfaceReady = true;
              startPlayback();
            }
          }
        });
      }

      @Override
      public void onSurfaceDestroyed() {
        ActivityUtils.runOnUiThread(new Runnable() {
          public void run() {
            if (_player != null) {
              _player.stop();
            }
          }
        });
      }
    };

    // A new player is bound to this view's renderer, and the stored audio effect is applied to it.
    _player = Hbmx.videoPlayer(_renderer, new PlayerCallbacks());
    _player.setAudioEffect(_audioEffect);

    return _root;
  }

  private class PlayerCallbacks extends VideoPlayerCallbackIntf {
    public void playerBufferingComplete() {
      onBufferingComplete();
    }

    public void playerDidUpdatePosition(double position, double duration) {
      // Seconds are truncated to whole milliseconds, so 2.3456 s becomes 2345.
      _currentPosition = (int)(position * 1000.0);
      _lastDuration = (int)(duration * 1000.0);
      onPositionUpdated();
    }

    public void playerPlayStateChanged(boolean playing) {
      onPlayStateChanged(playing);
    }

    public void playerStallStateChanged(boolean stalled) {
      onStallStateChanged(stalled);
    }

    /**
     * A null error means the video finished normally. Otherwise only the message is carried into a
     * plain Exception.
     */
    public void playerDidFinish(co.prisator.hbmx.Error error) {
      Exception exception = null;
      if (error != null) {
        exception = new Exception(error.getMessage());
      }
      onPlaybackComplete(exception);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Without a player, startPlayback, stop, playFromBeginning and onStallStateChanged do nothing
    // until the next onCreateView.
    _player = null;
  }

  @Override
  public void onResume() {
    if (_textureView != null) {
      _textureView.onResume();
    }

    // Draw the last frame of the video
    _renderer.renderLast();

    super.onResume();
  }

  @Override
  public void onPause() {
    if (_textureView != null) {
      _textureView.onPause();
    }

    // The player is stopped only while the fragment believes it is playing.
    if (_playing) {
      _player.stop();
    }

    super.onPause();
  }

  /**
   * Hides the video and the overlay without stopping the player.
   */
  @Override
  public void onHidden() {
    if (_textureView != null) {
      _textureView.setVisibility(View.GONE);
    }
    if (_progressLayout != null) {
      _progressLayout.setVisibility(View.GONE);
    }
  }

  /**
   * No request is set, so startPlayback takes the local-file branch.
   */
  public void play(File file, String videoID) {
    DevUtils.AssertMainThread();
    PlaybackIntent intent = new PlaybackIntent();
    intent.videoID = videoID;
    intent.fileName = file.getAbsolutePath();
    startPlayback(intent);
  }

  /**
   * Bypasses the intent queue: the player restarts and _playing is set, but the listener is not
   * notified.
   */
  public void playFromBeginning() {
    DevUtils.AssertMainThread();

    if (_player != null) {
      _player.playFromBeginning();
      _playing = true;
    }
  }

  public void stop() {
    DevUtils.AssertMainThread();

    if (_player != null && _playing) {
      _player.stop();
    }
  }

  /**
   * The effect is stored even when no player exists, so the next player created picks it up.
   */
  public void setAudioEffect(AudioEffect audioEffect) {
    DevUtils.AssertMainThread();
    _audioEffect = audioEffect;
    if (_player != null) {
      _player.setAudioEffect(audioEffect);
    }
  }

  public AudioEffect getAudioEffect() {
    DevUtils.AssertMainThread();
    return _audioEffect;
  }

  /**
   * If set before onCreateView, this view is used instead of inflating; it must contain the view
   * ids looked up there.
   */
  public void setLayoutRoot(View view) {
    DevUtils.AssertMainThread();
    _root = view;
  }

  /**
   * Empty hook for subclasses.
   */
  protected void onPlayStateChanged(boolean playing) {

  }

  protected void onStallStateChanged(boolean stalled) {
    DevUtils.AssertMainThread();
    if (_player != null) {
      boolean waitingOnUpload = false;

      // Reported as waiting on upload only for a remote intent (one with a request) while the
      // player says it is waiting.
      if ((_currentPlaybackIntent != null
      ? _currentPlaybackIntent.request
      : null) != null
      && _player.isWaitingOnUpload()) {
        waitingOnUpload = true;
      }

      Log.trace("onStallStateChanged " + stalled + " " + _videoID + " waitingOnUpload "
      + waitingOnUpload);

      if (stalled) {
        if (waitingOnUpload) {
          _progressTextView.setText(R.string.activity_video_player_still_uploading);
        } else {
          _progressTextView.setText(R.string.activity_video_player_buffering);
        }
        _progressLayout.setVisibility(View.VISIBLE);
      } else {
        _progressLayout.setVisibility(View.GONE);
      } // else
    } // if
  }

  /**
   * Empty hook for subclasses, called after _currentPosition and _lastDuration have been updated.
   */
  protected void onPositionUpdated() {

  }

  protected void onBufferingComplete() {
    DevUtils.AssertMainThread();
    Log.trace("onBufferingComplete " + _videoID);

    _textureView.setVisibility(View.VISIBLE);
    _progressLayout.setVisibility(View.GONE);
  }

  /**
   * The error dialog reads the current intent, so it must run before the intent is cleared below.
   */
  public void onPlaybackComplete(Exception e) {
    DevUtils.AssertMainThread();
    Log.debug("playerDidFinish " + _videoID + " "
    + ((e != null) ? e.getMessage() : ""));

    _playing = false;
    _progressLayout.setVisibility(View.GONE);

    if (e != null) {
      showErrorDialog(e);
    }

    if (_listener != null) {
      if (e != null) {
        _listener.onPlaybackFailed(this);
      } else {
        _listener.onPlaybackStopped(this);
      }
    }

    // Cleared before starting the pending intent, so that startPlayback(PlaybackIntent) makes it
    // current instead of queueing it again.
    _currentPlaybackIntent = null;

    if (_pendingPlaybackIntent != null) {
      startPlayback(_pendingPlaybackIntent);
      _pendingPlaybackIntent = null;
    }
  }

  /**
   * A non-null request means remote playback, and it takes precedence over fileName.
   */
  private static class PlaybackIntent {
    public String videoID;
    public String fileName;
    public TransmissionRequest request;
    public String messageID;
    public boolean firstPlay;
    public boolean needsDownload;
  }

  private void startPlayback(PlaybackIntent intent) {
    DevUtils.AssertMainThread();
    // With nothing current, the intent starts at once if the surface is ready; otherwise
    // onSurfaceChanged starts it later.
    if (_currentPlaybackIntent == null) {
      _currentPlaybackIntent = intent;
      _videoID = intent.videoID;
      if (_surfaceReady) {
        startPlayback();
      }
    } else {
      _pendingPlaybackIntent = intent;
    }
  }

  /**
   * Does nothing without a player or a current intent. A remote request shows the buffering
   * overlay first, and a local file needs a non-null fileName.
   */
  final void startPlayback() {
    DevUtils.AssertMainThread();

    if (_player == null || _currentPlaybackIntent == null) {
      return;
    }

    TransmissionRequest request = _currentPlaybackIntent.request;
    String fileName = _currentPlaybackIntent.fileName;

    if (request != null) {
      Log.debug("playing remote (mp4): " + request.getUrl());
      _progressTextView.setText(R.string.activity_video_player_buffering);
      _progressLayout.setVisibility(View.VISIBLE);

      _player.setTransmission(request, _currentPlaybackIntent.messageID,
          _currentPlaybackIntent.firstPlay, _currentPlaybackIntent.needsDownload);
    } else {
      if (fileName == null) {
        Log.warn("Player starting with no filename or request");
        return;
      }

      Log.debug("playing local (mp4): " + fileName);
      _player.setFile(fileName);
    }

    // Kept hidden until onBufferingComplete shows it, so a stale frame is not shown while loading.
    _textureView.setVisibility(View.GONE);

    _player.play();
    _playing = true;
    _currentPosition = 0;

    if (_listener != null) {
      _listener.onPlaybackStarted(this);
    }
  }

  /**
   * For a remote intent the path comes from the request; for a local one it is the file name.
   */
  private void showErrorDialog(Throwable e) {
    DevUtils.AssertMainThread();
    final TransmissionRequest request =
    (_currentPlaybackIntent != null) ? _currentPlaybackIntent.request : null;
    final String fileName = (_currentPlaybackIntent != null) ? _currentPlaybackIntent.fileName : null;

    final String url = (request != null) ? request.getUrl() : null;
    final String path = ((request != null) ? request.getPath() : fileName);

    String details = "\ninternet " + NetworkUtils.hasInternetConnection(CommonApplication.getInstance())
    + "\nhasInternet: " + NetworkUtils.hasInternetConnection(CommonApplication.getInstance())
    + "\nrunning: " + ActivityUtils.listRunningApps()
    + "\npath: " + path
    + "\nurl: " + url;

    Log.error(_videoID + ": failed to play " + details, e);

    // The failure is always logged, but the dialog appears only while the fragment is attached and
    // not hidden.
    if (getActivity() == null || isHidden()) {
      return;
    }

    // Offer to report the error to support by e-mail
    final String errorMessage = getString(R.string.activity_video_notification_play_error);

    DialogBuilder.showReportErrorAlert(
    new VideoPlayError(_videoID+" - "+errorMessage, e),
    getString(R.string.activity_player_playback_error),
    errorMessage, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        final String subject = getString(R.string.activity_video_notification_play_error);
        sendSupportEmail(subject, errorMessage);
      }
    }, null, null);
  }

  /**
   * The body is built line by line: the reason, then the URL if remote, then the path and file
   * size, then connectivity. File.length reports 0 for a missing file.
   */
  final void sendSupportEmail(String subject, String reason) {
    StringBuffer body = new StringBuffer();
    CommonApplication app = CommonApplication.getInstance();

    if (reason != null) {
      body.append(reason + "\n");
    }
    if ((_currentPlaybackIntent != null) && (_currentPlaybackIntent.request != null)) {
      body.append("url: " + _currentPlaybackIntent.request.getUrl() + "\n");
    }

    final TransmissionRequest request =
    (_currentPlaybackIntent != null) ? _currentPlaybackIntent.request : null;
    String path = (_currentPlaybackIntent != null) ? _currentPlaybackIntent.fileName : null;
    if (request != null) {
      path = request.getPath();
    }
    if (path != null) {
      body.append("path: " + path + "\n");
      body.append("size: " + new File(path).length() + "\n");
    }

    body.append("hasConnectivity: " + NetworkUtils.hasInternetConnection(app) + "\n");

    body.append("\n");

    EmailUtils.sendSupportEmailWithVideoDetails(getActivity(), subject, _videoID,
        body.toString());
  }
}
