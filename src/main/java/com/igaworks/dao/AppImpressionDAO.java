package com.igaworks.dao;

import android.content.Context;

import com.igaworks.IgawCommon;

/**
 * Reads the SDK's stored flags through the context kept by IgawCommon.
 */
public class AppImpressionDAO {
	/** SharedPreferences file of the common SDK; the host app writes the forget-me flag here. */
	public final static String SDK_PREFERENCES = "igaw_common";
	public final static String GDPR_FORGET_ME = "gdpr_forget_me";

	/**
	 * True while the user has asked to be forgotten. False when unset or before initializeSdk.
	 */
	public static boolean getGDPRForgetMe() {
		Context context = IgawCommon.getContext();
		if (context == null) {
			return false;
		}
		return context.getSharedPreferences(SDK_PREFERENCES, Context.MODE_PRIVATE).getBoolean(GDPR_FORGET_ME, false);
	}
}
