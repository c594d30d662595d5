package de.obdelix.sportii.sync;

import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;

/** 
 * Data for a subgroup.
 */
public class BtDataSubgroup extends BtData {
    /**
     * Global class ID.
     */
    private static final long serialVersionUID = -6829364226626179418L;
    
    /** name of subgroup */
    private String mName;
    
    /**
     * Create subgroup.
     * @param name subgroup name
     */
    public BtDataSubgroup(String name) {
        mName = name;
    }
    
    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#check(de.obdelix.sportii.SportyApplication, de.obdelix.sportii.Property, de.obdelix.sportii.sync.BtDataResult)
     */
    @Override
    public boolean check(SportyApplication context, Property ctx, BtDataResult result) {
        // Records the name in the shared context under "subgroupname". Both execute methods do
        // nothing, so this is the only effect.
        ctx.setStringProperty("subgroupname", mName);
        return (true);
    }
    
    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#toString()
     */
    @Override
    public String toString() {
        return toString("BtDataSubgroup(" + mName + ")");
    }
    
    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#getDescription(de.obdelix.sportii.SportyApplication, boolean)
     */
    @Override
    public String getDescription(SportyApplication p, boolean remote) {
        // The description wraps the name, e.g. "Subgroup(A)", while toString passes
        // "BtDataSubgroup(...)" to the base class.
        return "Subgroup(" + mName + ")";
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#executeFalse(de.obdelix.sportii.SportyApplication, de.obdelix.sportii.Property, de.obdelix.sportii.sync.BtDataResult)
     */
    @Override
    public boolean executeFalse(SportyApplication context, Property ctx, BtDataResult result) {
        return (true);
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#executeTrue(de.obdelix.sportii.SportyApplication, de.obdelix.sportii.Property, de.obdelix.sportii.sync.BtDataResult)
     */
    @Override
    public boolean executeTrue(SportyApplication context, Property ctx, BtDataResult result) {
        return (true);
    }

}
