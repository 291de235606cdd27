/*
 * Base for fragment screens without the action-bar menu. It initializes the application on create
 * and logs an app open when resumed from the background. It tracks the current activity and
 * destroyed state the same way the action-bar base does.
 */
package co.prisator.common.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import co.prisator.common.CommonApplication;
import co.prisator.common.FbmReplyManager;
import co.prisator.common.logging.Analytics;

public class BaseActivity extends FragmentActivity {

    private boolean _destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appInitializeImpl();
    }

    @Override
    protected void onResume() {
        super.onResume();

        logAppOpenImpl();

        CommonApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        CommonApplication.getInstance().setCurrentActivity(null);
        super.onPause();
    }

    @Override protected void onDestroy() {
        _destroyed = true;
        super.onDestroy();
    }

    /**
     * Overridable hook, so a subclass can replace or skip the initialization call made from
     * onCreate.
     */
    protected void appInitializeImpl() {
        CommonApplication.getInstance().initialize();
    }

    protected void logAppOpenImpl() {
        // Unlike the action-bar base, this doesn't first check that initialization has finished.
        if (CommonApplication.getInstance().isInBackground()) {
            Analytics.getInstance().appOpen(FbmReplyManager.getInstance().isFbmReply());
        }
    }

    public String describeUIConfiguration() {
        return "none";
    }
}
