/*
 * Forms a node of the report template tree, holding a parsed Property and its child templates.
 * generateReport asks getInstances for instances under a parent and recursively generates every
 * child template under each of them. The default getInstances makes one instance per person in the
 * report helper's person list, publishing each person under "PERSON" first.
 */
package de.obdelix.report;

import de.obdelix.sportii.Person;
import de.obdelix.sportii.Property;

import java.io.StringWriter;
import java.util.ArrayList;

public class MetaReport extends ReportObject {

	Property property;
	private ArrayList<MetaReport> children = new ArrayList<MetaReport>();
	public Report mReport = null;


	public MetaReport(){
	}

	public MetaReport(Report report){
		this.mReport = report;
	}

	public void addProperty(String p) {
		this.property = new Property(p);
	}

	public void addChild(MetaReport metaReport) {
		children.add(metaReport);
	}

	@Override
	public String toString() {
		StringWriter parent = new StringWriter();
		this.toString(parent,0);
		return parent.toString();
	}

	public void toString(StringWriter w, int level) {
		// Indentation is two spaces per level from a 38-space string, so a level above 19 throws.
		w.append("                                      ".substring(0,level*2));
		w.append(property.getProperty());
		w.append("\n");
		for(MetaReport mr : children){
			mr.toString(w, level+1);
		}
	}

	/**
	 * Returns null when getInstances yields nothing.
	 */
	public ReportInstance generateReport(ReportInstance parent) {
		ReportInstance child = null;
		for(ReportInstance i : getInstances(parent)) {
			child = i;
			// Children are generated once per instance, so with three persons each child template
			// is expanded three times.
			for(MetaReport r :children){
				r.generateReport(i);
			}
		}
		// child will be the last instance, in the case of multiple instances
		return child;
	}

	public ArrayList<ReportInstance> getInstances(ReportInstance parent) {
		ArrayList<ReportInstance> list = new ArrayList<ReportInstance>();
		for(Person p:mReport.getmReportHelper().mPersonList){
			// The person is published before its instance is created.
			mReport.getmReportHelper().setObject("PERSON",p);
			ReportInstance child = new ReportInstance(parent,this);
			child.setObject(p);
			list.add(child);
		}
		return list;
	}

}
