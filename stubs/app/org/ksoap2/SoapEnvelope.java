// A small stand-in for ksoap2's SoapEnvelope, written for this project from what its callers
// need; it is not the ksoap2 library. Only SOAP 1.1 is supported.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {

	public static final int VER11 = 110;

	/** The complete request envelope, UTF-8 encoded; used by the transport. */
	public abstract byte[] createRequest();

	/**
	 * Reads a response envelope and keeps the first element of its Body; used by the transport.
	 * A SOAP Fault is thrown as an IOException.
	 */
	public abstract void parseResponse(InputStream in) throws IOException, XmlPullParserException;
}
