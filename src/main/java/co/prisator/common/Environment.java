/*
 * Holds the app's build and deployment settings: the build flavor and debuggable flag set at
 * construction, public service URLs, tokens and limits, and platform and package details read from
 * Android on demand. The constructor sets only the context, the debuggable flag and the flavor;
 * each public underscore field keeps its Java default (null or 0) until it is assigned, and the
 * getters return the values as they stand. Several helpers build diagnostic and dashboard links by
 * joining these fields with identifiers.
 */
package co.prisator.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import co.prisator.common.video.VideoQualityProfile;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Environment {
    private static final Logger Log = LoggerFactory.getLogger(Environment.class);

    public boolean isUnitTest;

    private Context _context;

    /**
     * The checks below compare it with debug, nightly, beta or release, but any package suffix can
     * end up here.
     */
    private String _buildFlavor;
    private boolean _isDebuggable;

    public String _appType;
    public String _appName;
    public String _apiURL;
    public String _userMixpanelLink;
    public String _videoDiagnosticApi;
    public String _buildNumber;
    public String _parseKey;
    public String _parseID;
    public String _gcmID;
    public String _flurryToken;
    public String _mixpanelToken;
    public String _mixpanelWebToken;
    public String _mixpanelTransmissionToken;
    public String _logentriesToken;
    public String _logentriesLink;
    public String _supportEmailAddress;
    public String _supportEmailSubject;
    public String _newFeatureEmailAddress;
    public String _newFeatureEmailSubject;
    public String _installUrl;
    public String _fbAppID;
    public String _productionPackage;

    public long _videoCacheLimitBytes;
    public VideoQualityProfile _videoProfile;
    public Pair<Integer, Integer> _targetPreviewDimensions;
    public String _versionsObjectName;

    public Environment(Context context, boolean isDebuggable) {
        _context = context;
        _isDebuggable = isDebuggable;

        if (isDebuggable) {
            String packageName = _context.getPackageName();
            // Takes the text after the last dot of the package name, so a package ending in
            // ".nightly" gives "nightly"; a name with no dot yields the whole name, because
            // lastIndexOf returns -1.
            _buildFlavor = packageName.substring(packageName.lastIndexOf('.') + 1);
        } else {
            // Builds that are not debuggable are treated as release whatever their package name.
            _buildFlavor = "release";
        }
    }

    public File getFilesDir() {
        return _context.getFilesDir();
    }

    public String getPackageName() {
        return _context.getPackageName();
    }

    public String getPushWooshToken() {
        return CommonApplication.getInstance().getPushWooshToken();
    }

    public String getPlatformType() { return "android"; }

    public String getPlatformVersionString() {
        return Integer.toString(getPlatformVersion());
    }

    public int getPlatformVersion() { return Build.VERSION.SDK_INT; }

    public boolean isDebugBuild() {
        return _buildFlavor.equals("debug");
    }

    public boolean isNightlyBuild() {
        return _buildFlavor.equals("nightly");
    }

    public boolean isBetaBuild() { return _buildFlavor.equals("beta"); }

    public boolean isReleaseBuild() { return _buildFlavor.equals("release"); }

    public boolean isDebuggable() { return _isDebuggable; }

    public String getBuildFlavor() { return _buildFlavor; }

    public String getVersionName() {
        String version = null;

        try {
            final PackageManager packageManager = _context.getPackageManager();
            final String packageName = _context.getPackageName();

            // Yields null instead of throwing when the package manager or package info is missing
            // or the package is not found.
            final PackageInfo packageInfo = packageManager != null ? packageManager.getPackageInfo(packageName, 0) : null;
            version = packageInfo != null ? packageInfo.versionName : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.warn("Failed to retrieve version name");
        }

        return version;
    }

    public String getBuildDate() {
        String buildDate = null;

        try {
            final PackageManager packageManager = _context.getPackageManager();
            final String packageName = _context.getPackageName();

            final PackageInfo packageInfo = packageManager != null ? packageManager.getPackageInfo(packageName, 0) : null;

            if (packageInfo != null) {
                final long lastUpdateTime = packageInfo.lastUpdateTime;
                // The value is the package's install or last-update time, formatted for the
                // default locale, not its compile time.
                buildDate = DateFormat.getDateTimeInstance().format(new Date(lastUpdateTime));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.warn("Failed to retrieve build date");
        }

        return buildDate;
    }

    public String getAppTitle() {
        String appTitle = getAppName();
        // Debuggable and beta builds append an identifier: the build number if it is set,
        // otherwise the version name, giving for example "AppName 412".
        if (isDebuggable() || isBetaBuild()) {
            String buildNumber = getBuildNumber();
            appTitle += " " + (buildNumber != null ? buildNumber : getVersionName());
        }

        return appTitle;
    }

    public String getBuildNumber() { return _buildNumber; }

    public String getAppName() { return _appName; }

    public String getGcmID() { return _gcmID; }

    public String getSupportEmailSubject() { return _supportEmailSubject; }

    /**
     * _supportEmailAddress holds a comma-separated list; "a,b" yields two entries, and whitespace
     * is not trimmed.
     */
    public String[] getSupportEmailAddresses() { return _supportEmailAddress.split(","); }

    public String getNewFeatureEmailSubject() { return _newFeatureEmailSubject; }

    public String getNewFeatureEmailAddress() { return _newFeatureEmailAddress; }

    public String getLogentriesSessionLink() {
        String sessionId = ModelLibrary.getInstance().getSessionID();

        long tNow = System.currentTimeMillis();
        // Seven days in milliseconds, 604,800,000, still fits in int arithmetic before it is
        // subtracted from the long, so the window runs from one week ago to now.
        long tStart = tNow - 7 * 24 * 60 * 60 * 1000;

        // Appends the session id as the log query and the time window in epoch milliseconds as the
        // from and to parameters.
        return (_logentriesLink + "&r=d&s=log&log_q=" + sessionId + "&f=" + tStart + "&t=" + tNow);
    }

    public String getUserMixpanelLink(String userId) {
        // Plain concatenation, so the stored link must already end where the user id belongs.
        return _userMixpanelLink + userId;
    }

    public String getDiagLinkForConversation(String conversationId) {
        // Diagnostic links join the API base, a fixed path and the raw id, with no URL-encoding.
        return _videoDiagnosticApi + "/conversation?conversation_id=" + conversationId;
    }

    public String getDiagLinkForVideo(String videoId) {
        return _videoDiagnosticApi + "/video?video_id=" + videoId;
    }

    public String getAppType() { return _appType; }

    public String getApiUrl() { return _apiURL; }

    public String getMixpanelToken() {
        return _mixpanelToken;
    }

    public String getMixpanelWebToken() {
        return _mixpanelWebToken;
    }

    public String getMixpanelTransmissionToken() {
        return _mixpanelTransmissionToken;
    }

    public String getLogentriesToken() {
        return _logentriesToken;
    }

    public String getFlurryToken() {
        return _flurryToken;
    }

    public VideoQualityProfile getVideoQualityProfile() { return _videoProfile; }

    public Pair<Integer, Integer> getTargetPreviewDimensions() { return _targetPreviewDimensions; }

    public String getVersionsObjectName() { return _versionsObjectName; }

    public String getProductionPackage() { return _productionPackage; }
}
