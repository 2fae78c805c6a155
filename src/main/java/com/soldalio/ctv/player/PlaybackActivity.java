/*
 * Full-screen player activity that plays either a live tuner service or a local media file onto a
 * SurfaceView, through a CIPL session that createSession takes from CiplContainer. Session
 * callbacks are listener methods that mostly post PMSG_ codes to the one Handler, so UI updates,
 * subtitle drawing, recording stops and channel title refreshes all run on its thread in queue
 * order. Startup posts PMSG_OPEN_LIVE or PMSG_OPEN_FILE, which retry every 100 ms until
 * surfaceChanged has run, and playback itself starts in startPlayFile when PMSG_PLAY_FILE arrives,
 * usually queued by delayedPlay. playState, pauseState, isRecording and servicePosition are shared
 * by click listeners, lifecycle methods and handler cases. releaseSession tears everything down
 * once, guarded by isClosed.
 */
package com.soldalio.ctv.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalio.cipl.CiplResult;
import com.soldalio.cipl.DelimitedTable;
import com.soldalio.ctv.mtkst2player.R;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PlaybackActivity extends BaseActivity implements SurfaceHolder.Callback
	, CiplContainer.SessionItem.ScanListener
	, CiplContainer.SessionItem.SubtitleListener
	, CiplContainer.SessionItem.ProgramUpdateListener
	, CiplContainer.SessionItem.ParentalListener
	, CiplContainer.SessionItem.CaptionListener
	, CiplContainer.SessionItem.SubtitleDisplayListener
	, ServiceInfoTask.ServiceInfoListener {

	private static final String TAG = "PlaybackActivity";

	/**
	 * PLAY_STATE_PLAYING and PLAY_STATE_PAUSED are used only in file mode. Live mode uses only the
	 * SERVICE states. playState stays -1 until initViews sets PLAY_STATE_STOPPED.
	 */
	private static final int PLAY_STATE_PLAYING = 0;
	private static final int PLAY_STATE_PAUSED = 1;
	private static final int PLAY_STATE_STOPPED = 2;
	private static final int PLAY_STATE_SERVICE_PLAYING = 3;
	private static final int PLAY_STATE_SERVICE_STOPPED = 4;

	/**
	 * surfaceState goes CREATED and then CHANGED through the SurfaceHolder callbacks.
	 * PMSG_OPEN_LIVE, PMSG_OPEN_FILE and PMSG_RESUME_PLAYING wait for CHANGED, while
	 * PMSG_PLAY_FILE only refuses DESTROYED.
	 */
	private static final int SURFACE_STATE_DESTROYED = 0;
	private static final int SURFACE_STATE_CREATED = 1;
	private static final int SURFACE_STATE_CHANGED = 2;

	/**
	 * List type passed to tunerManager.getChannels by each channel lookup in this activity, so the
	 * channel list, the title and swipe switching all index the same list with servicePosition.
	 */
	private static final int LIST_TYPE_TV = 104;

	/**
	 * Compared with CiplContainer.getTunerType: TUNER_TYPE_CT wires the ACHS dialog in
	 * initControlBar, and only TUNER_TYPE_DVBT or TUNER_TYPE_DVBC let showEpgPanel fill and show
	 * the panel.
	 */
	private static final int TUNER_TYPE_DVBT = 0;
	private static final int TUNER_TYPE_DVBC = 1;
	private static final int TUNER_TYPE_CT = 2;

	/**
	 * Video codec mode value that the decoder dialog maps to its second item; its first item maps
	 * to 0. The current mode comes from tunerManager.getVideoCodecMode.
	 */
	private static final int HW2 = 2;
	/**
	 * Battery state for the tuner battery. The battery dialog stores the chosen index plus one, so
	 * its second item stores this value, and onBatteryChanged tags session reports with it in
	 * arg1.
	 */
	private static final int BATTERY_STATE_TVC = 2;

	/**
	 * Stop reasons carried as "nType" in the bundle that recordListener posts with
	 * PMSG_STOP_RECORD; the handler picks its toast text and whether to save the file from them.
	 */
	private static final int REC_STOP_NODISKSPACE = 0;
	private static final int REC_STOP_OUTOFFILELMT = 1;

	/**
	 * Handler message codes, each handled by one case of handler.handleMessage. Several senders
	 * remove a pending copy of their code before sending, so only the newest request runs.
	 */
	private static final int PMSG_OPEN_LIVE = 4;
	private static final int PMSG_FINISH_ACTIVITY = 5;
	private static final int PMSG_OPEN_FILE = 9;
	private static final int PMSG_PLAY_FILE = 10;
	private static final int PMSG_RESUME_PLAYING = 11;
	private static final int PMSG_UPDATE_SIGNAL = 12;
	private static final int PMSG_LAYOUT_SURFACE = 13;
	private static final int PMSG_UPDATE_TVC_SUBTITLE_BMP = 14;
	private static final int PMSG_CLEAR_TVC_SUBTITLE_BMP = 15;
	private static final int PMSG_UPDATE_TVC_SUBTITLE_TEXT = 16;
	private static final int PMSG_REFRESH_VIDEO_INFO = 17;
	private static final int PMSG_SERVICE_INFO_UPDATED = 18;
	private static final int PMSG_UPDATE_CHANNEL_TITLE = 19;
	private static final int PMSG_VIDEO_NOT_SUPPORTED = 20;
	private static final int PMSG_DELAY_HIDE_NOT_SUPPORTED = 21;
	private static final int PMSG_SAVE_RECORD_FILE = 22;
	private static final int PMSG_STOP_RECORD = 23;
	private static final int PMSG_SUBTITLE_CHANGED = 24;
	private static final int PMSG_SHOW_PARENTAL = 25;
	private static final int PMSG_DISMISS_PARENTAL = 26;
	private static final int PMSG_INIT_FAILED = 27;
	private static final int PMSG_SIGNAL_INFO = 28;
	private static final int PMSG_PROCESS_TIMEOUT = 29;
	private static final int PMSG_APPLY_PLAYDELAY_BLCK = 30;
	private static final int PMSG_REFRESH_SURFACEVIEW_LAYOUT = 31;
	private static final int PMSG_SEEK = 32;
	private static final int PMSG_SHOW_WRONG_PARENTAL = 33;
	private static final int PMSG_BATTERY_CHANGED = 34;
	private static final int PMSG_ENABLE_PLAY = 35;
	/**
	 * PMSG_REQUEST_AUDIOFOCUS must stay the highest message code, because releaseSession clears
	 * codes 1 through this one.
	 */
	private static final int PMSG_REQUEST_AUDIOFOCUS = 36;

	/**
	 * Path from the "file_path" intent extra, set only in file mode; while it is null openFile
	 * returns -1 without opening anything.
	 */
	private String filePath;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private ChannelListAdapter channelAdapter;
	private ListView channelList;
	private Date recordStartDate;
	private ServiceInfoTask channelTitleTask;

	private int playState = -1;

	/**
	 * Aspect modes stored under the "aspect_ratio_mode" preference and read by layoutSurface to
	 * size the SurfaceView.
	 */
	private final int ASPECT_ORIGINAL = 0;
	private final int ASPECT_STRETCH = 1;
	private final int ASPECT_CROP = 2;
	/**
	 * 0 for a plain file, 1 for a file ending in .trp, .ts or .mp4 (set by openFile), 2 for live
	 * TV (set by startLive). startPlayFile selects a service whenever it is not 0.
	 */
	private int sourceType = 0;

	private boolean isLive = false;

	/**
	 * Refreshed from the session's "nservice" property; swipes and channel list clicks switch
	 * channels only while it is above 0.
	 */
	private int serviceCount = 0;// services count
	private int servicePosition = 0; // current playing service position in service list
	/**
	 * Set when the session reports updated service info and cleared by the next startPlayFile.
	 */
	private boolean serviceInfoUpdated = false;

	private int surfaceState = SURFACE_STATE_DESTROYED;

	private GestureDetector gestureDetector = null;
	private View subtitleContainer = null;
	private ImageView subtitleImage = null;
	private ImageView radioImage = null;
	private TextView subtitleText = null;

	private String audioModeName = null;

	/**
	 * Source width divided by height, read from the video info table. While it is 0 or less
	 * layoutSurface leaves the surface as it is, and saveRecordedFile stores 1.6 instead.
	 */
	private float videoSourceRatio = 0;

	/**
	 * True from a successful record start until toggleRecord or PMSG_STOP_RECORD stops it; the
	 * record timer thread loops while it holds.
	 */
	private boolean isRecording = false;

	private TextView notSupportedText = null;

	private PlaybackControl playbackControl = null;

	/**
	 * True between onResume and onPause. screenReceiver pauses only while it is false, and
	 * onServicesLoaded merges names only while it is true.
	 */
	private boolean isResumed = false;
	/**
	 * Set at the end of releaseSession so that exitActivity followed by onDestroy closes the
	 * session only once.
	 */
	private boolean isClosed = false;

	private PopupWindow popupWindow = null;
	private RelativeLayout popupLayout = null;
	private ImageView recordingFlag = null;
	private Thread recordThread = null;
	private TextView recordTimeText = null;
	private String recordTimeString = "";
	/**
	 * Wake lock held from onResume until onPause.
	 */
	private WakeLockUtil wakeLockUtil = new WakeLockUtil();

	private RelativeLayout signalStatusContainer = null;
	private TextView signalStatusText = null;

	private RelativeLayout noSignalContainer = null;
	private TextView dtvSignalText = null;

	private ServiceInfoPopup epgPanel = null;

	/**
	 * Set when onCreate quits early because checkMemoryLost reported true; onDestroy then skips
	 * releaseSession, as no session or views were set up.
	 */
	private boolean isFinishing = false;

	/**
	 * Layout of the SurfaceView, created in onCreate with the visible window size, rewritten by
	 * layoutSurface and nudged by one pixel by PMSG_REFRESH_SURFACEVIEW_LAYOUT.
	 */
	private RelativeLayout.LayoutParams surfaceLayoutParams = null;

	/**
	 * Direction of the next one-pixel nudge: true shrinks, false grows back. layoutSurface resets
	 * it to true after applying a fresh layout.
	 */
	private boolean layoutToggle = true;
	/**
	 * Size of the last subtitle bitmap. refreshSubtitleContainer scales the subtitle area from it,
	 * and startPlayFile resets it to 0 so the previous stream's size is not reused.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;

	/**
	 * Uptime at the start of the last startPlayFile; onSignalStrength measures its 8 s hold-back
	 * for weak reports from it.
	 */
	private long openTime = 0;
	/**
	 * Counts successful plays while ads are shown; at 3 an interstitial is shown and the count
	 * goes back to 0.
	 */
	private int interstitialPlayCount = 0;

	/**
	 * When the navigation bar becomes visible again (HIDE_NAVIGATION cleared) the control bar is
	 * shown; the surface is laid out again on every change because the visible frame may have
	 * changed size.
	 */
	private View.OnSystemUiVisibilityChangeListener systemUiListener = new View.OnSystemUiVisibilityChangeListener() {
		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
				showControlBar();
			}
			layoutSurface();
		}
	};

	/**
	 * A transient loss only mutes; a gain sets the mute back to what the control bar holds, so a
	 * mute chosen by the user survives; a full loss pauses through pausePlayback, which also gives
	 * up the focus.
	 */
	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.i(TAG, "onAudioFocusChange --- focusChange: " + focusChange);
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				Log.d(TAG, "Pause playback.");
				playbackControl.setMute(true, false);
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				Log.d(TAG, "Resume playback.");
				playbackControl.setMute(playbackControl.isMuted(), false);
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				Log.d(TAG, "Lose audio focus, stop playback.");
				pausePlayback();
			}
		}
	};

	/**
	 * Records what pausePlayback did, so resumePlayback and onResume restore only a pause that
	 * actually happened.
	 */
	private PauseState pauseState = new PauseState(false, 0, PLAY_STATE_STOPPED);
	/**
	 * While true, pausePlayback keeps a playing service or file running and only records the state
	 * in pauseState.
	 */
	private Boolean isPausedByUser = false;

	/**
	 * Horizontal distance in pixels that a fling must exceed. A fling from x=300 to x=240 covers
	 * 60, so handleFling moves to the next channel; one from 300 to 260 covers 40 and is ignored.
	 */
	private final int SWIPE_MIN_DISTANCE = 50;

	/**
	 * Only flings and single taps act: a fling goes to handleFling, and a tap toggles the control
	 * bar.
	 */
	GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent event) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			return handleFling(e1, e2);
		}

		@Override
		public void onLongPress(MotionEvent event) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			Log.i(TAG, "PlaybackActivity+++++++++++++++++++" + "onSingleTapUp+" + event.getAction());

			if (playbackControl != null) {
				if (playbackControl.isPopupShowing()) {
					hideControlBar();
				} else {
					showControlBar();
				}
			}

			return false;
		}
	};

	// Exits the activity.
	View.OnClickListener exitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	// Toggles the aspect ratio mode and its button
	View.OnClickListener aspectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			resetHideTimer();

			// From STRETCH the next mode is CROP when DeviceConfig.getAspectToggleMode is 0 and
			// ORIGINAL otherwise; any other mode goes back to STRETCH. With toggle mode 0, presses
			// alternate STRETCH and CROP.
			if (ASPECT_STRETCH == getAspectRatioMode()) {
				if (0 == DeviceConfig.getAspectToggleMode()) {
					saveAspectRatio(ASPECT_CROP);
				} else {
					saveAspectRatio(ASPECT_ORIGINAL);
				}
				// Both non-stretch modes use the letterbox icon, matching the rule in
				// initControlBar.
				playbackControl.setViewBackground(R.id.btn_tc_disp, R.drawable.btn_disp_lettbox);
			} else {
				saveAspectRatio(ASPECT_STRETCH);
				playbackControl.setViewBackground(R.id.btn_tc_disp, R.drawable.btn_disp_stretch);
			}

			// Applies the new mode at once, using the ratio already known; without a ratio
			// layoutSurface returns and the change takes effect at the next video info refresh.
			layoutSurface();
		}
	};

	// Opens the audio stream selection dialog.
	View.OnClickListener audioDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Dialog dlg = createAudioDialog();
			if (dlg != null) {
				dlg.show();
			}
		}
	};

	// Opens the channel information panel.
	View.OnClickListener channelInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			resetHideTimer();
			// The panel opens only while a service plays; in file mode or a stopped service the
			// click only restarts the hide timer.
			if (ciplManager == null || ciplSession == null) {
				return;
			}

			switch (playState) {
			case PLAY_STATE_SERVICE_PLAYING:
				showEpgPanel();

				break;

			default:
				break;
			}
		}
	};

	// Plays/pauses a video file or records a TV program.
	View.OnClickListener playPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			resetHideTimer();
			if (ciplManager == null || ciplSession == null) {
				return;
			}

			// In file mode the button cycles pause, resume and reopen; in live mode it toggles
			// recording, and only while a service plays.
			if (!isLive) {
				switch (playState) {
				case PLAY_STATE_PLAYING:
					PlaybackActivity.this.ciplSession.pause();
					playState = PLAY_STATE_PAUSED;
					playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_play);
					break;

				case PLAY_STATE_PAUSED:
					PlaybackActivity.this.ciplSession.resume();
					playState = PLAY_STATE_PLAYING;
					playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_pause);
					break;

				case PLAY_STATE_STOPPED:
					// openFile only opens the source and leaves the button showing play; playback
					// itself starts later from PMSG_PLAY_FILE.
					PlaybackActivity.this.openFile();
					break;

				default:
					break;
				}
			} else {
				switch (playState) {
				case PLAY_STATE_SERVICE_PLAYING:
					PlaybackActivity.this.toggleRecord();

					break;

				default:
					break;
				}
			}

		}

	};

	// Opens the MTS dialog.
	View.OnClickListener mtsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			resetHideTimer();
			if (playbackControl != null) {
				playbackControl.hideSetup();
			}

			// MTS uses the same audio stream dialog as audioDialogListener, after closing the
			// setup menu.
			Dialog dlg = createAudioDialog();
			if (dlg != null) {
				dlg.show();
			}
		}
	};

	// Opens the ACHS dialog.
	View.OnClickListener achsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			resetHideTimer();
			if (playbackControl != null) {
				playbackControl.hideSetup();
			}

			Dialog dlg = createAchsDialog();
			if (dlg != null) {
				dlg.show();
			}
		}
	};

	// Opens the subtitle dialog.
	View.OnClickListener subtitleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			resetHideTimer();
			if (playbackControl != null) {
				playbackControl.hideSetup();
			}

			Dialog dlg = createSubtitleDialog();
			if (dlg != null) {
				dlg.show();
			}
		}
	};

	// Opens the decoder dialog.
	View.OnClickListener decoderListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			resetHideTimer();
			if (playbackControl != null) {
				playbackControl.hideSetup();
			}

			Dialog dlg = createDecoderDialog();
			if (dlg != null) {
				dlg.show();
			}
		}
	};

	// Opens the battery dialog.
	View.OnClickListener batteryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			resetHideTimer();
			if (playbackControl != null) {
				playbackControl.hideSetup();
			}

			Dialog dlg = createBatteryDialog();
			if (dlg != null) {
				dlg.show();
			}
		}
	};

	/**
	 * Binds each channel row: the row at servicePosition gets the selected background, and a click
	 * switches to that row's channel.
	 */
	ChannelListAdapter.OnItemViewListener channelItemListener = new ChannelListAdapter.OnItemViewListener() {
		@Override
		public void onItemView(View view, final int index) {
			if (index == servicePosition) {
				view.setBackgroundResource(R.drawable.bg_ctrl_setup_s);
			} else {
				view.setBackgroundResource(R.drawable.bg_ctrl_list_item);
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetHideTimer();
					int targetPos = index;

					// An index outside the channel list falls back to the first channel; when the
					// list is null the click does nothing.
					ArrayList<AppUtils.ChannelInfo> channels = tunerManager.getChannels(LIST_TYPE_TV);
					if (channels != null) {
						if (index < 0 || index >= channels.size()) {
							targetPos = 0;
						}

						// A click on the channel already playing does nothing. Otherwise the
						// current service is stopped, the position and title updated, and play
						// starts 500 ms later through delayedPlay, which drops an earlier pending
						// play so quick clicks start only the last one.
						if (targetPos != servicePosition) {
							if ((playState == PLAY_STATE_SERVICE_PLAYING || playState == PLAY_STATE_SERVICE_STOPPED) && serviceCount > 0) {

								closeFile();
								servicePosition = targetPos;
								refreshChannelTitle();
								Log.d(TAG, "mCurrServicePos=" + servicePosition);
								delayedPlay(500);
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Every session callback is posted here, so all view updates and session commands triggered by
	 * callbacks run on the thread that created the activity.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case PMSG_OPEN_LIVE:
				// Removing pending copies before the check keeps at most one retry chain, which
				// repeats every 100 ms until surfaceChanged has set SURFACE_STATE_CHANGED.
				handler.removeMessages(PMSG_OPEN_LIVE);

				if (PlaybackActivity.this.surfaceState != SURFACE_STATE_CHANGED) {
					handler.sendEmptyMessageDelayed(PMSG_OPEN_LIVE, 100);
					break;
				}

				PlaybackActivity.this.startLive();
				break;

			case PMSG_FINISH_ACTIVITY:
				// End of file closes a file player; a live session ignores it.
				if (!PlaybackActivity.this.isLive) {
					PlaybackActivity.this.exitActivity();
				}
				break;

			case PMSG_OPEN_FILE:
				handler.removeMessages(PMSG_OPEN_FILE);
				if (PlaybackActivity.this.surfaceState != SURFACE_STATE_CHANGED) {
					handler.sendEmptyMessageDelayed(PMSG_OPEN_FILE, 100);
					break;
				}

				PlaybackActivity.this.openFile();
				break;

			case PMSG_PLAY_FILE: {
				// Unlike the open cases, play needs only a surface that exists, not one that has
				// reported its size.
				if (PlaybackActivity.this.surfaceState == SURFACE_STATE_DESTROYED) {
					Log.d(TAG, "cannot call doStartPlayFile() when surface deleted!");
					break;
				}
				Bundle data = msg.getData();
				// The flag comes from delayedPlay: false when the device uses a play delay, and
				// also false in the timeout restore so the bar stays hidden.
				if (data != null && data.getBoolean("ShowControlBar")) {
					showControlBar();
				}

				startPlayFile();
				break;
			}

			case PMSG_RESUME_PLAYING:
				PlaybackActivity.this.resumePlayback();
				break;

			case PMSG_UPDATE_SIGNAL: {
				String signalLevel = (String) msg.obj;
				if (playbackControl != null) {
					try {
						// Level 0 shows the no-signal tip and any other level hides it. The break
						// inside the try leaves the switch, skipping the hide call. A report that
						// is no number is logged and leaves the tip as it was.
						int level = Integer.parseInt(signalLevel);
						playbackControl.setSignalLevel(level);
						if (level == 0) {
							showNoSignalTip(true);
							break;
						}
						showNoSignalTip(false);
					} catch (Exception ex) {
						ex.printStackTrace();
						Log.e(TAG, "Ex Signal strengh: " + signalLevel);
					}
				}
				break;
			}

			case PMSG_LAYOUT_SURFACE:
				layoutSurface();
				break;

			case PMSG_UPDATE_TVC_SUBTITLE_BMP: {
				if (subtitleImage != null) {
					int nWidth = msg.arg1;
					int nHeight = msg.arg2;

					// A size change refits the subtitle area before the new pixels are drawn, so
					// the bitmap is scaled into the right place.
					if (videoWidth != nWidth || videoHeight != nHeight) {
						videoWidth = nWidth;
						videoHeight = nHeight;

						refreshSubtitleContainer();
					}

					int[] arrPixelsOfSubtitle = (int[]) msg.obj;
					// Null pixels or a zero width or height clear the subtitle. Otherwise the
					// array length must equal width times height, for example 720 by 576 needs
					// 414720 values; a mismatch draws nothing and the previous picture stays.
					if (arrPixelsOfSubtitle != null && nWidth != 0 && nHeight != 0) {

						Log.d(TAG, "TVC subtitle --> [width:" + nWidth + "],[height:" + nHeight + "]" + subtitnleCount++);
						if (arrPixelsOfSubtitle.length == (nWidth * nHeight)) {
							try {
								Bitmap bitmap = Bitmap.createBitmap(arrPixelsOfSubtitle, nWidth, nHeight, Bitmap.Config.ARGB_8888);
								if (bitmap != null) {
									subtitleImage.setImageBitmap(bitmap);
								}
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
						}
						break;
					}

					Log.d(TAG, "TVC subtitle is null");
					subtitleImage.setImageBitmap(null);
				}
				break;
			}

			case PMSG_CLEAR_TVC_SUBTITLE_BMP:
				Log.d(TAG, "PMSG_CLEAR_TVC_SUBTITLE 1");
				// Several clear requests in the queue collapse into this one.
				removeMessages(PMSG_CLEAR_TVC_SUBTITLE_BMP);
				if (subtitleImage != null) {
					subtitleImage.setImageBitmap(null);
				}
				break;

			case PMSG_UPDATE_TVC_SUBTITLE_TEXT: {
				String strSubtitle = (String) msg.obj;

				// The literal text "(null)" counts as no subtitle. When both braces occur, only
				// the text after the first '}' is shown, so "{s1}Hello" shows "Hello".
				if (strSubtitle != null && !strSubtitle.equals("(null)")) {
					String shownText = strSubtitle.contains("{") && strSubtitle.contains("}")
							? strSubtitle.substring(strSubtitle.indexOf('}') + 1, strSubtitle.length()) : strSubtitle;
					subtitleText.setText(shownText);
					break;
				}

				subtitleText.setText("");
				break;
			}

			case PMSG_REFRESH_VIDEO_INFO:
				if (ciplSession != null) {
					// Both the video info text and a source size from onVideoSourceChanged must be
					// present. Then the surface is shown, its buffer fixed to the source size, the
					// ratio read and a layout queued.
					String vi = ciplSession.getStringProperty("videoinfo");
					Log.i(TAG, "videoInfo: " + vi);
					if (vi != null && !vi.isEmpty() && sourceWidth != 0 && sourceHeight != 0) {
						// The info text is split into rows and cells on the delimiter character
						// passed here.
						DelimitedTable table = new DelimitedTable(vi, '\u001a');

						if (surfaceView != null) {
							surfaceView.setVisibility(View.VISIBLE);
						}

						Log.i(TAG, "mSurfaceHolder.setFixedSize:(" + sourceWidth + ", " + sourceHeight + ")");
						surfaceHolder.setFixedSize(sourceWidth, sourceHeight);

						if (table != null) {
							// Cell (5, 0) of the video info table is read as the source
							// width/height ratio used by layoutSurface. An unparsable value keeps
							// the previous ratio.
							String ratioText = table.getCell(5, 0);
							if (ratioText != null) {
								try {
									videoSourceRatio = Float.parseFloat(ratioText);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						}

						// Queued rather than called, so layoutSurface runs after this message has
						// finished with the surface size.
						handler.sendEmptyMessageDelayed(PMSG_LAYOUT_SURFACE, 0);
					}
				}
				break;

			case PMSG_SERVICE_INFO_UPDATED:
				if (ciplSession != null) {
					Log.i(TAG, "PMSG_SERVICE_INFO_UPDATED");
					// Stores the scan result under the tuner's scan file path, saves the new
					// service count, reloads the channel list, and schedules the title refresh 1 s
					// later, replacing any pending one.
					ciplSession.setSysCachePath(tunerManager.getScanFilePath());
					ciplSession.storeScan();

					serviceInfoUpdated = true;
					int count = ciplSession.getIntProperty("nservice");
					AppUtils.saveServiceCount(PlaybackActivity.this, count);
					serviceCount = count;

					if (channelAdapter != null) {
						ArrayList<AppUtils.ChannelInfo> channels = tunerManager.getChannels(LIST_TYPE_TV);
						channelAdapter.setChannels(channels);
						channelAdapter.notifyDataSetChanged();
					}

					if (handler.hasMessages(PMSG_UPDATE_CHANNEL_TITLE)) {
						handler.removeMessages(PMSG_UPDATE_CHANNEL_TITLE);
					}

					handler.sendEmptyMessageDelayed(PMSG_UPDATE_CHANNEL_TITLE, 1000);
				}
				break;

			case PMSG_UPDATE_CHANNEL_TITLE:
				Log.i(TAG, "PMSG_UPDATE_CHANNEL_TITLE");
				// Reloads the channel list before refreshing the title. A new ServiceInfoTask
				// starts only when none is pending; onServicesLoaded clears channelTitleTask so
				// the next update can start one.
				tunerManager.replaceChannels(tunerManager.getChannels(LIST_TYPE_TV));
				refreshChannelTitle();

				if (channelTitleTask == null) {
					channelTitleTask = new ServiceInfoTask(PlaybackActivity.this);
					channelTitleTask.setListener(PlaybackActivity.this);
					channelTitleTask.execute();
				}

				break;

			case PMSG_VIDEO_NOT_SUPPORTED:

				// A pending hide is cancelled so the message stays until the next successful play
				// clears it; the surface is hidden and the source closed.
				if (handler.hasMessages(PMSG_DELAY_HIDE_NOT_SUPPORTED)) {
					handler.removeMessages(PMSG_DELAY_HIDE_NOT_SUPPORTED);
				}

				if (PlaybackActivity.this.surfaceView != null) {
					PlaybackActivity.this.surfaceView.setVisibility(View.INVISIBLE);
				}

				Log.i(TAG, "PMSG_VIDEO_NOT_SUPPORTED!");
				if (notSupportedText != null) {
					notSupportedText.setText(R.string.str_not_supported);
					notSupportedText.setVisibility(View.VISIBLE);
				}

				PlaybackActivity.this.closeFile();
				break;

			case PMSG_DELAY_HIDE_NOT_SUPPORTED:
				removeMessages(PMSG_DELAY_HIDE_NOT_SUPPORTED);

				if (PlaybackActivity.this.notSupportedText != null) {
					PlaybackActivity.this.notSupportedText.setText("");
					PlaybackActivity.this.notSupportedText.setVisibility(View.GONE);
				}
				break;

			case PMSG_SAVE_RECORD_FILE:
				// A new record file has been created: the entry for the previous file is finished
				// and stored first, then a new entry starts with this path and the current time.
				if (ciplSession != null) {
					saveRecordedFile();

					String recordfilepassinfo = (String) msg.obj;
					recordingInfo = new AppUtils.RecordingInfo();
					recordingInfo.filePath = recordfilepassinfo;
					recordingInfo.startTime = System.currentTimeMillis();

					// The title is cell 0 of the present program row, or cell 1 of the service row
					// when no program row exists; otherwise it stays unset.
					DelimitedTable tableResult = ciplSession.showItem("programpresent " + getCurrentServiceId());
					if (tableResult != null && tableResult.getRowCount() != 0) {
						recordingInfo.title = tableResult.getCell(0, 0);
					} else {
						DelimitedTable serviceResult = ciplSession.showItem("service " + getCurrentServiceId());
						if (serviceResult != null && serviceResult.getRowCount() != 0) {
							recordingInfo.title = serviceResult.getCell(0, 1);
						}
					}

					// Requests a bitmap snapshot; recordListener.onSnapshotSaved attaches its path
					// to the new entry.
					ciplSession.snapshot("bmp", tunerManager.getSnapshotPath(true));

					Log.i(TAG, "create new recordingfile and send cmd snapshot");
				}
				break;

			case PMSG_STOP_RECORD:
				// Acts only while a service plays and a recording runs. The listener is detached
				// first so no further record callbacks arrive for this recording.
				if (ciplSession != null && playState == PLAY_STATE_SERVICE_PLAYING) {
					String path = tunerManager.getRecordPath(false);
					CiplContainer.SessionItem session = ciplContainer.getSession(CiplContainer.mDefSessionStr);
					if (isRecording) {
						if (session != null) {
							session.setRecordListener(null);
						}
						stopRecording();
						isRecording = false;
						playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_record);
						String saveText = AppUtils.getString(PlaybackActivity.this, R.string.str_save_record_file_to);
						Bundle data = msg.getData();
						if (data != null) {
							int type = data.getInt("nType");
							// Out of disk space: the toast names the record path only when the
							// callback reported a non-empty path, and only then is the entry
							// saved.
							if (type == REC_STOP_NODISKSPACE) {
								Log.i(TAG, "record stopped by sdk(REC_STOP_NODISKSPACE)");
								String stoppedPath = data.getString("path");
								String text = AppUtils.getString(PlaybackActivity.this, R.string.str_nofreespace);
								if (stoppedPath != null && !stoppedPath.equals("")) {
									text = text + "\r\n" + saveText + "\r\n" + path;
									saveRecordedFile();
								}
								showToast(text);
								break;
							}
							// File limit reached: the toast always names the record path and the
							// entry is saved.
							if (type == REC_STOP_OUTOFFILELMT) {
								Log.i(TAG, "record stopped by sdk(REC_STOP_OUTOFFILELMT)");
								String text = AppUtils.getString(PlaybackActivity.this, R.string.str_outoffilelmt) + "\r\n" + saveText
										+ "\r\n" + tunerManager.getRecordPath(false);
								showToast(text);
								saveRecordedFile();
							}
						}
					}
				}
				break;

			case PMSG_SUBTITLE_CHANGED:
				if (ciplSession != null) {
					Log.i(TAG, "PMSG_SUBTITLE_CHANGED");

					DelimitedTable tableResult = ciplSession.showItem("subtitle");
					int subcount;
					if (tableResult != null) {
						subcount = tableResult.getRowCount();
					} else {
						subcount = 0;
					}

					if (tableResult != null) {
						Log.i(TAG, "sb: " + tableResult.getLine(0));
					}

					if (subcount > 0) {
						// The saved subtitle choice wins over the session's current one. It is
						// clamped to the track count, so a saved 3 with 2 tracks gives 1. A saved
						// -1, which disableSubtitle stores, turns subtitles off.
						int csubtitle = AppUtils.getLastSubtitle(PlaybackActivity.this);
						if (csubtitle >= subcount) {
							csubtitle = subcount - 1;
						}

						Integer si = ciplSession.getIntProperty("csubtitle");
						if (si != null) {
							Log.i(TAG, "get csubtitle:" + si);

							if (si.intValue() != csubtitle) {
								si = csubtitle;
							}

							if (si.intValue() < 0) {
								disableSubtitle();
								break;
							}
							enableSubtitle(si.intValue());
						}
					}
				}
				break;

			case PMSG_SHOW_PARENTAL:
				// The password dialog is built only while none is open. OK compares the typed text
				// with the stored password: a match clears the age and content filters and marks
				// the block lifted until resumePlayback applies the filter again; a mismatch posts
				// PMSG_SHOW_WRONG_PARENTAL.
				if (parentalDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(PlaybackActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
					builder.setTitle(R.string.osd_parental_ctrl_blocked);

					final View passwordView = getLayoutInflater().inflate(R.layout.unblock_parental_ctrl, null);
					builder.setView(passwordView).setPositiveButton(R.string.str_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg, int which) {
									String password = ParentalSettings.getInstance().getPassword(PlaybackActivity.this);

									if (((EditText) passwordView.findViewById(R.id.editTextInputPassword)).getText().toString().compareTo(password) == 0) {
										ciplSession.setIntProperty("parentalage", 0);
										ciplSession.setProperty("parentalcontent", "none");

										ParentalSettings.getInstance().setUnblocked(PlaybackActivity.this, true);

										handler.sendEmptyMessage(PMSG_DISMISS_PARENTAL);
									} else {
										handler.sendEmptyMessage(PMSG_SHOW_WRONG_PARENTAL);
									}
								}
							});
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
									&& event.getAction() == KeyEvent.ACTION_DOWN) {
							}
							return false;
						}
					});

					parentalDialog = builder.create();
					parentalDialog.show();
				}
				break;

			case PMSG_DISMISS_PARENTAL:
				if (parentalDialog != null) {
					parentalDialog.dismiss();
				}

				// Cleared so the next PMSG_SHOW_PARENTAL builds a new dialog.
				parentalDialog = null;
				break;

			case PMSG_INIT_FAILED:
				// The failure is reported only when the device enables the toast; playback setup
				// in onInitialEnd goes on regardless.
				if (DeviceConfig.isInitErrorToastEnabled()) {
					Toast.makeText(PlaybackActivity.this,
							AppUtils.getString(PlaybackActivity.this, R.string.str_tuner_device_init_failed),
							Toast.LENGTH_LONG).show();
				}
				break;

			case PMSG_SIGNAL_INFO: {
				// The text is split on "||": the first part, with ';' turned into line breaks,
				// goes to the signal status line, and the second part fills DVB fields of the info
				// panel. "Lock;Level 3||x" shows "Lock" and "Level 3" on two lines and passes "x"
				// on.
				String[] toks = ((String) msg.obj).split("\\|\\|");
				if (toks.length > 0) {
					String signalDesc = toks[0].replace(';', '\n');
					showSignalError(signalDesc);
				}
				if (toks.length > 1) {
					updateDvbInfo(toks[1]);
				}
				break;
			}

			case PMSG_PROCESS_TIMEOUT:
				// Stops the live session and queues a replay 100 ms later without showing the
				// control bar.
				if (ciplSession != null && isLive) {
					Log.i(TAG, "[Process Timeout]Session Stop");
					ciplSession.stop();

					Log.i(TAG, "[Process Timeout]Restore Service");
					Message serviceMessage = new Message();
					serviceMessage.what = PMSG_PLAY_FILE;
					Bundle serviceBundle = new Bundle();
					serviceBundle.clear();
					serviceBundle.putBoolean("ShowControlBar", false);
					serviceMessage.setData(serviceBundle);
					handler.sendMessageDelayed(serviceMessage, 100);
				}
				break;

			case PMSG_APPLY_PLAYDELAY_BLCK: {
				// Sent when the configured delay queued by startPlayFile has run out.
				Intent intent = new Intent("com.soldalio.exitapp");
				PlaybackActivity.this.sendBroadcast(intent);
				break;
			}

			case PMSG_REFRESH_SURFACEVIEW_LAYOUT:
				// Shrinks by one pixel and grows back on the next call, so the view changes size
				// and is laid out again. A surface at (0,0,1920,1080) becomes (1,1,1919,1079) and
				// then returns.
				if (layoutToggle) {
					surfaceLayoutParams.leftMargin++;
					surfaceLayoutParams.topMargin++;
					surfaceLayoutParams.width--;
					surfaceLayoutParams.height--;
				} else {
					surfaceLayoutParams.leftMargin--;
					surfaceLayoutParams.topMargin--;
					surfaceLayoutParams.width++;
					surfaceLayoutParams.height++;
				}
				layoutToggle = !layoutToggle;
				Log.i(TAG, "mSurfaceView.setLayoutParams(l,t,w,h) = (" + surfaceLayoutParams.leftMargin
						+ "," + surfaceLayoutParams.topMargin + "," + surfaceLayoutParams.width
						+ "," + surfaceLayoutParams.height + ")");
				surfaceView.setLayoutParams(surfaceLayoutParams);
				break;

			case PMSG_SEEK:
				// A saved file position is applied once and then reset to -1, so a later play does
				// not seek again.
				if (seekPosition > 0) {
					ciplSession.setIntProperty("position", seekPosition);
					seekPosition = -1;
				}
				break;

			case PMSG_SHOW_WRONG_PARENTAL:
				// Shows the wrong password notice; cancelling it posts PMSG_SHOW_PARENTAL, which
				// builds a fresh password dialog because parentalDialog is null here.
				if (parentalDialog != null) {
					parentalDialog.dismiss();
				}
				showParentalDialog();
				parentalDialog = null;

				break;

			case PMSG_BATTERY_CHANGED:
				// Drops queued battery updates so only this one is shown.
				removeMessages(PMSG_BATTERY_CHANGED);
				if (playbackControl != null) {
					ProgressValue value = (ProgressValue) msg.obj;
					playbackControl.onBatteryChanged(value, msg.arg1);
				}
				break;

			case PMSG_ENABLE_PLAY:
				// startPlayFile disables the play button for live services; the first video or
				// audio frame enables it again.
				if (playbackControl != null) {
					playbackControl.setPlayEnabled(true);
				}
				break;

			case PMSG_REQUEST_AUDIOFOCUS:
				requestAudioFocus();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Open parental password dialog, or null when none is showing.
	 */
	AlertDialog parentalDialog = null;

	/**
	 * Running count used only in the subtitle log line.
	 */
	int subtitnleCount = 0;

	/**
	 * Starts a ServiceInfoTask unless one is pending, in the same way as the
	 * PMSG_UPDATE_CHANNEL_TITLE case.
	 */
	private Runnable serviceInfoRunnable = new Runnable() {

		@Override
		public void run() {
			if (channelTitleTask == null) {
				channelTitleTask = new ServiceInfoTask(PlaybackActivity.this);
				channelTitleTask.setListener(PlaybackActivity.this);
				channelTitleTask.execute();
			}
		}
	};

	/**
	 * Source video size from onVideoSourceChanged, used for setFixedSize; startPlayFile resets
	 * both to 0.
	 */
	int sourceWidth = 0;
	int sourceHeight = 0;

	/**
	 * Values written to the session's "audiomode" property, in the same order as the ACHS dialog
	 * items, so a dialog index maps straight to a name.
	 */
	String[] mAudioChannelNames = new String[]{"Stereo", "Left", "Right"};

	/**
	 * File position to restore after a decoder change; -1 means none.
	 */
	private int seekPosition = -1;

	/**
	 * Entry of the recording in progress. saveRecordedFile stores it and sets it to null.
	 */
	AppUtils.RecordingInfo recordingInfo = null;

	/**
	 * Attached by toggleRecord when recording starts and detached when it stops; each callback
	 * posts to the handler so the work happens on its thread.
	 */
	CiplContainer.SessionItem.RecordListener recordListener = new CiplContainer.SessionItem.RecordListener() {

		@Override
		public void onOutOfFileLimit() {
			Message reocordingMessage = new Message();
			reocordingMessage.what = PMSG_STOP_RECORD;
			Bundle bundle = new Bundle();
			bundle.clear();
			bundle.putInt("nType", REC_STOP_OUTOFFILELMT);
			bundle.putString("path", "");
			reocordingMessage.setData(bundle);
			if (handler != null) {
				handler.sendMessageDelayed(reocordingMessage, 0);
			}
		}

		@Override
		public void onNewFileCreated(String filename) {
			if (handler != null) {
				Message reocordingMessage = new Message();
				reocordingMessage.what = PMSG_SAVE_RECORD_FILE;
				reocordingMessage.obj = filename;
				handler.sendMessage(reocordingMessage);
			}
		}

		@Override
		public void onFileFinished() {
		}

		@Override
		public void onSnapshotSaved(String path) {
			// Only a .bmp path is kept, and only while an entry with a file path exists.
			if (path != null && recordingInfo != null && recordingInfo.filePath != null
					&& path.contains(".bmp")) {
				recordingInfo.thumbnailPath = path;
			}
		}

		@Override
		public void onNoDiskSpace(String path) {
			Message reocordingMessage = new Message();
			reocordingMessage.what = PMSG_STOP_RECORD;
			reocordingMessage.obj = path;
			Bundle bundle = new Bundle();
			bundle.clear();
			bundle.putInt("nType", REC_STOP_NODISKSPACE);
			bundle.putString("path", path);
			reocordingMessage.setData(bundle);
			if (handler != null) {
				handler.sendMessageDelayed(reocordingMessage, 0);
			}
		}
	};

	private Toast toast = null;

	/**
	 * Screen-on and resume-from-background broadcasts are ignored. Screen-off and enter-background
	 * pause and show the play popup, unless background play is enabled or the activity is in the
	 * foreground. Battery broadcasts update the host battery level, and a music stop or pause
	 * command pauses only when background play is enabled and the activity is not in the
	 * foreground.
	 */
	BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "[PlaybackActivity] receive action:" + action + " context:" + context);
			if (!action.equals(Intent.ACTION_SCREEN_ON)
					&& !action.equals("com.soldalio.resumefrombackground")) {
				if (!action.equals(Intent.ACTION_SCREEN_OFF)
						&& !action.equals("com.soldalio.enterbackground")) {
					if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
						int level = intent.getIntExtra("level", 0);
						int scale = intent.getIntExtra("scale", 100);
						// Level scaled to a percentage, for example level 45 with scale 50 gives
						// 90.
						int battery = level * 100 / scale;
						updateBattery(battery);
						Log.i(TAG, "level: " + level + ", scale: " + scale + ", battery: " + battery + "%");
					} else if (action.equals("com.android.music.musicservicecommand")) {
						String command = intent.getStringExtra("command");
						if (command != null && (command.equals("stop") || command.equals("pause"))
								&& DeviceConfig.isBackgroundPlayEnabled() && !isResumed) {
							pausePlayback();
						}
					}
				} else if (!DeviceConfig.isBackgroundPlayEnabled() && !isResumed) {
					pausePlayback();
					showPlayButtonPopup();
				}
			}
		}
	};

	private void requestAudioFocus() {
		AudioManager mAudioMan = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		// A refused request is retried every 500 ms through PMSG_REQUEST_AUDIOFOCUS until it is
		// granted.
		int result = mAudioMan.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// retry later when the focus request failed
		if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			handler.sendEmptyMessageDelayed(PMSG_REQUEST_AUDIOFOCUS, 500);
		}
	}

	private void abandonAudioFocus() {
		AudioManager mAudioMan = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		mAudioMan.abandonAudioFocus(audioFocusListener);
	}

	/**
	 * Stops a playing live service (also pausing the live tuner) or pauses a playing file, saves
	 * the previous state in pauseState and gives up audio focus. pauseState.paused ends true on
	 * every path, so a later resumePlayback runs even when nothing was stopped.
	 */
	private void pausePlayback() {
		// Clears the previous pause so savedPlayState describes only this one; it defaults to
		// PLAY_STATE_STOPPED.
		pauseState.reset();

		if (isLive) {
			if (ciplSession != null && playState != -1) {
				Log.d(TAG, "mPlayState=" + playState);

				pauseState.savedPlayState = playState;

				if (PLAY_STATE_SERVICE_PLAYING == playState) {
					// stop recording
					if (isRecording) {
						// A running recording is stopped and saved before the session stops.
						this.toggleRecord();
					}

					if (!isPausedByUser) {
						ciplSession.stop();

						Log.i(TAG, "mCiplSession.stop");

						ciplContainer.pauseLivingTuner("PlaybackActivity-responseOnPause");

						playState = PLAY_STATE_SERVICE_STOPPED;

						// change button state
						playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_record);

						pauseState.paused = true;
					}
				}
			}
		} else {

			// A stopped file has nothing to pause; a paused one keeps its state and only
			// savedPlayState is recorded.
			if (ciplSession != null && playState != PLAY_STATE_STOPPED) {
				pauseState.savedPlayState = playState;

				// playing
				if (playState == PLAY_STATE_PLAYING && !isPausedByUser) {
					this.ciplSession.pause();

					playState = PLAY_STATE_PAUSED;

					// change button state
					playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_play);

					pauseState.paused = true;
				}
			}
		}

		abandonAudioFocus();

		pauseState.paused = true;
	}

	/**
	 * Runs only after a pause and waits in 100 ms steps for a surface with a known size. Live mode
	 * selects the current service again and plays it; if either step fails it returns with
	 * pauseState.paused still true, so a later resume tries again.
	 */
	private void resumePlayback() {
		if (pauseState.paused && ciplSession != null) {

			handler.removeMessages(PMSG_RESUME_PLAYING);

			if (this.surfaceState != SURFACE_STATE_CHANGED) {
				handler.sendEmptyMessageDelayed(PMSG_RESUME_PLAYING, 100);
				return;
			}

			requestAudioFocus();

			if (isLive) {
				if (ciplSession != null) {
					CiplResult hr = ciplSession.select("service", getCurrentServiceId());
					if (hr.isFailure()) {
						return;
					}

					Log.d(TAG, "+++++++++++++resume play start!");
					hr = ciplSession.play();
					if (hr.isFailure()) {
						return;
					}

					playState = PLAY_STATE_SERVICE_PLAYING;
					playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_record);
				}

			} else if (ciplSession != null && playState == PLAY_STATE_PAUSED
					&& pauseState.savedPlayState == PLAY_STATE_PLAYING) {
				// Only a file that this pause stopped plays on; one the user paused or that ended
				// stays as it is.
				ciplSession.resume();

				playState = PLAY_STATE_PLAYING;

				playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_pause);
			}

			// A lifted parental block lasts only until this resume; the content filter is applied
			// again and the flag cleared.
			if (ParentalSettings.getInstance().isUnblocked(this) && ciplSession != null) {
				ParentalSettings.getInstance().applyContentFilter(this, ciplSession);
				ParentalSettings.getInstance().setUnblocked(this, false);
			}

			// Reached only when resuming went through, so onResume will not queue another resume.
			pauseState.paused = false;

			showControlBar();
		}
	}

	/**
	 * Must run after setContentView and createSession: it registers the surface callbacks, which
	 * use ciplSession as soon as the surface exists.
	 */
	private void initViews() {
		notSupportedText = (TextView) findViewById(R.id.video_not_support);

		recordingFlag = (ImageView) findViewById(R.id.living_recording_flag);

		subtitleContainer = findViewById(R.id.subtitle_container);
		subtitleImage = (ImageView) findViewById(R.id.subtitle_tvc);

		radioImage = (ImageView) findViewById(com.google.android.gms.R.id.radio);

		subtitleText = (TextView) findViewById(R.id.subtitle_mpl);

		surfaceView = (SurfaceView) findViewById(R.id.surface_view);
		recordTimeText = (TextView) findViewById(R.id.rec_time_display);

		// status bar
		signalStatusContainer = (RelativeLayout) findViewById(R.id.signal_status_container);
		signalStatusText = (TextView) findViewById(R.id.signal_status_text);

		noSignalContainer = (RelativeLayout) findViewById(R.id.no_signal_container);
		dtvSignalText = (TextView) findViewById(R.id.dtv_signal);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Keeps the screen on while the surface is shown.
		surfaceHolder.setKeepScreenOn(true);
		surfaceHolder.setSizeFromLayout();

		this.gestureDetector = new GestureDetector(gestureListener);

		// From here on playState leaves -1, which pausePlayback uses to tell that views exist.
		this.playState = PLAY_STATE_STOPPED;

		// Hidden until startPlayFile finds a radio service.
		this.radioImage.setVisibility(View.GONE);

		this.initControlBar();
	}

	/**
	 * Wires the control bar buttons; a setup item whose feature the device config turns off gets
	 * no listener and does nothing.
	 */
	private void initControlBar() {
		playbackControl = new PlaybackControl(this, this.isLive);

		// return button of control bar
		playbackControl.setViewClickListener(R.id.btn_tc_return, exitClickListener);

		// channel number
		playbackControl.setChannelText("", "");

		// aspect ratio
		playbackControl.setViewClickListener(R.id.btn_tc_disp, aspectClickListener);
		// Same rule: ASPECT_STRETCH shows the stretch icon, anything else the letterbox one.
		if (getAspectRatioMode() == ASPECT_STRETCH) {
			playbackControl.setViewBackground(R.id.btn_tc_disp, R.drawable.btn_disp_stretch);
		} else {
			playbackControl.setViewBackground(R.id.btn_tc_disp, R.drawable.btn_disp_lettbox);
		}

		// channel information
		playbackControl.setViewClickListener(R.id.btn_tc_chan_info, channelInfoListener);

		// play and record
		if (AppUtils.shouldShowAd() && isLive) {
			playbackControl.setViewClickListener(R.id.btn_tc_rec_play_pause, null);
		} else {
			playbackControl.setViewClickListener(R.id.btn_tc_rec_play_pause, playPauseListener);
		}

		// settings
		if (!DeviceConfig.isMtsDisabled()) {
			playbackControl.setViewClickListener(R.id.text_ctrl_setup_mts, mtsListener);
		}

		if (CiplContainer.getTunerType() == TUNER_TYPE_CT) {
			playbackControl.setViewClickListener(R.id.text_ctrl_setup_achs, achsListener);
		}

		if (DeviceConfig.isSubtitleEnabled()) {
			playbackControl.setViewClickListener(R.id.text_ctrl_setup_subtitle, subtitleListener);
		}

		if (DeviceConfig.isDecoderSelectable()) {
			playbackControl.setViewClickListener(R.id.text_ctrl_setup_hw_decoder, decoderListener);
		}

		if (this.isLive && DeviceConfig.isBatterySelectable()) {
			playbackControl.setViewClickListener(R.id.text_ctrl_setup_battery, batteryListener);
		}

		// In live mode the channel list is filled from the tuner and the hide timer is held while
		// a finger is on it, restarting when the finger lifts.
		if (this.isLive) {
			channelAdapter = new ChannelListAdapter(this, R.layout.channel_list_item, 2);
			channelAdapter.setChannels(tunerManager.getChannels(LIST_TYPE_TV));
			channelAdapter.setItemListener(channelItemListener);

			this.channelList = (ListView) playbackControl.findView(R.id.list_ctrl_channels);
			this.channelList.setAdapter(channelAdapter);

			this.channelList.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN &&
							playbackControl != null) {
						playbackControl.cancelHideTimer();
					}
					if (event.getActionMasked() == MotionEvent.ACTION_MOVE &&
							playbackControl != null) {
						playbackControl.cancelHideTimer();
					}
					if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						resetHideTimer();
					}

					return false;
				}
			});
		}
	}

	/**
	 * Opens the file, or in scan file mode the device with argument "2", and leaves the button
	 * showing play. Returns -1 when the session or path is missing or the open fails; an exception
	 * during the open is logged and the method still returns 0.
	 */
	private int openFile() {
		int ret = -1;

		this.playbackControl.setTimeEnabled(true);

		Log.d(TAG, "OpenFile");
		if (ciplManager == null || ciplSession == null
				|| filePath == null) {
			return ret;
		}

		this.sourceType = 0;
		String ext = AppUtils.getFileExtension(this.filePath);
		if (ext != null
				&& (ext.equalsIgnoreCase(".trp") || ext.equalsIgnoreCase(".ts") || ext.equalsIgnoreCase(".mp4"))) {
			this.sourceType = 1;
		}

		if (playbackControl != null) {
			playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_play);
			playState = PLAY_STATE_STOPPED;
		}

		// The path is wrapped in double quotes, as the startscan command in onInitialEnd also
		// does.
		String uri = "\"" + filePath + "\"";
		Log.d(TAG, "doOpenMultiFile File path is : " + uri);

		try {
			CiplResult hr;

			if (!DeviceConfig.isScanFileMode()) {
				hr = ciplSession.open("file", uri);
				if (hr.isFailure()) {
					Log.e(TAG, "failed to open file, hr: " + hr);
					return ret;
				}
			} else {
				hr = ciplSession.open("device", "2");
				if (hr.isFailure()) {
					Log.e(TAG, "Cannot openSource: " + hr.getLabel() + ", source : device");
					return ret;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ret = 0;

		return ret;
	}

	/**
	 * Live setup reads the service count, marks the service stopped and queues PMSG_PLAY_FILE
	 * after 100 ms through delayedPlay.
	 */
	private int startLive() {
		// Returns -1 only when there is no session.
		int ret = -1;

		this.playbackControl.setTimeEnabled(true);

		Log.d(TAG, "doStartLivint!");

		if (ciplManager == null || ciplSession == null) {
			return ret;
		}

		sourceType = 2; //live Tv

		serviceCount = ciplSession.getIntProperty("nservice");

		if (playbackControl != null) {
			playState = PLAY_STATE_SERVICE_STOPPED;
		}
		if (handler != null) {
			delayedPlay(100);
		}

		ret = 0;

		return ret;
	}

	/**
	 * Runs the play sequence: select the service, request focus, arm the play delay, set the codec
	 * mode, reset video sizes, apply the parental filter, reset the info panel, apply the saved
	 * audio mode and close a password dialog, then play. Only a successful play updates the
	 * buttons, title, encryption hint and radio display; a failed play returns -1 and changes
	 * nothing.
	 */
	private int startPlayFile() {
		int ret = -1;
		Log.d(TAG, "doStartPlayFile");
		if (this.channelAdapter != null) {
			this.channelAdapter.notifyDataSetInvalidated();
		}

		if (ciplSession == null || ciplManager == null) {
			return ret;
		}

		CiplResult hr;

		if (this.sourceType == 2) {
			// Hiding and showing again makes the surface visible even after
			// PMSG_VIDEO_NOT_SUPPORTED hid it.
			surfaceView.setVisibility(View.INVISIBLE);
			surfaceView.setVisibility(View.VISIBLE);
			if (this.serviceInfoUpdated) {
				this.serviceInfoUpdated = false;
			}

			this.serviceCount = ciplSession.getIntProperty("nservice");

			Log.d(TAG, "PlayListener mServiceCnt = " + serviceCount);
		}

		this.openTime = SystemClock.uptimeMillis();

		// Live services and .trp/.ts/.mp4 files select a service; a failed select returns -1
		// before anything else changes.
		if (this.sourceType != 0) {
			int id = getCurrentServiceId();

			hr = ciplSession.select("service", id);
			if (hr.isFailure()) {
				Log.i(TAG, "Failed to select service: " + id);
				return ret;
			}
			Log.i(TAG, "Success to select service: " + id);
		}

		//request audio focus
		requestAudioFocus();

		if (DeviceConfig.isPlayDelayEnabled()) {
			DeviceConfig.PlayDelayInfo dinfo = DeviceConfig.getPlayDelayInfo();
			if (dinfo != null) {
				int playDelay = dinfo.delay;
				// After the configured delay in milliseconds the exit broadcast is sent.
				this.handler.sendEmptyMessageDelayed(PMSG_APPLY_PLAYDELAY_BLCK, playDelay);
			}
		}

		int tunerCodecMode = tunerManager.getVideoCodecMode(this);
		ciplSession.setIntProperty("videocodecmode", tunerCodecMode);
		Log.i(TAG, "set video codec mode to " + tunerCodecMode + " (HW2 == 2)");

		// Zero sizes and ratio keep the previous stream from shaping the new layout; layoutSurface
		// does nothing until new video info arrives.
		videoWidth = 0;
		videoHeight = 0;
		sourceWidth = 0;
		sourceHeight = 0;
		this.videoSourceRatio = 0;

		ParentalSettings.getInstance().applyContentFilter(this, ciplSession);

		if (this.epgPanel != null) {
			this.epgPanel.resetFields();
		}

		ensureAudioMode();

		if (this.parentalDialog != null) {
			this.parentalDialog.dismiss();
		}
		this.parentalDialog = null;

		hr = ciplSession.play();
		if (hr.isFailure()) {
			Log.d(TAG, "doStartPlayFile error!");
		} else {
			Log.d(TAG, "start play!");

			if (this.isLive) {
				this.playState = PLAY_STATE_SERVICE_PLAYING;

				playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_record);
				this.saveLastService();
				refreshChannelTitle();

				// Stays disabled until the first video or audio frame posts PMSG_ENABLE_PLAY.
				playbackControl.setPlayEnabled(false);
			} else {
				this.playState = PLAY_STATE_PLAYING;

				playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_pause);

				// Shows the name after the last '/', so "/sdcard/movies/a.ts" shows "a.ts"; a path
				// without '/' shows whole.
				String displayString = filePath.substring(filePath.lastIndexOf("/") + 1);
				playbackControl.setChannelText((displayString == null) ? filePath : displayString, "");

				// A position saved by the decoder dialog is restored 200 ms after play starts.
				if (seekPosition > 0) {
					this.handler.sendEmptyMessageDelayed(PMSG_SEEK, 200);
				}
			}

			if (this.notSupportedText != null) {
				if (handler.hasMessages(PMSG_DELAY_HIDE_NOT_SUPPORTED)) {
					handler.removeMessages(PMSG_DELAY_HIDE_NOT_SUPPORTED);
				}

				notSupportedText.setText("");
				notSupportedText.setVisibility(View.GONE);
			}

			// prompt when the service is encrypted
			DelimitedTable service = ciplSession.showItem("service " + this.getCurrentServiceId());

			if (this.isLive && service != null) {
				// Cell 6 holds the scrambling state. Anything but "Free" (any case) or "Free to
				// Air", or no cell, shows the encrypted notice 100 ms later and hides it 10 s
				// after that.
				String scramble = service.getCell(0, 6);
				if (scramble == null || !(scramble.equalsIgnoreCase("Free") || scramble.equals("Free to Air"))) {

					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (notSupportedText != null) {
								notSupportedText.setText(R.string.str_encrypted_channel);
								notSupportedText.setVisibility(View.VISIBLE);
							}
							handler.sendEmptyMessageDelayed(PMSG_DELAY_HIDE_NOT_SUPPORTED, 10000);
						}
					}, 100);
				}
			}

			if (service != null) {
				// Cell 5 holds the service type; radio services get a black surface with the radio
				// image over it, others a clear background.
				String type = service.getCell(0, 5);
				Log.d(TAG, "service type:" + type);
				if (("Digital Radio".equals(type)) || ("Analog Radio".equals(type))) {
					surfaceView.setBackgroundColor(Color.parseColor("#ff000000"));
					this.radioImage.setVisibility(View.VISIBLE);
				} else {
					this.radioImage.setVisibility(View.INVISIBLE);
					surfaceView.setBackgroundResource(0);
				}
			}

			if (AppUtils.shouldShowAd()) { // show interstitial ad in free version
				this.interstitialPlayCount++;
				// For example the third successful play after the last interstitial shows the next
				// one.
				if (this.interstitialPlayCount == 3) {
					AdManager admgr = AdManager.getInstance(this);
					admgr.showInterstitial();

					this.interstitialPlayCount = 0;
				}
			}

			ret = 0;
		}

		return ret;
	}

	/**
	 * Stops playback before anything else: a running recording is saved first, a file is stopped
	 * and closed, and a live service is only stopped so another service can be selected on the
	 * same session. Returns -1 without a session, after the progress display has already been
	 * reset.
	 */
	private int closeFile() {
		int ret = 0;

		this.playbackControl.resetProgress();
		this.playbackControl.setTimeEnabled(false);

		Log.d(TAG, "doCloseFile!");
		if (this.ciplManager == null || ciplSession == null) {
			return ret = -1;
		}

		if (this.isRecording) {
			this.toggleRecord();
		}

		if (!this.isLive) {
			this.ciplSession.stop();
			Log.i(TAG, "+++++++++++++++++++++++++closedSource1");
			ciplSession.close();
			Log.i(TAG, "+++++++++++++++++++++++++closedSource2");
			playState = PLAY_STATE_STOPPED;
			playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_play);
		} else {
			Log.i(TAG, "+++++++++++++++++++++++++stop1");
			this.ciplSession.stop();
			Log.i(TAG, "+++++++++++++++++++++++++stop2");
			playState = PLAY_STATE_SERVICE_STOPPED;
			playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_record);
		}

		if (handler != null) {
			// Drops a pending signal update so it cannot change the no-signal tip after the stop.
			handler.removeMessages(PMSG_UPDATE_SIGNAL);
		}

		if (this.subtitleText != null)
			this.subtitleText.setText("");

		if (this.subtitleImage != null)
			this.subtitleImage.setImageBitmap(null);

		this.abandonAudioFocus();

		return ret;
	}

	/**
	 * Runs once: closes playback, detaches the session listeners, drops every queued handler
	 * message so none runs on a closed session, hides the controls and destroys the record
	 * session.
	 */
	private void releaseSession() {

		if (!this.isClosed) {
			this.closeFile();

			// Release callBacks
			if (this.ciplContainer != null) {
				CiplContainer.SessionItem session;
				if (this.isLive) {
					session = this.ciplContainer.getSession(CiplContainer.mDefSessionStr);
				} else {
					session = this.ciplContainer.getSession(CiplContainer.mSessionStr_Ex1);
				}

				if (session != null) {
					session.setPlaybackListener(null);
					session.setSubtitleListener(null);
					session.setSubtitleDisplayListener(null);
					session.setProgramUpdateListener(null);
					session.setParentalListener(null);
					session.setScanListener(null);
				}
			}

			if (this.handler != null) {
				for (int i = 1; i <= PMSG_REQUEST_AUDIOFOCUS; i++) {
					if (this.handler.hasMessages(i)) {
						this.handler.removeMessages(i);
					}
				}
			}

			this.hideControlBar();

			if (this.ciplContainer != null) {
				this.ciplContainer.destoryRecordSession();
			}

			this.isClosed = true;
		}
	}

	private void stopEpgPanel() {
		if (epgPanel != null && epgPanel.isShowing()) {
			epgPanel.dismiss();
		}
	}

	/**
	 * Fills the info panel from the service row (name in cell 1, source in cell 4, video and audio
	 * IDs in cells 8 and 9 with their prefixes removed) and from the present and following program
	 * rows (cells 1 to 3).
	 */
	private void updateEpgInfo() {
		if (epgPanel == null) {
			return;
		}

		ArrayList<AppUtils.ChannelInfo> channels = tunerManager.getChannels(LIST_TYPE_TV);
		if (channels == null || channels.size() <= 0 || channels.get(servicePosition) == null) {
			return;
		}

		int id = getCurrentServiceId();
		String cmd = "service " + id;
		DelimitedTable serviceResult = ciplSession.showItem(cmd);
		String fieldText = serviceResult.getCell(0, 1);
		epgPanel.setServiceName(fieldText);

		String source = serviceResult.getCell(0, 4);

		fieldText = serviceResult.getCell(0, 8);
		if (fieldText != null) {
			String text = fieldText.replace("VPID:", "");
			epgPanel.setFieldText(ServiceInfoPopup.InfoField.VPID, text);
		}

		fieldText = serviceResult.getCell(0, 9);
		if (fieldText != null) {
			String text = fieldText.replace("APID:", "");
			epgPanel.setFieldText(ServiceInfoPopup.InfoField.APID, text);
		}

		ServiceInfoPopup.EventInfo eventInfo = new ServiceInfoPopup.EventInfo();
		cmd = "programpresent " + this.getCurrentServiceId();
		DelimitedTable tableResult = ciplSession.showItem(cmd);
		if (tableResult != null) {
			eventInfo.description = tableResult.getCell(0, 1);
			eventInfo.startTime = tableResult.getCell(0, 2);
			eventInfo.endTime = tableResult.getCell(0, 3);
			epgPanel.setCurrentEvent(eventInfo);
		}

		cmd = "programfollow " + this.getCurrentServiceId();
		tableResult = ciplSession.showItem(cmd);
		if (tableResult != null) {
			eventInfo.description = tableResult.getCell(0, 1);
			eventInfo.startTime = tableResult.getCell(0, 2);
			eventInfo.endTime = tableResult.getCell(0, 3);
			epgPanel.setNextEvent(eventInfo);
		}

		if (source != null && !source.isEmpty()) {
			// The source is split on '/': part 2 is the frequency, part 3 the band and part 6 the
			// program number. "a/b/474000KHz/c" gives frequency "474000KHz", and the channel
			// number comes from 474000 times 1000.
			String[] toks = source.split("/");
			int count = toks.length;

			if (count >= 3) {
				String frequency = toks[2];
				epgPanel.setFieldText(ServiceInfoPopup.InfoField.FREQUENCY, frequency);

				try {
					// A frequency that is no number after removing "KHz" leaves the channel number
					// field unchanged.
					int nCHNo = ChannelNumberUtil.frequencyToChannel(Integer.valueOf(frequency.replace("KHz", "")) * 1000);

					String strChNo = "CH-" + String.valueOf(nCHNo);
					epgPanel.setFieldText(ServiceInfoPopup.InfoField.CH_NO, strChNo);
				} catch (NumberFormatException e) {
				}
			}

			if (count >= 4) {
				String band = toks[3];
				epgPanel.setFieldText(ServiceInfoPopup.InfoField.BAND, band);
			}

			if (count >= 7) {
				// Only the low 16 bits are shown, so 65537 shows as 1.
				String sid = String.valueOf(Integer.valueOf(toks[6]) & 0x0000ffff);
				epgPanel.setFieldText(ServiceInfoPopup.InfoField.PROGRAM_NO, sid);
			}
		}
	}

	/**
	 * Shows the panel only while a service plays. The control bar is hidden first; only DVB-T and
	 * DVB-C tuners fill and show the panel, so for other tuner types the call only hides the bar.
	 */
	private void showEpgPanel() {
		if (ciplSession == null) {
			return;
		}

		if (playState != PLAY_STATE_SERVICE_PLAYING) {
			return;
		}

		this.hideControlBar();

		if (epgPanel == null) {
			epgPanel = new ServiceInfoPopup(this);
		}

		if (CiplContainer.getTunerType() == TUNER_TYPE_DVBT ||
				CiplContainer.getTunerType() == TUNER_TYPE_DVBC) {
			updateEpgInfo();
			epgPanel.show();
		}
	}

	/**
	 * Wrong password notice; cancelling it, also by touching outside, posts PMSG_SHOW_PARENTAL to
	 * ask again.
	 */
	private void showParentalDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);

		builder.setMessage(R.string.tips_parental_psw_incor);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				handler.sendEmptyMessage(PMSG_SHOW_PARENTAL);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();
	}

	/**
	 * Returns null without a session. Lists cell 0 of each "audio" row, or a single "no MTS" entry
	 * when there is no table, checks the "caudio" index, and selects the tapped stream by index
	 * before closing; OK only closes.
	 */
	private Dialog createAudioDialog() {

		Dialog dlg = null;
		if (ciplSession == null) {
			dlg = null;
		} else {
			String[] audios = null;
			int currAudioType = 0;

			DelimitedTable audioTable = ciplSession.showItem("audio");
			if (audioTable == null) {
				audios = new String[] { AppUtils.getString(this,
						R.string.str_no_mts) };
			} else {
				int audioCount = audioTable.getRowCount();
				audios = new String[audioCount];

				for (int i = 0; i < audioCount; ++i) {
					audios[i] = audioTable.getCell(i, 0);

					Log.i(TAG, "Audio Stream: " + i + ". " + audios[i]);
				}

				// A null "caudio" keeps the first item checked.
				if (ciplSession.getIntProperty("caudio") != null) {
					currAudioType = ciplSession.getIntProperty("caudio");

					Log.i(TAG, "Current selected audio stream index is "
							+ currAudioType);
				}

			}

			String title = AppUtils.getString(this, R.string.str_mts);
			String positiveText = AppUtils.getString(this, R.string.str_ok);

			dlg = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setTitle(title)
					.setSingleChoiceItems(audios, currAudioType,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ciplSession.select("audio",
											whichButton);
									dialog.dismiss();
								}
							})
					.setPositiveButton(positiveText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}

		return dlg;
	}

	/**
	 * Returns null without a session. The items follow mAudioChannelNames order; the current mode
	 * from resolveAudioMode is matched without case, and an unknown mode checks the first item. A
	 * choice is applied to the session and saved as the last mode.
	 */
	private Dialog createAchsDialog() {
		Dialog dlg = null;

		if (ciplSession == null) {
			dlg = null;
		} else {
			String[] audios = null;
			int currAudioType = 0;

			String dual = AppUtils.getString(this, R.string.str_achs_dual);//Stereo
			String left = AppUtils.getString(this, R.string.str_achs_main);//Left
			String right = AppUtils.getString(this, R.string.str_achs_sub);//Right
			audios = new String[] { dual, left, right };

			String title = AppUtils.getString(this, R.string.str_achs);
			String positiveText = AppUtils.getString(this, R.string.str_ok);

			String strCurChannel = resolveAudioMode();
			if (strCurChannel != null) {
				for (int i = 0; i < mAudioChannelNames.length; ++i) {
					if (mAudioChannelNames[i].equalsIgnoreCase(strCurChannel)) {
						currAudioType = i;
						break;
					}
				}
				Log.i(TAG, "Current selected audio channel is "
						+ strCurChannel);
			}

			dlg = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
			.setTitle(title)
			.setSingleChoiceItems(audios, currAudioType,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int whichButton) {
					ciplSession.setProperty("audiomode", mAudioChannelNames[whichButton]);
					AppUtils.saveLastAudioMode(PlaybackActivity.this, mAudioChannelNames[whichButton]);

					dialog.dismiss();
				}
			})
			.setPositiveButton(positiveText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
		}

		return dlg;
	}

	/**
	 * Returns null without a session. Item 0 is Off and track i is item i+1. Opening the dialog
	 * also applies the choice: with a saved track 1 and 3 tracks, track 1 is enabled and item 2
	 * checked. A saved index at or above the count keeps the session's "csubtitle"; a negative
	 * result turns subtitles off and checks Off.
	 */
	private Dialog createSubtitleDialog() {
		Dialog dlg = null;
		if (ciplSession == null) {
			dlg = null;
		} else {
			String[] items = null;
			int checkedIndex = 0;

			String offText = AppUtils.getString(this, R.string.str_off);

			DelimitedTable subtitleTable = ciplSession.showItem("subtitle");
			if (subtitleTable == null) {
				items = new String[] { offText };
			} else {

				int count = subtitleTable.getRowCount();
				items = new String[count + 1];

				items[0] = offText;
				for (int i = 0; i < count; ++i) {
					items[i + 1] = subtitleTable.getCell(i, 0);
					Log.i(TAG, "found subtitle:" + i + "   " + items[i + 1]);
				}
				int state = ciplSession.getIntProperty("csubtitle");
				int lastSubtitle = AppUtils.getLastSubtitle(this);

				if (lastSubtitle < count) {
					Log.i(TAG, "get csubtitle:" + state);
					if (state != lastSubtitle) {
						state = lastSubtitle;
					}
				}

				if (state < 0) {
					this.disableSubtitle();
				} else {
					this.enableSubtitle(state);
				}

				checkedIndex = state >= 0 ? state + 1 : 0;
			}

			String title = AppUtils.getString(this, R.string.str_pb_subtitle);
			String positiveText = AppUtils.getString(this, R.string.str_ok);

			dlg = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setTitle(title)
					.setSingleChoiceItems(items, checkedIndex,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (whichButton == 0) {
										disableSubtitle();
									} else {
										enableSubtitle(whichButton - 1);
									}
									dialog.dismiss();
								}
							})
					.setPositiveButton(positiveText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}

		return dlg;
	}

	/**
	 * Returns null without a session. The first item stands for mode 0 and the second for HW2, and
	 * the current mode decides which one is checked.
	 */
	private Dialog createDecoderDialog() {
		Dialog dlg = null;
		if (ciplSession == null) {
			dlg = null;
		} else {
			String[] items = null;
			int checkedIndex = 0;

			String positiveText = AppUtils.getString(this, R.string.str_ok);
			String title = AppUtils.getString(this, R.string.str_pb_preferred_decoder);

			String swDecoder = AppUtils.getString(this, R.string.str_pb_sw_decoder);
			String hwDecoder = AppUtils.getString(this, R.string.str_pb_hw_decoder);

			items = new String[] { swDecoder, hwDecoder };

			checkedIndex = tunerManager.getVideoCodecMode(this)
					== HW2 ? 1 : 0;

			dlg = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setTitle(title)
					.setSingleChoiceItems(items, checkedIndex,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									int hw2Value = whichButton == 1 ? HW2 : 0;

									// Picking the current mode does nothing and leaves the dialog
									// open. On a change, playback stops (recording first), a
									// file's position is kept for PMSG_SEEK, the mode is stored,
									// and play restarts through delayedPlay.
									if (tunerManager.getVideoCodecMode(
											PlaybackActivity.this) != hw2Value) {
										if (playState == PLAY_STATE_SERVICE_PLAYING) {

											if (isRecording) {
												toggleRecord();
											}

											ciplSession.stop();

											playState = PLAY_STATE_SERVICE_STOPPED;
										} else if (playState == PLAY_STATE_PLAYING
												|| playState == PLAY_STATE_PAUSED) {
											seekPosition = ciplSession.getIntProperty("position");

											ciplSession.stop();

											playState = PLAY_STATE_STOPPED;
										}

										ciplSession.setIntProperty("videocodecmode", hw2Value);
										Log.i(TAG, "set video codec mode to " + hw2Value + " (HW2 == 2)");

										tunerManager.setVideoCodecMode(PlaybackActivity.this,
												hw2Value);

										surfaceView.setVisibility(View.INVISIBLE);
										surfaceView.setVisibility(View.VISIBLE);

										delayedPlay(0);
										dialog.dismiss();
									}
								}
							})
					.setPositiveButton(positiveText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}

		return dlg;
	}

	/**
	 * Returns null without a session. The chosen index plus one is stored as the battery state, so
	 * host is 1 and tuner is 2. Picking the current state does nothing and leaves the dialog open.
	 */
	private Dialog createBatteryDialog() {
		Dialog dlg = null;
		if (ciplSession == null) {
			dlg = null;
		} else {
			String[] items = null;
			int checkedIndex = 0;

			String positiveText = AppUtils.getString(this, R.string.str_ok);
			String title = AppUtils.getString(this, R.string.str_pb_preferred_Battery);

			String hostBatt = AppUtils.getString(this, R.string.str_pb_host_battery);
			String tunerBatt = AppUtils.getString(this, R.string.str_pb_tuner_battery);

			items = new String[] { hostBatt, tunerBatt };
			checkedIndex = BATTERY_STATE_TVC == tunerManager
					.getBatteryState(this) ? 1 : 0;

			dlg = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setTitle(title)
					.setSingleChoiceItems(items, checkedIndex,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

									if (tunerManager.getBatteryState(PlaybackActivity.this) != whichButton + 1) {
										tunerManager.setBatteryState(PlaybackActivity.this, whichButton + 1);

										if (playbackControl != null) {
											playbackControl.updateBatteryVisibility(tunerManager.getBatteryState(PlaybackActivity.this));
										}

										dialog.dismiss();
									}
								}
							})
					.setPositiveButton(positiveText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}

		return dlg;
	}

	/**
	 * Deselects the subtitle track, turns output off, clears the picture and queued bitmaps, and
	 * saves -1 so PMSG_SUBTITLE_CHANGED keeps subtitles off.
	 */
	private void disableSubtitle() {
		this.ciplSession.select("subtitle", -1);
		this.ciplSession.setIntProperty("subtitle", 0);

		this.subtitleImage.setImageBitmap(null);

		if (handler.hasMessages(PMSG_UPDATE_TVC_SUBTITLE_BMP)) {
			handler.removeMessages(PMSG_UPDATE_TVC_SUBTITLE_BMP);
		}

		AppUtils.saveLastSubtitle(this, -1);

		Log.i(TAG, "Disable Subtitle ...");
	}

	private int getAspectRatioMode() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference defaults to ASPECT_STRETCH.
		return sp.getInt("aspect_ratio_mode", ASPECT_STRETCH);
	}

	/**
	 * Sizes the SurfaceView in the visible window for the current aspect mode and source ratio,
	 * then refits the subtitle area. With ads shown, the banner height is taken off, or 200 while
	 * the banner has no height yet. STRETCH on 1920 by 1080 with ratio 1.333: 1920 is above 1440,
	 * so the surface is 1440 by 1080 with left margin 240. CROP with the same values is 1920 by
	 * 1440 with top margin -180, cutting top and bottom. ORIGINAL fills the whole area.
	 */
	private void layoutSurface() {
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int screenWidth = rect.width();
		int screenHeight = rect.height();

		int bannerHeight = findViewById(R.id.adViewFullBanner).getHeight();
		if (AppUtils.shouldShowAd()) {
			screenHeight = rect.height() - (bannerHeight == 0 ? 200 : bannerHeight);
		}

		Log.i(TAG, "screen: (" + screenWidth + ", " + screenHeight + ")");
		Log.i(TAG, "banner: (" + findViewById(R.id.adViewFullBanner).getWidth() + ", " + findViewById(R.id.adViewFullBanner).getHeight() + ")");

		float sratio = this.videoSourceRatio; // source width / height
		Log.e(TAG, "mVideoSrcRatio is " + this.videoSourceRatio);
		if (sratio <= 0) {
			return;
		}

		try {
			int aspectMode = getAspectRatioMode();
			if (aspectMode == ASPECT_ORIGINAL) {
				// Set screen size, no scale and crop need.

				surfaceLayoutParams.leftMargin = 0;
				surfaceLayoutParams.topMargin = 0;
				surfaceLayoutParams.width = screenWidth;
				surfaceLayoutParams.height = screenHeight;

			} else if (aspectMode == ASPECT_STRETCH) {
				// Keep the video proportion.
				if (screenWidth > (int) (screenHeight * sratio)) {
					// fit height
					surfaceLayoutParams.topMargin = 0;
					surfaceLayoutParams.height = screenHeight;
					surfaceLayoutParams.width = (int) (surfaceLayoutParams.height * sratio);
					surfaceLayoutParams.leftMargin = (screenWidth - surfaceLayoutParams.width) / 2;
				} else {
					// fit width
					surfaceLayoutParams.leftMargin = 0;
					surfaceLayoutParams.width = screenWidth;
					surfaceLayoutParams.height = (int) (surfaceLayoutParams.width / sratio);
					surfaceLayoutParams.topMargin = (screenHeight - surfaceLayoutParams.height) / 2;
				}

			} else if (aspectMode == ASPECT_CROP) {
				// Crop the proportion.
				if (screenWidth > (int) (screenHeight * sratio)) {
					// Cut T B
					surfaceLayoutParams.leftMargin = 0;
					surfaceLayoutParams.width = screenWidth;
					surfaceLayoutParams.height = (int) (surfaceLayoutParams.width / sratio);
					surfaceLayoutParams.topMargin = (screenHeight - surfaceLayoutParams.height) / 2;
					surfaceLayoutParams.bottomMargin = (screenHeight - surfaceLayoutParams.height) / 2;

				} else {
					// Cut L R
					surfaceLayoutParams.topMargin = 0;
					surfaceLayoutParams.height = screenHeight;
					surfaceLayoutParams.width = (int) (surfaceLayoutParams.height * sratio);
					surfaceLayoutParams.leftMargin = (screenWidth - surfaceLayoutParams.width) / 2;
					surfaceLayoutParams.rightMargin = (screenWidth - surfaceLayoutParams.width) / 2;
				}
			} else {
				surfaceLayoutParams.leftMargin = 0;
				surfaceLayoutParams.topMargin = 0;
				surfaceLayoutParams.width = screenWidth;
				surfaceLayoutParams.height = screenHeight;
			}

			Log.i(TAG, "[layoutSurfaceOfHor] lm,tm,w,h:" + surfaceLayoutParams.leftMargin
					+ "," + surfaceLayoutParams.topMargin
					+ "," + surfaceLayoutParams.width
					+ "," + surfaceLayoutParams.height);
			Log.i(TAG, "rm = " + surfaceLayoutParams.rightMargin + ", bm = " + surfaceLayoutParams.bottomMargin);

			Log.i(TAG, "[layoutSurfaceOfHor] --- mSurfaceView: " + surfaceView);

			this.surfaceView.setLayoutParams(surfaceLayoutParams);
			// A fresh layout resets the nudge direction, so the next
			// PMSG_REFRESH_SURFACEVIEW_LAYOUT shrinks first.
			this.layoutToggle = true;

			this.refreshSubtitleContainer();

		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}

	/**
	 * Fits the subtitle area to the subtitle bitmap scaled into the surface by the smaller zoom,
	 * centred and aligned to the surface bottom. For a 1440 by 1080 surface and a 720 by 576
	 * bitmap, zoom X is 2.0 and zoom Y 1.875, so height is 1080, width 720 times 1080 / 576 = 1350
	 * and the left margin 45. It returns without change until both sizes are known and the surface
	 * is shown.
	 */
	private void refreshSubtitleContainer() {
		if (surfaceView == null) {
			return;
		}

		if (!surfaceView.isShown()) {
			return;
		}

		RelativeLayout.LayoutParams paramsSurfaceView = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
		if (paramsSurfaceView.width == 0 || paramsSurfaceView.height == 0
				|| this.videoWidth == 0 || this.videoHeight == 0) {

			return;
		}

		int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();

		RelativeLayout viewContainer = (RelativeLayout) findViewById(R.id.surface_container);

		View v = subtitleContainer;
		if (v != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

			// adjust subtitle position
			params.leftMargin = paramsSurfaceView.leftMargin;
			params.width = paramsSurfaceView.width;
			if (paramsSurfaceView.width > screenWidth) {
				params.width = screenWidth;
				params.leftMargin = 0;
				params.rightMargin = 0;
			}

			Log.i(TAG, "paramsSurfaceView(w, h): (" + paramsSurfaceView.width + ", " + paramsSurfaceView.height + ")");

			double dZoomX = ((double) paramsSurfaceView.width / this.videoWidth);
			double dZoomY = ((double) paramsSurfaceView.height / this.videoHeight);
			boolean bUseX = (dZoomX < dZoomY);
			Log.i(TAG, "dZoomX: " + dZoomX + ", dZoomY: " + dZoomY + ",  bUseX: " + bUseX);

			if (bUseX) {
				// fit width
				params.height = this.videoHeight * paramsSurfaceView.width / this.videoWidth;
				params.width = paramsSurfaceView.width;
			} else {
				// fit height
				params.height = paramsSurfaceView.height;
				params.width = this.videoWidth * paramsSurfaceView.height / this.videoHeight;
			}

			params.leftMargin = (paramsSurfaceView.width - params.width) / 2;
			params.rightMargin = params.leftMargin;

			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.surface_view);
			// A surface taller than the screen also aligns the subtitles to the bottom of the
			// parent.
			if (paramsSurfaceView.height > screenHeight) {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}

			Log.i(TAG, "[refreshSubtitleContainer] lm,tm,w,h:" + params.leftMargin
					+ "," + params.topMargin
					+ "," + params.width
					+ "," + params.height);
			Log.i(TAG, "rm = " + params.rightMargin + ", bm = " + params.bottomMargin);

			viewContainer.updateViewLayout(v, params);
		}
	}

	/**
	 * Stores the current entry with its elapsed duration in the tuner list and the database, using
	 * 1.6 as aspect ratio while none is known. The entry is cleared in finally even when storing
	 * fails, so a second call does nothing.
	 */
	private void saveRecordedFile() {

		try {
			if (this.recordingInfo != null) {
				long time = System.currentTimeMillis() - recordingInfo.startTime;

				this.recordingInfo.duration = AppUtils.formatDuration(String.valueOf(time));

				this.tunerManager.addRecording(recordingInfo);

				float aspectRatio = this.videoSourceRatio <= 0 ? 1.6F : this.videoSourceRatio;
				AppUtils.saveRecordingToDb(tunerManager.getDatabase(), this.recordingInfo, aspectRatio);

				Log.i(TAG, "SaveRecedFileToDB------->" + Thread.currentThread().getName() + "---->" + this.recordingInfo.filePath);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			this.recordingInfo = null;
		}
	}

	/**
	 * Stops a running recording, or checks storage and starts one. Start needs mounted external
	 * storage and at least 2048 available by getAvailableSpace with argument 1; file limit and
	 * space are 2048 for mp4 recording and 4096 otherwise. Returns -1 only without a session or a
	 * playing service; a refused or failed start still returns 0.
	 */
	private int toggleRecord() {
		int ret = 0;

		if (this.ciplSession == null || playState != PLAY_STATE_SERVICE_PLAYING) {
			ret = -1;
			return ret;
		}

		String path = tunerManager.getRecordPath(false);
		CiplContainer.SessionItem session = this.ciplContainer.getSession(CiplContainer.mDefSessionStr);
		if (isRecording) {
			if (session != null) {
				session.setRecordListener(null);
			}

			this.stopRecording();

			// A failed stop of the record target clears isRecording without saving the entry or
			// changing the button.
			CiplResult hr = ciplSession.stopTarget("record");
			if (!hr.isFailure()) {
				Log.e(TAG, "stop record OK");

				isRecording = false;
				playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_record);

				this.showToast(AppUtils.getString(this, R.string.str_save_record_file_to) + "\r\n" + path);
				saveRecordedFile();
			} else {
				isRecording = false;
			}

		} else {

			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				this.showLongToast(AppUtils.getString(this, R.string.str_sdcard_notready));
				return ret;
			} else if (CommonFunctions.getAvailableSpace(path, 1) < 2048L) {
				this.showLongToast(AppUtils.getString(this, R.string.str_nofreespace));
				return ret;
			}

			if (session != null) {
				session.setRecordListener(recordListener);
			}

			if (DeviceConfig.isMp4Recording()) {
				ciplSession.setIntProperty("recordfilelimit", 2048);
				ciplSession.setIntProperty("recordspace", 2048);
			} else {
				ciplSession.setIntProperty("recordfilelimit", 4096);
				ciplSession.setIntProperty("recordspace", 4096);
			}

			if (DeviceConfig.isMp4Recording()) {
				ciplSession.setProperty("recordformat", "mp4");
			}

			Log.d(TAG, "recordspace: " + ciplSession.getIntProperty("recordspace"));

			CiplResult hr = ciplSession.start("record", tunerManager.getRecordPath(true));

			// Recording counts as started only when the result is CiplResult.CI_SOK itself; any
			// other result detaches the listener again.
			if (CiplResult.CI_SOK == hr) {
				isRecording = true;
				playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_record_stop);
				this.showLongToast(AppUtils.getString(this, R.string.str_start_recording));
				this.startRecording();

			} else {
				this.showLongToast(AppUtils.getString(this, R.string.str_record_fail));
				if (session != null) {
					session.setRecordListener(null);
				}
			}
		}

		return ret;
	}

	/**
	 * Replaces any pending PMSG_PLAY_FILE, so quick channel changes start only the last one: two
	 * swipes 200 ms apart with 500 ms delay start one play, 500 ms after the second.
	 */
	private void delayedPlay(int delay) {
		if (handler.hasMessages(PMSG_PLAY_FILE)) {
			this.handler.removeMessages(PMSG_PLAY_FILE);
		}

		resetHideTimer();

		Message msg = new Message();
		msg.what = PMSG_PLAY_FILE;

		Bundle bundle = new Bundle();
		bundle.clear();

		if (DeviceConfig.isPlayDelayEnabled()) {
			bundle.putBoolean("ShowControlBar", false);
		} else {
			bundle.putBoolean("ShowControlBar", true);
		}

		msg.setData(bundle);

		handler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Shows the blinking record flag and a timer starting at 00:00:00, starts the timer thread and
	 * disables the pop menu until stopRecording.
	 */
	private void startRecording() {
		if (recordingFlag != null) {
			recordingFlag.setVisibility(View.VISIBLE);
			recordingFlag.setBackgroundResource(R.anim.living_record_coruscate);
			AnimationDrawable background = (AnimationDrawable) recordingFlag.getBackground();
			if (background != null && !background.isRunning()) {
				background.start();

				Log.d(TAG, "start signal animation");
			}
		}

		if (recordTimeText != null) {
			recordTimeString = "00:00:00";
			recordTimeText.setText(recordTimeString);
			recordTimeText.setVisibility(View.VISIBLE);
		}

		recordStartDate = new Date();

		if (recordThread == null) {
			recordThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "enter thread");
					try {
						SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

						while (isRecording) {

							Date current = new Date();
							Calendar calendar = Calendar.getInstance();
							calendar.clear();

							// Elapsed milliseconds are added to a cleared Calendar and formatted
							// as HH:mm:ss, so 3725000 ms shows 01:02:05. The text is posted to the
							// handler because only its thread may touch the view.
							calendar.add(Calendar.MILLISECOND, (int) (current.getTime() - recordStartDate.getTime()));
							recordTimeString = format.format(calendar.getTime());

							Thread.sleep(100);

							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									recordTimeText.setText(recordTimeString);
								}
							}, 0);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}

		recordThread.start();
		playbackControl.setPopMenuEnabled(false);
	}

	/**
	 * Stops the flag animation, hides the timer and enables the pop menu. Interrupting the thread
	 * ends its sleep; the loop also ends once isRecording is false.
	 */
	private void stopRecording() {
		if (recordingFlag != null) {
			if (recordingFlag.getBackground() instanceof AnimationDrawable) {
				AnimationDrawable background = (AnimationDrawable) recordingFlag.getBackground();
				if (background != null && background.isRunning()) {
					background.stop();
					Log.d(TAG, "stop signal animation");
				}
			}
			recordingFlag.setBackgroundDrawable(null);
			recordingFlag.setVisibility(View.GONE);
		}

		if (recordThread != null) {
			recordThread.interrupt();
			recordThread = null;
		}

		if (recordTimeText != null) {
			recordTimeString = "00:00:00";
			recordTimeText.setText(recordTimeString);
			recordTimeText.setVisibility(View.GONE);
		}

		playbackControl.setPopMenuEnabled(true);
	}

	private int getCurrentServiceId() {
		// File playback always uses service id 0.
		return this.isLive ? tunerManager.getServiceId(servicePosition) : 0;
	}

	/**
	 * In LCN mode an LCN of "0" or "00.00" shows the name alone, and others show "lcn.  name";
	 * otherwise the position plus one is used, so position 4 shows "5.  name". A position past the
	 * list end blanks the title.
	 */
	private void refreshChannelTitle() {
		ArrayList<AppUtils.ChannelInfo> channels = tunerManager.getChannels(LIST_TYPE_TV);
		if (channels == null) {
			return;
		}

		String channelTitle = "";
		AppUtils.ChannelInfo info = null;
		if (servicePosition < channels.size()) {
			info = channels.get(servicePosition);

			// channel number and title
			if (CiplContainer.useLcnToDisplay()) {
				if (info.lcn.equalsIgnoreCase("0") || info.lcn.equalsIgnoreCase("00.00")) {
					channelTitle = info.name;
				} else {
					channelTitle = info.lcn + ".  " + info.name;
				}
			} else {
				channelTitle = ((servicePosition + 1) + ".  " + info.name);
			}

			// program information
			String programInfo = this.getProgramInfo();
			this.playbackControl.setChannelText(channelTitle, programInfo);
		} else {
			playbackControl.setChannelText("", "");
		}
	}

	/**
	 * Builds "start - end name" from the present program row: cells 2 and 3 give characters 11
	 * through 18 of each time string and cell 0 the name. No session, no table, no rows or too
	 * short a time string give "".
	 */
	private String getProgramInfo() {
		String ret = null;

		if (ciplSession == null) {
			ret = new String("");
			return ret;
		}

		String cmd = "programpresent " + this.getCurrentServiceId();

		DelimitedTable tableResult = ciplSession.showItem(cmd);
		if (tableResult == null) {
			ret = new String("");
			return ret;
		}

		int row = tableResult.getRowCount();
		if (row > 0) {
			try {
				String progName = tableResult.getCell(0, 0);
				String startTime = tableResult.getCell(0, 2);
				String endTime = tableResult.getCell(0, 3);

				ret = startTime.substring(11, 19) + " - " + endTime.substring(11, 19) + " " + progName;
			} catch (Exception e) {}
		}

		if (ret == null) {
			ret = new String("");
		}

		return ret;
	}

	private void saveLastService() {
		if (this.isLive && tunerManager != null) {
			tunerManager.setCurrentService(getCurrentServiceId());
		}
	}

	/**
	 * A volume key unmutes; when the bar is showing, its volume view is refreshed 200 ms later so
	 * it reflects the key.
	 */
	private void showControlBarOnVolume() {
		if (playbackControl != null) {
			playbackControl.setMute(false, true);

			if (playbackControl.isPopupShowing()) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						playbackControl.updateVolumeView();
					}
				}, 200);
			}
		}
	}

	/**
	 * The volume view is refreshed 200 ms after showing, so the bar shows the current volume.
	 */
	private void showControlBar() {
		if (playbackControl != null && !playbackControl.isPopupShowing()) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					playbackControl.updateVolumeView();
				}
			}, 200);
			playbackControl.showControlBar();
		}
	}

	private void hideControlBar() {
		if (playbackControl != null && playbackControl.isPopupShowing()) {
			playbackControl.hideControls();
		}
	}

	private void resetHideTimer() {
		if (playbackControl != null) {
			playbackControl.resetHideTimer();
		}
	}

	/**
	 * Full-screen popup with a play button, built once. A tap anywhere or on the button queues a
	 * resume when a pause is pending and closes the popup. While it shows, onPause and onResume
	 * skip pausing and resuming and onInitialEnd does not start playback.
	 */
	private void showPlayButtonPopup() {
		hideControlBar();

		if (this.popupWindow == null) {
			this.popupLayout = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.playback_playbtn_popup, null);
			this.popupWindow = new PopupWindow(this.popupLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			this.popupWindow.setFocusable(false);

			// playing button
			Button btnPlayPause = (Button) this.popupLayout.findViewById(R.id.btn_tc_rec_play_pause);
			btnPlayPause.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (pauseState.paused) {
						handler.sendEmptyMessageDelayed(PMSG_RESUME_PLAYING, 100);
					}

					dismissPopup();
				}
			});

			this.popupLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (pauseState.paused) {
						handler.sendEmptyMessageDelayed(PMSG_RESUME_PLAYING, 100);
					}

					dismissPopup();

					return gestureDetector.onTouchEvent(event);
				}
			});
		}
		this.popupWindow.showAtLocation(this.popupLayout, 0, 0, 0);
		this.popupWindow.update();
	}

	private void dismissPopup() {
		if (this.popupWindow != null) {
			this.popupWindow.dismiss();
		}
	}

	/**
	 * Releases the session before finishing, so onDestroy finds isClosed set and does nothing more
	 * there.
	 */
	private void exitActivity() {
		this.releaseSession();

		Log.i(TAG, "exitActivity");

		this.finish();
	}

	/**
	 * The saved last mode wins over the session's: with "Stereo" in the session and "Left" saved,
	 * "Left" is applied and returned. When the session has no mode, its null is returned and
	 * nothing is applied.
	 */
	private String resolveAudioMode() {
		String modeName = ciplSession.getStringProperty("audiomode");
		if (modeName != null) {
			String lastMode = AppUtils.getLastAudioMode(this);
			if (lastMode != null && !lastMode.equalsIgnoreCase(modeName)) {
				ciplSession.setProperty("audiomode", lastMode);

				return lastMode;
			}
		}

		return modeName;
	}

	/**
	 * Applies the saved audio mode before play; the result is not needed.
	 */
	private void ensureAudioMode() {
		resolveAudioMode();
	}

	/**
	 * Turns subtitle output on, selects the track, clears the old picture and saves the index for
	 * PMSG_SUBTITLE_CHANGED and the subtitle dialog.
	 */
	private void enableSubtitle(int index) {
		this.ciplSession.setIntProperty("subtitle", 1);
		this.ciplSession.select("subtitle", index);
		this.subtitleImage.setImageBitmap(null);

		AppUtils.saveLastSubtitle(this, index);

		Log.i(TAG, "enable subtitle:" + index);
	}

	/**
	 * commit writes at once, so getAspectRatioMode in the following layoutSurface reads the new
	 * value.
	 */
	private void saveAspectRatio(int aspectRatio) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt("aspect_ratio_mode", aspectRatio);
			edit.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Host battery level from the system broadcast, tagged with state 1.
	 */
	private void updateBattery(int batteryValue) {
		if (playbackControl != null) {
			ProgressValue value = new ProgressValue();
			value.setValue(batteryValue);
			playbackControl.onBatteryChanged(value, 1);
		}
	}

	/**
	 * Fills DVB parameter fields only while the info panel shows. The text is split on ';' and
	 * each key is looked up with AppUtils.findValue; a missing key leaves its field unchanged.
	 */
	private void updateDvbInfo(String vi) {
		if (epgPanel != null && epgPanel.isShowing()) {
			String[] toks = vi.split(";");
			int count = toks.length;
			if (count > 0) {
				String rot = AppUtils.findValue(toks, "ROT");
				if (rot != null) {
					epgPanel.setFieldText(ServiceInfoPopup.InfoField.ROTATION, rot);
				}

				String FEC = AppUtils.findValue(toks, "FEC");
				if (FEC != null) {
					epgPanel.setFieldText(ServiceInfoPopup.InfoField.FEC, FEC);
				}

				String Constellation = AppUtils.findValue(toks, "Constellation");
				if (Constellation != null) {
					epgPanel.setFieldText(ServiceInfoPopup.InfoField.CONSTELLATION, Constellation);
				}

				String CR = AppUtils.findValue(toks, "CR");
				if (CR != null) {
					epgPanel.setFieldText(ServiceInfoPopup.InfoField.CODE_RATE, CR);
				}

				String GI = AppUtils.findValue(toks, "GI");
				if (GI != null) {
					epgPanel.setFieldText(ServiceInfoPopup.InfoField.GUARD_INTERVAL, GI);
				}

				String MPLP = AppUtils.findValue(toks, "MPLP");
				if (MPLP != null) {
					epgPanel.setFieldText(ServiceInfoPopup.InfoField.MPLP, MPLP);
				}

				String SPLP = AppUtils.findValue(toks, "SPLP");
				if (SPLP != null) {
					epgPanel.setFieldText(ServiceInfoPopup.InfoField.SPLP, SPLP);
				}

				String FFT = AppUtils.findValue(toks, "FFT");
				if (FFT != null) {
					epgPanel.setFieldText(ServiceInfoPopup.InfoField.FFT, FFT);
				}

				String PP = AppUtils.findValue(toks, "PP");
				if (PP != null) {
					epgPanel.setFieldText(ServiceInfoPopup.InfoField.PP, PP);
				}

				String Quality = AppUtils.findValue(toks, "Quality");
				if (Quality != null) {
					epgPanel.setFieldText(ServiceInfoPopup.InfoField.QUALITY, Quality);
				}
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen.
	 */
	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		}

		toast.setDuration(Toast.LENGTH_LONG);
		toast.setText(text);
		toast.show();
	}

	/**
	 * Null text is ignored; shares the Toast of showToast, shown with the short duration.
	 */
	private void showLongToast(String text) {
		if (text != null) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
			}

			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Live mode uses the container's shared session and its default item; file mode creates a
	 * record session and uses the Ex1 item. This activity receives every session callback from the
	 * item; the subtitle output format matches the ARGB_8888 bitmaps built in
	 * PMSG_UPDATE_TVC_SUBTITLE_BMP.
	 */
	private void createSession() {

		CiplContainer.SessionItem session;
		if (this.isLive) {
			this.ciplSession = this.ciplContainer.getCiplSession();
			session = this.ciplContainer.getSession(CiplContainer.mDefSessionStr);
		} else {
			this.ciplSession = this.ciplContainer.createRecordSession();
			session = this.ciplContainer.getSession(CiplContainer.mSessionStr_Ex1);
		}

		if (this.ciplSession != null) {
			this.ciplSession.setProperty("subtitleoutput", "argb8888");

			this.ciplSession.setIntProperty("videocodecmode", tunerManager.getVideoCodecMode(this));
			Log.i(TAG, "set video codec mode to " + tunerManager.getVideoCodecMode(this) + " (HW2 == 2)");

			if (session != null) {
				session.setPlaybackListener(this);
				session.setSubtitleListener(this);
				session.setSubtitleDisplayListener(this);
				session.setProgramUpdateListener(this);
				session.setCaptionListener(this);
				session.setParentalListener(this);
				session.setScanListener(this);
			}
		}
	}

	/**
	 * Program updates arriving within 1 s collapse into one title refresh.
	 */
	@Override
	public void onProgramUpdate() {
		if (this.isLive) {
			if (handler.hasMessages(PMSG_UPDATE_CHANNEL_TITLE)) {
				handler.removeMessages(PMSG_UPDATE_CHANNEL_TITLE);
			}

			handler.sendEmptyMessageDelayed(PMSG_UPDATE_CHANNEL_TITLE, 1000);
		}
	}

	/**
	 * Sizes of 0 or less are ignored; a new size replaces a pending video info refresh.
	 */
	@Override
	public void onVideoSourceChanged(int width, int height) {

		Log.i(TAG, "onVideoSizeChanged Init-->" + width + "," + height);

		if (width > 0 && height > 0) {
			sourceWidth = width;
			sourceHeight = height;

			if (handler.hasMessages(PMSG_REFRESH_VIDEO_INFO)) {
				handler.removeMessages(PMSG_REFRESH_VIDEO_INFO);
			}

			handler.sendEmptyMessageDelayed(PMSG_REFRESH_VIDEO_INFO, 0);
		}
	}

	/**
	 * Tuner battery report, tagged with BATTERY_STATE_TVC.
	 */
	@Override
	public void onBatteryChanged(ProgressValue value) {
		Log.d(TAG, "battery changed");

		Message batteryMessage = new Message();
		batteryMessage.what = PMSG_BATTERY_CHANGED;
		batteryMessage.arg1 = BATTERY_STATE_TVC;
		batteryMessage.obj = value;
		if (handler != null) {
			handler.sendMessage(batteryMessage);
		}
	}

	@Override
	public void onSignalStrength(String vi) {
		// Only the newest signal report counts: a pending one is removed before this one is
		// queued.
		if (handler != null) {
			handler.removeMessages(PMSG_UPDATE_SIGNAL);

			Message msg = new Message();
			msg.what = PMSG_UPDATE_SIGNAL;
			msg.obj = vi;

			// delay weak signal reports shortly after playback started
			long tick = SystemClock.uptimeMillis();
			// A weak report (level below 3) within 8 s of openTime is held back until the 8 s
			// mark. For example, if play opened at 1000 ms, a level 1 report at 3000 ms is
			// delivered 6000 ms later. A report that is no number goes at once, to be logged.
			int level = 3;
			try {
				level = Integer.parseInt(vi);
			} catch (NumberFormatException e) {
			}
			if (tick - openTime < 8000 && level < 3) {
				handler.sendMessageDelayed(msg, 8000 - (tick - openTime));
			} else {
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Clears channelTitleTask so the next title update can start a task. The loaded names,
	 * frequency, type, provider and LCN are copied onto the current channels whose constInfo
	 * matches, only in live mode while in the foreground.
	 */
	@Override
	public void onServicesLoaded(ArrayList<AppUtils.ChannelInfo> serviceList) {
		this.channelTitleTask = null;

		Log.i(TAG, "doUpdataFinished");
		ArrayList<AppUtils.ChannelInfo> oldList = tunerManager.getChannels(LIST_TYPE_TV);
		if (oldList != null && (this.isResumed) && this.isLive) {
			if (serviceList != null && serviceList.size() > 0) {
				if (oldList != null && oldList.size() > 0) {

					for (int i = 0; i < oldList.size(); ++i) {
						AppUtils.ChannelInfo oldInfo = oldList.get(i);
						for (int j = 0; j < serviceList.size(); ++j) {
							AppUtils.ChannelInfo newInfo = serviceList.get(j);
							if (oldInfo.constInfo.equals(newInfo.constInfo)) {
								oldInfo.name = newInfo.name;
								oldInfo.frequency = newInfo.frequency;
								oldInfo.serviceType = newInfo.serviceType;
								oldInfo.provider = newInfo.provider;
								oldInfo.lcn = newInfo.lcn;
							}
						}
					}

					if (this.playbackControl != null) {
						refreshChannelTitle();
						if (channelAdapter != null) {
							channelAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless the device enables the tip; the signal status, when shown, is brought
	 * back above it.
	 */
	public void showNoSignalTip(boolean show) {
		if (!DeviceConfig.isNoSignalTipEnabled()) {
			return;
		}

		if (noSignalContainer != null) {
			if (show) {
				Log.i(TAG, "show no signal");
				if (!noSignalContainer.isShown()) {
					noSignalContainer.setVisibility(View.VISIBLE);
					noSignalContainer.bringToFront();

					if (isSignalShown()) {
						signalStatusContainer.bringToFront();
					}
					Log.i(TAG, "mNoSignalContainer.setVisibility(View.VISIBLE)");
				}
			} else {
				if (noSignalContainer.isShown()) {
					noSignalContainer.setVisibility(View.INVISIBLE);
					Log.i(TAG, "mNoSignalContainer.setVisibility(View.INVISIBLE)");
				}
			}
		}
	}

	/**
	 * A delta update replays the current service at once.
	 */
	@Override
	public void onScanUpdate(boolean deltaUpdate, int channelNumber, int channelTotal, boolean usePidTableTelx) {
		if (deltaUpdate) {
			delayedPlay(0);
		}
	}

	/**
	 * Init failure shows a toast but setup continues. While the play popup shows nothing starts;
	 * otherwise play is queued, or in scan file mode a file scan is started with the quoted path.
	 */
	@Override
	public void onInitialEnd(boolean success, String vi) {
		super.onInitialEnd(success, vi);

		Log.d(TAG, "onInitEnd");

		if (!success) {
			this.handler.sendEmptyMessage(PMSG_INIT_FAILED);
		}

		if (this.popupWindow == null || !this.popupWindow.isShowing()) {

			if (!DeviceConfig.isScanFileMode()) {
				delayedPlay(0);
			} else {
				ciplSession.sendCommand("startscan file \"" + filePath + "\"");
			}
		}
	}

	@Override
	public void onSubtitleBitmap(int[] cxPixels, int cx, int cy) {

		Message bmpMessage = new Message();
		bmpMessage.what = PMSG_UPDATE_TVC_SUBTITLE_BMP;
		bmpMessage.arg1 = cx;
		bmpMessage.arg2 = cy;
		bmpMessage.obj = cxPixels;
		if (handler != null) {
			// Only the newest picture is drawn: older ones still queued are dropped.
			handler.removeMessages(PMSG_UPDATE_TVC_SUBTITLE_BMP);
			handler.sendMessage(bmpMessage);
		}
	}

	/**
	 * Live only, with at least 2 channels. A swipe left goes to the next channel and wraps to the
	 * first; a swipe right goes to the previous one and wraps to the last. With 5 channels, left
	 * from position 4 gives 0 and right from 0 gives 4. Returns true for any long enough swipe,
	 * even when no service count or state allows the switch.
	 */
	public boolean handleFling(MotionEvent event1, MotionEvent event2) {
		boolean handled = false;

		if (!isLive) {
			return handled;
		}

		ArrayList<AppUtils.ChannelInfo> channels = tunerManager.getChannels(LIST_TYPE_TV);
		if (channels == null || channels.size() < 2) {
			return handled;
		}

		int targetPos = -1;
		if (event1.getX() > event2.getX() && event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE) {
			targetPos = servicePosition + 1;

			if (targetPos < 0 || targetPos >= channels.size()) {
				targetPos = 0;
			}

		} else if (event1.getX() < event2.getX() && event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE) {
			targetPos = servicePosition - 1;

			if (targetPos < 0 || targetPos >= channels.size()) {
				targetPos = channels.size() - 1;
			}
		} else {
			return handled;
		}

		if (serviceCount > 0 && (playState == PLAY_STATE_SERVICE_PLAYING || playState == PLAY_STATE_SERVICE_STOPPED)) {
			dismissPopup();
			closeFile();
			servicePosition = targetPos;
			refreshChannelTitle();
			delayedPlay(500);
		}

		handled = true;

		return handled;
	}

	@Override
	public void onSubtitleCleared() {
		if (this.handler != null)
			this.handler.sendEmptyMessage(PMSG_CLEAR_TVC_SUBTITLE_BMP);
	}

	@Override
	public void onParentalBlock() {
		Log.d(TAG, "onTVCParentalBlock");
		this.handler.sendEmptyMessageDelayed(PMSG_SHOW_PARENTAL, 0);
	}

	@Override
	public void onVersionInfo(String info) {
		if (info != null) {
			Message message = new Message();
			message.what = PMSG_SIGNAL_INFO;
			message.obj = info;
			handler.sendMessage(message);
		}
	}

	@Override
	public void onParentalPass() {
		Log.d(TAG, "onTVCParentalPass");
		this.handler.sendEmptyMessageDelayed(PMSG_DISMISS_PARENTAL, 0);
	}

	@Override
	public void onSubtitleText(String strSubtitle) {
		// The subtitle text travels as the message object.
		Message textMessage = handler.obtainMessage(PMSG_UPDATE_TVC_SUBTITLE_TEXT, strSubtitle);
		handler.sendMessage(textMessage);
	}

	@Override
	public void onCaptionChanged() {
		this.handler.sendEmptyMessage(PMSG_SUBTITLE_CHANGED);
	}

	/**
	 * Shows the text in red only while the signal status line is visible.
	 */
	public void showSignalError(String signalDesc) {
		if (isSignalShown()) {
			signalStatusText.setText(signalDesc);
			signalStatusText.setTextColor(Color.RED);
		}
	}

	@Override
	public void onFileEof() {
		// PMSG_FINISH_ACTIVITY closes only a file player.
		this.handler.sendEmptyMessageDelayed(PMSG_FINISH_ACTIVITY, 100);
	}

	@Override
	public void onDeviceOpTimeout() {
		// Timeouts matter only in live mode, where the service is stopped and replayed.
		if (this.handler != null && this.isLive) {
			this.handler.sendEmptyMessageDelayed(PMSG_PROCESS_TIMEOUT, 100);
		}
	}

	@Override
	public void onServiceInfoUpdated() {
		if (this.handler != null) {
			this.handler.sendEmptyMessageDelayed(PMSG_SERVICE_INFO_UPDATED, 0);
		}
	}

	@Override
	public void onVideoInfoReady() {
		// Replaces a pending refresh so only one reads the video info.
		if (handler.hasMessages(PMSG_REFRESH_VIDEO_INFO)) {
			handler.removeMessages(PMSG_REFRESH_VIDEO_INFO);
		}
		handler.sendEmptyMessageDelayed(PMSG_REFRESH_VIDEO_INFO, 0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "=========================onConfigurationChanged!, orientation(PORTRAIT:1, LANDSCAPE:2): " + newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The receiver is registered before the memory check so onDestroy can unregister it on both
	 * paths. Then the intent extras pick live or file mode, the layout is set, the session
	 * created, views wired and the open message queued for when the surface is ready.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "=========================onCreate!, savedInstanceState:" + savedInstanceState);

		super.onCreate(savedInstanceState);

		// for screen on/off event
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction("com.soldalio.enterbackground");
		filter.addAction("com.soldalio.resumefrombackground");
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_LOW);
		filter.addAction(Intent.ACTION_BATTERY_OKAY);
		filter.addAction("com.android.music.musicservicecommand");
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		registerReceiver(screenReceiver, filter);

		// Quits before touching views or the session; isFinishing makes onDestroy skip
		// releaseSession.
		if (checkMemoryLost()) {
			Log.d(TAG, "=========================onCreate!, memory is lost, exit this activity");
			isFinishing = true;
			finish();
			return;
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before setContentView, as Android accepts window features only before content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// receive extras: isLive, file_path and servicePosition
		Intent intent = getIntent();
		isLive = intent.getBooleanExtra("isLive", false);

		if (isLive) {
			servicePosition = intent.getIntExtra("servicePosition", 0);
			Log.d(TAG, "Live play mCurrentServicePos = " + servicePosition);
		} else {
			filePath = intent.getStringExtra("file_path");
			Log.d(TAG, "File playback mFilepath = " + filePath);
		}

		setContentView(R.layout.playback);

		createSession();

		initViews();

		if (this.isLive) {
			this.handler.sendEmptyMessageDelayed(PMSG_OPEN_LIVE, 100);
		} else {
			this.handler.sendEmptyMessageDelayed(PMSG_OPEN_FILE, 100);
		}

		// set audio stream for volume keys
		if (DeviceConfig.getAudioStreamType() != AudioManager.STREAM_MUSIC) {
			this.setVolumeControlStream(DeviceConfig.getAudioStreamType());
		}

		// The first surface layout fills the visible window; surfaceChanged compares the view size
		// against it.
		this.surfaceLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		this.surfaceLayoutParams.width = rect.width();
		this.surfaceLayoutParams.height = rect.height();

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiListener);

		if (AppUtils.shouldShowAd()) {
			findViewById(R.id.adViewFullBanner).setVisibility(View.VISIBLE);
			AdManager admgr = AdManager.getInstance(this);
			AdView bannerView = (AdView) findViewById(R.id.adViewFullBanner);
			admgr.loadAdView(bannerView);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "=========================onDestroy!");

		// Also runs after exitActivity, where isClosed makes releaseSession do nothing.
		if (!this.isFinishing) {
			this.releaseSession();
		}

		unregisterReceiver(screenReceiver);

		abandonAudioFocus();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the play popup, then the control bar, and otherwise exits. The headset
		// button toggles file playback in the same way as the play button. Media previous is
		// consumed with no action.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getRepeatCount() == 0) {

					dismissPopup();

					if (this.playbackControl != null && this.playbackControl.isPopupShowing()) {
						this.playbackControl.hideControls();
						return true;
					}

					this.exitActivity();
					return true;
				}
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				showControlBarOnVolume();
				break;

			case KeyEvent.KEYCODE_HEADSETHOOK:
				Log.i(TAG, String.format("receive KEYCODE_HEADSETHOOK --- mIsLiving: %b, mPlayState: %d", isLive, playState));

				if (!isLive) {
					switch (playState) {
						case PLAY_STATE_PLAYING:
							this.ciplSession.pause();
							this.playState = PLAY_STATE_PAUSED;
							playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_play);
							break;

						case PLAY_STATE_PAUSED:
							this.ciplSession.resume();
							this.playState = PLAY_STATE_PLAYING;
							playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_pause);
							break;

						case PLAY_STATE_STOPPED:
							this.openFile();
							break;

						default:
							break;
					}
				}

				return true;

			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				return true;

			default:
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "=========================onPause!");

		// Nothing was set up when memory was lost, so nothing is paused.
		if (this.checkMemoryLost()) {
			return;
		}

		this.stopEpgPanel();

		showNoSignalTip(false);

		this.isResumed = false;

		// Playback keeps running when the play popup shows or background play is enabled.
		if ((this.popupWindow == null || !this.popupWindow.isShowing()) && (!DeviceConfig.isBackgroundPlayEnabled())) {
			this.pausePlayback();
		}

		this.wakeLockUtil.releaseWakeLock();

		if (DeviceConfig.isDecoderSelectable()) {
			// Tells the tuner manager about the background state only on devices with a selectable
			// decoder.
			tunerManager.setInBackground(this, true);
		}
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "=========================onRestart!");

		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "=========================onResume!");
		super.onResume();

		if (this.checkMemoryLost()) {
			return;
		}

		sendPauseMusicBroadcast();

		this.subtitleImage.setImageBitmap(null);

		this.isResumed = true;

		if (this.ciplContainer != null) {
			if (this.isLive) {
				// The playback listener is attached again on each resume.
				this.ciplContainer.getSession(CiplContainer.mDefSessionStr)
						.setPlaybackListener(this);
			} else {
				this.ciplContainer.getSession(CiplContainer.mSessionStr_Ex1)
						.setPlaybackListener(this);
			}
		}

		this.wakeLockUtil.acquireWakeLock(this);

		// A pending pause is resumed 100 ms later, unless the play popup is showing, where a tap
		// resumes instead.
		if ((this.popupWindow == null || !this.popupWindow.isShowing()) && this.pauseState.paused) {

			this.handler.sendEmptyMessageDelayed(PMSG_RESUME_PLAYING, 100);

			Log.d(TAG, "sendEmptyMessageDelayed(PMSG_RESUME_PLAYING, 100)");
		}

		if (DeviceConfig.isDecoderSelectable()) {
			tunerManager.setInBackground(this, false);
		}
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "=========================onStart!");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "=========================onStop!");
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onUserLeaveHint() {
		Log.d(TAG, "=========================onUserLeaveHint!");
	}

	@Override
	public void onFirstVideoFrame() {
		if (handler.hasMessages(PMSG_ENABLE_PLAY)) {
			handler.removeMessages(PMSG_ENABLE_PLAY);
		}
		handler.sendEmptyMessageDelayed(PMSG_ENABLE_PLAY, 0);
	}

	@Override
	public void onFirstAudioFrame() {
		if (handler.hasMessages(PMSG_ENABLE_PLAY)) {
			handler.removeMessages(PMSG_ENABLE_PLAY);
		}
		handler.sendEmptyMessageDelayed(PMSG_ENABLE_PLAY, 0);
	}

	@Override
	public void onUnlockUpdated() {
		super.onUnlockUpdated();
		exitActivity();
		Log.i(TAG, "onTVUpdated" + this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "=========================surfaceChanged!" + holder.getSurface());
		Log.d(TAG, "=========================mSurfaceView: " + surfaceView);
		Log.d(TAG, "surfaceChanged called -- width=" + width + ", height=" + height + "format=" + format);
		int viewWidth = surfaceView.getWidth();
		int viewHeight = surfaceView.getHeight();
		Log.i(TAG, "SurfaceView:(" + viewWidth + ", " + viewHeight + ")");
		if (surfaceLayoutParams.width != 0 && (surfaceLayoutParams.width != viewWidth || surfaceLayoutParams.height != viewHeight)) {
			Log.d(TAG, "try to refresh surface view layout to w: " + surfaceLayoutParams.width + ", h: " + surfaceLayoutParams.height);
			handler.sendEmptyMessageDelayed(PMSG_REFRESH_SURFACEVIEW_LAYOUT, 100);
			Log.d(TAG, "sendEmptyMessageDelayed(PMSG_REFRESH_SURFACEVIEW_LAYOUT, 100)");
		}
		surfaceState = SURFACE_STATE_CHANGED;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "=========================surfaceCreated!:" + holder.getSurface());
		int width = surfaceView.getWidth();
		int height = surfaceView.getHeight();
		surfaceHolder = holder;
		Log.d(TAG, "VIDEO REGION: " + width + " X " + height);
		if (ciplSession != null) {
			if (ciplSession.setIntProperty("video", 0).isSuccess()) {
				Log.d(TAG, "set video off successfully");
			}
			CiplResult hr = ciplSession.setWindow(holder.getSurface());
			if (hr.isFailure()) {
				Log.e(TAG, "Cannot SetWindow: " + hr.getLabel());
			} else {
				Log.d(TAG, "SetWindow OK");
			}
			Log.d(TAG, "SURFACE ISVALID : " + holder.getSurface().isValid());
			Log.d(TAG, "------------start to set destrect---------------");
			ciplSession.setProperty("destrect", "0 0 " + width + " " + height);
			Log.d(TAG, "------------start to set video on---------------");
			if (ciplSession.setIntProperty("video", 1).isSuccess()) {
				Log.d(TAG, "set video on successfully");
			}
		}
		surfaceState = SURFACE_STATE_CREATED;
	}

	@Override
	@SuppressLint("NewApi")
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "=========================surfaceDestroyed!" + holder.getSurface());
		if (ciplSession != null && ciplSession.setIntProperty("video", 0).isSuccess()) {
			Log.d(TAG, "=========================set video off successfully");
		}
		surfaceState = SURFACE_STATE_DESTROYED;
		if (holder != null && holder.getSurface() != null && Build.VERSION.SDK_INT >= 14) {
			holder.getSurface().release();
		}
	}

	/**
	 * Resumes a paused file; any other state is left as it is.
	 */
	public void resumeFilePlayback() {
		if (playState == PLAY_STATE_PAUSED) {
			ciplSession.resume();
			playState = PLAY_STATE_PLAYING;
			playbackControl.setViewBackground(R.id.btn_tc_rec_play_pause, R.drawable.btn_pause);
		}
	}

	// display signal icon for DVB-T/C
	public void showSignal() {
		if (signalStatusContainer != null) {
			signalStatusContainer.setVisibility(View.VISIBLE);
		}
	}

	public void hideSignal() {
		if (signalStatusContainer != null) {
			signalStatusContainer.setVisibility(View.INVISIBLE);
			signalStatusText.setText("");
		}
	}

	/**
	 * False when the view is missing or not shown on screen.
	 */
	public boolean isSignalShown() {
		return (signalStatusContainer == null) ? false : signalStatusContainer.isShown();
	}

	/**
	 * State saved by pausePlayback. paused tells resume code that a pause happened, and
	 * savedPlayState is the play state from before it.
	 */
	static class PauseState {
		boolean paused;
		int lastPosition;
		int savedPlayState;//playstate before pause

		PauseState(boolean paused, int currentPosition, int playState) {
			this.paused = paused;
			this.lastPosition = currentPosition;
			this.savedPlayState = playState;
		}

		/**
		 * Back to not paused, position 0 and PLAY_STATE_STOPPED, so a state saved earlier cannot
		 * leak into the next pause.
		 */
		public void reset() {
			this.paused = false;
			this.lastPosition = 0;
			this.savedPlayState = PLAY_STATE_STOPPED;
		}
	}
}
