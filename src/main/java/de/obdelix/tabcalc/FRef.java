/*
 * Rectangular cell range from line l, column c to line l1, column c1, expanded into single Refs on
 * demand.
 */
package de.obdelix.tabcalc;

import java.util.ArrayList;
import java.util.Hashtable;

public class FRef {

	int l, c, l1, c1;

	public void renum(Hashtable<Integer, Integer> ht) {
		// Unmapped lines keep their number: with a map from 3 to 5, l = 3 becomes 5.
		Integer x = ht.get(l);
		if (x != null) {
			l = x.intValue();
		}
		Integer x1 = ht.get(l1);
		if (x1 != null) {
			l1 = x1.intValue();
		}
	}

	/**
	 * The table argument is not stored.
	 */
	public FRef(Table table, int l, int c, int l1, int c1) {
		this.l = l;
		this.c = c;
		this.l1 = l1;
		this.c1 = c1;
	}

	// columns are shown as letters starting at 'A'
	public String toString() {
		return String.valueOf((char) (c + 'A')) + l + ":"
				+ (char) (c1 + 'A') + l1;
	}
	
	public int hashCode() {
		return 1000000000 * l1 + 1000000 * c1 + 1000 * l + c;
	}

	public boolean equals(Object o) {
		if (o.getClass() == FRef.class && l == ((FRef) o).l && c == ((FRef) o).c
				&& l1 == ((FRef) o).l1 && c1 == ((FRef) o).c1) {
			return true;
		} else {
			return false;
		}
	}

	public ArrayList<Ref> getRefs(Table table) {

		ArrayList<Ref> x = new ArrayList<Ref>();

		for (int c = this.c; c <= c1; c++) {
			for (int l = this.l; l <= l1; l++) {
				x.add(new Ref(table, l, c));
			}
		}

		return x;
	}

}
