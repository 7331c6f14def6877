package com.igaworks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.igaworks.core.RequestParameter;

/**
 * Entry of the common layer. Every coupon call starts here, so it only keeps the application
 * context and reads the app key again.
 */
public class IgawCommon {
	/** The host app declares its key as a meta-data entry of this name in its manifest. */
	public final static String APP_KEY_META_DATA = "igaworks_app_key";

	private static Context appContext;

	public static void initializeSdk(Context context) {
		appContext = context.getApplicationContext();
		String appKey = null;
		try {
			ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				appKey = info.metaData.getString(APP_KEY_META_DATA);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		RequestParameter.getATRequestParameter(appContext).setAppkey(appKey);
	}

	/**
	 * The application context kept by the last initializeSdk call, null before the first.
	 */
	public static Context getContext() {
		return appContext;
	}
}
