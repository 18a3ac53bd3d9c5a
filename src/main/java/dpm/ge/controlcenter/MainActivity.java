/*
 * Drives one screen that switches a floating widget service on or off behind a rewarded video ad,
 * walks the user through overlay, write-settings and camera permissions, and lists recorded .mp4
 * files for playback. State is shared through the static constant holder: its "control"
 * preferences keep "active" and "firstactive", and its isRun flag stops the service from being
 * started twice. The switch sets adForWhat and loads an ad; onRewarded marks the reward, and
 * onRewardedVideoAdClosed either saves "active" and starts PermissionOverlay, or hides the widget
 * and clears the state. PermissionOverlay leads to settingWritePermission and then to
 * checkCameraPermission, each after a 500 ms delay, and returning from any settings screen
 * restarts the activity so onCreate picks the chain up again from the saved flag.
 */
package dpm.ge.controlcenter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements RewardedVideoAdListener {

    /**
     * Rewarded ad instance; loadVideo requests an ad into it and onRewardedVideoAdLoaded shows it
     * as soon as it arrives.
     */
    RewardedVideoAd RVA;
    LinearLayout adsLoading, panelFirst;
    LinearLayout panelGallery;
    TextView adsCancel, firstOk;
    public static LinearLayout gallery;
    /**
     * appIsActive is the in-memory switch state, while appStatusSave starts from the saved
     * "active" key and decides what the switch and onResume do.
     */
    boolean appIsActive = false;
    boolean appStatusSave = false;
    /**
     * Loaded from "firstactive"; while true, every start of the service shows the intro panel
     * again, until firstOk clears it.
     */
    boolean appStatusFirst = true;
    int PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE = 22;
    /**
     * Tells onRewardedVideoAdClosed what the ad was for: 1 turns the feature on, 0 turns it off.
     */
    int adForWhat = 0;
    static final private int DIALOG_LOAD_FILE = 1000;
    private String[] mFileList;
    /**
     * java.io.File collapses the doubled slashes, so this names the same Movies/ControlCenter
     * folder that openListFile checks.
     */
    private File mPath = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MOVIES) + "//" +"ControlCenter" + "//" );
    private String mChosenFile;
    private static final String FTYPE = ".mp4";
    ImageView appSwitch;
    /**
     * While true, onResume sends the task to the background, and onPause finishes the activity if
     * the feature is also active.
     */
    public static boolean recordStart = false;

    /**
     * None of these request codes changes the handling: onActivityResult only logs its code, and
     * onRequestPermissionsResult ignores its code.
     */
    int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    int PERMISSION_WRITE_SETTING = 2000;
    int PERMISSION_CAMERA = 2019;
    /**
     * Cleared by loadVideo and set by onRewarded; closing an ad changes nothing unless it is true.
     */
    boolean rewardedStatus = false;
    private AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting the status bar color needs the API level checked here, so older devices keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        setContentView(R.layout.activity_main);

        // The configuration is set before any ad request, so it applies both to the banner loaded
        // here and to every rewarded load.
        List<String> testDeviceIds = Arrays.asList("YOUR_TEST_DEVICE_ID");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        RVA = MobileAds.getRewardedVideoAdInstance(this);
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        RVA.setRewardedVideoAdListener(this);

        // The shared preferences and their editor are stored on the static holder, so they must be
        // set here before any click handler or ad callback writes through constant.dataSave.
        constant.dataRead = getSharedPreferences("control", MODE_PRIVATE);
        constant.dataSave = constant.dataRead.edit();
        appStatusSave = constant.dataRead.getBoolean("active", false);
        appStatusFirst = constant.dataRead.getBoolean("firstactive", true);

        panelFirst = findViewById(R.id.panelFirst);
        panelGallery = findViewById(R.id.panelGallery);
        appSwitch = findViewById(R.id.appSwitch);
        // A saved "active" state resumes the permission chain on every launch. On API 23+ without
        // the camera, onResume starts it instead, so it is not started twice.
        if (appStatusSave) {
            appIsActive = true;
            appSwitch.setImageResource(R.mipmap.switch_on);
            panelGallery.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                PermissionOverlay();
        } else panelGallery.setVisibility(View.GONE);
        adsLoading = findViewById(R.id.adsLoading);
        firstOk = findViewById(R.id.firstOk);
        adsCancel = findViewById(R.id.adsCancel);

        adsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the loading panel is hidden; a load already in progress goes on, and
                // onRewardedVideoAdLoaded will still show the ad.
                adsLoading.setVisibility(View.GONE);
            }
        });

        firstOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelFirst.setVisibility(View.GONE);
                appStatusFirst = false;
                constant.dataSave.putBoolean("firstactive", false);
                constant.dataSave.commit();
            }
        });
        // Toggling the switch either way first requires a rewarded video
        appSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A saved "on" state means this ad is for switching off (0); otherwise it is for
                // switching on (1).
                if (appStatusSave) {
                    adForWhat = 0;
                    adsLoading.setVisibility(View.VISIBLE);
                    loadVideo();
                } else {
                    adForWhat = 1;
                    adsLoading.setVisibility(View.VISIBLE);
                    loadVideo();
                }
            }
        });
        gallery = findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // This goes to the private two-argument overload, which requests the
                    // permission and returns false when it is missing, so the user sees the
                    // empty-gallery toast and must tap again after granting.
                    if (checkSelfPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE
                    )) openListFile();
                    else Toast.makeText(MainActivity.this, "Your recorded gallery is empty.\nFirst goto control center (swipe up) and use record screen (bottom left corner).", Toast.LENGTH_LONG).show();
                } else openListFile();

            }
        });
    }

    /**
     * loadFileList returns null only when the folder cannot be listed; a folder with no matching
     * files gives an empty array, which still opens the picker with no entries.
     */
    void openListFile () {
        File sd = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "ControlCenter");
        if (sd.exists()) {
            try {
                String[] tempList = loadFileList();
                if (tempList != null) {
                    dialog(DIALOG_LOAD_FILE);
                } else Toast.makeText(MainActivity.this, "Your recorded gallery is empty.\nFirst goto control center (swipe up) and use record screen (bottom left corner).", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.d("patherr", e.toString());
            }
        } else {
            Toast.makeText(MainActivity.this, "Your recorded gallery is empty.\nFirst goto control center (swipe up) and use record screen (bottom left corner).", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only if the permission is already held; otherwise it starts the asynchronous
     * request and returns false straight away, even if the user grants it moments later.
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
            return false;
        }
        return true;
    }

    /**
     * Creates the folder if needed and stores the result in mFileList, which the picker reads, so
     * this must run before dialog.
     */
    String[] loadFileList() {
        try {
            mPath.mkdirs();

        } catch (SecurityException e) {
            Log.e("ContentValues", "unable to write on the sd card " + e.toString());
        }
        if(mPath.exists()){
            FilenameFilter filter = new FilenameFilter() {

                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // Any name that contains ".mp4" is accepted, wherever it appears, so
                    // "a.mp4.tmp" passes too; subfolders are listed as well.
                    return filename.contains(FTYPE) || sel.isDirectory();
                }

            };
            mFileList = mPath.list(filter);
        }
        else {
            mFileList= null;
        }
        return mFileList;
    }

    /**
     * Only DIALOG_LOAD_FILE adds items; any other id shows a bare dialog. When mFileList is null,
     * the dialog is created and returned but never shown.
     */
    protected Dialog dialog(final int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch(id) {
            case DIALOG_LOAD_FILE:
                try {
                builder.setTitle("Control Center Recorded");
                if (mFileList == null) {
                    Toast.makeText(MainActivity.this, "Your recorded gallery is empty.\nFirst goto control center (swipe up) and use record screen (bottom left corner).", Toast.LENGTH_LONG).show();
                    Log.e("ContentValues", "Showing file picker before loading the file list");
                    dialog = builder.create();
                    return dialog;
                }
                    // The index the user taps indexes mFileList, so the list must not be replaced
                    // while the dialog is open.
                    builder.setItems(mFileList, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                mChosenFile = mFileList[which];
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The authority must match that of the FileProvider declared for
                                // this app; choosing "rec1.mp4" opens
                                // Movies/ControlCenter/rec1.mp4 as a content URI that the player
                                // is allowed to read.
                                Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".files", new File(mPath + "/" + mChosenFile));
                                Log.d("uriVideo", uri.toString());
                                intent.setDataAndType(uri, "video/mp4");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.d("uriVideoErr", e.toString());
                            }
                        }
                    });
                } catch (Exception e) {
                Toast.makeText(MainActivity.this, "Your recorded gallery is empty.\nFirst goto control center (swipe up) and use record screen (bottom left corner).", Toast.LENGTH_LONG).show();
            }
        }

        // show both creates the dialog and displays it.
        dialog = builder.show();
        return dialog;

    }
    @Override
    protected void onResume() {
        super.onResume();
        if (recordStart) {
            moveTaskToBack(true);
        }
        // On API 23+ with the camera already granted, the service starts at once; without the
        // camera, the permission chain runs again. Below API 23 there are no runtime permissions,
        // so the service starts directly.
        if (appStatusSave) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("paramsWindowPopup", "ContextCompat");
                    startFloatingWidgetService();
                } else {
                    PermissionOverlay();
                    Log.d("paramsWindowPopup", "PermissionOverlay");
                }
            } else {
                Log.d("paramsWindowPopup", "SDK_INT");
                startFloatingWidgetService();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(appIsActive) {
            if(recordStart) finish();
        }
    }

    /**
     * Posts to a handler on the calling thread's looper after 500 ms. Without the overlay right on
     * API 23+, both branches open the overlay settings page for this package, and its result
     * restarts the activity through onActivityResult; with the right granted, the chain moves on
     * to write settings.
     */
    public void PermissionOverlay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(MainActivity.this)) {
                        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                        if (appOpsManager != null) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                        } else {
                            if (!Settings.canDrawOverlays(MainActivity.this)) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                            } else settingWritePermission();
                        }
                    } else settingWritePermission();
                } else settingWritePermission();
            }
        }, 500);
    }

    /**
     * On API 23+ a missing write-settings right opens its settings page, whose result restarts the
     * activity; otherwise the camera check follows. Below API 23 the settings page is opened
     * without a result and the chain ends here, since onResume starts the service on those
     * versions.
     */
    public void settingWritePermission() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(getApplicationContext())) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTING);
                    } else checkCameraPermission();
                } else {
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {

                    }
                }
            }
        }, 500);
    }

    /**
     * A missing camera permission is requested, and the answer arrives in
     * onRequestPermissionsResult; when it is already held, the switch is marked on in memory and
     * the service starts. "active" was already saved when the ad closed.
     */
    private void checkCameraPermission() {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
            } else {
                appStatusSave = true;
                appSwitch.setImageResource(R.mipmap.switch_on);
                appIsActive = true;
                startFloatingWidgetService();
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Request", requestCode+"");
        Log.d("Result", resultCode+"");
        // Relaunch the activity and end the current process
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
            Log.d("PERMISSION_CAMERA", ""+PERMISSION_CAMERA);
            if (grantResults.length > 0) Log.d("grantResults", ""+grantResults[0]);
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Log.d("Camera", "Active");
                appIsActive = true;
                appStatusSave = true;
                startFloatingWidgetService();
            } else {
                appSwitch.setImageResource(R.mipmap.switch_off);
                appIsActive = false;
                appStatusSave = false;
                constant.isRun = false;
                constant.dataSave.putBoolean("active", false);
                constant.dataSave.commit();
            }
    }

    private void startFloatingWidgetService() {
        // The isRun guard starts the service only once per process, but an existing widget view is
        // still made visible again on every call.
        if(constant.isRun == false){
            Log.d("Serviceis", "Start");
            constant.isRun = true;
            appSwitch.setImageResource(R.mipmap.switch_on);
            startService(new Intent(MainActivity.this,
                    FloatingWidgetService.class));
        }
        try {
            if (FloatingWidgetService.mFloatingWidgetView != null) {
                FloatingWidgetService.mFloatingWidgetView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e){}
        if (appStatusFirst) panelFirst.setVisibility(View.VISIBLE);
    }

    void loadVideo (){
        // Clearing the flag before each load stops a reward from an earlier ad from counting for
        // this one.
        rewardedStatus = false;
        RVA.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        adsLoading.setVisibility(View.GONE);
        RVA.show();
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Closing the ad before onRewarded fires leaves the switch and the saved state unchanged.
        if (rewardedStatus) {
            if (adForWhat == 1) {
                appSwitch.setImageResource(R.mipmap.switch_on);
                panelGallery.setVisibility(View.VISIBLE);
                constant.dataSave.putBoolean("active", true);
                constant.dataSave.commit();
                // "active" is saved before the permission chain starts, so the restart done by
                // onActivityResult resumes the chain from onCreate.
                PermissionOverlay();
            } else {
                try {
                    // The widget view is taken off the window through the service's static window
                    // manager; if that throws, the rest of this block is skipped and the flags
                    // keep their old values.
                    if (FloatingWidgetService.mFloatingWidgetView != null) {
                        FloatingWidgetService.mFloatingWidgetView.setVisibility(View.GONE);
                        FloatingWidgetService.mWindowManager.removeView(FloatingWidgetService.mFloatingWidgetView);
                    }
                    appSwitch.setImageResource(R.mipmap.switch_off);
                    panelGallery.setVisibility(View.GONE);
                    appIsActive = false;
                    appStatusSave = false;
                    constant.isRun = false;
                    constant.dataSave.putBoolean("active", false);
                    constant.dataSave.commit();
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void onRewarded(RewardItem item) {
        rewardedStatus = true;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Log.d("VideoFailed", ""+i);
        // Each failure logs the error code and requests another ad straight away, with no limit;
        // the loading panel stays up until an ad loads or the user cancels.
        loadVideo();
    }

    @Override
    public void onRewardedVideoCompleted() {
    }
}
