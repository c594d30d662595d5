/*
 * Row filter that hands each check to a Cell's formula; setFilter must run before filter is
 * called.
 */
package de.obdelix.tabcalc;

import java.util.Hashtable;

public class AdvancedFilter implements Filter {

	private Cell filter;

	@Override
	public boolean filter(Table table, int l, Hashtable<Integer, Hashtable<Integer, Object>> done) {
		return filter.filter(table, l, done);
	}

	public void setFilter(Cell filter) {
		this.filter = filter;
	}

}
