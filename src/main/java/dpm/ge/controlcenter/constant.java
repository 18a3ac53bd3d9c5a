/*
 * Plain statics with no locking, so they live as long as the process, and the preference fields
 * stay null until something assigns them.
 */
package dpm.ge.controlcenter;

import android.content.SharedPreferences;

/**
 * State shared by MainActivity and the floating widget: the "control" preferences and whether the
 * widget service has been started.
 */
public class constant {
    public static SharedPreferences dataRead;
    public static SharedPreferences.Editor dataSave;
    public static boolean isRun = false;
}
