/*
 * Zero-operand formula that produces a fresh BigDecimal on each evaluation, either a random number
 * or the current time, and reads no cells.
 */
package de.obdelix.tabcalc;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

public class Par0 implements Formula {

	int operation;

	public Par0(int op) {
		this.operation = op;
	}

	public Object recalculate(Table table, int l, Hashtable<Integer, Hashtable<Integer, Object>> done) {

		if (Table.DEBUG) {
			System.out.println("0 " + OPS_0[operation-1] + "()");
		}

		Object result = null;
		switch (operation) {
		// Exact expansion of a double in [0, 1).
		case RANDOM: result = new BigDecimal(Math.random());
					break;
		// Milliseconds since the epoch.
		case DATETIME: result = new BigDecimal(new Date().getTime());
						break;			
		}

		if (Table.DEBUG) {
			System.out.println("0 " + OPS_0[operation-1] + "():" + result);
		}

		// Any other code returns null.
		return result;
	}
	

	public String toString() {
		return (OPS_0[operation-1] + "()");
	}

	@Override
	public void addReferenceCells(Table table, HashSet<Ref> cells) {
	}

	

}
