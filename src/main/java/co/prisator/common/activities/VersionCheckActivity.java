/*
 * Shows an upgrade prompt built from the launching intent each time the screen resumes. When
 * UPGRADE_URL is present, a HARD_UPGRADE_MESSAGE produces a single-button alert whose OK opens the
 * URL. Otherwise a SOFT_UPGRADE_MESSAGE produces a confirm dialog whose OK opens the URL and whose
 * other button cancels. Either choice sets a result and finishes.
 */
package co.prisator.common.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import co.prisator.common.R;
import co.prisator.common.ui.DialogBuilder;

public class VersionCheckActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs in onResume, the dialog is built again whenever the screen resumes
        // before finishing.
        Intent intent = getIntent();
        String releaseMessageUpgrade = intent.getStringExtra("SOFT_UPGRADE_MESSAGE");
        String releaseMessageBlock = intent.getStringExtra("HARD_UPGRADE_MESSAGE");
        final String upgradeUrl = intent.getStringExtra("UPGRADE_URL");
        // Without UPGRADE_URL nothing is shown, and the activity stays open with no result set.
        if(upgradeUrl!=null) {
            // The hard message wins when both are present and offers no way to decline.
            if(releaseMessageBlock!=null) {
                DialogBuilder.showAlert(null, getString(R.string.activity_main_update_available),
                        releaseMessageBlock, "OK", null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            // The URL opens in whichever app handles ACTION_VIEW for it; RESULT_OK
                            // is set before finishing.
                            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(upgradeUrl)));
                            setResult(RESULT_OK);
                            finish();
                            }
                        }, null, null, null);
            } else if(releaseMessageUpgrade!=null) {
                DialogBuilder.showConfirm(releaseMessageUpgrade, getString(R.string.common_ok),
                        getString(R.string.common_not_now), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(upgradeUrl)));
                            setResult(RESULT_OK);
                            finish();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                            }
                        });
            }
        }
    }

}
