/*
 * Holds the product's settings in static fields, which initialize fills from this product's
 * string, integer, int-array and boolean resources. The constructor stores nothing, so until
 * initialize has run every getter returns its Java default: null for strings, 0 for ints and false
 * for booleans. PlayDelayInfo carries two kinds of limit: the shared play-delay instance uses only
 * delay, and the scan range uses only start, end and bandwidthKhz. AppUtils reads the scan range
 * to fill the manual scan input and the MP4 flag to pick the extension of new recording files.
 */
package com.soldalio.ctv.player;

import android.content.Context;
import android.content.res.Resources;

import com.soldalio.ctv.mtkst2player.R;

import java.io.File;

/**
 * The product's settings. SysApplication creates it and calls initialize once, which reads this
 * product's values from res/values/device_config.xml; the getters are static.
 */
public class DeviceConfig {

	/**
	 * A time limit for playback (delay, in ms) or a scan range (start and end in kHz, bandwidth in
	 * kHz).
	 */
	public static class PlayDelayInfo {
		/**
		 * Set only on the play-delay instance; a scan-range instance leaves it at 0.
		 */
		public int delay;
		/**
		 * Set, together with end and bandwidthKhz, only on the scan-range instance; the play-delay
		 * instance keeps all three at 0.
		 */
		public int start;
		public int end;
		public int bandwidthKhz;
	}

	/**
	 * Static, so every reader sees the values of the most recent initialize call, whichever
	 * context it was given.
	 */
	private static String platform;
	private static String libName;
	private static String deviceName;
	private static String tunerName;
	private static String programName;
	private static int audioStreamType;
	private static int aspectToggleMode;
	/**
	 * Created when the class loads, so getPlayDelayInfo never returns null. Its delay is 0 until
	 * initialize writes into this same object.
	 */
	private static PlayDelayInfo playDelayInfo = new PlayDelayInfo();
	/**
	 * Stays null unless the range resource has exactly three entries; AppUtils.getScanInputConfig
	 * turns null into an empty array.
	 */
	private static PlayDelayInfo scanRange = null;
	private static boolean usbTuner, supportUsb, wifiTuner, supportWifi, localMode, autoScan,
			directPlayback, scanFileMode, playDelayEnabled, dummyTest, splash, manualScan,
			sortHidden, parentalHidden, aboutHidden, recordHidden, channelInfo, subtitle,
			decoderSelectable, batterySelectable, tunerBattery, mtsDisabled, nowButtonHidden,
			noSignalTip, lcnDisplay, serviceFilter, decoderCheck, initErrorToast,
			extraVersionInfo, customVersionLayout, compactLayout, tunerKeptOn, backgroundPlay,
			mp4Recording, fullscreen, signalPanelEnabled, signalCheckDisabled, signalInfoDisabled;

	/**
	 * Reads nothing from the context; a caller must still call initialize for the getters to
	 * return configured values.
	 */
	public DeviceConfig(Context context) {
	}

	/**
	 * Overwrites each field from the given context's resources, except scanRange, which is
	 * replaced only when a three-entry range is present and otherwise keeps its earlier value.
	 */
	public void initialize(Context context) {
		Resources res = context.getResources();
		platform = res.getString(R.string.cfg_platform);
		libName = res.getString(R.string.cfg_lib_name);
		deviceName = res.getString(R.string.cfg_device_name);
		tunerName = res.getString(R.string.cfg_tuner_name);
		programName = res.getString(R.string.cfg_program_name);
		audioStreamType = res.getInteger(R.integer.cfg_audio_stream_type);
		aspectToggleMode = res.getInteger(R.integer.cfg_aspect_toggle_mode);
		// Written into the existing shared object, so a PlayDelayInfo that a caller got earlier
		// from getPlayDelayInfo sees the new delay too.
		playDelayInfo.delay = res.getInteger(R.integer.cfg_play_delay);
		// Anything but three values means no range.
		int[] range = res.getIntArray(R.array.cfg_scan_range);
		// For example, the array {470000, 862000, 8000} gives start 470000 kHz, end 862000 kHz and
		// bandwidth 8000 kHz. An empty or two-entry array skips this block.
		if (range.length == 3) {
			scanRange = new PlayDelayInfo();
			scanRange.start = range[0];
			scanRange.end = range[1];
			scanRange.bandwidthKhz = range[2];
		}
		usbTuner = res.getBoolean(R.bool.cfg_usb_tuner);
		supportUsb = res.getBoolean(R.bool.cfg_support_usb);
		wifiTuner = res.getBoolean(R.bool.cfg_wifi_tuner);
		supportWifi = res.getBoolean(R.bool.cfg_support_wifi);
		localMode = res.getBoolean(R.bool.cfg_local_mode);
		autoScan = res.getBoolean(R.bool.cfg_auto_scan);
		directPlayback = res.getBoolean(R.bool.cfg_direct_playback);
		scanFileMode = res.getBoolean(R.bool.cfg_scan_file_mode);
		playDelayEnabled = res.getBoolean(R.bool.cfg_play_delay_enabled);
		dummyTest = res.getBoolean(R.bool.cfg_dummy_test);
		splash = res.getBoolean(R.bool.cfg_splash);
		manualScan = res.getBoolean(R.bool.cfg_manual_scan);
		sortHidden = res.getBoolean(R.bool.cfg_sort_hidden);
		parentalHidden = res.getBoolean(R.bool.cfg_parental_hidden);
		aboutHidden = res.getBoolean(R.bool.cfg_about_hidden);
		recordHidden = res.getBoolean(R.bool.cfg_record_hidden);
		channelInfo = res.getBoolean(R.bool.cfg_channel_info);
		subtitle = res.getBoolean(R.bool.cfg_subtitle);
		decoderSelectable = res.getBoolean(R.bool.cfg_decoder_selectable);
		batterySelectable = res.getBoolean(R.bool.cfg_battery_selectable);
		tunerBattery = res.getBoolean(R.bool.cfg_tuner_battery);
		mtsDisabled = res.getBoolean(R.bool.cfg_mts_disabled);
		nowButtonHidden = res.getBoolean(R.bool.cfg_now_button_hidden);
		noSignalTip = res.getBoolean(R.bool.cfg_no_signal_tip);
		lcnDisplay = res.getBoolean(R.bool.cfg_lcn_display);
		serviceFilter = res.getBoolean(R.bool.cfg_service_filter);
		decoderCheck = res.getBoolean(R.bool.cfg_decoder_check);
		initErrorToast = res.getBoolean(R.bool.cfg_init_error_toast);
		extraVersionInfo = res.getBoolean(R.bool.cfg_extra_version_info);
		customVersionLayout = res.getBoolean(R.bool.cfg_custom_version_layout);
		compactLayout = res.getBoolean(R.bool.cfg_compact_layout);
		tunerKeptOn = res.getBoolean(R.bool.cfg_tuner_kept_on);
		backgroundPlay = res.getBoolean(R.bool.cfg_background_play);
		// AppUtils.getRecordPath uses this flag: true gives new recording files the .mp4
		// extension, false gives them .ts.
		mp4Recording = res.getBoolean(R.bool.cfg_mp4_recording);
		fullscreen = res.getBoolean(R.bool.cfg_fullscreen);
		// The field behind isSignalPanelEnabled is read from the cfg_playback_allowed resource, so
		// the resource name and the getter name differ.
		signalPanelEnabled = res.getBoolean(R.bool.cfg_playback_allowed);
		signalCheckDisabled = res.getBoolean(R.bool.cfg_signal_check_disabled);
		signalInfoDisabled = res.getBoolean(R.bool.cfg_signal_info_disabled);
	}

	public static String getPlatform() { return platform; }

	/**
	 * The middleware's manager library, in the app's native library folder.
	 */
	public static String getLibPath(Context context) {
		// Joins the app's native library folder with the configured library name. Before
		// initialize has run, libName is null, and the File constructor then throws
		// NullPointerException.
		return new File(context.getApplicationInfo().nativeLibraryDir, libName).getPath();
	}

	/** The name the tuner device reports in the middleware's device list. */
	public static String getDeviceName() { return deviceName; }

	public static String getTunerName() { return tunerName; }

	public static String getProgramName() { return programName; }

	public static int getAudioStreamType() { return audioStreamType; }

	/** 0: the stretch mode toggles to crop; otherwise to the original size. */
	public static int getAspectToggleMode() { return aspectToggleMode; }

	/**
	 * Returns the shared object itself, not a copy, so a caller that changes its delay changes it
	 * for every later caller until initialize runs again.
	 */
	public static PlayDelayInfo getPlayDelayInfo() { return playDelayInfo; }

	/** The range a direct-playback scan covers, or null. */
	public static PlayDelayInfo getScanRange() { return scanRange; }

	public static boolean isUsbTuner() { return usbTuner; }

	public static boolean isSupportUSB() { return supportUsb; }

	public static boolean isWifiTuner() { return wifiTuner; }

	public static boolean isSupportWifi() { return supportWifi; }

	public static boolean isLocalModeEnabled() { return localMode; }

	public static boolean isAutoScanEnabled() { return autoScan; }

	public static boolean isDirectPlayback() { return directPlayback; }

	public static boolean isScanFileMode() { return scanFileMode; }

	public static boolean isPlayDelayEnabled() { return playDelayEnabled; }

	public static boolean isDummyTest() { return dummyTest; }

	public static boolean isSplashEnabled() { return splash; }

	public static boolean isManualScanEnabled() { return manualScan; }

	public static boolean isSortHidden() { return sortHidden; }

	public static boolean isParentalHidden() { return parentalHidden; }

	public static boolean isAboutHidden() { return aboutHidden; }

	public static boolean isRecordHidden() { return recordHidden; }

	public static boolean isChannelInfoEnabled() { return channelInfo; }

	public static boolean isSubtitleEnabled() { return subtitle; }

	public static boolean isDecoderSelectable() { return decoderSelectable; }

	public static boolean isBatterySelectable() { return batterySelectable; }

	public static boolean isTunerBatterySupported() { return tunerBattery; }

	public static boolean isMtsDisabled() { return mtsDisabled; }

	public static boolean isNowButtonHidden() { return nowButtonHidden; }

	public static boolean isNoSignalTipEnabled() { return noSignalTip; }

	public static boolean isLcnDisplayEnabled() { return lcnDisplay; }

	public static boolean isServiceFilterEnabled() { return serviceFilter; }

	public static boolean needsDecoderCheck() { return decoderCheck; }

	public static boolean isInitErrorToastEnabled() { return initErrorToast; }

	public static boolean isExtraVersionInfoEnabled() { return extraVersionInfo; }

	public static boolean isCustomVersionLayout() { return customVersionLayout; }

	public static boolean isCompactLayout() { return compactLayout; }

	public static boolean isTunerKeptOn() { return tunerKeptOn; }

	public static boolean isBackgroundPlayEnabled() { return backgroundPlay; }

	public static boolean isMp4Recording() { return mp4Recording; }

	public static boolean isFullscreenSupported() { return fullscreen; }

	/** Gate of the hidden signal panel. */
	public static boolean isSignalPanelEnabled() { return signalPanelEnabled; }

	public static boolean isSignalCheckDisabled() { return signalCheckDisabled; }

	public static boolean isSignalInfoDisabled() { return signalInfoDisabled; }
}
