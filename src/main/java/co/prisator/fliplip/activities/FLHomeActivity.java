/*
 * Home screen that hosts FLHomeFragment and switches it between the recording and playback
 * configurations. onCreate sets up the action bar and attaches the fragment. onPostCreate restores
 * the selected video or starts in RECORD_AND_SEND, then passes the launch intent through
 * onNewIntent, and onResume applies any configuration that onActivityResult queued. The selected
 * video is shared state: the resend screen sets it with _resend true, setSelectedVideo sets it
 * with _resend false, and clearSelectedMessage deletes it from disk and the database unless it was
 * sent or resent. The activity also runs a rate-the-app prompt from stored preference counters and
 * routes menu actions to email, help, resend and store pages.
 */
package co.prisator.fliplip.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import co.prisator.common.CommonApplication;
import co.prisator.common.FbmReplyManager;
import co.prisator.common.StartupAlertManager;
import co.prisator.common.activities.BaseActionBarActivity;
import co.prisator.common.activities.ResendActivity;
import co.prisator.common.activities.WebViewActivity;
import co.prisator.common.export.VideoExporter;
import co.prisator.common.logging.Analytics;
import co.prisator.common.models.Message;
import co.prisator.common.models.Video;
import co.prisator.common.ui.DialogBuilder;
import co.prisator.common.ui.UIConfiguration;
import co.prisator.common.utils.EmailUtils;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.MessageType;
import co.prisator.common.utils.Preferences;
import co.prisator.fliplip.R;
import co.prisator.fliplip.views.FLHomeFragment;

import com.facebook.appevents.AppEventsLogger;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FLHomeActivity extends BaseActionBarActivity {
    private static final Logger Log = LoggerFactory.getLogger(FLHomeActivity.class);
    /**
     * Sent-message thresholds indexed by dismissal count; with a single entry, the prompt can
     * appear only before the first dismissal.
     */
    private static final int[] RATING_PROMPT_SEND_COUNTS = {10};
    protected FLHomeFragment _homeFragment;
    /**
     * True when _selectedVideo came from the resend screen, which stops clearSelectedMessage from
     * deleting it.
     */
    private boolean _resend;
    protected long _lastBackPress;
    private Video _selectedVideo;
    /**
     * Configuration chosen in onActivityResult, applied in the next onResume and then cleared.
     */
    private UIConfiguration _pendingConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug("initialize - onCreate");
        // Static setting on VideoExporter, applied again each time this activity is created.
        VideoExporter.setWatermarkResource(R.raw.fl_watermark);

        // get a reference to the action bar and setup up up button.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_up);

        // set actionbar title
        actionBar.setTitle(CommonApplication.getEnvironment().getAppTitle());
        // The up button is shown only in reply mode; onOptionsItemSelected checks the same display
        // option before going back.
        if(FbmReplyManager.getInstance().isFbmReply()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.fl_activity_home);

        _homeFragment = new FLHomeFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace, not add: on recreation it drops the home fragment that the fragment manager
        // restored, so only this one is shown and controlled.
        ft.replace(R.id.fl_activity_home_fragment_stub, _homeFragment);
        ft.commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Log.debug("initialize - onPostCreate");
        // Only a fresh start forces RECORD_AND_SEND here; after recreation just the saved video ID
        // is read back, and a missing ID leaves _selectedVideo null.
        if(savedInstanceState != null) {
            String videoId = savedInstanceState.getString("SS_PLAYING_VIDEO");
            if (videoId != null) {
                _selectedVideo = Video.get(videoId);
            }
        } else {
            _homeFragment.setConfiguration(UIConfiguration.RECORD_AND_SEND);
        }

        // handle action
        onNewIntent(getIntent());

        // show mixpanel survey if available
        if (CommonApplication.getEnvironment().isNightlyBuild() ||
            CommonApplication.getEnvironment().isDebugBuild()) {
            // Surveys are shown only in nightly or debug builds.
            Analytics.getInstance().getTracker().showMixpanelSurveyIfAvailable(this);
        }

        Log.debug("initialize - onPostCreate done");
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        String action = newIntent.getAction();
        if (action != null) {
            // Both actions reset the fragment to RECORD_AND_SEND; a null action does nothing, and
            // any other action is only logged.
            if (action.equals("HOME_ACTION") || action.equals("RECORD_ACTION")) {
                // force UI update
                _homeFragment.setConfiguration(UIConfiguration.RECORD_AND_SEND);
            } else {
                Log.warn("unexpected action: " + action);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // exit from splash screen
        if(getIntent() != null && getIntent().getBooleanExtra("RESUME_FROM_SPLASH", false)) {
            // The flag is cleared on the intent so that later resumes don't repeat the splash
            // exit.
            getIntent().putExtra("RESUME_FROM_SPLASH", false);
            _homeFragment.onResume(getIntent().getBooleanExtra("RESUME_FROM_WELCOME", false));
        }

        CommonApplication app = CommonApplication.getInstance();
        // Marks a version check as needed before checkVersion runs below, on every resume.
        app.getVersionManager().setVersionCheckNeeded(true);
        checkForStartupAlerts();
        checkPromptToRate();

        // check version
        app.getVersionManager().checkVersion(false);

        Log.debug("HomeActivity onResume - activiting app with Facebook SDK");
        try {
            // Errors from the Facebook SDK are logged and swallowed so that resume continues.
            AppEventsLogger.activateApp(this);
        }
        catch(final Exception e) {
            Log.error("Expection in AppEventsLogger.activateApp: ", e);
        }

        // onActivityResult runs before onResume, so the configuration chosen there is applied here
        // once the activity is resumed.
        if (_pendingConfig != null) {
            _homeFragment.setConfiguration(_pendingConfig);
            _pendingConfig = null;
        }
    }

    @Override
    public void onPause() {
        try {
            AppEventsLogger.deactivateApp(this);
        }
        catch(final Exception e) {
            Log.error("Expection in AppEventsLogger.deactivateApp: ", e);
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs each time the menu is shown, so clearing first keeps items
        // from being added again on every display.
        menu.clear();
        getMenuInflater().inflate(R.menu.fl_menu_home, menu);
        getFlow().addFeatureMenuItems(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = false;

        if (id == android.R.id.home) {
            // go back only when the home button is shown
            ActionBar actionBar = getSupportActionBar();
            // Up goes back only if onCreate enabled the home display; otherwise the tap is still
            // consumed.
            if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0) {
                onBackPressed();
            }
            result = true;
        } else if (id == R.id.activity_fl_home_help_action) {
            EmailUtils.sendSupportEmailWithVideoDetails(this, null);
            result = true;
        } else if (id == R.id.activity_fl_home_suggest_action) {
            String toEmail = CommonApplication.getEnvironment().getNewFeatureEmailAddress();
            String suggestionSubject = CommonApplication.getEnvironment().getNewFeatureEmailSubject();
            EmailUtils.sendEmail(this, new String[] {toEmail}, suggestionSubject, "");
            result = true;
        } else if (id == R.id.activity_fl_home_faq_action) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("URL_PARAM", "http://help.example/tips.html");
            startActivity(intent);
            result = true;
        } else if (id == R.id.activity_fl_resend) {
            resendLocalVideos(getString(R.string.fl_resend));
            result = true;
        } else if (id == R.id.activity_fl_home_cleo_promotion) {
            // Opens the store page of another package through a market URI.
            result = true;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.prisator.cleo")));

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save state of playback video
        if (_selectedVideo != null) {
            Log.debug("saving instance state, playing message is " + _selectedVideo.getID());
            // Read back in onPostCreate under the same key; nothing is written when no video is
            // selected.
            outState.putString("SS_PLAYING_VIDEO", _selectedVideo.getID());
        }
    }

    public void checkForStartupAlerts() {
        List<String> startupAlerts = StartupAlertManager.getStartupAlerts();
        if (!startupAlerts.isEmpty()) {
            for (String alert : startupAlerts) {
                DialogBuilder.showAlert(null, alert);
            }
            // Cleared after showing so that the same alerts don't appear again on the next resume.
            StartupAlertManager.clearStartupAlerts();
        }
    }

    @Override
    public String describeUIConfiguration() {
        return _homeFragment.toString();
    }

    protected void resendLocalVideos(String title) {
        Intent resendIntent = new Intent(this, ResendActivity.class);
        resendIntent.putExtra("TITLE", title);
        resendIntent.putExtra("LAYOUT", R.layout.fl_activity_resend);
        // Request code 5 is matched in onActivityResult.
        startActivityForResult(resendIntent, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            // The resend screen returns the chosen video's ID under SELECTED; data is read only
            // when the result is RESULT_OK.
            _selectedVideo = Video.get(data.getStringExtra("SELECTED"));
            _resend = true;
            _pendingConfig = UIConfiguration.PLAYBACK;
            _homeFragment.setVideo(_selectedVideo, true);
        } else if (requestCode == 1) { // back to recording activity
            _pendingConfig = UIConfiguration.RECORD_AND_SEND;
        }
    }

    @Override
    public void onBackPressed() {
        // ignore back presses within a second of the previous one
        if (_lastBackPress + 1000 <= System.currentTimeMillis()) {
            _lastBackPress = System.currentTimeMillis();
            FbmReplyManager.getInstance().clearFbmReply();

            // In playback, back returns to RECORD_AND_SEND instead of leaving the activity.
            if (_homeFragment.isInMode(UIConfiguration.PLAYBACK)) {
                _homeFragment.setConfiguration(UIConfiguration.RECORD_AND_SEND);
            } else {
                super.onBackPressed();
            }
        }
    }

    public void handleRatingPrompt(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CommonApplication.getEnvironment().getProductionPackage())));

        findViewById(R.id.fragment_conversations_list_rating_prompt).setVisibility(View.GONE);
        // Once this is set, checkPromptToRate returns early and the prompt never appears again.
        Preferences.getInstance().setBoolean("RATING_COMPLETE", true);
    }

    public void handleHideRatingPrompt(View view) {
        Preferences prefs = Preferences.getInstance();
        // Increments the dismissal count, which indexes RATING_PROMPT_SEND_COUNTS, and stores the
        // current video message count as the new baseline.
        prefs.setInteger("RATING_DISMISS_COUNT", prefs.getInteger("RATING_DISMISS_COUNT") + 1);
        long videoCount = Message.getCount(true, Message.MessageKind.VIDEO, Message.ViewedStatus.ALL);
        prefs.setLong("RATING_VIDEO_COUNT_AT_DISMISSAL", videoCount);

        findViewById(R.id.fragment_conversations_list_rating_prompt).setVisibility(View.GONE);
    }

    public void checkPromptToRate() {
        Preferences prefs = Preferences.getInstance();
        if(prefs.getBoolean("RATING_COMPLETE")) {
            return;
        }

        long videoSentCount = Message.getCount();
        Log.debug("checking prompt to rate - video sent count: " + videoSentCount);
        int dismissalCount = prefs.getInteger("RATING_DISMISS_COUNT");
        long videoCountAtLastDismissal = prefs.getLong("RATING_VIDEO_COUNT_AT_DISMISSAL");
        // Example: with a stored dismissal count of 0 and a baseline of 0, the prompt shows once
        // 10 messages are counted; after one dismissal, index 1 reaches the array length and the
        // prompt stays hidden.
        if(dismissalCount < RATING_PROMPT_SEND_COUNTS.length &&
           videoSentCount >= RATING_PROMPT_SEND_COUNTS[dismissalCount] + videoCountAtLastDismissal) {
            Button ratingButton = (Button) findViewById(R.id.fragment_conversations_list_rating_prompt_button);
            ratingButton.setText(getString(R.string.activity_home_rating_prompt, CommonApplication.getEnvironment().getAppName()));
            findViewById(R.id.fragment_conversations_list_rating_prompt).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fragment_conversations_list_rating_prompt).setVisibility(View.GONE);
        }
    }

    public void clearSelectedMessage(boolean sent) {

        // A video that was sent or picked from the resend list is kept; any other is removed with
        // its files and record.
        if (!sent && !_resend) {
            // delete the unsent video
            deleteUnusedVideo(_selectedVideo);
        }

        _selectedVideo = null;
    }

    private void deleteUnusedVideo(Video video) {
        // directories are well known
        File moviesPublicDir = Environment.getExternalStoragePublicDirectory(MessageType.VIDEO._exportDirectory);
        // File names come from the video key plus each type's extension, inside that type's public
        // export directory; files that are missing are skipped.
        File movie = new File(moviesPublicDir, FileUtils.getFilenameFromKey(video.getKey() + MessageType.VIDEO._fileExtension));
        if (movie.exists()) {
            movie.delete();
        }
        File picturesPublicDir = Environment.getExternalStoragePublicDirectory(MessageType.GIF._exportDirectory);
        String pictureFilename = FileUtils.getFilenameFromKey(video.getKey() + MessageType.GIF._fileExtension);
        File picture = new File(picturesPublicDir, pictureFilename);
        if (picture.exists()) {
            picture.delete();
        }

        // now the db pointer can be deleted too
        video.delete();
    }

    public Video getSelectedVideo() {
        return _selectedVideo;
    }

    public void setSelectedVideo(Video selectedVideo) {
        _selectedVideo = selectedVideo;
        // A video set here is treated as new, so clearSelectedMessage deletes it if it is not
        // sent.
        _resend = false;
    }


    public boolean isRecording(){
        // Guards calls that can arrive from FLApplication.isRecording before onCreate has created
        // the fragment.
        if (_homeFragment != null){
            return _homeFragment.isRecording();
        } else {
            return false;
        }
    }
}
