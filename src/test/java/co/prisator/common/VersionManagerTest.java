/*
 * Checks the app's version check against a versions JSON served by a RestServer on port 18080.
 * serveVersions copies the REST data into a temporary folder, rewrites
 * meta/FLIPLIP_ANDROID_VERSIONS.json with one supported version, one current version and the
 * upgrade URL, and then starts the server on that copy. The hard-upgrade test serves versions
 * before launch. The soft-upgrade tests first let the home screen's check run before any versions
 * are served, then serve them and bring the app back to the foreground from the FAQ. Results are
 * read from the shown dialog, the started intents and VersionManager's _versionCheckNeeded flag.
 */
package co.prisator.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import co.prisator.common.activities.VersionCheckActivity;
import co.prisator.common.activities.WebViewActivity;
import co.prisator.fliplip.HomeScreen;
import co.prisator.fliplip.R;
import co.prisator.fliplip.activities.FLHomeActivity;
import co.prisator.stubs.AppDevice;
import co.prisator.stubs.RestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
    /**
     * TemporaryFolder gives each test a fresh folder for the data copy and deletes it afterwards,
     * so one test's version edits stay out of the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private static final String UPGRADE_URL = "https://upgrade.example/fliplip";
    /**
     * Stays null until serveVersions runs, which stopServer allows for.
     */
    private RestServer server;

    /** Serves a copy of the REST stand-in's data whose versions object lists the given versions. */
    private void serveVersions(String supported, String current) throws Exception {
        Path data = folder.getRoot().toPath();
        SampleAccount.copyRestData(data);
        Path versions = data.resolve("meta/FLIPLIP_ANDROID_VERSIONS.json");
        // Only the three keys set below are replaced; every other field of the copied object is
        // written back as read.
        JSONObject object = new JSONObject(new String(Files.readAllBytes(versions), "UTF-8"));
        object.put("upgradeURL", UPGRADE_URL);
        // Each list holds exactly one version. The tests pick a case by these strings: 0.9/0.9
        // gets the hard upgrade, 1.0/1.1 the soft one, and 1.0/1.0 gets nothing.
        object.put("supportedVersions", new JSONArray().put(supported));
        object.put("currentVersions", new JSONArray().put(current));
        Files.write(versions, object.toString().getBytes("UTF-8"));
        // Port 18080 is the one SampleAccount also uses; stopServer stops this server after each
        // test.
        server = new RestServer(18080, data.toFile());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Reaches the home screen as a first run does, whatever shows over it. */
    private static void openHome(AppDevice device) {
        // Launch, then tap get started as on a first run; each settle gives the app time to reach
        // the next screen and run its check.
        device.launch();
        device.settle(10000);
        device.tap("fl_activity_welcome_get_started", 50);
        device.settle(10000);
    }

    @Test
    public void unsupportedVersionGetsTheHardUpgradeWhoseOkOpensTheUpgradeUrl() throws Exception {
        serveVersions("0.9", "0.9");
        AppDevice device = new AppDevice();
        openHome(device);

        assertTrue(device.current() instanceof VersionCheckActivity);
        assertTrue(device.texts().contains("This version is no longer supported. Please upgrade."));
        // The positive button of the latest dialog is the hard upgrade's OK, and run(100) lets the
        // start it triggers happen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);

        // AppDevice records each started intent, and the test needs just one ACTION_VIEW whose
        // data is the served upgrade URL.
        assertTrue(device.started.stream().anyMatch(started -> Intent.ACTION_VIEW.equals(started.intent.getAction())
                && UPGRADE_URL.equals(started.intent.getDataString())));
    }

    /**
     * The home screen's check fails with the server down; the user opens the FAQ, leaves the app,
     * and comes back to the foreground once the server serves these versions.
     */
    private void returnToTheFaqAfterAFailedCheck(AppDevice device, String supported, String current) throws Exception {
        // The home screen's check runs before serveVersions and so fails; pressHome and then
        // returnToApp bring the app back to the foreground, when the tests expect the next check.
        HomeScreen.open(device);
        HomeScreen.pickMenuItem(device, R.id.activity_fl_home_faq_action);
        device.pressHome();
        serveVersions(supported, current);
        device.returnToApp();
        device.settle(10000);
    }

    @Test
    public void supportedButNotCurrentVersionGetsTheSoftUpgradeThatNotNowDeclinesOnTheCheckThatAsks() throws Exception {
        AppDevice device = new AppDevice();
        returnToTheFaqAfterAFailedCheck(device, "1.0", "1.1");

        assertTrue(device.current() instanceof VersionCheckActivity);
        assertTrue(device.texts().contains("A new version of the app is available."));
        assertTrue(device.texts().contains("Not now"));
        // The negative button is Not now; declining leaves the FAQ's WebViewActivity that was
        // under the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.run(100);
        assertTrue(device.current() instanceof WebViewActivity);
    }

    @Test
    public void currentVersionGetsNothingOnTheCheckThatAsksForASoftUpgrade() throws Exception {
        AppDevice device = new AppDevice();
        returnToTheFaqAfterAFailedCheck(device, "1.0", "1.0");

        // The check ran and succeeded.
        assertFalse(CommonApplication.getInstance().getVersionManager()._versionCheckNeeded);
        // No dialog shows over the FAQ, so it stays the current activity.
        assertTrue(device.current() instanceof WebViewActivity);
    }

    @Test
    public void homeResumeCheckAsksForNoSoftUpgrade() throws Exception {
        // These versions bring the soft upgrade on the FAQ return, yet opening home shows none:
        // the check still runs and clears _versionCheckNeeded, and home stays in front.
        serveVersions("1.0", "1.1");
        AppDevice device = new AppDevice();
        HomeScreen.open(device);

        assertFalse(CommonApplication.getInstance().getVersionManager()._versionCheckNeeded);
        assertTrue(device.current() instanceof FLHomeActivity);
    }
}
