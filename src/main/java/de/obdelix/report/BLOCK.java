/*
 * Turns a BLOCK template node into exactly one InstanceBLOCK attached to the given parent
 * instance.
 */
package de.obdelix.report;

import java.util.ArrayList;

public class BLOCK extends MetaReport {
	@Override
	public ArrayList<ReportInstance> getInstances(ReportInstance parent) {
		ArrayList<ReportInstance> list = new ArrayList<ReportInstance>();
		list.add(new InstanceBLOCK(parent,this));
		return list;
	}
}
