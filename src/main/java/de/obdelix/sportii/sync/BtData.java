/*
 * Abstract node in a tree of sync records that is run depth-first. execute() calls check() and
 * then executeTrue() or executeFalse() on the node, and after that runs each child in insertion
 * order. The same Property and BtDataResult are handed down the whole tree, so any value a node
 * stores in the Property during check or execute is visible to the children that run after it. A
 * node reports success if it or any child succeeded.
 */
package de.obdelix.sportii.sync;

import android.os.Handler;

import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;

public abstract class BtData implements Serializable, BluetoothConstants
{
	private static final long serialVersionUID = 4839639472015245090L;
	/**
	 * Created lazily on first add or getChildren; null means no children, and execute, toString
	 * and the collector skip a null list.
	 */
	private ArrayList<BtData> children = null;

	public BtData add(BtData child)
	{
		if (children == null)
			children = new ArrayList<BtData>(1);
		children.add(child);
		return this;
	}

	/**
	 * Returns the live list itself rather than a copy, so callers that add to it change this
	 * node's children.
	 */
	protected ArrayList<BtData> getChildren()
	{
		if (children == null)
			children = new ArrayList<BtData>(1);
		return children;
	}

	public abstract boolean check(SportyApplication app, Property property, BtDataResult result);

	public abstract boolean executeFalse(SportyApplication app, Property property, BtDataResult result);

	public abstract boolean executeTrue(SportyApplication app, Property property, BtDataResult result);

	public abstract String getDescription(SportyApplication app, boolean asTarget);

	public boolean execute(Handler taskHandler, SportyApplication app, Property property, BtDataResult result)
	{
		boolean successful;
		String logTag = getClass().getName();
		logTag = logTag.substring(logTag.lastIndexOf("."));
		if (check(app, property, result))
			successful = executeTrue(app, property, result);
		else
			successful = executeFalse(app, property, result);
		if (children != null)
		{
			for (BtData child : children)
				successful |= child.execute(taskHandler, app, property, result);
		}
		return successful;
	}

	/**
	 * Writes the prefix line and then each child's toString(); the subclasses shown override
	 * toString() to call this method again, so the text lists the whole subtree without
	 * indentation.
	 */
	public String toString(String prefix)
	{
		StringWriter writer = new StringWriter();
		writer.append(prefix).append("\n");
		if (children != null)
		{
			for (BtData child : children)
				writer.append(child.toString());
		}
		return writer.toString();
	}

	public ArrayList<BtData> collectBtDataActivities()
	{
		ArrayList<BtData> list = new ArrayList<BtData>();
		collectBtDataActivities(list);
		return list;
	}

	private void collectBtDataActivities(ArrayList<BtData> list)
	{
		// Exact class comparison, so instances of a subclass of BtDataActivity are not collected,
		// but their children are still searched.
		if (this.getClass() == BtDataActivity.class)
			list.add(this);
		if (children != null)
		{
			for (BtData child : children)
				child.collectBtDataActivities(list);
		}
	}
}
