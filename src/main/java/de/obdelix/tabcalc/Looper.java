/*
 * Callback taking a start line, start column and a value.
 */
package de.obdelix.tabcalc;

public interface Looper {
	
	public void loop(int startL, int startC, Object value);

}
