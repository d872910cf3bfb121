/*
 * Robolectric tests drive MainMenuActivity from its loading overlay to the screens it opens. They
 * cover the menu texts and privacy link, back handling with an exit interstitial, the native ad
 * and banner callbacks, the storage and microphone checks in front of RecordingActivity, and the
 * manifest entry for push messages. Most tests get their menu from startMenu, which the recordings
 * and recording tests also call to reach their own screens. Tests set the ad and exit settings in
 * static CMSMain fields before building the activity, so tearDown clears them after every test.
 */
package com.almefen.changer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almefen.changer.Helpers.LoadingManager;
import com.google.firebase.messaging.RemoteMessage;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    /**
     * The one permission the record buttons check. It is passed to the shadow's grant and deny
     * calls and used as the permissions array of onRequestPermissionsResult.
     */
    static final String[] MIC = {Manifest.permission.RECORD_AUDIO};

    /** The menu after the loading overlay's 7 s have run out. */
    static MainMenuActivity startMenu() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Delayed tasks on the main looper run only as its clock is moved. Advancing 8 s runs the
        // overlay's 7 s timeout with one second to spare; without it the overlay would still cover
        // the menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        return menu;
    }

    @After
    public void tearDown() {
        // These static fields outlast the activity, so a banner, native ad or exit flag set by one
        // test would otherwise reach the next test's menu.
        CMSMain.nativeAd = null;
        CMSMain.banner = null;
        CMSMain.exitInterstitial = false;
        CMSMain.removeNativeAd = false;
    }

    @Test
    public void startShowsTheOverlayThenTheMenu() throws Exception {
        // The overlay's singleton as a new process has it.
        Field loading = LoadingManager.class.getDeclaredField("mLoadingManagerInstance");
        loading.setAccessible(true);
        // Field.set with a null target writes the static field, so setup starts with no instance
        // left over from an earlier test.
        loading.set(null, null);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The search starts from the window's root view rather than containerL, so the overlay is
        // found wherever in the window it was attached.
        View root = menu.findViewById(R.id.containerL).getRootView();
        assertNotNull(root.findViewWithTag("loading_manager_tag"));

        // The clock has not moved before this point, which is why the overlay was still present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        assertNull(root.findViewWithTag("loading_manager_tag"));
        // An interstitial reported after the timeout is not shown over the menu.
        LoadingManager.getInstance().startInterstitialAvaiableForActionID();
        // A zero next-task time means nothing is queued on the main looper, so the late callback
        // scheduled no work.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.containerL).getVisibility());
        assertEquals("Start recording", ((TextView) menu.findViewById(R.id.startRecordT)).getText().toString());
        assertEquals("My recordings", ((TextView) menu.findViewById(R.id.myRecordT)).getText().toString());
        TextView privacy = (TextView) menu.findViewById(R.id.privacyPolicyTextView);
        assertEquals("Privacy policy", privacy.getText().toString());
        // Masking the paint flags with UNDERLINE_TEXT_FLAG leaves a non-zero value only when the
        // text is drawn underlined.
        assertTrue((privacy.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
    }

    @Test
    public void privacyPolicyOpensTheUrlInABrowser() {
        MainMenuActivity menu = startMenu();
        menu.findViewById(R.id.privacyPolicyTextView).performClick();

        // The click must start a viewing intent whose data is exactly the privacyPolicyUrl string
        // resource.
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(menu.getString(R.string.privacyPolicyUrl), browser.getDataString());
    }

    @Test
    public void backFinishesUnlessTheExitInterstitialShows() {
        MainMenuActivity menu = startMenu();
        // With exitInterstitial left false by tearDown, a back press finishes at once.
        menu.onBackPressed();
        assertTrue(menu.isFinishing());

        // The flag is set before startMenu so the new menu is built with the exit interstitial on;
        // back then waits for the ad instead of finishing.
        CMSMain.exitInterstitial = true;
        menu = startMenu();
        menu.onBackPressed();
        assertFalse(menu.isFinishing());
        // Only the hide callback carrying the cms_app_exit_new action id finishes the menu; any
        // other id, such as "other", leaves it open.
        menu.takeoverADhiddenForActionID("other");
        assertFalse(menu.isFinishing());
        menu.takeoverADhiddenForActionID(menu.getString(R.string.cms_app_exit_new));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void nativeAdShowsInTheConfiguredColoursAndGoesOnStop() {
        CMSMain.nativeAd = new CMSAd("1", "A rather long ad title here", "Get it", null,
                "drawable://" + R.drawable.ic_ad);
        // The controller is kept, not just the activity, so the test can later drive pause and
        // stop itself.
        org.robolectric.android.controller.ActivityController<MainMenuActivity> controller =
                Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity menu = controller.get();
        // The callback is called directly with the native action id; showing the ad also hides the
        // microphone image.
        menu.nativeAvaiableForActionID(menu.getString(R.string.cms_native));

        assertEquals(View.VISIBLE, menu.findViewById(R.id.nativeAd).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.micI).getVisibility());
        TextView title = (TextView) menu.findViewById(R.id.txtNativeAdTitle);
        TextView button = (TextView) menu.findViewById(R.id.txtNativeAdButtonTitle);
        // The 27-character title is shown as its first 20 characters plus one ellipsis character:
        // "A rather long ad tit" followed by U+2026.
        assertEquals("A rather long ad tit\u2026", title.getText().toString());
        assertEquals(Color.parseColor("#FFFFFF"), title.getCurrentTextColor());
        assertEquals("Get it", button.getText().toString());
        assertEquals(Color.parseColor("#1E2A3A"), button.getCurrentTextColor());

        // The banner view is handed over through the static field, and the banner callback puts it
        // in adView as its first child.
        CMSMain.banner = new RelativeLayout(menu);
        menu.bannerAvaiableForActionID(menu.getString(R.string.cms_banner_new));
        assertEquals(CMSMain.banner, ((ViewGroup) menu.findViewById(R.id.adView)).getChildAt(0));

        // With removeNativeAd set, stopping the activity hides the native ad again and brings the
        // microphone image back.
        CMSMain.removeNativeAd = true;
        controller.pause().stop();
        assertEquals(View.GONE, menu.findViewById(R.id.nativeAd).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.micI).getVisibility());
        // This menu skipped startMenu's wait, so the overlay's pending timeout runs here, after
        // the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }

    @Test
    public void startRecordingAsksForStorageAndTheMicrophone() {
        MainMenuActivity menu = startMenu();
        View start = menu.findViewById(R.id.startRecordT);

        // Granted, but no storage: a toast and nothing started.
        shadowOf(menu.getApplication()).grantPermissions(MIC);
        start.performClick();
        // Storage is unset here, so the tap fails on storage even though the microphone is
        // granted: the storage message is toasted and nothing starts.
        assertEquals(menu.getString(R.string.external_storage_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // With storage mounted and the permission denied, the tap requests the microphone under
        // REQUEST_MIC_CODE instead of starting anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(menu.getApplication()).denyPermissions(MIC);
        start.performClick();
        assertEquals(MainMenuActivity.REQUEST_MIC_CODE, shadowOf(menu).getLastRequestedPermission().requestCode);
        // The image asks the same way.
        menu.findViewById(R.id.startRecordI).performClick();
        // Robolectric records a permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS, which is how the image's request shows up here.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(menu).getNextStartedActivity().getAction());

        // The result callback is called by hand; a grant for REQUEST_MIC_CODE goes on to start
        // RecordingActivity.
        menu.onRequestPermissionsResult(MainMenuActivity.REQUEST_MIC_CODE, MIC, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RecordingActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Denied with a rationale: the dialog asks again.
        shadowOf(menu.getPackageManager()).setShouldShowRequestPermissionRationale(MIC[0], true);
        menu.onRequestPermissionsResult(MainMenuActivity.REQUEST_MIC_CODE, MIC, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.permission_mic), shadowOf(dialog).getMessage().toString());
        // This is the request object before the tap. assertNotSame compares identity, so a
        // different object proves the positive button asked again.
        Object asked = shadowOf(menu).getLastRequestedPermission();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog button's handler runs through the main looper, so the looper is idled before
        // looking for the new request.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(asked, shadowOf(menu).getLastRequestedPermission());

        // Denied for good: the app's settings, and recording on return with the grant.
        shadowOf(menu.getPackageManager()).setShouldShowRequestPermissionRationale(MIC[0], false);
        menu.onRequestPermissionsResult(MainMenuActivity.REQUEST_MIC_CODE, MIC, new int[]{PackageManager.PERMISSION_DENIED});
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.permission_mic_settings), shadowOf(dialog).getMessage().toString());
        // Earlier starts are cleared so the next started intent can only come from the settings
        // button.
        shadowOf(menu).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        shadowOf(menu.getApplication()).grantPermissions(MIC);
        // The result arrives with code 0 (RESULT_CANCELED) and no data, yet recording starts
        // because the permission is now held.
        shadowOf(menu).receiveResult(settings, 0, null);
        assertEquals(RecordingActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushMessagesReachTheRegisteredService() {
        Context context = RuntimeEnvironment.getApplication();
        // The action Firebase Messaging resolves its service with; setPackage limits the lookup to
        // this app.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(event, 0);
        // The manifest must list MyFirebaseMessagingService as the first service for that action.
        assertEquals(MyFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);
        // A message with no content must be handled without throwing.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage());
    }
}
