/*
 * Application subclass that supplies the app-specific pieces the common base class uses: an
 * environment filled from string resources, a flow manager whose home screen is FLHomeActivity,
 * the analytics trackers, and launch intents for conversations. onCreate builds the environment
 * and flow manager before delegating to the base class, and initializeAnalytics reads its tokens
 * from that environment. It also keeps a synchronized in-memory cache of decoded mask bitmaps. It
 * answers isRecording by asking the current activity, but only when that activity is the home
 * screen.
 */
package co.prisator.fliplip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;
import android.util.Pair;

import co.prisator.common.CommonApplication;
import co.prisator.common.Environment;
import co.prisator.common.logging.Analytics;
import co.prisator.common.logging.CompositeTracker;
import co.prisator.common.logging.FlurryTracker;
import co.prisator.common.logging.MixpanelTracker;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.video.VideoQualityProfile;
import co.prisator.fliplip.activities.FLHomeActivity;
import co.prisator.fliplip.logging.FLAnalytics;

import com.arellomobile.android.push.PushManager;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FLApplication extends CommonApplication {
    private static final Logger Log = LoggerFactory.getLogger(FLApplication.class);
    private LruCache<Integer, Bitmap> _maskCache;

    @Override
    public void onCreate() {
        _environment = new FLEnvironment(this);
        _flowManager = new FLFlowManager();

        // LruCache without a sizeOf override counts entries, so this holds at most 100 masks and
        // evicts the least recently used one beyond that.
        _maskCache = new LruCache<Integer, Bitmap>(100);
        // Environment and flow manager are assigned before super.onCreate() so they are already
        // set while the base class starts up.
        super.onCreate();
    }


    @Override
    public boolean isRecording() {
        Activity activity = getCurrentActivity();
        // Any other current activity, or none at all, counts as not recording.
        if (activity instanceof FLHomeActivity) {
            return ((FLHomeActivity)activity).isRecording();
        }
        return false;
    }

    @Override
    public String getPushWooshToken() {
        return PushManager.getPushToken(getApplicationContext());
    }

    @Override
    public void initializeAnalytics() {
        // The web and transmission tokens passed here are null, because FLEnvironment sets them
        // that way.
        MixpanelTracker mixpanelTracker = new MixpanelTracker(
                getApplicationContext(),
                _environment.getMixpanelToken(),
                _environment.getMixpanelWebToken(),
                _environment.getMixpanelTransmissionToken(),
                false);
        FlurryTracker flurryTracker = new FlurryTracker(
                getApplicationContext(),
                _environment.getFlurryToken());
        // Events go to both trackers through one composite, with FLAnalytics passed alongside it.
        Analytics.initialize(new CompositeTracker(mixpanelTracker, flurryTracker), new FLAnalytics());
    }

    @Override
    public Intent getLaunchIntent(Context context, String action, Conversation conversation, Message message, boolean launchedFromNotification) {
        Class<? extends FragmentActivity> clazz = CommonApplication.getInstance().getFlow().getHomeActivity();
        Intent intent = new Intent(context, clazz);
        intent.setAction(action);
        // NEW_TASK lets this intent start from a non-activity context such as a notification;
        // SINGLE_TOP makes a home activity already at the top of its task receive the intent
        // through onNewIntent instead of creating a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // conversation is dereferenced unconditionally, so it must be non-null, while message may
        // be null, in which case no message or video extras are added.
        intent.putExtra("SERVER_CONVERSATION_ID", conversation.getServerConversationID());
        intent.putExtra("FROM_NOTIFICATION", launchedFromNotification);
        if(message != null) {
            intent.putExtra("MESSAGE_ID", message.getID());

            String videoId = message.getVideoID();
            if(videoId != null) {
                intent.putExtra("VIDEO_ID", videoId);
            }
        }
        return intent;
    }

    /**
     * synchronized, so two threads asking for the same resource cannot both decode it; a cache hit
     * returns the same Bitmap instance to every caller.
     */
    public synchronized Bitmap loadMask(int resourceId) {
        Bitmap bitmap = _maskCache.get(resourceId);
        if(bitmap == null) {
            InputStream is = getResources().openRawResource(resourceId);
            bitmap = BitmapFactory.decodeStream(is);

            try {
                // The stream is closed after decoding; a failure to close is only logged, and the
                // decoded bitmap is still cached.
                is.close();
            } catch(IOException e) {
                Log.warn("Error closing input stream", e);
            }

            _maskCache.put(resourceId, bitmap);
        }

        return bitmap;
    }

    /**
     * Overwrites the fields held by the base Environment with values read from this app's string
     * resources and a few literals.
     */
    private class FLEnvironment extends Environment {
        public FLEnvironment(Context context) {
            super(context, false);
            // always set build number manually
            _buildNumber = "null";
            if(_buildNumber.equals("null")) {
                _buildNumber = null;
            }

            // always set preference related fields manually
            _mixpanelToken = context.getString(R.string.config_mixpanel_token);
            _mixpanelWebToken = null;
            _mixpanelTransmissionToken = null;
            _flurryToken = context.getString(R.string.config_flurry_token);
            _logentriesToken = context.getString(R.string.config_logentries_token);
            _installUrl = context.getString(R.string.config_install_url);
            _parseID = context.getString(R.string.config_parse_id);
            _parseKey = context.getString(R.string.config_parse_key);

            _supportEmailAddress = context.getString(R.string.config_support_email_address);
            _supportEmailSubject = context.getString(R.string.config_support_email_subject);
            _newFeatureEmailAddress = context.getString(R.string.config_new_feature_email_address);
            _newFeatureEmailSubject = context.getString(R.string.config_new_feature_email_subject);

            _videoDiagnosticApi = context.getString(R.string.config_diagnostic_api);
            _userMixpanelLink = context.getString(R.string.config_user_mixpanel_link);
            _logentriesLink = context.getString(R.string.config_logentries_link);

            _gcmID = context.getString(R.string.gcm_id);
            _appType = context.getString(R.string.config_app_type);
            _appName = context.getString(R.string.app_name);
            _apiURL = context.getString(R.string.config_api_url);
            _fbAppID = context.getString(R.string.config_fb_app_id);
            // Long.parseLong throws NumberFormatException if the resource is not a plain decimal
            // number, and since this runs from onCreate that would stop application startup.
            _videoCacheLimitBytes = Long.parseLong(context.getString(R.string.config_video_cache_limit_bytes));
            // JELLY_BEAN_MR2 is API level 18; devices at or above it get the 1280x720 profile and
            // preview size, and older ones get 640x480.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                _videoProfile = VideoQualityProfile.CURRENT_FLIPLIP;
                _targetPreviewDimensions = new Pair<Integer, Integer>(1280, 720);
            } else {
                _videoProfile = VideoQualityProfile.CURRENT_FLIPLIP_640_480;
                _targetPreviewDimensions = new Pair<Integer, Integer>(640, 480);
            }

            // always set dynamically computed fields manually
            _productionPackage = "co.prisator.fliplip";
            _versionsObjectName = "FLIPLIP_ANDROID_VERSIONS";
        }
    }
}
