package de.obdelix.tabcalc;

import java.util.Hashtable;

public interface Sorter {
	
	public static int ASCENDING = 1;
	public static int DESCENDING = -1;
	
	/*
	 * Es werden zwei Zeilen (Hashtable) vom Typ <Integer,Object> (<Column,Object>) übergeben.
	 * Zurückgeliefert wird:
	 * -1 wenn line1 vor line2 rangiert,
	 * 1 wenn line1 hinter line2 rangiert, und 
	 * 0 wenn beide Zeilen als gleich betrachtet werden.
	 */
	public int compare(Hashtable<Integer,Object> line1, Hashtable<Integer,Object> line2);

}
