/*
 * Carries three integer sync parameters as one item in the sync data stream and publishes them to
 * the application. executeTrue stores this object in context.syncSettings, executeFalse sets that
 * field to null, and check always answers true without touching the database. The two string
 * methods print the same three values.
 */
package de.obdelix.sportii.sync;

import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;

/** 
 * All settings for the targets/sources.
 */
public class BtSettings extends BtData {
    /**
     * Global class ID.
     */
    private static final long serialVersionUID = 9142841172267193059L;

    /** parameter sync results */
    public int syncResults = 0;

    /** parameter sync directions */
    public int direction = 0;

    /** parameter sync data */
    public int syncData = 0;

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#executeTrue(de.obdelix.sportii.SportyApplication, de.obdelix.sportii.Property, de.obdelix.sportii.sync.BtDataResult)
     */
    @Override
    public boolean executeTrue(SportyApplication context, Property ctx, BtDataResult result) {
        // The object itself is stored, not a copy, so later changes to its public fields show
        // through context.syncSettings.
        context.syncSettings = this;
        return (true);
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#executeFalse(de.obdelix.sportii.SportyApplication, de.obdelix.sportii.Property, de.obdelix.sportii.sync.BtDataResult)
     */
    @Override
    public boolean executeFalse(SportyApplication context, Property ctx, BtDataResult result) {
        // Clearing the shared field means settings from an earlier executeTrue no longer stay in
        // effect.
        context.syncSettings = null;
        return (true);
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#toString()
     */
    @Override
    public String toString() {
        // With syncResults 1, syncData 2 and direction 0 this yields
        // "results:1;data2;direction:0".
        return new StringBuilder().append("results:").append(syncResults)
                .append(";data").append(syncData).append(";direction:").append(direction)
                .toString();
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#getDescription(de.obdelix.sportii.SportyApplication, boolean)
     */
    @Override
    public String getDescription(SportyApplication p, boolean remote) {
        // The same values yield "results:1;data:2;direction:0".
        return new StringBuilder().append("results:").append(syncResults)
                .append(";data:").append(syncData).append(";direction:").append(direction)
                .toString();
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#check(de.obdelix.sportii.SportyApplication, de.obdelix.sportii.Property, de.obdelix.sportii.sync.BtDataResult)
     */
    @Override
    public boolean check(SportyApplication context, Property ctx, BtDataResult result) {
        // Settings need no lookup, so this check always passes.
        return true;
    }
}
