/*
 * Evaluates a two-operand formula node for one record. Both operands are resolved through the
 * table, and anything that is not a BigDecimal becomes zero. The operation code then selects
 * arithmetic, comparison, logic, rounding or a cell lookup, and a few codes switch to string
 * handling when the operands are strings. toString prints function style when the operator name
 * starts with a letter and infix otherwise, and addReferenceCells gathers every Ref reachable from
 * the operands, including through nested formulas.
 */
package de.obdelix.tabcalc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Hashtable;

public class Par2 implements Formula {

    Object operand1;
    Object operand2;
    int operation;

    public Par2(Object op1, Object op2, int opCode) {
	operand1 = op1;
	operand2 = op2;
	operation = opCode;
    }

    public Object recalculate(Table table, int recc,
	    Hashtable<Integer, Hashtable<Integer, Object>> rSet) {
	Object op1 = table.getObject(operand1, recc, rSet);
	Object op2 = table.getObject(operand2, recc, rSet);
	boolean isString = false;
	String s1 = "";
	String s2 = "";
	// String mode needs two strings, or one string and a null: "ab" with null gives s1 "ab" and s2
	// "". A string mixed with a number falls back to numbers, with the string counting as zero.
	if (op1 != null || op2 != null) {
	    isString = true;
	    if (op1 != null && op1.getClass() == String.class && op2 != null
		    && op2.getClass() == String.class) {
		s1 = (String) op1;
		s2 = (String) op2;
	    } else if (op1 != null && op1.getClass() == String.class
		    && op2 == null) {
		s1 = (String) op1;
	    } else if (op2 != null && op2.getClass() == String.class
		    && op1 == null) {
		s2 = (String) op2;
	    } else
		isString = false;
	}
	if (op1 == null || op1.getClass() != BigDecimal.class)
	    op1 = BD_ZERO;
	if (op2 == null || op2.getClass() != BigDecimal.class)
	    op2 = BD_ZERO;
	BigDecimal bd1 = (BigDecimal) op1;
	BigDecimal bd2 = (BigDecimal) op2;
	if (Table.DEBUG)
	    System.out.println("2 " + OPS_2[operation] + "(" + bd1 + "," + bd2
		    + ")");
	Object ret = null;
	switch (operation) {
	case 1:
	    if (isString)
		ret = s1 + s2;
	    else
		ret = bd1.add(bd2);
	    break;
	case 0:
	    // Average: 3 and 4 give 7 / 2.0 = 3.5.
	    ret = bd1.add(bd2).divide(new BigDecimal("2.0"));
	    break;
	case 12:
	    // Zero only if both are zero, one otherwise; code 13 gives one only if both are non-zero.
	    if (bd1.doubleValue() == 0.0 && bd2.doubleValue() == 0.0)
		ret = BD_ZERO;
	    else
		ret = BD_ONE;
	    break;
	case 13:
	    if (bd1.doubleValue() != 0.0 && bd2.doubleValue() != 0.0)
		ret = BD_ONE;
	    else
		ret = BD_ZERO;
	    break;
	case 10:
	    if (isString)
		ret = s1.equals(s2) ? BD_ONE : BD_ZERO;
	    else
		ret = bd1.compareTo(bd2) == 0 ? BD_ONE : BD_ZERO;
	    break;
	case 11:
	    if (isString)
		ret = s1.equals(s2) ? BD_ZERO : BD_ONE;
	    else
		ret = bd1.compareTo(bd2) == 0 ? BD_ZERO : BD_ONE;
	    break;
	// Codes 6 to 9 are <, <=, >, >= in order; the string branches express the same test by
	// negating the opposite comparison.
	case 6:
	    if (isString)
		ret = s1.compareTo(s2) >= 0 ? BD_ZERO : BD_ONE;
	    else
		ret = bd1.doubleValue() < bd2.doubleValue() ? BD_ONE : BD_ZERO;
	    break;
	case 7:
	    if (isString)
		ret = s1.compareTo(s2) > 0 ? BD_ZERO : BD_ONE;
	    else
		ret = bd1.doubleValue() <= bd2.doubleValue() ? BD_ONE : BD_ZERO;
	    break;
	case 8:
	    if (isString)
		ret = s1.compareTo(s2) <= 0 ? BD_ZERO : BD_ONE;
	    else
		ret = bd1.doubleValue() > bd2.doubleValue() ? BD_ONE : BD_ZERO;
	    break;
	case 9:
	    if (isString)
		ret = s1.compareTo(s2) < 0 ? BD_ZERO : BD_ONE;
	    else
		ret = bd1.doubleValue() >= bd2.doubleValue() ? BD_ONE : BD_ZERO;
	    break;
	case 2:
	    ret = bd1.subtract(bd2);
	    break;
	case 3:
	    ret = bd1.multiply(bd2);
	    break;
	case 4:
	    try {
		// Quotient with ten decimal places, so 1 / 3 gives 0.3333333333; a zero divisor throws,
		// and the double quotient is passed to Par1.toBigDecimal instead.
		ret = bd1.divide(bd2, 10, RoundingMode.HALF_UP);
	    } catch (Throwable e) {
		if (Table.DEBUG)
		    e.printStackTrace();
		ret = Par1.toBigDecimal(bd1.doubleValue() / bd2.doubleValue());
	    }
	    break;
	case 5:
	    ret = Par1.toBigDecimal(Math.pow(bd1.doubleValue(), bd2.doubleValue()));
	    break;
	case 14:
	    ret = new BigDecimal(Math.min(bd1.doubleValue(), bd2.doubleValue()));
	    break;
	case 15:
	    ret = new BigDecimal(Math.max(bd1.doubleValue(), bd2.doubleValue()));
	    break;
	case 16:
	    ret = table.getValue(bd1.intValue(), bd2.intValue());
	    break;
	case 17:
	    // Rounds to bd2 decimal places through doubles: 3.14159 with 2 gives round(314.159) = 314,
	    // then 3.14; code 18 uses ceiling instead, so 3.141 gives 3.15.
	    ret = new BigDecimal(Math.round(bd1.doubleValue()
		    * Math.pow(10, bd2.doubleValue()))
		    / Math.pow(10, bd2.doubleValue()));
	    break;
	case 18:
	    ret = new BigDecimal(Math.ceil(bd1.doubleValue()
		    * Math.pow(10, bd2.doubleValue()))
		    / Math.pow(10, bd2.doubleValue()));
	    break;

	}
	if (Table.DEBUG)
	    System.out.println("2 " + OPS_2[operation] + "(" + bd1 + "," + bd2
		    + "):" + ret);
	// An unmatched code leaves the result null.
	return ret;
    }

    public String toString() {
	return Character.isLetter(OPS_2[operation].charAt(0)) ? OPS_2[operation]
		+ "(" + operand1 + "," + operand2 + ")"
		: "(" + operand1 + " " + OPS_2[operation] + " " + operand2 + ")";
    }

    /**
     * Operands must be non-null here, since their classes are read directly.
     */
    public void addReferenceCells(Table table, HashSet<Ref> rset) {
	if (operand1.getClass() == Ref.class)
	    rset.add((Ref) operand1);
	if (operand2.getClass() == Ref.class)
	    rset.add((Ref) operand2);
	if (operand1.getClass() == FRef.class)
	    rset.addAll(((FRef) operand1).getRefs(table));
	if (operand2.getClass() == FRef.class)
	    rset.addAll(((FRef) operand2).getRefs(table));
	if (operand1 instanceof Formula)
	    ((Formula) operand1).addReferenceCells(table, rset);
	if (operand2 instanceof Formula)
	    ((Formula) operand2).addReferenceCells(table, rset);
    }

}
