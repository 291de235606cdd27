/*
 * Developer menu entry that lets the user pick the flow's recorder type from a single-choice
 * dialog. The list is built from every RecorderType constant, and the chosen row is written back
 * to the flow. The item is not checkable, so its checked state is always false.
 */
package co.prisator.common.devFeatures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import co.prisator.common.CommonApplication;
import co.prisator.common.activities.FlowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecorderTypeFeature implements FlowManager.Feature {
    private static final Logger Log = LoggerFactory.getLogger(RecorderTypeFeature.class);

    @Override
    public String getName() {
        return "Recorder Type";
    }

    @Override
    public void invoke(final Activity activity) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("Select Recorder Type");
        // The adapter lists RecorderType.values() in declaration order, and the current type's
        // ordinal preselects its row. This works only because list position and ordinal line up.
        alertDialogBuilder.setSingleChoiceItems(new ArrayAdapter<FlowManager.RecorderType>(
                activity, android.R.layout.simple_list_item_single_choice, FlowManager.RecorderType.values()),
                CommonApplication.getInstance().getFlow().recorderType().ordinal(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes on the first tap. The tapped row index is mapped back
                        // through values(), so tapping row 0 stores the first declared constant.
                        dialog.dismiss();
                        CommonApplication.getInstance().getFlow().setRecorderType(
                                FlowManager.RecorderType.values()[which]);
                    }
                });
        alertDialogBuilder.show();
    }

    @Override
    public boolean isMenuItemEnabled() {
        return true;
    }

    @Override
    public boolean isMenuItemCheckable() {
        return false;
    }

    @Override
    public boolean isMenuItemChecked() {
        return false;
    }
}
