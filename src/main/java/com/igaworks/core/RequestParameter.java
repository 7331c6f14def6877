package com.igaworks.core;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The request values shared by every module: the app key and the user's demographic pairs.
 */
public class RequestParameter {
	/** SharedPreferences file of the persisted demographic pairs, such as "userId". */
	public final static String DEMOGRAPHIC_PREFERENCES = "igaw_demographic";

	private static RequestParameter instance;

	private Context context;
	private String appkey;

	public static RequestParameter getATRequestParameter(Context context) {
		if (instance == null) {
			instance = new RequestParameter();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	/**
	 * The persisted demographic pairs as (key, value), or null when none are stored.
	 */
	public List<Pair<String, String>> getPersistantDemoInfo_v2() {
		Map<String, ?> stored = context.getSharedPreferences(DEMOGRAPHIC_PREFERENCES, Context.MODE_PRIVATE).getAll();
		if (stored.isEmpty()) {
			return null;
		}
		List<Pair<String, String>> demoList = new ArrayList<Pair<String, String>>();
		for (Map.Entry<String, ?> entry : stored.entrySet()) {
			demoList.add(new Pair<String, String>(entry.getKey(), String.valueOf(entry.getValue())));
		}
		return demoList;
	}
}
