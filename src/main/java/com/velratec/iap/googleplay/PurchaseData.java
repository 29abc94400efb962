/*
 * Wraps one purchase record, a JSON string plus an optional signature, built either from a result
 * bundle or from the strings directly. Field getters go through toJson(), which parses the string
 * once and keeps the object for later calls. A missing key or unparseable data gives null or 0
 * instead of an exception.
 */
package com.velratec.iap.googleplay;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class defines the purchase data structure. Additionally it has helper functions to parse the purchases.
 */
public class PurchaseData
{
	private final String productData;
	private final String signature;
	
	/**
	 * Filled by the first successful toJson() call and reused after that; a parse failure leaves
	 * it null, so the next call parses again.
	 */
	private JSONObject cachedJson = null;
	
	// Purchase states
	public static final int STATE_PURCHASED = 0;
	public static final int STATE_CANCELLED = 1;
	public static final int STATE_REFUNDED = 2;

	// region JSONKeys.
	public static final String KEY_ORDER_ID          = "orderId";
	public static final String KEY_PACKAGE_NAME      = "packageName";
	public static final String KEY_PRODUCT_ID        = "productId";
	public static final String KEY_PURCHASE_TIME     = "purchaseTime";
	public static final String KEY_PURCHASE_STATE    = "purchaseState";
	public static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";
	public static final String KEY_PURCHASE_TOKEN    = "purchaseToken";
	public static final String KEY_AUTO_RENEWING     = "autoRenewing";
	public static final String KEY_SIGNATURE         = "signature";

	/**
	constructs purchaseData from an intent bundle.
	 @param bundle bundle holding the purchase data and its signature.
	 */
	public PurchaseData(Bundle bundle) {
		// Reads the same two keys that IapService reads from the purchase activity's result
		// intent.
		this.productData = bundle.getString(IapService.KEY_INAPP_PURCHASE_DATA);
		this.signature = bundle.getString(IapService.KEY_INAPP_DATA_SIGNATURE);
	}

	public PurchaseData(String purchaseData) {
		this(purchaseData, null);
	}
	
	public PurchaseData(String purchaseData, String signature) {
		this.productData = purchaseData;
		this.signature = signature;
	}

	public String getProductData() {
		return this.productData;
	}
	public String getSignature() {
		return this.signature;
	}
	
	/**
	 * Converts the purchase data to JSON object.
	 * @return JSONObject
	 * @throws JSONException
	 */
	public JSONObject toJson() throws JSONException {
		if (cachedJson == null) {
			cachedJson = new JSONObject(productData);
			// Stores the signature under the same name as KEY_SIGNATURE, so the returned object
			// carries it beside the purchase fields.
			if (signature != null) {
				cachedJson.put("signature", signature);
			}
		}
		return cachedJson;
	}
	
	private String getJsonString(String name) {
		String ret = null;
		try {
			// A missing key or bad JSON prints the stack trace, and the method returns null.
			ret = toJson().getString(name);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private int getJsonInt(String name) {
		int ret = 0;
		try {
			// A missing key or bad JSON prints the stack trace, and the method returns 0.
			ret = toJson().getInt(name);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public String getProductId() {
		return getJsonString(KEY_PRODUCT_ID);
	}
	
	public String getPurchaseToken() {
		return getJsonString(KEY_PURCHASE_TOKEN);
	}
	
	public int getPurchaseState() {
		return getJsonInt(KEY_PURCHASE_STATE);
	}
}
