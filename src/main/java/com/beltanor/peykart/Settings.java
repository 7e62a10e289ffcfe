/*
 * Holds the action bar height as one shared static value.
 */
package com.beltanor.peykart;

public class Settings {

	public static int actionBarHeight;

}
