package com.velratec.iap.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the structure of the IAP product.
 */
public class ProductData
{
	// region JSON KEYs
	public static final String JSON_KEY_PRODUCT_ID = "productId";
	public static final String JSON_KEY_PRODUCT_PRICE = "price";
	public static final String JSON_KEY_PRODUCT_TYPE = "type";
	// endregion

	public static final String TAG = "uxProductData";

	// region fields
	private String sku = null;
	private String type = null;
	private String price = null;
	private String title = null;
	private String description = null;
	private String priceCurrencyCode = null;
	private Double priceAmountMicros = 0.0;
	// endregion

	// region Constructor
	private JSONObject rawJson;
	/**
	 * Definition of a constructor. (products information will be parsed from productJson argument)
	 * @param productJson - JSON string
	 */
	public ProductData(String productJson) {
		// productId and price are required, so a missing one throws. In that case every field
		// keeps its default and rawJson stays null, so toJson() returns null.
		try {
			// Parses the jsonString into JSONObject.
			JSONObject jsonObj = new JSONObject(productJson);

			// Required values
			sku = jsonObj.getString(JSON_KEY_PRODUCT_ID);
			price = jsonObj.getString(JSON_KEY_PRODUCT_PRICE);
			// Optional values
			title = jsonObj.optString("title");
			description = jsonObj.optString("description");
			priceCurrencyCode = jsonObj.optString("price_currency_code");
			// Holds whole currency units rather than micros: 1100000000 micros becomes 1100.0. A
			// missing key gives NaN, since optDouble defaults to NaN.
			priceAmountMicros = jsonObj.optDouble("price_amount_micros") / 1000000;
			type = jsonObj.optString(JSON_KEY_PRODUCT_TYPE);
			if (type == null) {
				type = IapService.ITEM_TYPE_INAPP;
			}

			// Keeps the parsed json object.
			rawJson = jsonObj;
		}
		catch (JSONException e) {
			IapDebug.logError(TAG, "an error has occurred when parsing the product data. " + productJson);
			e.printStackTrace();
		}
	}
	// endregion

	// region Methods
	/**
	 * Converts this object into JSONObject
	 * @return JSONObject that represents this object
	 */
	public JSONObject toJson() throws JSONException {
		return rawJson;
	}

	public JSONObject toShortJson() throws JSONException {
		JSONObject json = new JSONObject();
		// Only id, price and type are included; toJson() returns the full parsed object.
		json.put(JSON_KEY_PRODUCT_ID, sku);
		json.put(JSON_KEY_PRODUCT_PRICE, price);
		json.put(JSON_KEY_PRODUCT_TYPE, type);
		return json;
	}
	// endregion

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
