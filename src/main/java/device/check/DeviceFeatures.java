package device.check;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Cached checks of system features that identify wear devices.
 */
public final class DeviceFeatures {
	
	/**
	 * Null means not yet queried; each flag is filled on first use and then reused for the rest of
	 * the process.
	 */
	public static Boolean watchFeature;
	public static Boolean cnFeature;
	public static Boolean otherFeature;
	public static Boolean extraFeature;
	
	/**
	 * Returns true for watches below API 24, and for devices with the "cn.google"
	 * feature below API 26 or from API 30 on.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static boolean isWearDevice(Context context) {
		PackageManager pm = context.getPackageManager();
		if (watchFeature == null) watchFeature = pm.hasSystemFeature(
			PackageManager.FEATURE_WATCH);
		
		if (watchFeature) {
			// Watches below API 24 need no further check
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return true;
		}
		
		// Reached only when the watch check above did not already return true.
		if (cnFeature == null) cnFeature = context.getPackageManager().hasSystemFeature(
			"cn.google");
		
		if (cnFeature) {
			// API 26 to 29 are excluded
			int sdk = Build.VERSION.SDK_INT;
			if (sdk < Build.VERSION_CODES.O || sdk >= Build.VERSION_CODES.R) return true;
		}
		
		return false;
	}
}
