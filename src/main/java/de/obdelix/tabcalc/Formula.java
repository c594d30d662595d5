/*
 * Contract for a formula node: recalculate evaluates it for line l of a table, and
 * addReferenceCells adds the cells it reads to a caller's set. Operation codes are grouped by
 * operand count, and within each group a code equals the index of its name in the matching OPS_
 * array, except the zero-operand codes, which start at 1 so Par0 subtracts 1. The BigDecimal
 * constants give implementations shared values for zero, plus and minus one and two, and the
 * double range.
 */
package de.obdelix.tabcalc;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Hashtable;

public interface Formula {

	/**
	 * Zero-operand codes: RANDOM is 1 and DATETIME, declared below with value 2, is the second,
	 * naming OPS_0[0] and OPS_0[1].
	 */
	public static final int RANDOM = 1;

	/**
	 * One-operand codes; code n names OPS_1[n], so SQRT = 3 maps to "SQRT".
	 */
	public static final int PM = 0;
	public static final int ABS = 1;		
	public static final int SQR = 2;		
	public static final int SQRT = 3;	
	public static final int NOT = 4;
	public static final int SIN = 5;	
	public static final int ASIN = 6;		
	public static final int COS = 7;	
	public static final int ACOS = 8;
	public static final int TAN = 9;	
	public static final int ATAN = 10;	
	public static final int CEIL = 11;		
	public static final int FLOOR = 12;
	public static final int LOG = 13;		
	public static final int LN = 14;
	public static final int EXP = 15;	
	public static final int SIGN = 16;
	public static final int RND = 17;	
	public static final int SINH = 18;	
	public static final int COSH = 19;
	public static final int TANH = 20;
	public static final int DTOR = 21;		
	public static final int RTOD = 22;		
	public static final int LBL = 23;	
	public static final int GOTO = 24;	
	public static final int GSB = 25;	
	public static final int RUN = 26;	
	public static final int SAVE = 27;		
	public static final int LOAD = 28;	
	public static final int REC = 29;	
	public static final int STC = 30;	
	public static final int FSUM = 31;	
	public static final int FMIN = 32;
	public static final int FMAX = 33;
	public static final int FAVG = 34;
	
	/**
	 * Two-operand codes; ADD = 1 names "+" in OPS_2. LT, GT and the other comparisons here have
	 * values that differ from Filter's, for example LT is 6 here and 4 in Filter.
	 */
	public static final int AVG = 0;
	public static final int ADD = 1;
	public static final int SUB = 2;
	public static final int MULT = 3;	
	public static final int DIV = 4;
	public static final int POW = 5;	
	public static final int LT = 6;
	public static final int LET = 7;	
	public static final int GT = 8;	
	public static final int GET = 9;	
	public static final int EQ = 10;
	public static final int NEQ = 11;	
	public static final int OR = 12;
	public static final int AND = 13;
	public static final int MIN = 14;
	public static final int MAX = 15;	
	public static final int IND = 16;
	public static final int ROUND = 17;	
	public static final int CEILP = 18;	
	
	/**
	 * Three-operand codes; DATE and DATETIME share value 2.
	 */
	public static final int FIND = 0;
	public static final int CHECK = 1;	
	public static final int DATE = 2;
	public static final int DATETIME = 2;
	public static final int TIME = 3;	
	public static final int SELECT = 4;	
	public static final int SELECTSN = 5;	
	
	public static final String OPS_0[] = { "RANDOM", "DATETIME"};	
	public static final String OPS_1[] = { "PM",          
								"ABS",
								"SQR",
								"SQRT",
								"NOT",
								"SIN",
								"ASIN",
								"COS",
								"ACOS",
								"TAN",
								"ATAN",
								"CEIL",
								"FLOOR",
								"LOG",
								"LN",
								"EXP",
								"SIGN",
								"RND",
								"SINH",
								"COSH",
								"TANH",
								"DTOR",
								"RTOD",
								"LBL",
								"GOTO",
								"GSB",
								"RUN",
								"SAVE",
								"LOAD",
								"REC",
								"STC",
								"FSUM",
								"FMIN",
								"FMAX",
								"FAVG"};
	public static final String OPS_2[] = { "AVG",
								"+",
								"-",
								"*",
								"/",
								"^",
								"<",
								"<=",
								">",
								">=",
								"==",
								"!=",
								"||",
								"&&",
								"MIN",
								"MAX",
								"IND",
								"ROUND",
								"CEILP"};		
		
	public static final String OPS_3[] = { "FIND" , "CHECK", "DATE", "TIME", "SELECT", "SELECTSN"};
	
	public static final boolean MID_FORM = true;

	/**
	 * Built from strings with scale 1, so equals treats BD_ZERO and BigDecimal.ZERO as different
	 * while compareTo treats them as equal.
	 */
	public static final BigDecimal BD_ZERO = new BigDecimal("0.0");
	public static final BigDecimal BD_ONE = new BigDecimal("1.0");
	public static final BigDecimal BD_TWO = new BigDecimal("2.0");
	public static final BigDecimal BD_M_ONE = new BigDecimal("-1.0");
	public static final BigDecimal BD_M_TWO = new BigDecimal("-2.0");
	
	/**
	 * Exact decimal expansions of the doubles; BD_MIN_VALUE is the smallest positive double, not
	 * the most negative value.
	 */
	public static final BigDecimal BD_MIN_VALUE = new BigDecimal(Double.MIN_VALUE);
	public static final BigDecimal BD_MAX_VALUE = new BigDecimal(Double.MAX_VALUE);


	/**
	 * Returns this node's value for line l; Par0 and Par1 return a BigDecimal or null.
	 */
	public Object recalculate(Table table, int l, Hashtable<Integer, Hashtable<Integer, Object>> done);
	
	/**
	 * Appends the cells this node depends on to the caller's set.
	 */
	public void addReferenceCells(Table table, HashSet<Ref> cells);

	
	
}
