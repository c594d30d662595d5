/*
 * Formula node holding a list of program items. Recalculating it always yields the fixed value
 * -1.01, and its text forms list the items inside PROG(...). run talks to the user through a
 * ProgramContext.
 */
package de.obdelix.tabcalc;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Hashtable;

public class Program implements Formula {

    public static final int PROG = 1;

    public static final String[] PROG_0 = { "PROG" };
    public static final String[] PROG_1 = { "REG", "HLT", "PAUSE", "MAC", "AC", "SAC" };

    private Object[] code;

    public Program(final Object[] pCode, final int pParamC) {
        code = pCode;
    }

    @Override
    public Object recalculate(final Table pTable, final int pRecc, final Hashtable<Integer, Hashtable<Integer, Object>> pSet) {
        // Built from a double, so the value is the binary expansion of -1.01 rather than exactly
        // -1.01.
        return new BigDecimal(-1.01);
    }

    @Override
    public String toString() {
        final StringWriter sb = new StringWriter();
        sb.append("PROG(");
        if (code.length > 0) {
            sb.append("" + code[0]);
        }
        for (int i = 1; i < code.length; i++) {
            sb.append("," + code[i]);
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void addReferenceCells(final Table pTable, final HashSet<Ref> pSet) {}

    /**
     * Produces the same text as toString.
     */
    public String toMidString() {
        final StringWriter sb = new StringWriter();
        sb.append("PROG(");
        if (code.length > 0) {
            sb.append("" + code[0]);
        }
        for (int i = 1; i < code.length; i++) {
            sb.append("," + code[i]);
        }
        sb.append(")");
        return sb.toString();
    }

    public void run(final Table table, final ProgramContext context) {
        // The #(...) part is a cell placeholder that a context such as SystemProgramContext
        // expands before printing.
        final String message = "hallochen #(0@5) und weiter so!";
        context.displayMessage(message, table);
        // Two inputs are read in order; readInput must not return null, and only the second value
        // is added to the table's registers.
        final BigDecimal bd1 = new BigDecimal(context.readInput());
        final BigDecimal bd2 = new BigDecimal(context.readInput());
        table.addRegisterValue(bd2);
    }
}
