/*
 * Evaluates a three-operand formula node: a choice on a flag, a date or time of day built from
 * parts, and two range lookups. Each lookup scans a search range from its end and returns the
 * entry at the same position in a result range. Operands are resolved through the table and
 * coerced to BigDecimal zero when they are anything else, so the lookups fetch their ranges and
 * string key again before that coercion would lose them. addReferenceCells gathers Refs from
 * direct, range and nested-formula operands.
 */
package de.obdelix.tabcalc;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

public class Par3 implements Formula {

    Object operand1;
    Object operand2;
    Object operand3;
    int operation;

    public Par3(Object op1, Object op2, Object op3, int opCode) {
	operand1 = op1;
	operand2 = op2;
	operand3 = op3;
	operation = opCode;
    }

    public Object recalculate(Table table, int recc,
	    Hashtable<Integer, Hashtable<Integer, Object>> rSet) {
	Object op1 = table.getObject(operand1, recc, rSet);
	Object op2 = table.getObject(operand2, recc, rSet);
	Object op3 = table.getObject(operand3, recc, rSet);
	if (op1 == null || op1.getClass() != BigDecimal.class)
	    op1 = BD_ZERO;
	if (op2 == null || op2.getClass() != BigDecimal.class)
	    op2 = BD_ZERO;
	if (op3 == null || op3.getClass() != BigDecimal.class)
	    op3 = BD_ZERO;
	BigDecimal bd1 = (BigDecimal) op1;
	BigDecimal bd2 = (BigDecimal) op2;
	BigDecimal bd3 = (BigDecimal) op3;
	if (Table.DEBUG)
	    System.out.println("3 " + OPS_3[operation] + "(" + bd1 + "," + bd2
		    + "," + bd3 + ")");
	BigDecimal ret = null;
	switch (operation) {
	case 1:
	    // Only a value exactly equal to 1.0 selects the second operand; 2 or -1 select the third.
	    ret = bd1.doubleValue() == 1.0 ? bd2 : bd3;
	    break;
	case 0:
	    ret = bd1;
	    break;
	case 2:
	    // Year, month and day go through the java.sql.Date constructor offsets, year minus 1900
	    // and a zero-based month, and the result is its millisecond time.
	    Date d = new Date(bd1.intValue() - 1900, bd2.intValue() - 1, bd3
		    .intValue());
	    ret = new BigDecimal(1.0 * d.getTime());
	    break;
	case 3:
	    // Hours, minutes and seconds become milliseconds: 1, 30, 0 gives 5400 s, that is 5400000.
	    ret = new BigDecimal((bd1.doubleValue() * 3600 + bd2.doubleValue()
		    * 60 + bd3.doubleValue()) * 1000);
	    break;
	case 4:
	    boolean fnd = false;
	    // Operands 2 and 3 must resolve to range references, and the result range needs at least
	    // as many cells as the search range.
	    ArrayList<Ref> liSearch = ((FRef) table.getObject(operand2, recc,
		    rSet)).getRefs(table);
	    ArrayList<Ref> liResult = ((FRef) table.getObject(operand3, recc,
		    rSet)).getRefs(table);
	    // The last search value not above the key wins: search 10, 20, 30 with key 25 stops at 20
	    // and returns result cell 1; no match gives zero.
	    for (int i = liSearch.size() - 1; i >= 0 && !fnd; i--) {
		Object o = table.getObject(liSearch.get(i), recc, rSet);
		if (o == null || o.getClass() != BigDecimal.class)
		    o = BD_ZERO;
		bd2 = (BigDecimal) o;
		if (bd2.doubleValue() <= bd1.doubleValue()) {
		    o = table.getObject(liResult.get(i), recc, rSet);
		    if (o == null || o.getClass() != BigDecimal.class)
			o = BD_ZERO;
		    bd3 = (BigDecimal) o;
		    fnd = true;
		}
	    }
	    if (!fnd)
		ret = BD_ZERO;
	    else
		ret = bd3;
	    break;
	case 5:
	    // The raw first operand is read again because bd1 already turned strings into zero;
	    // non-string search cells compare as the empty string.
	    Object o = table.getObject(operand1, recc, rSet);
	    String s1 = o == null || o.getClass() != String.class ? ""
		    : (String) o;
	    fnd = false;
	    liSearch = ((FRef) table.getObject(operand2, recc, rSet))
		    .getRefs(table);
	    liResult = ((FRef) table.getObject(operand3, recc, rSet))
		    .getRefs(table);
	    for (int i = liSearch.size() - 1; i >= 0 && !fnd; i--) {
		o = table.getObject(liSearch.get(i), recc, rSet);
		if (o == null || o.getClass() != String.class)
		    o = "";
		String s2 = (String) o;
		if (s2.compareTo(s1) <= 0) {
		    o = table.getObject(liResult.get(i), recc, rSet);
		    if (o == null || o.getClass() != BigDecimal.class)
			o = BD_ZERO;
		    bd3 = (BigDecimal) o;
		    fnd = true;
		}
	    }
	    if (!fnd)
		ret = BD_ZERO;
	    else
		ret = bd3;
	    break;
	}
	if (Table.DEBUG)
	    System.out.println("3 " + OPS_3[operation] + "(" + bd1 + "," + bd2
		    + "," + bd3 + "):" + ret);
	return ret;
    }

    public String toString() {
	return OPS_3[operation] + "(" + operand1 + "," + operand2 + ","
		+ operand3 + ")";
    }

    public void addReferenceCells(Table table, HashSet<Ref> rset) {
	if (operand1.getClass() == Ref.class)
	    rset.add((Ref) operand1);
	if (operand2.getClass() == Ref.class)
	    rset.add((Ref) operand2);
	if (operand3.getClass() == Ref.class)
	    rset.add((Ref) operand3);
	if (operand1.getClass() == FRef.class)
	    rset.addAll(((FRef) operand1).getRefs(table));
	if (operand2.getClass() == FRef.class)
	    rset.addAll(((FRef) operand2).getRefs(table));
	if (operand3.getClass() == FRef.class)
	    rset.addAll(((FRef) operand3).getRefs(table));
	if (operand1 instanceof Formula)
	    ((Formula) operand1).addReferenceCells(table, rset);
	if (operand2 instanceof Formula)
	    ((Formula) operand2).addReferenceCells(table, rset);
	if (operand3 instanceof Formula)
	    ((Formula) operand3).addReferenceCells(table, rset);
    }

}
