/*
 * Builds a full-screen dialog, drawn entirely in code, that shows a localized message and a
 * confirm button below a top bar holding a title and a close icon. The constructor turns every
 * fixed design size into device pixels through SizeSetter, and onCreate sets up a dimmed
 * full-screen window before building the view tree. The top bar background, the close icon and the
 * contents background are remote images loaded asynchronously, so the dialog first appears without
 * them and each is applied when it arrives. Both the close icon and the confirm button only
 * dismiss the dialog.
 */
package com.igaworks.coupon.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.igaworks.coupon.core.SizeSetter;
import com.igaworks.coupon.util.CouponLanguage;
import com.igaworks.util.CommonHelper;
import com.igaworks.util.image.ImageCacheFactory;
import com.igaworks.util.image.ImageDownloadAsyncCallback;

public class CSResultDialog extends Dialog {

	private Context context;
	private FrameLayout root;
	/**
	 * Kept as fields so the asynchronous image callbacks can still reach these views after
	 * makeTopbarLl and makeContentsLL have returned.
	 */
	private LinearLayout topbarLl;
	private LinearLayout contentsLL;

	/**
	 * Set in the constructor and again in onCreate; getLangInstance fetches it again if it is
	 * null.
	 */
	private CouponLanguage lang;

	private ImageView topbarCloseIv;

	/**
	 * True unless the configuration reports landscape, so an undefined orientation counts as
	 * portrait.
	 */
	private boolean isPortrait;

	/**
	 * Device-pixel sizes computed once in the constructor from design pixels; a scaled value below
	 * 1.5 is raised to 1.5 and truncated to 1.
	 */
	int basePadding;
	int topbarHeight;
	int closeBtnSize;
	int mainVerticalContentsWidth;
	int mainHorizontalContentsWidth;
	int topDividerHeight;
	int bottomDividerHeight;

	int borderRadius;
	int btnRadius;
	int borderSize;
	int mainPadding;
	int bDividerSize;
	int btnWidth;
	int btnHeight;
	int csBtnWidth;
	int edtRadius;

	/**
	 * Sizes are computed here, before onCreate, because the view builders read them. On a
	 * 1440x2560 portrait screen the factor is 1440/1080 ≈ 1.333, so topbarHeight 150 becomes 200
	 * and closeBtnSize 80 becomes 106.
	 */
	public CSResultDialog(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);

		this.context = context;

		lang = CouponLanguage.getInstance(context);

		basePadding = SizeSetter.convertPixelToDP(this.getContext(), 12, true);
		topbarHeight = SizeSetter.convertPixelToDP(this.getContext(), 150, true);
		closeBtnSize = SizeSetter.convertPixelToDP(this.getContext(), 80, true);
		mainVerticalContentsWidth = SizeSetter.convertPixelToDP(this.getContext(), 880, true);
		mainHorizontalContentsWidth = SizeSetter.convertPixelToDP(this.getContext(), 1262, true);
		topDividerHeight = SizeSetter.convertPixelToDP(this.getContext(), 6, true);
		// On a 720-wide portrait screen the factor is 0.667, so 2 design pixels give 1.33, which
		// is clamped to 1.5 and then truncated to 1.
		bottomDividerHeight = SizeSetter.convertPixelToDP(this.getContext(), 2, true);
		borderRadius = SizeSetter.convertPixelToDP(this.getContext(), 10, true);
		btnRadius = SizeSetter.convertPixelToDP(this.getContext(), 9, true);
		edtRadius = SizeSetter.convertPixelToDP(this.getContext(), 25, true);
		borderSize = SizeSetter.convertPixelToDP(this.getContext(), 6, true);
		mainPadding = SizeSetter.convertPixelToDP(this.getContext(), 24, true);
		bDividerSize = SizeSetter.convertPixelToDP(this.getContext(), 4, true);
		btnWidth = SizeSetter.convertPixelToDP(this.getContext(), 345, true);
		btnHeight = SizeSetter.convertPixelToDP(this.getContext(), 111, true);
		csBtnWidth = SizeSetter.convertPixelToDP(this.getContext(), 375, true);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lpWindow = getWindow().getAttributes();   
		// Assigning flags outright replaces any flags already on the window with FLAG_DIM_BEHIND
		// alone, so the addFlags and setFlags calls below must come after setAttributes or they
		// would be wiped out.
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// Darkens whatever is behind the dialog by 70 percent.
		lpWindow.dimAmount = 0.7f;
		lpWindow.width = WindowManager.LayoutParams.FILL_PARENT;
		lpWindow.height = WindowManager.LayoutParams.FILL_PARENT;
		lpWindow.gravity = Gravity.CENTER;
		getWindow().setAttributes(lpWindow);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// A transparent decor view means only the views built below and the dim show on screen.
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setGravity(Gravity.CENTER);
		
		this.lang = CouponLanguage.getInstance(this.context);

		// Orientation is read here separately; it does not come from SizeSetter.isPortrait, which
		// the constructor's conversions already set.
		Configuration c = context.getResources().getConfiguration();
		if(c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isPortrait = false;
		}else {
			isPortrait = true;
		}
		// The root fills the window and holds the tree from createView as its only child.
		root = new FrameLayout(this.getContext());
		ViewGroup.LayoutParams rootParam = new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		setContentView(root, rootParam);
		root.addView(createView(isPortrait));

	}

	/**
	 * Stacks the fixed-height top bar above the contents area in a vertical layout that fills the
	 * root.
	 */
	private LinearLayout createView(boolean _isPortrait) {
		LinearLayout baseLl = new LinearLayout(this.getContext());
		FrameLayout.LayoutParams baseLlParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		baseLl.setLayoutParams(baseLlParam);
		baseLl.setOrientation(LinearLayout.VERTICAL);

		baseLl.addView(makeTopbarLl());

		baseLl.addView(makeContentsLL()); 

		return baseLl;
	}

	/**
	 * Top bar of fixed topbarHeight with basePadding on all sides: the title takes all width left
	 * over by weight, and the square close icon sits at the right end.
	 */
	private LinearLayout makeTopbarLl() {
		topbarLl = new LinearLayout(this.getContext());
		FrameLayout.LayoutParams topbarLlParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, topbarHeight, Gravity.CENTER); 
		topbarLl.setLayoutParams(topbarLlParam);

		topbarLl.setOrientation(LinearLayout.HORIZONTAL);
		topbarLl.setGravity(Gravity.CENTER_VERTICAL);
		topbarLl.setPadding(basePadding, basePadding, basePadding, basePadding);

		// The loading path depends on CommonHelper.CheckPermissionForCommonSDK. When it is true,
		// the shared downloader from CouponDialog_v2 fetches the image together with the
		// "imagecache" cache. Otherwise a plain worker thread fetches it and posts the result to
		// the main looper, because views may only be changed on the UI thread.
		if(CommonHelper.CheckPermissionForCommonSDK(this.context))
		{
			CouponDialog_v2.getImageDownloader(this.getContext()).download("http://static.example/images/2013/11/12/e34590c3-6e1e-448f-a0ab-326ef26edbb6.png", null, null, null, 
					new ImageDownloadAsyncCallback("http://static.example/images/2013/11/12/e34590c3-6e1e-448f-a0ab-326ef26edbb6.png", null, ImageCacheFactory.getInstance().get("imagecache"), null) 
					{ 

						@Override 
						public void onResultCustom(Bitmap bitmap) 
						{ 
							try { 
								// Only the height is stretched to topbarHeight and the source
								// width is kept, so a 1080x160 image becomes 1080x200 on a
								// 1440-wide screen. The catch turns a failure, such as a null
								// bitmap, into a stack trace, and the bar keeps no background.
								bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), topbarHeight, true); 
								if(topbarLl != null) 
									topbarLl.setBackgroundDrawable(new BitmapDrawable(bitmap)); 
							} catch (Exception e) { 
								e.printStackTrace(); 
							} 

						} 
					});
		}
		else
		{
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Here the fetch runs on the worker thread; a null result skips the update.
					final Bitmap bitmap = CommonHelper.getBitmapFromURL("http://static.example/images/2013/11/12/e34590c3-6e1e-448f-a0ab-326ef26edbb6.png");
					if(bitmap != null)
					{
						// The Handler is bound to the context's main looper, so the posted
						// Runnable runs on the UI thread.
						Handler handler = new Handler(context.getMainLooper());
						handler.post(new Runnable(){
							public void run(){
								try {
									Bitmap _bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), topbarHeight, true);
									if(topbarLl != null)
										topbarLl.setBackgroundDrawable(new BitmapDrawable(_bitmap));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}


				}
			}).start();
		}

		TextView topbarTitleTv = new TextView(this.getContext());
		// Width 0 with weight 1 lets the title take all horizontal space not used by the close
		// icon.
		LinearLayout.LayoutParams topbarTitleTvParam = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1);
		topbarTitleTv.setLayoutParams(topbarTitleTvParam);
		topbarTitleTv.setGravity(Gravity.CENTER_VERTICAL);
		topbarTitleTv.setTypeface(null, Typeface.BOLD);
		topbarTitleTv.setTextColor(0xff84ad00);
		topbarTitleTv.setText(this.getLangInstance(this.getContext()).getMessageByLocale("customer_service"));
		// Takes 42 design pixels scaled by the width ratio and sets them in raw pixels, so the
		// user's font-scale setting has no effect.
		SizeSetter.setTextViewSize(this.getContext(), topbarTitleTv, 42);

		topbarCloseIv = new ImageView(this.getContext());
		LinearLayout.LayoutParams topbarCloseIvParam = new LinearLayout.LayoutParams(closeBtnSize, closeBtnSize);
		topbarCloseIv.setLayoutParams(topbarCloseIvParam);
		topbarCloseIv.setScaleType(ImageView.ScaleType.FIT_XY);
		topbarCloseIv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CSResultDialog.this.dismiss();
			}
		});
		if(CommonHelper.CheckPermissionForCommonSDK(this.context))
		{
			CouponDialog_v2.getImageDownloader(this.getContext()).download("http://static.example/images/2013/11/12/db0aa7cc-f7bf-4d0f-af42-470ad309bd02.png", 
					null, null, null, new ImageDownloadAsyncCallback("http://static.example/images/2013/11/12/db0aa7cc-f7bf-4d0f-af42-470ad309bd02.png", 
							null, ImageCacheFactory.getInstance().get("imagecache"), null) 
					{ 
						@Override 
						public void onResultCustom(Bitmap bitmap) 
						{ 
							// The icon is set only when the field is present; no scaling is
							// applied, and FIT_XY stretches the bitmap to closeBtnSize.
							if(topbarCloseIv != null) 
								topbarCloseIv.setImageBitmap(bitmap); 
						} 
					});
		}
		else
		{
			new Thread(new Runnable() {

				@Override
				public void run() {
					final Bitmap bitmap = CommonHelper.getBitmapFromURL("http://static.example/images/2013/11/12/db0aa7cc-f7bf-4d0f-af42-470ad309bd02.png");
					if(bitmap != null)
					{
						Handler handler = new Handler(context.getMainLooper());
						handler.post(new Runnable(){
							public void run(){
								if(topbarCloseIv != null)
									topbarCloseIv.setImageBitmap(bitmap);
							}
						});
					}


				}
			}).start();
		}


		topbarLl.addView(topbarTitleTv);
		topbarLl.addView(topbarCloseIv);

		return topbarLl;
	}

	/**
	 * The contents area fills the space below the top bar with 90 design pixels of padding above
	 * and below. It centres one fixed-size panel, mainVerticalContentsWidth by 625 design pixels,
	 * which stacks the message, two dividers and the button row.
	 */
	private View makeContentsLL() {
		contentsLL = new LinearLayout(this.getContext());
		LinearLayout.LayoutParams contentsLLParam = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		contentsLL.setLayoutParams(contentsLLParam);
		contentsLL.setGravity(Gravity.CENTER_HORIZONTAL);
		contentsLL.setOrientation(LinearLayout.VERTICAL);
		contentsLL.setPadding(0, SizeSetter.convertPixelToDP(this.getContext(), 90, true), 0, SizeSetter.convertPixelToDP(this.getContext(), 90, true));
		if(CommonHelper.CheckPermissionForCommonSDK(this.context))
		{
			CouponDialog_v2.getImageDownloader(this.getContext()).download("http://static.example/images/2013/11/11/9ae58cf3-6e0d-428f-96a2-7b068743fc91.png", null, null, null, 
					new ImageDownloadAsyncCallback("http://static.example/images/2013/11/11/9ae58cf3-6e0d-428f-96a2-7b068743fc91.png", null, ImageCacheFactory.getInstance().get("imagecache"), null) 
					{ 

						@Override 
						public void onResultCustom(Bitmap bitmap) 
						{ 
							try { 
								// All eight radii are zero, so the shape is a plain rectangle. It
								// is passed to RoundedRepeatShapDrawable with white, two zero
								// arguments and the downloaded bitmap.
								Shape roundedCornerShape = new RoundRectShape(new float[] { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f }, null, null);
								ShapeDrawable roundedCornerRepeatSd = new RoundedRepeatShapDrawable(roundedCornerShape, Color.WHITE, 0,0, bitmap);

								// contentsLL is assigned at the start of makeContentsLL, before
								// any download begins, so this callback finds it set.
								contentsLL.setBackgroundDrawable(roundedCornerRepeatSd);
							}  catch (Exception e) { 
								e.printStackTrace(); 
							} 

						} 
					});
		}
		else
		{
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Same worker-thread path as the top bar, used when the permission check
					// fails; a null bitmap leaves the area without this background.
					final Bitmap bitmap = CommonHelper.getBitmapFromURL("http://static.example/images/2013/11/11/9ae58cf3-6e0d-428f-96a2-7b068743fc91.png");
					if(bitmap != null)
					{
						Handler handler = new Handler(context.getMainLooper());
						handler.post(new Runnable(){
							public void run(){
								try { 
									Shape roundedCornerShape = new RoundRectShape(new float[] { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f }, null, null);
									ShapeDrawable roundedCornerRepeatSd = new RoundedRepeatShapDrawable(roundedCornerShape, Color.WHITE, 0,0, bitmap);

									contentsLL.setBackgroundDrawable(roundedCornerRepeatSd);
								}  catch (Exception e) { 
									e.printStackTrace(); 
								} 
							}
						});
					}


				}
			}).start();
		}

		LinearLayout mainLl = new LinearLayout(this.getContext());
		// The width uses the portrait content width regardless of orientation; the height is 625
		// design pixels, e.g. 833 on a 1440-wide screen.
		LinearLayout.LayoutParams mainLlLLParam = new LinearLayout.LayoutParams(mainVerticalContentsWidth, SizeSetter.convertPixelToDP(this.getContext(), 625, true));
		mainLl.setLayoutParams(mainLlLLParam);
		mainLl.setOrientation(LinearLayout.VERTICAL);
		// Padding equal to borderSize keeps the children inside the frame drawn by the layered
		// background.
		mainLl.setPadding(borderSize, borderSize, borderSize, borderSize);

		Drawable[] bLayers = new Drawable[2]; 
		// Radii come in x,y pairs for the top-left, top-right, bottom-right and bottom-left
		// corners, so the top corners are square and the bottom corners are rounded by
		// borderRadius.
		ShapeDrawable bSD1 = new ShapeDrawable(new RoundRectShape(new float[] {0, 0, 0, 0,  borderRadius, borderRadius, borderRadius, borderRadius}, null, null)); 
		bSD1.getPaint().setColor(0xff38393b);
		bSD1.getPaint().setStyle(Paint.Style.FILL);

		ShapeDrawable bSD2 = new ShapeDrawable(new RoundRectShape(new float[] {0, 0, 0, 0,  borderRadius, borderRadius, borderRadius, borderRadius}, null, null)); 
		bSD2.getPaint().setColor(0xffffffff);
		bSD2.getPaint().setStyle(Paint.Style.FILL);
		// Layer 0 fills the whole bounds, and layer 1 is inset by borderSize on every side, so
		// layer 0 shows only as a borderSize-wide frame around layer 1.
		bLayers[0] = bSD2; 
		bLayers[1] = bSD1; 
		LayerDrawable bComposite = new LayerDrawable(bLayers); 
		bComposite.setLayerInset(1, borderSize, borderSize, borderSize, borderSize); 
		mainLl.setBackgroundDrawable(bComposite); 

		final TextView descTv = new TextView(this.getContext());
		// Height 0 with weight 1 gives the message all the panel height left after the dividers
		// and the button row.
		LinearLayout.LayoutParams descTvParam = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1);
		descTv.setLayoutParams(descTvParam);
		descTv.setText(this.getLangInstance(this.getContext()).getMessageByLocale("cs_send_success"));
		descTv.setTextColor(0xffffffff);
		descTv.setGravity(Gravity.CENTER);
		SizeSetter.setTextViewSize(this.getContext(), descTv, 50);

		mainLl.addView(descTv);

		// Two dividers of different colours, each bDividerSize high, sit directly one above the
		// other; 4 design pixels become 5 on a 1440-wide screen.
		ImageView bDivider1 = new ImageView(this.getContext());
		LinearLayout.LayoutParams bDivider1Param = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bDividerSize);
		bDivider1.setLayoutParams(bDivider1Param);
		bDivider1.setScaleType(ImageView.ScaleType.FIT_XY);
		bDivider1.setImageDrawable(new ColorDrawable(Color.parseColor("#252627")));

		ImageView bDivider2 = new ImageView(this.getContext());
		LinearLayout.LayoutParams bDivider2Param = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bDividerSize);
		bDivider2.setLayoutParams(bDivider2Param);
		bDivider2.setScaleType(ImageView.ScaleType.FIT_XY);
		bDivider2.setImageDrawable(new ColorDrawable(Color.parseColor("#48494a")));


		LinearLayout buttonLl = new LinearLayout(this.getContext());
		LinearLayout.LayoutParams buttonLlParam = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		buttonLl.setLayoutParams(buttonLlParam);
		buttonLl.setOrientation(LinearLayout.HORIZONTAL);
		buttonLl.setGravity(Gravity.CENTER);
		buttonLl.setPadding(mainPadding, mainPadding, mainPadding, mainPadding);

		Drawable[] cBtnLayers = new Drawable[2]; 
		ShapeDrawable cBtnSD1 = new ShapeDrawable(new RoundRectShape(new float[] {btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius}, null, null)); 
		cBtnSD1.getPaint().setColor(0xff84ad00);
		cBtnSD1.getPaint().setStyle(Paint.Style.FILL);

		ShapeDrawable cBtnSD2 = new ShapeDrawable(new RoundRectShape(new float[] {btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius}, null, null)); 
		// Alpha 33 out of 255 makes this layer about 13 percent opaque white.
		cBtnSD2.getPaint().setColor(Color.argb(33, 255, 255, 255));
		cBtnSD2.getPaint().setStyle(Paint.Style.FILL);
		cBtnLayers[0] = cBtnSD2; 
		cBtnLayers[1] = cBtnSD1; 
		LayerDrawable cBtnComposite = new LayerDrawable(cBtnLayers); 
		// Only the left and top are inset, so the translucent layer 0 shows as a thin edge along
		// the top and left of the button, bottomDividerHeight wide.
		cBtnComposite.setLayerInset(1, bottomDividerHeight, bottomDividerHeight, 0, 0); 

		final Button confirmBtn = new Button(this.getContext());
		// The button uses csBtnWidth, 375 design pixels, and btnHeight, 111 design pixels.
		LinearLayout.LayoutParams confirmBtnParam = new LinearLayout.LayoutParams(csBtnWidth, btnHeight);
		confirmBtn.setLayoutParams(confirmBtnParam);
		confirmBtn.setText(this.getLangInstance(this.getContext()).getMessageByLocale("confirm"));
		confirmBtn.setTextColor(0xffffffff);
		confirmBtn.setTypeface(null, Typeface.BOLD);
		confirmBtn.setBackgroundDrawable(cBtnComposite);
		// Button text is 40 design pixels, set in raw pixels like the other labels.
		SizeSetter.setTextViewSize(this.getContext(), confirmBtn, 40);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CSResultDialog.this.dismiss();
			}
		});

		buttonLl.addView(confirmBtn);

		// The order of the addView calls fixes the vertical order: message first, then both
		// dividers, then the button row.
		mainLl.addView(bDivider1);
		mainLl.addView(bDivider2);

		mainLl.addView(buttonLl);

		contentsLL.addView(mainLl);
		return contentsLL;
	}

	/**
	 * Returns the cached CouponLanguage and fetches it again from the given context only when the
	 * field is null.
	 */
	private CouponLanguage getLangInstance(Context context){
		if(lang == null){
			lang = CouponLanguage.getInstance(context);
		}

		return lang;
	}
}
