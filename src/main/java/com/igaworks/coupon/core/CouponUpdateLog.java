/*
 * Holds the coupon module's version string and writes it to the debug log under the IGAW_QA tag.
 */
package com.igaworks.coupon.core;

import android.util.Log;

import com.igaworks.core.IgawUpdateLog;

public class CouponUpdateLog extends IgawUpdateLog {

	public final static String COUPON_VERSION = "4.2.0a";

	public static void updateVersion() {
		Log.d("IGAW_QA", "coupon version :"+COUPON_VERSION);
	}
	
}
