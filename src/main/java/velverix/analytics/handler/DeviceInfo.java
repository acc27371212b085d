/*
 * Builds a flat JSON object of string values describing the device and app. Each group (build and
 * identity, package, carrier, display) sits in its own try, so a failing group only leaves its
 * keys out. getMetrics serializes that object and URL-encodes it by default for a request body.
 */
package velverix.analytics.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

import velverix.activitysdk.Api;

/**
 * Device and app data: sent to the server as metrics and metadata, and read by the Device
 * conditions of rules. Every value is a string.
 */
public class DeviceInfo {

	/** The URL-encoded device metrics, as sent after "&metrics=". */
	public static String getMetrics(final Context context) {
		return getMetrics(context, true);
	}

	/**
	 * @param encoded true for the URL-encoded form sent in a request body, false for plain JSON
	 */
	public static String getMetrics(final Context context, final boolean encoded) {
		String metrics = getMetaData(context).toString();
		if (encoded) {
			try {
				// If encoding fails, the plain JSON text is returned.
				metrics = URLEncoder.encode(metrics, "UTF-8");
			} catch (Exception e) {

			}
		}
		return metrics;
	}

	/**
	 * The keys are the operands of the rules' Device conditions: did (device id), d (model),
	 * p (platform), pv (platform version), r (resolution), av (app version), ap (app package),
	 * ac (app version code).
	 */
	public static JSONObject getMetaData(final Context context) {
		JSONObject meta = new JSONObject();
		try {
			meta.put("did", Api.getDeviceId(context));
			meta.put("d", Build.MODEL);
			meta.put("p", "Android");
			meta.put("pv", Build.VERSION.RELEASE);
			meta.put("manufacturer", Build.MANUFACTURER);
			meta.put("locale", Locale.getDefault().toString());
		} catch (Exception e) {

		}
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			meta.put("av", info.versionName);
			meta.put("ap", context.getPackageName());
			// The version code is turned into text so every value in the object stays a string.
			meta.put("ac", String.valueOf(info.versionCode));
		} catch (Exception e) {

		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The carrier is the name of the network operator the phone is registered with.
			meta.put("carrier", tm.getNetworkOperatorName());
		} catch (Exception e) {

		}
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// The smaller side comes first, so portrait and landscape both give the same string,
			// e.g. "1080x1920".
			meta.put("r", Math.min(dm.widthPixels, dm.heightPixels) + "x" + Math.max(dm.widthPixels, dm.heightPixels));
		} catch (Exception e) {

		}
		return meta;
	}
}
