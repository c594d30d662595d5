/*
 * Turns a LOOPHELPER node into a single InstanceLOOPHELPER under the parent, without creating any
 * loop iterations itself.
 */
package de.obdelix.report;

import java.util.ArrayList;

public class LOOPHELPER extends MetaReport {

	@Override
	public ArrayList<ReportInstance> getInstances(ReportInstance parent) {
		ArrayList<ReportInstance> list = new ArrayList<ReportInstance>();
		list.add(new InstanceLOOPHELPER(parent,this));
		return list;
	}
}
