/*
 * Inflates the widget once when the service is created, then attaches it as a bottom-centred
 * overlay on each start command that finds it detached. The view and the window manager sit in
 * static fields so code outside the service can reach them. onStartCommand reads both fields, so
 * onCreate must have run first. START_STICKY asks the system to recreate the service after it is
 * killed.
 */
package dpm.ge.controlcenter;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * Puts the floating widget's handle over other apps at the bottom edge of the screen. MainActivity
 * hides and removes the view to turn the feature off without stopping the service, so each start
 * command adds the view again when it is not attached.
 */
public class FloatingWidgetService extends Service {
    /**
     * Static and null until onCreate runs; the tests set it back to null between cases.
     */
    public static View mFloatingWidgetView;
    public static WindowManager mWindowManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Null refuses binding, so the service only runs through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflated with no parent, so the root's layout attributes are dropped and the window
        // params below take their place.
        mFloatingWidgetView = LayoutInflater.from(this).inflate(R.layout.floating_widget, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // addView throws for a view that is already attached, so a repeated start adds the view
        // again only after it was removed.
        if (mFloatingWidgetView.getParent() == null) {
            // Android 8 and above refuse TYPE_PHONE for app overlays, so the newer type is used
            // there.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // FLAG_NOT_FOCUSABLE lets key input go to the app below while the widget still takes
            // touches.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mWindowManager.addView(mFloatingWidgetView, params);
        }
        return START_STICKY;
    }
}
