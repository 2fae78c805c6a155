/*
 * Drives a full-screen popup of playback controls for a CiplPlayer session. The constructor
 * inflates the layout, wires the listeners, picks the live or file session and sets up the battery
 * views. One Handler runs the timed work: a 5-second hide timer re-armed by each interaction, a
 * 200 ms progress refresh that repeats while the popup shows and no drag is active, and a delayed
 * fullscreen request after hiding. Volume goes through AudioManager, while mute is written to the
 * player and to AppUtils, whose stored state alone decides isMuted. Seek drags set the seeking
 * flag so the refresh stops overwriting the bar.
 */
package com.soldalio.ctv.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplPlayer;
import com.soldalio.cipl.CiplResult;
import com.soldalio.ctv.mtkst2player.R;

public class PlaybackControl {
	/**
	 * Indexed directly by signal level 0 to 4; setSignalLevel uses entry 2 for any level outside
	 * that range.
	 */
	private static int[] signalIcons = { R.drawable.ic_sig0, R.drawable.ic_sig1, R.drawable.ic_sig2,
			R.drawable.ic_sig3, R.drawable.ic_sig4 };
	
	/**
	 * Indexed by battery capacity / 20: 45 maps to entry 2, 100 to entry 5, the last.
	 */
	private static int[] batteryIcons = { R.drawable.battery0, R.drawable.battery1, R.drawable.battery2,
		R.drawable.battery3, R.drawable.battery4,R.drawable.battery5 };

	/**
	 * Written both to the player's "mute" property and to AppUtils; isMuted compares the AppUtils
	 * value with muteValue.
	 */
	private static int unmuteValue = 0, muteValue = 1;

	// 播放进度最大值
	public static int PROGRESS_MAX = 1000;

	/**
	 * Cast to PlaybackActivity for flings, signal panel calls, file resume and the fullscreen
	 * request.
	 */
	private Context context = null;

	private RelativeLayout rootView = null;
	private PopupWindow popupWindow = null;

	private CiplContainer ciplContainer = null;
	private Cipl cipl = null;
	/**
	 * Stays null when the chosen session is missing, so each player call below is guarded.
	 */
	private CiplPlayer player = null;

	private TextView chanTitleText = null;
	private TextView chanInfoText = null;
	private ImageView signalImage = null;
	private TextView batteryText = null;
	private ImageView batteryImage = null;
	private TextView tunerBatteryText = null;
	private ImageView tunerBatteryImage = null;
	
	private RelativeLayout pbBottomContainer = null;
	private LinearLayout ctrlBarContainer = null;
	private TextView pbTimeProgText = null;
	private TextView pbTimeDurationText = null;
	private SeekBar pbProgressBar = null;

	private Button soundButton = null;
	private SeekBar soundSeekBar = null;
	private Button recPlayPauseButton = null;
	private Button chanInfoButton = null;

	private RelativeLayout topContainer = null;

	private RelativeLayout listCtrlContainer = null;
	private ImageButton listCtrlBar = null;
	private RelativeLayout listCtrlContainerEx = null;
	/**
	 * Copied from isLive in the constructor; gates every channel-list view operation.
	 */
	private boolean listEnabled = false;

	private Button popMenuButton = null;
	private RelativeLayout setupContainer = null;

	private TextView hiddenTitleText = null;
	private TextView hiddenInfoText = null;
	private RelativeLayout recLayout = null;
	private RelativeLayout chanInfoLayout = null;
	private RelativeLayout volumeLayout = null;
	private RelativeLayout dispLayout = null;
	private RelativeLayout subtitleContainer = null;
	private LinearLayout ctrlBarLayout = null;
	
	private boolean isLive = false;
	
	private GestureDetector gestureDetector = null;
	
	/**
	 * Only fling and single tap act: flings are handed to the activity, and a tap on the popup
	 * background hides the controls.
	 */
	private GestureDetector.OnGestureListener gestureListener
        = new GestureDetector.OnGestureListener() {			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				if (context != null && context instanceof PlaybackActivity) {
					return ((PlaybackActivity)context).handleFling(e1, e2);
				}
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Log.i("PlaybackControl", "PlaybackControl"+"+++++++++++++++++++onSingleTapUp+"+e.getAction());
				hideControls();
				return true;
			}
	};

	/**
	 * Message codes for handler; code 4 is the delayed fullscreen request posted by
	 * scheduleFullscreen.
	 */
	private static final int UPDATE_PROGRESS = 2;
	private static final int HIDE_CONTROL_BAR = 3;
	private static final int HIDE_CONTROL_BAR_FULL = 1;

	/**
	 * Created without an explicit Looper, so it binds to the constructing thread's looper;
	 * construct this class on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_CONTROL_BAR:
				hideControls();
				break;

			case UPDATE_PROGRESS:
				updateProgress();
				// Re-posts itself every 200 ms, but stops once a seek drag begins or the popup is
				// dismissed; hideControls also removes any pending tick.
				if (!seeking && popupWindow.isShowing()) {
					sendMessageDelayed(obtainMessage(UPDATE_PROGRESS), 200);
				}
				break;

			case HIDE_CONTROL_BAR_FULL:
				hideControls();
				break;

			case 4:	// fullScreen
				// Hides the navigation bar through the activity's decor view, one second after the
				// controls are dismissed.
				if (DeviceConfig.isFullscreenSupported()) {
					((PlaybackActivity)context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * seeking pauses updateProgress; seekProgress and seekDuration hold the drag position and the
	 * duration read when the drag started.
	 */
	private boolean seeking = false;
	private int seekProgress = 0;
	private int seekDuration = 0;

	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.i("PlaybackControl", "LocSbStop");
			
			resetHideTimer();
			
			// The long cast avoids int overflow: duration 3,000,000 ms times progress 1000 exceeds
			// the int range. Duration 600000 and progress 250 give 150000 ms.
			long seekPos = (long) seekDuration * seekProgress / PROGRESS_MAX;
			CiplResult ciplResult = CiplResult.CI_SOK;
			// Without a player, or a duration read at drag start, there is nowhere to seek.
			if (player != null && seekDuration > 0) {
				ciplResult = player.setIntProperty("position", (int) seekPos);
			}
			Log.i("PlaybackControl", "seek to info : " + ciplResult.toString());
			// The activity resumes file playback whether or not the seek ran.
			if (context != null && context instanceof PlaybackActivity) {
				((PlaybackActivity) context).resumeFilePlayback();
			}
			// Must be cleared before updateProgress, which returns at once while seeking is true.
			seeking = false;

			updateProgress();

			// Reset so a later drag starts from a fresh duration read or, if none is available,
			// skips the seek.
			seekDuration = 0;
			if (handler != null) {
				// Restarts the 200 ms refresh loop, which stopped when seeking became true.
				handler.sendEmptyMessage(UPDATE_PROGRESS);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
			Log.i("PlaybackControl", "LocSbStart");
			
			// Keeps the popup open for the whole drag; onStopTrackingTouch re-arms the timer.
			cancelHideTimer();
			
			seeking = true;
			// A release without a move seeks to where the bar stands.
			seekProgress = arg0.getProgress();
			// A null duration leaves seekDuration at 0, so the release performs no seek.
			if (cipl != null && player != null && player.getIntProperty("duration") != null) {
				seekDuration = player.getIntProperty("duration");
				Log.i("PlaybackControl", "Duration -- " + seekDuration);
			}
		}

		@Override
		public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			// Only user drags update the time labels; programmatic setProgress calls from
			// updateProgress pass false. Progress 500 with duration 90000 gives pos 45000 and rest
			// 45000, shown as 00:45 and -00:45.
			if (arg2) {
				seekProgress = arg1;
				if (seekDuration > 0) {
					int pos = (int)((long)seekProgress * seekDuration / PROGRESS_MAX);
					int rest = seekDuration - pos;
					setTimeText(pos, rest);
				}
			}
		}
	};

	// 禁音 按键
	private View.OnClickListener soundClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			resetHideTimer();

			// setMute writes AppUtils because updateAppInfo is true, so updateVolumeView reads the
			// new state.
			boolean bMuted = isMuted();
			if (bMuted) {
				setMute(false, true);
			} else {
				setMute(true, true);
			}

			updateVolumeView();
		}
	};

	// 音量 滑条
	private SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Any change, including programmatic ones, re-arms the hide timer.
			resetHideTimer();

			if (!isMuted()) {
				// The bar is snapped to the volume the stream actually reports, which setVolume
				// may return as different from the requested value.
				curVolume = setVolume(seekBar.getProgress());
				soundSeekBar.setProgress(curVolume);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			cancelHideTimer();

			// Touching the volume bar always unmutes first, so the following progress changes
			// apply to the stream.
			setMute(false, true);
			updateVolumeView();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	private boolean channelListShown = false;

	View.OnClickListener listClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showChannelList();
		}
	};

	View.OnClickListener popMenuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles only between VISIBLE and GONE; an INVISIBLE panel is left as is.
			resetHideTimer();

			if (setupContainer != null) {
				if (setupContainer.getVisibility() == View.VISIBLE) {
					setupContainer.setVisibility(View.GONE);
				} else if (setupContainer.getVisibility() == View.GONE) {
					setupContainer.setVisibility(View.VISIBLE);
				}
			}
		}

	};

	// 信号强度 按键
	int signalClickCount = 0;
	/**
	 * Five taps while the signal panel is hidden show it; any tap while it is shown hides it. The
	 * count resets on show, on hide and in hideControls.
	 */
	View.OnClickListener signalClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isSignalPanelEnabled()) {
				return;
			}
			resetHideTimer();

			signalClickCount++;
			Log.i("PlaybackControl", "Signal Clicked: " + signalClickCount);
			if (isSignalShown()) {
				hideSignal();
				signalClickCount = 0;

			} else {
				if (signalClickCount == 5) {
					showSignal();
					signalClickCount = 0;
				}
			}
		}
	};

	/**
	 * 构造函数
	 * @param ctx The current context.
	 * @param isLive
	 */
	public PlaybackControl(Context ctx, boolean isLive) {
		context = ctx;
		this.isLive = isLive;
		
		listEnabled = isLive;
		rootView = (RelativeLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.playback_ctrl, null);
		// initViews runs before the PopupWindow is created and relies on rootView and context set
		// above.
		initViews();
		popupWindow = new PopupWindow(rootView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.AnimationPreview);
		gestureDetector = new GestureDetector(gestureListener);
		// Background touches go to the gesture detector, which turns taps into hideControls and
		// flings into activity calls.
		rootView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		//获取播放session的Cipl
		initCipl();
		
		AppUtils appUtils = AppUtils.getInstance(context);
		if (null != appUtils){
			// 1 selects the device battery; 2 selects the tuner battery, and only live playback on
			// supporting devices asks AppUtils for it.
			int nWhichBattery = 1;	//默认显示机器电量
			if(isLive && DeviceConfig.isTunerBatterySupported()) {
				nWhichBattery = appUtils.getBatteryState(context); //2  是Tuner的电量
			}
			updateBatteryVisibility(nWhichBattery);
		}
		
		if (null != ciplContainer) {
			ProgressValue tunerBattery = ciplContainer.getTunerBatteryStatus();
			Log.d("PlaybackControl", "Init tuner battery status, capacity: " + tunerBattery.getValue() + 
					", charging: " +  tunerBattery.getActive());
			// The tuner reading is always pushed into the tuner views, even when the device
			// battery is the one visible.
			onBatteryChanged(tunerBattery, 2);
		}
	}

	/**
	 * 格式化时间
	 * @param posIn 时间(毫秒)
	 * @return 时间描述字符串
	 */
	private String formatTime(int posIn) {
		// Expects milliseconds. 3725000 gives 1:02:05 and 59000 gives 00:59. Negative input gives
		// --:--, and more than 10 whole hours gives --:--:--, so exactly 10 hours is still
		// formatted.
		String retString = null;
		if (posIn < 0) {
			retString = new String("--:--");
		} else {
			int secTail = (posIn / 1000) % 60;
			int minTail = ((posIn / 1000) / 60) % 60;
			int hours = (posIn / 1000) / 3600;
			if (hours > 0) {
				if (hours > 10) {
					retString = new String("--:--:--");
				} else {
					retString = String.format("%d:%02d:%02d", hours, minTail,
							secTail);
				}
			} else {
				retString = String.format("%02d:%02d", minTail, secTail);
			}
		}
		return retString;
	}

	public void onBatteryChanged(ProgressValue value, int nWhichBattery) {
		Log.d("PlaybackControl", "battery changed, capacity: " + value.getValue() + 
				", charging: " +  value.getActive() + ", nWhichBattery: " + nWhichBattery);

		// Update battery view data.
		String s = String.valueOf(value.getValue()) + "%";
		
		// 2 updates the tuner views; any other value updates the device views. Capacity 45 shows
		// "45%" with icon entry 2.
		if (2 == nWhichBattery) {
			if (tunerBatteryText != null) {
				tunerBatteryText.setText(s);
			}
			if (tunerBatteryImage != null) {
				tunerBatteryImage.setBackgroundResource(batteryIcons[value.getValue() / 20]);
			}
		} else {
			if (batteryText != null) {
				batteryText.setText(s);
			}
			if (batteryImage != null) {
				batteryImage.setBackgroundResource(batteryIcons[value.getValue() / 20]);
			}
		}
	}

	private void initCipl() {
		//获取CiplContainer 实例
		ciplContainer = CiplContainer.getCiplContainerInstance(null, CiplContainer.mDefSessionStr);
		cipl = ciplContainer.getCiplMgr();
		CiplContainer.SessionItem sessionItem = null;
		if (isLive) {
			sessionItem = ciplContainer.getSession(CiplContainer.mDefSessionStr);
		} else {
			sessionItem = ciplContainer.getSession(CiplContainer.mSessionStr_Ex1);
		}
		if (null != sessionItem) {
			player = sessionItem.ciplSession;
		}
		
		updateVolumeView();
	}

	/**
	 * 初始化控件
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		// Views are looked up in rootView through findView; the casts assume the layout's widget
		// types.
		chanTitleText = (TextView) findView(R.id.text_tc_chan_title);
		chanInfoText = (TextView) findView(R.id.text_tc_chan_info);
		soundButton = (Button) findView(R.id.btn_tc_sound);
		soundButton.setOnClickListener(soundClickListener);

		soundSeekBar = (SeekBar) findView(R.id.pb_sb_sound_progress);
		
		// audioManager must be set before updateVolumeView below. Using the stream's max as the
		// bar max maps bar steps 1:1 to volume steps.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(DeviceConfig.getAudioStreamType());
		soundSeekBar.setMax(maxVolume);
		updateVolumeView();
		Log.i("PlaybackControl", "maxVolume: " + maxVolume +", curVolume: " + curVolume);
		soundSeekBar.setOnSeekBarChangeListener(volumeSeekListener);

		recPlayPauseButton = (Button) findView(R.id.btn_tc_rec_play_pause);
		chanInfoButton = (Button) findView(R.id.btn_tc_chan_info);
		popMenuButton = (Button) findView(R.id.btn_tc_pop_menu);
		popMenuButton.setOnClickListener(popMenuClickListener);
		setupContainer = (RelativeLayout) findView(R.id.ctrl_setup_container);

		topContainer = (RelativeLayout) findView(R.id.top_container);
		ctrlBarContainer = (LinearLayout) findView(R.id.ctrlbar_container);
		pbBottomContainer = (RelativeLayout) findView(R.id.pb_bottom_container);
		listCtrlContainer = (RelativeLayout) findView(R.id.list_ctrl_container);
		
		recLayout = (RelativeLayout) findView(R.id.rec_layout);
		chanInfoLayout = (RelativeLayout) findView(R.id.chan_info_layout);
		dispLayout = (RelativeLayout) findView(R.id.disp_layout);
		subtitleContainer = (RelativeLayout) findView(R.id.subtitle_container);
		volumeLayout = (RelativeLayout) findView(R.id.volume_layout);
		ctrlBarLayout = (LinearLayout) findView(R.id.layout_ctrl_bar);
		batteryText = (TextView) findView(R.id.text_battery);
		batteryImage = (ImageView) findView(R.id.img_battery);
		tunerBatteryText = (TextView) findView(R.id.text_battery_tuner);
		tunerBatteryImage = (ImageView) findView(R.id.img_battery_tuner);

		// Hide and hold on.
		chanInfoLayout.setVisibility(View.GONE);
		
		if (isLive) {// 直播控制
			signalImage = (ImageView) findView(R.id.img_tc_single);

			signalImage.setVisibility(View.VISIBLE);
			signalImage.setOnClickListener(signalClickListener);

			// Live playback has no time or progress row, so the control bar is re-anchored above
			// bottom_margin.
			pbBottomContainer.setVisibility(View.GONE);

			RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			llp.addRule(RelativeLayout.ABOVE, R.id.bottom_margin);
			rootView.updateViewLayout(ctrlBarContainer, llp);

			if (DeviceConfig.isRecordHidden()) {
				//--------隐藏录像按键--------
				ctrlBarLayout.setBackgroundResource(R.drawable.bg_ctrl_bar_no_rec);
				// Zeroing the record layout's weight gives it no share of the bar, and the weight
				// sum is replaced to match.
				ctrlBarLayout.setWeightSum(654);
				LinearLayout.LayoutParams recLp = (LinearLayout.LayoutParams)recLayout.getLayoutParams();
				recLp.weight = 0;
				recLayout.setLayoutParams(recLp);
				
			} else {
				recPlayPauseButton.setBackgroundResource(R.drawable.btn_record);
			}
			
			if (DeviceConfig.isChannelInfoEnabled() 
					&& (CiplContainer.getTunerType() == CiplContainer.TUNER_TYPE_DVBT2 || 
						CiplContainer.getTunerType() == CiplContainer.TUNER_TYPE_DVBT)) {
				chanInfoLayout.setVisibility(View.VISIBLE);
			}
		} else {
			pbTimeProgText = (TextView) findView(R.id.text_pb_time_prog);
			pbTimeDurationText = (TextView) findView(R.id.text_pb_time_duration);
			pbProgressBar = (SeekBar) findView(R.id.pb_sb_progress);
			pbProgressBar.setOnSeekBarChangeListener(seekBarListener);
			// Seek math divides by PROGRESS_MAX, while updateProgress uses the literal 1000; both
			// must stay equal to this max.
			pbProgressBar.setMax(PROGRESS_MAX);
			recPlayPauseButton.setBackgroundResource(R.drawable.btn_play);
			//如果是bcm的机型     播放进度条无效
			AppUtils appUtils = AppUtils.getInstance(context);
			if(null!=appUtils){
				// On chipsets whose name contains "bcm", the bar still shows progress but cannot
				// be dragged.
				if(AppUtils.getChipsetName(context).contains("bcm")){
					pbProgressBar.setEnabled(false);
				}
			}
		}

		if (listEnabled) {
			listCtrlContainer.setVisibility(View.VISIBLE);
			listCtrlBar = (ImageButton) findView(R.id.list_ctrl_bar);
			listCtrlBar.setVisibility(View.VISIBLE);
			listCtrlBar.setOnClickListener(listClickListener);

			listCtrlContainerEx = (RelativeLayout) findView(R.id.list_ctrl_container_ex);
			listCtrlContainerEx.setVisibility(View.GONE);
			// Touches reaching the expanded list container pause the hide timer on down and re-arm
			// it on up; returning true consumes them here.
			listCtrlContainerEx.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						cancelHideTimer();
					}
					if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						resetHideTimer();
					}
					return true;
				}

			});

		} else {
			listCtrlContainer.setVisibility(View.GONE);
		}

	}

	@SuppressLint("NewApi")
	private void scheduleFullscreen() {
		// Cancelling first keeps at most one fullscreen request pending; it fires 1000 ms later.
		if (DeviceConfig.isFullscreenSupported()) {
			cancelFullscreen();
			handler.sendEmptyMessageDelayed(4, 1000);
		}
	}

	private void cancelFullscreen() {
		if (DeviceConfig.isFullscreenSupported()) {
			if (handler.hasMessages(4)) {
				handler.removeMessages(4);
			}
		}
	}

	
	private boolean isSignalPanelEnabled() {
		return DeviceConfig.isSignalPanelEnabled();
	}

	private void showSignal() {
		// The cast assumes context is a PlaybackActivity; the null check only covers a null
		// context.
		PlaybackActivity activity = (PlaybackActivity) context;
		if (activity != null) {
			activity.showSignal();
		}
	}

	private void hideSignal() {
		PlaybackActivity activity = (PlaybackActivity) context;
		if (activity != null) {
			activity.hideSignal();
		}
	}

	private boolean isSignalShown() {
		PlaybackActivity activity = (PlaybackActivity) context;
		// With no activity the panel counts as shown, so a click takes the hide branch.
		return (activity != null) ? activity.isSignalShown() : true;
	}

	/**
	 * Returns null before rootView is inflated or for a non-positive id.
	 */
	public View findView(int id) {
		View v = null;
		if (rootView != null && id > 0) {
			v = rootView.findViewById(id);
		}
		return v;
	}

	public void setViewBackground(int id, int resrouceId) {
		View v = findView(id);
		if (v != null) {
			v.setBackgroundResource(resrouceId);
		}
	}

	/**
	 * A null listener also hides the view; a non-null one makes it visible.
	 */
	public void setViewClickListener(int id, OnClickListener listener) {
		View v = findView(id);
		if (v != null) {
			if (listener == null) {
				v.setOnClickListener(null);
				v.setVisibility(View.GONE);
			} else {
				v.setOnClickListener(listener);
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 设置台标题和信息
	 * 
	 * @param chanTitle
	 *            标题
	 * @param chanInfo
	 *            信息
	 */
	public void setChannelText(String chanTitle, String chanInfo) {
		// Null arguments leave the current text unchanged.
		if (chanTitle != null) {
			chanTitleText.setText(chanTitle);
		}
		if (chanInfo != null) {
			chanInfoText.setText(chanInfo);
		}
	}

	/**
	 * 设置时间控件 是否可点击
	 * 
	 * @param enabled
	 *            是否可用
	 */
	public void setTimeEnabled(boolean enabled) {
		if (pbTimeProgText != null) {
			pbTimeProgText.setEnabled(enabled);
		}
	}

	/**
	 * 设置静音状态
	 * 
	 * @param enabled
	 *            是否 禁音
	 */
	public void setMute(boolean enabled, boolean updateAppInfo) {
		final int mute = enabled ? muteValue : unmuteValue;
		if (null != player) {
			player.setIntProperty("mute", mute);
		}
		// With updateAppInfo false, only the player changes, and isMuted and updateVolumeView
		// still report the old AppUtils state.
		if (updateAppInfo) {
			AppUtils.setMuteState(context, mute);
		}
	}

	/**
	 * 显示频道列表
	 * 
	 * @see #showControlBar()
	 */
	public boolean showChannelList() {
		// Returns false, changing nothing, when the list is disabled, as in file playback.
		boolean bRet = false;
		if (listEnabled) {
			listCtrlContainer.setVisibility(View.VISIBLE);
			if (!popupWindow.isShowing()) {
				popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
				popupWindow.update();
			}
			resetHideTimer();

			channelListShown = true;
			if (listCtrlContainerEx != null) {
				AppUtils appUtils = AppUtils.getInstance(context);
				ListView lv = (ListView) findView(R.id.list_ctrl_channels);
				if (null != appUtils && null != lv) {
					// Scrolls the list to the row of the service currently playing.
					lv.setSelection(appUtils.getChannelPosition(appUtils.getCurrentServiceIndex()));
				}
				listCtrlContainerEx.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_right_in_wait));
				listCtrlContainerEx.setVisibility(View.VISIBLE);
			}

			// Slides the collapsed bar out and hides the top and control bars so only the expanded
			// list remains.
			listCtrlBar.setAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_right_out_wait));
			listCtrlBar.setVisibility(View.GONE);
			topContainer.setVisibility(View.GONE);
			ctrlBarContainer.setVisibility(View.GONE);
			bRet = true;
		}
		
		return bRet;
	}

	/**
	 * 设置信号强度级别
	 * 
	 * @param level
	 *            信号强度
	 */
	public void setSignalLevel(int level) {
		if (signalImage != null) {
			// Out-of-range levels, such as -1 or 7, fall back to the middle icon.
			if (level >= 0 && level <= 4) {
				signalImage.setBackgroundResource(signalIcons[level]);
			} else {
				signalImage.setBackgroundResource(signalIcons[2]);
			}
		}
	}
	
	/*
	 * 设置时间
	 * @param position
	 * @param rest
	 */
	public void setTimeText(int position, int rest) {
		// rest is shown with a leading "-"; resetProgress passes -1 and -1, which display as
		// "--:--" and "---:--".
		if (pbTimeProgText != null) {
			try {
				String strPos = formatTime(position);
				pbTimeProgText.setText(strPos);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (pbTimeDurationText != null) {
			try {
				String strRest = "-"
						+ formatTime(rest);
				pbTimeDurationText.setText(strRest);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setPopMenuEnabled(boolean enabled) {
		if (popMenuButton != null) {
			popMenuButton.setEnabled(enabled);
		}
	}

	/**
	 * 返回 popup窗口是否可见
	 * 
	 * @return popup窗口是否可见
	 */
	public boolean isPopupShowing() {
		return popupWindow.isShowing();
	}

	private AudioManager audioManager = null;
	private int maxVolume = 0;
	private int curVolume = 0;
	/**
	 * 设置音量
	 * 
	 * @param vol
	 *            音量
	 * @return 设置后的音量
	 */
	public int setVolume(int vol) {
		// If the stream reports a different volume afterwards, the call is repeated, first with
		// FLAG_SHOW_UI when a wired headset or Bluetooth A2DP is on. The return value is what the
		// stream reports, which can differ from vol.
		audioManager.setStreamVolume(DeviceConfig.getAudioStreamType(), vol, 0);
		if(getVolume() != vol){
			if(audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn()) {
				audioManager.setStreamVolume(DeviceConfig.getAudioStreamType(), vol, AudioManager.FLAG_SHOW_UI);
			}
			audioManager.setStreamVolume(DeviceConfig.getAudioStreamType(), vol, 0);
		}
		return getVolume();
	}

	/**
	 * 显示控制条
	 * 
	 * @see #showChannelList()
	 */
	public void showControlBar() {
		// Cancels any pending fullscreen request and re-arms the 5-second hide before showing.
		cancelFullscreen();
		resetHideTimer();

		topContainer.setVisibility(View.VISIBLE);
		ctrlBarContainer.setVisibility(View.VISIBLE);

		if (!popupWindow.isShowing()) {
			popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 1);
			popupWindow.update();
		}

		// Starts the 200 ms refresh chain described in handler.
		handler.sendEmptyMessage(UPDATE_PROGRESS);

		// Collapses an expanded channel list back to its bar whenever the control bar is shown.
		if (listEnabled) {
			listCtrlContainer.setVisibility(View.VISIBLE);
			listCtrlBar.setVisibility(View.VISIBLE);
			listCtrlContainerEx.setVisibility(View.GONE);
		} else {
			listCtrlContainer.setVisibility(View.GONE);
		}
		
		hideSetup();
	}

	public void setPlayEnabled(boolean enabled) {
		if (recPlayPauseButton != null) {
			recPlayPauseButton.setEnabled(enabled);
		}
	}

	/**
	 * 隐藏 控制条
	 */
	public void hideControls() {
		// Does nothing when the popup is already hidden. Otherwise it stops the refresh and hide
		// messages, dismisses, and queues the fullscreen request; exceptions are only printed.
		if (popupWindow.isShowing()) {
			try {
				if (handler.hasMessages(UPDATE_PROGRESS)) {
					handler.removeMessages(UPDATE_PROGRESS);
				}
				if (handler.hasMessages(HIDE_CONTROL_BAR)) {
					handler.removeMessages(HIDE_CONTROL_BAR);
				}
				popupWindow.dismiss();
				signalClickCount = 0;
				
				scheduleFullscreen();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * 更新电池电量的显示
	 * @param nWhichBattery
	 */
	public void updateBatteryVisibility(int nWhichBattery) {
		// Device views show unless live playback selected the tuner (2); the tuner views take the
		// opposite state, so exactly one pair is visible. File playback with 2 still shows the
		// device pair.
		batteryText.setVisibility((2 != nWhichBattery || !isLive) ? View.VISIBLE : View.GONE);
		batteryImage.setVisibility((2 != nWhichBattery || !isLive) ? View.VISIBLE : View.GONE);
		tunerBatteryText.setVisibility((2 == nWhichBattery && isLive) ? View.VISIBLE : View.GONE);
		tunerBatteryImage.setVisibility((2 == nWhichBattery && isLive) ? View.VISIBLE : View.GONE);
	}

	// Timer-----
	public void updateProgress() {
		// do { } while (false) acts as a block that break can leave early. Position 30000 and
		// duration 120000 set the bar to 250 and the labels to 00:30 and -01:30.
		do {
			if (player == null || seeking) {
				break;
			}
			Integer position = player.getIntProperty("position");
			Integer duration = player.getIntProperty("duration");
			if (position == null || position < 0 || duration == null || duration <= 0) {
				//out of range, just return
				break;
			}
			// Only file playback has a progress bar, so live playback updates nothing here.
			if (pbProgressBar != null) {
				long posBar = 1000L * position / duration;
				pbProgressBar.setProgress((int) posBar);
				setTimeText(position, duration - position);
			}
		} while (false);
	}

	public void resetProgress() {
		if (pbProgressBar != null) {
			pbProgressBar.setProgress(0);
		}
		setTimeText(-1, -1);
	}

	// 音量状态 显示修改
	public void updateVolumeView() {
		// When muted, the bar shows 0 while the stream volume itself stays unchanged.
		curVolume = getVolume();
		if (!isMuted()) {
			soundButton.setBackgroundResource(R.drawable.btn_nomute);
			if (soundSeekBar != null) {
				soundSeekBar.setProgress(curVolume);
			}
			Log.i("PlaybackControl", "set UnMute");
		} else {
			soundButton.setBackgroundResource(R.drawable.btn_mute);
			if (soundSeekBar != null) {
				soundSeekBar.setProgress(0);
			}
			Log.i("PlaybackControl", "set Mute");
		}
	}

	public boolean isMuted() {
		// Reads the mute state stored by AppUtils, not the player's property.
		return AppUtils.getMuteState(context) == muteValue;
	}

	public int getVolume() {
		return audioManager.getStreamVolume(DeviceConfig.getAudioStreamType());
	}

	// 功能设置
	public void hideSetup() {
		if (setupContainer != null) {
			setupContainer.setVisibility(View.GONE);
		}
	}

	public void cancelHideTimer() {
		if (handler.hasMessages(HIDE_CONTROL_BAR)) {
			handler.removeMessages(HIDE_CONTROL_BAR);
		}
	}

	/**
	 * Removing before posting keeps a single pending hide, 5000 ms after the latest interaction.
	 */
	public void resetHideTimer() {
		if (handler.hasMessages(HIDE_CONTROL_BAR)) {
			handler.removeMessages(HIDE_CONTROL_BAR);
		}
		handler.sendEmptyMessageDelayed(HIDE_CONTROL_BAR, 5000);

		Log.i("PlaybackControl", "mHandler.sendEmptyMessageDelayed(HIDE_CONTROL_BAR, 5000);");
	}

}
