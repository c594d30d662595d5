/*
 * Creates one InstancePAGE per call, bound to the parent's person; a null parent fails the
 * instanceof check and yields a page without a person.
 */
package de.obdelix.report;

import de.obdelix.sportii.Person;

import java.util.ArrayList;

public class PAGE extends MetaReport {

	@Override
	public ArrayList<ReportInstance> getInstances(ReportInstance parent) {
		ArrayList<ReportInstance> list = new ArrayList<ReportInstance>();
		Person p = null;
		if (parent instanceof ReportInstance) p = parent.getmPerson();
		list.add(new InstancePAGE(parent,this,p));
		return list;
	}

}
