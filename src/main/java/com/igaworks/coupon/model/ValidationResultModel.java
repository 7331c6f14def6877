package com.igaworks.coupon.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The coupon server's reply: {"Result": boolean, "Message": string}.
 */
public class ValidationResultModel {
	private boolean result;
	private String message;

	/**
	 * Throws on a null reply, one that is not JSON, or one without a boolean "Result".
	 */
	public static ValidationResultModel parse(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		ValidationResultModel model = new ValidationResultModel();
		model.result = jsonObject.getBoolean("Result");
		model.message = jsonObject.optString("Message");
		return model;
	}

	public boolean getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}
}
