/*
 * Drives the coupon and support dialogs through their views against the server started by
 * CouponTestBase. It checks that input rules are applied before any request leaves, that rejected
 * or unreadable replies keep the dialogs open, and which buttons dismiss or hand on. Tests that
 * expect no request call settle() and then check that the server's received list is still empty.
 */
package com.igaworks.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.igaworks.coupon.dialog.CSDialog;
import com.igaworks.coupon.dialog.CSResultDialog;
import com.igaworks.coupon.model.ValidationResultModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The rules, checks and error paths that the IgawCoupon calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class CouponRulesTest extends CouponTestBase {
	/**
	 * The English text of CouponLanguage's "serverice_not_available" entry, since the default test
	 * locale is not Korean.
	 */
	private static final String NOT_AVAILABLE = "The service is not available now. Please try again later.";
	private static final String EMAIL_PROMPT = "Please enter a valid email address for our answer.";

	/**
	 * Three characters fall below the minimum, so the toast fills the %d of "minimum_input_length"
	 * with 4, and nothing is sent or reported.
	 */
	@Test
	public void codeUnderFourCharactersIsNotSent() throws Exception {
		List<ValidationResultModel> results = new ArrayList<>();
		IgawCoupon.showCouponDialog(activity, true, (dialog, result) -> results.add(result));
		Dialog dialog = ShadowDialog.getLatestDialog();
		views(dialog, EditText.class).get(0).setText("ABC");
		withText(dialog, "OK").performClick();
		assertEquals("Please enter at least 4 characters.", ShadowToast.getTextOfLatestToast());
		settle();
		assertTrue(stub.received.isEmpty());
		assertTrue(results.isEmpty());
	}

	/**
	 * With is_visible_toast false, the server's rejection reaches the callback but shows no toast,
	 * and the typed code and the dialog stay as they were.
	 */
	@Test
	public void rejectedCodeStaysAndToastsOnlyWhenAsked() throws Exception {
		List<ValidationResultModel> results = new ArrayList<>();
		IgawCoupon.showCouponDialog(activity, false, (dialog, result) -> results.add(result));
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText code = views(dialog, EditText.class).get(0);
		code.setText("NOCOUPON");
		withText(dialog, "OK").performClick();
		await(() -> !results.isEmpty());
		assertFalse(results.get(0).getResult());
		assertEquals("Coupon NOCOUPON does not exist.", results.get(0).getMessage());
		assertEquals("NOCOUPON", code.getText().toString());
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(dialog.isShowing());
	}

	/**
	 * Each click fails one check in turn: offline, empty inquiry, missing email, then malformed
	 * email. Fields are taken in layout order, so index 1 is the email and index 3 the inquiry.
	 */
	@Test
	public void supportFormChecksRunInOrderAndSendNothing() throws Exception {
		IgawCoupon.showCouponCustomerSupportService(activity);
		Dialog form = ShadowDialog.getLatestDialog();
		List<EditText> fields = views(form, EditText.class);
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);

		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, the form reports the not-available text followed by an offline
		// line.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		withText(form, "Send").performClick();
		assertEquals(NOT_AVAILABLE + "\nYou are offline", ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		withText(form, "Send").performClick();
		assertEquals("Please write your inquiry. We will answer by email.", ShadowToast.getTextOfLatestToast());

		fields.get(3).setText("No gems arrived");
		// Reset before clicks whose expected toast matches the previous one, so a stale toast
		// cannot satisfy the assertion.
		ShadowToast.reset();
		withText(form, "Send").performClick();
		assertEquals(EMAIL_PROMPT, ShadowToast.getTextOfLatestToast());

		// This address has no dot after the @, and it is refused with the same prompt as an empty
		// one.
		fields.get(1).setText("player.nine@mail");
		ShadowToast.reset();
		withText(form, "Send").performClick();
		assertEquals(EMAIL_PROMPT, ShadowToast.getTextOfLatestToast());

		settle();
		assertTrue(stub.received.isEmpty());
		assertTrue(form.isShowing());
	}

	/**
	 * Three replies the server never gives: a false Result, an empty body, and text that is not
	 * JSON. post reads the empty body as "", which JSONObject rejects. Each reply must count as a
	 * failure both in the form and in connectSupportCenter.
	 */
	@Test
	public void supportReplyThatIsNotTrueFails() throws Exception {
		for (String reply : new String[] { "{\"Result\":false}", "", "Service Unavailable" }) {
			HttpServer server = replyServer(reply);
			try {
				useServer(server.getAddress().getPort());
				IgawCoupon.showCouponCustomerSupportService(activity);
				Dialog form = ShadowDialog.getLatestDialog();
				List<EditText> fields = views(form, EditText.class);
				fields.get(1).setText("me@mail.example");
				fields.get(3).setText("It fails");
				// Clears the previous round's toast, since await waits only for any toast to
				// exist.
				ShadowToast.reset();
				withText(form, "Send").performClick();
				await(() -> ShadowToast.shownToastCount() > 0);
				assertEquals(NOT_AVAILABLE, ShadowToast.getTextOfLatestToast());
				assertTrue(form.isShowing());
				assertFalse(ShadowDialog.getLatestDialog() instanceof CSResultDialog);

				List<Boolean> outcomes = new ArrayList<>();
				IgawCoupon.connectSupportCenter(activity, "me@mail.example", "", "It fails", "", outcomes::add);
				await(() -> !outcomes.isEmpty());
				assertFalse(outcomes.get(0));
			} finally {
				server.stop(0);
			}
		}
	}

	/**
	 * Cancel and the first ImageView each close the coupon dialog. Customer Service closes it and
	 * opens the support form with the typed code copied into its coupon field, index 2.
	 */
	@Test
	public void dialogButtonsDismissOrHandOn() throws Exception {
		IgawCoupon.showCouponDialog(activity, false, null);
		Dialog coupon = ShadowDialog.getLatestDialog();
		withText(coupon, "Cancel").performClick();
		assertFalse(coupon.isShowing());

		IgawCoupon.showCouponDialog(activity, false, null);
		coupon = ShadowDialog.getLatestDialog();
		views(coupon, ImageView.class).get(0).performClick();
		assertFalse(coupon.isShowing());

		IgawCoupon.showCouponDialog(activity, false, null);
		coupon = ShadowDialog.getLatestDialog();
		views(coupon, EditText.class).get(0).setText("TYPED1");
		withText(coupon, "Customer Service").performClick();
		assertFalse(coupon.isShowing());
		Dialog form = ShadowDialog.getLatestDialog();
		assertTrue(form instanceof CSDialog && form.isShowing());
		assertEquals("TYPED1", views(form, EditText.class).get(2).getText().toString());
		views(form, ImageView.class).get(0).performClick();
		assertFalse(form.isShowing());

		Dialog result = new CSResultDialog(activity);
		result.show();
		views(result, ImageView.class).get(0).performClick();
		assertFalse(result.isShowing());
	}
}
