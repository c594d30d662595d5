/*
 * Represents one recorded attempt at a Lesson, built from a database cursor row and attached to
 * that lesson as its parent. resultvalue holds the result text, optionally followed by "|" and
 * extra property data. getResult and setRawResult work on the part before the separator, while
 * displayProps and getPropertyString read the part after it. calculatePoints asks the parent
 * lesson for points and then applies the level-4 Targetting when one exists. The myPoints and
 * ptsWinner values it leaves behind are used by both HTML renderers. The attempt can also be
 * exported as sync data or as a CSV line.
 */
package de.obdelix.sportii;

import android.database.Cursor;

import de.obdelix.sportii.lite.R;
import de.obdelix.sportii.sync.BtDataHistory;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

/**
  Datenelement: Historie.
 */
public class History extends SportyElement
{

  /**
   * Row id of this entry.
   */
  private int _id;
  private int lessons_id;
  
  /**
   * Milliseconds since the epoch, as consumed by new Date(timestamp).
   */
  private long timestamp;
  
  /**
   * Has the form "result" or "result|properties"; the first "|" splits the two parts.
   */
  private String resultvalue;
  
  /**
   * Marks a training entry: getState then returns 0, isSuccess returns false and the listings show
   * the training icon.
   */
  private boolean zeitlupe;

  //-------------------------------------------------------------------------------------
	public static History fromDB(Lesson lesson,Cursor cursor,boolean successCell) 
  {
    // Expected column order: 0 row id, 1 lesson id, 2 timestamp, 3 result value, 4 success flag, 5
    // training flag. Only the value 1 counts as true for either flag.
    return new History(lesson,
		    cursor.getInt(0),
		    cursor.getInt(1),
		    cursor.getLong(2),
		    cursor.getString(3),
		    (cursor.getInt(4)==1),
		    (cursor.getInt(5)==1),
		    successCell);
  }

  //-------------------------------------------------------------------------------------
	private History(Lesson lesson,int _id,int lessons_id,long timestamp,String resultvalue,
  		boolean isSuccess,boolean zeitlupe, boolean successCell) 
  {
		this._id=_id;
  	this.lessons_id=lessons_id;
  	this.timestamp=timestamp;
  	this.resultvalue=resultvalue;
  	// State is 1 for success and 2 otherwise; the stored state stays as it is even for training
  	// entries.
  	this.state=isSuccess?1:2;
    this.zeitlupe=zeitlupe;
  	
  	// The parent must be a Lesson, because calculatePoints casts it to one.
  	this.setParent(lesson);
	}

  //-------------------------------------------------------------------------------------
  @Override
  public void calculatePoints(int[] tabPoints,Targetting[] targettings,Person person, Date lastTestDate,boolean ignoreFlag)
  {
    Lesson myParent=(Lesson)this.parent;
  	// The parent lesson scores the raw result value at the attempt's own date, not at the current
  	// time.
  	myPoints=myParent.getPoints(resultvalue,person,new Date(timestamp),ignoreFlag);
    // myKey is cleared first so that a key from an earlier run does not survive when no Targetting
    // applies.
    myKey="";
    // The targettings array is indexed by level, so it needs at least 5 entries for index 4.
    Targetting myTargetting=targettings[getLevel()];
    if (myTargetting!=null)
    {
      // The lesson points are turned into text and scored again by the Targetting; for example, 12
      // lesson points are passed on as "12".
      myPoints=myTargetting.getPoints(""+myPoints,person,new Date(timestamp),ignoreFlag);
      myKey=myTargetting.lastKey;
    }
  }

  //-------------------------------------------------------------------------------------
  public BtDataHistory createSyncData(Property prop)
  {
  	// The success flag comes from the stored state rather than getState, so a training entry keeps
  	// its recorded outcome in sync data.
  	return new BtDataHistory(timestamp,resultvalue,state==ELEMENT_SUCCESS,zeitlupe);
  }

  //-------------------------------------------------------------------------------------
  public int get_id() 
  {
    return _id;
  }

  //-------------------------------------------------------------------------------------
  public Date getDate() 
  {
    return new Date(timestamp);
  }

  //-------------------------------------------------------------------------------------
  public int getLessons_id() 
  {
    return lessons_id;
  }

  //-------------------------------------------------------------------------------------
  public String getResult() 
  {
  	// Zusatzdaten abtrennen
  	int separation=resultvalue.indexOf("|");
  	// A separator at index 0 is not treated as one, so "|x" returns the whole string. Example:
  	// "12.5|prop0.v=T" returns "12.5".
  	if (separation>0)
  	{
  	  return resultvalue.substring(0,separation);
  	}
    return resultvalue; 
  }

  //-------------------------------------------------------------------------------------
  public java.lang.String getRawResult()
  {
    // Behaves exactly like getResult.
    int separation=resultvalue.indexOf("|");
    if (separation>0)
    {
      return resultvalue.substring(0,separation);
    }
    return resultvalue;
  }
  
  //-------------------------------------------------------------------------------------
  public java.lang.String getPureResult()
  {
    // Returns the full stored value, including any property part.
    return resultvalue;
  }
  
  //-------------------------------------------------------------------------------------
  @Override
  public int getState()
  {
    // Training hat keinen Status
    if (zeitlupe) return 0;
    return state;
  }
  
  //-------------------------------------------------------------------------------------
  public long getTimestamp() 
  {
    return timestamp;
  }

  //-------------------------------------------------------------------------------------
  @Override
  public boolean hasHistory(long lastTimestamp)
  {
    // The comparison is strict, so an entry stamped exactly at lastTimestamp counts as already
    // synced.
    return timestamp>lastTimestamp;
  }

  //-------------------------------------------------------------------------------------
  public boolean isSuccess() 
  {
  	if (zeitlupe) return false; // Training nicht mitzaehlen
    return (state==ELEMENT_SUCCESS);
  }

  //-------------------------------------------------------------------------------------
  public boolean isTraining()
  {
    return zeitlupe;
  }

  
  //-------------------------------------------------------------------------------------
  public void set_id(int id) 
  {
  	this._id = id;
  }

  //-------------------------------------------------------------------------------------
  public void setLessons_id(int lessons_id) 
  {
  	this.lessons_id = lessons_id;
  }

  //-------------------------------------------------------------------------------------
  public void setResult(String result) 
  {
  	this.resultvalue = result;
  }

  //-------------------------------------------------------------------------------------
  public void setRawResult(String value)
  {
    // The property tail is kept. Example: for "10|a=b", setRawResult("12") gives "12|a=b", while a
    // value with no separator is replaced outright.
    int separation=resultvalue.indexOf("|");
    if (separation>0)
    {
      resultvalue=value+resultvalue.substring(separation);
    }
    else
    {
      resultvalue=value;
    }
  }
  
  //-------------------------------------------------------------------------------------
  public void setTimestamp(long timestamp) 
  {
  	this.timestamp = timestamp;
  }

  //-------------------------------------------------------------------------------------
  @Override
  public void displayLessons(int id,
                             ArrayList<TextContainer> displays,
                             boolean writeGroupName,
                             boolean writeMainGroup,
                             int mainGroupTypePos,
                             boolean writeOtherGroups,
                             boolean lessonResults,
                             boolean openLessons,
                             boolean closedLessons, 
                             boolean ignoreHidden,
                             Hashtable<String,String> nlsTable,
                             Date lastTestDate, boolean showPoints, boolean markWinnersOnly, Program program) 
  {           
  	// Attempts older than lastTestDate are left out; lastTestDate must not be null, because
  	// Date.before(null) throws NullPointerException.
  	if (getDate().before(lastTestDate))
  	{
  		return;
  	}

    if (openLessons)
    {
      String pre="";
      String post="";
      if (ptsWinner)
      {
        pre="<b><u><i>";
        post="</i></u></b>";
      }
      
      // Abgeschlossenen Test anzeigen
      StringWriter result=new StringWriter();
      result.append("- ");
      // With writeOtherGroups the date is shown with its time; otherwise only the date is shown.
      result.append(writeOtherGroups?
      		         SportyApplication.dDateAndTime.format(new Date(timestamp)):
                     SportyApplication.dDateOnly.format(new Date(timestamp)));
      // Only ELEMENT_FAILED is shown in red; every other state, including that of training
      // entries, is shown in green.
      if (state==ELEMENT_FAILED)
      {
          result.append(": <font color=red><b>");
      }
      else
      {
        result.append( ": <font color=green><b>");
      }
      // The result is shown without its property part, and the property part is rendered
      // separately below from the full value.
      result.append(pre+program.getTranslation(getResult())+post);
      result.append( "</b></font>");
      // Daten anhaengen?
      String propString=displayProps(resultvalue,program);
      if (propString.length()>0)
      {
        result.append(" (" +propString+ ")");
      }
      
      if (showPoints)
      {
        result.append(" ("+SportyApplication.nlsSupport.getString(R.string.points_short)+":"+pre+myPoints+post+")");
      }
      
      if (zeitlupe)
      {
        result.append( "&nbsp;<img src='training.png'>");
      }
      else
      {
      	// A placeholder image is added so that entries without the training icon still get an
      	// image.
      	result.append("<img src='empty.png'>");
      }
      
      // When only winners are shown, the entry is built but added only if ptsWinner is set.
      if (markWinnersOnly)
      {
        if (this.ptsWinner)
        {
          displays.add(new TextContainer(id,null,result.toString(),this));
        }
      }
      else
      {
        displays.add(new TextContainer(id,null,result.toString(),this));
      }
       
    }
  }    
      
  //-------------------------------------------------------------------------------------
  @Override
  public void displayLessons(StringWriter result, boolean writeGroupName, boolean writeMainGroup, 
                             int mainGroupTypePos, boolean writeOtherGroups, boolean lessonResults, 
                             boolean openLessons, boolean closedLessons, boolean ignoreHidden,
                             Hashtable<String,String> nlsTable,
                             Date lastTestDate, boolean showPoints, boolean markWinnersOnly,Program program) 
  {               
  	// untaugliche entfernen, wenn nur Sieger angezeigt werden sollen
  	if (!markWinnersOnly||((markWinnersOnly)&&(ptsWinner)))
  	{
  		
	    // In this variant the winner filter above runs before the date check.
	    if (getDate().before(lastTestDate))
	    {
	      return;
	    }
	    
	    if (openLessons)
	    {
	      String pre="";
	      String post="";
        if (ptsWinner)
        {
          pre="<b><u><i>";
          post="</i></u></b>";
        }
	      
	      // Attempts are indented by six spaces when the main group is written.
	      if (writeMainGroup)
	      {
	        result.append("&nbsp;&nbsp;&nbsp;&nbsp;");
	        result.append("&nbsp;&nbsp;");
	      }
	      result.append(writeOtherGroups?
	          SportyApplication.dDateAndTime.format(new Date(timestamp)):
	                SportyApplication.dDateOnly.format(new Date(timestamp)));
	      
	      if (state==ELEMENT_FAILED)
	      {
	        result.append( ": <font color=red><b>");
	      }
	      else
	      {
	        result.append(": <font color=green><b>");
	      }
        result.append(pre+program.getTranslation(getResult()));
        result.append(post);
	      result.append("</b></font>");
        
	      String propString=displayProps(resultvalue,program);
        if (propString.length()>0)
        {
          result.append(" (" +propString+ ")");
        }
        
	      if (showPoints)
	      {
	        result.append(" ("+SportyApplication.nlsSupport.getString(R.string.points_short)+":"+pre+myPoints+post+")");
	      }
        
	      if (zeitlupe)
	      {
	        result.append( "&nbsp;<img src='training.png'>");
	      }
	      else
	      {
	        result.append("<img src='empty.png'>");
	      }
        
	      // Each attempt ends with a line break, so consecutive attempts stack in the shared
	      // writer.
	      result.append("<br>");
	    }
  	}
  }

  //-------------------------------------------------------------------------------------
	public void calculateStatusPrim(int[] counters,int level,boolean countPartialSuccess,HashSet<String> ignoreNodes) 
  {
  }
  
  @Override
  public int getLevel() 
  {  
    // Level 4 is also the index into the targettings array in calculatePoints.
    return 4;
  }
  
  //-------------------------------------------------------------------------------------
  /** Zusatzparameter als Text darstellen */
  public static String displayProps(String stringProperty,Program program)
  {
    StringWriter result=new StringWriter();
    // Zusatzdaten abtrennen
    String type=program.getProperty().getStringProperty("prop0.n",null);
    // Only the part after "|" is parsed; a value with no separator gives an empty property set,
    // and nothing is written for any property.
    Property propResult=new Property(getPropertyString(stringProperty));
    int index=0;
    while (type!=null)
    {
    	String value =propResult.getStringProperty("prop"+index+".v",null);
    	// Properties that have no value in this entry are skipped, but the index still advances.
    	if (value!=null)
    	{
        // The type defaults to "B" and is upper-cased, so "b" is treated as boolean.
        String valueType=program.getProperty().getStringProperty("prop"+index+".t","B").toUpperCase();
        result.write(program.getTranslation(type));
        result.write("=");
        // Example: for prop0.n "Wind" of type B with prop0.v "T", this writes the translated
        // "Wind", then "=", the translated yes text and ";"; any value other than "T" gives the no
        // text.
        if ("B".equals(valueType))
        {
        	// Boolean
        	if ("T".equals(value))
        	{
        		result.write(program.getTranslation(SportyApplication.nlsSupport.getString(R.string.dia_yes)));
        	}
        	else
        	{
        		result.write(program.getTranslation(SportyApplication.nlsSupport.getString(R.string.dia_no)));
        	}
        	result.write(";");
        }
        else if ("I".equals(valueType))
        {
        	// Integer
        }
    	}

      // naechste Eigenschaft
      index++;
      type=program.getProperty().getStringProperty("prop"+index+".n",null);
    }
    // ggf. Pruefung und Ort einfuegen
    if (propResult.getStringProperty("cid",null)!=null) 
    {
      String temp=propResult.getStringProperty("exam",null);
      if (temp!=null)
      {
        result.append(temp+";");
      }

      temp=propResult.getStringProperty("loc",null);
      if (temp!=null)
      {
        result.append(temp+";");
      }      
    }
    return result.toString();
  }
  
  //-------------------------------------------------------------------------------------
  /** holt den Teil hinter | */
  private static String getPropertyString(String resultVal)
  {
    int separation=resultVal.indexOf("|");
    // Unlike getResult, a separator at index 0 counts here, so "|a" yields "a"; with no separator
    // the result is empty.
    if (separation<0)
    {
      return "";
    }
    return resultVal.substring(separation+1);
  }

  //-------------------------------------------------------------------------------------
  /** holt den Teil hinter | */
  public String getPropertyString()
  {
    int separation=resultvalue.indexOf("|");
    if (separation<0)
    {
      return "";
    }
    return resultvalue.substring(separation+1);
  }
  
  @Override
  public void exportToCSV(StringWriter exportText)
  {
  	// The date and the time become two separate CSV fields because the pattern itself contains
  	// ";".
  	SimpleDateFormat format=new SimpleDateFormat("dd.MM.yyyy;HH:mm:ss");
    
  	exportText.append("E;");
  	exportText.append(format.format(new Date(timestamp)));
  	// Semicolons inside the result are replaced by "!" so that they cannot split the field.
  	exportText.append(";"+resultvalue.replace(";","!"));
  	// The raw state is written even for training entries, together with a separate training flag
  	// of 1 or 0.
  	exportText.append(";"+state);
  	exportText.append(";"+(zeitlupe?"1":"0"));
  	exportText.append(";\n");
  }
 
}
