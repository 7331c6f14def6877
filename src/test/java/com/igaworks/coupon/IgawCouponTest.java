/*
 * Calls each IgawCoupon method as an app would, against the server CouponTestBase starts. It
 * checks both the requests the server received and what the user sees: dialogs, toasts, Korean
 * texts, dialog art and sizes. Values an app stores beforehand are written into the
 * SharedPreferences files or package meta-data that the SDK reads: the userId pair, the manifest
 * app key and the forget-me flag. Asynchronous results are awaited by running the main looper
 * until the listener or dialog has changed.
 */
package com.igaworks.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.igaworks.IgawCommon;
import com.igaworks.core.RequestParameter;
import com.igaworks.coupon.core.SizeSetter;
import com.igaworks.coupon.dialog.CSDialog;
import com.igaworks.coupon.dialog.CSResultDialog;
import com.igaworks.coupon.dialog.CouponDialog_v2;
import com.igaworks.coupon.dialog.RoundedRepeatShapDrawable;
import com.igaworks.coupon.model.ValidationResultModel;
import com.igaworks.dao.AppImpressionDAO;
import com.igaworks.util.image.ImageCacheFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One test for each IgawCoupon call, made as an app makes it. */
@RunWith(RobolectricTestRunner.class)
public class IgawCouponTest extends CouponTestBase {

	@Test
	public void couponDialogRedeemsTheTypedCode() throws Exception {
		// The pair is persisted under the key the SDK reads, so the request should carry it as
		// usn.
		prefs(RequestParameter.DEMOGRAPHIC_PREFERENCES).putString("userId", "player-7").commit();
		List<Dialog> dialogs = new ArrayList<>();
		List<ValidationResultModel> results = new ArrayList<>();
		IgawCoupon.showCouponDialog(activity, true, (dialog, result) -> {
			dialogs.add(dialog);
			results.add(result);
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CouponDialog_v2 && dialog.isShowing());
		EditText code = views(dialog, EditText.class).get(0);
		code.setText("WELCOME1");
		withText(dialog, "OK").performClick();

		await(() -> !results.isEmpty());
		// The callback gets the very dialog that sent the code, not null.
		assertSame(dialog, dialogs.get(0));
		assertTrue(results.get(0).getResult());
		assertEquals("Coupon WELCOME1 is accepted.", results.get(0).getMessage());
		// With is_visible_toast true, an accepted code is toasted with the server's message and
		// the field is cleared, unlike the rejection case in CouponRulesTest.
		assertEquals(results.get(0).getMessage(), ShadowToast.getTextOfLatestToast());
		assertEquals("", code.getText().toString());
		Map<String, String> sent = stub.received.get(0);
		assertEquals("WELCOME1", sent.get("code"));
		assertEquals("player-7", sent.get("usn"));
		// "en" is CouponLanguage.getLangStr under a non-Korean locale.
		assertEquals("en", sent.get("lang"));
	}

	@Test
	public void checkCouponHandsTheVerdictToTheCallback() throws Exception {
		// The key is put into the package meta-data after setUp, so the appkey assertion holds
		// only if the key is read from the manifest during this call; IgawCommon reads it under
		// APP_KEY_META_DATA.
		Bundle metaData = new Bundle();
		metaData.putString(IgawCommon.APP_KEY_META_DATA, "app-key-42");
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
		List<Dialog> dialogs = new ArrayList<>();
		List<ValidationResultModel> results = new ArrayList<>();
		IgawCoupon.checkCoupon(activity, "SPRING26", (dialog, result) -> {
			dialogs.add(dialog);
			results.add(result);
		});
		await(() -> !results.isEmpty());
		// A direct check passes null as the dialog and opens no dialog.
		assertNull(dialogs.get(0));
		assertTrue(results.get(0).getResult());
		assertEquals("SPRING26", stub.received.get(0).get("code"));
		assertEquals("app-key-42", stub.received.get(0).get("appkey"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void supportFormSendsTheRequestAndOpensTheResultDialog() throws Exception {
		prefs(RequestParameter.DEMOGRAPHIC_PREFERENCES).putString("userId", "player-9").commit();
		IgawCoupon.showCouponCustomerSupportService(activity);
		Dialog form = ShadowDialog.getLatestDialog();
		assertTrue(form instanceof CSDialog && form.isShowing());
		// The fields in layout order are title, email, coupon and inquiry; the email with + and -
		// must pass the form's check.
		List<EditText> fields = views(form, EditText.class);
		fields.get(0).setText("Missing reward");
		fields.get(1).setText("player.nine+gems@mail-host.example");
		fields.get(2).setText("SUMMER26");
		fields.get(3).setText("No gems arrived");
		withText(form, "Send").performClick();

		// The result dialog appears only after the reply returns to the UI thread, and by then the
		// form has been dismissed.
		await(() -> ShadowDialog.getLatestDialog() instanceof CSResultDialog);
		assertFalse(form.isShowing());
		Map<String, String> sent = stub.received.get(0);
		assertEquals("player.nine+gems@mail-host.example", sent.get("email"));
		assertEquals("Missing reward", sent.get("title"));
		assertEquals("No gems arrived", sent.get("content"));
		assertEquals("SUMMER26", sent.get("coupon"));
		assertEquals("player-9", sent.get("usn"));
		Dialog result = ShadowDialog.getLatestDialog();
		assertTrue(result.isShowing());
		withText(result, "OK").performClick();
		assertFalse(result.isShowing());
	}

	@Test
	public void connectSupportCenterTellsTheListener() throws Exception {
		List<Boolean> outcomes = new ArrayList<>();
		// The arguments after the activity are email, title, inquiry and coupon text; a true
		// Result reaches the listener as true.
		IgawCoupon.connectSupportCenter(activity, "me@mail.example", "Title", "It fails", "SPRING26", outcomes::add);
		await(() -> !outcomes.isEmpty());
		assertTrue(outcomes.get(0));
		assertEquals("It fails", stub.received.get(0).get("content"));
	}

	@Test
	public void forgetMeStopsEveryCall() throws Exception {
		// The forget-me flag lives in the SDK_PREFERENCES file that
		// AppImpressionDAO.getGDPRForgetMe reads.
		prefs(AppImpressionDAO.SDK_PREFERENCES).putBoolean(AppImpressionDAO.GDPR_FORGET_ME, true).commit();
		List<Object> calls = new ArrayList<>();
		IgawCoupon.showCouponDialog(activity, true, (dialog, result) -> calls.add(result));
		IgawCoupon.checkCoupon(activity, "SPRING26", (dialog, result) -> calls.add(result));
		IgawCoupon.showCouponCustomerSupportService(activity);
		IgawCoupon.connectSupportCenter(activity, "me@mail.example", "Title", "It fails", "", calls::add);
		// settle gives any request that should not have started time to arrive; after it, no
		// dialog, callback or request may exist.
		settle();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(calls.isEmpty());
		assertTrue(stub.received.isEmpty());
	}

	/**
	 * Under the ko qualifier, every text comes from the Korean column of CouponLanguage, the
	 * request carries lang "ko", and the server answers in Korean.
	 */
	@Test
	@Config(qualifiers = "ko")
	public void textsFollowTheKoreanLocale() throws Exception {
		IgawCoupon.showCouponDialog(activity, false, null);
		Dialog coupon = ShadowDialog.getLatestDialog();
		withText(coupon, "쿠폰");
		withText(coupon, "확인");
		views(coupon, EditText.class).get(0).setText("SUMMER26");
		withText(coupon, "고객센터").performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		assertTrue(form instanceof CSDialog);
		withText(form, "보내기");
		// The typed code carries into the form's coupon field under the Korean locale too.
		assertEquals("SUMMER26", views(form, EditText.class).get(2).getText().toString());
		Dialog result = new CSResultDialog(activity);
		result.show();
		withText(result, "문의가 접수되었습니다. 이메일로 답변해 드립니다.");

		List<ValidationResultModel> results = new ArrayList<>();
		IgawCoupon.checkCoupon(activity, "NOCOUPON", (dialog, verdict) -> results.add(verdict));
		await(() -> !results.isEmpty());
		assertEquals("ko", stub.received.get(0).get("lang"));
		assertEquals("없는 쿠폰 번호입니다: NOCOUPON", results.get(0).getMessage());
	}

	@Test
	public void dialogArtLoadsWithAndWithoutTheSdkPermissions() throws Exception {
		// Without the permissions each image is fetched on a plain thread.
		IgawCoupon.showCouponDialog(activity, false, null);
		assertPlaceholderArt(ShadowDialog.getLatestDialog(), "Coupon");
		IgawCoupon.showCouponCustomerSupportService(activity);
		assertPlaceholderArt(ShadowDialog.getLatestDialog(), "Customer Service");
		new CSResultDialog(activity).show();
		assertPlaceholderArt(ShadowDialog.getLatestDialog(), "Customer Service");

		// Granting both permissions makes CommonHelper.CheckPermissionForCommonSDK true. The last
		// assertion then finds the close image in the "imagecache" cache, which
		// ImageDownloadAsyncCallback fills with each fetched bitmap.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		IgawCoupon.showCouponDialog(activity, false, null);
		assertPlaceholderArt(ShadowDialog.getLatestDialog(), "Coupon");
		assertNotNull(ImageCacheFactory.getInstance().get("imagecache").get(CouponDialog_v2.CLOSE_BTN));
	}

	/**
	 * Finds the views by structure: the title's parent is the top bar, whose second child is the
	 * close image, and the top bar's parent's second child is the contents. The art loads
	 * asynchronously, so it waits for all three before checking the bitmap widths and the
	 * contents' tiled drawable.
	 */
	private void assertPlaceholderArt(Dialog dialog, String title) throws Exception {
		ViewGroup topbar = (ViewGroup) withText(dialog, title).getParent();
		ImageView close = (ImageView) topbar.getChildAt(1);
		ViewGroup contents = (ViewGroup) ((ViewGroup) topbar.getParent()).getChildAt(1);
		await(() -> topbar.getBackground() != null && close.getDrawable() != null && contents.getBackground() != null);
		assertEquals(400, ((BitmapDrawable) topbar.getBackground()).getBitmap().getWidth());
		assertEquals(80, ((BitmapDrawable) close.getDrawable()).getBitmap().getWidth());
		assertTrue(contents.getBackground() instanceof RoundedRepeatShapDrawable);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void sizesScaleFromTheDesignScreen() {
		// 720 x 1280 pixels: two thirds of the 1080 x 1920 design.
		assertEquals(100, SizeSetter.convertPixelToDP(activity, 150, true));
		assertEquals(100, SizeSetter.calNormPixel(activity, 150, false));
		// 150 × 2/3 gives 100 from both methods. For 1 pixel with true, 2/3 ≈ 0.67 comes back as 1
		// from convertPixelToDP but 0 from calNormPixel, so the two do not round alike.
		assertEquals(1, SizeSetter.convertPixelToDP(activity, 1, true));
		assertEquals(0, SizeSetter.calNormPixel(activity, 1, true));
		IgawCoupon.showCouponDialog(activity, false, null);
		ImageView close = views(ShadowDialog.getLatestDialog(), ImageView.class).get(0);
		// The close button's layout width on this 720-pixel-wide screen.
		assertEquals(53, close.getLayoutParams().width);

		// Landscape swaps the screen to 1280 × 720 pixels, and the call with false must still map
		// 150 to 100.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(100, SizeSetter.convertPixelToDP(RuntimeEnvironment.getApplication(), 150, false));
	}
}
