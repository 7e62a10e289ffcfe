// A small stand-in for ksoap2's SoapSerializationEnvelope, written for this project from what
// its callers need; it is not the ksoap2 library. It writes the request as a SOAP 1.1 envelope
// and reads the response with an XmlPull parser into SoapObjects.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** When true the request's properties are written in the request's namespace, as .NET services expect. */
	public boolean dotNet;

	/** The first element of the response Body, set by the transport's call(). */
	public Object bodyIn;

	private SoapObject bodyOut;

	public SoapSerializationEnvelope(int version) {
		// Only 1.1 is taken here; ksoap2 also accepts 1.0 and 1.2.
		if (version != VER11)
			throw new IllegalArgumentException("only SOAP 1.1 is supported");
	}

	public void setOutputSoapObject(SoapObject request) {
		bodyOut = request;
	}

	@Override
	public byte[] createRequest() {
		if (bodyOut == null)
			throw new IllegalStateException("no output SoapObject set");
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
				.append("\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
		xml.append("<soap:Body>");
		// with dotNet the request's namespace is the default one, so its children are in it too;
		// otherwise only the request element is qualified and its children are not
		String tag = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
		xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
				.append(escape(bodyOut.namespace)).append("\">");
		for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
			String name = bodyOut.propertyNames.get(i);
			Object value = bodyOut.propertyValues.get(i);
			if (value == null)
				xml.append('<').append(name).append(" xsi:nil=\"true\"/>");
			else
				xml.append('<').append(name).append('>').append(escape(value.toString()))
						.append("</").append(name).append('>');
		}
		xml.append("</").append(tag).append('>');
		xml.append("</soap:Body></soap:Envelope>");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = newParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace())
				&& "Header".equals(parser.getName())) {
			read(parser, true);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		if (parser.nextTag() != XmlPullParser.START_TAG)
			throw new XmlPullParserException("empty SOAP Body", parser, null);
		SoapObject body = (SoapObject) read(parser, true);
		if (ENV.equals(body.namespace) && "Fault".equals(body.name))
			throw new IOException("SOAP Fault " + child(body, "faultcode") + ": " + child(body, "faultstring"));
		bodyIn = body;
	}

	private static XmlPullParser newParser() throws XmlPullParserException {
		try {
			return android.util.Xml.newPullParser();
		} catch (RuntimeException | LinkageError e) {
			// outside Android and Robolectric, android.util.Xml may be unusable
			return XmlPullParserFactory.newInstance().newPullParser();
		}
	}

	/**
	 * Reads the element the parser is on, up to its end tag: a SoapObject, or just its text when it
	 * has no child elements and asObject is false.
	 */
	private static Object read(XmlPullParser parser, boolean asObject) throws IOException, XmlPullParserException {
		SoapObject element = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG) {
			switch (parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				element.addProperty(name, read(parser, false));
				break;
			case XmlPullParser.TEXT:
				text.append(parser.getText());
				break;
			case XmlPullParser.END_DOCUMENT:
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
		}
		// Leaf elements become Strings here, where ksoap2 gives SoapPrimitive objects.
		return asObject || !element.propertyNames.isEmpty() ? element : text.toString();
	}

	private static Object child(SoapObject object, String name) {
		int index = object.propertyNames.indexOf(name);
		return index < 0 ? "" : object.propertyValues.get(index);
	}

	private static String escape(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
