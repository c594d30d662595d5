/*
 * Supplies the data that report nodes print: a freshly loaded program, the persons reported on,
 * the current object of each type, and tables imported from files. getChildren returns the objects
 * of a named type below a given object, such as the lessons of a person or the targets of a
 * lesson. getFieldValue turns a named field of such an object into a string. init loads an import
 * table while the report text is being parsed, and findImportedValue later reads that table for
 * person fields that are not handled directly.
 */
package de.obdelix.report;

import android.util.Log;

import de.obdelix.sportii.Group;
import de.obdelix.sportii.History;
import de.obdelix.sportii.HistoryComparatorValue;
import de.obdelix.sportii.Lesson;
import de.obdelix.sportii.Person;
import de.obdelix.sportii.Program;
import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.SportyConstants;
import de.obdelix.sportii.SportyElement;
import de.obdelix.sportii.SubGroup;
import de.obdelix.sportii.Targetting;
import de.obdelix.sportii.Tools;
import de.obdelix.sportii.lite.R;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class ReportHelperInstance  implements ReportHelper, SportyConstants { 

	public Program              mProgram;
	public Property             mPrintProperties;
	public ArrayList<Person>    mPersonList;
	
	private HashMap<String, String>     hierarchyMap = new HashMap<String, String>();
	/**
	 * Holds the current object per type name, e.g. "PERSON"; a later setObject for the same type
	 * replaces it.
	 */
	private HashMap<String, Object>     mObjectMap = new HashMap<String, Object>();
	public HashMap<String, ArrayList<String>> mImportMap= new HashMap<String, ArrayList<String>>();
	
	private SportyApplication mApp;

	public ReportHelperInstance(SportyApplication app) {
		mApp = app;

	}
	public void setProgramAndPersonList(Program p, Person person) {
		ArrayList<Person> lp = new ArrayList<Person>();
		lp.add(person);
		setProgramAndPersonList(p, lp);
	}

	public void setProgramAndPersonList(Program p, ArrayList  personList) {
		// Builds a new Program from the id, name and property string of p and loads its props,
		// languages and reports, so lessons loaded later for a person go into this object.
		mProgram = new Program(p.getId(), p.getName(), p.getProperty().getProperty(), mApp);
		mApp.loadProgramProps(mProgram);
		mApp.loadProgramLanguages(mProgram);
		mApp.loadProgramReports(mProgram);
		mProgram.setTranslationLanguage(mApp.getString(R.string.language_indicator));
		mPersonList = personList;
	}
	
	
	public void addHierarchy(String... types) {
		// Maps each type to the one before it: ("A", "B", "C") stores B -> A and C -> B.
		for (int i = 0; i < types.length  - 1; i++) {
			hierarchyMap.put(types[i + 1], types[i]);
			
		}
	}

	@SuppressWarnings("unchecked")
	public void setObject(String type, Object o) {
		mObjectMap.put(type, o);
		
	}
	
	public Object getObject(String type) {
		
		Object o = mObjectMap.get(type);
		
		return o;
	}
	
	
	@SuppressWarnings("unchecked")
	private void collectChildren(Class c, ArrayList list, ArrayList träger) {
		for (Object child: list) {
			if (child.getClass() == c)
				träger.add(child);
			else if (child instanceof SportyElement) {
				collectChildren(c, ((SportyElement) child).getChildrenList(), träger);
			}
		}
		
	}
	
	
	public class Target {
		public Targetting mTarget;
		public String mKey;
		public String mValue;
		public String mComp;
		
		public Target(Targetting t, String key, String value, int targetType) {
			mTarget = t;
			mKey = key.trim();
			mValue = value.trim();
			mComp = "";
			switch (targetType) {
			case 2:
				mComp = "erf.";
				break;
			case 1:
				mComp = ">=";
				break;
			case 0:
				mComp = "<=";
				break;
			}
		}
		
	}
	
	
	/**
	 * Only targets without ranges are listed, each key paired with the target at the same index.
	 */
	private void collectTarget(Class c, Targetting t, ArrayList träger) {
		if (!t.hasRanges()) {
			ArrayList<String> targets = t.getTargets();
			ArrayList<String> keys = t.getKeys();
			for (int i = 0; i < targets.size(); i++) {
				Target tt = new Target(t, keys.get(i), targets.get(i), t.getTargetType()); 
				träger.add(tt);
			}
		}
	}

	private void collectValueList(Class c, Lesson l, ArrayList träger) {
		Targetting t = l.getTargetting();
		// Requires a Person stored under "PERSON" by setObject, since the points depend on that
		// person and the app's today.
		Person p = (Person) getObject("PERSON");
		for (BigDecimal d: t.getListValues()) {
			int points = t.getPoints(d.doubleValue(), p, SportyApplication.getInstance().getToday(), p.isMale());
			String key = formatValue(d, l.getTargetFormat());
			Target tt = new Target(t, key, "" + points, t.getTargetType()); 
			träger.add(tt);
		}
	}
	
	
	/**
	 * Formats a value as base-60 groups with an optional decimal part, taking from format only the
	 * number of ":" and the digit count after ",". For d = 125.5 and "m:ss,00", the two fraction
	 * digits give ",50", and the one ":" gives 125 % 60 = 5 as ":05" and leaves 125 / 60 = 2, so
	 * the result is "2:05,50".
	 */
	private String formatValue(BigDecimal d, String format) {
		String mag = "";
		String fra = "";
		if (format.contains(",")) {
			String s = ""+d;
			s = s.replace(".", ",");
			// The padding lets up to 24 fraction digits be cut out; digits are truncated, not
			// rounded, so 1.999 with ",0" gives ",9".
			if (s.indexOf(",") < 0)
				s += ",000000000000000000000000";
			else
				s += "000000000000000000000000";
			
			int points = s.indexOf(",");
			int digits = (format.length() - format.indexOf(",")) - 1;
			fra = "," + s.substring(points + 1, points + 1 + digits);
			format = format.substring(0, format.indexOf(","));
			Log.i("BD", "(A): " + fra);
		}
		long parts = d.longValue();
		int p = format.lastIndexOf(":");
		// Each ":" takes one two-digit base-60 unit, and the rest is printed unpadded, so 3725
		// with "h:mm:ss" gives "1:02:05".
		while (p != -1) {
			long m2 = parts % 60;
			if (m2 < 10)
				fra = ":0" + m2 + fra;
			else
				fra = ":" + m2 + fra;
			format = format.substring(0, p);
			p = format.lastIndexOf(":");
			parts = parts / 60;
		}
		mag = parts + fra;
		Log.i("BD", "(B): " + mag);
		return mag;
	}
	
	
	/**
	 * Lessons have three special child types: TARGET and VALUELIST build Target rows from the
	 * lesson's targetting, and HISTORY returns the history entries sorted by the lesson's target
	 * type. Any other type maps to a class searched below o; an unknown type maps to null, which
	 * matches nothing, so the list comes back empty.
	 */
	public ArrayList<Object> getChildren(Object o, String type) {
		ArrayList<Object> träger = new ArrayList<Object>();
		if ((o instanceof Lesson) && ("TARGET".equals(type))) {
			
			Targetting t = ((Lesson) o).getTargetting();
			collectTarget(Target.class, t, träger);
			return träger;
		} else if ((o instanceof Lesson) && ("VALUELIST".equals(type))) {
			collectValueList(Target.class, (Lesson) o, träger);
			return träger;
		} else if ((o instanceof Lesson) && ("HISTORY".equals(type))) {
			ArrayList list = new ArrayList();
			collectChildren(getClassForType(type), ((SportyElement) o).getChildrenList(), list);
			Collections.sort(list, new HistoryComparatorValue(((Lesson) o).getTargetType()));
			return list;
		}

		if (o instanceof SportyElement)
			collectChildren(getClassForType(type), ((SportyElement) o).getChildrenList(), träger);
		// For a person, lessons for the person's age and sex are first loaded into the program
		// copy and the HIDDEN state is set for that person, and then the program is searched.
		if (o instanceof Person) {
			mApp.loadLessons(mProgram, mProgram, ((Person) o).getAge(mProgram.getAgeMode(), mApp.getToday()) , ((Person) o).isMale(),
					0, (Person) o, false, null);

			mProgram.setItemState("HIDDEN", (Person) o);
			collectChildren(getClassForType(type), mProgram.getChildrenList(), träger);
		}
		return träger;

	}
	
	private Class getClassForType(String type) {
		if ("LESSON".equals(type))
			return Lesson.class;
		if ("SUBGROUP".equals(type))
			return SubGroup.class;
		if ("GROUP".equals(type))
			return Group.class;
		if ("PROGRAM".equals(type))
			return Program.class;
		if ("PERSON".equals(type))
			return Person.class;
		if ("HISTORY".equals(type))
			return History.class;
		if ("TARGET".equals(type))
			return Target.class;
		if ("VALUELIST".equals(type))
			return Target.class;
		return null;
	}
	
	/**
	 * Program and lesson properties are checked first, so a lesson property called "name" wins
	 * over the lesson's real name. A null or unknown field gives an empty string.
	 */
	public String getFieldValue(Object o, String fieldName) {
		String dummy = "";
		
		if (fieldName == null)
			return "";
		
		String s = "";

		// For a program, fields are read from the helper's program copy, not from o.
		if (o instanceof Program) {
			dummy = mProgram.getProperty().getStringProperty(fieldName, null);
			if (dummy != null)
				return dummy;
		}

		if (o instanceof Lesson) {
			dummy = ((Lesson) o).getProperties().getStringProperty(fieldName, null);
			if (dummy != null)
				return dummy;
		}
		
		if (o instanceof History) {
			History h = (History) o;
			if ("result".equals(fieldName)) {
				dummy = h.getResult();
				return dummy;
			}
		}
		
		if (o instanceof SportyElement) {
			SportyElement e = (SportyElement) o;
			if ("name".equals(fieldName)) {
				if (e instanceof Lesson)
					dummy = ((Lesson) e).getRealName();
				else
					dummy = e.getName();
				return dummy;
			}
			if ("points".equals(fieldName)) {
				dummy = e.getPoints() + "";
				return dummy;
			}
			if ("best".equals(fieldName)) {
				dummy = mApp.getString(e.getPointsWinner() ? R.string.dia_yes : R.string.dia_no) + "";
				return dummy;
			}
			if ("bestsign".equals(fieldName)) {
				dummy = "" + (e.getPointsWinner() ? "*" :""); 
				return dummy;
			}
			if ("state.hidden".equals(fieldName)) {
				// "state.hidden" becomes the state name "HIDDEN" once its first six characters are
				// dropped.
				dummy = e.is(fieldName.substring(6).toUpperCase()) + "";
				return dummy;
			}
			
		} else if (o instanceof Person) {
			Person p = (Person) o;
			if ("name".equals(fieldName)) {
				dummy = p.getName();
				return dummy;
			}
			if ("birthday".equals(fieldName)) {
				dummy = SportyApplication.dDateOnly4.format(p.getBirthday());
				return dummy;
			}
			// The text after "birthday." is a SimpleDateFormat pattern, so "birthday.yyyy" prints
			// the birth year.
			if (fieldName.startsWith("birthday.")) {
				String sdfFormat = fieldName.substring(9);
				SimpleDateFormat sdf = new SimpleDateFormat(sdfFormat);
				dummy = sdf.format(p.getBirthday());
				return dummy;
			}
			if ("age".equals(fieldName)) {
				dummy = p.getAge(mProgram.getAgeMode(), mApp.getToday()) + "";
				return dummy;
			}
			if ("sex".equals(fieldName)) {
				dummy = mApp.getString(p.isMale() ? R.string.male : R.string.female);
				return dummy;
			}
			if ("dsas".equals(fieldName)) {
				dummy = new Property(p.getProperties()).getStringProperty("dsas", "");
				return dummy;
			}
			if ("schnw".equals(fieldName)) {
				dummy = new Property(p.getProperties()).getStringProperty("schnw", "");
				if ("0".equals(dummy))
					return "";
				return dummy;
			}
			// Gives "!!!" unless "schnw" is an integer no lower than the year of the app's today;
			// an empty or non-numeric value stays marked.
			if ("schnwinvalid".equals(fieldName)) {
				String schnw = new Property(p.getProperties()).getStringProperty("schnw", "");
				String invalid = "!!!";
				try { 
					Integer mySchnw = Integer.valueOf(schnw);
					Calendar now = Calendar.getInstance();
					now.setTimeInMillis(SportyApplication.getInstance().getToday().getTime());
					if (mySchnw >= now.get(Calendar.YEAR))
						invalid = "";
				} catch (Throwable t) {
					// no valid year: stays marked as invalid
				}
				return invalid;
			}
			if ("grp".equals(fieldName)) {
				dummy = new Property(p.getProperties()).getStringProperty("grp", "");
				return dummy;
			}
			if ("spr".equals(fieldName)) {
				dummy = new Property(p.getProperties()).getStringProperty("spr", "");
				return dummy;
			}
			if ("eds".equals(fieldName)) {
				dummy = new Property(p.getProperties()).getStringProperty("eds", "");
				return dummy;
			}
			if ("bk".equals(fieldName)) {
				dummy = new Property(p.getProperties()).getStringProperty("bk", "");
				return dummy;
			}

			// Any other person field is looked up in the imported PERSON table, in the row whose
			// "eds" column equals the person's "eds" property.
			String epd = new Property(p.getProperties()).getStringProperty("eds", "");
				
			s = findImportedValue("PERSON", "eds", epd, fieldName);

		} else if (o instanceof Target) {
			Target t = (Target) o;
			if ("key".equals(fieldName))
				return t.mKey;
			if ("value".equals(fieldName))
				return t.mValue;
			if ("comp".equals(fieldName))
				return t.mComp;
		
		} else if (o instanceof ReportInstance.System) {
			if ("apptoday".equals(fieldName)) {
				dummy = SportyApplication.dDateOnly4.format(mApp.getToday());
				return dummy;
			}
			if ("today".equals(fieldName)) {
				dummy = SportyApplication.dDateOnly4.format(new Date());
				return dummy;
			}
			if (fieldName.startsWith("apptoday.")) {
				String sdfFormat = fieldName.substring(9);
				SimpleDateFormat sdf = new SimpleDateFormat(sdfFormat);
				dummy = sdf.format(mApp.getToday());
				return dummy;
			}
			if (fieldName.startsWith("today.")) {
				String sdfFormat = fieldName.substring(6);
				SimpleDateFormat sdf = new SimpleDateFormat(sdfFormat);
				dummy = sdf.format(new Date());
				return dummy;
			}
			if ("club".equals(fieldName)) {
				dummy = SportyApplication.getInstance().globalProperty.getStringProperty("prop7.v." + mProgram.getProperty().getStringProperty("key", ""), "");
				return dummy;
			}

		}
		return (s != null)?s:"";
	}

	/**
	 * Looks up column2 in the imported lines of the given type, in the row whose column1 equals value.
	 * The first imported line holds the column names.
	 */
	private String findImportedValue(String type, String column1, String value, String column2) {
		ArrayList<String> imports = mImportMap.get(type);
		
		// Gives null for a type never imported or an empty table, but "" for a missing column or
		// an unmatched row; getFieldValue prints both as empty.
		if (imports == null)
			return null;

		int ix1 = -1;
		int ix2 = -1;
		Iterator<String> importIt = imports.iterator();
		if (importIt.hasNext()) {
			String importLine = importIt.next();
			String[] header = importLine.split(";");
			for (int i = 0; i < header.length; i++) {
				if ((ix1 != -1) && (ix2 != -1))
					break;
				if (header[i].equals(column1))
					ix1 = i;
				if (header[i].equals(column2))
					ix2 = i;
			}
		} else
			return null;
		
		if ((ix1 == -1) || (ix2 == -1))
			return "";
		while (importIt.hasNext()) {
			String importLine = importIt.next();
			// The -1 limit keeps trailing empty fields, and a row too short for column2 gives "".
			// With header "eds;club" and row "123;TV", value "123" and column2 "club" give "TV".
			String[] parts = importLine.split(";", -1);
			if ((parts.length > ix1) && parts[ix1].equals(value)) {
				return (parts.length > ix2) ? parts[ix2] : "";
			}
			
		}
		return "";
	}
	

	/**
	 * Acts only on init=import, ignoring case, and only when both type and file are given. It
	 * reads the named file from the "Sport-Ii" folder and stores its lines under the type,
	 * replacing any earlier import of that type.
	 */
	public void init(INIT init) {
		Property p = init.getProperty();
		if ("import".equalsIgnoreCase(p.getStringProperty("init", null))) {
			String type = p.getStringProperty("type", null);
			String filename = p.getStringProperty("file", null);
			if ((filename == null) || (type == null))
				return;
			File f = Tools.getInstance().getFile("Sport-Ii", filename);
			ArrayList<String> importList = Tools.getInstance().readLines(f);
			mImportMap.put(type, importList);
		}
	}
	
	
}
