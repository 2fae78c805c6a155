/*
 * Waits for a tuner while the device is configured for a USB or Wi-Fi tuner, and closes at once
 * for any other configuration. It shows either an "insert tuner" layout or a "connect to Wi-Fi"
 * layout that opens the system Wi-Fi settings when tapped. While the activity is resumed, a
 * handler checks every 500 ms and, once the tuner is found, relaunches the app's launch activity
 * with CLEAR_TOP. Back exits all activities, and the optional local-mode text sets the memory-lost
 * flag and closes this screen.
 */
package com.soldalio.ctv.player;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldalio.ctv.mtkst2player.R;
import com.soldalio.usbtuner.Bridge;

public class InsertTunerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         if(!(DeviceConfig.isUsbTuner() || DeviceConfig.isWifiTuner())){
             finish();
             return;
         }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        if(DeviceConfig.isUsbTuner()){
            setContentView(R.layout.insert_tuner);
        }else if(DeviceConfig.isWifiTuner()){
            setContentView(R.layout.connect_wifi_tuner);
            TextView textview = (TextView)findViewById(R.id.remind_text);
            textview.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                
            });
        }

        if(DeviceConfig.isLocalModeEnabled()) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.local_mode_layout);
            layout.setVisibility(View.VISIBLE);
            TextView tx = (TextView) findViewById(R.id.local_mode_text);
            tx.setOnTouchListener(localModeTouchListener);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes every activity through the application instead of just this one; other keys
        // keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SysApplication app = (SysApplication) getApplication();
            app.exitAllActivities();
        }
        else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the activity is not visible; onResume starts it again after 500 ms.
        checkHandler.removeMessages(checkMessageId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkHandler.sendEmptyMessageDelayed(checkMessageId, 500);
    }

    private final int checkMessageId = 1;

    // Polls for the tuner and relaunches the app once it is available
    private final Handler checkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case checkMessageId:
                    // Clearing any queued check first keeps only one poll pending at a time.
                    checkHandler.removeMessages(checkMessageId);
                    boolean bInsert = false;
                    if(DeviceConfig.isUsbTuner()){
                        bInsert = Bridge.getBridge().CheckDevice(
                            (UsbManager) getApplicationContext().getSystemService(
                                Context.USB_SERVICE)) == 0;
                    }
                    // When both tuner types are configured, the Wi-Fi result replaces the USB
                    // result.
                    if(DeviceConfig.isWifiTuner()){
                        SysApplication app = (SysApplication)getApplication();
                        bInsert = app.isSianoWifi();
                    }
                    // Once the tuner is found, no new check is posted, so polling ends with the
                    // relaunch.
                    if (bInsert) {
                        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                                getBaseContext().getPackageName());
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mStartActivity);
                    } else {
                        checkHandler.sendEmptyMessageDelayed(checkMessageId, 500);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    public View.OnTouchListener localModeTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            SysApplication app = (SysApplication)getApplication();
            // Fires on the first touch event of any kind; returning false leaves the touch
            // unconsumed.
            app.setMemoryLost(true);
            finish();
            return false;
        }
    };
}
