/*
 * Top-level node (level 1) that gathers lessons into SubGroups keyed by group number. createLesson
 * creates each SubGroup on demand and then delegates to it. Sync export, both HTML listings,
 * status collection and ignore-group detection all walk childrenList in insertion order and hand
 * each SubGroup the same parameters. The children map serves lookups and childrenList serves
 * ordered iteration, so a new subgroup must go into both.
 */
package de.obdelix.sportii;

import de.obdelix.sportii.lite.R;
import de.obdelix.sportii.sync.BtDataGroup;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

public class Group extends SportyElement 
{

  //-------------------------------------------------------------------------------------
	public Group(String name) 
  {
		this.name=name;
	}
	
  //-------------------------------------------------------------------------------------
  public Lesson createLesson(int fileRecType, String groupNo, String lessonNo,
  		String text,int type,int grade,int indexOfAge,int min,int max,
  		String extendedType,Property prop,Program program) 
  {
  	// erzeugt Untergruppe, wenn noetig
    SubGroup subgroup=(SubGroup)children.get(groupNo);
    // A null result means this group number has not been seen yet.
    if (subgroup==null)
    {
    	// The new subgroup goes into both the map and the ordered list, so later lessons with the
    	// same groupNo reuse it and every loop over childrenList sees it.
    	subgroup=new SubGroup(groupNo);
    	subgroup.setParent(this);
    	children.put(groupNo,subgroup);
      childrenList.add(subgroup);
    }
    // Lektion in der Untergruppe erzeugen
    return subgroup.createLesson(fileRecType, lessonNo, text, type, grade, indexOfAge, min, max, extendedType, prop, program);
	}
  
  public BtDataGroup createSyncData(Property prop, int[] arrData)
  {
    BtDataGroup dataGroup=new BtDataGroup(getName());
    // With no stored "lastsyncts" the cutoff is 0, so every subgroup whose hasHistory(0) is true
    // is included.
    long lastSyncTs=prop.getLongProperty("lastsyncts",0L);
  	// The double cast through a raw ArrayList reads every child as a SubGroup; createLesson only
  	// ever adds SubGroups.
  	for (SubGroup subGroup:(ArrayList<SubGroup>)(ArrayList)childrenList)
    {
      if (subGroup.hasHistory(lastSyncTs))
      {
        dataGroup.add(subGroup.createSyncData(prop, arrData));
      }
    }
    return dataGroup;
  }
  
	@Override
	public int getLevel() 
	{
		return 1;
	}

  //-------------------------------------------------------------------------------------
	@Override
	public void displayLessons(int id,ArrayList<TextContainer> displays,boolean writeGroupName,
            boolean writeMainGroup,int mainGroupTypePos,
      boolean writeOtherGroups,boolean lessonResults,boolean openLessons,
      boolean closedLessons, boolean ignoreHidden,Hashtable<String,String> nlsTable, Date lastTestDate, 
      boolean showPoints,boolean markWinnersOnly,Program program) 
  {
		// When ignoreHidden is set, a hidden group is skipped together with its whole subtree;
		// otherwise it is shown and marked with the hidden icon.
		if (ignoreHidden? !is("HIDDEN") : true)
    {	
	    if (writeGroupName) 
	    {
        StringWriter result=new StringWriter();
	      // An entry with no sign and no text is added ahead of the header entry; both refer to
	      // this group.
	      displays.add(new TextContainer(id,null,null,this));
	      if (is("HIDDEN")) result.append("<img src='hidden.png'>");
	      result.append("<b><u><font color=blue>"+program.getTranslation(this.getDisplayName())+"</font></u></b>");
        // Points appear only when showPoints is set and they are non-zero; a points winner gets
        // its value wrapped in bold, underline and italic.
        if (showPoints&&(myPoints!=0))
        {
          String pre="";
          String post="";
          if (ptsWinner)
          {
            pre="<b><u><i>";
            post="</i></u></b>";
          }
          result.append(" ("+SportyApplication.nlsSupport.getString(R.string.points_short)+":"+pre+myPoints+post+")");
        }
        // The state sign goes into its own field of the container rather than into the HTML text.
        displays.add(new TextContainer(id,getStateSign(),result.toString(),this));
      }
	    // Unterelemente anzeigen
      displayLessonsPrim(id,displays, writeGroupName, writeMainGroup, mainGroupTypePos, writeOtherGroups,lessonResults,openLessons,closedLessons,ignoreHidden,nlsTable,lastTestDate,showPoints,markWinnersOnly,program);	
    }
	}	

  @Override
  public void displayLessons(StringWriter result,boolean writeGroupName,boolean writeMainGroup,int mainGroupTypePos,
      boolean writeOtherGroups,boolean lessonResults,boolean openLessons,boolean closedLessons, boolean ignoreHidden,Hashtable<String,String> nlsTable, Date lastTestDate, 
      boolean showPoints,boolean markWinnersOnly, Program program)
  {
    if (ignoreHidden? !is("HIDDEN") : true)
    {  
      if (writeGroupName) 
      {
        result.append("<br>");
        // The coloured state sign is written only when closed lessons are listed.
        if (closedLessons)
        {
          result.append("<b><font color="+getStateColor()+">"+getStateSign()+"</font></b>");
        }
        if (is("HIDDEN")) result.append("<img src='hidden.png'>");
        // Unlike the list variant, the name here is not passed through getTranslation and is
        // followed by a colon.
        result.append("<b><u><font color=blue>"+getDisplayName()+"</font></u>:</b>");
        result.append("<br>");
      }
      // Unterelemente anzeigen
      displayLessonsPrim(result, writeGroupName, writeMainGroup, mainGroupTypePos, writeOtherGroups,lessonResults,openLessons,closedLessons,ignoreHidden,nlsTable,lastTestDate,showPoints,markWinnersOnly,program); 
    }
  }  
  
	public void collectStatusInfo(ArrayList<StatusInfo> statusInfos,String rootName) 
  {
    // A group that has never been tried reports -1 points, which keeps it apart from a tried group
    // that scored 0.
    StatusInfo newInfo=new StatusInfo(rootName, getName(), null, 
		    getState()==ELEMENT_SUCCESS,
		    (getState()==ELEMENT_NOTTRIED)?-1:myPoints,
		    null);
    statusInfos.add(newInfo);

  	// The group's own entry comes first, followed by one or more entries from each subgroup, all
  	// tagged with the root name and this group's name.
  	for (SubGroup subGroup:(ArrayList<SubGroup>)(ArrayList)childrenList)
  	{
       subGroup.collectStatusInfo(statusInfos,rootName,getName());
  	}
  }
  
  public void calculateIgnoreGroups(HashSet<String> ignoreGroups)
  {
    for (SubGroup subGroup:(ArrayList<SubGroup>)(ArrayList)childrenList)
    {
      int[] cnt=subGroup.calculateIgnoreGroups();
      // Any subgroup that returns a two-element count whose second value is 0 marks the whole
      // group as ignored; the HashSet keeps the name only once, however many subgroups match.
      if ((cnt.length==2)&&(cnt[1]==0))
      {
        ignoreGroups.add(getName());
      }
    }
  }
}
