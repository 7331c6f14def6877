package com.igaworks.coupon.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The coupon dialogs' texts in the device's language: Korean on a Korean locale, English
 * otherwise.
 */
public class CouponLanguage {
	private final static String[][] MESSAGES = {
			// key, English, Korean
			{ "customer_service", "Customer Service", "고객센터" },
			{ "serverice_not_available", "The service is not available now. Please try again later.", "지금은 서비스를 이용할 수 없습니다. 잠시 후 다시 시도해 주세요." },
			{ "cs_instruction", "Please write your inquiry. We will answer by email.", "문의 내용을 적어 주세요. 이메일로 답변해 드립니다." },
			{ "cs_email", "Please enter a valid email address for our answer.", "답변 받으실 올바른 이메일 주소를 입력해 주세요." },
			{ "cs_title", "Title", "제목" },
			{ "cs_content", "Inquiry", "문의 내용" },
			{ "input_coupon", "Enter coupon code", "쿠폰 번호 입력" },
			{ "cs_send_btn_text", "Send", "보내기" },
			{ "cancel", "Cancel", "취소" },
			{ "cs_send_success", "Your inquiry has been sent. We will answer by email.", "문의가 접수되었습니다. 이메일로 답변해 드립니다." },
			{ "confirm", "OK", "확인" },
			{ "input_coupon_title", "Coupon", "쿠폰" },
			{ "input_coupon_detail", "Enter the coupon code you received.", "받으신 쿠폰 번호를 입력해 주세요." },
			{ "minimum_input_length", "Please enter at least %d characters.", "%d자 이상 입력해 주세요." } };

	private final static Map<String, String[]> MESSAGE_MAP = new HashMap<String, String[]>();
	static {
		for (String[] message : MESSAGES) {
			MESSAGE_MAP.put(message[0], message);
		}
	}

	private final boolean isKorean;

	private CouponLanguage(boolean isKorean) {
		this.isKorean = isKorean;
	}

	/**
	 * Reads the language of the context's current locale, so each call follows a locale change.
	 */
	public static CouponLanguage getInstance(Context context) {
		return new CouponLanguage("ko".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage()));
	}

	/**
	 * The text for key in this language, or null for an unknown key.
	 */
	public String getMessageByLocale(String key) {
		String[] message = MESSAGE_MAP.get(key);
		if (message == null) {
			return null;
		}
		return isKorean ? message[2] : message[1];
	}

	/**
	 * The language code sent to the coupon server.
	 */
	public String getLangStr() {
		return isKorean ? "ko" : "en";
	}
}
