/*
 * Operations a running Program uses for messages, numeric input and loading or saving tables.
 */
package de.obdelix.tabcalc;

public interface ProgramContext {
    public void displayMessage(String msg, Table table);

    public Double readInput();

    public Table loadTable(String tablename);
    public void saveTable(String tablename, Table table);
}
