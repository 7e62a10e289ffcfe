package com.beltanor.peykart;

import com.beltanor.peykart.database.DatabaseHelper;
import com.beltanor.peykart.database.PeykArtDatabase;

import java.lang.reflect.Field;

/** Robolectric keeps static fields between tests; each test starts with fresh singletons. */
public class Singletons {

	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] {PeykArtDatabase.class, DatabaseHelper.class}) {
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}
}
