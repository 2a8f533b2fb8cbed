// A stand-in replacing the SOAP client library's org.ksoap2.serialization.SoapObject: a named element
// holding named properties in order (child SoapObjects, or Strings for text elements).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	private final String namespace;
	private final String name;
	private final List<String> propertyNames = new ArrayList<String>();
	private final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}

	public Object getProperty(int index) {
		return propertyValues.get(index);
	}

	public String getPropertyName(int index) {
		return propertyNames.get(index);
	}

	/** Returns the first property with this name, or null when there is none. */
	public Object getProperty(String name) {
		int index = propertyNames.indexOf(name);
		return index == -1 ? null : propertyValues.get(index);
	}

	/** Returns the text of the first property with this name, or "" when there is none. */
	public String getPropertySafelyAsString(String name) {
		Object value = getProperty(name);
		return value == null ? "" : value.toString();
	}
}
