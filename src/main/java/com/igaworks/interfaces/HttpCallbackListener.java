package com.igaworks.interfaces;

public interface HttpCallbackListener {
	/**
	 * Called on the request's own thread with the reply body, or null when the request failed.
	 */
	void callback(String result);
}
