/*
 * Configures this app's variant of the shared application class: before handing over to the base
 * class's onCreate(), it fills the inherited configuration fields from string resources and fixed
 * values, and picks a video profile and preview size from the device's API level. It also supplies
 * the variant-specific hooks the base class calls, including empty test-bot and walkthrough lists,
 * the versions object name, the production package and the push token. Face masks are loaded from
 * raw resources only when the device and the current flow support them, and getMaskName() gives
 * the display name for each mask position.
 */
package co.prisator.fliplip;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Pair;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.video.LocalVideo;
import co.prisator.marcopolo.backend.video.VideoQualityProfile;
import co.prisator.marcopolo.frontend.activities.WalkthroughActivity;
import co.prisator.marcopolo.frontend.camera.CameraPreviewRenderer;

import com.arellomobile.android.push.PushManager;

import java.io.IOException;
import java.io.InputStream;

public class FLMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        _isDebuggable = false;
        // The literal "null" is the marker for "no build number", so the check below always leaves
        // _buildNumber as a real null here.
        _buildNumber = "null";
        if (_buildNumber.equals("null")) {
            _buildNumber = null;
        }

        _mixpanelToken = null;
        _mixpanelWebToken = null;
        _mixpanelVideosToken = null;
        _logentriesToken = getString(R.string.config_logentries_token);
        _flurryToken = getString(R.string.config_flurry_token);
        _installUrl = getString(R.string.config_install_url);
        _parseID = getString(R.string.config_parse_id);
        _parseKey = getString(R.string.config_parse_key);
        _supportEmailAddress = getString(R.string.config_support_email_address);
        _supportEmailSubject = getString(R.string.config_support_email_subject);
        _newFeatureEmailAddress = getString(R.string.config_new_feature_email_address);
        _newFeatureEmailSubject = getString(R.string.config_new_feature_email_subject);
        _videoDiagnosticApi = getString(R.string.config_diagnostic_api);
        _userMixpanelLink = getString(R.string.config_user_mixpanel_link);
        _logentriesLink = getString(R.string.config_logentries_link);
        _gcmID = getString(R.string.gcm_id);
        _appType = getString(R.string.config_app_type);
        _appName = getString(R.string.app_name);
        _apiURL = getString(R.string.config_api_url);
        _fbAppID = getString(R.string.config_fb_app_id);
        // The resource must hold a plain decimal number; any other text makes parseLong throw
        // NumberFormatException and aborts startup.
        _videoCacheLimitBytes = Long.parseLong(getString(R.string.config_video_cache_limit_bytes));
        // Devices at API 18 (Jelly Bean MR2) or later get the 1280x720 profile and preview size;
        // older devices fall back to 640x480.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            _videoProfile = VideoQualityProfile.CURRENT_FLIPLIP;
            _targetPreviewDimensions = new Pair<>(1280, 720);
        } else {
            _videoProfile = VideoQualityProfile.CURRENT_FLIPLIP_640_480;
            _targetPreviewDimensions = new Pair<>(640, 480);
        }

        // Every field, including the flow manager, is assigned before super.onCreate() runs, so
        // the base setup sees these values rather than defaults.
        _flowManager = new FLFlowManager();
        super.onCreate();
    }

    @Override
    public LocalVideo[] getTestBotVideos() {
        return new LocalVideo[]{ };
    }

    @Override
    public WalkthroughActivity.Walkthrough[] getWalkthroughs() {
        return new WalkthroughActivity.Walkthrough[]{ };
    }

    @Override
    public String getVersionsObjectName() {
        return "FLIPLIP_ANDROID_VERSIONS";
    }

    @Override
    public String getProductionPackage() {
        return "co.prisator.fliplip";
    }

    @Override
    protected void runContactsService() {
    }

    @Override
    protected Bitmap[] loadMasks() {
        // Returns null, not an empty array, when video effects are unsupported or the current flow
        // has no masks, so callers must handle null.
        if (!CameraPreviewRenderer.isVideoEffectsSupported() || !MainApplication.getInstance().getFlow().supportsMasks()) {
            return null;
        }

        return new Bitmap[] {
                loadBitmap(R.raw.chipmunk),
                loadBitmap(R.raw.giraffe_omg),
                loadBitmap(R.raw.oops),
                loadBitmap(R.raw.temp_mask2),
                loadBitmap(R.raw.temp_mask3),
                loadBitmap(R.raw.hearts),
                loadBitmap(R.raw.macho),
                loadBitmap(R.raw.princess),
                loadBitmap(R.raw.pirate),
        };
    }

    @Override
    public String getMaskName(int i) {
        // Positions 0 to 8 match the nine bitmaps in loadMasks(); any other index falls through
        // the switch and returns null.
        String maskName = null;
        switch (i) {
            case 0: maskName = getString(R.string.mask_bear); break;
            case 1: maskName = getString(R.string.mask_mermaid); break;
            case 2: maskName = getString(R.string.mask_sailor); break;
            case 3: maskName = getString(R.string.mask_zeus); break;
            case 4: maskName = getString(R.string.mask_wacko); break;
            case 5: maskName = getString(R.string.mask_king_kong); break;
            case 6: maskName = getString(R.string.mask_macho); break;
            case 7: maskName = getString(R.string.mask_princess); break;
            case 8: maskName = getString(R.string.mask_pirate); break;
        }
        return maskName;
    }

    private Bitmap loadBitmap(int rsc) {
        // The stream is closed in finally whether decoding succeeds or throws, and a failure to
        // close is ignored. BitmapFactory.decodeStream returns null when the data cannot be
        // decoded.
        InputStream in = getResources().openRawResource(rsc);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public String getPushToken() {
        return PushManager.getPushToken(getApplicationContext());
    }
}
