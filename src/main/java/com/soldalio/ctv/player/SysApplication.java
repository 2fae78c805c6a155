/*
 * Keeps its own stack of live activities, which addActivity fills and removeActivity trims, and
 * uses it to shut the app down or to react to losing the tuner. onCreate initialises DeviceConfig
 * and registers one receiver for USB detach and/or wifi network changes, depending on what the
 * device supports. When that receiver decides the tuner is gone, it pops activities from the top,
 * stopping a channel scan and finishing each one, until it reaches MainActivity, which is
 * restarted and pushed back. exitAllActivities and exitWithLog finish every activity and end the
 * process.
 */
package com.soldalio.ctv.player;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import com.soldalio.ctv.mtkst2player.R;
import com.soldalio.usbtuner.Bridge;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Stack;

public class SysApplication extends Application implements ComponentCallbacks2{
	/** Activity stack */
    private Stack<Activity> activityStack = new Stack<Activity>();

    /** Procedure exit */
    public String exitAllActivities() {
    	// The finally block calls System.exit(0) whether or not finishing succeeds, so the process
    	// ends once the loop is done.
    	String text="<";
		try {
			while (activityStack.size() != 0) {
				Activity activity = activityStack.pop();
				/* use for test log */
				text+=activity.getLocalClassName()+"\r\n";
				// The match is on the simple class name, so the cast only runs for an
				// activity whose name is "MainActivity".
				if (WakeLockUtil.getActivitySimpleName(activity).equals("MainActivity")) {
					// MainActivity releases its resources before it is finished.
					MainActivity mianActivity=(MainActivity)activity;
					mianActivity.releaseResources();//release mainActivity resources
				}
                activity.finish();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			System.exit(0);
		}

		return text+">";
    }

    /** add Activity  */
    public void addActivity(Activity activity) {
            Log.d("TRACE", "AddActivity+" + activity.getLocalClassName());
            // Null and duplicate activities are ignored, so each activity appears in the stack at
            // most once.
            if (activity == null || activityStack.contains(activity)) {
            	return;
			}
            try {
            	activityStack.push(activity);
			} catch (Exception e) {
				e.printStackTrace();
			}
    }
    /**
     * Set through setMemoryLost and read by activities such as WelcomeActivity, which finish
     * themselves when it is true.
     */
    private boolean memoryLost = false;
    
    public void setMemoryLost(boolean lost) {
    	memoryLost = lost;
    }
    
    public boolean getMemoryLost() {
    	return memoryLost;
    }

    /** Exit all activities and log their names */
    public String exitWithLog() {
    	String text="<";
        try {
            while (activityStack.size() != 0) {
                Activity activity = activityStack.pop();
                /* use for test log */
                text+=activity.getLocalClassName()+"\r\n";
                if (WakeLockUtil.getActivitySimpleName(activity).equals("MainActivity")) {
                    MainActivity mianActivity=(MainActivity)activity;
                    mianActivity.releaseResources();//release mainActivity resources
                }
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            /* use for test log */
            android.util.Log.i("SysApplication", "push: "+text);
            System.exit(0);
        }

        return text+">";
    }

    /** remove Activity  */
    public void removeActivity(Activity activity) {
        Log.d("TRACE", "RemoveActivity+" + activity.getLocalClassName());
        // Pops entries down to the target, keeping the ones above it in a temporary stack, then
        // pushes those back, so only the target is dropped and the order is kept. Example: with
        // [A, B, C] and C on top, removing B pops C, then pops B and stops, then pushes C back,
        // leaving [A, C].
        if (activityStack.contains(activity)) {
            assert(activity != null);
            Stack<Activity> tmpActivityStack = new Stack<Activity>();
            try {
            while (activityStack.size() != 0) {

                    Activity tmpActivity = activityStack.pop();
                    // Compares by identity, so only this exact activity instance stops the
                    // unwinding.
                    if (tmpActivity != activity) {
                        tmpActivityStack.push(tmpActivity);
                    } else {
                        break;
                    }
            }
               
                while (tmpActivityStack.size() != 0) {
                    activityStack.push(tmpActivityStack.pop());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /*check whether MainActivity is in the activity stack*/
    public boolean isMainActivityInStack(){
    	String text="<";
    	// Scans from the top down for an entry with the simple name "MainActivity".
    	for (int i = activityStack.size()-1; i >= 0; i--) {
			Activity activity=activityStack.get(i);
			if (activity!=null) {
				text+=activity.getLocalClassName()+"\r\n";
				if (WakeLockUtil.getActivitySimpleName(activity).equals("MainActivity")) {
					return true;
				}
			}
		}
    	return false;
    }

    /** 分析记录 */
    public void sendAnalytics() {
    	Tracker etracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.ci_tracker_cfg);
    	if(etracker != null){
    		etracker.setAppInstallerId(this.getPackageName());
    		// The client id comes from getMacAddress() and is null when no wifi info is available.
    		etracker.setClientId(getMacAddress());
			
			// Joins three parts with underscores: the model, the manufacturer and the configured
			// program name.
			String screenName =
					Build.MODEL + "_" +
					Build.MANUFACTURER + "_" +
					DeviceConfig.getProgramName();
			etracker.setScreenName(screenName);
			Log.i("SysApplication", "screen name: "+screenName);
			
			etracker.send(new HitBuilders.AppViewBuilder().build());
			Log.i("SysApplication", "send GAT ==>");
		}
    }

    /**
     * On devices that support wifi, the BSSID of the current connection is used instead of the
     * device MAC; the result is null when there is no WifiManager or no connection info.
     */
    private String getMacAddress() {
		String mac = null;
		WifiManager mWifiManager =
			    (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager != null) {
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				Log.i("SysApplication", "BSSID: "+wifiInfo.getBSSID());
				Log.i("SysApplication", "SSID: "+wifiInfo.getSSID());
				Log.i("SysApplication", "MAC: "+wifiInfo.getMacAddress());
				if (DeviceConfig.isSupportWifi()) {
					Log.i("SysApplication", "Is Wifi tuner, so use BSSID: "+wifiInfo.getBSSID());
					mac = wifiInfo.getBSSID();
				} else {
					mac = wifiInfo.getMacAddress();
				}
			}
		}

		return mac;
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		Log.i("SysApplication", "OnCreate");

		//Initial Device config
		DeviceConfig mDeviceConfig = new DeviceConfig(this);
	    mDeviceConfig.initialize(this);

		// The same receiver is registered once for each action the device supports; onReceive
		// checks the action again.
		if (DeviceConfig.isSupportUSB()) {

			IntentFilter detachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
			registerReceiver(usbWifiReceiver, detachedFilter);
		}

		if (DeviceConfig.isSupportWifi()) {

			// 注册监听WIFI状态变换
			IntentFilter stateChangeFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			registerReceiver(usbWifiReceiver,stateChangeFilter);

		}

    	Log.i("SysApplication", "mac: "+getMacAddress());
    	// AdManager.getInstance is called here for the side effect of creating the instance while
    	// the application starts.
    	AdManager.getInstance(this);
    }

    @Override
    public void onLowMemory() {
    	Log.i("SysApplication", "onLowMemory");
    	super.onLowMemory();
        // System.gc only requests a collection; the runtime may ignore it.
        System.gc();// low memory enforce a gc
    }
    
    /**
     * True only when wifi is supported, the program name is "SianoMeronWiFi" and the current wifi
     * IP address matches one fixed address; every other case returns false.
     */
    public boolean isSianoWifi(){
    	if(DeviceConfig.isSupportWifi() && DeviceConfig.getProgramName().equals("SianoMeronWiFi")) {
    		WifiManager mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
    		
    		if (wifiInfo == null) {
    			return false;
    		}
    		
    		// formatIpAddress turns the integer address into dotted form so it can be compared as
    		// a string.
    		if (Formatter.formatIpAddress(wifiInfo.getIpAddress()).contentEquals("192.168.1.10")) {
    			return true;
    		} else {
    			return false;
    		}
    	}else {
    		return false;
    	}
    }

    /** USB, Wifi receiver */
    private final BroadcastReceiver usbWifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPop = false;

			if ((UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && DeviceConfig.isSupportUSB()) ||
					(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) && DeviceConfig.isSupportWifi())) {

				boolean usbtuner = false;
				//USB Receiver
				if (DeviceConfig.isSupportUSB()) {
					// A CheckDevice result of 0 counts as a USB tuner being present; any other
					// value leaves usbtuner false.
					int nCheckDevice = Bridge.getBridge()
							.CheckDevice((UsbManager) context
									.getSystemService(Context.USB_SERVICE));
					if (0 == nCheckDevice) {
						usbtuner = true;
					}
				}

				//Wifi Receiver
				if (DeviceConfig.isSupportWifi()) {
					boolean sianoWifi = isSianoWifi();

					if (sianoWifi) {
						isPop = false;
					} else {
						isPop = true;
					}
				} else {
					if (!usbtuner) {
						isPop = true;
					}
				}

				if (isPop) {
					try {
						// Unwinding stops at MainActivity: it is restarted, pushed back and the
						// method returns, so MainActivity and everything beneath it stay. Each
						// activity above it is finished, and a channel scan is stopped first.
						while (activityStack.size() != 0) {
							final Activity activity = activityStack.pop();
							
							if (WakeLockUtil.getActivitySimpleName(activity).equals("ChannelScanActivity")) {
								ChannelScanActivity channelScanActivity = (ChannelScanActivity) activity;
								channelScanActivity.stopScan();
							}
							if (WakeLockUtil.getActivitySimpleName(activity).equals("MainActivity")) {
								MainActivity mainActivity = (MainActivity) activity;
								mainActivity.restartTuner();
								activityStack.push(activity);
								return;
							}
							activity.finish();
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
}
