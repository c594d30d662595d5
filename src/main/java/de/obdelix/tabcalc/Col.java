/*
 * Holds a column number; toString prints it as COL(n).
 */
package de.obdelix.tabcalc;

public class Col {
	
	int c;
	
	public Col(int c) {
		this.c = c;
	}

	public String toString() {
		return "COL(" + c + ")";
	}
	
	
}
