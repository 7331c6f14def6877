/*
 * Returns a new CouponFrameWork on every call; the framework holds no state.
 */
package com.igaworks.coupon.impl;

import com.igaworks.coupon.interfaces.CouponInterface;

public class CouponFrameworkFactory {
	public static CouponInterface getFramework() {
		return new CouponFrameWork();
	}
}
