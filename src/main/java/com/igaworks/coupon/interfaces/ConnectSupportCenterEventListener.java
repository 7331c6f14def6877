package com.igaworks.coupon.interfaces;

public interface ConnectSupportCenterEventListener {
	/**
	 * Called on the UI thread; true when the support center accepted the request.
	 */
	void onResult(boolean isSuccess);
}
