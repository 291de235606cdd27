/*
 * Flow manager that names FLHomeActivity as the home screen, which FLApplication.getLaunchIntent
 * uses as its target.
 */
package co.prisator.fliplip;

import android.support.v4.app.FragmentActivity;

import co.prisator.common.activities.FlowManager;
import co.prisator.fliplip.activities.FLHomeActivity;

public class FLFlowManager extends FlowManager {

    @Override
    public Class<? extends FragmentActivity> getHomeActivity() {
        return FLHomeActivity.class;
    }

}
