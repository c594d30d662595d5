/*
 * One-operand formula: the operand is resolved through Table.getObject for line l, anything that
 * is not a BigDecimal counts as zero, and the operation code picks a BigDecimal result.
 * Trigonometric, hyperbolic, exponential and logarithmic functions go through double, while
 * negation, squaring, abs and rounding stay in BigDecimal. The four range codes instead resolve
 * the operand to an FRef and fold every cell it covers. addReferenceCells reports the cells the
 * formula depends on.
 */
package de.obdelix.tabcalc;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

public class Par1 implements Formula {

	Object operand;
	int operation;

	public Par1(Object operand, int op) {
		this.operand = operand;
		this.operation = op;
	}

	public Object recalculate(Table table, int l, Hashtable<Integer, Hashtable<Integer, Object>> done) {

		Object valueA = table.getObject(operand, l, done);
		BigDecimal bdA;
		BigDecimal bdB = null;

		// A missing or non-BigDecimal value is treated as zero, so if getObject returns text, SIN
		// gives 0.
		if (valueA == null || valueA.getClass() != BigDecimal.class) {
			bdA = BD_ZERO;
		} else {
			bdA = (BigDecimal) valueA;
		}

		if (Table.DEBUG) {
			System.out.println("1 " + OPS_1[operation] + "(" + bdA + ")");
		}

		switch (operation) {
		case PM:
			bdB = bdA.multiply(BD_M_ONE);
			break;
		case SIN:
			bdB = new BigDecimal(Math.sin(bdA.doubleValue()));
			break;
		case ASIN:
			// toBigDecimal is used where a valid input can give NaN: ASIN of 2 yields null as the
			// result.
			bdB = toBigDecimal(Math.asin(bdA.doubleValue()));
			break;
		case COS:
			bdB = new BigDecimal(Math.cos(bdA.doubleValue()));
			break;
		case SINH:
			bdB = new BigDecimal(Math.sinh(bdA.doubleValue()));
			break;
		case ACOS:
			bdB = toBigDecimal(Math.acos(bdA.doubleValue()));
			break;
		case TAN:
			bdB = new BigDecimal(Math.tan(bdA.doubleValue()));
			break;
		case COSH:
			bdB = new BigDecimal(Math.cosh(bdA.doubleValue()));
			break;
		case ATAN:
			bdB = new BigDecimal(Math.atan(bdA.doubleValue()));
			break;
		case TANH:
			bdB = new BigDecimal(Math.tanh(bdA.doubleValue()));
			break;
		case EXP:
			bdB = new BigDecimal(Math.exp(bdA.doubleValue()));
			break;
		case SQR:
			bdB = bdA.multiply(bdA);
			break;
		case SQRT:
			bdB = toBigDecimal(Math.sqrt(bdA.doubleValue()));
			break;
		case LN:
			bdB = toBigDecimal(Math.log(bdA.doubleValue()));
			break;
		case LOG:
			bdB = toBigDecimal(Math.log10(bdA.doubleValue()));
			break;
		case ABS:
			bdB = bdA.abs();
			break;
		case SIGN:
			bdB = new BigDecimal(Math.signum(bdA.doubleValue()));
			break;
		case NOT:
			// compareTo ignores scale, so 0, 0.0 and 0.00 all count as zero.
			if (bdA.compareTo(BD_ZERO) == 0) {
				bdB = BD_ONE;
			} else {
				bdB = BD_ZERO;
			}
			break;
		case RTOD:
			bdB = new BigDecimal(Math.toDegrees(bdA.doubleValue()));
			break;
		case DTOR:
			bdB = new BigDecimal(Math.toRadians(bdA.doubleValue()));
			break;
		case RND:
			// Scale 0 keeps only the integer digits: 12.345 rounds to 12.
			bdB = bdA.setScale(0, RoundingMode.HALF_UP);
			break;
		case CEIL:
			// Rounds toward positive infinity: 1.2 gives 2 and -1.5 gives -1.
			bdB = bdA.setScale(0, RoundingMode.CEILING);
			break;
		case FLOOR:
			// Scale 0 also handles values below one: 0.05 floors to 0.
			bdB = bdA.setScale(0, RoundingMode.FLOOR);
			break;
		case FSUM:
			
			// The operand must resolve to an FRef; its cells are summed with non-numeric ones as
			// zero, so 1, "x", 2 gives 3.
			FRef fref = (FRef) table.getObject(operand, l, done);
			ArrayList<Ref> x = fref.getRefs(table);
			
			bdB = BD_ZERO;
			for (int i = 0; i < x.size(); i++) {
				Object o = table.getObject(x.get(i), l, done);
				if (o == null || o.getClass() != BigDecimal.class) {
					o = Formula.BD_ZERO;
				} 
				bdA = (BigDecimal) o;
				bdB = bdB.add(bdA);
			}
			break;
		case FAVG:
			
			fref = (FRef) table.getObject(operand, l, done);
			x = fref.getRefs(table);
			
			// Non-numeric cells still count in the divisor: 1, "x", 2 averages to 3 / 3 = 1.
			bdB = BD_ZERO;
			for (int i = 0; i < x.size(); i++) {
				Object o = table.getObject(x.get(i), l, done);
				if (o == null || o.getClass() != BigDecimal.class) {
					o = Formula.BD_ZERO;
				} 
				bdA = (BigDecimal) o;
				bdB = bdB.add(bdA);
			}
			// limited precision, so that non-terminating quotients do not throw
			bdB = bdB.divide(new BigDecimal(x.size()), MathContext.DECIMAL64);
			break;
		
		case FMIN:
			
			fref = (FRef) table.getObject(operand, l, done);
			x = fref.getRefs(table);
			
			// Starts at the largest double so the first cell replaces it; a text cell counts as
			// zero, so 5, "x" gives 0.
			bdB = BD_MAX_VALUE;
			for (int i = 0; i < x.size(); i++) {
				Object o = table.getObject(x.get(i), l, done);
				if (o == null || o.getClass() != BigDecimal.class) {
					o = Formula.BD_ZERO;
				} 
				bdA = (BigDecimal) o;
				bdB = bdA.min(bdB);
			}
			break;
		case FMAX:
			
			fref = (FRef) table.getObject(operand, l, done);
			x = fref.getRefs(table);

			// lowest value, as BD_MIN_VALUE is the smallest positive one
			bdB = BD_MAX_VALUE.negate();
			for (int i = 0; i < x.size(); i++) {
				Object o = table.getObject(x.get(i), l, done);
				if (o == null || o.getClass() != BigDecimal.class) {
					o = Formula.BD_ZERO;
				} 
				bdA = (BigDecimal) o;
				// Same zero rule as FMIN: -3, "x" gives 0.
				bdB = bdA.max(bdB);
			}
			break;
		}
		
		if (Table.DEBUG) {
			// For the range codes bdA here holds the last cell read.
			System.out.println("1 " + OPS_1[operation] + "(" + bdA + "):" + bdB);
		}

		// Any operation code without a case leaves bdB null.
		return bdB;

	}

	// NaN or infinite results have no BigDecimal form and yield null.
	static BigDecimal toBigDecimal(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return null;
		}
		return new BigDecimal(d);
	}

	public String toString() {
		return (OPS_1[operation] + "(" + operand + ")");
	}

	@Override
	public void addReferenceCells(Table table, HashSet<Ref> cells) {
		// Exact-class checks: a Ref adds itself, an FRef adds every covered cell, and a nested
		// Formula adds its own references; other constants add nothing.
		if (operand.getClass() == Ref.class) {
			cells.add((Ref) operand);
		}
		 if (operand.getClass() == FRef.class) {
			cells.addAll(((FRef) operand).getRefs(table));
		}
		if (operand instanceof Formula) {
			((Formula)operand).addReferenceCells(table, cells);
		}
	}

	

}
