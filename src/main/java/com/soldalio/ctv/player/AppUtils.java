package com.soldalio.ctv.player;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.soldalio.cipl.CiplPlayer;
import com.soldalio.cipl.DelimitedTable;
import com.soldalio.ctv.mtkst2player.R;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The app's data manager, one per application: the TV channel list built from the middleware's
 * service table and kept in SQLite in the user's order, the current service, the regions and
 * presets, the recordings (SQLite), the settings (SharedPreferences), the file paths under the
 * app's files folder, and the subscription state.
 */
public class AppUtils {

	/** The platform that reports extra version info. */
	public static final String SUPPORTED_PLATFORM = "mtk";

	/** The TV list, the only list type. */
	private static final int LIST_TYPE_TV = 104;

	/** Source type of the regions; presets have their own. */
	private static final int SOURCE_TYPE_REGION = 0;

	/**
	 * True once the channel list has been loaded for this tuner init; releasing the tuner clears
	 * it.
	 */
	public static boolean channelInitDone = false;

	/** No confirmed subscription until a purchase is confirmed. */
	private static boolean iabPending = true;

	private static boolean thumbnailTimeout = false;

	private static AppUtils instance = null;

	/** Thumbnail and duration per recording path, filled by MainActivity's thumbnail player. */
	public HashMap<String, RecordingInfo> thumbnails = null;

	private final Context context;
	private final SharedPreferences settings;
	private final Database database;
	private final ArrayList<RegionItem> regions = new ArrayList<RegionItem>();
	private ArrayList<ChannelInfo> channels = null;
	private ArrayList<RecordingInfo> recordings = null;
	private int launchCount = -1;
	private int thumbnailWidth = 0;
	private int thumbnailHeight = 0;

	public static class ChannelInfo {
		/** The middleware's service index. */
		public int id;
		public String name = "";
		/** The service's source text, which identifies it across service tables. */
		public String constInfo = "";
		public String frequency = "";
		public String lcn = "0";
		public String serviceId;
		public String networkId;
		public String serviceType;
		public String provider;
		public String serviceDetail;
		/** The present programme and its times, "" when none. */
		public String programName = "";
		public String startTime = "";
		public String endTime = "";
	}

	public static class EventInfo {
		public int channelId;
		public String name;
		public String description;
		/** "yyyy/MM/dd HH:mm:ss" */
		public String startTime;
		public String endTime;
		public boolean isPresent;
		public boolean startVisible;
		public boolean endVisible;
	}

	public static class RegionItem {
		public String name;
		/** String resource of the label, or -1 to show the name. */
		public int labelRes = -1;
		/** Drawable resources of the flag and of the standard, or -1 for none. */
		public int flagRes = -1;
		public int standardFlagResId = -1;
		/** 0 DVB-T, 1 ISDB-T, 2 ATSC, 3 DVB-T2. */
		public int tunerStandard;
		public int sourceType = SOURCE_TYPE_REGION;
		public int presetId = -1;
		public int regionId;
		/** Read from the middleware on the first scan; -1 until then. */
		public int countryCode = -1;
		public int tunerIndex = 0;
	}

	public static class RecordingInfo {
		public String filePath;
		public String name;
		public String title = "";
		public String thumbnailPath;
		public String duration;
		public long startTime;
	}

	/** The app's own region table. */
	private static RegionItem region(String name, int labelRes, int flagRes, int standard, int regionId) {
		RegionItem item = new RegionItem();
		item.name = name;
		item.labelRes = labelRes;
		item.flagRes = flagRes;
		item.tunerStandard = standard;
		item.regionId = regionId;
		return item;
	}

	AppUtils(Context context) {
		this.context = context;
		settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		database = new Database(context);
		regions.add(region("Germany", R.string.region_germany, R.drawable.flag_germany, 3, 0));
		regions.add(region("United Kingdom", R.string.region_united_kingdom, R.drawable.flag_united_kingdom, 0, 1));
		regions.add(region("Japan", R.string.region_japan, R.drawable.flag_japan, 1, 2));
		regions.add(region("United States", R.string.region_united_states, R.drawable.flag_united_states, 2, 3));
	}

	/** One instance per application. */
	public static synchronized AppUtils getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new AppUtils(app);
		}
		return instance;
	}

	private static SharedPreferences settings(Context context) {
		return getInstance(context).settings;
	}

	/** Counts this process's launch, once: getLaunchCount then gives the number of earlier launches. */
	public void initialize() {
		if (launchCount < 0) {
			launchCount = settings.getInt("launch_count", 0);
			settings.edit().putInt("launch_count", launchCount + 1).apply();
		}
	}

	public static int getLaunchCount(Context context) {
		return getInstance(context).launchCount;
	}

	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}

	public static int getColor(Context context, int resId) {
		return context.getResources().getColor(resId);
	}

	// ---- subscription

	/** True while no subscription is confirmed: ads show and the free version's limits hold. */
	public static boolean shouldShowAd() {
		return iabPending;
	}

	public static void setIabPending(boolean pending) {
		iabPending = pending;
	}

	// ---- channels

	/** The shared TV list (the only list type), in the saved order; never null. */
	public ArrayList<ChannelInfo> getChannels(int listType) {
		if (channels == null) {
			channels = new ArrayList<ChannelInfo>();
			Cursor cursor = database.getReadableDatabase().query("channel_list",
					new String[] { "channel_name", "id", "channel_const_info", "channel_hz", "channel_lcn" },
					null, null, null, null, "rowid");
			while (cursor.moveToNext()) {
				ChannelInfo channel = new ChannelInfo();
				channel.name = cursor.getString(0);
				channel.id = cursor.getInt(1);
				channel.constInfo = cursor.getString(2);
				channel.frequency = cursor.getString(3);
				channel.lcn = cursor.getString(4);
				channels.add(channel);
			}
			cursor.close();
		}
		return channels;
	}

	/** Starts rewriting the saved list; saveChannel then adds its rows in order. */
	public void saveChannels() {
		database.getWritableDatabase().delete("channel_list", null, null);
	}

	public void saveChannel(String name, int id, String constInfo, String frequency, String lcn) {
		ContentValues values = new ContentValues();
		values.put("channel_name", name);
		values.put("id", id);
		values.put("channel_const_info", constInfo);
		values.put("channel_hz", frequency);
		values.put("channel_lcn", lcn);
		database.getWritableDatabase().insert("channel_list", null, values);
	}

	private static String text(String cell) {
		return cell == null ? "" : cell;
	}

	private CiplPlayer session() {
		return CiplContainer.getCiplContainerInstance(context, CiplContainer.mDefSessionStr).getCiplSession();
	}

	/** Reads a channel's present programme from the middleware. */
	private void readProgram(CiplPlayer session, ChannelInfo channel) {
		DelimitedTable table = session.showItem("programpresent " + channel.id);
		String start = table == null ? null : table.getCell(0, 2);
		String end = table == null ? null : table.getCell(0, 3);
		if (start == null || end == null || start.length() < 19 || end.length() < 19) {
			channel.programName = "";
			channel.startTime = "";
			channel.endTime = "";
		} else {
			channel.programName = text(table.getCell(0, 0));
			channel.startTime = start.substring(11, 19);
			channel.endTime = end.substring(11, 19);
		}
	}

	/**
	 * Builds the TV list from the middleware's service table in its order (after a scan or a
	 * service update) and saves it.
	 */
	public void refreshServiceData() {
		CiplPlayer session = session();
		ArrayList<ChannelInfo> list = getChannels(LIST_TYPE_TV);
		list.clear();
		int count = session.getIntProperty("nservice");
		for (int i = 0; i < count; i++) {
			DelimitedTable table = session.showItem("service " + i);
			if (table == null) {
				continue;
			}
			ChannelInfo channel = new ChannelInfo();
			channel.id = i;
			channel.name = text(table.getCell(0, 1));
			channel.lcn = table.getCell(0, 2) == null ? "0" : table.getCell(0, 2);
			channel.networkId = table.getCell(0, 3);
			channel.constInfo = text(table.getCell(0, 4));
			channel.serviceType = table.getCell(0, 5);
			// The source is '/'-separated: [2] the frequency, [6] the service id.
			String[] source = channel.constInfo.split("/");
			channel.frequency = source.length > 2 ? source[2] : "";
			channel.serviceId = source.length > 6 ? source[6] : null;
			readProgram(session, channel);
			list.add(channel);
		}
		saveChannels();
		for (ChannelInfo channel : list) {
			saveChannel(channel.name, channel.id, channel.constInfo, channel.frequency, channel.lcn);
		}
	}

	/** Takes the given list as the TV list and reads each channel's present programme again. */
	public void replaceChannels(ArrayList<ChannelInfo> list) {
		ArrayList<ChannelInfo> current = getChannels(LIST_TYPE_TV);
		if (list != current) {
			current.clear();
			current.addAll(list);
		}
		CiplPlayer session = session();
		for (ChannelInfo channel : current) {
			readProgram(session, channel);
		}
	}

	/** The tuner changed: the channels found by the other one are dropped. */
	public void reset() {
		getChannels(LIST_TYPE_TV).clear();
	}

	/** Drops the loaded list, so that it is read again from what was saved. */
	public static void resetChannelState() {
		if (instance != null) {
			instance.channels = null;
		}
	}

	/**
	 * The services of a list changed: a current service that is no longer in it becomes the first
	 * one.
	 */
	public void notifyEvent(int listType) {
		ArrayList<ChannelInfo> list = getChannels(listType);
		if (getChannelPosition(getCurrentServiceIndex()) < 0) {
			setCurrentService(list.isEmpty() ? -1 : list.get(0).id);
		}
	}

	/** After a preset load: the channels come from the middleware again, the first one current. */
	public void resetCurrentChannel(int listType) {
		refreshServiceData();
		setCurrentService(-1);
		notifyEvent(listType);
	}

	/** The current service's middleware index, -1 for none. */
	public int getCurrentServiceIndex() {
		return settings.getInt("current_service", -1);
	}

	public void setCurrentService(int serviceIndex) {
		settings.edit().putInt("current_service", serviceIndex).apply();
	}

	/** The row of a service in the TV list, -1 when it is not listed. */
	public int getChannelPosition(int serviceIndex) {
		ArrayList<ChannelInfo> list = getChannels(LIST_TYPE_TV);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).id == serviceIndex) {
				return i;
			}
		}
		return -1;
	}

	/** The service at a row of the TV list; a row outside the list is taken as the nearest one. */
	public int getServiceId(int listPosition) {
		ArrayList<ChannelInfo> list = getChannels(LIST_TYPE_TV);
		if (list.isEmpty()) {
			return 0;
		}
		return list.get(Math.max(0, Math.min(listPosition, list.size() - 1))).id;
	}

	public static void saveServiceCount(Context context, int count) {
		settings(context).edit().putInt("service_count", count).apply();
	}

	/** The scan state: not finished when a scan starts, with its progress and services found. */
	public static void updateState(Context context, boolean finished, int progress, int found) {
		getInstance(context).setScanFinished(finished);
		saveServiceCount(context, found);
	}

	/** A finished scan makes the EPG sweep of every frequency needed again. */
	public void setScanFinished(boolean finished) {
		settings.edit().putBoolean("epg_scan_needed", finished).remove("epg_swept").apply();
	}

	public boolean isEpgScanNeeded() {
		return settings.getBoolean("epg_scan_needed", false);
	}

	public void setEpgScanNeeded(boolean needed) {
		settings.edit().putBoolean("epg_scan_needed", needed).apply();
	}

	private Set<String> sweptFrequencies() {
		return new HashSet<String>(settings.getStringSet("epg_swept", new HashSet<String>()));
	}

	/** Takes a frequency off the EPG sweep: it has been swept. */
	public void removeFrequency(String frequency) {
		Set<String> swept = sweptFrequencies();
		swept.add(frequency);
		settings.edit().putStringSet("epg_swept", swept).apply();
	}

	public boolean isFrequencyScanned(String frequency) {
		return sweptFrequencies().contains(frequency);
	}

	public int getScannedFrequencyCount() {
		return sweptFrequencies().size();
	}

	// ---- regions and presets

	public ArrayList<RegionItem> getRegions() {
		return getPresets(SOURCE_TYPE_REGION);
	}

	/** The table's entries of a source type. */
	public ArrayList<RegionItem> getPresets(int sourceType) {
		ArrayList<RegionItem> list = new ArrayList<RegionItem>();
		for (RegionItem item : regions) {
			if (item.sourceType == sourceType) {
				list.add(item);
			}
		}
		return list;
	}

	/** The stored region, or the first one. */
	public RegionItem getCurrentRegion(Context context) {
		String name = settings.getString("region", null);
		for (RegionItem item : regions) {
			if (item.name.equals(name)) {
				return item;
			}
		}
		return regions.get(0);
	}

	public void setRegion(Context context, String name) {
		settings.edit().putString("region", name).apply();
	}

	/** The manual scan (frequency and bandwidth) serves the regions that tune by frequency. */
	public boolean isScanHeaderEnabled(Context context) {
		return getCurrentRegion(context).tunerStandard != 2;
	}

	/** The range the device config gives: start kHz, end kHz, bandwidth kHz. */
	public int[] getScanInputConfig() {
		DeviceConfig.PlayDelayInfo range = DeviceConfig.getScanRange();
		return range == null ? new int[0] : new int[] { range.start, range.end, range.bandwidthKhz };
	}

	/** Stores the preset that later launches load instead of the scan file. */
	public static void applyPreset(Context context, boolean enabled, int sourceType, int presetId) {
		settings(context).edit().putBoolean("preset", enabled).putInt("preset_id", sourceType)
				.putInt("preset_sub_id", presetId).apply();
	}

	public static boolean hasSavedPreset(Context context) {
		return settings(context).getBoolean("preset", false);
	}

	public static int getSavedPresetId(Context context) {
		return settings(context).getInt("preset_id", 0);
	}

	public static int getSavedPresetSubId(Context context) {
		return settings(context).getInt("preset_sub_id", 0);
	}

	// ---- settings

	/** Back to the default settings; the launch count stays. */
	public void resetSettings(Context context) {
		int launches = settings.getInt("launch_count", 0);
		settings.edit().clear().putInt("launch_count", launches).apply();
	}

	public static int getMuteState(Context context) {
		return settings(context).getInt("mute", 0);
	}

	public static void setMuteState(Context context, int mute) {
		settings(context).edit().putInt("mute", mute).apply();
	}

	/** The video decoder: 0 software, 2 hardware. */
	public int getVideoCodecMode(Context context) {
		return settings.getInt("video_codec_mode", 2);
	}

	public void setVideoCodecMode(Context context, int mode) {
		settings.edit().putInt("video_codec_mode", mode).apply();
	}

	public boolean isDecoderChecked(Context context) {
		return settings.getBoolean("decoder_checked", false);
	}

	public void setDecoderChecked(Context context, boolean checked) {
		settings.edit().putBoolean("decoder_checked", checked).apply();
	}

	/** The battery shown: 1 the device's, 2 the tuner's. */
	public int getBatteryState(Context context) {
		return settings.getInt("battery", 1);
	}

	public void setBatteryState(Context context, int battery) {
		settings.edit().putInt("battery", battery).apply();
	}

	public void setInBackground(Context context, boolean inBackground) {
		settings.edit().putBoolean("in_background", inBackground).apply();
	}

	/** The last subtitle track chosen, -1 for off. */
	public static int getLastSubtitle(Context context) {
		return settings(context).getInt("last_subtitle", -1);
	}

	public static void saveLastSubtitle(Context context, int index) {
		settings(context).edit().putInt("last_subtitle", index).apply();
	}

	/** "Stereo", "Left" or "Right", null before one is chosen. */
	public static String getLastAudioMode(Context context) {
		return settings(context).getString("last_audio_mode", null);
	}

	public static void saveLastAudioMode(Context context, String mode) {
		settings(context).edit().putString("last_audio_mode", mode).apply();
	}

	public static String getExtraVersionInfo(Context context) {
		return settings(context).getString("extra_version_info", "");
	}

	public void saveExtraVersionInfo(Context context, String versionInfo) {
		settings.edit().putString("extra_version_info", versionInfo).apply();
	}

	public static String getChipsetName(Context context) {
		return Build.HARDWARE;
	}

	// ---- files

	private String path(String folder, boolean file, String extension) {
		File dir = new File(context.getFilesDir(), folder);
		dir.mkdirs();
		if (!file) {
			return dir.getPath();
		}
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return new File(dir, name + extension).getPath();
	}

	/** The file the middleware stores its scan in and restores it from. */
	public String getScanFilePath() {
		return new File(context.getFilesDir(), "services.scan").getPath();
	}

	/** The recordings folder, or with true a new recording file in it. */
	public String getRecordPath(boolean file) {
		return path("record", file, DeviceConfig.isMp4Recording() ? ".mp4" : ".ts");
	}

	/** The snapshots folder, or with true a new snapshot file in it. */
	public String getSnapshotPath(boolean file) {
		return path("snapshot", file, ".bmp");
	}

	public String getStoragePath() {
		return context.getFilesDir().getPath();
	}

	public static String getFilePath(String name) {
		return new File(instance.context.getFilesDir(), name).getPath();
	}

	/** The extension with its dot, or null. */
	public static String getFileExtension(String path) {
		int dot = path.lastIndexOf('.');
		return dot < 0 || dot < path.lastIndexOf('/') ? null : path.substring(dot);
	}

	// ---- thumbnails

	public static void setThumbnailTimeout(boolean timeout) {
		thumbnailTimeout = timeout;
	}

	public void setThumbnailSize(int width, int height) {
		thumbnailWidth = width;
		thumbnailHeight = height;
	}

	// ---- texts and times

	/** The value of "key:value" among the tokens, or null. */
	public static String findValue(String[] tokens, String key) {
		for (String token : tokens) {
			int colon = token.indexOf(':');
			if (colon > 0 && token.substring(0, colon).trim().equals(key)) {
				return token.substring(colon + 1).trim();
			}
		}
		return null;
	}

	/** The value of a key in the signal info text ("status||tuning", ';'-separated tokens). */
	public static String parseValue(String text, String key) {
		return text == null ? null : findValue(text.split("\\|\\||;"), key);
	}

	/** A time "yyyy/MM/dd HH:mm:ss", or null. */
	public Date parseDate(String time) {
		if (time == null) {
			return null;
		}
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(time, new ParsePosition(0));
	}

	/** "HH:mm" of a time "yyyy/MM/dd HH:mm:ss"; another text stays as it is. */
	public String formatTime(String time) {
		Date date = parseDate(time);
		return date == null ? time : new SimpleDateFormat("HH:mm", Locale.US).format(date);
	}

	public boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** A duration in ms as "HH:mm:ss". */
	public static String formatDuration(String millisText) {
		long seconds = Long.parseLong(millisText) / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** The thumbnail and duration of a recording: MainActivity's thumbnail player first, then the database. */
	public static PlaybackSource.ThumbnailInfo getThumbnailInfo(String storagePath, String filePath) {
		PlaybackSource.ThumbnailInfo info = new PlaybackSource.ThumbnailInfo();
		RecordingInfo found = instance.thumbnails == null ? null : instance.thumbnails.get(filePath);
		if (found != null) {
			info.bitmap = BitmapFactory.decodeFile(found.thumbnailPath);
			info.durationText = formatDuration(found.duration);
			return info;
		}
		for (RecordingInfo record : instance.getRecordings()) {
			if (record.filePath.equals(filePath) && record.thumbnailPath != null) {
				info.bitmap = BitmapFactory.decodeFile(record.thumbnailPath);
				info.durationText = record.duration;
				return info;
			}
		}
		return null;
	}

	// ---- recordings

	public SQLiteDatabase getDatabase() {
		return database.getWritableDatabase();
	}

	/** The recordings, oldest first; the list is shared. */
	public ArrayList<RecordingInfo> getRecordings() {
		if (recordings == null) {
			recordings = new ArrayList<RecordingInfo>();
			Cursor cursor = getDatabase().query("recordings",
					new String[] { "file_path", "title", "start_time", "duration", "thumbnail_path" },
					null, null, null, null, "start_time");
			while (cursor.moveToNext()) {
				RecordingInfo record = new RecordingInfo();
				record.filePath = cursor.getString(0);
				record.name = new File(record.filePath).getName();
				record.title = text(cursor.getString(1));
				record.startTime = cursor.getLong(2);
				record.duration = cursor.getString(3);
				record.thumbnailPath = cursor.getString(4);
				recordings.add(record);
			}
			cursor.close();
		}
		return recordings;
	}

	public void addRecording(RecordingInfo record) {
		record.name = new File(record.filePath).getName();
		getRecordings().add(record);
	}

	public static void saveRecordingToDb(SQLiteDatabase db, RecordingInfo record, float aspectRatio) {
		ContentValues values = new ContentValues();
		values.put("file_path", record.filePath);
		values.put("title", record.title);
		values.put("start_time", record.startTime);
		values.put("duration", record.duration);
		values.put("thumbnail_path", record.thumbnailPath);
		values.put("aspect_ratio", aspectRatio);
		db.insertWithOnConflict("recordings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The recording's thumbnail file, "" when it has none. */
	public static String getThumbnailPath(SQLiteDatabase db, String filePath) {
		Cursor cursor = db.query("recordings", new String[] { "thumbnail_path" }, "file_path = ?",
				new String[] { filePath }, null, null, null);
		String path = cursor.moveToFirst() ? text(cursor.getString(0)) : "";
		cursor.close();
		return path;
	}

	public static void deleteFromDb(SQLiteDatabase db, String filePath) {
		db.delete("recordings", "file_path = ?", new String[] { filePath });
	}

	/** The app's database: the saved channel list and the recordings. */
	private static class Database extends SQLiteOpenHelper {

		Database(Context context) {
			super(context, "ctvplayer.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table channel_list (channel_name text, id integer,"
					+ " channel_const_info text, channel_hz text, channel_lcn text)");
			db.execSQL("create table recordings (file_path text primary key, title text,"
					+ " start_time integer, duration text, thumbnail_path text, aspect_ratio real)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
