/*
 * Implements the coupon calls. The two dialog calls only build and show a dialog, while
 * checkCoupon and connectSupportCenter build a request through CouponHTTPManager and wrap their
 * reply handling with onUiThread. Each reply arrives on the request's thread and is logged there.
 * It is then parsed on the UI thread before the caller's listener runs. The app key and the user
 * id both come from the shared RequestParameter, the user id from its persisted "userId" pair
 * through getUsn.
 */
package com.igaworks.coupon.impl;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import com.igaworks.core.IgawLogger;
import com.igaworks.core.RequestParameter;
import com.igaworks.coupon.dialog.CSDialog;
import com.igaworks.coupon.dialog.CouponDialog_v2;
import com.igaworks.coupon.interfaces.ConnectSupportCenterEventListener;
import com.igaworks.coupon.interfaces.CouponCallbackListener;
import com.igaworks.coupon.interfaces.CouponInterface;
import com.igaworks.coupon.model.ValidationResultModel;
import com.igaworks.coupon.net.CouponHTTPManager;
import com.igaworks.coupon.util.CouponLanguage;
import com.igaworks.interfaces.HttpCallbackListener;

import org.json.JSONObject;

import java.util.List;
import java.util.function.Consumer;

/**
 * The coupon framework behind IgawCoupon: opens the dialogs, or sends their requests directly
 * and reports the reply on the UI thread.
 */
public class CouponFrameWork implements CouponInterface {

	@Override
	public void showCouponDialog(Activity activityContext, boolean is_visible_toast, CouponCallbackListener callback) {
		// The key is null until IgawCommon.initializeSdk has stored one; the dialog gets whatever
		// value is there now.
		String appKey = RequestParameter.getATRequestParameter(activityContext).getAppkey();
		new CouponDialog_v2(activityContext, appKey, callback, is_visible_toast).show();
	}

	@Override
	public void checkCoupon(final Activity activityContext, String coupon_code, final CouponCallbackListener callback) {
		// The outer catch covers the JSONException that building the request body can throw; in
		// that case no request is sent and the callback never runs.
		try {
			RequestParameter parameter = RequestParameter.getATRequestParameter(activityContext);
			new CouponHTTPManager().useCoupon(parameter, activityContext, coupon_code, getUsn(parameter),
					CouponLanguage.getInstance(activityContext).getLangStr(), onUiThread(activityContext, new Consumer<String>() {
						@Override
						public void accept(String result) {
							// A null or unparsable reply throws here and is only printed, so the
							// callback is not called for a failed request; a false verdict still
							// reaches it.
							try {
								ValidationResultModel vrm = ValidationResultModel.parse(result);
								if (callback != null) {
									callback.run(null, vrm);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showCouponCustomerSupportService(Activity activityContext) {
		new CSDialog(activityContext, "").show();
	}

	@Override
	public void connectSupportCenter(final Activity activityContext, String _email, String _title, String _contents, String coupon_text,
			final ConnectSupportCenterEventListener mConnectSupportCenterEventListener) {
		try {
			RequestParameter parameter = RequestParameter.getATRequestParameter(activityContext);
			new CouponHTTPManager().CS_Connect_POST_Req(activityContext, _email, _title, _contents, coupon_text, getUsn(parameter),
					onUiThread(activityContext, new Consumer<String>() {
						@Override
						public void accept(String result) {
							// A null, empty or unparsable reply counts as a failure.
							boolean isSuccess = false;
							try {
								isSuccess = new JSONObject(result).getBoolean("Result");
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (mConnectSupportCenterEventListener != null) {
								mConnectSupportCenterEventListener.onResult(isSuccess);
							}
						}
					}));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs the raw reply on the request's thread, then hands it to handler on the UI thread.
	 */
	private static HttpCallbackListener onUiThread(final Activity activity, final Consumer<String> handler) {
		return new HttpCallbackListener() {
			@Override
			public void callback(final String result) {
				IgawLogger.Logging(activity, "IGAW_QA", result, Log.DEBUG, true);
				// runOnUiThread hands the handler to the activity's UI thread, so listeners may
				// touch views; the Activity stays referenced until then.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handler.accept(result);
					}
				});
			}
		};
	}

	/**
	 * The value of the first persisted "userId" pair, or null when there is none.
	 */
	private static String getUsn(RequestParameter parameter) {
		List<Pair<String, String>> demoList = parameter.getPersistantDemoInfo_v2();
		// getPersistantDemoInfo_v2 returns null rather than an empty list when nothing is stored,
		// hence the check. Preference keys are unique, so at most one pair matches, and a
		// non-string value comes back as its String.valueOf text.
		if (demoList != null) {
			for (Pair<String, String> item : demoList) {
				if (item.first.equals("userId")) {
					return item.second;
				}
			}
		}
		return null;
	}
}
