/*
 * Shows a fullscreen, dimmed dialog, built entirely in code, where the user types a coupon code
 * and submits it. onCreate sets up the window and the root FrameLayout, then calls createView,
 * which needs root to exist. createView builds the view tree, starts background loads for the
 * three decorative images, and wires the cancel, confirm and customer-service buttons. Confirm
 * sends the code through CouponHTTPManager and shows a progress overlay via addProgressCircle. The
 * response runnable removes that overlay, reports the parsed result to the listener and,
 * optionally, a toast. progressCircle is shared between the click handler, the response runnable
 * and addProgressCircle, all of which run on the UI thread.
 */
package com.igaworks.coupon.dialog;

import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.igaworks.core.IgawLogger;
import com.igaworks.core.RequestParameter;
import com.igaworks.coupon.core.SizeSetter;
import com.igaworks.coupon.interfaces.CouponCallbackListener;
import com.igaworks.coupon.model.ValidationResultModel;
import com.igaworks.coupon.net.CouponHTTPManager;
import com.igaworks.coupon.util.CouponLanguage;
import com.igaworks.interfaces.HttpCallbackListener;
import com.igaworks.util.CommonHelper;
import com.igaworks.util.image.ImageCacheFactory;
import com.igaworks.util.image.ImageDownloadAsyncCallback;
import com.igaworks.util.image.ImageDownloader;

import java.util.List;

public class CouponDialog_v2 extends Dialog {
    /**
     * Image location for the top bar background. createView downloads it, scales it to the bar
     * height and sets it as the bar's background.
     */
    public final static String TOPBAR_BG = "http://static.assets.example/res/2013/11/12/e34590c3-6e1e-448f-a0ab-326ef26edbb6.png";
    /**
     * Image location for the content area background. createView wraps it in
     * RoundedRepeatShapDrawable and sets it on contentsLL.
     */
    public final static String CONTENTS_BG = "http://static.assets.example/res/2013/11/11/9ae58cf3-6e0d-428f-96a2-7b068743fc91.png";
    /**
     * Image location for the close icon shown at the right end of the top bar.
     */
    public final static String CLOSE_BTN = "http://static.assets.example/res/2013/11/12/db0aa7cc-f7bf-4d0f-af42-470ad309bd02.png";
    public final static String COUPON_INPUT_BG = "http://static.assets.example/sdk_res/coupon_input.png";
    /**
     * Shortest code the confirm button will submit. For example, "AB1" (3 chars) gets a toast,
     * while "AB12" (4 chars) is sent. It is also the argument to the "minimum_input_length" format
     * string.
     */
    public static final int MINIMUM_INPUT_LENGTH = 4;
    private String appKey;

    /**
     * Container below the top bar. It is a field so background image callbacks that finish after
     * createView returns can still set its background.
     */
    private LinearLayout contentsLL;
    private Activity activity;
    /**
     * Overlay shown while a coupon request is pending. It is null when no overlay is attached, and
     * it is cleared by the response runnable or replaced by addProgressCircle.
     */
    private FrameLayout progressCircle;
    /**
     * Top FrameLayout set as the content view. Children added later, such as the progress overlay,
     * are drawn above the base layout.
     */
    private FrameLayout root;
    /**
     * May be null. The response runnable checks for null before calling run with this dialog and
     * the parsed result.
     */
    private CouponCallbackListener onResultListener;
    private EditText couponEt;
    private int windowPadding;
    /**
     * When true, the server message from each coupon response is also shown as a short toast.
     */
    private boolean showResultMsgToast;
    private boolean isPortrait;
    /**
     * Filled in onCreate, and lazily again by getLangInstance, so text lookups work even before
     * onCreate has run.
     */
    private CouponLanguage lang;
    /**
     * A field rather than a local so the background image callbacks can reach the top bar after
     * createView has returned.
     */
    private LinearLayout topbarLl;
    /**
     * Shared by every dialog instance and created on first use by getImageDownloader with the
     * "imagecache" name, which matches the cache the download callbacks read from.
     */
    private static ImageDownloader imageDownloader;

    /**
     * The Activity is kept because later steps need it for the main looper, runOnUiThread, request
     * parameters and the customer-service dialog.
     */
    public CouponDialog_v2(Activity context, String appKey, CouponCallbackListener onResultListener,
                           boolean showResultMsgToast) {
        // Uses a fullscreen, no-action-bar device theme. The window attributes set in onCreate
        // then add the dim and sizing on top of it.
        super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        activity = context;
        this.appKey = appKey;
        this.onResultListener = onResultListener;
        this.showResultMsgToast = showResultMsgToast;
    }

    /**
     * Creates the downloader on the first call and returns the same instance on every later call.
     */
    public static ImageDownloader getImageDownloader(Context context) {
        if (imageDownloader == null)
            imageDownloader = new ImageDownloader(context, "imagecache");
        return imageDownloader;
    }

    /**
     * The steps must stay in this order. The window has to be configured, lang loaded and root set
     * as the content view before createView attaches children to root.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The attributes are edited in place and written back with setAttributes. Changes to the
        // returned object take effect only after that write.
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();

        // Assigning flags replaces the whole flag set with just FLAG_DIM_BEHIND. The flags added
        // further down are OR-ed in afterwards.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Dims whatever is behind the dialog to 70 percent; 0 would mean no dim and 1 full black.
        lpWindow.dimAmount = 0.7f;
        lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
        lpWindow.height = WindowManager.LayoutParams.MATCH_PARENT;
        lpWindow.gravity = Gravity.CENTER;

        this.getWindow().setAttributes(lpWindow);

        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the coupon field is
        // not covered by it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // With a transparent decor view, only the dim and the drawn panels show, not the theme's
        // window background.
        this.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        // Reapplies fullscreen after the flag assignment above, so the status bar stays hidden.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setGravity(Gravity.CENTER);

        // isPortrait is taken from the Activity's configuration at creation time and is not
        // updated if the orientation changes later.
        Configuration config = activity.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isPortrait = false;
        } else {
            isPortrait = true;
        }

        lang = CouponLanguage.getInstance(activity);


        // Layout params are given explicitly so the root fills the window instead of using the
        // default content view params.
        root = new FrameLayout(getContext());
        ViewGroup.LayoutParams rootParam = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setContentView(root, rootParam);
        // Must come after setContentView, because createView and addProgressCircle add children to
        // root.
        createView();

    }

    /**
     * Returns the cached lang, loading it from the given context only when it is still null.
     */
    private CouponLanguage getLangInstance(Context context) {
        if (lang == null) {
            lang = CouponLanguage.getInstance(context);
        }
        return lang;
    }

    /**
     * Builds the tree root > baseLl > [topbarLl (title, close icon), contentsLL > [mainLl >
     * [titleLL, middleLl > [middleInnerLl (desc, input), two dividers, buttons]], csBtn]].
     * Children are attached bottom-up near the end.
     */
    private void createView() {



        // Each design-unit value below goes through SizeSetter.convertPixelToDP with the same
        // flag, so all sizes scale together. Some of these locals are computed but never read.
        int basePadding = SizeSetter.convertPixelToDP(getContext(), 12, true);
        int topbarHeight = SizeSetter.convertPixelToDP(getContext(), 150,true);
        int closeBtnSize = SizeSetter.convertPixelToDP(getContext(), 80, true);
        int mainContentsWidth = SizeSetter.convertPixelToDP(getContext(), 880, true);
        int bottomMargin = SizeSetter.convertPixelToDP(getContext(), 6, true);
        int bottomDividerHeight = SizeSetter.convertPixelToDP(getContext(), 2, true);
        int borderRadius =SizeSetter.convertPixelToDP(getContext(), 10, true);
        int btnRadius =SizeSetter.convertPixelToDP(getContext(), 9, true);
        int controlHeight = SizeSetter.convertPixelToDP(getContext(), 25, true);
        int borderSize = SizeSetter.convertPixelToDP(getContext(), 6, true);
        int mainPadding = SizeSetter.convertPixelToDP(getContext(), 24, true);
        int bDividerSize = SizeSetter.convertPixelToDP(getContext(), 4, true);
        int btnWidth = SizeSetter.convertPixelToDP(getContext(), 345, true);
        int btnHeight = SizeSetter.convertPixelToDP(getContext(), 111, true);
        int cpMargin = SizeSetter.convertPixelToDP(getContext(), 375, true);

        // Vertical column that fills root and stacks the top bar above the content area.
        LinearLayout baseLl = new LinearLayout(getContext());
        FrameLayout.LayoutParams baseLlParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER);
        baseLl.setLayoutParams(baseLlParam);
        baseLl.setOrientation(LinearLayout.VERTICAL);

        // Top bar with a fixed height of topbarHeight. The title takes the free width and the
        // close icon sits at the right.
        topbarLl = new LinearLayout(getContext());
        FrameLayout.LayoutParams topbarLlParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topbarHeight,Gravity.CENTER);
        topbarLl.setLayoutParams(topbarLlParam);
        topbarLl.setOrientation(LinearLayout.HORIZONTAL);
        topbarLl.setGravity(Gravity.CENTER_VERTICAL);
        topbarLl.setPadding(basePadding, basePadding, basePadding, basePadding);

        // Each image is loaded in one of two ways, chosen by this permission check. When it
        // passes, the shared ImageDownloader and its cache are used. Otherwise a plain thread
        // fetches the bitmap and posts the view update to the main looper.
        if(CommonHelper.CheckPermissionForCommonSDK(getContext())){
            getImageDownloader(getContext()).download(
                    TOPBAR_BG,
                    null,
                    null,
                    null,
                    new ImageDownloadAsyncCallback(
                            TOPBAR_BG,
                            null,
                            ImageCacheFactory.getInstance().get("imagecache"),
                            null) {

                        @Override
                        public void onResultCustom(Bitmap bitmap) {

                            try{
                              // Keeps the bitmap's width and stretches its height to topbarHeight.
                              // If the bitmap is null, the exception is caught here and the bar
                              // keeps no background.
                              bitmap=  Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),topbarHeight, true);
                             topbarLl.setBackgroundDrawable(new BitmapDrawable(bitmap));
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            // The fetch runs off the UI thread. The view update is posted back to the main thread,
            // because views may only be touched there.
            new Thread(new Runnable(){

                @Override
                public void run() {

                    final Bitmap bitmap = CommonHelper.getBitmapFromURL(TOPBAR_BG);
                    if(bitmap != null){
                        // A Handler on the Activity's main looper runs the posted runnable on the
                        // UI thread.
                        Handler handler = new Handler(activity.getMainLooper());
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                try{
                                    // Same scaling as the cached branch: the original width and a
                                    // height of topbarHeight.
                                    Bitmap _bitmap=  Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),topbarHeight, true);
                                    if(topbarLl != null)
                                        topbarLl.setBackgroundDrawable(new BitmapDrawable(_bitmap));
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }

            }).start();
        }

        TextView topbarTitleTv = new TextView(getContext());
        // Zero width with weight 1 lets the title take all the width the close icon does not use.
        LinearLayout.LayoutParams topbarTitleTvParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,1);
        topbarTitleTv.setLayoutParams(topbarTitleTvParam);
        topbarTitleTv.setGravity(Gravity.CENTER_VERTICAL);
        topbarTitleTv.setTypeface(null, Typeface.BOLD);
        topbarTitleTv.setTextColor(Color.rgb(44, 167, 252));
        // Text comes from CouponLanguage by key, so the wording follows the locale and not this
        // class.
        topbarTitleTv.setText(getLangInstance(getContext()).getMessageByLocale("input_coupon_title"));


        // Sets the text size through SizeSetter using the same design-unit scale as the layout
        // sizes.
        SizeSetter.setTextViewSize(getContext(),topbarTitleTv, 42);


        // Final so the anonymous download callbacks below can set its bitmap once it arrives.
        final ImageView topbarCloseIv = new ImageView(getContext());
        LinearLayout.LayoutParams topbarCloseIvParam = new LinearLayout.LayoutParams(closeBtnSize,closeBtnSize);
        topbarCloseIv.setLayoutParams(topbarCloseIvParam);
        topbarCloseIv.setScaleType(ScaleType.FIT_XY);
        // Closing only dismisses the dialog; the listener is not told.
        topbarCloseIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CouponDialog_v2.this.dismiss();
            }
        });

        if(CommonHelper.CheckPermissionForCommonSDK(getContext())){
            getImageDownloader(getContext()).download(
                    CLOSE_BTN,
                    null,
                    null,
                    null,
                    new ImageDownloadAsyncCallback(
                            CLOSE_BTN,
                            null,
                            ImageCacheFactory.getInstance().get("imagecache"),
                            null) {

                        @Override
                        public void onResultCustom(Bitmap bitmap) {

                            // Unlike the other callbacks, this one has no try/catch, so any
                            // exception from setImageBitmap reaches the downloader's caller.
                            topbarCloseIv.setImageBitmap(bitmap);

                        }
                    });
        } else {
            new Thread(new Runnable(){

                @Override
                public void run() {

                    final Bitmap bitmap = CommonHelper.getBitmapFromURL(CLOSE_BTN);
                    if(bitmap != null){
                        Handler handler = new Handler(activity.getMainLooper());
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                try{

                                    topbarCloseIv.setImageBitmap(bitmap);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }

            }).start();
        }



        // The add order sets the on-screen order: the title on the left, the close icon on the
        // right, and the bar above the content area.
        topbarLl.addView(topbarTitleTv);
        topbarLl.addView(topbarCloseIv);
        baseLl.addView(topbarLl);

        // Fills the rest of baseLl below the top bar and centres the card and the customer-service
        // button horizontally.
        contentsLL = new LinearLayout(getContext());
        LinearLayout.LayoutParams contentsLLParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentsLL.setLayoutParams(contentsLLParam);
        contentsLL.setGravity(Gravity.CENTER_HORIZONTAL);
        contentsLL.setOrientation(LinearLayout.VERTICAL);
        // A top padding of 90 design units pushes the card down from the top bar.
        contentsLL.setPadding(0,SizeSetter.convertPixelToDP(getContext(),90,true),0,0);

        // Same two-way image loading as the top bar, this time for the repeated content
        // background.
        if(CommonHelper.CheckPermissionForCommonSDK(getContext())){
            getImageDownloader(getContext()).download(
                    CONTENTS_BG,
                    null,
                    null,
                    null,
                    new ImageDownloadAsyncCallback(
                            CONTENTS_BG,
                            null,
                            ImageCacheFactory.getInstance().get("imagecache"),
                            null) {

                        @Override
                        public void onResultCustom(Bitmap bitmap) {

                            try{
                                // All eight radii are zero, so the shape is a plain rectangle.
                                // Radii come in x/y pairs: top-left, top-right, bottom-right,
                                // bottom-left.
                                Shape roundedCornerShape = new RoundRectShape(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 }, null, null);
                                // Built with white paint, zero extra values and the downloaded
                                // bitmap. The result replaces whatever background contentsLL had.
                                ShapeDrawable roundedCornerRepeatSd = new RoundedRepeatShapDrawable(roundedCornerShape,Color.WHITE,0,0,bitmap);

                                contentsLL.setBackgroundDrawable(roundedCornerRepeatSd);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
        } else {
            // Fallback fetch thread for the content background. It posts to the main looper only
            // when the bitmap is non-null.
            new Thread(new Runnable(){

                @Override
                public void run() {

                    final Bitmap bitmap = CommonHelper.getBitmapFromURL(CONTENTS_BG);
                    if(bitmap != null){
                        Handler handler = new Handler(activity.getMainLooper());
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                try{
                                    Shape roundedCornerShape = new RoundRectShape(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 }, null, null);
                                    ShapeDrawable roundedCornerRepeatSd = new RoundedRepeatShapDrawable(roundedCornerShape,Color.WHITE,0,0,bitmap);

                                    contentsLL.setBackgroundDrawable(roundedCornerRepeatSd);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }

            }).start();
        }


        // The card has a fixed width of mainContentsWidth, so it keeps the same width in both
        // orientations.
        LinearLayout mainLl = new LinearLayout(getContext());
        LinearLayout.LayoutParams mainLlLLParam = new LinearLayout.LayoutParams(mainContentsWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLl.setLayoutParams(mainLlLLParam);
        mainLl.setOrientation(LinearLayout.VERTICAL);

        // Builds the card header as two layers. Layer 0 is white and drawn first; layer 1 is dark
        // and drawn over it.
        Drawable[] topLayers = new Drawable[2];
        // Only the first four values, the top-left and top-right corners, are rounded, so the
        // header joins the body with square bottom corners.
        ShapeDrawable topSD1 = new ShapeDrawable(new RoundRectShape(new float[] { borderRadius,borderRadius, borderRadius, borderRadius, 0, 0, 0, 0 }, null, null));
        topSD1.getPaint().setColor(0xFF232323);
        topSD1.getPaint().setStyle(Paint.Style.FILL);
        ShapeDrawable topSD2 = new ShapeDrawable(new RoundRectShape(new float[] { borderRadius,borderRadius, borderRadius, borderRadius, 0, 0, 0, 0 }, null, null));
        topSD2.getPaint().setColor(Color.WHITE);
        topSD2.getPaint().setStyle(Paint.Style.FILL);
        topLayers[0] = topSD2;
        topLayers[1] = topSD1;
        LayerDrawable topComposite = new LayerDrawable(topLayers);
        // Insets the dark layer by borderSize on the left, top and right, but not the bottom. The
        // white layer shows through as a border on three sides and flows into the body below.
        topComposite.setLayerInset(1,borderSize,borderSize, borderSize,0);

        LinearLayout titleLL = new LinearLayout(getContext());
        LinearLayout.LayoutParams titleLLParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLL.setLayoutParams(titleLLParam);
        titleLL.setOrientation(LinearLayout.VERTICAL);
        titleLL.setBackgroundDrawable(topComposite);
        // Padding matches the inset, so the title text sits inside the dark area rather than on
        // the white border.
        titleLL.setPadding(borderSize, borderSize, borderSize,0);

        TextView titleTv = new TextView(getContext());
        LinearLayout.LayoutParams titleTvParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleTv.setLayoutParams(titleTvParam);
        titleTv.setText(getLangInstance(getContext()).getMessageByLocale("input_coupon"));
        titleTv.setTypeface(null, Typeface.BOLD);
        titleTv.setTextColor(Color.WHITE);
        titleTv.setPadding(mainPadding, mainPadding, mainPadding, mainPadding);
        titleLL.addView(titleTv);


        SizeSetter.setTextViewSize(getContext(),titleTv, 48);

        // Card body, built the same way as the header but mirrored. Only the bottom corners are
        // rounded (the last four radii).
        Drawable[] bLayers = new Drawable[2];
        ShapeDrawable bSD1 = new ShapeDrawable(new RoundRectShape(new float[] { 0, 0, 0, 0, borderRadius,borderRadius, borderRadius, borderRadius }, null, null));
        bSD1.getPaint().setColor(0xFF38393B);
        bSD1.getPaint().setStyle(Paint.Style.FILL);
        ShapeDrawable bSD2 = new ShapeDrawable(new RoundRectShape(new float[] { 0, 0, 0, 0, borderRadius,borderRadius, borderRadius, borderRadius }, null, null));
        bSD2.getPaint().setColor(Color.WHITE);
        bSD2.getPaint().setStyle(Paint.Style.FILL);
        bLayers[0] = bSD2;
        bLayers[1] = bSD1;
        LayerDrawable bComposite = new LayerDrawable(bLayers);
        // Inset on the left, right and bottom only, so the white border continues from the header
        // without a line between them. The header and body together form one outlined card.
        bComposite.setLayerInset(1,borderSize,0,borderSize,borderSize);

        LinearLayout middleLl = new LinearLayout(getContext());
        LinearLayout.LayoutParams middleLlParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        middleLl.setLayoutParams(middleLlParam);
        middleLl.setOrientation(LinearLayout.VERTICAL);
        middleLl.setBackgroundDrawable(bComposite);
        // Padding equals borderSize, keeping the children inside the white outline.
        middleLl.setPadding(borderSize, borderSize, borderSize, borderSize);

        // Inner block holding the description and the input, padded by mainPadding.
        LinearLayout middleInnerLl = new LinearLayout(getContext());
        LinearLayout.LayoutParams middleInnerLlParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        middleInnerLl.setLayoutParams(middleInnerLlParam);
        middleInnerLl.setOrientation(LinearLayout.VERTICAL);
        middleInnerLl.setPadding(mainPadding, mainPadding, mainPadding, mainPadding);

        TextView descTv = new TextView(getContext());
        LinearLayout.LayoutParams descTvParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This margin uses calNormPixel with false, while the other margins use convertPixelToDP,
        // so it may scale differently.
        descTvParam.bottomMargin = SizeSetter.calNormPixel(getContext(), 38, false);
        descTv.setLayoutParams(descTvParam);
        descTv.setText(getLangInstance(getContext()).getMessageByLocale("input_coupon_detail"));
        descTv.setTextColor(Color.WHITE);
        descTv.setGravity(Gravity.CENTER);

        SizeSetter.setTextViewSize(getContext(),descTv, 36);


        // The input field whose text the confirm button sends and the customer-service button
        // passes on.
        couponEt = new EditText(getContext());
        LinearLayout.LayoutParams couponEtParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        couponEtParam.bottomMargin = SizeSetter.convertPixelToDP(getContext(), 22, false);
        couponEt.setSingleLine(true);
        couponEt.setTextColor(Color.BLACK);
        couponEt.setLayoutParams(couponEtParam);
        // This colour background is replaced a few lines down by the rounded drawable, which is
        // the one that shows.
        couponEt.setBackgroundColor(Color.WHITE);

        ShapeDrawable cpShapeDrawable = new ShapeDrawable(new RoundRectShape(new float[] { btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius }, null, null));
        cpShapeDrawable.getPaint().setColor(0xFFFFFFFF);
        cpShapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        // Every corner is rounded with btnRadius, matching the buttons.
        couponEt.setBackgroundDrawable(cpShapeDrawable);


        InputFilter[] fArray = new InputFilter[1];
        // setFilters replaces the field's filter list, so this single LengthFilter is the only
        // filter. Typing or pasting stops at 30 characters.
        fArray[0] = new InputFilter.LengthFilter(30);
        couponEt.setFilters(fArray);
        couponEt.setGravity(Gravity.CENTER);
        couponEt.setPadding(mainPadding, mainPadding, mainPadding, mainPadding);

        SizeSetter.setTextViewSize(getContext(),couponEt, 54);


        // Two 4-unit lines, dark then lighter, drawn right after each other to split the input
        // area from the buttons.
        final ImageView bDivider1 = new ImageView(getContext());
        LinearLayout.LayoutParams bDivider1Param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bDividerSize);
        bDivider1.setLayoutParams(bDivider1Param);
        bDivider1.setScaleType(ScaleType.FIT_XY);
        bDivider1.setImageDrawable(new ColorDrawable(Color.parseColor("#252627")));

        final ImageView bDivider2 = new ImageView(getContext());
        LinearLayout.LayoutParams bDivider2Param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bDividerSize);
        bDivider2Param.bottomMargin = SizeSetter.convertPixelToDP(getContext(), 22, false);
        bDivider2.setLayoutParams(bDivider2Param);
        bDivider2.setScaleType(ScaleType.FIT_XY);
        bDivider2.setImageDrawable(new ColorDrawable(Color.parseColor("#48494a")));

        // Horizontal row holding cancel and confirm, centred, with no top padding because the
        // dividers sit just above it.
        LinearLayout middleButtonLl = new LinearLayout(getContext());
        LinearLayout.LayoutParams middleButtonLlParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        middleButtonLl.setLayoutParams(middleButtonLlParam);
        middleButtonLl.setOrientation(LinearLayout.HORIZONTAL);
        middleButtonLl.setGravity(Gravity.CENTER);
        middleButtonLl.setPadding(mainPadding, 0, mainPadding, mainPadding);

        // Button background made of two layers: a mostly transparent white base (alpha 33 of 255)
        // and the solid blue face drawn on top.
        Drawable[] cBtnLayers = new Drawable[2];
        ShapeDrawable cBtnSD1 = new ShapeDrawable(new RoundRectShape(new float[] { btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius }, null, null));
        cBtnSD1.getPaint().setColor(0xFF3A8BCD);
        cBtnSD1.getPaint().setStyle(Paint.Style.FILL);
        ShapeDrawable cBtnSD2 = new ShapeDrawable(new RoundRectShape(new float[] { btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius }, null, null));
        cBtnSD2.getPaint().setColor(Color.argb(33, 255, 255, 255));
        cBtnSD2.getPaint().setStyle(Paint.Style.FILL);
        cBtnLayers[0] = cBtnSD2;
        cBtnLayers[1] = cBtnSD1;
        LayerDrawable cBtnComposite = new LayerDrawable(cBtnLayers);
        // The face is inset only on the left and top, by bottomDividerHeight. A thin translucent
        // strip shows along those two edges and none on the right or bottom.
        cBtnComposite.setLayerInset(1,bottomDividerHeight,bottomDividerHeight, 0,0);

        // Final so the click listener can refer to it. The listener itself uses the View argument
        // v to disable and re-enable it.
        final Button confirmBtn = new Button(getContext());
        LinearLayout.LayoutParams confirmBtnParam = new LinearLayout.LayoutParams(btnWidth, btnHeight);
        confirmBtn.setLayoutParams(confirmBtnParam);
        confirmBtn.setText(getLangInstance(getContext()).getMessageByLocale("confirm"));
        confirmBtn.setTypeface(null, Typeface.BOLD);
        confirmBtn.setTextColor(Color.WHITE);
        confirmBtn.setBackgroundDrawable(cBtnComposite);

        SizeSetter.setTextViewSize(getContext(),confirmBtn, 40);

        // Checks the length, disables the button, sends the request and then shows the overlay.
        // Any exception on the way re-enables the button at once, without waiting for a response.
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                try{
                // getText().toString() gives an empty string for an empty field, which fails the
                // length check below.
                final String couponText = couponEt.getText().toString();
                if (couponText == null || couponText.length() < MINIMUM_INPUT_LENGTH) {
                    Toast.makeText(
                            getContext(),
                            String.format(getLangInstance(getContext()).getMessageByLocale("minimum_input_length"),
                                    MINIMUM_INPUT_LENGTH), Toast.LENGTH_SHORT).show();
                } else {
                    // Disabled before the request so repeated taps cannot send the same code
                    // twice. It is re-enabled 2 seconds after the response, or at once if the
                    // setup throws.
                    v.setEnabled(false);

                    try{
                        CouponHTTPManager chm = new CouponHTTPManager();
                        // Request parameters are built from the Activity, and the stored user id
                        // is taken from their persisted demographic info.
                        RequestParameter parameter = RequestParameter.getATRequestParameter(activity);
                        // Stays null when there is no demographic list or no "userId" entry, and
                        // is passed to useCoupon as null.
                        String usn = null;

                        List<Pair<String, String>> demoList = parameter.getPersistantDemoInfo_v2();
                        if (demoList != null) {
                            for (Pair<String, String> item : demoList) {
                                // The first pair whose key equals "userId" wins; later duplicates
                                // are ignored.
                                if (item.first.equals("userId")) {
                                    usn = item.second;
                                    break;
                                }
                            }
                        }

                        // Sends the code, the user id and the language string. The callback may
                        // come from another thread, so all UI work inside it goes through
                        // runOnUiThread.
                        chm.useCoupon(parameter, activity, couponText, usn, getLangInstance(activity).getLangStr(),
                                new HttpCallbackListener() {

                                    @Override
                                    public void callback(final String result) {
                                        // Logs the raw response at debug level before any parsing,
                                        // so malformed responses are still recorded.
                                        IgawLogger.Logging(activity, "IGAW_QA", result, Log.DEBUG, true);
                                        // Response handling runs on the UI thread, the same thread
                                        // that added progressCircle, so reading and clearing the
                                        // field happens in one place.
                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                try{

                                                try {

                                                    // Removes the overlay only if it exists and is still
                                                    // attached. removeViewInLayout skips a layout
                                                    // request, so invalidate is called on the parent to
                                                    // redraw.
                                                    if (progressCircle != null && progressCircle.getParent() != null) {
                                                        ViewParent cParent = progressCircle.getParent();
                                                        ((ViewGroup) cParent).removeViewInLayout(progressCircle);
                                                        // Cleared so addProgressCircle will not try to
                                                        // remove an overlay that is already detached.
                                                        progressCircle = null;
                                                        ((View) cParent).invalidate();
                                                    }
                                                } catch (Exception e){
                                                    e.printStackTrace();
                                                }

                                                try {
                                                    // A parse failure skips the rest of this block, so
                                                    // the listener and toast are not called. The finally
                                                    // block still schedules the re-enable.
                                                    ValidationResultModel vrm = ValidationResultModel.parse(result);

                                                    // The input is cleared only on success. A failed
                                                    // code stays in the field so the user can correct
                                                    // it.
                                                    if (vrm.getResult()) {
                                                        couponEt.setText("");
                                                    }

                                                    // The listener gets this dialog and the parsed
                                                    // result, so it can decide whether to dismiss.
                                                    if (onResultListener != null) {
                                                        onResultListener.run(CouponDialog_v2.this, vrm);
                                                    }


                                                    if (showResultMsgToast) {
                                                        Toast.makeText(getContext(), vrm.getMessage(), Toast.LENGTH_SHORT).show();
                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                } finally {
                                                    // Re-enable the confirm button after a short delay
                                                    new Thread(new Runnable() {


                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // The wait runs on a worker thread so the UI thread
                                                                // is not blocked. If the sleep is interrupted, the
                                                                // finally block still re-enables the button.
                                                                Thread.sleep(2000);
                                                            } catch (Exception e) {

                                                            } finally {
                                                                // The view change is posted back to the UI thread,
                                                                // because v may not be touched from this worker.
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

                        // Runs after useCoupon returns. A response delivered from another thread
                        // has its runnable queued on the UI thread, so it runs after this handler
                        // finishes and the overlay exists.
                        addProgressCircle(getContext(), root);

                    } catch (Exception e){
                        e.printStackTrace();
                        // Setup failed before a response could arrive, so the button is re-enabled
                        // at once instead of after the delayed thread.
                        v.setEnabled(true);
                    }
                }
                }
                catch  (Exception e){
                    // Outer catch for failures outside the request block, such as reading the text
                    // or showing the toast. It re-enables the button the same way.
                    e.printStackTrace();
                    v.setEnabled(true);
                }
            }
        });


        // Same two-layer style as confirm, with a near-black face for cancel.
        Drawable[] ccBtnLayers = new Drawable[2];
        ShapeDrawable ccBtnSD1 = new ShapeDrawable(new RoundRectShape(new float[] { btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius }, null, null));
        ccBtnSD1.getPaint().setColor(0xFF1c1c1c);
        ccBtnSD1.getPaint().setStyle(Paint.Style.FILL);
        ShapeDrawable ccBtnSD2 = new ShapeDrawable(new RoundRectShape(new float[] { btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius }, null, null));
        ccBtnSD2.getPaint().setColor(Color.argb(33, 255, 255, 255));
        ccBtnSD2.getPaint().setStyle(Paint.Style.FILL);
        ccBtnLayers[0] = ccBtnSD2;
        ccBtnLayers[1] = ccBtnSD1;
        LayerDrawable ccBtnComposite = new LayerDrawable(ccBtnLayers);
        // Same left-and-top inset as the confirm button, giving the matching edge highlight.
        ccBtnComposite.setLayerInset(1,bottomDividerHeight,bottomDividerHeight, 0,0);
        Button cancelBtn = new Button(getContext());
        LinearLayout.LayoutParams cancelBtnParam = new LinearLayout.LayoutParams(btnWidth, btnHeight);
        // The right margin spaces cancel from confirm. Cancel is added first, so it sits on the
        // left.
        cancelBtnParam.rightMargin = mainPadding;
        cancelBtn.setLayoutParams(cancelBtnParam);
        cancelBtn.setText(getLangInstance(getContext()).getMessageByLocale("cancel"));
        cancelBtn.setTextColor(Color.WHITE);
        cancelBtn.setTypeface(null, Typeface.BOLD);
        cancelBtn.setBackgroundDrawable(ccBtnComposite);

        SizeSetter.setTextViewSize(getContext(),cancelBtn, 40);

        // Cancel only dismisses the dialog. A request already sent still gets its callback, which
        // touches the views of the dismissed dialog.
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CouponDialog_v2.this.dismiss();
            }
        });
        // The add order fixes the layout: cancel then confirm in the row; description then input;
        // then the input block, both dividers and the button row inside the card body.
        middleButtonLl.addView(cancelBtn);
        middleButtonLl.addView(confirmBtn);
        middleInnerLl.addView(descTv);
        middleInnerLl.addView(couponEt);
        middleLl.addView(middleInnerLl);
        middleLl.addView(bDivider1);
        middleLl.addView(bDivider2);
        middleLl.addView(middleButtonLl);
        // Header first and body second, so the body's top edge meets the header's square bottom
        // corners.
        mainLl.addView(titleLL);
        mainLl.addView(middleLl);

        // Customer-service button, green face over the same translucent base and left-and-top
        // highlight.
        Drawable[] csBtnLayers = new Drawable[2];
        ShapeDrawable csBtnSD1 = new ShapeDrawable(new RoundRectShape(new float[] { btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius }, null, null));
        csBtnSD1.getPaint().setColor(0xFF84AD00);
        csBtnSD1.getPaint().setStyle(Paint.Style.FILL);
        ShapeDrawable csBtnSD2 = new ShapeDrawable(new RoundRectShape(new float[] { btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius, btnRadius }, null, null));
        csBtnSD2.getPaint().setColor(Color.argb(33, 255, 255, 255));
        csBtnSD2.getPaint().setStyle(Paint.Style.FILL);
        csBtnLayers[0] = csBtnSD2;
        csBtnLayers[1] = csBtnSD1;
        LayerDrawable csBtnComposite = new LayerDrawable(csBtnLayers);
        csBtnComposite.setLayerInset(1,bottomDividerHeight,bottomDividerHeight, 0,0);
        Button csBtn = new Button(getContext());
        // Wraps its width to the text, unlike the fixed-width cancel and confirm buttons, because
        // the localized label length varies.
        LinearLayout.LayoutParams csBtnParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, btnHeight);
        csBtnParam.rightMargin = mainPadding;
        // The top margin uses calNormPixel like the description's bottom margin, separating this
        // button from the card.
        csBtnParam.topMargin =SizeSetter.calNormPixel(getContext(), 38, false);
        csBtn.setLayoutParams(csBtnParam);
        csBtn.setText(getLangInstance(getContext()).getMessageByLocale("customer_service"));
        csBtn.setTextColor(Color.WHITE);
        csBtn.setTypeface(null, Typeface.BOLD);
        csBtn.setBackgroundDrawable(csBtnComposite);

        SizeSetter.setTextViewSize(getContext(),csBtn, 40);

        // Hands the current input, possibly empty, to a new CSDialog. It shows that dialog first
        // and then dismisses this one, so the Activity always has one of them on screen.
        csBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                String couponText = couponEt.getText().toString();
                // Built on the Activity rather than getContext(), so it does not depend on this
                // dialog's context after dismissal.
                Dialog csDialog = new CSDialog(activity, couponText);
                csDialog.show();
                CouponDialog_v2.this.dismiss();

            }
        });

        // The card and then the customer-service button, stacked vertically and centred by
        // contentsLL's gravity.
        contentsLL.addView(mainLl);
        contentsLL.addView(csBtn);

        baseLl.addView(contentsLL);

        // The last step attaches the finished tree to root. Views added to root later, such as the
        // progress overlay, stack above it.
        root.addView(baseLl);

    }


    /**
     * Replaces any existing overlay with a new full-size one that has a centred spinner, then adds
     * it to parent. All exceptions are swallowed, so a failure simply leaves no overlay.
     */
    private void addProgressCircle(Context context, ViewGroup parent) {
        try {
            // Detaches the previous overlay first, so repeated calls never stack two spinners in
            // root.
            if (progressCircle != null && root != null) {
                ViewParent cParent = progressCircle.getParent();
                ((ViewGroup) cParent).removeViewInLayout(progressCircle);
                progressCircle = null;
            }

            // A full-size FrameLayout added on top of the content. It covers the dialog while the
            // request runs and centres the spinner inside it.
            progressCircle = new FrameLayout(context);
            ProgressBar progressCirclePb = new ProgressBar(context);
            LinearLayout.LayoutParams pcParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            FrameLayout.LayoutParams pcpbParam =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // Centres the wrap-content ProgressBar inside the full-size overlay.
            pcpbParam.gravity = Gravity.CENTER;

            pcParam.gravity = Gravity.CENTER;
            progressCirclePb.setLayoutParams(pcpbParam);

            progressCircle.setLayoutParams(pcParam);
            progressCircle.addView(progressCirclePb);

            // Added last, so in a FrameLayout parent such as root it is drawn above the base
            // layout.
            parent.addView(progressCircle);
        } catch (Exception e) {}
    }
}
