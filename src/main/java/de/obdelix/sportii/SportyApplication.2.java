package de.obdelix.sportii;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import de.obdelix.sportii.lite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

// This file shows part 2 of 11 of the application class. This part reads lines of data
// over HTTP or from local storage, and imports a program file into the database.
// Members used here, declared in other parts:
//   private String addHistory(long timestamp, String result, int lessonId, boolean success, boolean training, int personId)
//   public SQLiteDatabase getDB()
//   public boolean hasFeature(String feature)
public  class SportyApplication extends Application
    implements SharedPreferences.OnSharedPreferenceChangeListener, SportyConstants
{
 private Person selectedPerson;

  public String http_url="http://sport-ii.vendor.example/";


    /**
     * Returns the lines of a file, either from the configured URL or, for the person named
     * "951spii159", from that public storage directory. Errors inside the read are printed, and
     * whatever was read so far is returned.
     */
    public ArrayList<String> executeHttpGet(String filename_) throws Exception
    {

        // wird benötigt, um einen Server anzusprechen und eine URL zu öffnen
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        ArrayList<String> result=new ArrayList<String>();

        BufferedReader in = null;
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);


            String url=sharedPrefs.getString("url",this.http_url);
          // The exact old host value, without a trailing slash, is mapped to the current host
          // before the slash is added.
          if(url.equals("http://sport-ii.oldhost.example"))
            url="http://sport-ii.vendor.example";
         boolean mngProgramIntern=false;
            if(selectedPerson!=null && selectedPerson.getName().equals("951spii159")) {
                url="/951spii159/";
                mngProgramIntern=true;
            }
            if(!url.endsWith("/"))
                url+="/";

            // Only the default host gets the data/ subpath; a custom URL is used as entered, plus
            // a slash.
            if(url.startsWith("http://sport-ii.vendor.example/"))
                url+="data/";

            if(mngProgramIntern)
            {

                File directory = Environment.getExternalStoragePublicDirectory("/951spii159");
                File file = new File(directory+"/"+filename_);

                in =  new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line;
                while ((line = in.readLine()) != null)
                {
                    result.add(line);
                }


            }
            else {

                HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url + filename_).openConnection());
                in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));


                String line;
                while ((line = in.readLine()) != null)
                {
                    line=line.trim();
                    // The HTTP variant trims lines and drops lines of two characters or fewer and
                    // lines starting with '#'. The local-file variant keeps every line unchanged.
                    if(line.length()>2&& line.charAt(0)!='#' )
                        result.add(line);
                }

                in.close();
            }
        } catch (Throwable t) {
                   t.printStackTrace();
        } finally
        {
            if(in!=null)
                try {
                    in.close();
                } catch (IOException e) {
                }
        }


        return result;
    }


    /**
     * Turns the counters and per-row codes from importProgramPrim into a newline-separated report
     * text.
     */
    public String importProgram(String fileName,SportyActivity activity)
    {
        int []failures=importProgramPrim(fileName, activity);


        StringWriter strWriter=new StringWriter();

       // success only means some text was written; when nothing was, the "no data processed" text
       // is returned instead.
       boolean success=false;
        // die ersten 19 Einträge sind Zähler
        for(int i=0;i<19;i++)
            if(failures[i]!=0)
            {
                success=true;
                strWriter.append(getString(IMPORT_RES_TEXT[i],failures[i]));
                strWriter.append("\n");
            }
       // ab Index 19 steht je Zeile der Index des Meldungstexts
       for(int i=19;i<failures.length;i++)
            if(failures[i]!=0) {
                success=true;
                strWriter.append(getString(IMPORT_RES_TEXT[failures[i]], i-18));
                strWriter.append("\n");
            }

        if(!success)
        {
         strWriter.append(getString(R.string.IMPORT_NO_DATA_PROCESSED));
        }

        return strWriter.toString();
    }

    /**
     * Returns int[1000]: low indexes are counters, and from index 19 on each slot holds a message
     * code for one file line. result[1] nonzero means the import stopped early.
     */
    private  int[] importProgramPrim(String fileName,SportyActivity activity)
    {
        int programId=-1;
        // result[0..9]: Zähler, ab result[19]: je Zeile der Index des Meldungstexts
        int []result=new int[1000];

        String programKey=null;
        BufferedReader in = null;
        Cursor c=null;
        SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat df_time=new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");


        File file = new File(fileName);

        // Without the feature only line indexes 0..4 are handled, which is the three header lines
        // plus two data rows. Later lines are only read to advance the progress dialog.
        int maxLines=9999999;
        if(!hasFeature("importprog"))
        {
            // ohne das Feature werden nur die ersten 5 Zeilen verarbeitet
             maxLines=5;
        }

        Charset charset=null;
        try
        {
            // The charset name comes from the preference "impExportCharSet", defaulting to UTF-8.
            // An unknown or invalid name falls back to the platform default.
            charset = Charset.forName(PreferenceManager.getDefaultSharedPreferences(this).getString("impExportCharSet","UTF-8"));
        }
        catch(Throwable t)
        {
            // wenn CharSet nicht bekannt, dann Standard laden
            charset=Charset.defaultCharset();

        }
        Hashtable<String,Person> persons=new Hashtable<String,Person>();
        try {
            // die Zeilenanzahl ermitteln
            in =  new BufferedReader(new InputStreamReader(new FileInputStream(file),charset));
            int lineCnt = 0;


            String line;
            // This first pass only counts lines so the progress dialog knows its maximum.
            while ((line = in.readLine()) != null)
            {
                lineCnt++;
            }
            in.close();

            activity.setMaxProgress(lineCnt);
            // Header lines are excluded from the row count, e.g. a 10-line file reports 7 rows.
            result[0]= (lineCnt - 3);

        } catch (IOException e) {
            // Datei nicht lesbar
            result[1]=20;

        }

        // If the file could not be read in the counting pass, no rows are processed.
        if(result[1]!=0)return result;

        // die Datei erneut durchgehen und ermitteln, welches Programm importiert werden soll


        boolean head=false;
        try {
            in =  new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            String line=null;

            int lineCnt = 0;

            while ((line = in.readLine()) != null)
            {

               // Progress is set before lineCnt advances, so it shows lines finished so far.
               activity.setDialogProgress(lineCnt);
               if(maxLines<=lineCnt)
               {
                   // weitere Zeilen werden nur noch für den Fortschritt gelesen
                   lineCnt++;
                   continue;
               }

                if(lineCnt==0)
                {
                // Kopfzeile: ; ; ; <ProgrammKey>
                String cols[]=line.split(";");
                if(cols.length==4)
                {

                        programKey =cols[3];
                        // The key is matched as "key=<programKey>" anywhere inside properties1.
                        // Anything other than exactly one program marks the import as failed with
                        // code 21.
                        c=getDB().rawQuery("SELECT _id FROM PROGRAMS WHERE properties1 like ?;", new String[]{"%key=" + programKey + "%"});


                        if(c.getCount()!=1)
                        {
                            result[1]=21;
                        }
                        else
                        {
                            c.moveToNext();
                            programId=Integer.valueOf(c.getString(0));
                        }

                    }

                }

                if(lineCnt==2)
                {
                    // zusätzliche Spalte für Personendaten wird optional eingesetzt
                    head=line.contains("extended=1");
                }


               if(result[1]==0 && lineCnt>2)
               {
                   String cols[]=line.split(";");
                   // Rows with fewer than 21 columns are skipped without any counter or message.
                   if(cols.length>=21)
                   {
                       // immer erst die Personenangaben ergänzen bzw. zuordnen
                       String journalPath=null;
                       if(head)
                       {
                           // In the extended layout, column 5 holds a journal path whose commas
                           // stand for semicolons, because semicolon is the column separator.
                           // Column 5 is removed so the later indices match the plain layout, e.g.
                           // 22 columns become 21.
                           journalPath=cols[5].replace(",",";");

                           String []tmp=new String[cols.length-1];

                           System.arraycopy(cols,0,tmp,0,5);
                           System.arraycopy(cols,6,tmp,5,cols.length-6);
                           cols=tmp;
                       }
                       else
                           journalPath="";

                       if("8473cpznnxklwc".equals(programKey))
                       {
                           // bei diesem Programm werden die Spalten 8/9 und 12/13 zusammengefasst
                           cols[8] = cols[8] + ";" + cols[9];
                           cols[12] = cols[12] + ";" + cols[13];


                           String []tmpCols=new String[cols.length-2];

                           System.arraycopy(cols,0,tmpCols,0,9);
                           System.arraycopy(cols,10,tmpCols,9,3);

                           // Merging 8/9 and 12/13 shortens the row by two. Source columns 10..12
                           // move to 9..11, column 13 is dropped, and column 14 onward starts at
                           // index 12.
                           System.arraycopy(cols,14,tmpCols,12,tmpCols.length-12);
                           cols=tmpCols;


                       }

                       Person pers=null;

                       String personName = cols[1];
                       String age = cols[2];
                       String birthday = cols[3];
                       String gender = cols[4];





                       // Persons are cached per name, birthday and gender, so each is looked up or
                       // created once per import. Persons with an unparsable birthday are never
                       // cached, so each of their rows reports code 23 again.
                       pers=persons.get(personName+"_"+birthday+"_"+gender);

                       if(pers==null)
                       {

                           String param[]=new String[3];
                           param[0]=personName;

                           // Only the exact value "m" means male; every other value, including
                           // "M", is stored as 0.
                           param[1]=gender.equals("m")?"1":"0";

                           try
                           {
                              Date bDate = df.parse(birthday);
                              param[2]=Person.fromDateSQL(bDate);
                           }
                           catch(ParseException pe)
                           {
                               param[2]=null;
                               result[3]++;

                               // Row messages go to slot lineCnt+19. The bound keeps the index
                               // below 999, so rows from line index 980 on still update counters
                               // but get no message.
                               int ind=lineCnt+19;
                               if(ind<result.length-1)
                                   result[ind]=23;

                           }

                           if(param[2]!=null)
                           {
                               // A person matches on name, gender flag and birthday in SQL date
                               // form. An existing match counts in result[4]; a newly inserted
                               // person counts in result[2].
                               c = getDB().rawQuery("SELECT _id, name, activeperson, defaultsports, strftime('%Y-%m-%d', birthday), male, properties FROM ATHLETICS WHERE name=? AND male=? and birthday=?;", param);
                               if (c.getCount() == 0)
                               {
                                   // Person muss neu angelegt werden
                                   String sql="INSERT into ATHLETICS (name, birthday, male, defaultsports, activeperson, properties) VALUES "+
                                           "(?, date(?), "+(gender.equals("m")?"1":"0")+", "+programId+", 0,?);";

                                    // Apostrophes are removed from the stored name only.
                                    getDB().execSQL(sql, new Object[]{personName.replace("'",""), param[2], journalPath});

                                    Cursor newCursor = getDB().rawQuery("SELECT _id, name, activeperson, defaultsports, strftime('%Y-%m-%d', birthday), male, properties FROM ATHLETICS WHERE name=? AND male=? and birthday=?;", param);

                                   if(newCursor.getCount()==0)
                                   {
                                       result[3]++;
                                       int ind=lineCnt+19;
                                       if(ind<result.length-1)
                                           result[ind]= 24;
                                   }
                                   else
                                   {

                                       newCursor.moveToNext();
                                       pers = Person.fromDB(newCursor, this);
                                       persons.put(personName + "_" + birthday + "_" + gender, pers);
                                       result[2]++;

                                   }
                                   newCursor.close();

                                }
                               else
                               {
                                   c.moveToNext();
                                   pers=Person.fromDB(c, this);


                                   persons.put(personName + "_" + birthday + "_" + gender, pers);
                                   result[4]++;
                               }
                               // der cursor muss immer geschlossen werden
                               c.close();
                           }

                       }



                           // pers lücken sollen übersprungen werden
                           if (pers != null)
                           {

                               String group = cols[6];
                               String groupSub = cols[7];
                               String lesson = cols[8];

                                // male=2 matches either gender. The ordering puts a
                                // gender-specific lesson before a mixed one, and a lower agemin
                                // first; only the first row is used.
                                String sql = "SELECT _id, lessongroup, lessonsubgroup, lesson, target, targettype, agemin, agemax, male, properties FROM LESSONS WHERE program_id=" + programId +
                               " AND lessongroup=? "+
                               " AND lessonsubgroup=? "+
                               " AND lesson=? "+
                               " AND agemin<=?"+
                               " AND ?<=agemax "+
                               " AND (male=" + (gender.equals("m") ? "1" : "0") + " OR male=2)"+
                               " ORDER BY lessongroup, lessonsubgroup, lesson, male, agemin ";



                               Cursor lessonsCursor=null;

                               try
                               {

                                   lessonsCursor=getDB().rawQuery(sql, new String[]{group, groupSub, lesson, age, age});




                                   // No matching lesson for group, subgroup, lesson, age and
                                   // gender counts in result[5] with code 25.
                                   if(lessonsCursor.getCount()==0)
                                   {
                                       result[5]++;
                                      int ind=lineCnt+19;
                                       if(ind<result.length-1)
                                           result[ind]= 25;
                                   }
                                   else
                                   {
                                    try
                                    {
                                       lessonsCursor.moveToNext();

                                       // Column meanings after the layout adjustments: 13 date, 14
                                       // timestamp, 16 result, 19 success flag, 20 training flag.
                                       // An optional column 21 is appended to the result after
                                       // "|", with commas turned into semicolons.
                                       String dateStr = cols[13];
                                       String timeStampStr = cols[14];
                                   String resultSel = cols[16];
                                   String stateRes = cols[19];
                                   String stateTrain = cols[20];

                                   if(cols.length==22)
                                       resultSel+="|"+cols[21].replace(",",";");

                                       Date date=null;
                                       Long timeStamp=null;
                                       if(dateStr.trim().length()>0)
                                           try
                                           {
                                               date= df_time.parse(dateStr);
                                           }
                                           catch(ParseException pe)
                                           {

                                           }
                                       if(timeStampStr.trim().length()>0)
                                           try
                                           {
                                               timeStamp = Long.valueOf(timeStampStr);
                                           }
                                           catch(NumberFormatException nfe)
                                           {

                                           }

                                       // A row with neither a parseable date nor a numeric
                                       // timestamp counts as failed with code 26.
                                       if(date==null && timeStamp==null)
                                       {
                                           result[8]++;
                                           int ind=lineCnt+19;
                                           if(ind<result.length-1)
                                               result[ind]= 26;

                                       }
                                       else
                                       {

                                       // A numeric timestamp column takes precedence; the parsed
                                       // date is used only when the timestamp is empty or not a
                                       // number.
                                       if(timeStamp==null)
                                           timeStamp=new Long(date.getTime());


                                       // muss prüfen, ob die Leistung schon vorhanden ist
                                       String qs="SELECT timestamp FROM ATH2LES"+
                                               " WHERE program_id="+programId+
                                               " AND timestamp="+timeStamp+
                                               " AND athelics_id="+pers.getId()+
                                               " AND lessons_id="+lessonsCursor.getInt(0)+
                                               " AND (result=? OR result=?) AND success=?"+
                                               " AND training=?;";

                                       // Ergebnis mit und ohne angehängtes | vergleichen, um Duplikate zu erkennen
                                       c=getDB().rawQuery(qs, new String[]{resultSel, resultSel+"|", stateRes, stateTrain});

                                       // An identical entry already stored counts as a duplicate
                                       // in result[7] with code 29.
                                       if(c.getCount()!=0)
                                       {

                                           result[7]++;
                                           int ind=lineCnt+19;
                                           if(ind<result.length-1)
                                               result[ind]= 29;

                                       }
                                       else
                                       {
                                           try
                                           {
                                               // Only "1" counts as true for the success and
                                               // training flags.
                                               addHistory(timeStamp,resultSel,lessonsCursor.getInt(0),stateRes.equals("1"),stateTrain.equals("1"),pers.getId());
                                               result[9]++;
                                           }
                                           catch(Throwable throwable)
                                           {
                                               result[8]++;
                                               int ind=lineCnt+19;
                                               if(ind<result.length-1)
                                                   result[ind]= 27;
                                           }
                                       }
                                       }
                                    }
                                    catch(Throwable t)
                                    {
                                        // unerwarteter Fehler beim Verarbeiten der Zeile
                                        int ind=lineCnt+19;
                                        // Any other error while handling a matched row records
                                        // code 20 without incrementing a counter.
                                        if(ind<result.length-1)
                                            result[ind]= 20;
                                    }
                                     }
                               }
                                catch (Exception ite)
                                {
                                    // Errors from the lesson query count in result[6] with code
                                    // 28.
                                    result[6]++;
                                    int ind=lineCnt+19;
                                    if(ind<result.length-1)
                                        result[ind]= 28;
                                }
                               finally {
                                   if(lessonsCursor!=null)
                                       lessonsCursor.close();
                               }

                           }

                       }
                   }


               // lineCnt advances for every line read, so message slots line up with file lines.
               lineCnt++;

            }

           in.close();

        } catch (IOException e) {
            // Datei nicht lesbar
            result[1]=20;

        }



        return result;
    }

   }
