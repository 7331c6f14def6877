package com.igaworks.coupon.net;

import android.content.Context;

import com.igaworks.core.RequestParameter;
import com.igaworks.interfaces.HttpCallbackListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the coupon requests. Each request runs on its own thread and hands the reply body, or
 * null when it failed, to the listener on that thread.
 */
public class CouponHTTPManager {
	public final static String COUPON_URL = "http://coupon.api.example/coupon/use";
	public final static String CS_URL = "http://coupon.api.example/coupon/cs";

	/**
	 * Asks the server to redeem code for this app and user; the reply is the server's verdict.
	 */
	public void useCoupon(RequestParameter parameter, Context context, String code, String usn, String lang, HttpCallbackListener listener) throws JSONException {
		JSONObject body = new JSONObject();
		body.put("appkey", parameter.getAppkey());
		body.put("code", code);
		body.put("usn", usn);
		body.put("lang", lang);
		post(COUPON_URL, body, listener);
	}

	/**
	 * Sends a customer-support request; the reply's "Result" says whether it was accepted.
	 */
	public void CS_Connect_POST_Req(Context context, String email, String title, String content, String coupon, String usn, HttpCallbackListener listener) throws JSONException {
		JSONObject body = new JSONObject();
		body.put("email", email);
		body.put("title", title);
		body.put("content", content);
		body.put("coupon", coupon);
		body.put("usn", usn);
		post(CS_URL, body, listener);
	}

	private void post(final String url, final JSONObject body, final HttpCallbackListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream output = connection.getOutputStream();
					output.write(body.toString().getBytes(StandardCharsets.UTF_8));
					output.close();

					InputStream input = connection.getInputStream();
					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = input.read(buffer)) != -1;) {
						reply.write(buffer, 0, n);
					}
					input.close();
					result = reply.toString("UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				listener.callback(result);
			}
		}).start();
	}
}
