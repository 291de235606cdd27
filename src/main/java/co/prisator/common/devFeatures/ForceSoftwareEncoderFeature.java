/*
 * Developer menu toggle for forcing the software encoder. invoke flips the flow's flag, and
 * isMenuItemChecked reports that same flag so the checkable item matches it.
 */
package co.prisator.common.devFeatures;

import android.app.Activity;

import co.prisator.common.CommonApplication;
import co.prisator.common.activities.FlowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForceSoftwareEncoderFeature implements FlowManager.Feature {
    private static final Logger Log = LoggerFactory.getLogger(ForceSoftwareEncoderFeature.class);

    @Override
    public String getName() {
        return "Force Software Encoder";
    }

    @Override
    public void invoke(Activity activity) {
        // The current value is read first and its negation stored, so repeated invokes alternate
        // between on and off.
        boolean enabled = CommonApplication.getInstance().getFlow().forceSoftwareEncoder();
        CommonApplication.getInstance().getFlow().setForceSoftwareEncoder(!enabled);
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
        return CommonApplication.getInstance().getFlow().forceSoftwareEncoder();
    }
}
