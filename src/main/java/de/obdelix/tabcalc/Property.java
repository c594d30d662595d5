/*
 * Keeps a "key=value;key=value" string and a map parsed from it in step. Keys are trimmed and
 * lowercased, values are trimmed, and every setter rebuilds the string from the map.
 */
package de.obdelix.tabcalc;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class Property {

    private Hashtable<String, String> properties;

    private String property;

    public Property(String p) {
	property = p;
	extractProperty();
    }

    private void extractProperty() {
	properties = new Hashtable<String, String>();
	String[] strArr1 = property.split(";");
	for (int i = 0; i < strArr1.length; i++) {
	    // Parts without exactly one '=' or with a blank key are dropped, so " Width = 5 ;a=b=c"
	    // keeps only width mapped to "5".
	    String[] strArr2 = strArr1[i].split("=");
	    if (strArr2.length == 2) {
		strArr2[0] = strArr2[0].trim().toLowerCase();
		strArr2[1] = strArr2[1].trim();
		if (strArr2[0].length() > 0)
		    properties.put(strArr2[0], strArr2[1]);
	    }
	}
    }

    public String getStringProperty(String name, String defaultValue) {
	String propertyValue = properties.get(name.toLowerCase());
	return propertyValue != null ? propertyValue : defaultValue;
    }

    public int getIntProperty(String name, int defaultValue) {
	String propertyValue = properties.get(name.toLowerCase());
	// A non-numeric stored value makes parseInt throw NumberFormatException.
	return propertyValue != null ? Integer.parseInt(propertyValue)
		: defaultValue;
    }

    public void setStringProperty(String name, String value) {
	properties.put(name.toLowerCase(), value);
	buildProperty();
    }

    public void setIntProperty(String name, int value) {
	properties.put(name.toLowerCase(), "" + value);
	buildProperty();
    }

    /**
     * Rebuilt text follows the Hashtable's key order, ends with ';', and loses spacing and any
     * dropped parts.
     */
    private void buildProperty() {
	StringWriter sb = new StringWriter();
	Enumeration<String> en = properties.keys();
	while (en.hasMoreElements()) {
	    String key = en.nextElement();
	    sb.append(key);
	    sb.append("=");
	    sb.append(properties.get(key));
	    sb.append(";");
	}
	property = sb.toString();
    }

    /**
     * Replaces every existing entry with those parsed from the new text.
     */
    public void setProperty(String p) {
	property = p;
	extractProperty();
    }

    public String getProperty() {
	return property;
    }

    public String toString() {
	return super.toString();
    }

}
