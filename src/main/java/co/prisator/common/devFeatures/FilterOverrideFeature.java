/*
 * Developer menu toggle for the pop art filter override. invoke flips the flag stored on the
 * application's flow, and isMenuItemChecked reads that same flag so the checkable item shows the
 * current state.
 */
package co.prisator.common.devFeatures;

import android.app.Activity;

import co.prisator.common.CommonApplication;
import co.prisator.common.activities.FlowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterOverrideFeature implements FlowManager.Feature {
    private static final Logger Log = LoggerFactory.getLogger(FilterOverrideFeature.class);

    @Override
    public String getName() {
        return "Override Pop Art Filter";
    }

    @Override
    public void invoke(Activity activity) {
        // The flag is read and written in two separate calls, so each invoke inverts whatever
        // value the flow holds at that moment.
        boolean enabled = CommonApplication.getInstance().getFlow().popArtFilterOverride();
        CommonApplication.getInstance().getFlow().setPopArtFilterOverride(!enabled);
    }

    @Override
    public boolean isMenuItemEnabled() {
        return true;
    }

    @Override
    public boolean isMenuItemCheckable() {
        return true;
    }

    @Override
    public boolean isMenuItemChecked() {
        return CommonApplication.getInstance().getFlow().popArtFilterOverride();
    }
}
