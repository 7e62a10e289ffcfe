/*
 * Asks a SOAP 1.1 service for the latest package of one application and maps the reply's id, name,
 * dec and version fields into an itemPacketUpdatePackage. Transport, parsing and number errors
 * propagate to the caller.
 */
package com.beltanor.peykart.update;

import android.util.Log;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class webServiceRequest {
	


	private static String NAMESPACE = "http://tempuri.org/";
	
	private static String METHOD_NAME_GetMaxVersion = "getMaxVersion";

	private static String URL = "http://panel.examplevendor.example/service.asmx";
	
	public itemPacketUpdatePackage getMaxVersion() throws IOException,XmlPullParserException, Exception {
		
	
		String SOAP_ACTION = NAMESPACE+METHOD_NAME_GetMaxVersion;
			
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GetMaxVersion);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			request.addProperty("application", 25);
			// Tells ksoap2 to encode the request the way .NET web services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			androidHttpTransport.call(SOAP_ACTION, envelope);
			SoapObject soap = (SoapObject) envelope.bodyIn;
			Log.e("soap version",""+soap);
			// .NET services wrap a method's return value in an element named after the method plus
			// Result.
			SoapObject main = (SoapObject) soap.getProperty(METHOD_NAME_GetMaxVersion+"Result");
			itemPacketUpdatePackage itemPacketUpdate = new itemPacketUpdatePackage();
			// Values are turned into strings and parsed; a non-numeric id or version throws
			// NumberFormatException, which checkUpdate catches and treats as no update.
			itemPacketUpdate.id = Integer.parseInt(""+ main.getProperty("id"));
			itemPacketUpdate.name = "" + main.getProperty("name");
			itemPacketUpdate.decsription = "" + main.getProperty("dec");
			itemPacketUpdate.version = Integer.parseInt(""+ main.getProperty("version"));
			Log.e("package manager",itemPacketUpdate.toString());
			return itemPacketUpdate;
		}
		
	
	

}
