/*
 * Collects device and carrier details and formats them as URL query parameters that are appended
 * to ad requests. getExtraParams reads the telephony service and Build fields, URL-encodes each
 * value and fills EXTRA_PARAMS. The leading & in EXTRA_PARAMS lets the result follow an existing
 * query string.
 */
package com.raltavik.pixelad;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

class SystemServicesHelper {
	public static final String EXTRA_PARAMS = "&DeviceID" +
			"=%s&DeviceModel=%s&OSVersion=%s&SDKVersion=%s&Platform" +
			"=%s&networkCode=%s&carrierName" +
			"=%s";
	
	public static String getNetworkOperatorName(Context context)
	{
		TelephonyManager telephonyManager =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}

	/**
	 * Prefers Build.MANUFACTURER, looked up by reflection, and falls back to BRAND if that lookup
	 * throws.
	 */
	public static String getPhoneManufacturer() {
		String result = android.os.Build.BRAND;
		try
		{
			Field f = android.os.Build.class.getField("MANUFACTURER");
			result = (String)f.get(null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	public static String getPhoneModel() {
		return android.os.Build.MODEL;
	}

	public static String getOSVersion() {
		return android.os.Build.VERSION.SDK;
	}

	public static String getExtraParams(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String OSVersion = "Android-" + Build.VERSION.RELEASE;
		// Manufacturer and model are joined by #. Uri.encode turns the # into %23, so it is not
		// read as a URL fragment.
		String DeviceModel = getPhoneManufacturer() + "#" + getPhoneModel();
		String DeviceId = telephonyManager.getDeviceId();
		String networkCode = telephonyManager.getSimOperator();
		String carrierName = telephonyManager.getSimOperatorName();
		// The SIM operator name falls back to the network operator name when it is null or blank.
		if(carrierName == null || carrierName.trim().length() <= 0)
			carrierName = telephonyManager.getNetworkOperatorName();

		return String.format(EXTRA_PARAMS, Uri.encode(DeviceId),
				Uri.encode(DeviceModel), Uri.encode(OSVersion),
				Uri.encode("1.7"),
				Uri.encode("Android"), Uri.encode(networkCode), Uri.encode(carrierName));
	}
}
