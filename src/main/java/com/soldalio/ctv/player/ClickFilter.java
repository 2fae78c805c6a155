/*
 * Base click listener whose subclasses call isClickValid to drop taps that come within 500 ms of
 * the last accepted one; the timestamp is static, so every ClickFilter shares it.
 */
package com.soldalio.ctv.player;

import android.util.Log;
import android.view.View;

public abstract class ClickFilter implements View.OnClickListener {

    private static long lastClickTime = 0;

    protected boolean isClickValid() {
        long currentTime = System.currentTimeMillis();

        // Dropped clicks leave the time unchanged: accepted at 1000 ms, then 1300 is dropped (300)
        // and 1600 is accepted (600); a gap of exactly 500 is dropped.
        if (currentTime - lastClickTime > 500) {
            Log.i("CILOG", "click valid, offset: " + (currentTime - lastClickTime));
            lastClickTime = currentTime;
            return true;
        }
        Log.i("CILOG", "click dropped, offset: " + (currentTime - lastClickTime));
        return false;
    }

}
