/*
 * Wraps a native player library behind one shared object. The constructor loads the library,
 * creates and opens a manager, registers itself for events, creates the default session and reads
 * the license. Up to three SessionItems hold player handles and listener slots: the default
 * session and two extra sessions created on demand. The library calls eventCallback, which holds
 * the static lock, finds the session by name and turns each event name into calls on that
 * session's listeners. Static state also tracks the tuner type, which is used to pick a device
 * index, and whether the live tuner was closed internally.
 */
package com.soldalio.ctv.player;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplEventCallback;
import com.soldalio.cipl.CiplPlayer;
import com.soldalio.cipl.CiplResult;
import com.soldalio.cipl.DelimitedTable;

/**
 * The library reaches this object through eventCallback and subtitleCallback once
 * setEventCallback(this) succeeds in the constructor.
 */
public class CiplContainer implements CiplEventCallback {

	private final static String TAG = "CiplContainer";

	/**
	 * The constructor overwrites this when it gets a non-empty name. isLivingTuner compares
	 * against it, and getSession falls back to the default item for any name that is not one of
	 * the two extra names.
	 */
	public static String mDefSessionStr = "sessionA";
	/**
	 * getSession matches this name exactly and returns the item made by createRecordSession.
	 */
	public static String mSessionStr_Ex1 = "ThumbnailSession";
	/**
	 * getSession matches this name exactly and returns the item made by createGTNSession.
	 */
	public static String mSessionStr_Ex2 = "GetThumbnailSession";
	/**
	 * Built on the first call to getCiplContainerInstance; later calls return it and ignore their
	 * arguments.
	 */
	private static CiplContainer mCiplContainer = null;
	private Cipl mCiplMgr = null;
	/**
	 * Null until the first CIPL_TVC_StreamTimeGet event for a session with a playback listener
	 * stores payload cell 0 here.
	 */
	private String mStreamTime = null;
	/**
	 * Created only when the default session is made. Each battery event updates this one object in
	 * place and passes it to the listener, so every listener and getTunerBatteryStatus see the
	 * same instance.
	 */
	private ProgressValue mTunerBattery = null;
	/**
	 * Static, so every SessionItem setter that locks, and both callbacks, share one monitor across
	 * all instances.
	 */
	private static Object mLock = new Object();
	/**
	 * Set by closeLivingTuner. pauseLivingTuner does nothing while it is true; restoreLivingTuner
	 * runs only while it is true and clears it.
	 */
	private static boolean g_IsTunerCloseByInternal = false;
	/**
	 * getExpirationTime returns an empty string when the license expiration equals this value.
	 */
	public static String mUnlimitVersion = "----/--/--";
	
	/**
	 * One session's player handle, its name and its listener slots. onEventCallback reads the
	 * slots directly to dispatch. Most setters assign under mLock, so a change waits for any
	 * dispatch in progress; setEofListener and setSignalInfoListener assign without it.
	 */
	public static class SessionItem {
		/**
		 * Package-private so onEventCallback can read it directly, like signalInfoListener.
		 */
		ScanListener scanListener = null;
		private PlaybackListener playbackListener = null;
		private ProgramUpdateListener programUpdateListener = null;
		private SubtitleDisplayListener subtitleDisplayListener = null;
		private SubtitleListener subtitleListener = null;
		private CaptionListener captionListener = null;
		private ThumbnailListener thumbnailListener = null;
		private ServiceListener serviceListener = null;
		private RecordListener recordListener = null;
		private ParentalListener parentalListener = null;
		private FileEofListener eofListener = null;
		SignalInfoListener signalInfoListener = null;
		public CiplPlayer ciplSession = null;
		public String sessionName = null;
		
		/**
		 * Called with isScanFinished false on each progress event, and with true and zero values
		 * once the scan ends.
		 */
		public interface ScanListener{
			public void onScanUpdate(boolean isScanFinished, int persent, int tuneFrequency, boolean isTuned);
		}
		public interface FileEofListener{
			public void onEof();
		}
		public interface ProgramUpdateListener{
			public void onProgramUpdate();			
		}
		public interface SubtitleListener{
			public void onSubtitleText(String subtitleText);
		}
		public interface CaptionListener{
			public void onCaptionChanged();
		}
		public interface SubtitleDisplayListener{
			public void onSubtitleBitmap(int[] pixels, int width, int height);	// OSD display was refreshed, need re-rendering
			public void onSubtitleCleared();	// OSD display was cleared, need to clear the screen.
		}
		/**
		 * onSignalStrength, onServiceInfoUpdated, onServiceUpdate, onServiceResorting,
		 * onLockUpdating and onUnlockUpdated are delivered only for the default live session; the
		 * other methods are delivered for any session.
		 */
		public interface PlaybackListener{
			public void onVideoSourceChanged(int width, int height);
			public void onBatteryChanged(ProgressValue batterStatus);
			public void onSignalStrength(String strength);
			/**
			 * onEventCallback passes the session name as the second argument.
			 */
			public void onInitialEnd(boolean success,String channelUrl);
			public void onVersionInfo(String verionInfo);
			public void onDeinitialEnd();
			public void onFileEof();
			public void onStreamTimeGet();
			public void onDeviceOpTimeout();
			public void onLockUpdating();
			public void onUnlockUpdated();
			public void onServiceInfoUpdated(); ///< 媒体播放时，当前岁播服务的在服务列表中的位置发生变化
			public void onServiceUpdate();	///< 媒体播放时，当前岁播服务相关的信息有更新
			public void onServiceResorting();	///< 媒体播放时，当前岁播服务的服务列表重排再需要刷新的第一个位置
			public void onVideoInfoReady();
			public void onFirstVideoFrame();
			public void onFirstAudioFrame();
		}
		public interface ServiceListener{
			public void onServiceChanged();
			public void onServiceChanging();
		}

		public interface ThumbnailListener{
			/**
			 * filePath is payload cell 0 for ThumbnailEnd and ThumbnailBmpMem, and null for
			 * ThumbnailCancel.
			 */
			public void onThumbnail(SessionItem session,String filePath);
		}

		public interface RecordListener{
			/**
			 * Called only with a non-empty path taken from the payload.
			 */
			public void onNewFileCreated(String path);

			/**
			 * Receives an empty string when the event carries no payload.
			 */
			public void onNoDiskSpace(String path);

			public void onOutOfFileLimit();

			/**
			 * No path is passed, although onEventCallback parses one for logging.
			 */
			public void onFileFinished();

			public void onSnapshotSaved(String path);
		}

		public interface ParentalListener{
			public void onParentalBlock();

			public void onParentalPass();
		}

		public interface SignalInfoListener{
			/**
			 * Receives the raw third notification field, not a parsed cell.
			 */
			public void onExtraVersionInfo(String versionInfo);
		}
		public void setScanListener(ScanListener l){
			synchronized (mLock) {
				scanListener = l;
			}
			
		}
		/**
		 * Assigned without mLock, unlike most setters.
		 */
		public void setEofListener(FileEofListener l){
			eofListener=l;
		}
		public void setSubtitleListener(SubtitleListener l){
			synchronized (mLock) {
				subtitleListener = l;
			}
			
		}
		public void setPlaybackListener(PlaybackListener l){
			synchronized (mLock) {
				playbackListener = l;
			}
		}
		public void setProgramUpdateListener(ProgramUpdateListener l){
			synchronized (mLock) {
				Log.i(TAG, "setProgramUpdateListener: " + l);
				programUpdateListener = l;
			}
			
		}

		public void setRecordListener(RecordListener l){
			synchronized (mLock) {
				recordListener = l;
			}
		}

		public void setParentalListener(ParentalListener l){
			synchronized (mLock) {
				parentalListener = l;
			}
		}
		public void setServiceListener(ServiceListener l){
			synchronized (mLock) {
				serviceListener = l;
			}
		}

		public void setCaptionListener(CaptionListener l){
			synchronized (mLock) {
				captionListener = l;
			}

		}
		public void setSubtitleDisplayListener(SubtitleDisplayListener l){
			synchronized (mLock) {
				subtitleDisplayListener = l;
			}
		}
		public void setThumbnailListener(ThumbnailListener l){
			synchronized (mLock) {
				thumbnailListener = l;
			}
		}

		public void setSignalInfoListener(SignalInfoListener l){
			signalInfoListener = l;
		}
	}

	private Context mContext;
	/**
	 * These values are also the keys of mFrontendArray, so a type and its front-end name share one
	 * index.
	 */
	static final int TUNER_TYPE_DVBT2 = 0;
	static final int TUNER_TYPE_DVBT  = 1;
	static final int TUNER_TYPE_ISDBT = 2;
	static final int TUNER_TYPE_ATSC  = 3;
	static final int TUNER_TYPE_UNDEFINE = -1;
	/**
	 * Static and shared. getDeviceIndex accepts a device only when its front-end column matches
	 * this type, so while it stays undefined no device index is found.
	 */
	private static int mTunerType  = TUNER_TYPE_UNDEFINE;
	public static void setTunerType(int type){
		mTunerType = type;
	}
	public static int getTunerType(){
		return mTunerType;
	}
	
	/**
	 * Scans indices 0 to size-1 with get(i), which works because the keys are the contiguous
	 * values 0 to 3. For example, "dvb-t" matches case-insensitively at 1 and returns
	 * TUNER_TYPE_DVBT; an unknown name returns -1.
	 */
	public int getTunerTypeByString(String strTunerType){
		int i = 0;
		for(i = 0; i < mFrontendArray.size(); i++)
		{
			if(strTunerType.equalsIgnoreCase(mFrontendArray.get(i)))
				return i;
		}
		return -1;
	}
	/**
	 * Default session item; stays null unless the constructor reaches the session-creation success
	 * branch.
	 */
	private SessionItem mGESessoinItem = null;
	/**
	 * Item for mSessionStr_Ex1; set by createRecordSession and cleared by destoryRecordSession.
	 */
	private SessionItem mTNSessionItem = null;
	/**
	 * Item for mSessionStr_Ex2; set by createGTNSession and cleared by destoryGTNSession.
	 */
	private SessionItem mGTNSessionItem = null;
	/**
	 * Last CIPL_TVC_SignalInfo payload from any session.
	 */
	public String mStrExtraVersionInfo = "";
	
	/**
	 * Text after the first colon of license cell 4; stays empty if the license table is null.
	 */
	private String mExpirationTime = "";
	public SparseArray<String> mFrontendArray = new SparseArray<String>();
	
	/**
	 * Lazy singleton; the context and session name matter only on the first call.
	 */
	public static CiplContainer getCiplContainerInstance(Context con, String sessionName) {
		if (mCiplContainer == null) {
			mCiplContainer = new CiplContainer(con, sessionName);
		}
			
		return mCiplContainer;
	}

	/**
	 * Runs load library, create manager, open manager, set callback and create session in that
	 * order. Each failing step logs and undoes the earlier steps, so nothing further is set up. A
	 * failed setEventCallback only logs and setup goes on.
	 */
	public CiplContainer(Context context, String sessionName) {
		mFrontendArray.put(TUNER_TYPE_DVBT2, "DVB-T2");
		mFrontendArray.put(TUNER_TYPE_DVBT,  "DVB-T");
		mFrontendArray.put(TUNER_TYPE_ISDBT, "ISDB-T");
		mFrontendArray.put(TUNER_TYPE_ATSC,  "ATSC");
		CiplResult res;

		// A null or empty name keeps the current static default name.
		if ((sessionName != null) && !sessionName.equals("")) {
			mDefSessionStr = sessionName;
		}

		String libssPath = null;
		Log.d(TAG, "java.library.path: " + System.getProperty("java.library.path"));
		Log.d(TAG, "sun.arch.data.model: " + System.getProperty("sun.arch.data.model"));
		
		mContext = context;

		mCiplMgr = new Cipl();
		// The player is bound to the session by name only, so it can be built before the library
		// loads. The session itself is created further down. (char) 0x1a is the escape character
		// used for every DelimitedTable in this class.
		final CiplPlayer ciplSession = new CiplPlayer(mDefSessionStr,
				mCiplMgr, (char) 0x1a);

		// Load the library.
		// Cipl.loadLibrary() need to be called firstly.
		libssPath = GetAppLibPath();

		// On failure nothing else is created, so mGESessoinItem stays null and getCiplSession
		// returns null.
		res = mCiplMgr.loadLibrary(libssPath);
		if (res.isFailure()) {
			Log.e(TAG, "Cannot load library: " + res.getLabel());
		} else {
			// Create and open a manager.
			// Cipl.createManager() need to be called secondly.

			res = mCiplMgr.createManager();
			if (res.isFailure()) {
				Log.e(TAG, "Cannot create manager: " + res.getLabel());

				// Undo in reverse order: the manager was not made, so only the library is
				// unloaded.
				mCiplMgr.unloadLibrary();
			} else {
				mCiplMgr.setManagerEnv("MyPathname","10ismypath");
				mCiplMgr.setManagerEnv("MyPathname","20ismypath");
				mCiplMgr.getManagerEnv("MyPathname");


				// Cipl.openManager() need to be called
				// after Cipl.createManager().
				res = mCiplMgr.openManager(0,
						(char) 0x1a);
				if (res.isFailure()) {
					Log.e(TAG, "Cannot open manager: " + res.getLabel());

					// The open failed, so the created manager is destroyed before the library is
					// unloaded.
					mCiplMgr.destroyManager();

					mCiplMgr.unloadLibrary();
				} else {
					// Set the CiplEventCallback to the manager.
					// Note that this is optional.
					res = mCiplMgr.setEventCallback(this);
					if (res.isFailure()) {
						Log.e(TAG,
								"Cannot set event callback: " + res.getLabel());
					}

					// Need to open session before using.
					res = mCiplMgr.createSession(mDefSessionStr,
							0);

					if (res.isFailure()) {
						Log.e(TAG, "Cannot open session: " + res.getLabel());

						// Session creation failed, so the manager and library are torn down just
						// as for an open failure.
						mCiplMgr.destroyManager();

						mCiplMgr.unloadLibrary();
					} else {
						// Text commands run through the manager; their results are not checked.
						mCiplMgr.execute(null, "select session "+mDefSessionStr);
						mCiplMgr.execute(null, "wait device manager");
						mCiplMgr.execute(null, "show device");
						mGESessoinItem = new SessionItem();
						mGESessoinItem.ciplSession = ciplSession;
						mGESessoinItem.sessionName = mDefSessionStr;

						mTunerBattery = new ProgressValue();

						// Every cell of row 0 is logged. Cell 4 is split on ':' and the second
						// piece is kept, so "exp:never" gives "never", and "a:b:c" gives "b".
						DelimitedTable dt = ciplSession.showItem("license");//show license
						if(dt!=null) {
							Log.i(TAG,"License info:");
							int count = dt.getColumnCount(0);
							for(int i=0;i<count;i++)
								Log.i(TAG,dt.getCell(0, i));
							mExpirationTime = (dt.getCell(0, 4).split(":"))[1];
							Log.i(TAG,"mExpirationTime: "+mExpirationTime);
						}
					}
				}
			}
		}
	}

	/**
	 * The native library path comes from DeviceConfig for this context.
	 */
	private String GetAppLibPath() {
		String libPath = DeviceConfig.getLibPath(mContext);
		Log.d(TAG, "libPath: " + libPath);
		return libPath;
	}

	/**
	 * Convenience overload: the context is not read; it uses the configured device name and open
	 * option 1.
	 */
	public static int getDeviceIndex(Context mContext, Cipl ciplMgr) {
		return getDeviceIndex(ciplMgr, DeviceConfig.getDeviceName(), 1);
	}

	/**
	 * Null unless the constructor completed every setup step.
	 */
	public CiplPlayer getCiplSession() {
		return mGESessoinItem == null ? null : mGESessoinItem.ciplSession;
	}

	/**
	 * Runs "show device" and parses output field 1 as a table whose column 1 is a device id and
	 * column 4 is a front-end type. It returns the first row whose id equals deviceName and whose
	 * type matches mTunerType, otherwise -1. For example, with rows [X, DVB-T] and [X, ATSC] and
	 * type ATSC, it returns 1.
	 */
	public static int getDeviceIndex(Cipl ciplMgr, String deviceName, int openOption) {
		int ret = -1;

		if (ciplMgr == null || deviceName == null) {
			Log.e(TAG, "Cannot find device -- ");
			return -1;
		}

		String[] result = ciplMgr.execute(null, "show device");

		// No device output means no index.
		if (result[1] == null || result[1].equals("")) {
			ret = -1;
		} else {
			DelimitedTable table = new DelimitedTable(result[1], (char) 0x1a);
			String detailid = null;
			String strfrontType = null;
			int count = table.getRowCount();
			int index = -1;
			for (index = 0; index < count; index++) {
				detailid = table.getCell(index, 1);
				Log.i(TAG, "[" + table.getCell(index, 4) + "]: "
						+ table.getCell(index, 1));
				if (detailid != null && detailid.equals(deviceName)) {
					strfrontType = table.getCell(index, 4);
					Log.i(TAG, "found device: [" + table.getCell(index, 4)
							+ "]: " + table.getCell(index, 1));
					if (mTunerType == TUNER_TYPE_DVBT
					  && strfrontType != null && strfrontType.equals("DVB-T")) {
						Log.e(TAG, "FOUND DVBT Device, index:" + index);
						break;
					} else if (mTunerType == TUNER_TYPE_ISDBT
							&& strfrontType != null
							&& strfrontType.equals("ISDB-T")) {
						Log.e(TAG, "FOUND ISDBT Device, index:" + index);
						break;
					}
					else if (mTunerType == TUNER_TYPE_ATSC
							&& strfrontType != null
							&& strfrontType.equals("ATSC")) {
						Log.e(TAG, "FOUND ATSC Device, index:" + index);
						break;
					}
					else if (mTunerType == TUNER_TYPE_DVBT2
						&& strfrontType != null
						&& strfrontType.equals("DVB-T2")) {
						Log.e(TAG, "FOUND DVBT2 Device, index:" + index);
						break;
					}
				}
			}
			// The loop ran to the end without a break, so no row matched.
			if (index == count)
				index = -1;
			ret = index;
		}

		if (ret == -1) {
			Log.e(TAG, "Cannot find device -- " + deviceName);
		}
		return ret;
	}

	/**
	 * True for every tuner type except ATSC, including undefined; for ATSC, DeviceConfig decides.
	 */
	public static boolean useLcnToDisplay(){
		return mTunerType!=TUNER_TYPE_ATSC||DeviceConfig.isLcnDisplayEnabled();
	}

	public String getStreamTime() {
		return mStreamTime;
	}

	public ProgressValue getTunerBatteryStatus() {
		return mTunerBattery;
	}

	/**
	 * True only for the current default session name.
	 */
	public boolean isLivingTuner(String sessionName){
		return sessionName.equals(mDefSessionStr);
	}
	/**
	 * Selects service -1 on the default session unless the tuner was closed internally. It leaves
	 * g_IsTunerCloseByInternal unchanged either way.
	 */
	public void pauseLivingTuner(String header) {
		Log.i(TAG, header + ": pauseLivingTuner");
		if (g_IsTunerCloseByInternal) {
			Log.i(TAG, header + ": tuner also closed, not need pause it");
			return;
		}
		
		final CiplPlayer ciplSession = getCiplSession();
		if(ciplSession != null)
		{
			CiplResult result = ciplSession.select("service", -1);
			if (result.isFailure()) {
				Log.e(TAG, header + ": select -1 found error");
			} else {
				Log.i(TAG, header + ": select -1 succeed");
			}
		}
	}

	/**
	 * Only acts after closeLivingTuner. It selects service -1 and clears the flag even if the
	 * select fails; if there is no default session, the flag stays set.
	 */
	public void restoreLivingTuner(String header) {
		Log.i(TAG, header + ": restoreLivingTuner");
		if (!g_IsTunerCloseByInternal) {
			Log.i(TAG, header + ": tuner is working, not need restore it");
			return;
		}
		
		final CiplPlayer ciplSession = getCiplSession();
		if(ciplSession != null)
		{
			CiplResult result = ciplSession.select("service", -1);
			if (result.isFailure()) {
				Log.e(TAG, header + ": select -1 found error");
			} else {
				Log.i(TAG, header + ": select -1 succeed");
			}
			
			g_IsTunerCloseByInternal = false;
		}
	}
	
	/**
	 * Selects service -2 on the default session and sets the flag even when the select fails; with
	 * no session, the flag is left alone.
	 */
	public void closeLivingTuner(String header) {
		Log.i(TAG, header + ": closeLivingTuner");
		final CiplPlayer ciplSession = getCiplSession();
		if(ciplSession != null)
		{
			CiplResult result = ciplSession.select("service", -2);
			if (result.isFailure()) {
				Log.e(TAG, header + ": select -2 found error, close tuner failed");
			} else {
				Log.e(TAG, header + ": select -2 OK, close tuner succeed");
			}
			
			g_IsTunerCloseByInternal = true;
		}
	}
	
	/**
	 * Holding mLock for the whole dispatch means listener methods run under the lock, and setter
	 * calls on other threads wait until the dispatch finishes.
	 */
	public void eventCallback(String[] notification) {
		synchronized (mLock) {
			onEventCallback(notification);
		}
	}

	/**
	 * The player handle is built before the native session exists. On failure it returns null and
	 * leaves any earlier item in place; on success it replaces mGTNSessionItem with an item that
	 * has no listeners yet.
	 */
	public CiplPlayer createGTNSession()
	{
		final CiplPlayer ciplSession = new CiplPlayer(mSessionStr_Ex2,
				mCiplMgr, (char) 0x1a);
		CiplResult res = mCiplMgr.createSession(mSessionStr_Ex2, 0);
		if(res.isFailure()){
			Log.e(TAG, "Can not create session[" + mSessionStr_Ex2 + "] : " + res.getLabel());
			return null;
		}else{
			Log.i(TAG, "createSession succes:"+mSessionStr_Ex2);
			mGTNSessionItem = new SessionItem();
			mGTNSessionItem.ciplSession = ciplSession;
			mGTNSessionItem.sessionName = mSessionStr_Ex2;

			return ciplSession;
		}
	}
	
	/**
	 * Same steps as createGTNSession, for mSessionStr_Ex1 and mTNSessionItem.
	 */
	public CiplPlayer createRecordSession()
	{
		final CiplPlayer ciplSession = new CiplPlayer(mSessionStr_Ex1,
				mCiplMgr, (char) 0x1a);
		CiplResult res = mCiplMgr.createSession(mSessionStr_Ex1, 0);
		if(res.isFailure()){
			Log.e(TAG, "Can not create session[" + mSessionStr_Ex1+ "] : " + res.getLabel());
			return null;
		}else{
			Log.i(TAG, "createSession succes:"+mSessionStr_Ex1);
			mTNSessionItem = new SessionItem();
			mTNSessionItem.ciplSession = ciplSession;
			mTNSessionItem.sessionName = mSessionStr_Ex1;

			return ciplSession;
		}
	}

	/**
	 * Does nothing when no item exists. It clears the item even if destroySession reports failure,
	 * so a later create starts fresh.
	 */
	public void destoryGTNSession()
	{
		if(mGTNSessionItem!=null)
		{
			Log.d(TAG, "Delete session : " + mSessionStr_Ex2);
			CiplResult	ret = mCiplMgr.destroySession(mSessionStr_Ex2);
			if(ret.isFailure())
				Log.e(TAG, "Destroy session[" + mSessionStr_Ex2  + "] error: " + ret.getLabel());
			mGTNSessionItem = null;
		}
	}

	/**
	 * Same steps as destoryGTNSession, for the mSessionStr_Ex1 session.
	 */
	public void destoryRecordSession()
	{
		if(mTNSessionItem!=null)
		{
			Log.d(TAG, "Delete session : " + mSessionStr_Ex1);
			CiplResult	ret = mCiplMgr.destroySession(mSessionStr_Ex1);
			if(ret.isFailure())
				Log.e(TAG, "Destroy session[" + mSessionStr_Ex1  + "] error: " + ret.getLabel());
			mTNSessionItem = null;
		}
	}
	
	/**
	 * A null name gives null. Either extra name gives its item, which may be null. Any other name,
	 * such as "sessionA" or "foo", gives the default item.
	 */
	public SessionItem getSession(String sessionName){
		if (sessionName == null) {
			return null;
		}

		if	  (sessionName.equals(mSessionStr_Ex1))		return mTNSessionItem;
		else if (sessionName.equals(mSessionStr_Ex2))		return mGTNSessionItem;

		return mGESessoinItem;
	}
	/**
	 * The unlimited marker becomes an empty string; any other value is returned as read from the
	 * license.
	 */
	public String getExpirationTime(){
		return mExpirationTime.equals(mUnlimitVersion)?"":mExpirationTime;
	}

	public Cipl getCiplMgr (){
		return mCiplMgr;
	}
	
	/**
	 * notification[0] is the session name, [1] is an event table whose row 0 holds the event name
	 * and its parameters, and [2] is an optional payload table. At most one branch runs per event.
	 */
	public void onEventCallback(String[] notification) {
		final SessionItem sessionItem = getSession(notification[0]);
		if (sessionItem == null) {
			return;
		}
		final boolean isLivingTuner = isLivingTuner(sessionItem.sessionName);

		DelimitedTable dt = new DelimitedTable(notification[1], (char) 0x1a);
		// Events whose row 0 has only the name and no parameter cell are dropped here.
		if (dt.getColumnCount(0) <= 1)
			return;

		if (dt.getCell(0, 0).equals("CIPL_TVC_ScanProgress")) {
			if (sessionItem.scanListener != null) {
				DelimitedTable infoTable = new DelimitedTable(notification[2],
						(char) 0x1a);
				// Payload cell 0 is progress and cell 1 is frequency; parse errors are not caught
				// in this branch.
				int progress = Integer.parseInt(infoTable.getCell(0, 0));
				int freq = Integer.parseInt(infoTable.getCell(0, 1));
				Log.d(TAG, "progress = " + progress + " frequence = " + freq);
				// Event parameter "0" means the frequency tuned; any other value reports it as
				// untuned.
				if (dt.getCell(0, 1).equals("0")) {
					Log.d(TAG, "Tuned!!!!!");
					sessionItem.scanListener.onScanUpdate(false, progress,
							freq, true);
				} else {
					Log.d(TAG, "Untuned!!!!!! ");
					sessionItem.scanListener.onScanUpdate(false, progress,
							freq, false);
				}
			}
		} else if (dt.getCell(0, 0).equals("CIPL_TVC_ScanEnd")) {
			if (sessionItem.scanListener != null) {
				sessionItem.scanListener.onScanUpdate(true, 0, 0, false);
			}

		}else if (dt.getCell(0, 0).equals("CIPL_MPL_CurrFileEOF")) {
			if(sessionItem.playbackListener != null)
				sessionItem.playbackListener.onFileEof();
			if(sessionItem.eofListener != null)
				sessionItem.eofListener.onEof();
		}else if (dt.getCell(0, 0).equals("CIPL_TVC_InitialEnd")) {
			if(sessionItem.playbackListener != null){
				String strResult=dt.getCell(0, 1);
				Log.d(TAG,"["+sessionItem.sessionName +"] CIPL_TVC_InitialEnd: "+dt.getCell(0, 1));
				// Success when the result code is missing or "0"; for example, "3" reports
				// failure.
				boolean result=strResult==null||strResult.equals("0");
				sessionItem.playbackListener.onInitialEnd(result, sessionItem.sessionName);
			}
		} else if (dt.getCell(0, 0).equals("CIPL_TVC_DeinitialEnd")) {
			if(sessionItem.playbackListener != null)
				sessionItem.playbackListener.onDeinitialEnd();

		} else if (dt.getCell(0, 0).equals("CIPL_MPL_VideoSrcChanged")) {
			if(sessionItem.playbackListener != null){
				int width=0,height=0;
				// On a parse failure the sizes stay 0, or keep the width if only the height fails,
				// and the listener is still called.
				try {
						width=Integer.parseInt(dt.getCell(0, 1));
						height=Integer.parseInt(dt.getCell(0, 2));

				} catch (Exception e) {
					e.printStackTrace();
				}
				sessionItem.playbackListener.onVideoSourceChanged(width, height);
			}
		} else if (dt.getCell(0, 0).equals("CIPL_MPL_VideoInfoReady")) {
			if(sessionItem.playbackListener != null){
				sessionItem.playbackListener.onVideoInfoReady();
			}
		} else if (dt.getCell(0, 0).equals("CIPL_TVC_StreamTimeGet")) {
			if(sessionItem.playbackListener != null){
				DelimitedTable dt2 = new DelimitedTable(notification[2], (char)0x1a);
				// Stored before the listener runs, so it can read the value through getStreamTime.
				mStreamTime = dt2.getCell(0, 0);
				Log.d(TAG, " Streaming time:" + mStreamTime);
				sessionItem.playbackListener.onStreamTimeGet();
			}
		} else if (dt.getCell(0, 0).equals("CIPL_TVC_SignalChanged")) {
			if(sessionItem.playbackListener != null && isLivingTuner){
				// Status "2" is skipped; otherwise strength is cell 2 and is forwarded only when
				// non-empty.
				if (!dt.getCell(0, 1).equalsIgnoreCase("2")) {
					String strSignalStrength = dt.getCell(0, 2);
					if (strSignalStrength != null
							&& !strSignalStrength.equals("")) {
						Log.i(TAG, "signal strength is : "
								+ strSignalStrength);

						sessionItem.playbackListener
								.onSignalStrength(strSignalStrength);
					}
				}
			}
		} else if (dt.getCell(0, 0).equals("CIPL_PGD_ProgramUpdate")) {
			if(sessionItem.programUpdateListener != null && isLivingTuner){
				Log.d(TAG, "PGD_ProgramUpdate-->");
				dt.getCell(0, 1);
				dt.getCell(0, 2);
				sessionItem.programUpdateListener.onProgramUpdate();
			}
		} else if (dt.getCell(0, 0).equals("CIPL_TVC_SDBatteryChanged")) {
			String level= dt.getCell(0, 1);
			String charge=dt.getCell(0, 2);
			Log.d(TAG, "Battery status changed, level: "+ level + ", charge:"+charge);
			// The battery object updates whether or not a listener exists. For example, level "80"
			// and charge "1" give value 80 and active true; a missing level gives 0.
			mTunerBattery.setValue(level == null ? 0 : Integer.parseInt(level));
			mTunerBattery.setActive((charge!=null&&Integer.parseInt(charge)!=0));
			if(sessionItem.playbackListener != null) {
				Log.d(TAG, "Battery status changed 2, level: "+ mTunerBattery.getValue()+", charge:"+mTunerBattery.getActive());
				sessionItem.playbackListener.onBatteryChanged(mTunerBattery);
			}
		} else if (dt.getCell(0, 0).equals("CIPL_PGD_ServiceInfoUpdated")) {
			Log.d(TAG, "PGD_ServiceInfoUpdated");
			if(sessionItem.playbackListener != null && isLivingTuner){
				sessionItem.playbackListener.onServiceInfoUpdated();
			}
		} else if (dt.getCell(0, 0).equals("CIPL_PGD_ServiceUpdate")) {
			Log.d(TAG, "CIPL_PGD_ServiceUpdate");
			if(sessionItem.playbackListener != null && isLivingTuner){
				sessionItem.playbackListener.onServiceUpdate();
			}
		} else if (dt.getCell(0, 0).equals("CIPL_PGD_ServiceResorting")) {
			Log.d(TAG, "CIPL_PGD_ServiceResorting");
			if(sessionItem.playbackListener != null && isLivingTuner){
				sessionItem.playbackListener.onServiceResorting();
			}
		} else if (dt.getCell(0, 0).equals("CIPL_MPL_SubtitleText")) {	///< 媒体文件播放时，字幕文本信息
			if(sessionItem.subtitleListener != null){
				Log.d(TAG, "======MPL_SubtitleText");
				if (notification[2] != null)
					Log.i(TAG, "Subtitle-->" + notification[2]);
				if(sessionItem.subtitleListener != null)
					sessionItem.subtitleListener.onSubtitleText(notification[2]);
			}
		} else if (dt.getCell(0, 0).equals("CIPL_TVC_CaptionChanged")||dt.getCell(0, 0).equals("CIPL_TVC_SubtitleChanged")){
			if(sessionItem.captionListener != null){
				Log.d(TAG, "TVC_CC Changed!");
				sessionItem.captionListener.onCaptionChanged();
			}
		} else if (dt.getCell(0, 0).equals("CIPL_MSS_ThumbnailEnd")) {
			if(sessionItem.thumbnailListener != null){
				String filePath = null;
				// Parse and listener exceptions are caught and printed, so a failing thumbnail
				// listener does not stop the dispatch thread.
				try {
					DelimitedTable dt2 = new DelimitedTable(notification[2], (char) 0x1a);
					filePath = dt2.getCell(0, 0);
					Log.d(TAG, "file Path = " + filePath);
					sessionItem.thumbnailListener.onThumbnail(sessionItem, filePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (dt.getCell(0, 0).equals("CIPL_MSS_ThumbnailBmpMem")) {
			if(sessionItem.thumbnailListener != null){
				String filePath = null;
				try {
					DelimitedTable dt2 = new DelimitedTable(notification[2], (char) 0x1a);
					filePath = dt2.getCell(0, 0);
					sessionItem.thumbnailListener.onThumbnail(sessionItem, filePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if(dt.getCell(0, 0).equals("CIPL_MSS_ThumbnailCancel")){
			if(sessionItem.thumbnailListener != null){
				Log.d(TAG, "CIPL_MSS_ThumbnailCancel");
				sessionItem.thumbnailListener.onThumbnail(sessionItem, null);
			}
		} else if (dt.getCell(0, 0).equals("CIPL_TVC_ServiceChanged")) {
			if(sessionItem.serviceListener != null){
				sessionItem.serviceListener.onServiceChanged();
			}
		} else if (dt.getCell(0, 0).equals("CIPL_TVC_ServiceChanging")) {
			if(sessionItem.serviceListener != null){
				sessionItem.serviceListener.onServiceChanging();
			}
		} else if (dt.getCell(0, 0).equals("CIPL_MRE_CreateNewFile")) {
			Log.i(TAG,"-->CIPL_MRE_CreateNewFile");
			if(sessionItem.recordListener != null){
				Log.i(TAG,"CIPL_MRE_CreateNewFile------->1");
				String filePath = null;
				try {
					DelimitedTable dt2 = new DelimitedTable(notification[2], (char)0x1a);
					filePath = dt2.getCell(0, 0);
					Log.d(TAG, "file Path = " + filePath);
					// Empty or missing paths are logged but not delivered.
					if (filePath != null && !filePath.equals(""))
						sessionItem.recordListener.onNewFileCreated(filePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i(TAG,"CIPL_MRE_CreateNewFile------->2");
			}
		} else if (dt.getCell(0, 0).equals("CIPL_MRE_NoDiskSpace")) {
			Log.i(TAG,"CIPL_MRE_NoDiskSpace------->");
			if(sessionItem.recordListener != null){
				String filePath = "";
				// An empty payload leaves the path as an empty string for onNoDiskSpace.
				if(notification[2].length() != 0){
					DelimitedTable dt2 = new DelimitedTable(notification[2], (char)0x1a);
					filePath = dt2.getCell(0, 0);
				}
				Log.d(TAG, "record file Path = " + filePath);
				sessionItem.recordListener.onNoDiskSpace(filePath);
			}
		} else if (dt.getCell(0, 0).equals("CIPL_MRE_OutOfFileLmt")) {
			Log.i(TAG,"CIPL_MRE_OutOfFileLmt------->");
			if(sessionItem.recordListener != null){
				sessionItem.recordListener.onOutOfFileLimit();
			}
		} else if (dt.getCell(0, 0).equals("CIPL_MRE_FileFinished")) {
			Log.i(TAG,"CIPL_MRE_FileFinished------->");
			if(sessionItem.recordListener != null){
				String filePath = "";
				if(notification[2].length() != 0){
					DelimitedTable dt2 = new DelimitedTable(notification[2], (char)0x1a);
					filePath = dt2.getCell(0, 0);
				}
				Log.d(TAG, "file finished Path = " + filePath);
				sessionItem.recordListener.onFileFinished();
			}
		} else if (dt.getCell(0, 0).equals("CIPL_MSS_FileSaveEnd")) {
			if(sessionItem.recordListener != null){
				String filePath = null;
				Log.i(TAG,"CIPL_MSS_FileSaveEnd------->1");
				try {
					filePath = notification[2];
					// An empty payload means the snapshot path is unknown, so no callback is made.
					if(filePath.length() == 0){
						Log.i(TAG,"cannot got snapshot directly from sdk!");
					}
					else{
						DelimitedTable dt2 = new DelimitedTable(filePath, (char)0x1a);
						filePath = dt2.getCell(0, 0);
						Log.d(TAG, "file Path = " + filePath);
						if (filePath != null && !filePath.equals(""))
							sessionItem.recordListener.onSnapshotSaved(filePath);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i(TAG,"CIPL_MSS_FileSaveEnd------->2");
			}
		} else if (dt.getCell(0, 0).equals("CIPL_TVC_ParentalBlock")) {
			if(sessionItem.parentalListener != null)
					sessionItem.parentalListener.onParentalBlock();
		} else if (dt.getCell(0, 0).equals("CIPL_TVC_ParentalPass")) {
			if(sessionItem.parentalListener != null)
					sessionItem.parentalListener.onParentalPass();
		} else if (dt.getCell(0, 0).equals("CIPL_TVC_SignalInfo")) {
			// Not limited to the live session; it is stored in the shared field, then sent to the
			// signal-info listener and then to the playback listener.
			if(notification[2] != null) {
				mStrExtraVersionInfo = notification[2];
				if(sessionItem.signalInfoListener != null)
					sessionItem.signalInfoListener.onExtraVersionInfo(mStrExtraVersionInfo);
				if(sessionItem.playbackListener!=null)
				{
					sessionItem.playbackListener.onVersionInfo(mStrExtraVersionInfo);
				}
			}
		}else if (dt.getCell(0, 0).equals("CIPL_SDM_DeviceOpTimeout")) {
			if(sessionItem.playbackListener != null )
					sessionItem.playbackListener.onDeviceOpTimeout();

		}else if (dt.getCell(0, 0).equals("CIPL_TVC_LockUpdating")) {
			Log.i(TAG,"-->CIPL_TVC_LockUpdating");
			if(sessionItem.playbackListener != null && isLivingTuner) {
				sessionItem.playbackListener.onLockUpdating();
			}
		}else if (dt.getCell(0, 0).equals("CIPL_TVC_UnlockUpdated")) {
			Log.i(TAG,"-->CIPL_TVC_UnlockUpdated");
			if(sessionItem.playbackListener != null && isLivingTuner) {
				sessionItem.playbackListener.onUnlockUpdated();
			}
		}else if (dt.getCell(0, 0).equals("CIPL_MPL_FirstVideoFrame")) {
			Log.i(TAG,"-->CIPL_MPL_FirstVideoFrame");
			if(sessionItem.playbackListener != null) {
				sessionItem.playbackListener.onFirstVideoFrame();
			}
		}else if (dt.getCell(0, 0).equals("CIPL_MPL_FirstAudioFrame")) {
			Log.i(TAG,"-->CIPL_MPL_FirstAudioFrame");
			if(sessionItem.playbackListener != null) {
				sessionItem.playbackListener.onFirstAudioFrame();
			}
		}
	}

	/**
	 * Called by the library outside eventCallback, so it takes mLock itself. Type 1 buffers go
	 * only to the default and mSessionStr_Ex1 session listeners; isEnable false clears them
	 * instead. Type 0 is only logged and other types are ignored.
	 */
	public void subtitleCallback(int[] buffer, int width, int height, int bufferType, boolean isEnable) {
			synchronized (mLock) {
			Log.d(TAG, (buffer != null ? ("buffer[0]=" + Integer.toHexString(buffer[0])) : "buffer==null") + " --> [width:"+width+"],[height:"+height+"],[type:"+bufferType+"],[display:"+isEnable+"]");
			switch (bufferType) {
			case 0: // 0 means yuv, only logged
				Log.d(TAG, "buffer type is yuv420!");
				break;
			case 1:
				if (mGESessoinItem != null && mGESessoinItem.subtitleDisplayListener != null) {
					if (isEnable)
						mGESessoinItem.subtitleDisplayListener.onSubtitleBitmap(buffer, width, height);
					else
						mGESessoinItem.subtitleDisplayListener.onSubtitleCleared();

				}

				if (mTNSessionItem != null && mTNSessionItem.subtitleDisplayListener != null) {
					if (isEnable)
						mTNSessionItem.subtitleDisplayListener.onSubtitleBitmap(buffer, width, height);
					else
						mTNSessionItem.subtitleDisplayListener.onSubtitleCleared();
				}
				break;
			default:
				break;
			}
		}
	}

}
