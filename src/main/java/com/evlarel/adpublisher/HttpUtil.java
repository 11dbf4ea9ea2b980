/*
 * Performs one HTTP GET and returns the response body as text, or null on any error.
 */
package com.evlarel.adpublisher;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * <p>Title: HttpUtil</p>
 * <p>Description: Http请求的工具类</p>
 */

public final class HttpUtil {
	/**
	 * use HttpGet to fetch text
	 * 
	 * @param baseUrl
	 *            String
	 * @param params
	 *            String
	 * @return text
	 */
	public static String fetchText(String baseUrl, String params) {

		String result = null;
		try {
			// Params are appended with no separator added; only spaces are escaped, each becoming
			// %20.
			String getUrl = baseUrl + params;
			getUrl = getUrl.replaceAll(" ", "%20");

			HttpGet getMethod = new HttpGet(getUrl);
			HttpParams httpParams = new BasicHttpParams();
			// 15 seconds to connect and 30 seconds between reads; a timeout is thrown as an
			// exception and yields null.
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);

			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpResponse response = httpClient.execute(getMethod);
			HttpEntity entity = response.getEntity();
			// The body is returned whatever the status code, so an error page comes back as text
			// just like a success.
			result = EntityUtils.toString(entity);
			httpClient.getConnectionManager().shutdown();

		} catch (Exception e) {
			// Only the exception message is logged; the caller sees just the null result.
			Logger.error("DTN.AdPublisher", e.getMessage());
		}
		return result;

	}

}
