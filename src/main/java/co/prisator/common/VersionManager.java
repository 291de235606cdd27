/*
 * Asks the server's versions meta object whether the running version name is still supported. When
 * it is not, or when it is supported but not current, it opens VersionCheckActivity with the
 * upgrade URL and message. Connectivity changes trigger a check that can only raise a hard
 * upgrade, while entering the foreground triggers one that can also raise a soft upgrade. A
 * volatile flag gates checks: it must be set through setVersionCheckNeeded, is cleared when a
 * check starts, and is set again when a check fails or no activity can show the prompt.
 */
package co.prisator.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import co.prisator.common.activities.VersionCheckActivity;
import co.prisator.common.net.RESTRequest;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager {
  static final Logger Log = LoggerFactory.getLogger(VersionManager.class);

  /**
   * Starts false, so no check runs until a caller sets it; the background thread writes it on
   * failure, hence volatile.
   */
  volatile boolean _versionCheckNeeded;
  public void setVersionCheckNeeded(boolean versionCheckNeeded) { _versionCheckNeeded = versionCheckNeeded; }

  private Context _context;

  public VersionManager(final Context context) {
    super();

    _context = context;

    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Connectivity changes pass softUpgradeRequired false, so they can only raise a hard
        // upgrade.
        checkVersion(false);
      }
    }, filter);


    ModelBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        checkVersion(true);

      }
    }, "APP_DID_ENTER_FOREGROUND");
  }

  public void checkVersion(boolean softUpgradeRequired) {
    Log.info("^^^ check version - soft=" + softUpgradeRequired);
    DevUtils.AssertMainThread();

    // The flag is cleared before the thread starts, so repeated broadcasts during a running check
    // start no second request.
    if (_versionCheckNeeded && NetworkUtils.hasInternetConnection(CommonApplication.getInstance())) {

      _versionCheckNeeded = false;
      new Thread(new Runnable(){
        @Override
        public void run() {
          boolean softUpgrade = false;
          boolean hardUpgrade = false;

          RESTRequest request = new RESTRequest(CommonApplication.getEnvironment().getApiUrl() + "meta/" + CommonApplication.getEnvironment().getVersionsObjectName(), RESTRequest.Method.GET);
          Bundle result = request.executeSynchronous();

          // A null bundle, a non-200 code or bad JSON set the flag again, so the next broadcast
          // retries.
          if (result == null) {
            Log.warn("check version: auth Bundle is null");
            _versionCheckNeeded = true; // try next later
            return;
          }

          int code = result.getInt("CODE");
          if (code != 200) {
            Log.warn("failed to get version data, response {}", code);
            _versionCheckNeeded = true; // try next later
            return ;
          }

          try {
            String json = result.getString("RESULT");
            JSONArray array= new JSONArray(json);
            // An empty array shows nothing and leaves the flag cleared.
            if (array.length() > 0) {
              JSONObject versionData = array.getJSONObject(0);

              String softUpgradeMessage = versionData.getString("softMessage");
              String hardUpgradeMessage = versionData.getString("hardMessage");

              String serverUpgradeURL;
              // Without an upgradeURL field the link points to the store page of the production
              // package.
              if (versionData.has("upgradeURL")) {
                serverUpgradeURL = versionData.getString("upgradeURL");
              } else {
                serverUpgradeURL = "market://details?id=" + CommonApplication.getEnvironment().getProductionPackage();
              }
          
              // get list of supported versions
              String version = CommonApplication.getEnvironment().getVersionName();

              JSONArray supportedVersions = versionData.getJSONArray("supportedVersions");
              boolean found = false;
              for (int i = 0; i < supportedVersions.length(); i++) {
                // Entries are compared with equals against the version string, so a non-string
                // entry never matches.
                if (supportedVersions.get(i).equals(version)) {
                  found = true;
                  break;
                }
              }
              JSONArray currentVersions = versionData.getJSONArray("currentVersions");
              boolean foundCurrent = false;
              for (int i = 0; i < currentVersions.length(); i++) {
                if (currentVersions.get(i).equals(version)) {

                  foundCurrent = true;
                  break;
                }
              }
              // an unsupported version needs a hard upgrade, a supported but not current one a soft upgrade
              if ((version == null) || (!found)) {
                hardUpgrade = true;
              } else {
                if (!foundCurrent) {
                  if (softUpgradeRequired) {
                    softUpgrade = true;
                  }
                }

              }


              if (softUpgrade || hardUpgrade) {
                Intent upgradeIntent = new Intent(CommonApplication.getInstance(), VersionCheckActivity.class);
                upgradeIntent.putExtra("UPGRADE_URL", serverUpgradeURL);
                // The two flags are never both true, so exactly one message extra is added.
                if (softUpgrade) {
                  upgradeIntent.putExtra("SOFT_UPGRADE_MESSAGE", softUpgradeMessage);
                } else {
                  upgradeIntent.putExtra("HARD_UPGRADE_MESSAGE", hardUpgradeMessage);
                }
                Activity activity = CommonApplication.getInstance().getCurrentActivity();
                // With no current activity the prompt is skipped and the flag is set, so the next
                // trigger tries again.
                if (activity != null) {
                  activity.startActivity(upgradeIntent);
                } else {
                  _versionCheckNeeded = true;
                }
              }
            }
          } catch (JSONException e) {
            Log.debug("failed to get version data, failed parse of json", e);
            _versionCheckNeeded = true; // try next later
            return ;
          }
        }
      }, "Version-check").start();
    }
  }
}
