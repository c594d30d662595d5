/*
 * Reads a report definition as text lines, either from a file in the public "Sport-Ii" folder or
 * from the program's private ".report" file, and parses it into a tree of MetaReport nodes under
 * one root. Each line's leading dots set its depth, and the keyword at its start names the class
 * created for it by reflection; lines whose class is an INIT configure the helper instead of
 * adding a node. buildReport() then turns the tree into a laid-out ReportInstance, after which
 * getTotalPages and drawPage render it into a PdfDocument.
 */
package de.obdelix.report;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;

import de.obdelix.sportii.Person;
import de.obdelix.sportii.Program;
import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;

public class Report {
	private ReportHelperInstance mReportHelper;
	private String mFormat;
	private MetaReport metaReport;
	private RectF    mFrame;
	private ReportInstance reportInstance;

	public Report(Context context, Program program, String reportname) {
		mReportHelper = new ReportHelperInstance(SportyApplication.getInstance());
		ArrayList<String> reportLines = new ArrayList<String>();
		try {
			File path = Environment.getExternalStoragePublicDirectory("Sport-Ii");
			path.mkdirs();
			// A file with the report's name in that folder takes precedence over the copy stored
			// with the program, and its lines are used exactly as read, header line included.
			File overload = new File(path + "/" + reportname);
			if (overload.exists()) {
				FileInputStream fis = null;
				Scanner scanner = null;
				fis = new FileInputStream (overload);
				scanner = new Scanner(fis, "UTF-8");
				while (scanner.hasNextLine()) {
					reportLines.add(scanner.nextLine());
				}
				fis.close();
			} else {
				reportLines = getReport(context, program, reportname);
				if ( reportLines.size() > 0 ) {	
					// The stored text begins with the report's "@@" header; its properties become
					// the helper's print properties, and the line is removed so that it does not
					// become a node.
					String prop = reportLines.get(0);
					if (prop.startsWith("@@")) {
						prop = prop.substring(2);
						mReportHelper.mPrintProperties = new Property(prop);
						reportLines.remove(0);
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		createReport(reportLines);

	}

	public Report(ArrayList<String> reportLines) {
		createReport(reportLines);
	}
	
	public void createReport(ArrayList<String> reportLines) {
		metaReport = new MetaReport(this);
			
		// The root has no line of its own; every level-0 line is added as its child.
		metaReport.addProperty("START=true");
		metaReport.mReport = this;
		
		buildReport(reportLines,0,0,new MetaReport[0]);
		
		String testString = metaReport.toString();
		System.out.println(testString);
	}
	
	/**
	 * Parses lines from index i at the given depth and returns the index of the first line that
	 * belongs to a shallower level, or the list size. Two leading dots make one level: for "PAGE",
	 * "..TEXT=a", "PAGE", the first PAGE goes under the root, and TEXT (level 1) is parsed by a
	 * recursive call and added to stack[0]. The second PAGE makes that call return 2, which the
	 * outer loop then handles without advancing.
	 */
	private int buildReport(ArrayList<String> reportLines, int i, int level, MetaReport[] stack ) {
		while ( i < reportLines.size()) {
			String s = reportLines.get(i);
			if (s.trim().length() > 0) {
				int charCnt = 0;
				while (s.charAt(charCnt) == '.')
					charCnt++;
				if (charCnt > 0)
					s = s.substring(charCnt);
				
				int newLevel =  charCnt / 2;
				s = s.trim();
				
				if (newLevel < level)
					return i;
				else if (newLevel == level) {
					
					// The keyword is the text before the first "=", so "text=Hi" selects class
					// TEXT in this package; the whole line becomes the node's property.
					String keyword = s.indexOf("=") < 0 ? s : s.substring(0, s.indexOf("="));
					String clazzString = "de.obdelix.report." + keyword.toUpperCase();
					try {
												
						Class<? extends MetaReport> clazz;
						clazz = (Class<? extends MetaReport>) Class.forName(clazzString);
						
						MetaReport mr = (MetaReport) clazz.newInstance();
						 
						mr.addProperty(s);
						mr.mReport = this;
												
						// stack[k] holds the latest node at depth k, so each node is attached to
						// the last node one level up; the array grows when a deeper level is first
						// reached.
						if (stack.length < level + 1) {
							MetaReport[] ms = new MetaReport[level + 1];
							System.arraycopy(stack, 0, ms, 0, stack.length);
							stack = ms;
						}
						stack[newLevel] = mr;

						if (newLevel == 0) {
							metaReport.addChild(mr);
						} else {
							stack[newLevel -1].addChild(mr);
						}
						
					} catch (Throwable t) {
						// A class that exists but is not a MetaReport fails the cast and is
						// retried as an INIT, which adds no node; if that also fails, the line is
						// skipped.
						try {
							Class<? extends INIT> clazz2;
							
							clazz2 = (Class<? extends INIT>) Class.forName(clazzString);
							INIT i2 = (INIT) clazz2.newInstance();
							i2.addProperty(s);
							mReportHelper.init(i2);
							
						} catch (Throwable t2) {
							t2.printStackTrace();
						}
					}
				}
				else {
					// the returned line belongs to this level again and is handled in the next pass
					i = buildReport(reportLines, i,  level + 1, stack);
					continue;
				}
			}
			
			i++;
		}
		return i;
	}
	
	/**
	 * Needs the tree parsed first: the tree generates into a fresh ReportInstance, which is laid
	 * out from the origin before match-parent sizes are resolved.
	 */
	public void buildReport() {
		try {
			MetaReport mMetaProject = new MetaReport(this);
			mMetaProject.addProperty("");

			reportInstance = new ReportInstance(null, mMetaProject);

			reportInstance.setBgPaint(new Paint());
			reportInstance.setTextPaint(new Paint());

			metaReport.generateReport(reportInstance);

			mFrame = reportInstance.doLayout(0, 0);

			reportInstance.calculateMatchParent();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		String testReport = reportInstance.toString();
		System.out.println(testReport);
	}

	/**
	 * After counting, the page number is reset to 0 through a one-element array, which lets the
	 * callee change the value in place.
	 */
	public int getTotalPages() {
		if (reportInstance == null)
			return 0;
		int pageCount = reportInstance.getTotalPages();
		int[] pageNo = new int[] { 0 };
	    reportInstance.setPageNo(pageNo);
	
		return pageCount;
	}

	public boolean drawPage(int pageNo,  PdfDocument.Page page) {
		try {
			reportInstance.drawPage(pageNo, page.getCanvas(), "R");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Always returns false; drawing errors are only printed.
		return false;
	}
	
	public void addReporthelper(Program p, Person person) {
		mReportHelper.addHierarchy("PERSON", "GROUP", "SUBGROUP", "LESSON", "HISTORY");
		mReportHelper.addHierarchy("LESSON", "TARGET");
		mReportHelper.setProgramAndPersonList(p, person);	
	}

	public void addReporthelper(Program p, ArrayList<Person> personList) {
		mReportHelper.addHierarchy("PERSON", "GROUP", "SUBGROUP", "LESSON", "HISTORY");
		mReportHelper.addHierarchy("LESSON", "TARGET");
		mReportHelper.setProgramAndPersonList(p, personList);	
	}

	/**
	 * Each "@@" header's comma-separated "type" list maps every type to a list of report names,
	 * and the name itself maps to a one-element list holding the header text. A header named
	 * "Card" with type "1,2" adds "Card" to the lists of "1" and "2" and stores "Card" ->
	 * [header]. A missing name counts as "???", and on an error the entries found so far are
	 * returned.
	 */
	public static Hashtable<String, ArrayList<String>> getReports(Program p) {
		Hashtable<String, ArrayList<String>> overview= new Hashtable<String, ArrayList<String>>();
		
		try {
			FileInputStream fis = SportyApplication.getInstance().openFileInput(p.getProperty().getStringProperty("key", "") + ".report");
			
			Scanner scanner = new Scanner(fis, "UTF-8");
			while (scanner.hasNextLine()) {
				String report = scanner.nextLine();
				if (report.startsWith("@@")) {
					Property reportHeader = new Property(report.substring(2));
					String typesString = reportHeader.getStringProperty("type", null);
					if (typesString != null) {
						String[] types = typesString.split(",");
						for (int i = 0; i < types.length; i++) {
							String typenr = types[i];
							ArrayList<String> list = overview.get(typenr);
							if (list == null) {
								list = new ArrayList<String>();
								overview.put(typenr, list);
							}
							list.add(reportHeader.getStringProperty("name", "???"));
							
							ArrayList<String> s2 = new ArrayList<String>();
							s2.add(report.substring(2));
							overview.put(reportHeader.getStringProperty("name", "???"), s2);
						}
					}
				}
			}
			fis.close();		
		} catch (Throwable t) {
			t.printStackTrace();
		}		
		
		return overview;
	}

	/**
	 * Returns the first report whose header name equals reportname: its "@@" line plus all
	 * following lines up to the next header or the end of the file. The list is empty when no
	 * header matches or reading fails.
	 */
	public static ArrayList<String> getReport(Context context, Program p, String reportname) {
		ArrayList<String> reportLines = new ArrayList<String>();
		try {
			FileInputStream fis = context.openFileInput(p.getProperty().getStringProperty("key", "") + ".report");
			
			Scanner scanner = new Scanner(fis, "UTF-8");
			while (scanner.hasNextLine()) {
				String report = scanner.nextLine();
				if (report.startsWith("@@")) {
					Property reportHeader = new Property(report.substring(2));
					if (reportHeader.getStringProperty("name", "???").equals(reportname)) {
						reportLines.add(report);
						if (!scanner.hasNextLine()) {
							fis.close();
							return reportLines;
						}
						String s = scanner.nextLine();
						while (!s.startsWith("@@")) {
							reportLines.add(s);
							if (scanner.hasNextLine())
								s = scanner.nextLine();
							else {
								fis.close();		
								return reportLines;
							}
						}
						fis.close();		
						return reportLines;
					}
				}
			}
			fis.close();		
		} catch (Throwable t) {
			t.printStackTrace();
		}		
		
		return reportLines;
	}

	public String getmFormat() {
		return mFormat;
	}

	public void setmFormat(String mFormat) {
		this.mFormat = mFormat;
	}

	public MetaReport getMetaReport() {
		return metaReport;
	}

	public void setMetaReport(MetaReport metaReport) {
		this.metaReport = metaReport;
	}

	public ReportInstance getReportInstance() {
		return reportInstance;
	}

	public void setReportInstance(ReportInstance reportInstance) {
		this.reportInstance = reportInstance;
	}

	public ReportHelperInstance getmReportHelper() {
		return mReportHelper;
	}

	public void setmReportHelper(ReportHelperInstance mReportHelper) {
		this.mReportHelper = mReportHelper;
	}
	
}
