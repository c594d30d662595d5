/*
 * Line-level predicate over a table, plus comparison codes 1 to 6 for GET through NEQ.
 */
package de.obdelix.tabcalc;

import java.util.Hashtable;

public interface Filter {
	
	public boolean filter(Table table, int l, Hashtable<Integer, Hashtable<Integer, Object>> done);

	public static final int GET = 1;
	public static final int LET = 2;
	public static final int GT = 3;
	public static final int LT = 4;
	public static final int EQ = 5;
	public static final int NEQ = 6;
	

}
