package com.igaworks.coupon;

import android.app.Activity;

import com.igaworks.IgawCommon;
import com.igaworks.coupon.core.CouponUpdateLog;
import com.igaworks.coupon.impl.CouponFrameworkFactory;
import com.igaworks.coupon.interfaces.ConnectSupportCenterEventListener;
import com.igaworks.coupon.interfaces.CouponCallbackListener;
import com.igaworks.coupon.interfaces.CouponInterface;
import com.igaworks.dao.AppImpressionDAO;

/**
 * Static entry points for the coupon features. Each call first initializes the common SDK, then
 * returns without doing anything while the GDPR forget-me flag is set.
 */
public class IgawCoupon {
	private static CouponInterface couponFrameWork = null;
	/**
	 * 쿠폰 팝업을 불러오기
	 * @param activityContext 쿠폰 팝업을 띄울 Activity 지정.
	 * @param is_visible_toast Coupon 코드 검증시 그 결과를 Toast로 표시할 것인지 여부
	 * @param callback Coupon 코드 검증후 결과를 알림
	 */
	public static void showCouponDialog(Activity activityContext, boolean is_visible_toast, CouponCallbackListener callback){
		IgawCommon.initializeSdk(activityContext);
		// When forget-me is set, the call returns here, so the callback is never invoked and the
		// framework is never created.
		if(AppImpressionDAO.getGDPRForgetMe()){
			return;
		}
		framework().showCouponDialog(activityContext, is_visible_toast, callback);
	}
	
	/**
	 * Coupon 코드를 바로 검증한다.
	 * @param activityContext 어느 Activity에서 검증할 것인지 Activity 입력
	 * @param coupon_code 사용자가 입력한 쿠폰 코드 전달
	 * @param callback Coupon 검증 처리 결과 전달받을 Listener
	 */
	public static void checkCoupon(Activity activityContext,String coupon_code, CouponCallbackListener callback){
		IgawCommon.initializeSdk(activityContext);
		if(AppImpressionDAO.getGDPRForgetMe()){
			return;
		}
		framework().checkCoupon(activityContext, coupon_code, callback);
	}
	
	/**
	 * 쿠폰 고객지원 Dialog 창 띄우기
	 */
	public static void showCouponCustomerSupportService(Activity activityContext){
		IgawCommon.initializeSdk(activityContext);
		if(AppImpressionDAO.getGDPRForgetMe()){
			return;
		}
		framework().showCouponCustomerSupportService(activityContext);
	}
	
	/**
	 * 쿠폰 고객지원서비스 API
	 */
	@Deprecated
	public static void connectSupportCenter(Activity activityContext, String _email, String _title, String _contents, String coupon_text, ConnectSupportCenterEventListener mConnectSupportCenterEventListener)
	{
		IgawCommon.initializeSdk(activityContext);
		if(AppImpressionDAO.getGDPRForgetMe()){
			return;
		}
		framework().connectSupportCenter(activityContext, _email, _title, _contents, coupon_text, mConnectSupportCenterEventListener);
	}
	
	/**
	 * Logs the coupon version on every call. The framework is created from the factory on first
	 * use, and that one instance is reused afterwards.
	 */
	private static CouponInterface framework() { 
		CouponUpdateLog.updateVersion();
		if(couponFrameWork == null) {
			couponFrameWork = CouponFrameworkFactory.getFramework();
		}
		
		return couponFrameWork;
			
	}
}
