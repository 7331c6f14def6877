/*
 * The four coupon operations. CouponFrameWork implements them: the two show methods open dialogs,
 * and the other two send requests whose replies reach the listeners on the UI thread.
 */
package com.igaworks.coupon.interfaces;

import android.app.Activity;

/**
 * The coupon calls that IgawCoupon hands on to the framework.
 */
public interface CouponInterface {
	void showCouponDialog(Activity activityContext, boolean is_visible_toast, CouponCallbackListener callback);

	void checkCoupon(Activity activityContext, String coupon_code, CouponCallbackListener callback);

	void showCouponCustomerSupportService(Activity activityContext);

	void connectSupportCenter(Activity activityContext, String _email, String _title, String _contents, String coupon_text, ConnectSupportCenterEventListener mConnectSupportCenterEventListener);
}
