/*
 * Splash screen that opens the tuner device on a background thread and waits for the session to
 * call onInitialEnd. onResume starts initTunerDevice once. onInitialEnd posts message 1 to the
 * handler so that the UI work runs on the main thread. On success the handler loads a saved preset
 * or restores the last scan and then finishes the activity; on failure it shows the error text and
 * the exit button. The activity registers itself as the default session's playback listener in
 * onCreate, onResume and onPause.
 */
package com.soldalio.ctv.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldalio.cipl.CiplResult;
import com.soldalio.ctv.mtkst2player.R;
import com.soldalio.usbtuner.Bridge;

public class TunerInitialActivity extends BaseActivity {
	private String logTag = "TunerInitialActivity";
	private int deviceIndex = -1;
	private Thread initThread = null;
	/**
	 * Public and static so other classes can read it; the handler clears it on success.
	 */
	public static boolean initializing=false;
	private boolean initSuccess = false;
	private Button exitButton=null;
	private TextView deviceInitText = null;
	private ProgressBar progressBar = null;
	private LinearLayout container = null;

	public View.OnClickListener exitClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Exit is left to whatever receives the com.soldalio.exitapp broadcast.
			sendBroadcast(new Intent("com.soldalio.exitapp"));
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 初始化完成 
				case 1 :
				// arg1 is 1 on success and 0 on failure, as set in onInitialEnd.
				if (msg.arg1 == 1) {
					Log.i(logTag, "Tuner init successed!");
					AppUtils.channelInitDone = true;
					// A saved preset takes precedence; without one, the scan file path is set as
					// the cache path before the restorescan command that reads it.
					if (AppUtils.hasSavedPreset(TunerInitialActivity.this)) {
						int mode = AppUtils.getSavedPresetId(TunerInitialActivity.this);
						int presetIndex = AppUtils.getSavedPresetSubId(TunerInitialActivity.this);
						// load preset
						ciplSession.sendCommand("load preset " + mode + " " + presetIndex);
					} else {
						ciplSession.setSysCachePath(tunerManager.getScanFilePath());
						ciplSession.sendCommand("restorescan " + tunerManager.getScanFilePath());
						Log.i(logTag, "restore scan from:" + tunerManager.getScanFilePath());
					}
					
					initializing = false;
					finish();
				} else {
					Log.e(logTag, "Tuner init failed!!");
					container.setBackgroundResource(R.drawable.bg_com);
					if (exitButton != null) {
						exitButton.setVisibility(View.VISIBLE);
					}
					deviceInitText.setText(R.string.str_tuner_device_init_failed);
					progressBar.setVisibility(View.GONE);
				}
				break;

				default:
				break;
			}
		}
	};	

	/**
	 * 初始化
	 */
	private void initTunerDevice() {

		Bundle bundle=getIntent().getExtras();
		
		if(bundle != null) {
			// deviceIndex stays -1 without extras; with extras but no "DeviceIndex" key,
			// Bundle.getInt yields 0.
			deviceIndex=bundle.getInt("DeviceIndex");
		}
		
		Context appCtx = this.getApplicationContext();
		if (DeviceConfig.isSupportUSB()) {
			UsbManager usbManager = (UsbManager) appCtx.getSystemService(Context.USB_SERVICE);
			// The USB bridge is initialised before the device is opened so that a USB tuner can be
			// found.
			Bridge.getBridge().Init(usbManager, appCtx, R.xml.ite_tuner_device_filter);
		}

		// init device
		CiplResult ret = ciplSession.open("device", String.valueOf(deviceIndex));
		// If opening fails, the method logs and returns, skipping waitFor and the service filter.
		if (ret.isFailure()) {
			Log.e(logTag, "Cannot openSource: " + ret.getLabel());
			return;
		}

		ciplSession.waitFor("device");

		if (DeviceConfig.isServiceFilterEnabled()) {
			// set service filter
			ciplSession.setIntProperty("servicefilter", 1);
		}
	}

	private void attachContext(Context context) {
	}

	/*
	 * 初始化結束;
	 */
	@Override
	public void onInitialEnd(boolean success, String tunerName) {
		super.onInitialEnd(success, tunerName);
		Log.i(logTag, "onInitEnd");
			
		initSuccess = success;
			
		// This may arrive off the main thread, so the result is posted to the handler created with
		// the activity and delivered 100 ms later.
		Message msg = new Message();
		if (initSuccess) {
			msg.arg1 = 1;
		} else {
			msg.arg1 = 0;
			
		}
		msg.what = 1;
				
		messageHandler.sendMessageDelayed(msg, 100);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Log.d(logTag,"TunerInitialActivity------>onCreate!");

		//全屏顯示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//设置开机时进入的界面
		setContentView(R.layout.tuner_init);
				
		// exit button, presser will quit app
		exitButton = (Button)findViewById(R.id.exit_button);
		exitButton.setOnClickListener(exitClickListener);  

		deviceInitText = (TextView) findViewById(R.id.device_initial);
		progressBar = (ProgressBar) findViewById(R.id.init_progress);
		container = (LinearLayout) findViewById(R.id.tuner_init_container);
		
		attachContext(this);
		
		ciplContainer.getSession(CiplContainer.mDefSessionStr).setPlaybackListener(this);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The first back press is consumed, so back cannot leave this screen; repeats fall
			// through to super.
			if (event.getRepeatCount() == 0) {
				ret = true;
				Log.d(logTag,"TunerInitialActivity------>back key clicked!");
		
			}
			break;
			
		}
		if (!ret) {
				ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ciplContainer.getSession(CiplContainer.mDefSessionStr).setPlaybackListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		
		ciplContainer.getSession(CiplContainer.mDefSessionStr).setPlaybackListener(this);
		
		// The null check makes the init thread start only once per activity instance, even though
		// onResume runs on every return to the screen.
		if (initThread == null) {
			initThread = new Thread(new Runnable() {

				public void run() {
					try {	
						initTunerDevice();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				});
				initThread.start();				
		}
	
	}
	@Override
	public void onStart() {
		super.onStart();
		
	}
	@Override
	public void onStop() {
		super.onStop();
		
	}
}
