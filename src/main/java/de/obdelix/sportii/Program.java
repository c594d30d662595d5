/*
 * Represents a training program as the level-0 element of a tree. Lesson rows, from cursors or
 * plain values, are sorted into child groups created by name, and info lines passed to addInfo
 * fill the define, contest, extra-property, info and target tables. calculateStatus reads the
 * program's rule numbers from its Property, runs the inherited status and point calculations, and
 * writes changed results into the person's settings. The class also builds the display tree for
 * lessons, works out the date window of an interval, and packs the program into Bluetooth sync
 * data. Names and info texts go through the per-language table that setTranslationLanguage
 * selects.
 */
package de.obdelix.sportii;

import android.database.Cursor;

import de.obdelix.sportii.lite.R;
import de.obdelix.sportii.sync.BtData;
import de.obdelix.sportii.sync.BtDataProgram;
import de.obdelix.sportii.sync.BtDataProgramExam;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

public class Program extends SportyElement implements SportyConstants {
	private String origName;
	private Property property;
	private Date fromDate;
	private Date toDate;
	private ArrayList<Contest> contests;
	/**
	 * One age and gender class of a named contest, parsed from a "#CONTEST name=>props" info line.
	 */
	public class Contest {
		String name;
		Property props;
		public Contest(String n,String p) {
			this.name=n;
			this.props=new Property(p);
		}
		/**
		 * Passes only when the "gender" property (default "M") matches the sex and the age falls
		 * in one of the inclusive, comma-separated "from-to" ranges of "ages" (default "0-200").
		 * For example, with ages "10-12,15-17", age 16 matches the second range. A piece that does
		 * not split into exactly two parts is skipped, and no match gives false.
		 */
		public boolean check(boolean male,int age) {
			// Because of precedence this compares (gender is not "M") with male: a male fails on
			// any other gender and a non-male fails on "M".
			if (!"M".equals(props.getStringProperty("gender", "M"))==male)
				return false;
			String[] agesS=props.getStringProperty("ages", "0-200").split(",");

			for (int s=0;s<agesS.length;s++) {
				String[] ageS=agesS[s].split("-");
				if (ageS.length==2) {
					int aFrom=Integer.valueOf(ageS[0]);
					int aTo  =Integer.valueOf(ageS[1]);
					if (aFrom<=age && age<=aTo)
						return true;
				}
			}
			return false;
		}
		public String getName() {return name;}
		public String getIds()  {return props.getStringProperty("ids", "");}
	};

	private int id;
	private String name;
	private Hashtable<String,Targetting>  targetMap;
	private Hashtable<String,String>      infoMap;
	private Hashtable<String,String>      defineMap;
	private Hashtable<String,String>      addPropMap;
	private Hashtable<String,ArrayList<String>> mReports;

	private SportyApplication app=null;

	protected Hashtable<String,SportyDisplay>   display    = new Hashtable<String,SportyDisplay> ();
	protected ArrayList<SportyDisplay>          displayList= new ArrayList<SportyDisplay>(0);

	/**
	 * Expects cursor columns 0 = id, 1 = name and 2 = the property string.
	 */
	public static Program fromDB(Cursor cursor,SportyApplication app) {
		return new Program(cursor.getInt(0),cursor.getString(1),cursor.getString(2),app);
	}

	/**
	 * The field initializers leave nlsSupport null at this point, so name starts out equal to the
	 * given name until a language is selected. A myCalcPoints of -1 stops getCompleteDisplayInfo
	 * from showing a calculated total.
	 */
	public Program(int id,String name,String prop,SportyApplication app) {
		origName=name;
		this.id=id;
		this.name=getTranslation(name);
		property =new Property(prop);
		fromDate=new Date(SPORTY_START_DATE);
		toDate  =new Date(SPORTY_END_DATE);
		this.app=app;
		contests=new ArrayList<Contest>(0);
		myCalcPoints=-1;
	}

	/**
	 * Sorts one info line by its content and type. Lines holding "##%%##" become Targetting
	 * entries keyed by infoType. #DEFINE, #CONTEST and #ADDPROPS lines take a "key=>value" pair,
	 * and any other line is stored in infoMap after the defines are substituted. Defines only
	 * affect lines added after them.
	 */
	public void addInfo(String infoType,String infoArgs) {
		if (infoArgs.contains("##%%##")) {
			if (targetMap==null) targetMap=new Hashtable<String,Targetting>();
			String[] spl=infoArgs.split("##%%##");
			if (spl.length==2) {
				Property tprop=new Property(spl[0]);
				int      tpoints=tprop.getIntProperty("check",0);
				// The target definition part has every ';' turned into '@' before Targetting
				// parses it.
				spl[1]=spl[1].replace(";","@");
				Targetting tt=new Targetting(spl[1],tprop,tpoints,property,this);
				targetMap.put(infoType, tt);
			}
		} else {
			if (infoMap    ==null) infoMap    =new Hashtable<String,String>();
			if (defineMap  ==null) defineMap  =new Hashtable<String,String>();
			if (addPropMap ==null) addPropMap =new Hashtable<String,String>();
			if ("#DEFINE".equals(infoType)) {
				String[] spl=infoArgs.split("=>");
				// A line without exactly one "=>" is dropped silently.
				if (spl.length==2)
					defineMap.put(spl[0].trim(),spl[1].trim());
			} else
			if ("#CONTEST".equals(infoType)) {
				String[] spl=infoArgs.split("=>");
				if (spl.length==2)
					contests.add(new Contest(spl[0],spl[1]));
			} else
			if ("#ADDPROPS".equals(infoType)) {
				String[] spl=infoArgs.split("=>");
				if (spl.length==2)
					addPropMap.put(spl[0].trim(),spl[1].trim());
			}
			else {
				Enumeration<String> keys=defineMap.keys();
				while(keys.hasMoreElements()) {
					String K=keys.nextElement();
					String V=defineMap.get(K);
					int from=0;
					// Replaces every occurrence of K in turn. Scanning resumes after the inserted
					// value, so a value that contains its own key is not expanded again. For
					// example, define "X"=>"XY" applied to "aXb" gives "aXYb", and the search then
					// goes on from index 3.
					while(true) {
						int pos=infoArgs.indexOf(K,from);
						// An empty key would be found at the same position forever, so it ends the
						// loop.
						if (pos<0 || K.length()==0)
							break;
						infoArgs=infoArgs.substring(0,pos)+V+infoArgs.substring(pos+K.length());
						from=pos+V.length();
					}
				}
				infoMap.put(infoType, infoArgs);
			}
		}
	}

	@Override
	public int getLevel() {
		return 0;
	}

	public void collectStatusInfo(ArrayList<StatusInfo> SIlist,String pstatus,HashSet<String> ignoreGroups) {
		StatusInfo si=new StatusInfo(pstatus,null,null,this.getState()==ELEMENT_SUCCESS,myPoints,null);
		SIlist.add(si);

		for (Group group:(ArrayList<Group>)(ArrayList)childrenList)
			if (!ignoreGroups.contains(group.getName()))
				group.collectStatusInfo(SIlist,pstatus);
	}

	public void calculateIgnoreGroups(HashSet<String> ignore) {
		for (Group group:(ArrayList<Group>)(ArrayList)childrenList)
			group.calculateIgnoreGroups(ignore);
	}

	/**
	 * The five rule numbers are, in order, the program, group, subgroup, lesson and "hir" levels.
	 * Their defaults are 0, 1, 1, 0 and 0.
	 */
	public void calculateStatus(Person onlyFor,Date date,boolean clear,HashSet<String> ignoreGroups) {
		int[] rules=new int[5];
		rules[0]=property.getIntProperty("prr",0);
		rules[1]=property.getIntProperty("grr",1);
		rules[2]=property.getIntProperty("sgr",1);
		rules[3]=property.getIntProperty("ler",0);
		rules[4]=property.getIntProperty("hir",0);

		calculateStatus (rules,onlyFor,date,clear,ignoreGroups);
		calculateStatusPrim(rules,onlyFor,date,clear,ignoreGroups);

		// The stored value is only rewritten and persisted when it differs, and equals fails while
		// no Integer is stored yet. Because of this the first calculation always saves the state
		// under "STATE_" plus the program key.
		if (!(new Integer(this.getState())).equals(onlyFor.getSettings().get("STATE_"+getProperty().getStringProperty("key","")))) {
			onlyFor.getSettings().put("STATE_"+getProperty().getStringProperty("key",""),this.getState());
			SportyApplication.getInstance().storeSettingsForSelectedPerson(onlyFor);
		}

		// Point programs use a second rule set with its own defaults (1, 100, 100, 100, 0) and a
		// Targetting per level, named by the t.* properties.
		if (property.getIntProperty("hasPoints",0)==1) {
			int[] rules2=new int[5];
			rules2[0]=property.getIntProperty("p.prr",1);
			rules2[1]=property.getIntProperty("p.grr",100);
			rules2[2]=property.getIntProperty("p.sgr",100);
			rules2[3]=property.getIntProperty("p.ler",100);
			rules2[4]=property.getIntProperty("p.hir",0);

			Targetting[] targetting=new Targetting[5];
			// Each lookup is guarded on its own, so a missing targetMap (no target info line was
			// added) leaves that slot null without stopping the others.
			try {targetting[0]=targetMap.get(property.getStringProperty("t.prr",""));} catch (Throwable e) {}
			try {targetting[1]=targetMap.get(property.getStringProperty("t.grr",""));} catch (Throwable e) {}
			try {targetting[2]=targetMap.get(property.getStringProperty("t.sgr",""));} catch (Throwable e) {}
			try {targetting[3]=targetMap.get(property.getStringProperty("t.ler",""));} catch (Throwable e) {}
			try {targetting[4]=targetMap.get(property.getStringProperty("t.hir",""));} catch (Throwable e) {}

			/* calculate separate points */
			calculatePoints(rules2,targetting,onlyFor,date,clear);

			if (!(new Integer(myPoints)).equals(onlyFor.getSettings().get("POINTS_"+getProperty().getStringProperty("key","")))) {
				onlyFor.getSettings().put("POINTS_"+getProperty().getStringProperty("key",""),myPoints);
				SportyApplication.getInstance().storeSettingsForSelectedPerson(onlyFor);
			}
		} else {
			calculateBest();
		}
	}

	/**
	 * Drops all groups and display nodes, so lessons and displays can be rebuilt from scratch.
	 */
	public void clearGroups() {
		this.children    =new Hashtable<>();
		this.childrenList=new ArrayList<>(0);
		display          =new Hashtable<String,SportyDisplay> ();
		displayList      =new ArrayList<SportyDisplay>(0);
	}

	/**
	 * Builds one path of the display tree. fields[index] keys the node at this level, which is
	 * created on first use and gets refs[index] as a reference, and the recursion goes on one
	 * level down. The result is whatever the deepest SportyDisplay.createDisplay returns.
	 */
	public SportyDisplay createDisplay(String[] fields,SportyElement[] refs,int index) {
		SportyDisplay n=display.get(fields[index]);
		if (n==null) {
			n=new SportyDisplay();
			display .put(fields[index],n);
			displayList.add(n);
		}
		n.addReference(refs[index]);
		return n.createDisplay(fields,refs,index+1);
	}

	/**
	 * Maps the special rule codes and the values beyond the RULE_POS and RULE_NEG bounds onto
	 * their position constants. Any other rule comes back unchanged.
	 */
	public static int realRule(int rule) {
		if (rule==RULE_IGNORE)
			return POS_RULE_10000;
		if (rule==RULE_9999)
			return POS_RULE_9999;
		if  (rule>= RULE_POS)
			return POS_RULE_POS;
		if  (rule<=RULE_NEG)
			return POS_RULE_NEG;
		return rule;
	}

	/**
	 * Columns 1 to 3 may carry a two-character prefix and '|', as in "01|Running". The prefix is
	 * cut off only when the text is longer than 4 characters. Column 0 is the id, 4 the
	 * description, 5 the status, 6 to 8 correct, norm and points, and 9 the comment.
	 */
	public Lesson createLesson(Cursor cursor,boolean condensate) {
		String ds=cursor.getString(1);
		String dp=cursor.getString(2);
		String dl=cursor.getString(3);
		if (ds.length()>4 && ds.charAt(2)=='|')	ds=ds.substring(3);
		if (dp.length()>4 && dp.charAt(2)=='|')	dp=dp.substring(3);
		if (dl.length()>4 && dl.charAt(2)=='|')	dl=dl.substring(3);
		return createLesson(cursor.getInt(0),ds,dp,dl,cursor.getString(4),cursor.getInt(5),1,cursor.getInt(6),cursor.getInt(7),cursor.getInt(8),cursor.getString(9),condensate);
	}

	public Lesson createLessonSmall(int id,Cursor cursor) {
		// Builds a lesson from only three name columns, with fixed defaults: norm 999, 2 points,
		// zero status and correct, and names translated.
		return createLesson(id,cursor.getString(0),cursor.getString(1),cursor.getString(2),"",0,1,0,999,2,"",true);
	}

	/**
	 * With condensate set, group, date and lesson labels are translated first, so lessons join the
	 * group under its translated name. The group is created and attached the first time its name
	 * appears.
	 */
	public Lesson createLesson(int id,String groupName,String displayDate,String displayLesson,String desc,int status,int intnr,int correct,int norm,int points,String comment,boolean condensate) {
		if (condensate)  {
			groupName=getTranslation(groupName);
			displayDate=getTranslation(displayDate);
			displayLesson=getTranslation(displayLesson);
		}

		Group group=(Group)children.get(groupName);
		if (group==null) {
			group=new Group(groupName);
			group.setParent(this);

			children    .put(groupName,group);
			childrenList.add(group);
		}

		return group.createLesson(id,displayDate,displayLesson,desc,status,intnr,correct,norm,points,comment,property,this);
	}

	/**
	 * Returns the first contest with this name whose gender and age check passes, or null.
	 */
	public Contest getContest(String cname,boolean M,int age) {
		if (contests==null)
			return null;
		for (Contest cc:contests)
			if (cc.getName().equals(cname) && cc.check(M,age))
				return cc;
		return null;
	}

	public ArrayList<Contest> getContests() {
		return contests;
	}

	/**
	 * Builds the label. For example, name "Run" with myPoints 40, an empty myKey and myCalcPoints
	 * 55 gives "Run; 40/55 Pkt.". A non-empty key replaces the total with "/" plus that key's ".N"
	 * property. With intervals enabled, a date range is appended, with "..." at an open end.
	 */
	public String getCompleteDisplayInfo(int intervall) {
		String result=getName();
		if (getProperty().getIntProperty("hasPoints", 0)==1) {
			int     pnt=myPoints;
			String  key=myKey;
			String cpnt=result+"; "+pnt;
			if (key.length()==0 && myCalcPoints!=-1)
				cpnt+="/"+myCalcPoints;
			result=cpnt+" Pkt."+((key.length()>0)?("/"+getProperty().getStringProperty(key+".N", "")):"");
		}
		if (app.getPreferenceUseInterval(true)) {
			long[] info=getHistoryDateIntervalForPerson(app.selectedPerson(),intervall);
			SimpleDateFormat sdf=SportyApplication.dDateOnly;
			String fromS=sdf.format(new Date(info[0]));
			String toS  =sdf.format(new Date(info[1]));

			if (info[0]==SPORTY_START_DATE) fromS="...";
			if (info[1]==SPORTY_END_DATE) toS  ="...";
			// The blue "T" is shown only when the interval's mode flag is not 1.
			result+=("\n["+((info[2]==1)?"":"<font color='blue'><b>T</b></font>,")+fromS+"-"+toS+"]");
		}
		return result;
	}

	public String getOrigName() {return origName;}

	@Override
	public String getName() {
		return name;
	}

	public boolean isMaintainable() {
		return "1".equals(property.getStringProperty("edit","0"));
	}

	@Override
	public void setName(String newname) {
		name=newname;
	}

	public Property getProperty() {
		return property;
	}

	public void setOrigName(String origName) {
		this.origName = origName;
	}

	/**
	 * A translation of desc takes precedence over a stored info line. If neither exists, the
	 * localized "no info" string is returned instead of null.
	 */
	public String getInfo(String desc) {
		if (desc==null) return "";
		String x=getTranslation(desc);
		if (!x.equals(desc)) { // Translations will overwrite infofields
			return x;
		}
		if (infoMap==null)     return app.getString(R.string.gui_no_info);
		String ret=infoMap.get(desc);
		if (ret==null)         return app.getString(R.string.gui_no_info);
		return ret;
	}

	public int getAgeMode() {
		// Any value other than "YEAR", for example "REAL", selects AGE_REAL.
		return property.getStringProperty("agemode", "YEAR").equals("YEAR")?AGE_YEAR:AGE_REAL;
	}

	/**
	 * Lists every program property as bold "key:value" lines in sorted key order.
	 */
	public String getInfoStringAsHtml() {
		StringWriter result=new StringWriter();

		result.append("<br><br>");
		ArrayList keys=property.getKeys();
		Collections.sort(keys);
		for (String s:(ArrayList<String>)keys) {
			result.append("<b>"+s+"</b>:");
			result.append(property.getStringProperty(s,"???"));
			result.append("<br>");
		}
		result.append("<br>");

		return result.toString();
	}

	/**
	 * Describes the program, group, subgroup and lesson rules in turn. The position class comes
	 * from realRule, and the magnitude of the rule number goes in as a string.
	 */
	public String getDescription() {
		StringWriter result=new StringWriter();

		result.append("<br>");
		result.append(app.getDesription(PROG_KEY,realRule(property.getIntProperty("prr",0  )),""+Math.abs(property.getIntProperty("prr",0  ))));
		result.append("<br>");
		result.append(app.getDesription(GROUP_KEY,realRule(property.getIntProperty("grr",1  )),""+Math.abs(property.getIntProperty("grr",1  ))));
		result.append("<br>");
		result.append(app.getDesription(SUBGROUP_KEY,realRule(property.getIntProperty("sgr",1  )),""+Math.abs(property.getIntProperty("sgr",1  ))));
		result.append("<br>");
		result.append(app.getDesription(LESSON_KEY,realRule(property.getIntProperty("ler",0  )),""+Math.abs(property.getIntProperty("ler",0  ))));

		return result.toString();
	}

	@Override
	public void exportToCSV(StringWriter sw) {
		// Writes a "P;name;" header row before the inherited export appends the children.
		sw.append("P;");
		sw.append(getName());
		sw.append(";");
		sw.append("\n");

		super.exportToCSV(sw);
	}

	@Override
	public void displayLessons(int maxCols,ArrayList<TextContainer> Tlist,boolean showPriv,boolean showPub,int showAll,boolean markLinks,boolean useHTML,boolean showEdit,boolean showELessons,boolean showCheat,Hashtable<String,String> cfgLP,Date refDate,boolean doNotShowInactive,boolean showBest,Program plevel) {
		displayLessonsPrim(-1,Tlist,showPriv,showPub,showAll,markLinks,useHTML,showEdit,showELessons,showCheat,cfgLP,refDate,doNotShowInactive,showBest,plevel);
	}
	
	@Override
	public void displayLessons(StringWriter res,boolean showPriv,boolean showPub,int showAll,boolean markLinks,boolean useHTML,boolean showEdit,boolean showELessons,boolean showCheat,Hashtable<String,String> cfgLP,Date refDate,boolean doNotShowInactive,boolean showBest,Program plevel) {
		displayLessonsPrim(res,showPriv,showPub,showAll,markLinks,useHTML,showEdit,showELessons,showCheat,cfgLP,refDate,doNotShowInactive,showBest,plevel);
	}

	public void setReports(Hashtable<String,ArrayList<String>> reports) {
		this.mReports = reports;
	}

	public Hashtable<String,ArrayList<String>> getReports() {
		return mReports;
	}

	/**
	 * Collects the report lists of every key that appears as a whole dotted segment of name. For
	 * example, the name ".A.B." picks up the key "B" but not "A.B".
	 */
	public ArrayList<String> getReports(String name) {
		ArrayList<String> result=new ArrayList<String>();

		for (String key:mReports.keySet()) {
			if (name.contains("."+key+".")) {
				result.addAll(mReports.get(key));
			}
		}

		return result;
	}
	
	/**
	 * Hidden lessons are skipped. The returned node belongs to the lesson with toShowID, and if
	 * several lessons share that id, the last one wins.
	 */
	public SportyDisplay generateDisplayList(ArrayList<Lesson> currentModelLessons,String display,int toShowID) {
		SportyDisplay result=null;
		for (Lesson currentModelLesson:currentModelLessons) {
			if (!currentModelLesson.is("HIDDEN")) {
				SportyDisplay newSD =createDisplay(currentModelLesson.getFields(display),currentModelLesson.getRefs(display),0);
				if (currentModelLesson.getId()==toShowID && newSD!=null)
					result=newSD;
			}
		}

		return result;
	}

	public ArrayList<SportyDisplay> getDisplayList() {
		return displayList;
	}

	public Hashtable<String, SportyDisplay> getDisplayObjects() {
		return display;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * A program with a local ".exam" or ".locs" file for its key is sent as BtDataProgramExam
	 * carrying those files. Otherwise it is sent as plain BtDataProgram.
	 */
	public BtData createSyncData(Property prop,Person selectedPerson) {
		BtData rD=null;
		String key=property.getStringProperty("key", null);
		String exam=app.loadLocalFile(key+".exam");
		String locs=app.loadLocalFile(key+".locs");
		if (exam==null && locs==null) {
			rD=new BtDataProgram(getName(),(prop.getIntProperty("createprogram",0)==1));
		} else {
			rD=new BtDataProgramExam(getName(),(prop.getIntProperty("createprogram",0)==1),exam,locs);
		}
		int createpersoncontent=prop.getIntProperty("createpersoncontent",0);
		// Bit 0 of createpersoncontent adds the history of each group. ids[0] is the entry limit,
		// 9999999 with the ".SYNC." feature and 3 without, and the same array is handed to every
		// group.
		if ((createpersoncontent &1)==1) {
			int[] ids=new int[1];ids[0]=9999999;
			if (!app.hasFeature(".SYNC."))
				ids[0]=3; // limited to 3 entries without the sync feature
			prop.getLongProperty("lastsyncts",0);
			for (Group g:(ArrayList<Group>)(ArrayList)childrenList) {
				if (g.hasHistory(0))
					rD.add(g.createSyncData(prop,ids));
			}
		}
		// Bit 0 of createprogram sends the program itself. An editable program is reloaded into a
		// fresh copy, turned into a maintenance list and exported as SQL from its first lesson
		// entry. Otherwise only the program key is set.
		if ((prop.getIntProperty("createprogram",0) &1)==1) {
			if (isMaintainable()) {
				Program p=new Program(getId(),getName(),getProperty().getProperty(),app);
				app.loadLessons(p,this, -1, false, 0, selectedPerson, null);
				app.setMaintainProgram(p);
				app.setSportyMaintain(p.generateMaintainList(null,-999));
				ArrayList<String> idsL=new ArrayList<String>();
				ArrayList<SportyMaintain> maintainL=new ArrayList<SportyMaintain>();
				app.getSportyMaintain().collectLessons(true,idsL, maintainL);
				StringWriter sw=new StringWriter();
				maintainL.get(0).exportToSQL(sw);
				String result=sw.toString();
				if (rD instanceof BtDataProgramExam) {
					((BtDataProgramExam)rD).mContent=result;
				} else {
					((BtDataProgram)rD).mContent=result;
				}
			} else {
				if (rD instanceof BtDataProgramExam) {
					((BtDataProgramExam)rD).mKey=getProperty().getStringProperty("key", null);
				} else {
					((BtDataProgram)rD).mKey=getProperty().getStringProperty("key", null);
				}
			}
		}
		return rD;
	}

	/**
	 * Without any #ADDPROPS line, or when the lesson has no path, the path itself comes back.
	 * Otherwise the mapped value is returned, which is null for an unmapped path.
	 */
	public String getAddProps(Lesson lesson) {
		String realName=lesson.getRealPathName();
		if (addPropMap==null || realName==null)
			return realName;
		return addPropMap.get(realName);
	}

	/**
	 * A changed name is recorded as an OLD/NEW pair before the children are compared.
	 */
	public void compareWith(Program p,ArrayList<TextContainer> diff) {
		if (!name.equals(p.name))
			diff.add(new TextContainer(0,p.name+"(OLD)<br>"+name+"(NEW)","",this));
		setCompare(COMP_NEW);
		setCompare(COMP_OLD);
		super.compareWith(p,diff,0);
	}

	@Override
	public String getDisplayName() {
		return name;
	}
	
	/**
	 * Only tft 4 takes its bounds from the shared interval list. Every other mode returns the wide
	 * limits -100000 and 100000.
	 */
	public int getFirstIntervall() {
		int tft=getProperty().getIntProperty("tft",1);
		if (tft==4)
			return app.intervallist.firstInterval;
		return -100000;
	}

	public int getLastIntervall() {
		int tft=getProperty().getIntProperty("tft",1);
		if (tft==4)
			return app.intervallist.lastInterval;
		return 100000;
	}

	/**
	 * Returns start millis, end millis and a mode flag. An unknown tft, or a case that finds
	 * nothing, keeps the full start-to-end range with flag 0.
	 */
	public long[] getHistoryDateIntervalForPerson(Person p,int intervall) {
		int tft=getProperty().getIntProperty("tft",1);

		long[] result=new long[3];
		result[0]=SPORTY_START_DATE;
		result[1]=SPORTY_END_DATE;
		result[2]=0;

		Date now=app.getToday();

		switch (tft) {
			case 5:
			case 1: {
				// Calendar year shifted by intervall: for example, -1 gives the previous year from
				// January 1 00:00:00 to December 31 23:59:59.
				Date fromC=new Date(now.getYear() +intervall      ,0, 1, 0, 0, 0);
				Date toC  =new Date(now.getYear() +intervall      ,11, 31, 23, 59, 59);
				result[0]=fromC.getTime();
				result[1]=toC  .getTime();
				result[2]=1;
				return result;
			}
			case 2: {
				// Windows of "days" length come from the global property "tft." plus the key,
				// default 7. Today is the last day of window 0. With today the 10th and 7 days,
				// window 0 runs from the 4th to the 10th and window 1 from the 11th to the 17th.
				// The Date constructor rolls over days that fall outside the month.
				int days=SportyApplication.globalProperty.getIntProperty(
						"tft."+
						getProperty().getStringProperty("key", ""),7)
				;
				Date fromC=new Date(now.getYear() ,  now.getMonth(), now.getDate()+(intervall-1)*days+1,  0,  0,  0);
				Date toC  =new Date(now.getYear() ,  now.getMonth(), now.getDate()+(intervall  )*days  , 23, 59, 59);
				result[0]=fromC.getTime();
				result[1]=toC  .getTime();
				result[2]=1;
				return result;
			}
			case 4: {
				// Without a matching interval, the default full range and flag 0 stay in place.
				IntervallList.Interval a=app.intervallist.getInterval(now.getTime(),intervall);
				if (a!=null) {
					result[0]=a.startDate;
					result[1]=a.endDate;
					result[2]=a.mode;
				}
			
				return result;
			}
			case 3:
				if (p!=null) {
					Date bd=p.getBirthday();
					// month*50+day gives a sortable month-day value, since days never reach 50. A
					// birthday later in the year than today moves the start back one year. For
					// example, a May 20 birthday on March 1 with intervall 0 gives last year's May
					// 20 up to this year's May 19.
					int yearAdd=((bd.getMonth()*50+bd.getDate())>(now.getMonth()*50+now.getDate()))?-1:0;
					
					Date fromC=new Date(yearAdd+intervall      +now.getYear(),bd.getMonth(),   bd.getDate(), 0, 0, 0);
					Date toC  =new Date(yearAdd+intervall   +1 +now.getYear(),bd.getMonth(),   bd.getDate()-1, 23, 59, 59);
					result[0]=fromC.getTime();
					result[1]=toC  .getTime();
					result[2]=1;
				}
				return result;
		}

		return result;
	}

	/**
	 * Resets the item state first. A person's non-empty list stored under kind plus "ids(" plus
	 * the program id plus ")" is applied after that.
	 */
	public void setItemState(String kind, Person p) {
		setItemState(kind,false);
		
		if (p.getSettings()==null)
			return;
		// then apply the item list stored for this person, if any
		ArrayList ids = (ArrayList) p.getSettings().get(kind+"ids("+getId()+")");
		if (ids==null)
			return;
		if (ids.size()==0)
			return;
		setItemState(kind,ids);
	}

	public Hashtable<String,Targetting> getTargetMap() {
		return targetMap;
	}

	public void setTargetMap(Hashtable<String,Targetting> targetMap) {
		this.targetMap = targetMap;
	}

	public Targetting getTargetting(String info) {
		if (info==null) return null;
		if (targetMap==null) return null;
		return targetMap.get(info);
	}
	
	/**
	 * Translation table of the selected language. It is null when no language is set or the
	 * language is unknown, and then texts pass through unchanged.
	 */
	public Hashtable<String,String>   nlsSupport;
	public Hashtable<String,Hashtable<String,String>>     nlsMap=new Hashtable<String,Hashtable<String,String>>(0);
	
	/**
	 * Re-translates the displayed name from origName, so switching languages never translates an
	 * already translated name.
	 */
	public void setTranslationLanguage(String language) {
		nlsSupport=nlsMap.get(language);
		name=getTranslation(origName);
	}

	/**
	 * Returns s itself when there is no table or no entry for it.
	 */
	public String getTranslation(String s) {
		if (nlsSupport==null) 	return s;
		String t=nlsSupport.get(s);
		if (t==null)			return s;
		return t;
	}
}
