/*
 * Orders two rows, each a map from column number to value, by the added columns in turn, stopping
 * at the first one that differs; compMode multiplies each result, so -1 reverses it.
 */
package de.obdelix.tabcalc;

import java.util.Hashtable;

public class LineSorter implements Sorter {

	private int colNo[];
	private int compMode[];
	private int colCnt = 0;

	public LineSorter(int cnt) {
		colNo = new int[cnt];
		compMode = new int[cnt];
	}

	/**
	 * At most cnt columns may be added.
	 */
	public void add(int col, int m) {
		colNo[colCnt] = col;
		compMode[colCnt] = m;
		colCnt++;
	}

	public int compare(Hashtable<Integer, Object> hash1, Hashtable<Integer, Object> hash2) {

		for (int i = 0; i < colCnt; i++) {

			Object o1 = hash1.get(colNo[i]);
			Object o2 = hash2.get(colNo[i]);

			if (o1 == null  && o2 == null) {
				continue;
			}

			if (o1 == null) {
				// null against 5 with compMode 1 gives -1, so missing values come first.
				return -1 * compMode[i];
			}

			if (o2 == null) {
				return 1 * compMode[i];
			}

			if (o1.getClass() != o2.getClass()) {
				o1 = "" + o1;
				o2 = "" + o2;
			}
			
			int res = Table.compare(o1, o2);
			if (res != 0) {
				return res * compMode[i];
			}

		}
		return 0;
	}

}
