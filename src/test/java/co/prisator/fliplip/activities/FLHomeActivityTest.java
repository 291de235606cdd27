/*
 * Tests the home screen's menu actions, rating prompt, rotation and startup alerts by driving an
 * AppDevice. Menu tests open the home screen with HomeScreen.open, pick an item, and read the most
 * recently started intent or the shown texts. Rating tests first sync ten messages into a
 * SampleAccount, which gives the prompt cause to show. Where an app must be present, activity
 * checks are switched on first. After that, a start with no matching installed activity fails as
 * it would on a device.
 */
package co.prisator.fliplip.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.prisator.common.SampleAccount;
import co.prisator.common.StartupAlertManager;
import co.prisator.common.activities.WebViewActivity;
import co.prisator.common.models.Message;
import co.prisator.common.utils.Preferences;
import co.prisator.fliplip.HomeScreen;
import co.prisator.fliplip.R;
import co.prisator.stubs.AppDevice;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FLHomeActivityTest {

    /**
     * The newest entry of device.started; this fails with an index error if nothing was started.
     */
    private static Intent lastStarted(AppDevice device) {
        return device.started.get(device.started.size() - 1).intent;
    }

    /** Lets the device start only the apps it has, and installs one that takes e-mail. */
    private static void installEmailApp(AppDevice device, String packageName) {
        shadowOf(device.app).checkActivities(true);
        ComponentName component = new ComponentName(packageName, packageName + ".Compose");
        shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(component);
        // Filter for ACTION_SEND of message/rfc822 in the default category, so implicit e-mail
        // starts match it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("message/rfc822");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void helpSendsTheSupportEmailWithDiagnostics() throws Exception {
        AppDevice device = new AppDevice();
        // Installed before the home screen opens, so Gmail is there when the help item builds its
        // intent.
        installEmailApp(device, "com.google.android.gm");
        HomeScreen.open(device);

        HomeScreen.pickMenuItem(device, R.id.activity_fl_home_help_action);

        Intent email = lastStarted(device);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("com.google.android.gm", email.getPackage());
        assertArrayEquals(new String[] {"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Support request", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body lists the package and the version on separate lines, ahead of the ipAddress
        // line parsed below.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("app: co.prisator.fliplip\nversion: 1.0\n"));
        // The address is one that this device's network interfaces hold.
        String ip = email.getStringExtra(Intent.EXTRA_TEXT).split("ipAddress: ")[1].split("\n")[0];
        // getByInetAddress gives null when no interface of this machine has the address, so the
        // reported address must be a local one.
        assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(ip)));
    }

    @Test
    public void emailGoesToAnyEmailAppWithoutGmailAndWithNoneShowsTheNoActivityDialog() {
        AppDevice device = new AppDevice();
        // Activity checks are on and no mail app is installed, so the first e-mail start finds no
        // taker.
        shadowOf(device.app).checkActivities(true);
        HomeScreen.open(device);

        HomeScreen.pickMenuItem(device, R.id.activity_fl_home_help_action);
        assertTrue(device.texts().contains("There is no e-mail app on this device."));
        // Closes the no-app dialog before a mail app is installed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        installEmailApp(device, "com.example.mail");
        // With a mail app other than Gmail, the intent carries no package and goes to whichever
        // app matches.
        HomeScreen.pickMenuItem(device, R.id.activity_fl_home_suggest_action);
        Intent email = lastStarted(device);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertNull(email.getPackage());
    }

    @Test
    public void suggestSendsAnEmailToTheNewFeatureAddress() {
        AppDevice device = new AppDevice();
        HomeScreen.open(device);

        HomeScreen.pickMenuItem(device, R.id.activity_fl_home_suggest_action);

        Intent email = lastStarted(device);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"ideas@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feature suggestion", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void faqOpensTheTipsPage() {
        AppDevice device = new AppDevice();
        HomeScreen.open(device);

        HomeScreen.pickMenuItem(device, R.id.activity_fl_home_faq_action);

        assertTrue(device.current() instanceof WebViewActivity);
        // The WebViewActivity's page is taken as the first child of the content view.
        WebView page = (WebView) ((ViewGroup) device.current().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://help.example/tips.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void promotionOpensTheStorePageOfCleo() {
        AppDevice device = new AppDevice();
        HomeScreen.open(device);

        HomeScreen.pickMenuItem(device, R.id.activity_fl_home_cleo_promotion);

        Intent store = lastStarted(device);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=co.prisator.cleo", store.getDataString());
    }

    /** Ten video messages of the second conversation arrive, synced by one push, before the app is opened. */
    private static void receiveTenVideos(SampleAccount account) throws Exception {
        account.addSecondConversation(10);
        account.pushSecondConversation();
        // Waits up to the 30000 limit for the push to store all ten messages.
        assertTrue(account.device.runUntil(() -> Message.getCount() == 10, 30000));
    }

    @Test
    public void ratingPromptShowsAfterEnoughVideosAndRateOpensTheStorePageForGood() throws Exception {
        try (SampleAccount account = new SampleAccount()) {
            AppDevice device = account.device;
            receiveTenVideos(account);
            HomeScreen.open(device);
            assertTrue(device.texts().contains("Enjoying FlipLip? Rate it!"));

            device.tap("fragment_conversations_list_rating_prompt_button", 50);
            // Lets the tap's store start take place before it is read.
            device.run(100);

            Intent store = lastStarted(device);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=co.prisator.fliplip", store.getDataString());
            // Leaving and coming back reruns the home screen's resume, which must keep the prompt
            // hidden after a rating.
            device.pressHome();
            device.returnToApp();
            assertFalse(device.texts().contains("Enjoying FlipLip? Rate it!"));
        }
    }

    @Test
    public void closingTheRatingPromptStoresTheCountsThatKeepItAway() throws Exception {
        try (SampleAccount account = new SampleAccount()) {
            AppDevice device = account.device;
            receiveTenVideos(account);
            FLHomeActivity home = HomeScreen.open(device);
            ViewGroup prompt = (ViewGroup) device.find("fragment_conversations_list_rating_prompt");
            // The prompt's second child acts as its close control.
            prompt.getChildAt(1).performClick();

            assertFalse(prompt.isShown());
            Preferences prefs = Preferences.getInstance();
            // One dismissal is counted, and the video count at that moment is stored for later
            // comparison.
            assertEquals(1, prefs.getInteger("RATING_DISMISS_COUNT"));
            assertTrue(prefs.contains("RATING_VIDEO_COUNT_AT_DISMISSAL"));
            // More messages arrive while the app is in the background.
            device.pressHome();
            account.push("nm");
            // More than ten messages now exist, and that alone must not bring back a dismissed
            // prompt.
            assertTrue(device.runUntil(() -> Message.getCount() > 10, 30000));
            device.returnToApp();
            assertFalse(home.findViewById(R.id.fragment_conversations_list_rating_prompt).isShown());
        }
    }

    @Test
    public void rotationLeavesOneHomeFragmentTheActivityControls() {
        AppDevice device = new AppDevice();
        // recreate destroys and rebuilds the activity as a rotation would; settle lets the new
        // instance finish starting.
        HomeScreen.open(device).recreate();
        device.settle(10000);

        FLHomeActivity home = (FLHomeActivity) device.current();
        // Exactly one fragment, the same object the activity holds in _homeFragment, so no
        // duplicate is left over from the old instance.
        assertEquals(Collections.singletonList(home._homeFragment), home.getSupportFragmentManager().getFragments());
    }

    @Test
    public void startupAlertsShowAsDialogsOnResumeAndAreCleared() {
        AppDevice device = new AppDevice();
        device.launch();
        device.settle(10000);
        // Added after launch but before the home screen opens, so they are shown when it resumes.
        StartupAlertManager.addStartupAlert("You were removed from the group");
        StartupAlertManager.addStartupAlert("Your invite was sent");

        HomeScreen.open(device);

        assertTrue(device.texts().contains("You were removed from the group"));
        assertTrue(device.texts().contains("Your invite was sent"));
        // Showing the alerts empties the stored list.
        assertTrue(StartupAlertManager.getStartupAlerts().isEmpty());
    }
}
