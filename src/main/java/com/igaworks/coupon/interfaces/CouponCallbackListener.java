package com.igaworks.coupon.interfaces;

import android.app.Dialog;

import com.igaworks.coupon.model.ValidationResultModel;

public interface CouponCallbackListener {
	/**
	 * Called on the UI thread with the server's verdict on a coupon code. dialog is the coupon
	 * dialog that sent it, or null for IgawCoupon.checkCoupon.
	 */
	void run(Dialog dialog, ValidationResultModel result);
}
