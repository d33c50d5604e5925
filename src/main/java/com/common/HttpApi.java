/*
 * Sends a GET version query with a userId parameter to a URL read from a system property, and
 * turns the reply into a callback on an HttpJsonHandler. getVersion stores the handler and an API
 * tag on the instance before sending. The overridden onSuccess and onFailure read both to choose
 * between the handler's onSuccess, with the parsed JSONObject, and its onFailure. The static
 * getMD5 helper and its hex formatter are separate from the request path.
 */
package com.common;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpApi extends AsyncHttpResponseHandler {

	/**
	 * Tag kept in mApiTag so onSuccess knows which request a reply belongs to; any other tag value
	 * is reported as a failure.
	 */
	private static final int Api_GetVersion = 1001;

	/**
	 * Shared by all instances; each constructor call replaces it with a new client.
	 */
	private static AsyncHttpClient mHttpClient = null;

	private HttpJsonHandler mHandler = null;

	// 服务器地址（设置 naoban.update，默认本机）
	private static final String mServerUrl = System.getProperty("naoban.update", "http://127.0.0.1:8080/version");

	private int mApiTag = 0;

	private HttpApi() {
		mHttpClient = new AsyncHttpClient();
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
			Throwable error) {
		if (mHandler != null) {
			mHandler.onFailure();
		}
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		try {
			String res = new String(responseBody, "UTF-8");
			if (res != null) {
				JSONTokener tok = new JSONTokener(res);
				if (tok != null) {
					JSONObject obj = (JSONObject) tok.nextValue();
					if (obj != null) {
						switch (mApiTag) {
						case Api_GetVersion:
							// A missing or non-integer status throws JSONException, which the
							// catch below turns into onFailure; any value other than 1, such as 0,
							// also fails.
							int ret = obj.getInt("status");
							if (1 == ret) {
								if (mHandler != null)
									mHandler.onSuccess(obj);
							} else {
								if (mHandler != null) {
									mHandler.onFailure();
								}
							}
							break;

						default:
							if (mHandler != null) {
								mHandler.onFailure();
							}

							break;
						}
					} else {
						if (mHandler != null) {
							mHandler.onFailure();
						}
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if (mHandler != null) {
				mHandler.onFailure();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (mHandler != null) {
				mHandler.onFailure();
			}
		}
	}

	/**
	 * Returns a fresh instance on every call, so each request gets its own handler and tag, but it
	 * also replaces the shared client.
	 */
	public static HttpApi getInstance() {
		return new HttpApi();
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 uppercase hex
	 * digits; returns an empty string if the runtime has no MD5.
	 */
	public static String getMD5(String val) {
		String retStr = "";
		MessageDigest md5 = null;

		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(val.getBytes());

			byte[] m = md5.digest();

			retStr = getString(m);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return retStr;
	}

	private static String getString(byte[] b) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < b.length; ++i) {
			// Masking maps a signed byte into 0..255, so -1 becomes 255 and prints as ff rather
			// than a negative number.
			int val = b[i] & 0xff;

			// Pads single-digit values so every byte gives two characters: 10 becomes 0a, then 0A
			// after upper-casing.
			if (val < 16)
				sb.append("0");

			sb.append(Integer.toHexString(val));
		}

		return sb.toString().toUpperCase();
	}

	/**
	 * 获取特定版本控列表
	 * 
	 * @param userId
	 * @param handler
	 */

	public void getVersion(String userId, HttpJsonHandler handler) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);

		// Handler and tag must be set before get is called, because the response callbacks read
		// them; a second call on the same instance before the reply arrives would overwrite both.
		mHandler = handler;

		mApiTag = Api_GetVersion;
		mHttpClient.get(mServerUrl, params, this);
	}

	// define a interface that can return a JSONObject instance to invoker
	public interface HttpJsonHandler {
		void onSuccess(JSONObject obj);

		void onFailure();
	}

}
