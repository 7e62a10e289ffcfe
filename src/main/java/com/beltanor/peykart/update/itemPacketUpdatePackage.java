/*
 * Holds one update entry from the web service; being Serializable, it travels as an Intent extra
 * and builds the download URL and local file name.
 */
package com.beltanor.peykart.update;

import java.io.Serializable;

public class itemPacketUpdatePackage implements Serializable {


	private static final long serialVersionUID = -1450383686614063426L;




public int id;
public String name;
public String decsription;
public int version;


public String getLink(){
	
	 return "http://panel.examplevendor.example/Application/"+name+version+"_"+id+".apk";
}


/**
 * Example: name "app", version 3 and id 7 give a link ending in app3_7.apk and the file app7.apk.
 */
public String getFileName() {
	return name+id+".apk";
}


@Override
public String toString() {
	return " id = "+id+"   desc: " + decsription + "  version:"+ version;
}

}
