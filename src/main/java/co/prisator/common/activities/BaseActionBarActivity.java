/*
 * Shared base for action-bar screens. On create it starts app-wide initialization for every screen
 * except splash screens. While resumed it registers itself as the application's current activity,
 * and it clears that on pause. The options menu is routed through the flow manager's feature
 * items. On pause, if the flow manager's flag is set, it sends a broadcast that imitates an
 * incoming new-video notification.
 */
package co.prisator.common.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import co.prisator.common.CommonApplication;
import co.prisator.common.FbmReplyManager;
import co.prisator.common.logging.Analytics;
import co.prisator.common.utils.ActivityUtils;

public class BaseActionBarActivity extends AppCompatActivity {

    private boolean _destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SplashActivity subclasses skip this call; every other screen asks the application to
        // initialize when it is created.
        if (!(this instanceof SplashActivity)) {
            CommonApplication.getInstance().initialize();
        }

        // change the volume control to the MUSIC stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before this screen becomes the current activity. An app open is logged only when
        // the application is initialized and still reports being in the background.
        logAppOpenImpl();

        CommonApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so the application stops treating a paused screen as
        // current.
        CommonApplication.getInstance().setCurrentActivity(null);

        if(getFlow().postNewVideoOnClose()) {
            // The broadcast carries a fixed set of extras. The only exception is APP_FLAVOR, which
            // is read from the environment when the runnable runs.
            ActivityUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("co.prisator.NEW_VIDEO");
                    intent.putExtra("uid", "0HwsHg75T7iaPkRvvYrN0A");
                    intent.putExtra("mts", 1414192617);
                    intent.putExtra("phone", "+15550100000");
                    intent.putExtra("alert", "from Alex Sample");
                    intent.putExtra("android.support.content.wakelockid", 1);
                    intent.putExtra("from", "SENDER_ID_PLACEHOLDER");
                    intent.putExtra("type", "nm");
                    intent.putExtra("cid", "XiXuPBi-SlmyKOysTYNeZg");
                    intent.putExtra("i", "0Tovr");
                    intent.putExtra("collapse_key", "do_not_collapse");
                    intent.putExtra("sound", "nv.wav");
                    intent.putExtra("vidurl", "https://media.example/2014/hbzimyj3s8kef9vyfquldg_kvtlaxlwth-cdalgg8vlsq.mp4");
                    intent.putExtra("mid", "JTc9bAe7TZq11WAb6aNGQQ");
                    intent.putExtra("badge", "337");
                    intent.putExtra("vid", "hBZimyJ3S8KEF9vyfquLdg");
                    intent.putExtra("cts", "1414192617");
                    intent.putExtra("APP_FLAVOR", CommonApplication.getEnvironment().getBuildFlavor());
                    sendBroadcast(intent);
                }
            });
        }

        super.onPause();
    }

    @Override protected void onDestroy() {
        // Set before super so isActivityDestroyed reports true from this point on, letting
        // callbacks check it before touching the screen.
        _destroyed = true;
        super.onDestroy();
    }

    //
    // Menu Options
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Feature items, which exist only in debuggable builds, go in before the default menu
        // handling.
        getFlow().addFeatureMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make checkboxes accurately reflect their underlying business logic
        getFlow().updateFeatureMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Feature item ids (500 and up) are consumed here; every other item falls through to the
        // default handling.
        if (getFlow().handleFeatureMenuItem(item, this)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //
    // Accessors
    //

    public FlowManager getFlow() {
        return CommonApplication.getInstance().getFlow();
    }

    public boolean isActivityDestroyed() {
        return _destroyed;
    }

    //
    // Convenience
    //

    public void hideActionBar() {
        // Window features must be requested before content is set, so this only works if called in
        // onCreate before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void logAppOpenImpl() {
        // Both checks must pass: an open is counted only once initialization has completed and the
        // app is returning from the background.
        if (CommonApplication.getInstance().isInitialized() && CommonApplication.getInstance().isInBackground()) {
            Analytics.getInstance().appOpen(FbmReplyManager.getInstance().isFbmReply());
        }
    }

    public String describeUIConfiguration() {
        // Default description; subclasses can return their own.
        return "none";
    }
}
