/*
 * Named grouping node with no data of its own. Its check stores the name under "groupname" in the
 * shared Property before the children run, and both execute branches return true without doing any
 * work, so execute() on a group always reports success.
 */
package de.obdelix.sportii.sync;

import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;

public class BtDataGroup extends BtData
{
	private static final long serialVersionUID = 7349418205772360520L;
	private String mName = null;

	public BtDataGroup(String name)
	{
		mName = name;
	}

	@Override
	public boolean check(SportyApplication app, Property property, BtDataResult result)
	{
		property.setStringProperty("groupname", mName);
		return true;
	}

	@Override
	public boolean executeFalse(SportyApplication app, Property property, BtDataResult result)
	{	
		return true;
	}

	@Override
	public boolean executeTrue(SportyApplication app, Property property, BtDataResult result)
	{	
		return true;
	}

	@Override
	public String toString()
	{
		return toString("BtDataGroup(" + mName + ")");
	}

	@Override
	public String getDescription(SportyApplication app, boolean asTarget)
	{
		return "Group(" + mName + ")";
	}
}
