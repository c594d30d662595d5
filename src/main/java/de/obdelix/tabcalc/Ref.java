package de.obdelix.tabcalc;

import java.util.Hashtable;

public class Ref {

	int l, c;
	Table t;

	public void renum(Hashtable<Integer, Integer> ht) {
		Integer ii = ht.get(l);
		if (ii != null)
			l = ii;
	}

	public Ref(Table t, int l, int c) {
		this.l = l;
		this.c = c;
		this.t = t;
	}

	public Object getObject() {
		return t.getObject(this);
	}

	public String toString() {
		return "" + (char) (c + 'A') + l;
	}

	public int hashCode() {
		return l * 10000 + c;
	}
	
	/**
	 * Equality compares line and column only, ignoring the owning table.
	 */
	public boolean equals(Object obj) {
	    return obj.getClass() == Ref.class && l == ((Ref)obj).l && c == ((Ref)obj).c;
	}
}
