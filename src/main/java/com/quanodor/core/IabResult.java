package com.quanodor.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outcome of a billing call: the store's response code (0 is success; negative codes are the
 * helper's and the bridge's own) with a message.
 */
public class IabResult {
	/**
	 * 0 is success, the store's codes are positive, and negative codes are local.
	 */
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	/**
	 * Gives {"response": code, "message": text}.
	 */
	public JSONObject ToJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("response", response);
			obj.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public String ToJSONString() {
		return ToJSONObject().toString();
	}
}
