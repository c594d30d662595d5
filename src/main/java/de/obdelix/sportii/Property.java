package de.obdelix.sportii;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The Class Property.
 */
public class Property {
	/** The property. */
	private String property;
	
	/** The properties. */
	private Hashtable<String, String> properties;
	
	/**
	 * Instantiates a new property.
	 *
	 * @param property the property
	 */
	public Property(String property) {
		this.property = property;
		extractProperty();
	}

	/**
	 * Extract property.
	 */
	private void extractProperty() {
		// Parses entries separated by ';'. Keys are trimmed and lower-cased, and values are
		// trimmed. The map is replaced, so entries missing from the new string are gone.
		properties = new Hashtable<String, String>();
		String p[] = property.split(";");
		for (int i = 0; i < p.length; i++) {
			String q[] = p[i].split("=");
			// An entry is kept only if it splits into exactly two parts on '=' and has a non-empty
			// key, so "a=b=c", "flag" and "x=" (split drops trailing empties) are skipped. A
			// repeated key keeps its last value.
			if (q.length == 2) {
				q[0] = q[0].trim().toLowerCase();
				q[1] = q[1].trim();
				if (q[0].length() > 0) {
					properties.put(q[0], q[1]);
				}
			}
		}
	}

	/**
	 * Gets the string property.
	 *
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the string property
	 */
	public String getStringProperty(String name, String defaultValue) {
		// Lookup is case-insensitive because keys are stored lower-cased.
		String q = properties.get(name.toLowerCase());
		if (q != null) {
			defaultValue = q;
		}
		return defaultValue;
	}

	/**
	 * Gets the int property.
	 *
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the int property
	 */
	public int getIntProperty(String name, int defaultValue) {
		String q = properties.get(name.toLowerCase());
		if (q != null) {
			// The default applies only when the key is absent; a present non-numeric value throws
			// NumberFormatException.
			defaultValue = Integer.parseInt(q);
		}
		return defaultValue;
	}

	/**
	 * Sets the string property.
	 *
	 * @param name the name
	 * @param value the value
	 */
	public void setStringProperty(String name, String value) {
		// Hashtable rejects null, so value must not be null.
		properties.put(name.toLowerCase(), value);
		buildProperty();
	}

	/**
	 * Sets the int property.
	 *
	 * @param name the name
	 * @param value the value
	 */
	public void setIntProperty(String name, int value) {
		properties.put(name.toLowerCase(), "" + value);
		buildProperty();
	}

	/**
	 * Builds the property.
	 */
	private void buildProperty() {
		StringWriter sw = new StringWriter();
		// Hashtable key order is unspecified, so entries may come back in a different order than
		// parsed. Every entry ends with ';', e.g. "b=2;a=1;".
		Enumeration<String> props = properties.keys();
		while (props.hasMoreElements()) {
			String p = props.nextElement();
			sw.append(p);
			sw.append("=");
			sw.append(properties.get(p));
			sw.append(";");
		}
		property = sw.toString();
	}

	/**
	 * Sets the property.
	 *
	 * @param property the new property
	 */
	public void setProperty(String property) {
		this.property = property;
		extractProperty();
	}

	/**
	 * Gets the property.
	 *
	 * @return the property
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Returns Object's default text, not the property string; getProperty gives that.
		return super.toString();
	}

	/**
	 * Removes the property.
	 *
	 * @param name the name
	 * @return true, if successful
	 */
	public boolean removeProperty(String name) {
		// Rebuilds even when nothing was removed, which also normalizes the stored string.
		boolean result = (properties.remove(name.toLowerCase()) != null);
		buildProperty();
		return result;
	}

	/**
	 * Gets the long property.
	 *
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the long property
	 */
	public long getLongProperty(String name, long defaultValue) {
		String q = properties.get(name.toLowerCase());
		if (q != null) {
			defaultValue = Long.parseLong(q);
		}
		return defaultValue;
	}

	/**
	 * Sets the long property.
	 *
	 * @param name the name
	 * @param value the value
	 */
	public void setLongProperty(String name, long value) {
		properties.put(name.toLowerCase(), "" + value);
		buildProperty();
	}

	/**
	 * Gets the float property; a comma is accepted as decimal separator.
	 *
	 * @param name the name
	 * @param defaultValue the default value
	 * @return the float property
	 */
	public float getFloatProperty(String name, float defaultValue) {
		String q = properties.get(name.toLowerCase());
		if (q != null) {
			// "3,5" becomes "3.5" and "4" becomes "4.0" before parsing.
			q=q.replace(',', '.');
			if (!q.contains(".") && q.matches("[+-]?\\d*"))
				q+=".0";
			defaultValue = Float.parseFloat(q);
		}
		return defaultValue;
	}

	/**
	 * Sets the float property.
	 *
	 * @param name the name
	 * @param value the value
	 */
	public void setFloatProperty(String name, float value) {
		properties.put(name.toLowerCase(), "" + value);
		buildProperty();
	}

	/** Collect the active property keys */
	public ArrayList<String> getKeys() {
		// A copy: changing the list leaves the properties unchanged.
		ArrayList<String> result=new ArrayList<String>();
		result.addAll(properties.keySet());
		return result;
	}
	/** POST:  A new property is added and extracted correctly
	 */
	public void updateProps(String appendProps) {
		// Appended entries are parsed after the existing ones, so a repeated key takes the
		// appended value.
		this.property+=";"+appendProps;
		extractProperty();
	}

	/**
	 * Checks whether a key exists.
	 *
	 * @param key the key
	 * @return true, if the key exists
	 */
	public boolean hasKey(String key) {
		return properties.containsKey(key.toLowerCase());
	}
}
