package com.quanodor.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details (id, kind, price, title, description) as the store sends them.
 */
public class SkuDetails {
	private final JSONObject fields;

	/**
	 * Throws on text that is not JSON; itemType overwrites a store field of that name.
	 */
	public SkuDetails(String itemType, String detailsJson) throws JSONException {
		fields = new JSONObject(detailsJson);
		fields.put("itemType", itemType);
	}

	public String getSku() {
		return fields.optString("productId");
	}

	public JSONObject ToJSONObject() {
		return fields;
	}
}
