/*
 * Scales sizes laid out for a 1080x1920 portrait design to the current display, using only the
 * width ratio for both axes. Each conversion first refreshes the shared isPortrait flag from the
 * configuration. It then divides the screen width by the design edge that matches the orientation
 * and multiplies the design value by that factor.
 */
package com.igaworks.coupon.core;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.widget.TextView;

public class SizeSetter {
	public final static float BASE_WIDTH = 1080f;
	public final static float BASE_HEIGHT = 1920f;
	/**
	 * Shared by all callers and rewritten on every conversion; any orientation other than
	 * landscape, including undefined, counts as portrait.
	 */
	public static boolean isPortrait = false;
	
	private static void initScale(Context con){
		Configuration c = con.getResources().getConfiguration();
		if(c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isPortrait = false;
		}else {
			isPortrait = true;
		}
	}
	
	public static void setTextViewSize(Context con, TextView tv, int setPixel) {
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, calNormPixel(con, setPixel, false));
	}
	
	
	
	public static int convertPixelToDP(Context con, int inputPixel, boolean isWidth) {
		
		initScale(con);
		// In landscape the width is compared with 1920, so a 2560x1440 screen gives 2560/1920 ≈
		// 1.333, the same factor as a 1440x2560 portrait screen.
		float difX = con.getResources().getDisplayMetrics().widthPixels / (isPortrait?BASE_WIDTH:BASE_HEIGHT);
		float difY = con.getResources().getDisplayMetrics().heightPixels / (isPortrait?BASE_HEIGHT:BASE_WIDTH);
		// Forcing difY to difX scales both axes by width alone, so the design's proportions are
		// kept on screens of another aspect ratio.
		if(difX != difY)
			difY = difX;
		
		float norPx = 0;
		if(isWidth) norPx = inputPixel*difX;
		else norPx = inputPixel*difY;
		// Clamps tiny results; the int cast then truncates 1.5 to 1, so even a zero or negative
		// input gives 1. applyDimension with pixel units returns the value unchanged.
		if(norPx < 1.5f) norPx = 1.5f;
		
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, norPx, con.getResources().getDisplayMetrics());
	}
	
	public static int calNormPixel(Context con, int standardPixel, boolean isWidth) {
		
		initScale(con);
		float difX = con.getResources().getDisplayMetrics().widthPixels / (isPortrait?BASE_WIDTH:BASE_HEIGHT);
		float difY = con.getResources().getDisplayMetrics().heightPixels / (isPortrait?BASE_HEIGHT:BASE_WIDTH);
		if(difX != difY)
			difY = difX;
		
		// Unlike convertPixelToDP there is no clamp here: 1 design pixel at a ratio of 0.667
		// truncates to 0.
		int norPx = standardPixel;
		if(isWidth) norPx = (int)(standardPixel*difX);
		else norPx = (int)(standardPixel*difY);
		
		return norPx;
	}
}
