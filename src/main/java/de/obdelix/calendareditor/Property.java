package de.obdelix.calendareditor;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads and Interprets an Syntax like
 * "key=value[ ]?[;[ ]?key=value]*"
 * and is able to provide the values.
 * If unused, a property can be removes, thus decoupling
 * the usage from the existance.
 * Key names are not case sensitive, but are stored and read
 * as lower case. Values are read as the rest of the string up
 * to the end of this property (but trimmed). so
 * xx=x-yy yy will be read as xx=x-yy yy
 * key=x ; att2 = yy will be read as key=x and att2 = yy
 *
 */
public class Property 
{
	/**
	 * remember the property here
	 */
	private String property;
	/**
	 * temp storage for the properties read from the property by extractProperty
	 */
	private Hashtable<String, String> properties;
	
	/**
	 * creates a property which can be used to sture attributes
	 * 
	 * @param property the property separated by semikolon.
	 */
	public Property(String property) 
	{
		// A null string fails in the split during extraction.
		this.property = property;
		extractProperty();
	}
	
	/**
	 * extracts the properties from the given property into the properties-lookup-table
	 * so that they can be retrieved by get Methods
	 */
	private void extractProperty()
	{
		properties = new Hashtable<String, String>();
		// Pairs without an "=" are dropped; the value runs from the first "=" to the end. A later
		// duplicate key overwrites an earlier one.
		String[] props = property.split(";");
		for (int i = 0; i < props.length; i++)
		{
			String prop[] = props[i].split("=", 2);
			if (prop.length == 2)
			{
				prop[0] = prop[0].trim().toLowerCase();
				prop[1] = prop[1].trim();
				// An input like "=x" yields an empty key and is skipped.
				if (prop[0].length() > 0)
					properties.put(prop[0], prop[1]);
			}
		}
	}
	
	/**
	 * @param key the key 
	 * @param dfl the default 
	 * @return the searched property or the default value, if not existing
	 */
	public String getStringProperty(String key, String dfl)
	{
		String val = properties.get(key.toLowerCase());
		
		return (val != null ? val : dfl);
	}
	/**
	 * Property must be integer or an exception will be thrown.
	 * @param key the key of the property
	 * @param dfl the default, if key not found in this Object
	 * @return the found or default value
	 */
	public int getIntProperty(String key, int dfl)
	{
		String val = properties.get(key.toLowerCase());
		
		// This throws NumberFormatException if the stored value is not an integer. The default is
		// used only for a missing key.
		return (val != null ? Integer.parseInt(val) : dfl);
	}

	/**
	 * sets a new String property
	 * @param key the key
	 * @param val the new value
	 */
	public void setStringProperty(String key, String val)
	{
		// A null value makes Hashtable.put throw.
		properties.put(key.toLowerCase(), val);
		buildProperty();
	}

	/**
	 * sets a new int property
	 * @param key the key
	 * @param val the new value
	 */
	public void setIntProperty(String key, int val)
	{
		properties.put(key.toLowerCase(), ""+val);
		buildProperty();
	}
	
	/**
	 * rebuilds the property from the lookup-table to recreate original syntax
	 */
	private void buildProperty()
	{
		StringWriter sw = new StringWriter();
		// Hashtable key order is unspecified, so the rebuilt string may reorder pairs. Each pair
		// ends with ";", as in "b=2;a=1;". Values containing ";" will not read back the
		// same.
		for (Enumeration<String> props = properties.keys(); props.hasMoreElements(); )
		{
			String prop=props.nextElement();
			sw.append(prop);
			sw.append("=");
			sw.append(properties.get(prop));
			sw.append(";");
		}
		property = sw.toString();
	}
	
	/**
	 * replaces the existing property with another one and re-interprets the new one
	 * @param property the new property
	 */
	public void setProperty(String property)
	{
		this.property = property;
		extractProperty();
	}
	
	/**
	 * @return returns the property
	 */
	public String getProperty()
	{
		return property;
	}
	
	/**
	 * @return the default object representation
	 */
	public String toString()
	{
		return super.toString();
	}
	
	/**
	 * remove a property
	 * 
	 * @param key the field name
	 * @return true if removed, false if not present
	 */
	public boolean removeProperty(String key) 
	{
		boolean removed = properties.remove(key.toLowerCase()) != null;
		buildProperty();
		return removed;
	}
	/**
	 * Property must be integer or an exception will be thrown.
	 * @param key the key of the property
	 * @param dfl the default, if key not found in this Object
	 * @return the found or default value
	 */
	public long getLongProperty(String key, long dfl)
	{
		String val = properties.get(key.toLowerCase());
		
		return (val != null ? Long.parseLong(val) : dfl);
	}

	/**
	 * sets a new long property
	 * @param key the key
	 * @param val the new value
	 */
	public void setLongProperty(String key, long val)
	{
		properties.put(key.toLowerCase(), ""+val);
		buildProperty();
	}
	
	public ArrayList<String> getKeys()
	{
		ArrayList<String> keys = new ArrayList<String>();
		// This returns a copy, so changing the list does not affect the properties.
		keys.addAll(properties.keySet());
		return keys;
	}

	
	public void updateProps(String pro)
	{
		// Appended pairs override existing keys on reparse, because later duplicates win.
		property += ";" + pro;
		extractProperty();
	}

	public boolean hasKey(String key)
	{
		return properties.containsKey(key.toLowerCase());
	}
}
