/*
 * Holds at most one wake lock per instance: acquireWakeLock creates and acquires a lock only when
 * none is stored, and releaseWakeLock releases it only while it is held. getActivitySimpleName
 * returns an activity's simple class name, or an empty string for null.
 */
package com.soldalio.ctv.player;

import android.app.Activity;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockUtil
{
    private PowerManager.WakeLock mWakeLock = null;

    public static String getActivitySimpleName(Activity activity)
    {
        String s = "";
        if (activity != null)
        {
            s = activity.getClass().getSimpleName();
            Log.i("ComUtility", new StringBuilder().append("activity simple name: ").append(s).toString());
        }
        return s;
    }

    public void releaseWakeLock()
    {
        if ((this.mWakeLock != null) && (this.mWakeLock.isHeld()))
        {
            this.mWakeLock.release();
            // Dropped after release, so the next acquireWakeLock creates a new lock.
            this.mWakeLock = null;
            Log.i("ComUtility", "set wakelock off!");
        }
    }

    public void acquireWakeLock(Activity activity)
    {
        if (this.mWakeLock == null)
        {
            this.mWakeLock = ((PowerManager)activity.getSystemService("power")).newWakeLock(0x2000000A, "ComUtility");
            if (!this.mWakeLock.isHeld())
            {
                this.mWakeLock.acquire();
                Log.i("ComUtility", "set wakelock on!");
            }
        }
    }
}
