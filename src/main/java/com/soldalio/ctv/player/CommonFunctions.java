package com.soldalio.ctv.player;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.util.Log;

import com.soldalio.cipl.CiplPlayer;

/**
 * Static class for common functions.
 * 
 * 
 */
public class CommonFunctions {
	private static String tag = "CommonFunctions";

	/**
	 * Find a suitable tuner device for current tuner type.
	 * 
	 * @param cipl
	 *            current CIPL session object
	 * @param container
	 *            container object which contains active CIPL session
	 * @param context
	 *            the context of the application
	 * @return an integer value of device index, or -1 if there's no suitable
	 *         device found.
	 */
	static public int selectTunerDevice(CiplPlayer cipl,
			CiplContainer container, Context context) {
		int deviceIndex = -1;
		// Returns -1 without touching the tuner type when there is no player or its origin is
		// "living" (any case). The origin property must not be null.
		if (cipl == null
				|| (cipl != null && cipl.getStringProperty("origin")
						.equalsIgnoreCase("living"))) {
			return deviceIndex;
		}
		AppUtils dm = AppUtils.getInstance(context);

		int currentTunerType = CiplContainer.getTunerType();
		AppUtils.RegionItem region = dm.getCurrentRegion(context);
		// Tuner type = (standard + 1) mod 4: standard 0→1, 1→2, 2→3, 3→0. Type -1 (unset) is
		// always replaced. A standard outside 0-3 leaves the type unchanged.
		if ((currentTunerType == CiplContainer.TUNER_TYPE_DVBT && region.tunerStandard != 0)
				|| (currentTunerType == CiplContainer.TUNER_TYPE_ISDBT && region.tunerStandard != 1)
				|| (currentTunerType == CiplContainer.TUNER_TYPE_ATSC && region.tunerStandard != 2)
				|| (currentTunerType == CiplContainer.TUNER_TYPE_DVBT2 && region.tunerStandard != 3)
				|| currentTunerType == CiplContainer.TUNER_TYPE_UNDEFINE) {
			// select current region's tuner by default
			if (region.tunerStandard == 0)
				CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_DVBT);
			if (region.tunerStandard == 1)
				CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_ISDBT);
			if (region.tunerStandard == 2)
				CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_ATSC);
			if (region.tunerStandard == 3)
				CiplContainer.setTunerType(CiplContainer.TUNER_TYPE_DVBT2);

		}
		// choose a tuner device
		deviceIndex = CiplContainer
				.getDeviceIndex(context, container.getCiplMgr());
		if (deviceIndex == -1) {
			Log.e(tag, "no suitable tuner found!");
		} else {
			Log.i(tag, "Found tuner device: " + deviceIndex);
		}

		return deviceIndex;
	}

	/**
	 * Get the available space
	 * 
	 * @param path
	 *            The path of a directory
	 * @param unit
	 *            0. byte. 1. KB. 2. MB.
	 * @return The available size.
	 */
	static public long getAvailableSpace(String path, int unit) {
		long size = 0;
		if (path != null) {
			StatFs stat = new StatFs(path);
			// The long cast comes before the multiply to avoid int overflow: 4096 × 1,000,000
			// blocks = 4,096,000,000. Unit 1 divides by 1024, unit 2 by 1,048,576, and any other
			// unit except 0 gives 0.
			size = (long) stat.getBlockSize() * (stat.getAvailableBlocks());
			if (unit == 0) {
			} else if (unit == 1)
				size /= 1024;
			else if (unit == 2)
				size /= (1024 * 1024);
			else
				size = 0;
		}
		return size;
	}

	
	/**
	 * start a tuner initial activity. Notice they must not be started
	 * simultaneously.
	 * 
	 * @param context
	 *            Activity context.
	 * @param flags
	 *            Pass through to Intent.addFlags(flags).
	 * @param deviceIndex
	 *            Tuner device index passed to the TunerInitialActivity.
	 */
	static public void startTunerInitialActivity(Context context, int flags,
			int deviceIndex) {
		// The flag is set before launching, so a second call does nothing until it is cleared
		// elsewhere.
		if (TunerInitialActivity.initializing == false) {
			TunerInitialActivity.initializing = true;
			Intent intent = new Intent();
			intent.addFlags(flags);
			intent.putExtra("DeviceIndex", deviceIndex);
			intent.setClass(context, TunerInitialActivity.class);
			context.startActivity(intent);
		}
	}

}
