package com.quanodor.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item as the store describes it in its purchase data, kept with the store's signature.
 */
public class Purchase {
	private final JSONObject fields;

	/**
	 * Throws on purchase data that is not JSON. itemType and signature overwrite any store fields
	 * with those names.
	 */
	public Purchase(String itemType, String purchaseData, String signature) throws JSONException {
		fields = new JSONObject(purchaseData);
		fields.put("itemType", itemType);
		fields.put("signature", signature);
	}

	public String getSku() {
		return fields.optString("productId");
	}

	public String getToken() {
		// "token" first, then "purchaseToken", else an empty string.
		return fields.optString("token", fields.optString("purchaseToken"));
	}

	public JSONObject ToJSONObject() {
		return fields;
	}
}
