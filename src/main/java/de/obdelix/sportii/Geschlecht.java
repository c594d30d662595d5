/*
 * Holds a sex code as a level-4 data element of the lesson tree. Both lesson listings leave it out
 * entirely, so its only visible output is the label from getDisplayName.
 */
package de.obdelix.sportii;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
Datenelement: Geschlecht.
*/
public class Geschlecht extends SportyElement 
{
  /**
   * Code read by getDisplayName: 2 means both, 1 means male, and any other value means female.
   */
  int male;
  //-------------------------------------------------------------------------------------
	public Geschlecht(int male) 
  {
    this.male=male;
  }
  
  /** liefert Geschlecht */
  public int getSex()
  {
    return male;
  }
  
	@Override
	public int getLevel() 
	{
		return 4;
	}

	@Override
	public void displayLessons(int id,ArrayList<TextContainer> displays,
			boolean writeGroupName,boolean writeMainGroup,int mainGroupTypePos,
      boolean writeOtherGroups,
      boolean results,boolean open,boolean closed, boolean ignoreHidden,
      Hashtable<String,String> nlsTable, Date lastTestDate, boolean showPoints,boolean markWinnersOnly,Program program) 
  {
    // Geschlecht wird nicht angezeigt
	}

  @Override
  public void displayLessons(StringWriter result,boolean writeGroupname,boolean writeMainGroup,
                               int mainGroupTypePos,boolean writeOtherGroups,boolean lessonResults,boolean openLessons,
                               boolean closedLessons, boolean ignoreHidden,Hashtable<String,String> nlsTable,
                               Date lastTestDate,boolean showPoints,boolean markWinnersOnly,Program program)
  {
  }

  @Override
  public String getDisplayName() 
  {
    // Example: male=1 yields "männlich", male=2 yields "weibl./männl.", and male=0 or any other
    // value yields "weiblich".
    return (male==2)?"weibl./m\u00E4nnl.":(male==1)?"m\u00E4nnlich":"weiblich";
  }
}
