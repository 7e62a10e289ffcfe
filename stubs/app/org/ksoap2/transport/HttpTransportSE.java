// A small stand-in for ksoap2's HttpTransportSE, written for this project from what its callers
// need; it is not the ksoap2 library. It POSTs a SOAP 1.1 envelope over HttpURLConnection.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

	private static final int TIMEOUT_MILLIS = 20000;

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Sends the envelope's request to the url and reads the response into the envelope.
	 * A SOAP Fault or an HTTP error status is thrown as an IOException.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = envelope.createRequest();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		connection.setFixedLengthStreamingMode(request.length);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}
		int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK) {
			try (InputStream in = connection.getInputStream()) {
				envelope.parseResponse(in);
			}
			return;
		}
		InputStream error = connection.getErrorStream();
		if (error != null) {
			try (error) {
				String type = connection.getContentType();
				// a SOAP 1.1 service answers a Fault with status 500 and the Fault as its body
				if (type != null && type.contains("xml"))
					envelope.parseResponse(error);
			} catch (XmlPullParserException notAnEnvelope) {
				// reported below as the HTTP error it is
			}
		}
		throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + url);
	}
}
