/*
 * Sends one blocking HTTP request and returns the response body as a string, or null when sending
 * or reading fails. The URL is first passed through Utils.completeUrlWithLangValue; a null entity
 * selects GET, otherwise the multipart entity is POSTed. When addHeaders is set, both methods
 * attach client identity headers, adding the token and device id only when they are non-null. Each
 * call creates its own DefaultHttpClient and blocks the calling thread.
 */
package me.narr8.http;

import me.narr8.utils.Constants;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpRequest {

	private static final String	TAG	= "NARR8_HTTP";

	public static String sendRequest(String urlString, MultipartEntity entity, boolean addHeaders) {
		String url = Utils.completeUrlWithLangValue(urlString);
		String response;
		if (entity == null) {

			response = HttpRequest.sendRequestGet(url, addHeaders);
		} else {
			response = HttpRequest.sendRequestPost(url, entity, addHeaders);
		}

		// Logs the completed URL with the body, which prints as null on failure.
		Log.v(TAG, String.format(">>%s\n%s", url, response));
		return response;
	}

	private static String sendRequestPost(String urlString, MultipartEntity entity, boolean addHeaders) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(urlString);

		// Header values are read from static Constants at send time, so a token set after login
		// applies to the next request.
		if (addHeaders) {
			if (Constants.TOKEN != null) {
				httpPost.addHeader("X-To-Access-Token", Constants.TOKEN);
			}

			if (Constants.ODIN != null) {
				httpPost.addHeader("X-To-Udid", Constants.ODIN);
			}

			httpPost.addHeader("X-To-Client", "android");
			httpPost.addHeader("X-To-Client-Version", Constants.VERSION);
			httpPost.addHeader("X-To-Bundle", Constants.BUNDLE_FOR_SERVER);
		}

		httpPost.setEntity(entity);

		String responseString = null;
		try {
			// Any exception while executing or reading is swallowed and yields null; the status
			// code is not checked, so an error status with a body is returned as text.
			HttpEntity resEntity = httpclient.execute(httpPost).getEntity();
			responseString = EntityUtils.toString(resEntity);
		} catch (Exception e) {
		}

		return responseString;
	}

	private static String sendRequestGet(String urlString, boolean addHeaders) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpPost = new HttpGet(urlString);
		if (addHeaders) {
			if (Constants.TOKEN != null) {
				httpPost.addHeader("X-TO-Access-Token", Constants.TOKEN);
			}

			if (Constants.ODIN != null) {
				httpPost.addHeader("X-To-Udid", Constants.ODIN);
			}

			httpPost.addHeader("X-To-Client", "android");
			httpPost.addHeader("X-To-Client-Version", Constants.VERSION);
			httpPost.addHeader("X-To-Bundle", Constants.BUNDLE_FOR_SERVER);
		}
		String responseString = null;
		try {
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseString = EntityUtils.toString(resEntity);

		} catch (Exception e) {
		}

		return responseString;
	}
}
