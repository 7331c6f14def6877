/*
 * Builds and runs a fullscreen customer-support form dialog: a top bar holding a title and a close
 * image, then a bordered panel with title, email, coupon and message fields above cancel and send
 * buttons. The constructor precomputes every size through SizeSetter. onCreate configures the
 * window, reads the orientation and builds the view tree; the portrait and landscape variants
 * differ only in widths, paddings and message-field height. Three images are fetched either
 * through the shared image downloader or, when the permission check fails, on a plain thread that
 * posts back to the main looper. Send validates the message and email, posts the form with an
 * optional user id and overlays a spinner on root. On the reply it either opens CSResultDialog and
 * closes itself or shows a toast, then removes the spinner and re-enables the button two seconds
 * later.
 */
package com.igaworks.coupon.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint.Style;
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
import android.text.InputFilter;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.igaworks.core.IgawLogger;
import com.igaworks.core.RequestParameter;
import com.igaworks.coupon.core.SizeSetter;
import com.igaworks.coupon.net.CouponHTTPManager;
import com.igaworks.coupon.util.CouponLanguage;
import com.igaworks.interfaces.HttpCallbackListener;
import com.igaworks.util.CommonHelper;
import com.igaworks.util.image.ImageCacheFactory;
import com.igaworks.util.image.ImageDownloadAsyncCallback;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CSDialog extends Dialog {
	/**
	 * Host activity, used for resources, the permission and connectivity checks, the request, and
	 * its main looper or runOnUiThread to get back to the UI thread from worker threads.
	 */
	private Activity activity;
	
	/**
	 * Set once in onCreate: landscape gives false, and any other orientation value, including an
	 * undefined one, gives true.
	 */
	private boolean isPortrait;

	/**
	 * Content view of the dialog; the form is its first child and the progress overlay is stacked
	 * above it as a later child.
	 */
	private FrameLayout root;
	/**
	 * Current progress overlay, or null when none is shown; addProgressCircle sets it and the send
	 * reply clears it.
	 */
	private FrameLayout progressCircle;
	
	private LinearLayout contentsLL;
	/**
	 * Kept in a field because the asynchronous image callbacks set its background after
	 * makeTopbarLl has returned.
	 */
	private LinearLayout topbarLl;
	
	/**
	 * Also a field so a late image download can still set its bitmap.
	 */
	private ImageView topbarCloseIv;
	
	/**
	 * The four edit fields are fields so the send click handler can read their text when it runs.
	 */
	private EditText csTitleEt;
	private EditText csMessageEt;
	private EditText csEmailEt;
	private EditText csCouponEt;
	
	private CouponLanguage lang;
	/**
	 * Initial coupon text placed in the coupon field when the form is built.
	 */
	private String couponText;
	

	/**
	 * Layout sizes, each computed once in the constructor from a fixed design number through
	 * SizeSetter and then shared by all the view-building methods.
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

	public CSDialog(Activity activity, String couponText) {
		// The no-action-bar fullscreen theme lets the dialog window cover the whole screen, and
		// onCreate then makes the window itself match the parent.
		super(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
		this.activity = activity;
		this.couponText = couponText;
		
		// onCreate fetches the language instance again, and getLangInstance still checks for null
		// before any lookup.
		lang = CouponLanguage.getInstance(activity);

		basePadding = SizeSetter.convertPixelToDP(getContext(),12,true);
		topbarHeight = SizeSetter.convertPixelToDP(getContext(),150,true);
		closeBtnSize = SizeSetter.convertPixelToDP(getContext(),80,true);
		mainVerticalContentsWidth = SizeSetter.convertPixelToDP(getContext(),880,true);
		mainHorizontalContentsWidth = SizeSetter.convertPixelToDP(getContext(),1262,true);
		topDividerHeight = SizeSetter.convertPixelToDP(getContext(),6,true);
		bottomDividerHeight = SizeSetter.convertPixelToDP(getContext(),2,true);

	

		borderRadius = SizeSetter.convertPixelToDP(getContext(),10,true);
		btnRadius = SizeSetter.convertPixelToDP(getContext(),9,true);
		edtRadius =  SizeSetter.convertPixelToDP(getContext(),25,true);

		borderSize =  SizeSetter.convertPixelToDP(getContext(),6,true);
		mainPadding = SizeSetter.convertPixelToDP(getContext(),24,true);

		bDividerSize = SizeSetter.convertPixelToDP(getContext(),4,true);
		btnWidth = SizeSetter.convertPixelToDP(getContext(),345,true);
		btnHeight = SizeSetter.convertPixelToDP(getContext(),111,true);
		csBtnWidth = SizeSetter.convertPixelToDP(getContext(),375,true);
		
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
		// Assigning rather than or-ing replaces any flags the theme set with dimming only;
		// FLAG_FULLSCREEN is added back further down.
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// Darkens whatever lies behind the dialog to 70 percent, which shows around the form
		// wherever the backgrounds are transparent.
		lpWindow.dimAmount = 0.7f;
		lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
		lpWindow.height = WindowManager.LayoutParams.MATCH_PARENT;
		lpWindow.gravity = Gravity.CENTER;
		
		getWindow().setAttributes(lpWindow);
		// A fullscreen window ignores resize mode, so pan mode moves the window when the keyboard
		// opens and keeps the focused field in view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// A transparent decor view keeps the window background from covering the dim, so only the
		// views built below are painted.
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		// Hides the status bar so the dialog uses the full screen height.
		getWindow().setFlags ( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN );
    	getWindow().setGravity(Gravity.CENTER);
		
		lang = CouponLanguage.getInstance(activity);
		
		// The orientation is read once here; the layout built afterwards is fixed to it.
		Configuration config = activity.getResources().getConfiguration();
		if(config.orientation ==  Configuration.ORIENTATION_LANDSCAPE){
			isPortrait = false;
		}else{
			isPortrait = true;
			
		}
		
		root = new FrameLayout(getContext());
		ViewGroup.LayoutParams rootParam = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		// root is set as content first, so addProgressCircle can later stack the spinner over the
		// form inside the same frame.
		setContentView(root,rootParam);
		root.addView(createView(isPortrait));
	}
	
	private LinearLayout createView(boolean isPortrait){
		// Stacks the top bar above the contents vertically; the contents layout matches the parent
		// and so takes the height left below the bar.
		LinearLayout baseLl = new LinearLayout(getContext());
		FrameLayout.LayoutParams baseLlParam = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		baseLl.setLayoutParams(baseLlParam);
		baseLl.setOrientation(LinearLayout.VERTICAL);
		baseLl.addView(makeTopbarLl());
		baseLl.addView(makeContentsLL());
		
		return baseLl;
	}

	private LinearLayout makeTopbarLl() {
		topbarLl = new LinearLayout(getContext());
		// Fixed height of topbarHeight, the same value the background bitmap is scaled to below.
		FrameLayout.LayoutParams topbarLlParam = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,topbarHeight,Gravity.CENTER);
		topbarLl.setLayoutParams(topbarLlParam);
		topbarLl.setOrientation(LinearLayout.HORIZONTAL);
		topbarLl.setGravity(Gravity.CENTER_VERTICAL);
		topbarLl.setPadding(basePadding,basePadding,basePadding,basePadding);
		
		final String strTopbarBg = "http://images.example/media/2013/11/12/e34590c3-6e1e-448f-a0ab-326ef26edbb6.png";
		
		// When the permission check passes, the shared downloader with the "imagecache" cache is
		// used; otherwise a bare thread downloads the bitmap itself.
		if(CommonHelper.CheckPermissionForCommonSDK(activity)) {
			CouponDialog_v2.getImageDownloader(getContext()).download(strTopbarBg, null, null, null,
					new ImageDownloadAsyncCallback(strTopbarBg, null, ImageCacheFactory.getInstance()
					.get("imagecache"), null) {
						
						@Override
						public void onResultCustom(Bitmap result) {
							try {
								// Keeps the image width and forces its height to the bar height,
								// for example a 720x200 bitmap with topbarHeight 150 becomes
								// 720x150. A null result throws here, is caught, and leaves the
								// bar without a background.
								result = Bitmap.createScaledBitmap(result, result.getWidth(), topbarHeight, true);
								
								if(topbarLl != null)
									topbarLl.setBackgroundDrawable(new BitmapDrawable(result));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
		}else{
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Network fetch on the worker thread, off the main thread; a null bitmap means
					// nothing is posted and the bar keeps its plain background.
					Bitmap bitmap = CommonHelper.getBitmapFromURL(strTopbarBg);
					if(bitmap != null){
						// Views may only be touched on the main thread, so the scaling and
						// background change are posted to the activity's main looper.
						Handler handler = new Handler(activity.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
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
		
		TextView topbarTitleTv = new TextView(getContext());
		// Zero width with weight 1 lets the title take all width left after the fixed-size close
		// image, which pushes the image to the right edge.
		LinearLayout.LayoutParams topbarTitleTvParam = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1);
		
		topbarTitleTv.setLayoutParams(topbarTitleTvParam);
		topbarTitleTv.setGravity(Gravity.CENTER_VERTICAL);
		topbarTitleTv.setTypeface(null, Typeface.BOLD);
		topbarTitleTv.setTextColor(0xFF84AD00);
		
		topbarTitleTv.setText(getLangInstance(getContext()).getMessageByLocale("customer_service"));
		SizeSetter.setTextViewSize(getContext(), topbarTitleTv, 42);
		
		topbarCloseIv = new ImageView(getContext());
		LinearLayout.LayoutParams topbarCloseIvParam = new LinearLayout.LayoutParams(closeBtnSize,closeBtnSize);
		topbarCloseIv.setLayoutParams(topbarCloseIvParam);
		topbarCloseIv.setScaleType(ScaleType.FIT_XY);
		topbarCloseIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing by the top-bar image just dismisses; nothing is sent.
				dismiss();
				
			}
		});
		
		final String strTopbarClose = "http://images.example/media/2013/11/12/db0aa7cc-f7bf-4d0f-af42-470ad309bd02.png";
		
		if(CommonHelper.CheckPermissionForCommonSDK(activity)) {
			CouponDialog_v2.getImageDownloader(getContext()).download(strTopbarClose, null, null, null,
					new ImageDownloadAsyncCallback(strTopbarClose, null, ImageCacheFactory.getInstance()
					.get("imagecache"), null) {
						
						@Override
						public void onResultCustom(Bitmap result) {
							// Unlike the background callback this passes the bitmap straight
							// through, so a null result simply leaves the image empty.
							if(topbarCloseIv != null)
								topbarCloseIv.setImageBitmap(result);
						}
					});
					
		}else{
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = CommonHelper.getBitmapFromURL(strTopbarClose);
					if(bitmap != null){
						Handler handler = new Handler(activity.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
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
	
	private View makeContentsLL() {
		contentsLL = new LinearLayout(getContext());
		LinearLayout.LayoutParams contentsLLParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		contentsLL.setLayoutParams(contentsLLParam);
		contentsLL.setGravity(Gravity.CENTER_HORIZONTAL);
		contentsLL.setOrientation(LinearLayout.VERTICAL);
		
		if(isPortrait){
			// Portrait gets 90 design units of top and bottom padding around the panel, landscape
			// only 45, since the landscape screen is shorter.
			contentsLL.setPadding(0, SizeSetter.convertPixelToDP(getContext(),90,true), 0, SizeSetter.convertPixelToDP(getContext(),90,true));
		}else{
			contentsLL.setPadding(0, SizeSetter.convertPixelToDP(getContext(),45,true), 0, SizeSetter.convertPixelToDP(getContext(),45,true));
		}
		

		
		final String strBackground = "http://images.example/media/2013/11/11/9ae58cf3-6e0d-428f-96a2-7b068743fc91.png";
		
		if(CommonHelper.CheckPermissionForCommonSDK(activity)) {
			CouponDialog_v2.getImageDownloader(getContext()).download(strBackground, null, null, null,
					new ImageDownloadAsyncCallback(strBackground, null, ImageCacheFactory.getInstance()
					.get("imagecache"), null) {
						
						@Override
						public void onResultCustom(Bitmap result) {
							try {
								// All eight radii are zero, so the background shape has square
								// corners; the downloaded bitmap goes to RoundedRepeatShapDrawable
								// along with white and two zeros.
								Shape roundedCornerShape = new RoundRectShape(new float[]{0,0,0,0,0,0,0,0}, null, null);
								ShapeDrawable roundedCornerRepeatSd = new RoundedRepeatShapDrawable(roundedCornerShape, Color.WHITE, 0, 0, result);
								contentsLL.setBackgroundDrawable(roundedCornerRepeatSd);
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
		}else{
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = CommonHelper.getBitmapFromURL(strBackground);
					if(bitmap != null){
						Handler handler = new Handler(activity.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									Shape roundedCornerShape = new RoundRectShape(new float[]{0,0,0,0,0,0,0,0}, null, null);
									ShapeDrawable roundedCornerRepeatSd = new RoundedRepeatShapDrawable(roundedCornerShape, Color.WHITE, 0, 0, bitmap);
									contentsLL.setBackgroundDrawable(roundedCornerRepeatSd);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}).start();
		}
		
		
		LinearLayout mainLl = new LinearLayout(getContext());
		if(isPortrait){
			// The panel width is a fixed design width: 880 units in portrait, 1262 in landscape,
			// centred by contentsLL's horizontal gravity.
			LinearLayout.LayoutParams mainLlLLParam = new LinearLayout.LayoutParams(mainVerticalContentsWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			mainLl.setLayoutParams(mainLlLLParam);
		}else{
			LinearLayout.LayoutParams mainLlLLParam = new LinearLayout.LayoutParams(mainHorizontalContentsWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			mainLl.setLayoutParams(mainLlLLParam);
		}
		
		mainLl.setOrientation(LinearLayout.VERTICAL);

		// top
		Drawable top[] = new Drawable[2];
		// The radius array lists top-left, top-right, bottom-right and bottom-left as x,y pairs,
		// so only the two top corners are rounded here.
		ShapeDrawable topSD1 = new ShapeDrawable(new RoundRectShape(new float[]{borderRadius,borderRadius,borderRadius,borderRadius,0,0,0,0}, null, null));
		topSD1.getPaint().setColor(0xFF232323);
		topSD1.getPaint().setStyle(Style.FILL);
		ShapeDrawable topSD2 = new ShapeDrawable(new RoundRectShape(new float[]{borderRadius,borderRadius,borderRadius,borderRadius,0,0,0,0}, null, null));
		topSD2.getPaint().setColor(0xFFFFFFFF);
		topSD2.getPaint().setStyle(Style.FILL);

		// Layer 0 is the white shape and layer 1 the dark one drawn over it; the inset below lets
		// white show as a border.
		top[0] = topSD2;
		top[1] = topSD1;

		LayerDrawable topComposite = new LayerDrawable(top);
		// Insetting the dark layer by borderSize on left, top and right but 0 at the bottom leaves
		// a white border on three sides, open where the middle panel joins.
		topComposite.setLayerInset(1, borderSize, borderSize, borderSize, 0);

		LinearLayout titleLL = new LinearLayout(getContext());
		LinearLayout.LayoutParams titleLLParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		titleLL.setLayoutParams(titleLLParam);
		titleLL.setOrientation(LinearLayout.VERTICAL);
		titleLL.setBackgroundDrawable(topComposite);
		// The padding matches the layer inset so the title text sits inside the dark area rather
		// than over the white border.
		titleLL.setPadding(borderSize, borderSize, borderSize, 0);
				
		TextView titleTv = new TextView(getContext());
		LinearLayout.LayoutParams titleTvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		titleTv.setLayoutParams(titleTvParam);
		titleTv.setText(getLangInstance(getContext()).getMessageByLocale("cs_instruction"));
		titleTv.setTypeface(null, Typeface.BOLD);
		titleTv.setTextColor(0xFFFFFFFF);
		titleTv.setPadding(mainPadding, mainPadding, mainPadding, mainPadding);
		
		titleLL.addView(titleTv);
		SizeSetter.setTextViewSize(getContext(), titleTv, 48);

		// bottom
		Drawable bottom[] = new Drawable[2];
		// Mirror of the top header: only the bottom-right and bottom-left corners are rounded.
		ShapeDrawable bSD1 = new ShapeDrawable(new RoundRectShape(new float[]{0,0,0,0,borderRadius,borderRadius,borderRadius,borderRadius}, null, null));
		bSD1.getPaint().setColor(0xFF38393B);
		bSD1.getPaint().setStyle(Style.FILL);
		ShapeDrawable bSD2 = new ShapeDrawable(new RoundRectShape(new float[]{0,0,0,0,borderRadius,borderRadius,borderRadius,borderRadius}, null, null));
		bSD2.getPaint().setColor(0xFFFFFFFF);
		bSD2.getPaint().setStyle(Style.FILL);

		bottom[0] = bSD2;
		bottom[1] = bSD1;

		LayerDrawable bComposite = new LayerDrawable(bottom);
		// The dark layer is inset on left, right and bottom but not at the top, so the white frame
		// continues from the header down and around the bottom.
		bComposite.setLayerInset(1, borderSize, 0, borderSize, borderSize);

		LinearLayout middleLl = new LinearLayout(getContext());
		LinearLayout.LayoutParams middleLlParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		middleLl.setLayoutParams(middleLlParam);
		middleLl.setOrientation(LinearLayout.VERTICAL);
		middleLl.setBackgroundDrawable(bComposite);
		// Both branches use the same padding, so the border looks the same in either orientation.
		if(isPortrait){
			middleLl.setPadding(borderSize, borderSize, borderSize, borderSize);
		}else{
			middleLl.setPadding(borderSize, borderSize, borderSize, borderSize);
		}
		// The scrollable form body goes first; the dividers and button row are appended after it
		// further down.
		middleLl.addView(makeCSView());
		

		// Two thin strips of different greys of height bDividerSize separate the form from the
		// buttons; the second carries a bottom margin before the button row.
		ImageView bDivider1 = new ImageView(getContext());
		LinearLayout.LayoutParams bDivider1Param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,bDividerSize);
		
		bDivider1.setLayoutParams(bDivider1Param);
		bDivider1.setScaleType(ScaleType.FIT_XY);
		bDivider1.setImageDrawable(new ColorDrawable(Color.parseColor("#252627")));

		ImageView bDivider2 = new ImageView(getContext());
		LinearLayout.LayoutParams bDivider2Param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,bDividerSize);
		bDivider2Param.bottomMargin = SizeSetter.convertPixelToDP(getContext(),22,false);
		bDivider2.setLayoutParams(bDivider2Param);
		bDivider2.setScaleType(ScaleType.FIT_XY);
		bDivider2.setImageDrawable(new ColorDrawable(Color.parseColor("#48494a")));

		LinearLayout middleButtonLl = new LinearLayout(getContext());
		LinearLayout.LayoutParams middleButtonLlParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		middleButtonLl.setLayoutParams(middleButtonLlParam);
		middleButtonLl.setOrientation(LinearLayout.HORIZONTAL);
		middleButtonLl.setGravity(Gravity.CENTER);
		middleButtonLl.setPadding(mainPadding, 0, mainPadding, mainPadding);

		Drawable cBtn[] = new Drawable[2];
		ShapeDrawable cBtnSD1 = new ShapeDrawable(new RoundRectShape(new float[]{btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius}, null, null));
		cBtnSD1.getPaint().setColor(0xFF84AD00);
		cBtnSD1.getPaint().setStyle(Style.FILL);
		ShapeDrawable cBtnSD2 = new ShapeDrawable(new RoundRectShape(new float[]{btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius}, null, null));
		// The back layer is white at alpha 33 of 255; the solid colour drawn over it is inset only
		// at left and top, leaving a faint light edge on those two sides.
		cBtnSD2.getPaint().setColor(Color.argb(33, 255, 255, 255));
		cBtnSD2.getPaint().setStyle(Style.FILL);

		cBtn[0] = cBtnSD2;
		cBtn[1] = cBtnSD1;

		LayerDrawable cBtnComposite = new LayerDrawable(cBtn);
		cBtnComposite.setLayerInset(1, bottomDividerHeight, bottomDividerHeight, 0, 0);

		Button sendBtn = new Button(getContext());
		LinearLayout.LayoutParams sendBtnParam = new LinearLayout.LayoutParams(btnWidth,btnHeight);
		sendBtn.setLayoutParams(sendBtnParam);
		
		sendBtn.setText(getLangInstance(getContext()).getMessageByLocale("cs_send_btn_text"));
		sendBtn.setTypeface(null, Typeface.BOLD);
		sendBtn.setTextColor(0xFFFFFFFF);
		sendBtn.setBackgroundDrawable(cBtnComposite);
		SizeSetter.setTextViewSize(getContext(), sendBtn, 40);
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					// All four fields are read up front, so the values sent are the text at the
					// moment of the click.
					String cscontent = csMessageEt.getText().toString();
					String csEmail = csEmailEt.getText().toString();
					String csTitle = csTitleEt.getText().toString();
					String csCouponText = csCouponEt.getText().toString();		
					
					// With no connection the form is not checked or sent, and only the offline
					// toast appears.
					if(CommonHelper.checkInternetConnection(activity)) {
						// Validation order: an empty message shows the instruction text, then an
						// empty email and then a malformed email both show the email label; the
						// title and coupon may be empty.
						if(cscontent == null || cscontent.equals("")) {
							Toast.makeText(getContext(), getLangInstance(getContext()).getMessageByLocale("cs_instruction"), Toast.LENGTH_SHORT).show();
						}else {
							if(csEmail == null || csEmail.equals("")) {
								Toast.makeText(getContext(), getLangInstance(getContext()).getMessageByLocale("cs_email"), Toast.LENGTH_SHORT).show();
							}else if(!isValidEmail(csEmail)) {
								Toast.makeText(getContext(), getLangInstance(getContext()).getMessageByLocale("cs_email"), Toast.LENGTH_SHORT).show();
							} else {
								
								// Disabled before the request starts so repeated taps cannot send
								// the same form twice; every path afterwards re-enables it, at
								// once on a failure to start or two seconds after the reply.
								v.setEnabled(false);
								
								try {
									CouponHTTPManager chm = new CouponHTTPManager();
									
									RequestParameter parameter = RequestParameter.getATRequestParameter(activity);
									String usn = null;
									// Scans the stored demographic pairs for key "userId" and
									// takes the first match; a null list or no match leaves usn
									// null, and it is passed on as null.
									List<Pair<String, String>> demoList = parameter.getPersistantDemoInfo_v2();
									if(demoList != null) {
										for(Pair<String, String> item : demoList) {
											if(item.first.equals("userId")) {
												usn = item.second;
												break;
											}
										}
									}
									
									// Sends email, title, message, coupon text and usn; the
									// listener below receives the raw reply string.
									chm.CS_Connect_POST_Req(activity, csEmail, csTitle, cscontent, csCouponText, usn, new HttpCallbackListener() {
										@Override
										public void callback(final String result) {
											
											// Logs the raw reply on whatever thread delivers the
											// callback, before switching threads.
											IgawLogger.Logging(activity, "IGAW_QA", result, Log.DEBUG, true);										
											
											
											// The reply handling builds dialogs, toasts and views,
											// so it runs on the UI thread.
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try
													{
														if(result != null && !result.equals("")){
															
															IgawLogger.Logging(activity, "IGAW_QA", String.format("connectSupportCenter result : %s", result), Log.DEBUG, true);
															JSONObject jsonObject = new JSONObject(result);
															
															// getBoolean throws when "Result" is missing or not
															// a boolean, which lands in the catch below and
															// shows the same unavailable toast as a false value.
															if (jsonObject.getBoolean("Result")) {
																// The result dialog is shown before this one is
																// dismissed, so the screen always has one of the two
																// up.
																CSResultDialog resultDialog = new CSResultDialog(getContext());
																resultDialog.show();
																dismiss();
															} else {
																Toast.makeText(getContext(), getLangInstance(getContext()).getMessageByLocale("serverice_not_available"), Toast.LENGTH_SHORT).show();
															}
															
														}else{
															IgawLogger.Logging(activity, "IGAW_QA", "connectSupportCenter result : null or empty", Log.DEBUG, true);
															Toast.makeText(getContext(), getLangInstance(getContext()).getMessageByLocale("serverice_not_available"), Toast.LENGTH_SHORT).show();
														}
													}
													catch(Exception e)
													{
														IgawLogger.Logging(activity, "IGAW_QA", String.format("connectSupportCenter Error :%s", e.getMessage()), Log.DEBUG, false);														

														Toast.makeText(getContext(), getLangInstance(getContext()).getMessageByLocale("serverice_not_available"), Toast.LENGTH_SHORT).show();
														
													}finally
													{
														try {
															// Runs in finally, so the spinner is removed after
															// success, failure, empty reply or parse error
															// alike.
															if(progressCircle != null && progressCircle.getParent() != null) {
																
																ViewParent cParent = progressCircle.getParent();
																
																((ViewGroup)cParent).removeViewInLayout(progressCircle);
																
																// Nulling the field tells addProgressCircle that no
																// overlay is present next time.
																progressCircle = null;
																
																((View)cParent).invalidate();
															}
														}catch(Exception ex) {
															ex.printStackTrace();
														}
														
														// re-enable the send button after a short delay
														new Thread(new Runnable() {
															@Override
															public void run() {
																try {
																	Thread.sleep(2000);
																}catch(Exception ex) {
																}finally {
																	// finally re-enables the button even if the sleep is
																	// interrupted, and posts it to the UI thread because
																	// views may only change there.
																	activity.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			v.setEnabled(true);
																		}
																	});
																}
															}
														}).start();
													}
												}
											});
										}
									});
									
									// The overlay is added to root only after the request call has
									// returned without throwing; if it throws, the catch below
									// re-enables the button and no spinner is added.
									addProgressCircle(getContext(), root);
								}catch(Exception ex) {
									ex.printStackTrace();
									
									v.setEnabled(true);
								}
								
							}}
					}else {
						// The offline case appends a fixed English line to the localized text.
						Toast.makeText(getContext(), getLangInstance(getContext()).getMessageByLocale("serverice_not_available") + "\nYou are offline", Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e) {
					e.printStackTrace();
					
					v.setEnabled(true);
				}
			}
		});

		Drawable ccBtn[] = new Drawable[2];
		ShapeDrawable ccBtnSD1 = new ShapeDrawable(new RoundRectShape(new float[]{btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius}, null, null));
		ccBtnSD1.getPaint().setColor(0xFF1C1C1C);
		ccBtnSD1.getPaint().setStyle(Style.FILL);
		ShapeDrawable ccBtnSD2 = new ShapeDrawable(new RoundRectShape(new float[]{btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius}, null, null));
		ccBtnSD2.getPaint().setColor(Color.argb(33, 255, 255, 255));
		ccBtnSD2.getPaint().setStyle(Style.FILL);

		ccBtn[0] = ccBtnSD2;
		ccBtn[1] = ccBtnSD1;

		LayerDrawable ccBtnComposite = new LayerDrawable(ccBtn);
		// Same faint top-left edge as the send button, with a darker face colour.
		ccBtnComposite.setLayerInset(1, bottomDividerHeight, bottomDividerHeight, 0, 0);

		Button cancelBtn = new Button(getContext());
		LinearLayout.LayoutParams cancelBtnParam = new LinearLayout.LayoutParams(btnWidth,btnHeight);
		// The right margin spaces cancel from send, and cancel is added to the row first so it
		// sits on the left.
		cancelBtnParam.rightMargin =mainPadding;
		cancelBtn.setLayoutParams(cancelBtnParam);
		cancelBtn.setText(getLangInstance(getContext()).getMessageByLocale("cancel"));
		cancelBtn.setTextColor(0xFFFFFFFF);
		cancelBtn.setTypeface(null, Typeface.BOLD);
		cancelBtn.setBackgroundDrawable(ccBtnComposite);
		SizeSetter.setTextViewSize(getContext(), cancelBtn, 40);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel only dismisses; field contents are not kept or sent.
				dismiss();
			}
		});

		middleButtonLl.addView(cancelBtn);
		middleButtonLl.addView(sendBtn);

		middleLl.addView(bDivider1);
		middleLl.addView(bDivider2);
		middleLl.addView(middleButtonLl);
		


		mainLl.addView(titleLL);
		mainLl.addView(middleLl);

		contentsLL.addView(mainLl);

		return contentsLL;
	}
	
	private ScrollView makeCSView(){
		ScrollView sv = new ScrollView(activity);
		// Zero height with weight 1 sizes the scroll area from its parent's leftover space rather
		// than its content, and fillViewport stretches the body to at least the visible height.
		sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
		sv.setFillViewport(true);
		
		LinearLayout csBodyLl = new LinearLayout(activity);
		csBodyLl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		csBodyLl.setOrientation(LinearLayout.VERTICAL);
		// Making the container focusable in touch mode lets it hold focus itself rather than an
		// edit field.
		csBodyLl.setFocusable(true);
		csBodyLl.setFocusableInTouchMode(true);
		csBodyLl.setPadding(mainPadding,mainPadding,mainPadding,mainPadding);
		
		TextView csTitleTv = new TextView(getContext());
		LinearLayout.LayoutParams csTitleTvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		csTitleTvParam.bottomMargin = SizeSetter.calNormPixel(getContext(), 38, false);
		csTitleTv.setLayoutParams(csTitleTvParam);
		csTitleTv.setText(getLangInstance(getContext()).getMessageByLocale("cs_title"));
		csTitleTv.setTextColor(0xFFFFFFFF);
		SizeSetter.setTextViewSize(getContext(), csTitleTv, 36);
		csBodyLl.addView(csTitleTv);
		
		csTitleEt = new EditText(getContext());
		LinearLayout.LayoutParams csTitleEtParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		csTitleEtParam.bottomMargin = SizeSetter.convertPixelToDP(getContext(),22,false);
		// Single-line so the Enter key does not add line breaks to the title.
		csTitleEt.setSingleLine(true);
		csTitleEt.setTextColor(Color.BLACK);
		csTitleEt.setLayoutParams(csTitleEtParam);
		csTitleEt.setPadding(mainPadding, mainPadding, mainPadding, mainPadding);
		csTitleEt.setBackgroundColor(0xFFFFFFFF);
		SizeSetter.setTextViewSize(getContext(), csTitleEt, 54);
		
		ShapeDrawable csTitleDR =  new ShapeDrawable(new RoundRectShape(new float[]{btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius}, null, null));
		csTitleDR.getPaint().setColor(0xFFFFFFFF);
		csTitleDR.getPaint().setStyle(Style.FILL);		
		// The rounded white shape replaces the plain white colour set just above, giving the field
		// btnRadius corners.
		csTitleEt.setBackgroundDrawable(csTitleDR);
		csBodyLl.addView(csTitleEt);
		
		
		
		TextView csEmailTv = new TextView(getContext());
		LinearLayout.LayoutParams csEmailTvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		csEmailTvParam.bottomMargin = SizeSetter.calNormPixel(getContext(), 38, false);
		csEmailTv.setLayoutParams(csEmailTvParam);
		csEmailTv.setText(getLangInstance(getContext()).getMessageByLocale("cs_email"));
		csEmailTv.setTextColor(0xFFFFFFFF);
		SizeSetter.setTextViewSize(getContext(), csEmailTv, 36);
		csBodyLl.addView(csEmailTv);
		
		csEmailEt = new EditText(getContext());
		LinearLayout.LayoutParams csEmailEtParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		csEmailEtParam.bottomMargin = SizeSetter.convertPixelToDP(getContext(),22,false);
		// Single-line input; its content is checked only on send through isValidEmail.
		csEmailEt.setSingleLine(true);
		csEmailEt.setTextColor(Color.BLACK);
		csEmailEt.setLayoutParams(csEmailEtParam);
		csEmailEt.setPadding(mainPadding, mainPadding, mainPadding, mainPadding);
		csEmailEt.setBackgroundColor(0xFFFFFFFF);
		SizeSetter.setTextViewSize(getContext(), csEmailEt, 54);
		
		ShapeDrawable csEmailEtDR =  new ShapeDrawable(new RoundRectShape(new float[]{btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius}, null, null));
		csEmailEtDR.getPaint().setColor(0xFFFFFFFF);
		csEmailEtDR.getPaint().setStyle(Style.FILL);		
		csEmailEt.setBackgroundDrawable(csEmailEtDR);
		csBodyLl.addView(csEmailEt);
		
		
		
		TextView csCouponTv = new TextView(getContext());
		LinearLayout.LayoutParams csCouponTvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		csCouponTvParam.bottomMargin = SizeSetter.calNormPixel(getContext(), 38, false);
		csCouponTv.setLayoutParams(csCouponTvParam);
		csCouponTv.setText(getLangInstance(getContext()).getMessageByLocale("input_coupon"));
		csCouponTv.setTextColor(0xFFFFFFFF);
		SizeSetter.setTextViewSize(getContext(), csCouponTv, 36);
		csBodyLl.addView(csCouponTv);
		
		csCouponEt = new EditText(getContext());
		LinearLayout.LayoutParams csCouponEtParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		csCouponEtParam.bottomMargin = SizeSetter.convertPixelToDP(getContext(),22,false);
		// Prefills the coupon text. The length filter is installed after this call, so it caps
		// later edits at 30 characters but does not trim this initial text.
		csCouponEt.setText(couponText);
		csCouponEt.setSingleLine(true);
		csCouponEt.setTextColor(Color.BLACK);
		csCouponEt.setLayoutParams(csCouponEtParam);
		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(30);
		csCouponEt.setFilters(fArray);
		csCouponEt.setPadding(mainPadding, mainPadding, mainPadding, mainPadding);
		csCouponEt.setBackgroundColor(0xFFFFFFFF);
		SizeSetter.setTextViewSize(getContext(), csCouponEt, 54);
		
		ShapeDrawable csCouponEtDR =  new ShapeDrawable(new RoundRectShape(new float[]{btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius}, null, null));
		csCouponEtDR.getPaint().setColor(0xFFFFFFFF);
		csCouponEtDR.getPaint().setStyle(Style.FILL);
		
		csCouponEt.setBackgroundDrawable(csCouponEtDR);
		csBodyLl.addView(csCouponEt);
		
		
		TextView csMessageTv = new TextView(getContext());
		LinearLayout.LayoutParams csMessageTvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		csMessageTvParam.bottomMargin = SizeSetter.calNormPixel(getContext(), 38, false);
		csMessageTv.setLayoutParams(csMessageTvParam);
		csMessageTv.setText(getLangInstance(getContext()).getMessageByLocale("cs_content"));
		csMessageTv.setTextColor(0xFFFFFFFF);
		SizeSetter.setTextViewSize(getContext(), csMessageTv, 36);
		csBodyLl.addView(csMessageTv);
		
		csMessageEt = new EditText(getContext());
		LinearLayout.LayoutParams csMessageEtParam;
		if(isPortrait){
			// The message box is 426 design units tall in portrait but only 176 in landscape,
			// where the screen height is shorter.
			csMessageEtParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,SizeSetter.convertPixelToDP(getContext(),426,true));
		}else{
			csMessageEtParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,SizeSetter.convertPixelToDP(getContext(),176,true));
		}
		csMessageEtParam.bottomMargin = SizeSetter.convertPixelToDP(getContext(),22,false);
		csMessageEt.setTextColor(Color.BLACK);
		csMessageEt.setLayoutParams(csMessageEtParam);
		// Top gravity makes multi-line text start at the top of the tall box instead of its
		// vertical centre.
		csMessageEt.setGravity(Gravity.TOP);
		csMessageEt.setPadding(mainPadding, mainPadding, mainPadding, mainPadding);
		csMessageEt.setBackgroundColor(0xFFFFFFFF);
		SizeSetter.setTextViewSize(getContext(), csMessageEt, 54);
		ShapeDrawable csMessageEtDR =  new ShapeDrawable(new RoundRectShape(new float[]{btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius,btnRadius}, null, null));
		csMessageEtDR.getPaint().setColor(0xFFFFFFFF);
		csMessageEtDR.getPaint().setStyle(Style.FILL);
		
		csMessageEt.setBackgroundDrawable(csMessageEtDR);
		csBodyLl.addView(csMessageEt);
		
		
		// The body with all labels and fields becomes the single child a ScrollView allows.
		sv.addView(csBodyLl);
		
		return sv;
	}
	
	private void addProgressCircle(Context context, ViewGroup parent){
		try {
			// An existing overlay is removed first, so at most one spinner is on screen at a time.
			if(progressCircle != null && root != null) {
				ViewParent cParent = progressCircle.getParent();
				
				((ViewGroup)cParent).removeViewInLayout(progressCircle);
				
				progressCircle = null;
			}
			
			// A full-size frame with a centred ProgressBar; added as root's last child, it is
			// drawn over the form.
			progressCircle = new FrameLayout(context);
			
			ProgressBar progressCirclePb =  new ProgressBar(context);
			
			LinearLayout.LayoutParams pcParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
			FrameLayout.LayoutParams pcpbParam = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			
			pcpbParam.gravity = Gravity.CENTER;
			pcParam.gravity = Gravity.CENTER;
			
			progressCirclePb.setLayoutParams(pcpbParam);
		
			progressCircle.setLayoutParams(pcParam);
			progressCircle.addView(progressCirclePb);
			
			// Any exception while building or adding the overlay is swallowed, so the send
			// continues without a spinner.
			parent.addView(progressCircle);
			
		}catch(Exception ex) {
		}
	}
	
	private CouponLanguage getLangInstance(Context context){
		// Lazily fetches the language instance when the field is still null, so lookups work even
		// before onCreate has run.
		if(lang == null){
			lang = CouponLanguage.getInstance(context);
		}
		return lang;
	}
	
	private boolean isValidEmail(String email)
    {
        String regex = "^[\\w+-]+(?:\\.[\\w+-]+)*@(?:[\\w-]+\\.)+[\\w-]+$"; 
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        // matches() tests the whole string, so text before or after an otherwise valid address
        // makes it fail.
        return m.matches();
    }
}
