/*
 * Models one exercise as a node in a tree of SportyElements: its parent is a subgroup, its
 * grandparent a group, and its children are History entries. The constructor turns a raw name, a
 * target string and a property string into a display name, a unit and a Targetting object, which
 * later computes points and target texts. calculateBest marks the best History entry, and
 * collectStatusInfo reads that mark back. Display methods render HTML into a StringWriter or into
 * TextContainer lines, then recurse into the children. Targets whose translated text starts with
 * "!" are dynamic: getTargetValue computes them per person and caches them in targetValues.
 */
package de.obdelix.sportii;

import de.obdelix.sportii.lite.R;
import de.obdelix.sportii.sync.BtDataLesson;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class Lesson extends SportyElement {

	/**
	 * Codes returned by getTimeUnitCode.
	 */
	public static final int UNIT_NONE = 0;
	public static final int UNIT_SEC = 1;
	public static final int UNIT_MIN = 2;
	public static final int UNIT_HRS = 3;

	/**
	 * Matched by findLesson and by setItemState(String, ArrayList); the inherited name field holds
	 * the same number as text.
	 */
	private int id;
	/**
	 * Display name built by the constructor, with any extension or unit added in square brackets.
	 */
	private String lesson;
	/**
	 * Picks the sort order in calculateBest and the symbol in getTargetTypeDescription (0 gives
	 * "<=", 1 gives ">=", 2 and 3 give short texts).
	 */
	private int targetType;
	private int repetitions;


	private int ageMin;
	private int ageMax;
	/**
	 * Shown as "S:" in collectNames when age groups are requested.
	 */
	private int male;
	private Property properties;

	private Targetting targetting;
	
	
	/**
	 * Set only when the translated target starts with "!", and targetValues is created together
	 * with it; getTargetValue tests this field for null to choose between a static and a dynamic
	 * target.
	 */
	private String targetFormat;
	/**
	 * Cache of computed dynamic targets, keyed by the print flag joined with four print property
	 * values.
	 */
	private Hashtable < String, String > targetValues;

	/**
	 * The "initvalue" property if present; otherwise the Targetting text as it stood at
	 * construction.
	 */
	private String initTargetValue;
	
	public Targetting getTargetting() {
		return targetting;
	}

	public Lesson(int id, String name, String target, int targetType, int repetitions, int minAge, int maxAge, int male, String props, Property global, Program application) {
		super();

		realName = name;

		String extension = "";
		// The inherited name becomes the id as text, while realName keeps the given name;
		// createSyncData uses realName.
		this.name = "" + id;

		this.id = id;

		// z.B.: Turnen, ohne Boden (1 Gerät)
		int p = target.indexOf("(");
		// Example: "Turnen, ohne Boden (1 Gerät)" yields extension "1 Gerät" and target "Turnen,
		// ohne Boden".
		if(p >= 0) {
			extension = target.substring(p + 1, target.indexOf(")", p + 1));
			target = target.substring(0, p).trim(); 
		}

		// The translated extension goes into the display name, not the target.
		if(extension.length() > 0) {
			lesson = name + " [" + application.getTranslation(extension) + "]";
		}
		else {
			lesson = name;
		}
		
		// Any parentheses in the name become brackets, so "Lauf (kurz)" shows as "Lauf [kurz]",
		// and the unit check below then sees a bracket.
		lesson = lesson.replace('(', '[');
		lesson = lesson.replace(')', ']');

		this.targetType = targetType;
		this.repetitions = repetitions;
		this.ageMin = minAge;
		this.ageMax = maxAge;
		this.male = male;

		properties = new Property(props);
		
		// Replace [unit]
		if(!lesson.contains("[")) {		
			// A unit is added only when the name has no bracket yet, so a name with an extension
			// or a bracketed part gets no unit.
			String unit = properties.getStringProperty("unit", null);
			if(unit != null) {
				unit = application.getTranslation(unit);
				lesson += " [" + unit + "]";
			}
		}
		
		// "addtarget" is joined to the target before translation, so the translation sees the
		// combined string.
		String add_target = properties.getStringProperty("addtarget", null);
		if(add_target != null) {
			target += " " + add_target;
		}

		// zur Anzeige optional übersetzen
		target = application.getTranslation(target);
		
		// A leading "!" marks a dynamic target; the rest of the text is the format used by
		// Targetting.formatValue.
		if(target.startsWith("!")) {
			// dynamisches Ziel
			targetFormat = target.substring(1);
			targetValues = new Hashtable < String, String >();
		}
		
		// Targetting receives the full translated target, including any leading "!".
		targetting = new Targetting(target, properties, this.targetType, global, application);
		
		
		initTargetValue = properties.getStringProperty("initvalue", new String(targetting.toString()));
		
	}


	
	public String getTargetFormat() {
		return targetFormat;
	}
	
	public String getInitTargetValue() {
		return initTargetValue;
	}
	public int getAgeMin() {
		return ageMin;
	}
	
	public void setAgeMin(int minAge) {
		this.ageMin = minAge;
	}
	
	public int getAgeMax() {
		return ageMax;
	}
	public void setAgeMax(int maxAge) {
		this.ageMax = maxAge;
	}
	
	public int getMale() {
		return male;
	}
	
	public void setMale(int male) {
		this.male = male;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLesson() {
		return lesson;
	}

	public void setLesson(String lesson) {
		this.lesson = lesson;
	}

	public String getTarget() {
		
		return targetting.toString();
	}

	public String getHtmlTarget() {
		return targetting.toHtmlString();
	}
	
	public int getTargetType() {
		return targetType;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}

	/**
	 * Builds "group, subgroup, lesson: target" using the global properties and the selected
	 * person. Any Throwable, such as a missing parent, leaves the fallback "Übung".
	 */
	@Override
	public String toString() {
		String s = "Übung";
		try {
			s =  
					(getParent().getParent().getName()) + ", " +
					getParent().getName() + ", " +
					lesson + ": " +
					getTargetValue(false, SportyApplication.globalProperty, SportyApplication.getInstance().selectedPerson());
		}
		catch(Throwable t) {
			
		}
		return s;
	}

	/**
	 * Like toString(), but a "target" entry in props replaces the computed target value.
	 */
	public String toString(Property props) {
		String s = "Übung";
		try {
			String target = props.getStringProperty("target", null);

			s =  
					(getParent().getParent().getName()) + ", " +
					getParent().getName() + ", " +
					lesson + ": " +
					(target == null ? getTargetValue(false, props, SportyApplication.getInstance().selectedPerson()) : target);

		}
		catch(Throwable t) {
			
		}
		return s;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Collects all History entries and sorts them with the comparator for targetType. Only the
	 * first entry after sorting gets ptsWinner; all others are cleared, as is this lesson's own
	 * flag. With no entries, nothing is marked.
	 */
	@Override
	public void calculateBest() {
		ArrayList < History > all_entries = new ArrayList < History > ();

		// Alle Einträge dieses Items in eine Liste
		collectHistory(all_entries);

		// Sortieriung nach Typ: aufsteigend oder absteigend
		Collections.sort(all_entries, new HistoryComparatorValue(this.targetType));

		// Gewinner markieren
		boolean allreadySet = false;
		Iterator < History > ie = all_entries.iterator();
		ptsWinner = false;
		while(ie.hasNext()) {
			SportyElement h = ie.next();
			if(!allreadySet) {
				h.ptsWinner = true;
				allreadySet = true;
			}
			else {
				h.ptsWinner = false;
			}

		}

	}

	public int getRepetitions() {
		return repetitions;
	}

	public void setRepetitions(int repetitions) {
		this.repetitions = repetitions;
	}

	/**
	 * With noninv false, all entries go. With noninv true, only entries whose property string
	 * contains "cid=" are dropped. The children map is emptied in both cases, so kept entries
	 * remain only in childrenList.
	 */
	@Override
	public void deleteHistory(boolean noninv) {
		
		if(!noninv) {
			children = new Hashtable < String, SportyElement >();
			childrenList = new ArrayList < SportyElement > (0);
		}
		else {
			// Löschen der Einträge mit CID
			children = new Hashtable < String, SportyElement >();
			ArrayList < SportyElement > new_list = new ArrayList < SportyElement > (0);
			Iterator < SportyElement > el = childrenList.iterator();
			while(el.hasNext()) {
				History hist = (History) el.next();
				if(!hist.getPropertyString().contains("cid=")) {
					new_list.add(hist);
				}
				
			}
			childrenList = new_list;				
		}
	}

	/**
	 * Reads the first three characters of qualifier: U gives the subgroup name, G the group name,
	 * L the lesson name, and any other letter leaves that slot null. For example, "GUL" gives
	 * group, subgroup, lesson. A qualifier shorter than three characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public String[] getFields(String qualifier) {
		String[] fields = new String[3];
		for(int i = 0; i <= 2; i++) {
			switch(qualifier.charAt(i)) {
			case 'U':
				fields[i] = parent.getName();
				break;
			case 'G':
				fields[i] = parent.getParent().getName();
				break;
			case 'L':
				fields[i] = lesson;
				break;
			}
		}
		return fields;
	}

	/**
	 * Same letter scheme as getFields, but returns the elements instead of their names.
	 */
	public SportyElement[] getRefs(String qualifier) {
		SportyElement[] fields = new SportyElement[3];
		for(int i = 0; i <= 2; i++) {
			switch(qualifier.charAt(i)) {
			case 'U':
				fields[i] = parent;
				break;
			case 'G':
				fields[i] = parent.getParent();
				break;
			case 'L':
				fields[i] = this;
				break;
			}
		}
		return fields;
	}

	@Override
	public String getDisplayName() {
		return lesson;
	}

	public String displayGroup(boolean profile, boolean show_lessons, int groups, boolean show_history, boolean any, boolean is_profile) {

		return 
		"<b><u><font color=blue>" + getParent().getParent().getDisplayName() + "</font></u>:</b>";
	}

	public String displaySubgroup(boolean profile, boolean show_lessons, int level, boolean show_history, boolean any, boolean is_profile) {
		return "<b>" + getParent().getDisplayName() + "</b>";
	}

	public void displayGroup(StringWriter mySw, boolean profiles, boolean show_lessons, int groups, boolean show_history, boolean any, boolean is_profile) {

		mySw.append(
				"<b><u><font color=blue>" + 		
						getParent().getParent().getDisplayName()
						+ "</font></u>:</b><br>");

	}

	public void displaySubgroup(StringWriter mySw, boolean profiles, boolean show_lessons, int groups, boolean show_history, boolean any, boolean is_profile) {
		mySw.append("&nbsp;&nbsp;&nbsp;<b>" + 
				getParent().getDisplayName() +
						"</b><br>");

	}


	/**
	 * Hidden lessons are left out for students; for everyone else a hidden icon is added. Each
	 * "info" text shown is recorded as a key in none, so the caller gets the set of info texts
	 * used. show_group_3 recurses into the History entries.
	 */
	@Override
	public void displayLessons(StringWriter H, boolean show_group_1, boolean show_profile_1, int level, boolean show_group_2, boolean show_lesson_table, boolean show_group_3, boolean show_tabs, boolean is_student, Hashtable < String, String> none, Date date, boolean points, boolean show_points, Program app) {

		// Versteckte Übungen werden ggf. ausgeblendet.
		if(!(is_student && is("HIDDEN"))) {

			if(show_group_1) {

				H.append("&nbsp;&nbsp;&nbsp;&nbsp;"); // Einrückung für Hierachiebild
				if(show_tabs) {
					H.append(getStateSign());
				}

				if(is("HIDDEN")) {
					H.append("<img src='hidden.png'>");
				}
				H.append("<u>" + getLesson() + "</u>");
				H.append(": <b><i>" + getTarget() + "</i></b>");
				// The info text is only added when none is not null.
				if(none != null && properties != null && properties.getStringProperty("info", null) != null) {
					H.append("&nbsp;<img src='info.png'><i>" + properties.getStringProperty("info", null) + ")</i>&nbsp;");
					none.put(properties.getStringProperty("info", null), "");
				}
				H.append("<br>");
			}

			if(show_group_3) {
				displayLessonsPrim(H, show_group_1, show_profile_1, level, show_group_2, show_lesson_table, show_group_3, show_tabs, is_student, none, date, points, show_points, app);
			}

		}

	}

	/**
	 * level caps how many children are rendered: with level 2, only the first two entries in
	 * childrenList order are shown. A "nopoints" value of 1 switches points off for all of them.
	 */
	@Override
	public void displayLessonsPrim(StringWriter H, boolean show_group_1, boolean show_profile_1, int level, boolean show_group_2, boolean show_lesson_table, boolean show_group_3, boolean show_tabs, boolean is_student, Hashtable < String, String> none, Date date, boolean points, boolean show_points, Program app) {

		// Keine Punkte anzeigen, wenn die Übung "nopoints" hat
		Property p = getProperties();
		if(p.getIntProperty("nopoints", 0) == 1) {
			points = false;
		}

		Iterator<SportyElement> ii = childrenList.iterator();
		while(ii.hasNext() && level > 0) {
			SportyElement h = ii.next();

			h.displayLessons(H, show_group_1, show_profile_1, level, show_group_2, show_lesson_table, show_group_3, show_tabs, is_student, none, date, points, show_points, app);

			level--;
		}		
	}


	// VisualiserStart

	@Override
	public void displayLessons(int x, ArrayList < TextContainer > Lines, boolean show_group_1, boolean show_profile_1, int level, boolean show_group_2, boolean show_lesson_table, boolean show_group_3, boolean show_tabs, boolean is_student, Hashtable < String, String> none, Date date, boolean points, boolean show_points, Program app) {

		if(!(is_student && is("HIDDEN"))) {

			if(show_group_1) {

				StringWriter H = new StringWriter();

				if(is("HIDDEN")) {
					H.append("<img src='hidden.png'>");
				}

				H.append("<b>" + 
						app.getTranslation(getLesson()) + "</b>");
				if(getTargetFormat() == null) {
					H.append(": <i>" + getTarget() + "</i>");
				}
				if(none != null && properties != null) {
					if(properties.getStringProperty("calc", null) != null) {
						H.append("&nbsp;<img src='target.png'><i>" + properties.getStringProperty("calc", null) + ")</i>&nbsp;");
						none.put(properties.getStringProperty("calc", null), "");					
					}
					if(properties.getStringProperty("info", null) != null) {
						H.append("&nbsp;<img src='info.png'><i>" + properties.getStringProperty("info", null) + ")</i>&nbsp;");
						none.put(properties.getStringProperty("info", null), "");
					}
				}

				H.append("&nbsp;"); // Ist Zeilenumbruch - etwas eintragen.

				Lines.add(new TextContainer(x, getStateSign(), H.toString(), this));	
			}

			if(show_group_3) {
				displayLessonsPrim(x, Lines, show_group_1, show_profile_1, level, show_group_2, show_lesson_table, show_group_3, show_tabs, is_student, none, date, points, show_points, app);
			}

		}

	}

	/**
	 * Same child limit as the StringWriter version, but each child is indented two steps further
	 * (x + 2).
	 */
	@Override
	public void displayLessonsPrim(int x, ArrayList < TextContainer > Lines, boolean show_group_1, boolean show_profile_1, int level, boolean show_group_2, boolean show_lesson_table, boolean show_group_3, boolean show_tabs, boolean is_student, Hashtable < String, String> none, Date date, boolean points, boolean show_points, Program app) {

		// Keine Punkte anzeigen, wenn die Übung "nopoints" hat
		Property p = getProperties();
		if(p.getIntProperty("nopoints", 0) == 1) {
			points = false;
		}

		Iterator<SportyElement> ii = childrenList.iterator();
		while(ii.hasNext() && level > 0) {
			SportyElement h = ii.next();

			h.displayLessons(x + 2, Lines, show_group_1, show_profile_1, level, show_group_2, show_lesson_table, show_group_3, show_tabs, is_student, none, date, points, show_points, app);

			level--;
		}

	}
	//VisualiserStop

	@Override
	public boolean hasHistory(long filter) {
		if(filter == 0L) {
			// Eine Übung ist gültig, wenn Einträge existieren
			return childrenList.size() > 0;
		}
		else {
			return super.hasHistory(filter);
		}
	}

	/**
	 * Indents by four spaces per level, taken from a 20-space string, so a level above 5 throws.
	 * Indent plus name is cut to 20 characters and "..." is added: at level 1, a 22-character name
	 * becomes 26 characters, is cut to 20, then gets "...". The age prefix is added after the cut
	 * and does not count toward the limit.
	 */
	public void collectNames(boolean withAgegroups, ArrayList < String > alItemNames, int level) {


		String tiefe = "                    ";

		String name = getDisplayName();
		if(name.length() > 0) {
			tiefe = tiefe.substring(0, level * 4);

			// Max. 20 Zeichen
			name = tiefe + name;
			if(name.length() > 20) {
				int i = 20;
				name = name.substring(0, i);
				name += "...";
			}

			if(withAgegroups) {
				name = "(" + ageMin + "-" + ageMax + ";S:" + male + ") " + name;
			}

			alItemNames.add(name);

		}

	}
	@Override
	public void collectObjects(ArrayList < SportyElement > alItems) {

		// Lessons with an empty display name are not collected.
		String name = getDisplayName();
		if(name.length() > 0) {
			alItems.add(this);	
		}
	}

	@Override
	public void collectObjects(String prop, ArrayList < SportyElement > alItems) {
		if(is(prop)) {
			alItems.add(this);
		}
	}

	@Override
	public void setItemState(String state, boolean inv) {
		set(state, inv);
	}

	@Override
	public void setItemState(String state, ArrayList < Integer > lessons) {
		// Matches this lesson's id against the list by boxed Integer equality.
		if(lessons.contains(id)) {
			set(state, true);
		}
	}

	@Override
	public void exportToCSV(StringWriter sw) {
		// A lesson without entries writes nothing at all, neither its own line nor any history
		// lines.
		if(childrenList.size() == 0) return;
		// L;Gruppe;Untergruppe;Übung;Ziel;Zieltyp

		sw.append("L;"); 
		sw.append(parent.getParent().getDisplayName());
		sw.append(";" + parent.getDisplayName());
		sw.append(";" + getDisplayName());
		sw.append(";" + getTarget());
		sw.append(";" + getTargetType());
		sw.append(";\n"); 


		// The lesson line is written first, then the base class export.
		super.exportToCSV(sw);
	}	

	public Property getProperties() {
		return properties;
	}

	/**
	 * Target types outside 0 to 3 give an empty string.
	 */
	public String getTargetTypeDescription(boolean imgIcon) {
		String s = "";
		switch(targetType) {
		case 0:
			s = imgIcon ? "<img src='le.png'>" : "<=";
			break;
		case 1:
			s = imgIcon ? "<img src='ge.png'>" : ">=";
			break;
		case 2:
			s = SportyApplication.nlsSupport.getString(R.string.gui_suc_pass_short) + ":";
			break;
		case 3:
			s = SportyApplication.nlsSupport.getString(R.string.gui_suc_perform_short) + ":";
			break;
		}
		return s;
	}

	public int getPoints(String query_props, Person p, Date date, boolean male) {

		// A "nopoints" value of 1 means no points at all; Targetting is not asked.
		if(getProperties().getIntProperty("nopoints", 0) == 1) {
			return 0;
		}
		int points = targetting.getPoints(query_props, p, date, male);

		return points;
	}

	public String getFirstText() {
		return targetting.getFirstText();
	}

	public String incText(String t) {
		return targetting.incText(t);
	}

	public String decText(String t) {
		return targetting.decText(t);
	}

	public String getText(String t) {
		return targetting.getText(t);
	}

	/**
	 * Rebuilds childrenList in HistoryComparator order; the children map is not changed.
	 */
	public void sortChildrenList() {
		ArrayList < History > alItems = new ArrayList < History >();

		// Liste der Ergebnisse für einen Teilnehmer und einer Übung
		collectHistory(alItems);

		// Sortieren
		Collections.sort(alItems, new HistoryComparator());

		// Einträge löschen
		childrenList.clear();

		// Die neue Liste eintragen
		childrenList.addAll(alItems);
	}

	@Override
	public Lesson findLesson(int _id) {
		if(getId() == _id) {
			return this;
		}
		return null;
	}

	/**
	 * entries[0] is a countdown shared across calls: each exported entry lowers it by one, so with
	 * 5 left and several lessons, only 5 entries are exported in total, taken in childrenList
	 * order.
	 */
	public BtDataLesson createSyncData(Property print_props, int[] entries) {
		BtDataLesson bl = new BtDataLesson(realName);

		// Liste der Ergebnisse für einen Teilnehmer und einer Übung
		Iterator < SportyElement > ie = childrenList.iterator();
		while(ie.hasNext() && entries[0] > 0) {
			History h = (History) ie.next();		
			bl.add(h.createSyncData(print_props));
			entries[0]--;
		}

		return bl;
	}

	/**
	 * Static targets return the Targetting text directly. For dynamic targets the cache key is,
	 * for example, "false" + "a" + "+1" + "+2" + "+3" when only prop0.v is set. On a cache miss
	 * with a null person, the result is null.
	 */
	public String getTargetValue(boolean print, Property print_props, Person p) {
		if(getTargetFormat() == null) {
			return getTarget();
		}
		
		String	propsstr = print + 
				print_props.getStringProperty("prop0.v", "+0") + 
				print_props.getStringProperty("prop1.v", "+1") + 
				print_props.getStringProperty("prop2.v", "+2") + 
				print_props.getStringProperty("prop3.v", "+3");
		
		String val = targetValues.get(propsstr);
		if(val == null && p != null) {
			
			Targetting.formatValue(0.0, targetFormat);

			// Erstes Ziel umrechnen
			String s = getTargetting().getTargets().get(0);
				
			s += "|";
			// Spalte und Zeile für Wettkampf 
			s += "pos.c=" + getProperties().getIntProperty("pos.c", 1) + ";";
			s += "pos.l=" + getProperties().getIntProperty("pos.l", 3) + ";";

			Property p_new = new Property("");
			SportyApplication.copyPropsProps(p_new, getProperties().getStringProperty("props", null), SportyApplication.getInstance().selectedProgram(), print_props);
			s += p_new.getProperty();
				
			// Keine Anpassung des Datums
			int points = targetting.getPoints(s, p, SportyApplication.getInstance().getToday(), p.isMale());

			// Formatieren
			val = Targetting.formatValue(getTargetting().makeResultValue(points), targetFormat);
			
			// Targetting is updated with the last computed value, so getTarget reflects it
			// afterwards.
			targetting.updateTargets(val);
						
			// Print results carry the appended property display, so only the plain results are
			// cached.
			if(print) {
				val += "<br>" + History.displayProps(s, SportyApplication.getInstance().selectedProgram());
			}
			else {
				targetValues.put(propsstr, val);
			}
		}		

		return val;
	}

	/**
	 * The state is set unless the parent subgroup's name equals modus.
	 */
	public void setItemState(String state, String modus) {
		if(!parent.getName().equals(modus)) {
			setItemState(state, true);
		}
	}

	/**
	 * With no "unit" property the default "sek" yields UNIT_SEC. Matching is by substring after
	 * upper-casing, so "Minuten" gives UNIT_MIN. SEK and SEC are tested before MIN, and anything
	 * unrecognised gives UNIT_NONE.
	 */
	public int getTimeUnitCode() {
		String unit = getProperties().getStringProperty("unit", "sek");
		unit = unit.toUpperCase();
		if(unit.contains("SEK")) {
			return UNIT_SEC;
		}
		else if(unit.contains("SEC")) {
			return UNIT_SEC;
		}
		else if(unit.contains("MIN")) {
			return UNIT_MIN;
		}
		else if(unit.contains("STD")) {
			return UNIT_HRS;
		}
		else if(unit.contains("HRS")) {
			return UNIT_HRS;
		}
		return UNIT_NONE;
	}

	public void updateProps(String s) {
		properties.updateProps(s);
	}

	/**
	 * Reports only the first entry flagged ptsWinner, so it depends on calculateBest having run.
	 * Returns false when no entry is flagged.
	 */
	public boolean collectStatusInfo(ArrayList < StatusInfo > alStatus, String mode, String test, String nextTarget) {

		// Die beste Leistung übernehmen und TRUE liefern; sonst FALSE
		Iterator < SportyElement > ie = childrenList.iterator();

		while(ie.hasNext()) {
			History h = (History) ie.next();

			if(h.ptsWinner) {

				StatusInfo si = new StatusInfo(mode, test, h.getResult(), getState() == ELEMENT_SUCCESS, h.myPoints, nextTarget + ":" + getLesson());

				alStatus.add(si);
				return true;
			}
		}

		return false;

	}

	/**
	 * status[1] counts lessons that have no "nopoints" property at all, whatever its value;
	 * getPoints, in contrast, checks for the value 1.
	 */
	public void calculateIgnoreGroups(int[] status) {
		status[0]++; // total_exercise

		if(properties.getStringProperty("nopoints", null) == null) {
			status[1]++; // total_points
		}

	}

	@Override
	public void calculateStatus(int[] status, Person p, Date toDay, boolean profilePoints, HashSet < String > countClasses) {
		// Keine abgeleiteten Punkte
	}

	public SportyMaintain generateMaintainList() {

		return null;
	}
	
	@Override
	public int getLevel() {
	    return 3;
	}

}
