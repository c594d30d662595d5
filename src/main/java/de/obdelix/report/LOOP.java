/*
 * Expands a LOOP template node into one InstanceLOOP per child object of the parent's data, all
 * hung under a fresh InstanceLOOPHELPER. The "excluded" property is first parsed into field-value
 * matches and index ranges, and any child matching either is skipped. Each kept child is published
 * to the report helper under the loop name and wrapped in an InstanceLOOP chained to the
 * previously kept one.
 */
package de.obdelix.report;

import de.obdelix.sportii.SportyApplication;

import java.util.ArrayList;
import java.util.Hashtable;

public class LOOP extends MetaReport {

	Hashtable<String,ArrayList<String>> mExcluded;
	ArrayList<int[]> mRanges;

	@Override
	public ArrayList<ReportInstance> getInstances(ReportInstance parent) {
		ArrayList<ReportInstance> list = new ArrayList<ReportInstance>();
		InstanceLOOPHELPER rhi = new InstanceLOOPHELPER(parent,this);
		// The list returned holds the InstanceLOOPs, not the helper, so child templates are
		// generated under each iteration while the helper only acts as their parent.
		list.add(rhi); //parent is LOOPHELPER !!!
		return createLOOPs(rhi);
	}

	private ArrayList<ReportInstance> createLOOPs(ReportInstance parent) {
		mExcluded = new Hashtable<String,ArrayList<String>>();
		mRanges = new ArrayList<int[]>();
		if (property.hasKey("excluded")) {
			String excl = property.getStringProperty("excluded",null);
			// Entries are separated by "!!": "RANGE(0-1,4-5)" adds inclusive index ranges, and
			// "f('x',g)" lists values for field f.
			String[] elem = excl.split("!!");
			for(int i=0;i<elem.length;i++) {
				String ee = elem[i];
				if (ee.startsWith("RANGE(")) {
					String ex = ee.substring(6,ee.indexOf(")"));
					String m[] = ex.split(",");
					for(int j=0;j<m.length;j++) {
						int r[] = new int[2];
						ex = m[j];
						int i4 = ex.indexOf("-");
						r[0] = Integer.valueOf(ex.substring(0,i4));
						r[1] = Integer.valueOf(ex.substring(i4+1));
						mRanges.add(r);
					}
				} else {
					String s = ee.substring(0,ee.indexOf("("));
					String fields[] = ee.substring(ee.indexOf("(")+1,ee.length()-1).split(",");
					ArrayList<String> key = new ArrayList<String>();
					for(int j=0;j<fields.length;j++) {
						String k = fields[j];
						// Quoted items are literals; a bare name looks up name+".v" in the print
						// properties (default "T"), which a global name+".v."+program key
						// overrides, and "T" maps to "true" and anything else to "???".
						if (k.startsWith("'")) {
							// Konstantes Literal
							key.add(k.substring(1,k.length()-1));
						} else {
							String fieldName = k + ".v";
							String stringProperty = mReport.getmReportHelper().mPrintProperties.getStringProperty(fieldName,"T");
							String subProgram = SportyApplication.getInstance().selectedProgram().getProperty().getStringProperty("key", "");
							stringProperty = SportyApplication.globalProperty.getStringProperty(fieldName + "." + subProgram, stringProperty);
							if (stringProperty.equals("T")) {
								key.add("true");
							} else {
								key.add("???");
							}
						}
					}
					mExcluded.put(s,key);
				}
			}
		}

		ArrayList<ReportInstance> result = new ArrayList<ReportInstance>();
		String id = property.getStringProperty("loop",null);
		String level = property.getStringProperty("level",null);
		InstanceLOOP last = null;
		ArrayList childObjects = mReport.getmReportHelper().getChildren(parent.getObject(), id);
		int count = 0;
		for(Object o : childObjects){
			boolean ok = false;
			for(String k: mExcluded.keySet()){
				Object val = mReport.getmReportHelper().getFieldValue(o,k);
				for(String e: mExcluded.get(k)){
					// Matching uses String.equals, so a field value that is not a String never
					// matches.
					ok |= e.equals(val);
				}
			}
			for(int[] i: mRanges){
				// count includes skipped children, so RANGE(2-3) skips the third and fourth child
				// objects.
				ok |= i[0] <= count && count <= i[1];
			}
			if (!ok){
				// The helper's object under the loop name is set before the iteration is built.
				mReport.getmReportHelper().setObject(id,o);
				// The first kept iteration gets a null predecessor and so keeps its own offset.
				last = new InstanceLOOP(parent,this,last);
				last.setObject(o);
				result.add(last);
			} else {
				System.out.println("IGNORED: "+o);
			}
			count++;
		}
		return result;
	}
}
