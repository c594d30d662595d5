/*
 * Meta report node that yields exactly one InstanceTEXT under the given parent per request.
 */
package de.obdelix.report;

import java.util.ArrayList;

public class TEXT extends MetaReport {

	public TEXT() {
		
	}
	@Override
	public ArrayList<ReportInstance> getInstances(ReportInstance parent) {
		ArrayList<ReportInstance> result = new ArrayList<ReportInstance>();
		result.add(new InstanceTEXT(parent, this));
		return result;
	}

}
