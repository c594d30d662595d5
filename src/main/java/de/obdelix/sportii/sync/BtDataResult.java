package de.obdelix.sportii.sync;

import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;

import java.io.StringWriter;
import java.util.ArrayList;

/** 
 * Result of a sync.
 */
public class BtDataResult extends BtData {
    /**
     * Global class ID.
     */
    private static final long serialVersionUID = -895656818753882925L;

    /** messages */
    ArrayList<String> msg;

    /** number of found data sets */
    int found = 0;

    /** insert activity result */
    int inserted = 0;

    /** change activity result */
    int changed = 0;

    /** delete activitiy result */
    int removed = 0;

    /** number of double data sets */
    int doublicate = 0;

    /** number of transfer errors */
    int error = 0;

    /** number of skipped */
    int skipped = 0;

    /**
     * Add some information.
     * @param msg message
     */
    public void addMessage(String msg) {
        // The list is created on the first message, so msg stays null until then. The counters are
        // package-private and are incremented directly by the other sync items, for example
        // skipped.
        if (this.msg == null) {
            this.msg = new ArrayList<String>();
        }
        this.msg.add(msg);
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#toString()
     */
    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        // Counter order is F, I, C, R, S, D, E. For example, found 3 and skipped 1 give
        // "BtDataResult(F:3,I:0,C:0,R:0,S:1,D:0,E:0)". The messages follow, one per line.
        sw.append("BtDataResult(F:" + found + ",I:" + inserted + ",C:" + changed + ",R:" + removed + ",S:" + skipped
                + ",D:" + doublicate + ",E:" + error + ")");

        if (msg != null) {
            sw.append("\n");
            for (CharSequence m : msg) {
                sw.append(m);
                sw.append("\n");
            }
        }

        return sw.toString();
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#getDescription(de.obdelix.sportii.SportyApplication, boolean)
     */
    @Override
    public String getDescription(SportyApplication p, boolean b) {
        // Same counter text as toString, but without the wrapper and the messages.
        return "F:" + found + ",I:" + inserted + ",C:" + changed + ",R:" + removed + ",S:" + skipped
                + ",D:" + doublicate + ",E:" + error;
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#check(de.obdelix.sportii.SportyApplication, de.obdelix.sportii.Property, de.obdelix.sportii.sync.BtDataResult)
     */
    @Override
    public boolean check(SportyApplication context, Property ctx, BtDataResult result) {
        // The result item performs no action itself. check and both execute methods always return
        // true.
        return true;
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#executeFalse(de.obdelix.sportii.SportyApplication, de.obdelix.sportii.Property, de.obdelix.sportii.sync.BtDataResult)
     */
    @Override
    public boolean executeFalse(SportyApplication context, Property ctx, BtDataResult result) {
        return true;
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#executeTrue(de.obdelix.sportii.SportyApplication, de.obdelix.sportii.Property, de.obdelix.sportii.sync.BtDataResult)
     */
    @Override
    public boolean executeTrue(SportyApplication context, Property ctx, BtDataResult result) {
        return true;
    }

}
