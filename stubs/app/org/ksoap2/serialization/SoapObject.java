// A small stand-in for ksoap2's SoapObject, written for this project from what its callers
// need; it is not the ksoap2 library.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element of a SOAP message: its namespace, its name and its child elements in order.
 * A child is a nested SoapObject when it has child elements of its own, otherwise its text.
 */
public class SoapObject {

	final String namespace;
	final String name;
	final List<String> propertyNames = new ArrayList<>();
	final List<Object> propertyValues = new ArrayList<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	/** The first child element with this name; a missing one is an error, as the callers expect it. */
	public Object getProperty(String name) {
		int index = propertyNames.indexOf(name);
		if (index < 0)
			throw new RuntimeException("illegal property: " + name + " in " + this.name);
		return propertyValues.get(index);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append('{');
		for (int i = 0; i < propertyNames.size(); i++) {
			if (i > 0)
				text.append("; ");
			text.append(propertyNames.get(i)).append('=').append(propertyValues.get(i));
		}
		return text.append('}').toString();
	}
}
