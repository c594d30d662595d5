/*
 * Spreadsheet cell holding a current value and an optional formula. recalculate evaluates the
 * formula for a line and stores the result, while filter reuses the formula as a row test. The r,
 * fr and c helpers build single-cell, range and column references from numbers or from
 * "@"-separated strings.
 */
package de.obdelix.tabcalc;

import java.util.HashSet;
import java.util.Hashtable;

public class Cell {
	
	private Object value = null;
	private Formula formula = null;
	private int cnt;
	private Ref[] content;

	public Col c(int col) {
		return new Col(col);
	}

	public boolean filter(Table table, int l, Hashtable<Integer, Hashtable<Integer, Object>> done) {
		Object result = formula.recalculate(table, l, done);
		// True only when the formula yields a Double equal to zero; a BigDecimal zero gives false.
		return (result.getClass() == Double.class && ((Double)result) == 0.0 ? true : false);
	}

	public Formula getFormula() {
		return formula;
	}
	
	public HashSet<Ref> getReferencedCells(Table table) {
		HashSet<Ref> cells = new HashSet<>();
		formula.addReferenceCells(table, cells);
		return cells;
	}
	
	public Object getValue() {
		return value;
	}

	public Ref r(Table ref, int l, int c) {
		return new Ref(ref, l, c);
	}

	public Ref r(Table table, String a) {
		String s[] = a.split("@");
		return new Ref(table, Integer.parseInt(s[0]), Integer.parseInt(s[1]));
	}

	public FRef fr(Table table, int l1, int c1, int l2, int c2) {
		return new FRef(table, l1, c1, l2, c2);
	}

	public FRef fr(Table table, Ref ref1, Ref ref2) {
		return new FRef(table, ref1.l, ref1.c, ref2.l, ref2.c);
	}

	public FRef fr(Table table, String a) {
		String s[] = a.split("@");
		return new FRef(table, Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]));
	}

	public boolean recalculate(Table table, int l, Hashtable<Integer, Hashtable<Integer, Object>> done) {

		// Without a formula the stored value is kept and no change is reported.
		if (formula == null) {
			return false;
		}

		Object newValue = formula.recalculate(table, l, done);

		boolean changed = false;
		// The new value is stored either way; only the returned flag depends on Table.compare.
		if (Table.compare(newValue, value) != 0) {
			changed = true;
		}

		value = newValue;
		return changed;

	}
	
	public Cell setFormula(Formula formula) {
		this.formula = formula;
		return this;
	}

	public void setValue(Object obj) {
		value = obj;
	}

	public String toString() {
		return "=(" + value + "," + formula + ")";
	}

	public int incCnt() {
		return ++cnt;
	}

	public int decCnt() {
		return --cnt;
	}

	public int getCnt() {
		return cnt;
	}

	public void setCnt(int i) {
		cnt = i;
	}

	public void recalculate(int l, int c, Table table) {

		// Built on the first call and reused on later ones.
		if (content == null) {
			content = table.buildContent(l, c, this);
		}
		
		table.recalculate(content, 0);
		
	}
	

}
