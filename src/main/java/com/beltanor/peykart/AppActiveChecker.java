/*
 * Asks a remote SOAP status service whether the app may run. It sends a fixed "namet" property in
 * a SOAP 1.1 envelope and parses the returned getStatusResult text as JSON. Only a reply whose
 * "-1" field equals 1 counts as inactive-free, so it returns true; any other number returns false.
 * No network, a transport error or any parse failure all return true.
 */
package com.beltanor.peykart;

import android.content.Context;

import com.beltanor.peykart.network.NetworkUtils;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AppActiveChecker {
  private static String NAMESPACE = "http://service.example/";
	private static String METHOD_NAME_GetMaxVersion = "getStatus";
	private static String URL = "http://status.example/Service.asmx";
	
	public static boolean IsActive(Context context)
	{
		if (NetworkUtils.isNetworkAvailable(context)) {
			
			try {
				SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME_GetMaxVersion);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				Request.addProperty("namet","peykart");
				// The dotNet flag makes ksoap2 encode the request in the form an ASMX (.NET)
				// service expects.
				envelope.dotNet = true;
				envelope.setOutputSoapObject(Request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
				androidHttpTransport.call(NAMESPACE + METHOD_NAME_GetMaxVersion, envelope);
                SoapObject response = (SoapObject) envelope.bodyIn;
                String HTTDResponse = ""+response.getProperty("getStatusResult");
                
                JSONObject json = new JSONObject(HTTDResponse);
                
                // getInt throws when the key is absent or not numeric, and that lands in the
                // catch, which returns true.
                int json_value = json.getInt("-1");
                
                
                return  json_value == 1 ;

			} catch (Exception e) {

				e.printStackTrace();
				
				// on failure the app is treated as active
				return true;
				
			}
			
		} 
		else
			return true;
		
	}

}
