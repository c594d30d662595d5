/*
 * Holds the constants shared across the app: feature keys, database table names and key levels,
 * property keys, import result codes, column positions for imported files, mode values and tables
 * of Android resource ids from R. Several int codes also serve as array indices into the tables
 * further down, so a code and its table entry must change together. Import codes index
 * IMPORT_RES_TEXT, key levels and rule positions index DESCR_MAP, and result algorithms index
 * RESULT_OPPS. prefMap is the only mutable member, and its contents are shared by every user of
 * the interface.
 */
package de.obdelix.sportii;

import de.obdelix.sportii.lite.R;

import java.util.Date;
import java.util.Hashtable;

public interface SportyConstants {
	
	
	
	
	/**
	 * Built by plain concatenation with no separators, so each feature name appears in it only as
	 * a substring. The qualified SportyConstants. prefix lets the initializer name fields declared
	 * below it, and because every part is a string constant the whole value is a compile-time
	 * constant. autostart, stopwatch, laufzettel and statusoverview are not part of it.
	 */
	public static final String FERATURE_ALL_FEATURE		= "chgexperscalendarimportallresultsimportallpersonsliteinfooff"+
														   SportyConstants.FEATURE_HISTORYIMPORT+
														   SportyConstants.FEATURE_SYNC+
														   SportyConstants.FEATURE_EXAMINEROVERVIEW+
														   SportyConstants.FEATURE_EXAMINERMODE+
														   SportyConstants.FEATURE_SINGLEPERSONMODE+
														   SportyConstants.FEATURE_DIAGRAM+
														   SportyConstants.FEATURE_MAINTAINPROG+
														   SportyConstants.FEATURE_BACKUP+
														   SportyConstants.FEATURE_SPORTPLATZDATEI+
														   SportyConstants.FEATURE_USEINTERVAL+
														   SportyConstants.FEATURE_IMPORTPROG+
														   SportyConstants.FREATURE_READPROG+
														   SportyConstants.FEATURE_SAVEPROG;

	
	// Defined features
	public static final String FEATURE_SYNC				= ".SYNC.";
	
	/**
	 * Changing one of the feature values joined by constant also changes FERATURE_ALL_FEATURE.
	 * chgexpers, calendar, importallresults, importallpersons and liteinfooff are spelled out
	 * there as literal text, so those would not follow.
	 */
	public static final String FREATURE_READPROG  		= "readprog";
	public static final String FEATURE_SAVEPROG			= "saveprog";

	public static final String FEATURE_AUTOSTART		= "autostart";

	
	public static final String FEATURE_DIAGRAM			= "diagram";
	public static final String FEATURE_BACKUP			= "backup";
	public static final String FEATURE_SINGLEPERSONMODE	= "singlepersonmode";
	public static final String FEATURE_MAINTAINPROG		= "maintainprog";
	public static final String FEATURE_IMPORTPROG		= "importprog";
	public static final String FEATURE_EXAMINEROVERVIEW	= "examineroverview";
	public static final String FEATURE_SPORTPLATZDATEI	= "sportplatzdateiexport";
	public static final String FEATURE_IMPORTALLPERSONS	= "importallpersons";
	public static final String FEATURE_EXAMINERMODE		= "examinermode";
	public static final String FEATURE_USEINTERVAL		= "userinterval";
	public static final String FEATURE_STOPWATCH		= "stopwatch";
	public static final String FEATURE_LAUFZETTEL		= "laufzettel";
	public static final String FEATURE_CALENDAR			= "calendar";
	public static final String FEATURE_CHGEXPERSONS		= "chgexpers";
	public static final String FEATURE_STATUSOVERVIEW	= "statusoverview";
	public static final String FEATURE_IMPORTALLRESULTS	= "importallresults";
	public static final String FEATURE_HISTORYIMPORT	= "historyimport";

	public static final String FEATURE_LITEINFOOFF		= "liteinfooff";

	
	
	
	// Database constants
	public static final String HIDDEN_SECRET 		= "HIDDEN_SECRET_PLACEHOLDER";
	public static final String LESSONS_TABLE 		= "LESSONS";
	public static final String PROGRAMS_TABLE 		= "PROGRAMS";
	public static final String ATHLETICS_TABLE 		= "ATHLETICS";
	public static final String ATH2LES_TABLE 		= "ATH2LES";
	/**
	 * Key levels 0 to 3 also select the row of DESCR_MAP; for example, DESCR_MAP[SUBGROUP_KEY] is
	 * the ug_ row.
	 */
	public static final int PROG_KEY 				= 0;
	public static final int GROUP_KEY 				= 1;
	public static final int SUBGROUP_KEY 			= 2;
	public static final int LESSON_KEY 				= 3;
	
	public static final String SPORTY_DB 			= "de.obdelix.sportii.Sport-Ii";
	
	public static final int SPORTY_LITE = 0;
	public static final int SPORTY_PRO	= 1;
	public static final int SPORTY_SPEC	= 2;
	
	public static final String PROP_VereinsID = "prop0";
	public static final String PROP_Password = "prop1";
	public static final String PROP_ImportFile = "prop2";
	public static final String PROP_ExportFile = "prop3";
	public static final String PROP_TimeStamp = "prop4";
	public static final String PROP_Path = "prop5";
	public static final String PROP_CodePage = "prop6";
	public static final String PROP_ClubName = "prop7";
	
	// Picks
	public static final int PICK_Sportplatzdatei	= 2;
	/**
	 * Pick codes are not consecutive (2, 3, 4, 12, 13), so match them by constant, never by range.
	 */
	public static final int PICK_Rueckdatei			= 3;
	public static final int PICK_BeliebigeDatei		= 4;
	public static final int PICK_SinglePersonExportDatei	= 12;
	public static final int PICK_SinglePersonImportDatei	= 13;
	

	// Maintain Dialog
	public static final int MAINTAIN_EDIT_INFO			= 0;
	public static final int MAINTAIN_EDIT_TRANSLATION	= 1;
	public static final int MAINTAIN_EDIT_PROP		= 2;
	public static final int MAINTAIN_EDIT_NOTES		= 3;
	
	public static final String HTTP_URL				= "http://downloads.example/";
	public static final String HTTP_SPORTY_LIST		= "sport-ii.txt";
	
	
	// Import state of lessons 
	public static final int IMPORT_LESSON_NOT_FOUND	= 5;
	/**
	 * Lesson states 5 to 9, person states 2 to 4 and result states 0 to 1 never share a value, so
	 * each code can index IMPORT_RES_TEXT directly.
	 */
	public static final int IMPORT_LESSON_ERROR		= 6;
	public static final int IMPORT_ENTRY_DOUBLE		= 7;
	public static final int IMPORT_ENTRY_ERROR		= 8;
	public static final int IMPORT_LESSON_USED		= 9;

	//Import state of persons
	public static final int IMPORT_PERSON_CREATED		= 2;
	public static final int IMPORT_PERSON_IGNORED		= 3;
	public static final int IMPORT_PERSON_USED			= 4;

	//Import state of result
	public static final int IMPORT_NUMBER_OF_LINES		= 0;
	public static final int IMPORT_GENERAL_ERROR	 	= 1;

	//Import Error
	public static final int IMPORT_LINE_OFFSET			= 19;
	/**
	 * Error codes are offsets from IMPORT_LINE_OFFSET (19), giving 20 to 29;
	 * IMPORT_ERROR_ENTRY_DUBLICATE is 19 + 10 = 29, the last slot of IMPORT_RES_TEXT. Moving the
	 * offset without shifting that array would pair every error with the wrong text.
	 */
	public static final int IMPORT_ERROR_GENERAL		= IMPORT_LINE_OFFSET+1;
	public static final int IMPORT_ERROR_GENERAL_PROGRAMCODE = IMPORT_LINE_OFFSET+2;
	public static final int IMPORT_ERROR_PERSON_INGORED		= IMPORT_LINE_OFFSET+3;
	public static final int IMPORT_ERROR_PERSON_DATEFORMAT 	= IMPORT_LINE_OFFSET+4;
	public static final int IMPORT_ERROR_PERSON_DATAFORMAT 	= IMPORT_LINE_OFFSET+5;
	public static final int IMPORT_ERROR_LESSON_NOTFOUND	= IMPORT_LINE_OFFSET+6;
	public static final int IMPORT_ERROR_ENTRY_DATEFORMAT	= IMPORT_LINE_OFFSET+7;
	public static final int IMPORT_ERROR_ENTRY_GENERAL		= IMPORT_LINE_OFFSET+8;
	public static final int IMPORT_ERROR_LESSON_ERROR		= IMPORT_LINE_OFFSET+9;
	public static final int IMPORT_ERROR_ENTRY_DUBLICATE	= IMPORT_LINE_OFFSET+10;
	
	
	// Overview mode
	public static final int OVERVIEWMODE_NORMAL				= 0;
	/**
	 * Values 0 to 2 line up with the three rows of OVERVIEW_LAYOUT.
	 */
	public static final int OVERVIEWMODE_EXAMINER			= 1;
	public static final int OVERVIEWMODE_STATUS				= 2;
	
	
	// *****************************
	// Sportplatzdatei column ids
	// *****************************
	
	public static final int BJS_HGN_IMPORT_DS		= 0;
	/**
	 * Zero-based column positions in an imported row; columns 5, 11, 14 and 17 have no constant.
	 */
	public static final int BJS_HGN_IMPORT_NAME		= 1;
	public static final int BJS_HGN_IMPORT_VORNAME	= 2;
	public static final int BJS_HGN_IMPORT_GEBDATE	= 3;
	public static final int BJS_HGN_IMPORT_AK		= 4;
	public static final int BJS_HGN_IMPORT_SPARTE	= 6;
	public static final int BJS_HGN_IMPORT_GRUPPE	= 7; 
	public static final int BJS_HGN_IMPORT_BEHKLASSE= 8; 
	/**
	 * Each V column is one past its D column, and each pair starts three columns after the
	 * previous one: 9/10, 12/13, 15/16, 18/19.
	 */
	public static final int BJS_HGN_IMPORT_D1		= 9;
	public static final int BJS_HGN_IMPORT_V1		= 10;
	public static final int BJS_HGN_IMPORT_D2		= 12;
	public static final int BJS_HGN_IMPORT_V2		= 13;
	public static final int BJS_HGN_IMPORT_D3		= 15;
	public static final int BJS_HGN_IMPORT_V3		= 16;
	public static final int BJS_HGN_IMPORT_D4		= 18;
	public static final int BJS_HGN_IMPORT_V4		= 19;
	
	/**
	 * Lets a loop walk the four pairs with one index; for example, i = 2 reads columns
	 * BJS_HGN_IMPORT_D[2] = 15 and BJS_HGN_IMPORT_V[2] = 16.
	 */
	public static final int[] BJS_HGN_IMPORT_D		= {BJS_HGN_IMPORT_D1, BJS_HGN_IMPORT_D2, BJS_HGN_IMPORT_D3, BJS_HGN_IMPORT_D4};
	public static final int[] BJS_HGN_IMPORT_V		= {BJS_HGN_IMPORT_V1, BJS_HGN_IMPORT_V2, BJS_HGN_IMPORT_V3, BJS_HGN_IMPORT_V4};
	
	// Zeitraum Prüfanfordernisse
	public static final String VFROM_MAP			= "vfrom.map";
	public static final int TIMEFRAME_NONE			= 0;
	public static final int TIMEFRAME_CALENDER		= 1;
	public static final int TIMEFRAME_MILESTONE		= 2;
	public static final int TIMEFRAME_BIRTHDAY		= 3;
	public static final int TIMEFRAME_SPECIALDATE	= 4;
	public static final int TIMEFRAME_PROPS			= 5;
	
	
	
	// Result Algo's
	public static final int RESULT_ADD				= 0;
	public static final int RESULT_AVG				= 1;
	public static final int RESULT_MIN				= 2;
	public static final int RESULT_MAX				= 3;
	/**
	 * Names are in RESULT_ order, so RESULT_OPPS[RESULT_MIN] is "MIN".
	 */
	public static final String[] RESULT_OPPS		= {"ADD", "AVG", "MIN", "MAX"};
	
	public static final long SPORTY_START_DATE		= 0;
	/**
	 * The deprecated Date(int, int, int) constructor adds 1900 to the year and counts months from
	 * 0. It runs once at class initialization in the default time zone, so the stored milliseconds
	 * depend on that zone.
	 */
	public static final long SPORTY_END_DATE		= new Date( 1900, 11, 31).getTime();
	
	public static final long INTERVAL_TMP				= 0;
	public static final long INTERVAL_REAL				= 1;
	public static final long UUID_MAX_DURATION			= 30 * 24; 
	
	public static final int AGE_YEAR				= 0;
	public static final int AGE_REAL				= 1;

	public static final int COMP_OLD				= 1;
	public static final int COMP_NEW				= 2;
	public static final int COMP_EQU				= 3;
	
	public static final int RULE_NEG				= -1;
	public static final int RULE_POS				= 1;
	public static final int RULE_0					= 0;
	public static final int RULE_9999				= 9999;
	public static final int RULE_IGNORE				= 10000;
	

	/**
	 * These positions differ from the RULE_ values, so a rule value such as -1 or 10000 must be
	 * mapped to its position before it can index an array.
	 */
	public static final int POS_RULE_NEG		= 3;
	public static final int POS_RULE_POS		= 2;
	public static final int POS_RULE_9999		= 1;
	public static final int POS_RULE_0			= 0;
	public static final int POS_RULE_10000		= 4;
	
	
	/**
	 * All six orderings of the same three letters, one per entry.
	 */
	public static final String[] DISPLAY_ORDER	= {"GUL", "GLU", "UGL", "ULG", "LGU", "LUG"};
	

	public static final int HGN_ROW_TYPE_NOTHING			= 0;
	public static final int HGN_ROW_TYPE_EXAMINER			= 1;
	public static final int HGN_ROW_TYPE_PERSON				= 2;
	public static final int HGN_ROW_TYPE_LOCATION			= 3;

	
	public static final int POINTS_SUM				= 1;
	public static final int POINTS_MAX				= 100;
	public static final int POINTS_MIN				= 101;
	public static final int POINTS_SUM_MAX_3		= 203;

	
	/**
	 * Indexed as DESCR_MAP[level][position], where level runs from PROG_KEY to LESSON_KEY and
	 * position is a POS_RULE constant; for example, DESCR_MAP[LESSON_KEY][POS_RULE_NEG] is
	 * R.string.le_neg.
	 */
	public static final int[][] DESCR_MAP		= {{R.string.pr_0, R.string.pr_9999, R.string.pr_pos, R.string.pr_neg, R.string.pr_10000},
		{R.string.gr_0, R.string.gr_9999, R.string.gr_pos, R.string.gr_neg, R.string.gr_10000},
		{R.string.ug_0, R.string.ug_9999, R.string.ug_pos, R.string.ug_neg, R.string.ug_10000}, 
		{R.string.le_0, R.string.le_9999, R.string.le_pos, R.string.le_neg, R.string.le_10000}};
	
	/**
	 * static final fixes only the reference, so the table's contents stay mutable and are shared
	 * by every class that reads this interface. Hashtable synchronizes each single call, but a get
	 * followed by a put is not atomic.
	 */
	public static final Hashtable<String, int[]> prefMap	= new Hashtable<String, int[]>();
	
	/**
	 * Rows are indexed by the OVERVIEWMODE_ values, and each row lists its three layout variants
	 * in the same order.
	 */
	public static final int[][] OVERVIEW_LAYOUT	= {{R.layout.lessons_ext, R.layout.lessons_ext_flex, R.layout.lessons_ext_flex_left} ,
		{R.layout.lessons_exam_ext, R.layout.lessons_exam_ext_flex, R.layout.lessons_exam_ext_flex_left},
		{R.layout.lessons_exam_status, R.layout.lessons_exam_status_flex, R.layout.lessons_exam_status_flex_left}};
	
	/**
	 * Holds 17 tips. From slot 14 on, the index no longer matches the resource number: slot 14
	 * holds pro_tip_14a and slot 15 holds pro_tip_16.
	 */
	public static final int[] TIP_TEXT	= {R.string.pro_tip_1, R.string.pro_tip_2, R.string.pro_tip_3, R.string.pro_tip_4, 
		R.string.pro_tip_5, R.string.pro_tip_6, R.string.pro_tip_7, R.string.pro_tip_8, R.string.pro_tip_9, R.string.pro_tip_10, 
		R.string.pro_tip_11, R.string.pro_tip_12, R.string.pro_tip_13, R.string.pro_tip_14, R.string.pro_tip_14a, R.string.pro_tip_16, R.string.pro_tip_17};

	/**
	 * One entry per import code, 30 in all. Codes 0 to 9 and 19 to 29 have their own text, and
	 * R.string.dia_ok fills slots 10 to 18 so the error codes land on their own index; for
	 * example, IMPORT_ERROR_LESSON_NOTFOUND = 25 reads slot 25.
	 */
	public static final int[] IMPORT_RES_TEXT	= {R.string.NUMBER_OF_LINES, R.string.IMPORT_GENERAL_ERROR, R.string.IMPORT_PERSON_CREATED, R.string.IMPORT_PERSON_IGNORED,
			R.string.IMPORT_PERSON_USED, R.string.IMPORT_LESSON_NOT_FOUND, R.string.IMPORT_LESSON_ERROR, R.string.IMPORT_ENTRY_DOUBLE, R.string.IMPORT_ENTRY_ERROR,
			R.string.IMPORT_LESSON_USED,
			R.string.dia_ok, R.string.dia_ok, R.string.dia_ok, R.string.dia_ok, R.string.dia_ok, R.string.dia_ok, R.string.dia_ok, R.string.dia_ok, R.string.dia_ok,
			R.string.IMPORT_LINE_OFFSET, R.string.IMPORT_ERROR_GENERAL, R.string.IMPORT_ERROR_GENERAL_PROGRAMCODE, R.string.IMPORT_ERROR_PERSON_INGORED, 
			R.string.IMPORT_ERROR_PERSON_DATEFORMAT, R.string.IMPORT_ERROR_PERSON_DATAFORMAT, R.string.IMPORT_ERROR_LESSON_NOTFOUND, R.string.IMPORT_ERROR_ENTRY_DATEFORMAT,
			R.string.IMPORT_ERROR_ENTRY_GENERAL, R.string.IMPORT_ERROR_LESSON_ERROR, R.string.IMPORT_ERROR_ENTRY_DUBLICATE};
	
	/**
	 * Each array gives a column position for variant index 0 to 4, and -1 marks a column that
	 * variant lacks. From variant 2 on, the extra columns 8 and 9 push later columns up by two;
	 * for example, DSA_HGN_IMPORT_D1 is 10 for variants 0 and 1 and 12 for variants 2 to 4.
	 */
	public static final int[] DSA_HGN_IMPORT_DS = {0,0,0,0,0};
	public static final int[] DSA_HGN_IMPORT_NAME = {1,1,1,1,1};
	public static final int[] DSA_HGN_IMPORT_VORNAME = {2,2,2,2,2};
	public static final int[] DSA_HGN_IMPORT_GEBDATE = {3,3,3,3,3};
	public static final int[] DSA_HGN_IMPORT_AK = {4,4,4,4,4};
	public static final int[] DSA_HGN_IMPORT_SPARTE = {6,6,6,6,6};
	public static final int[] DSA_HGN_IMPORT_GRUPPE = {7,7,7,7,7};
	public static final int[] DSA_HGN_IMPORT_GRUPPE2 = {-1,-1,8,8,8};
	public static final int[] DSA_HGN_IMPORT_PAYED = {-1,-1,9,9,9};
	public static final int[] DSA_HGN_IMPORT_ANZDSA = {8,8,10,10,10};
	public static final int[] DSA_HGN_IMPORT_SCHWNW = {9,9,11,11,11};
	public static final int[] DSA_HGN_IMPORT_D1 = {10,10,12,12,12};
	public static final int[] DSA_HGN_IMPORT_V1 = {11,11,13,13,13};
	

	

}
