package com.landelor;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The store server: the packs on sale, their details, and the validation of purchases. It is
 * reached at "store/" under the app's backend URL, with the signed-in account's token.
 */
public class StoreService {
	private static final String DEFAULT_URL = "https://userservice.example/_ah/api/";

	private final AppContext app;
	private final HttpRequestFactory requestFactory = AndroidHttp.newCompatibleTransport().createRequestFactory();
	private UninitializeLearnApplication.AccountToken token;

	public StoreService(AppContext app) {
		this.app = app;
	}

	public void setAccountToken(UninitializeLearnApplication.AccountToken token) {
		this.token = token;
	}

	/** The SKUs on sale: "sku", or "sku:discountedSku:validTill" for a discounted pack. */
	public String[] getPurchasedSkus() throws IOException {
		try {
			JSONArray skus = post("skus", new JSONObject()).getJSONArray("skus");
			String[] result = new String[skus.length()];
			for (int i = 0; i < result.length; i++) {
				result[i] = skus.getString(i);
			}
			return result;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The details (HTML) of each SKU given, sent with its description. */
	public Map<String, String> getItemDetails(Map<String, String> skus) throws IOException {
		Map<String, String> details = new HashMap<String, String>();
		try {
			JSONObject reply = post("details", new JSONObject(skus));
			for (Iterator<String> keys = reply.keys(); keys.hasNext(); ) {
				String sku = keys.next();
				details.put(sku, reply.getString(sku));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return details;
	}

	/** Whether the store accepts the purchase of the SKU under the order id. */
	public boolean validatePurchase(String sku, String orderId) throws IOException {
		try {
			return post("validate", new JSONObject().put("sku", sku).put("orderId", orderId)).getBoolean("valid");
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private JSONObject post(String path, JSONObject body) throws IOException, JSONException {
		String root = app.getBackendUrl().isEmpty() ? DEFAULT_URL : app.getBackendUrl();
		HttpRequest request = requestFactory.buildPostRequest(
				new GenericUrl(root + "store/" + path), ByteArrayContent.fromString("application/json", body.toString()));
		if (token != null) {
			request.getHeaders().setAuthorization("Bearer " + token.token);
		}
		return new JSONObject(request.execute().parseAsString());
	}
}
