/*
 * Drives MainActivity and FloatingWidgetService under Robolectric: the app switch, the
 * rewarded-video gate, the overlay, write-settings and camera permission chain, the recordings
 * gallery, the over-scroll spring and the recordStart exit path. The app keeps its state in
 * statics and in the "control" preferences, so reset() clears the statics before every case and
 * allow() sets the grants a case needs. Most cases build the activity with launch(), click views,
 * then call idle() so posted and delayed work runs before the assertions.
 */
package dpm.ge.controlcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Compared whole with the toast text, newline included, so it must match the activity's
     * message exactly.
     */
    private static final String EMPTY_GALLERY = "Your recorded gallery is empty.\nFirst goto control center (swipe up) and use record screen (bottom left corner).";

    private Application app;
    private SharedPreferences prefs;

    /**
     * Statics are not rebuilt with the application Robolectric makes for each test, so they are
     * cleared here; otherwise a case that started the widget would leave isRun true for the next
     * case.
     */
    @Before
    public void reset() {
        constant.isRun = false;
        FloatingWidgetService.mFloatingWidgetView = null;
        FloatingWidgetService.mWindowManager = null;
        MainActivity.recordStart = false;
        app = RuntimeEnvironment.getApplication();
        // The same "control" file the app keeps its switch state in; mode 0 is MODE_PRIVATE.
        prefs = app.getSharedPreferences("control", 0);
    }

    /**
     * WRITE_SETTINGS is not granted like CAMERA, so its state is set through the app-op mode, with
     * MODE_ERRORED for refused.
     */
    private void allow(boolean overlay, boolean writeSettings, boolean camera) {
        ShadowSettings.setCanDrawOverlays(overlay);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (camera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Builds a new instance on every call; earlier instances stay as they were.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the ad's posted load and the permission chain's 500 ms steps. */
    private static void idle() {
        // Two seconds covers up to four chained 500 ms delays; a longer chain would stop part-way
        // and later assertions would miss a request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static int switchImage(MainActivity activity) {
        // Drawables can't be compared by image, so the resource id each was created from is
        // compared.
        return shadowOf(((ImageView) activity.findViewById(R.id.appSwitch)).getDrawable()).getCreatedFromResId();
    }

    private static void assertWidgetStarted(MainActivity activity) {
        // Takes and consumes the oldest started service, so two calls on one activity check two
        // starts.
        Intent service = shadowOf(activity).getNextStartedService();
        assertNotNull(service);
        assertEquals(FloatingWidgetService.class.getName(), service.getComponent().getClassName());
        assertTrue(constant.isRun);
    }

    private static void assertSwitchedOff(MainActivity activity) {
        assertEquals(R.mipmap.switch_off, switchImage(activity));
        assertEquals(View.GONE, activity.panelGallery.getVisibility());
    }

    @Test
    public void firstLaunchShowsSwitchOffWithoutGallery() {
        MainActivity activity = launch();
        assertSwitchedOff(activity);
        assertEquals(View.GONE, activity.panelFirst.getVisibility());
        assertEquals(View.GONE, activity.adsLoading.getVisibility());
    }

    @Test
    public void turningOnPlaysVideoThenStartsWidget() {
        allow(true, true, true);
        MainActivity activity = launch();
        activity.appSwitch.performClick();
        // Checked before idle(): the stub posts its load to the main looper, so the loading panel
        // is still shown right after the tap.
        assertEquals(View.VISIBLE, activity.adsLoading.getVisibility());
        idle();
        assertEquals(View.GONE, activity.adsLoading.getVisibility());
        assertEquals(R.mipmap.switch_on, switchImage(activity));
        assertEquals(View.VISIBLE, activity.panelGallery.getVisibility());
        assertTrue(prefs.getBoolean("active", false));
        assertWidgetStarted(activity);
        // The intro panel appears because "firstactive" has not been confirmed in this fresh
        // preference store.
        assertEquals(View.VISIBLE, activity.panelFirst.getVisibility());
    }

    @Test
    public void permissionChainOpensEachMissingStep() {
        // Each pass grants one more step and taps again; the chain must stop at the first missing
        // grant, so each pass sees exactly one new request.
        allow(false, false, false);
        MainActivity activity = launch();
        activity.appSwitch.performClick();
        idle();
        // Reading the request consumes it, so the next pass sees only what the following tap
        // started.
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:dpm.ge.controlcenter", overlay.intent.getDataString());
        // Must equal the request codes MainActivity passes, so a change there fails here.
        assertEquals(5469, overlay.requestCode);

        allow(true, false, false);
        activity.appSwitch.performClick();
        idle();
        ShadowActivity.IntentForResult write = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.intent.getAction());
        assertEquals(2000, write.requestCode);

        allow(true, true, false);
        activity.appSwitch.performClick();
        idle();
        ShadowActivity.PermissionsRequest camera = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, camera.requestedPermissions);
        assertEquals(2019, camera.requestCode);
        // Camera is still refused, so none of the three taps has started the service.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void grantedCameraStartsWidgetAndNextTapTurnsOff() {
        allow(true, true, false);
        MainActivity activity = launch();
        activity.appSwitch.performClick();
        idle();
        // Robolectric records permission requests but never answers them, so the grant is set
        // first and the result is then delivered by hand.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(2019, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertWidgetStarted(activity);

        // With the widget running, the second tap takes the off path.
        activity.appSwitch.performClick();
        idle();
        assertSwitchedOff(activity);
        assertFalse(prefs.getBoolean("active", true));
    }

    @Test
    public void refusedCameraTurnsSwitchOff() {
        allow(true, true, false);
        MainActivity activity = launch();
        activity.appSwitch.performClick();
        idle();
        // Forced true so the test sees a refused camera actually clear it instead of leaving it
        // unset.
        constant.isRun = true;
        activity.onRequestPermissionsResult(2019, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(R.mipmap.switch_off, switchImage(activity));
        assertFalse(prefs.getBoolean("active", true));
        assertFalse(constant.isRun);
    }

    @Test
    public void serviceAttachesWidgetAsOverlay() {
        Robolectric.buildService(FloatingWidgetService.class).create().startCommand(0, 1);
        View widget = FloatingWidgetService.mFloatingWidgetView;
        assertNotNull(widget.getParent());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) widget.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
    }

    @Test
    public void turningOffRemovesWidgetUntilNextStart() {
        ServiceController<FloatingWidgetService> service =
                Robolectric.buildService(FloatingWidgetService.class).create().startCommand(0, 1);
        // Kept in a local because the assertions check this same view object after the activity
        // detaches it.
        View widget = FloatingWidgetService.mFloatingWidgetView;
        // A saved "active" makes the activity start switched on, so the next tap turns it off.
        prefs.edit().putBoolean("active", true).commit();
        allow(true, true, true);
        MainActivity activity = launch();
        idle();
        activity.appSwitch.performClick();
        idle();
        assertNull(widget.getParent());
        assertEquals(View.GONE, widget.getVisibility());
        assertSwitchedOff(activity);
        assertFalse(prefs.getBoolean("active", true));
        assertFalse(constant.isRun);

        // onStartCommand attaches the view whenever it has no parent, so a later start puts the
        // same view back.
        service.startCommand(0, 2);
        assertNotNull(widget.getParent());
    }

    @Test
    public void relaunchWithActiveSavedResumesWidgetOrChain() {
        prefs.edit().putBoolean("active", true).commit();
        allow(true, true, true);
        MainActivity activity = launch();
        assertEquals(R.mipmap.switch_on, switchImage(activity));
        assertEquals(View.VISIBLE, activity.panelGallery.getVisibility());
        assertWidgetStarted(activity);
        idle();

        // Cleared by hand to look like a new process, since the static survives the first launch;
        // with overlay now refused, the restored state may open only the overlay step.
        constant.isRun = false;
        allow(false, true, false);
        activity = launch();
        idle();
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(5469, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Null shows the chain stopped at the overlay request instead of also opening write
        // settings.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void introPanelStaysHiddenOnceConfirmed() {
        prefs.edit().putBoolean("active", true).commit();
        allow(true, true, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.panelFirst.getVisibility());
        activity.firstOk.performClick();
        assertEquals(View.GONE, activity.panelFirst.getVisibility());
        assertFalse(prefs.getBoolean("firstactive", true));
        // Pausing and resuming checks that the confirmed choice survives a lifecycle pass, not
        // just the click.
        controller.pause().resume();
        assertEquals(View.GONE, activity.panelFirst.getVisibility());
    }

    @Test
    public void rewardedVideoRules() {
        MainActivity activity = launch();
        // Set directly to choose the branch under test; a video closed without a reward must leave
        // the switch off and write no "active" key.
        activity.adForWhat = 1;
        activity.onRewardedVideoAdClosed();
        assertSwitchedOff(activity);
        assertFalse(prefs.contains("active"));

        // A failed load still turns the feature on, so an ad that can't load does not block the
        // switch.
        activity.onRewardedVideoAdFailedToLoad(3);
        idle();
        assertTrue(prefs.getBoolean("active", false));

        // Cleared and relaunched so the last part starts from an empty store.
        prefs.edit().clear().commit();
        activity = launch();
        activity.appSwitch.performClick();
        // Cancel is pressed before idle(), while the stub's load is still waiting in the looper;
        // the feature must still be on afterwards.
        activity.adsCancel.performClick();
        assertEquals(View.GONE, activity.adsLoading.getVisibility());
        idle();
        assertTrue(prefs.getBoolean("active", false));
    }

    @Test
    public void galleryListsRecordingsAndPlaysPickedOne() throws Exception {
        // Movies sits in the external storage root, as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The expected list keeps the subfolder "sub" and both .mp4 files but leaves out
        // notes.txt.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "ControlCenter");
        assertTrue(new File(folder, "sub").mkdirs());
        for (String name : new String[]{"a.mp4", "b.mp4", "notes.txt"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        MainActivity.gallery.performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Control Center Recorded", dialog.getTitle().toString());
        CharSequence[] items = dialog.getItems();
        // Compared as sets because the dialog's order follows the directory listing, which is
        // unsorted.
        assertEquals(new HashSet<>(Arrays.asList("a.mp4", "b.mp4", "sub")),
                new HashSet<>(Arrays.asList(items)));

        // Picked by name rather than position for the same reason.
        int picked = Arrays.asList(items).indexOf("b.mp4");
        dialog.clickOnItem(picked);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the returned URI checks that it resolves to the picked file by display name.
        try (Cursor video = app.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(video.moveToFirst());
            assertEquals("b.mp4", video.getString(video.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        }
    }

    @Test
    public void galleryWithoutGrantOrFolderShowsEmptyToast() {
        MainActivity activity = launch();
        MainActivity.gallery.performClick();
        // Without the storage grant, one tap both requests the permission and shows the
        // empty-gallery toast.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(EMPTY_GALLERY, ShadowToast.getTextOfLatestToast());

        // Clears the earlier toast so the next assertion can only pass on a new one.
        ShadowToast.reset();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity.gallery.performClick();
        assertEquals(EMPTY_GALLERY, ShadowToast.getTextOfLatestToast());
        // The Movies folder was never created, so even with the grant no dialog opens.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void overScrollMovesChildrenAndSpringsBack() {
        MainActivity activity = launch();
        NestedScrollView scroll = activity.findViewById(R.id.scroll);
        View content = scroll.getChildAt(0);
        assertTrue(scroll.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL));
        // Here all 40 px are consumed by the scroll view itself, so the content must not move.
        scroll.dispatchNestedScroll(0, 40, 0, 0, null);
        assertEquals(0f, content.getTranslationY(), 0f);
        // The unconsumed 30 and 20 add up to 50 px past the edge, and the content moves the other
        // way with no damping, so translationY reaches -50.
        scroll.dispatchNestedScroll(0, 0, 0, 30, null);
        scroll.dispatchNestedScroll(0, 0, 0, 20, null);
        assertEquals(-50f, content.getTranslationY(), 0f);
        // Ending the nested scroll starts the return, which must finish within idle()'s two
        // seconds.
        scroll.stopNestedScroll();
        idle();
        assertEquals(0f, content.getTranslationY(), 0f);
    }

    @Test
    public void recordStartSendsTaskBackAndFinishesWhileActive() {
        // With recordStart set, setup sends the task to the back. Pausing while the feature is off
        // leaves the activity alive, while a saved "active" true makes pause finish it.
        MainActivity.recordStart = true;
        ActivityController<MainActivity> inactive = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shadowOf(inactive.get()).isTaskMovedToBack());
        inactive.pause();
        assertFalse(inactive.get().isFinishing());

        prefs.edit().putBoolean("active", true).commit();
        ActivityController<MainActivity> active = Robolectric.buildActivity(MainActivity.class).setup();
        active.pause();
        assertTrue(active.get().isFinishing());
    }
}
