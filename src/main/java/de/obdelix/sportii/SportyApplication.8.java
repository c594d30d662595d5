package de.obdelix.sportii;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.nfc.FormatException;
import de.obdelix.sportii.lite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class SportyApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, SportyConstants {

	public static SimpleDateFormat dDateAndTimeNDH = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	public static SimpleDateFormat dDateOnly4HGN = new SimpleDateFormat("dd.MM.yyyy");
    public static PersistentProperty globalProperty = null;

    /**
	 * holds the current selected program
	 */
	private Program selectedProgram = null;


	/**
	 * Returns -2 for an unknown file version, otherwise 0, even when the file is missing or
	 * reading fails partway; rows inserted before a failure remain.
	 */
	public int importFromHGNDSA(Program program, Hashtable<String, String> s_lessonsByName, Hashtable<String, String> prgProps,
			boolean HGN_fileFormatChecked, String fname, int maxProgress, ProgressDialog pd, ExaminerLessonsActivity objA)
	{
		int progress = 0;
		// value substitutions per discipline, taken from the "_m" program properties
		Hashtable<String, Hashtable> hUNS = new Hashtable<String, Hashtable>();

		if(pd != null)
		{
			setText(getString(R.string.exam_load_info1), pd, objA);
			pd.setMax(prgProps.keySet().size());
		}
		for(Iterator iter = prgProps.keySet().iterator(); iter.hasNext(); )
		{
			if(pd != null) pd.setProgress(progress);
			progress++;
			String key = (String)iter.next();
			if(key.endsWith("_m"))
			{

				String v = (String)prgProps.get(key);
				// Strips "_m" to get the discipline the substitutions apply to.
				String k = key.substring(0, key.length()-2);

				// "value:substitute" pairs separated by commas
				String[] a = v.split(",");
				Hashtable<String, String> hUNS_D = new Hashtable<String, String>();
				for(int i =0; i < a.length; i++)
				{
					String[] v_sb = a[i].split(":");
					// Pairs without exactly one colon are ignored.
					if(v_sb.length == 2)
					{
						hUNS_D.put(v_sb[0], v_sb[1]);
					}
				}
				hUNS.put(k, hUNS_D);
			}
		}
		
		ArrayList<Lesson> lessons = loadLessons(selectedProgram, selectedProgram, -1, false, 0, null, null);
		// populate lessons by id
		Hashtable<String, Lesson> s_lessonsById = new Hashtable<String,Lesson>();
		for(Lesson s : lessons) s_lessonsById.put(s.getId() + "", s);
		Hashtable s_athletics = new Hashtable();
		Hashtable examiners = new Hashtable();
		Hashtable locations = new Hashtable();
        HashSet s_sparten = new HashSet();
		HashSet s_grp = new HashSet();
		HashSet s_grp2 = new HashSet();
		Property pr = program.getProperty();
		// The file is only read when the program's "cid" is 1.
		if(pr.getIntProperty("cid", 0) == 1)
		{
			File file = new File(fname);
			if(file.exists())
			{
				if(pd != null)
				{
					pd.setMax(maxProgress);
					setText(getString(R.string.exam_load_info7), pd, objA);
				}					
				try
				{
					String key = program.getProperty().getStringProperty("key", "");
					Charset csC = null;
					try
					{
						// A charset stored per program key overrides the program's own setting; an
						// unknown or missing name falls back to the platform default.
						csC = Charset.forName(globalProperty.getStringProperty("prop6.v." + key,
								program.getProperty().getStringProperty("prop6.v", null)));
					}
					catch(Throwable e)
					{
						// no usable charset configured, read with the default one
						csC = null;
					}

					BufferedReader in = null;
					if(csC != null)
						in = new BufferedReader(new InputStreamReader(new FileInputStream(file), csC));
					else
						in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
					String line;
					int i = 0;
					Date date = new Date();
					int version = 0;
					String brandImportID = "";
					int section=0;
					while((line = in.readLine()) != null)
					{
						if(pd != null) pd.setProgress(i);
						i++;
						// Without exactly three header fields, version stays 0 and the date stays
						// "now".
						if(i == 1) 
						{
							// header line: version;date;import id
							String[] splits = line.split(";");
							if(splits.length == 3)
							{
								try
								{
									if("-".equals(splits[0]) || "1".equals(splits[0])) version = 1;
									else
									if("2".equals(splits[0])) version = 2;
									else
									if("3".equals(splits[0])) version = 3;
									else
									if("4".equals(splits[0])) version = 4;									
									else
									{
										// An unknown version aborts the import with -2 after
										// closing the reader; nothing has been written to the
										// database yet.
										throw new FormatException("Invalid Import File Format: " + splits[0]);
									}
									globalProperty.setIntProperty("fileVersion." + program.getProperty().getStringProperty("key", ""), version);
									date = dDateAndTimeNDH.parse(splits[1]);
                                    brandImportID = splits[2];
								}
								catch(FormatException e)
								{
									
									in.close();
									return -2;
								}
								catch(Throwable e)
								{
									// An unparsable date falls back to now, but the version is
									// already stored.
									date = new Date();
								}
							}
						}
						// skip first line
						if(i == 1) continue;
						if(line.startsWith("Nr;K\u00fcrzel;Name")) 
						{
							if(pd != null) setText(getString(R.string.exam_load_info8), pd, objA);
							section = 1;
							continue;
						}
						if(line.startsWith("DS;Name;Vorname;")) 
						{
							if(pd != null) setText(getString(R.string.exam_load_info9), pd, objA);
							section = 2;
							continue;
						}
						if(line.startsWith("Nr;Abnahmeort")) 
						{
							if(pd != null) setText(getString(R.string.exam_load_info10), pd, objA);
							section = 3;
							continue;
						}

						// Lines before the first section header are ignored.
						if(section == 0) continue; // skip line if section is not defined
						String[] split = line.split(";");
						for(int j = 0; j < split.length; j++) split[j] = split[j].trim();
						
						if(split.length > 0)
						if(section == 1)
						{	
							Examiner objExaminer = new Examiner(split[0], split[1], split[2]);
							examiners.put(objExaminer.getNr(), objExaminer);
						}
						else if(section == 3)
						{
							Location objLocation = new Location(split[0], split[1]);
							locations.put(objLocation.getNr(), objLocation);
						}
						else if(section == 2)
						{
							// write athlete to DB and import its results
							int D = Integer.valueOf(split[DSA_HGN_IMPORT_DS[version]]);
							String GDatum = split[DSA_HGN_IMPORT_GEBDATE[version]];

							Date GD = dDateOnly4HGN.parse(GDatum);

							String sparte = split[DSA_HGN_IMPORT_SPARTE[version]].trim().replace(";", ",");
							String gruppe = split[DSA_HGN_IMPORT_GRUPPE[version]].trim().replace(";", ",");
							String gruppe2 = "";
							String payed = "";
							// The second group and paid columns exist only from version 2 on.
							if(version >= 2)
							{
								gruppe2 = split[DSA_HGN_IMPORT_GRUPPE2[version]].trim().replace(";", ",");
								// A "-" in the paid column counts as empty and is left out of the
								// properties.
								payed = split[DSA_HGN_IMPORT_PAYED[version]].trim().replace("-", "");
							}
							String dsas = split[DSA_HGN_IMPORT_ANZDSA[version]].trim().replace(";", ",");				
							String schnw = split[DSA_HGN_IMPORT_SCHWNW[version]].trim().replace(";", ",");				
							if(sparte.length() > 0) s_sparten.add(sparte);
							if(gruppe.length() > 0) s_grp.add(gruppe);
							if(gruppe2.length() > 0) s_grp2.add(gruppe2);
							
							// Stored name is "Name, Vorname (DS)"; the athlete is male when the
							// age class starts with "M".
							Person objPerson = new Person(0, split[DSA_HGN_IMPORT_NAME[version]] + ", " + split[DSA_HGN_IMPORT_VORNAME[version]] + " (" + D + ")", GD, 
									(split[DSA_HGN_IMPORT_AK[version]].startsWith("M")), 
									program.getId(), 1,
									  "ds=" + D, this);
							s_athletics.put(objPerson.getId(), objPerson);
							ContentValues contentValues = new ContentValues();
							contentValues.put("name", objPerson.getName());
							contentValues.put("birthday", Person.fromDateSQL(objPerson.getBirthday()));
							contentValues.put("male", objPerson.isMale() ? 1:0);
							contentValues.put("defaultsports", 0);
							contentValues.put("activeperson", 0);
							contentValues.put("properties",	"eds=" + D + ";" 
										+ "key=" + key +";"
										+ (sparte.length() > 0 ? "spr=" + sparte + ";" : "")
										+ (payed.length() > 0 ? "payed=" + payed + ";" : "")
										+ (gruppe.length() > 0 ? "grp=" + gruppe + ";" : "")
										+ (gruppe2.length() > 0 ? "grp2=" + gruppe2 + ";" : "")
										+ (dsas.length() > 0 ? "dsas=" + dsas + ";" : "")
										+ (schnw.length() > 0 ? "schnw=" + schnw + ";" : "")
							);
							getDB().insert("ATHLETICS", null, contentValues);								
							// Must follow the insert directly so the id is the athlete row just
							// written; result rows below refer to it.
							Cursor rsLI = getDB().rawQuery("select last_insert_rowid();", new String[]{});
							rsLI.moveToNext();
							int last_insertid = rsLI.getInt(0);
							objPerson.setId(last_insertid);
							boolean finish = false;
							for(int idx = 0; !finish; idx++)
							{
								// Each discipline takes three columns, starting at
								// DSA_HGN_IMPORT_D1; the loop ends at the first discipline the row
								// is too short to hold, so rows may carry any number of results.
								if(split.length >= DSA_HGN_IMPORT_D1[version] + idx * 3 + 2)
								{
									String d = split[DSA_HGN_IMPORT_D1[version] + idx * 3];
									String r = split[DSA_HGN_IMPORT_V1[version] + idx * 3];
									// check for substition
									Hashtable v = hUNS.get(d);
									if(v == null)
									{
										// pad the result to the configured number of decimals
										String anz = (String)prgProps.get(d + "_t");
										if(anz!= null)
										{
											int nAnz = Integer.valueOf(anz);
											if(r.contains(","))
											{
												int l2Pos = r.length() - (r.indexOf(",")+1);
												// Pads the decimals after the comma up to the "_t"
												// count, e.g. "12,5" with 2 gives "12,50"; at most
												// ten digits can be added.
												r = r + "0000000000".substring(0	,nAnz - l2Pos);
											}
											else
											{
												// A result without a comma gets a comma and zeros,
												// e.g. "12" with 2 gives "12,00".
												r= r + ",0000000000".substring(0, nAnz + 1);
											}
										}
									}
									else
									{
										String alt = r;
										String neu = (String)v.get(r);
										if(neu != null)
										{
											// A mapped "ok" replaces the result; any other mapping
											// keeps the raw value after "ok|val=". Values missing
											// from the map stay unchanged.
											if(!"ok".equals(neu))
												r = "[" + neu 
													+ "] " + "ok|val=" + alt;
											else
												r = "ok";
										}
									}

									int nAlter = objPerson.getAge(program.getAgeMode(), 
												date);
									// Lesson names are the first letter of the age class, the age
									// on the header date, "_" and the discipline, e.g. "M" + 12 +
									// "_" + d gives "M12_d".
									String lId = (String)s_lessonsByName.get(
										"" + split[DSA_HGN_IMPORT_AK[version]].charAt(0) + nAlter + "_" + d);
									if(lId != null)
									{
										int points = s_lessonsById.get(lId).getTargetting().getPoints(r, 
												objPerson, getToday(), objPerson.isMale());
										// Only the result is bound as a parameter; success is 1
										// only when the targetting scores more than zero points.
										String SQL = "INSERT into ATH2LES(program_id , timestamp ,  athelics_id , lessons_id , result , success, training) " + "VALUES (" + program.getId() + ", " + date.getTime() + ", " + last_insertid + ", " + lId + ", ?, " + (points > 0 ? "1" : "0") + ", 0)";
										getDB().execSQL(SQL, new Object[]{r});
									}
								}
								else
								{
									finish = true;
								}
							}
						}						
					}
					in.close();
					// Import date and import id are saved only after the whole file was read.
					globalProperty.setStringProperty("prop4.v." + program.getProperty().getStringProperty("key", ""), dDateAndTimeNDH.format(date));
					globalProperty.setStringProperty("prop7.v." + program.getProperty().getStringProperty("key", ""), brandImportID);
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}

			}
		}
		if(pd != null) setText(getString(R.string.exam_load_info11), pd, objA);
		// These files are written in every case, empty when no file was imported.
		writeObject(examiners, program.getProperty().getStringProperty("key", "") + ".exam");
		if(pd != null) setText(getString(R.string.exam_load_info12), pd, objA);
		writeObject(locations, program.getProperty().getStringProperty("key", "") + ".locs");
		if(pd != null) setText(getString(R.string.exam_load_info13), pd, objA);
		writeObject(s_sparten, program.getProperty().getStringProperty("key", "") + ".sect");
		writeObject(s_grp, program.getProperty().getStringProperty("key", "") + ".grop");
		writeObject(s_grp2, program.getProperty().getStringProperty("key", "") + ".grop2");
		return 0;
	}
	
	
}
