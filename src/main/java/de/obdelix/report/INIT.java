/*
 * Holds one Property parsed from a string; each addProperty call replaces the previous one.
 */
package de.obdelix.report;

import de.obdelix.sportii.Property;

public class INIT {

	Property mProperty;

	public void addProperty(String p) {
		this.mProperty = new Property(p);
	}

	public Property getProperty() {
		return mProperty;
	}


}
