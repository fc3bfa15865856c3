/*
 * Sends one text message by POSTing form-encoded msisdn, text and mask fields to an SMS gateway
 * over a raw HttpURLConnection, and reports success as a Future<Boolean>. The gateway URL comes
 * from the mobilink.url system property and falls back to a built-in default. The Future is
 * already completed when it is returned: true only for HTTP 200, and false for any other status or
 * any exception.
 */
package com.selnenix.core.service;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Future;

import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.web.client.RestTemplate;

public class MobilinkService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate      = restTemplate;
	}

	public Future<Boolean> sendSMS(String msisdn,  String text) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(System.getProperty("mobilink.url", "http://203.0.113.10:10009/bvm/index.php/api/quickSms"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("HTTP_X_USERNAME","YOUR_USERNAME");//username of SMS portal
			connection.setRequestProperty("HTTP_X_PASSWORD","YOUR_PASSWORD");//password of SMS portal

			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			//Send request
			DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());

			//drop the leading zero of the destination number
			if(msisdn.startsWith("0")){
				// Only one zero is removed, so 0123 becomes 123 and 00123 becomes 0123; a null
				// msisdn throws here and ends in the catch, which returns false.
				msisdn = msisdn.substring(1, msisdn.length());
			}

			wr.writeBytes("msisdn=" + URLEncoder.encode(msisdn, "UTF-8") + "&text=" + URLEncoder.encode(text, "UTF-8")
			+ "&mask="+URLEncoder.encode("SmsSender", "UTF-8"));
			wr.flush();
			wr.close();

			// getResponseCode completes the exchange and blocks until the gateway's status line
			// arrives.
			int responseCode = connection.getResponseCode();

			if (responseCode == 200) {
				connection.disconnect();
				return new AsyncResult<Boolean>(true);
			}

			// Any status other than 200, including other 2xx codes, reaches this point and results
			// in false.
			connection.disconnect();

		} catch (Exception ex) {
			ex.printStackTrace();
			if (connection != null) {
				connection.disconnect();
			}
			return new AsyncResult<Boolean>(false);
		}

		return new AsyncResult<Boolean>(false);
	}
}
