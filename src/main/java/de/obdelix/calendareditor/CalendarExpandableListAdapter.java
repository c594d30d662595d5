/*
 * Turns the application's calendar list into HTML strings for an expandable list and shows them as
 * TextViews. The constructor does all the building once. Owners and admins get one group per
 * calendar, each with a bullet list of its entry instances. Other roles get calendars merged by
 * their level-1 description and sorted, and each group body is shaped by the "caldisplaystyle"
 * preference. Every group has exactly one child that holds its whole body, and the view methods
 * parse these strings with Html.fromHtml.
 */
package de.obdelix.calendareditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.obdelix.calendareditor.model.Entry;
import de.obdelix.calendareditor.model.Entry.EntryInstance;
import de.obdelix.sportii.ImageTool;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.lite.R;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;

public class CalendarExpandableListAdapter extends BaseExpandableListAdapter implements CalendarConstants{
	/**
	 * HTML group titles, indexed by group position; the constructor always gives it the same
	 * length as children, whose inner arrays each have length 1.
	 */
	String[] groups;
	String[][] children;
	Context c;
	private SportyApplication mApp;
	String myRole;

	
	public CalendarExpandableListAdapter(Context c, SportyApplication mApp, String role) {
		SharedPreferences mPrefs =  PreferenceManager.getDefaultSharedPreferences(c);
		// Missing preference falls back to "0", the style that lists entries with a shared
		// place/person heading.
		String displayStyle = mPrefs.getString("caldisplaystyle", "0");
		int level;
		this.c = c;
		this.mApp = mApp;
		this.myRole = role;
		
		Entry.getKeyBeginning();
		
		// admin or owner case:
		if ("owner".equals(myRole) ||  "admin".equals(myRole)  ) {
			level = 1;
			if ("owner".equals(myRole))
				level = 15;
			if ("admin".equals(myRole))
			level = 15;
			// One group per calendar in list order, with no merging, so group i always matches
			// calendarList index i.
			groups = new String[mApp.calendarList.size()];
			children = new String[mApp.calendarList.size()][1];
			
			for (int i = 0; i< mApp.calendarList.size() ; i++) {
				groups[i] = mApp.calendarList.get(i).getHtmlDescription(level);
			}
			for (int i = 0; i < mApp.calendarList.size(); i++) {
				StringWriter sw = new StringWriter();
				ArrayList<EntryInstance> instances = mApp.calendarList.get(i).getEntryInstances();
				for (int j = 0; j < instances.size(); j++) {
					sw.append("&nbsp;&nbsp;<b><font color='black'>*</font></b>&nbsp;");
					sw.append(instances.get(j).toHtmlString(0));
					sw.append("<br>");
				}
				
				// A calendar with validity 0 and a nonzero date gets an extra "..." bullet after
				// its instances.
				if (mApp.calendarList.get(i).getValidity() == 0 && mApp.calendarList.get(i).getDate() != 0) {
					sw.append("&nbsp;&nbsp;<b><font color='black'>*</font></b>&nbsp;");
					sw.append("...");
					sw.append("<br>");
				}
				children[i][0] = sw.toString(); 
			}
			}
		else {
			// pkHashtable collects the entry instances of every calendar that shares a level-1
			// description; arrayHashtable collects those calendars' level-14 descriptions.
			Hashtable <String, ArrayList<EntryInstance>> pkHashtable = new Hashtable<String, ArrayList<EntryInstance>>();
			Hashtable <String, ArrayList<String>> arrayHashtable = new  Hashtable<String,ArrayList<String>>();
		// other users all types of roles:
		ArrayList<String> gruppen = new ArrayList<String>();
		
		for (int i = 0; i< mApp.calendarList.size(); i++) {
			level = 1;
			String mKey = mApp.calendarList.get(i).getHtmlDescription(level);
			
			// The first calendar with a given key creates its lists; later ones append to them, so
			// two calendars both described "Training" become one group.
			if (gruppen.contains(mKey) == false){
				gruppen.add(mKey);
				pkHashtable.put(mKey, new ArrayList<EntryInstance>());
				arrayHashtable.put(mKey, new ArrayList<String>());
			}
			ArrayList<EntryInstance> vArray = pkHashtable.get(mKey);
			vArray.addAll(mApp.calendarList.get(i).getEntryInstances());
			ArrayList<String> aArray = arrayHashtable.get(mKey);
			aArray.add(mApp.calendarList.get(i).getHtmlDescription(14));
			
		}
		
		// Sorting uses the raw key, including any "[[...]]" part, so that part still affects order
		// even though the title hides it.
		Collections.sort(gruppen);
		groups = new String[gruppen.size()];
		children = new String[gruppen.size()][1];
		
		for (int i = 0; i< gruppen.size(); i++) {
			StringWriter apsw = new StringWriter();
			String mKey = gruppen.get(i);
			// strip a "[[...]]" part from the displayed group title
			int start = mKey.indexOf("[[");
			int end = mKey.indexOf("]]");
			
			// Strips only when "[[" comes before "]]". For example, "A[[x]]B" gives start 1 and
			// end 4, so the title is "A" plus "B", which is "AB". "]]A[[" is left as is.
			if (start >= end || start < 0 || end < 0){ }
			else {
				mKey = mKey.substring(0, start) + mKey.substring(end+2);
			}
			groups[i] = "<font color='black'>" + mKey + "</font>";
			
			// Style "1" lists calendar descriptions, "0" lists entries, and "2" does both. Any
			// other value leaves the child as an empty string.
			if ("1".equals(displayStyle) || "2".equals(displayStyle)) {
			ArrayList<String> alist = arrayHashtable.get(gruppen.get(i));
			Collections.sort(alist);
			for (int j = 0; j< alist.size(); j++){
				if  (j > 0) apsw.append("<br>");
				apsw.append("<font color='darkgray'>");
				
				apsw.append(alist.get(j));
				apsw.append("<br>");
				apsw.append("</font>");
			}
			apsw.append("<br>");
					}
			if ("0".equals(displayStyle) || "2".equals(displayStyle)) {
			
			apsw.append("<font color='darkgray'>");
			ArrayList<EntryInstance> vlist = pkHashtable.get(gruppen.get(i));
			Collections.sort(vlist);
			HashSet<String> summarySet = new HashSet<String>();
			HashSet<String> infoSet = new HashSet<String>();
			// Gathers the distinct trimmed place (DATA_WHERE) and person (DATA_WHO) values, with
			// null counted as "". One null entry and one "Hall" entry therefore give a set of size
			// 2.
			for (int j = 0; j< vlist.size(); j++){
				EntryInstance vEntry = vlist.get(j);
				String summary = vEntry.getString(DATA_WHERE);
				summary = summary == null ? "" : summary;
				if (summary != null) summarySet.add(summary.trim());
				String info = vEntry.getString(DATA_WHO);
				info = info == null ? "" : info;
				if (info != null) infoSet.add(info.trim());
			}
			// Only style "0" prints a value that all entries share, once at the top. When values
			// differ, each entry prints its own further down.
			if ("0".equals(displayStyle) == true){
				if (summarySet.size() == 1)
					apsw.append("<u>" + summarySet.toArray()[0].toString() + "</u><br>");
				
				if (infoSet.size() == 1)
					apsw.append("<i>" + infoSet.toArray()[0].toString() + "</i><br>");
			}
			apsw.append("</font>");
			Calendar prevCal  = Calendar.getInstance();
			// A heading is printed whenever year or month changes from the last heading. Starting
			// at epoch 0 means the first listed entry gets one unless it falls in that same month.
			prevCal.setTimeInMillis(0);
			boolean moreInfoFlag = false;
			for (int j = 0; j< vlist.size(); j++){
				EntryInstance vEntry = vlist.get(j);
				// Once set, the flag stays set. It is checked before the validity-3 skip, so
				// skipped entries can still add the trailing "..." bullet.
				if (moreInfoFlag == true || vEntry.getValidity() == 0 && vEntry.getDate() != 0L)
					moreInfoFlag = true;
				// Validity-3 entries are hidden here but were already counted in the place and
				// person sets above.
				if (vEntry.getValidity() == 3) continue;
				Calendar currentCal = Calendar.getInstance();
				currentCal.setTime(vEntry.date);
				if (prevCal.get(Calendar.YEAR) != currentCal.get(Calendar.YEAR)  || 
						prevCal.get(Calendar.MONTH) != currentCal.get(Calendar.MONTH) ){
					apsw.append("<br><h3><font color='black'>" + SportyApplication.dDateTimeStampPostMonthYear.format(vEntry.date) + "</font></h3>");
					prevCal = currentCal;
				}
				apsw.append("<b><font color='blue'>*</font></b>&nbsp;");
				apsw.append("<font color='black'><b>" + vlist.get(j).toHtmlString(0) + "</b></font>");
				apsw.append("<font color='darkgray'>");
				// Per-entry place and person lines appear only when values differ across the
				// group. When both are printed they share one line, joined by "; ".
				if (summarySet.size() > 1  && vEntry.getString(DATA_WHERE) != null)
					apsw.append("<br>&nbsp;&nbsp;&nbsp;<u>" + vEntry.getString(DATA_WHERE) + "</u>");
				if (infoSet.size() > 1 && vEntry.getString(DATA_WHO) != null) {
					if (summarySet.size() > 1 && vEntry.getString(DATA_WHERE) != null)
						apsw.append("; ");
					else
						apsw.append("<br>&nbsp;&nbsp;&nbsp;");
					apsw.append("<i>" + vEntry.getString(DATA_WHO) + "</i>");
				}
				apsw.append("<br>");
				apsw.append("</font>");
			}
			if (moreInfoFlag == true) {
				apsw.append("<b><font color='blue'>*</font></b>&nbsp;");
				apsw.append("<font color='black'><b>...</b></font>");
			}
			}
			children[i][0] = apsw.toString();
		}
		
	}
	}
	


	/**
	 * Each inner array has length 1, so childPosition is 0 for any valid call.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return children[groupPosition][childPosition];
	}

	public int getChildrenCount(int groupPosition) {
		return children[groupPosition].length;
	}

	/**
	 * The argument becomes the layout height, and callers pass WRAP_CONTENT. Children are indented
	 * 64 px, against 48 px for groups.
	 */
	public TextView getGenericChildView(int topMargin) {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,topMargin);
		TextView textView = new TextView(c);
		textView.setLayoutParams(lp);
		// Center the text vertically
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// Set the text starting position
		textView.setPadding(64, 5, 5, 5);
		textView.setTextColor(Color.BLACK);
		textView.setTextAppearance(c, android.R.style.TextAppearance_Medium);
		textView.setFocusable(false);
		textView.setFocusableInTouchMode(false);
		textView.setSelectAllOnFocus(false);
		return textView;
	}
	
	public TextView getGenericGroupView(int topMargin) {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,topMargin);
		TextView textView = new TextView(c);
		textView.setLayoutParams(lp);
		// Center the text vertically
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// Set the text starting position
		textView.setPadding(48, 5, 5, 5);
		textView.setTextColor(Color.BLACK);
		textView.setTextAppearance(c, android.R.style.TextAppearance_Large);
		textView.setFocusable(false);
		textView.setFocusableInTouchMode(false);
		textView.setSelectAllOnFocus(false);
		return textView;

	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		TextView textView = getGenericChildView(ViewGroup.LayoutParams.WRAP_CONTENT);
		String sText = getChild(groupPosition, childPosition).toString();
		// The context must be a CalendarMaintain, or the cast throws ClassCastException. ImageTool
		// is passed to Html.fromHtml as the image getter for any img tags.
		ImageTool it = new ImageTool((CalendarMaintain) c, ((CalendarMaintain) c).getMyApplication().getScreenSize());
		// A new TextView is built on every call and convertView is not reused.
		textView.setText(Html.fromHtml(sText, it , null));

		textView.setFocusable(false);
		textView.setFocusableInTouchMode(false);
		textView.setSelectAllOnFocus(false);
		return textView;
	}

	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	public int getGroupCount() {
		return groups.length;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		TextView textView = getGenericGroupView(ViewGroup.LayoutParams.WRAP_CONTENT);
		String sText = getGroup(groupPosition).toString();
		ImageTool it = new ImageTool((CalendarMaintain) c, ((CalendarMaintain) c).getMyApplication().getScreenSize());
		Spanned sp = Html.fromHtml(sText, it , null);
		textView.setText(sp);
		// Stores the group position under the R.plurals.menuItem tag key so handlers holding the
		// view can read it back.
		textView.setTag(R.plurals.menuItem, new Integer(groupPosition) );
		textView.setFocusable(false);
		textView.setFocusableInTouchMode(false);
		textView.setSelectAllOnFocus(false);
		return textView;
	}

	/**
	 * Ids are positions within the arrays fixed by the constructor.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Child rows report as not selectable, so the list does not treat them as clickable items.
	 */
	public boolean isChildSelectable(int arg0, int arg1) {
		return false;
	}

}
