/*
 * Supplies a fixed help screen to an expandable list: each group is a help title with exactly one
 * child, its body text. The constructor resolves every string resource once, wraps titles in
 * italic bold, joins multi-part bodies, and replaces the first body with an about text for the
 * running edition. The view methods then render titles and bodies as HTML through Html.fromHtml,
 * with ImageTool for images, which requires the context to be a SportyActivity.
 */
package de.obdelix.sportii;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.obdelix.sportii.lite.R;

import java.io.StringWriter;

public class SportyHelpExpandableListAdapter extends BaseExpandableListAdapter implements SportyConstants {
	
	Context context;
	
	/**
	 * Must stay index-aligned with childrenIDs: entry i here titles body entry i, and group i
	 * shows that body as its only child.
	 */
	private int[] groupIDs = {
			R.string.help_0_title,
			R.string.help_1_title,
			R.string.help_2_title,
			R.string.help_3_title,
			R.string.help_12_title,
			R.string.help_13_title,
			R.string.help_16_title,
			R.string.help_14_title,
			R.string.help_15_title,
			R.string.help_4_title,
			R.string.help_5_title,
			R.string.help_6_title,
			R.string.help_exam_title,
			R.string.help_7_title,
			R.string.help_8_title,
			R.string.help_import_title,
			R.string.help_9_title,
			R.string.help_10_title,
			R.string.help_11_title
	};
	
	/**
	 * Each inner array makes one body; when it holds more than one id, the strings are
	 * concatenated into a single child text.
	 */
	private int[][] childrenIDs = new int[][]{
			new int[]{R.string.help_0_text},
			new int[]{R.string.help_1_text},
			new int[]{R.string.help_2_text},
			new int[]{R.string.help_3_text},
			new int[]{R.string.help_12_text},
			new int[]{R.string.help_13_text},
			new int[]{R.string.help_16_text},
			new int[]{R.string.help_14_text},
			new int[]{R.string.help_15a_text,R.string.help_15b_text},
			new int[]{R.string.help_4_text},
			new int[]{R.string.help_5_text},
			new int[]{R.string.help_6_text},
			new int[]{R.string.help_exam_text},
			new int[]{R.string.help_7_text},
			new int[]{R.string.help_8_text},
			new int[]{R.string.help_import_text},
			new int[]{R.string.help_9_text},
			new int[]{R.string.help_10_text},
			new int[]{R.string.help_11_text}
	};

	String[]	groups;
	String[][]	children;
	
	private String getHtmlText () {
		
		// Builds the about text that replaces the first body. The title opens a bold tag that the
		// first appended part closes, and unknown modes fall back to a title without an edition.
		String myTitle = "";
		
		// 0: Lite, 1: Pro, 2: Spec
		switch (SportyApplication.sportIiMode) {
		case 0:	
			myTitle = "<img src='sporty.png'> <b>Sport-ii Lite";
			break;
		case 1:			
			myTitle = "<img src='sporty.png'> <b>Sport-ii Pro";
			break;
		case 2:
			myTitle = "<img src='sporty.png'> <b>Sport-ii Spec";
			break;
		default:
			myTitle = "<img src='sporty.png'> <b>Sport-ii ";
			break;
		}
		StringWriter myWriter = new StringWriter();
		myWriter.append("</b><br><br>");
		myWriter.append(context.getString(R.string.about_sportii));
		return myTitle + myWriter.toString();
	}
	
	public Object getChild(int groupPosition, int childPosition) {
		return children[groupPosition][childPosition];
	}

	public int getChildrenCount(int groupPosition) {
		return children[groupPosition].length;
	}

	
	public TextView getGenericChildView(int height) {		
		// Layout parameters for the ExpandableListView
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		
		TextView textView = new TextView(this.context);
		textView.setLayoutParams(lp);
		
		// Center the text vertically
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		// Set the text starting position
		textView.setPadding(5, 5, 5, 5);
		textView.setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
		return textView;
	}
	
	public TextView getGenericGroupView(int height) {		
		// Layout parameters for the ExpandableListView
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		
		TextView textView = new TextView(this.context);
		textView.setLayoutParams(lp);
		
		// Center the text vertically
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		// Set the text starting position
		textView.setPadding(64, 0, 0, 0);
		textView.setTextAppearance(this.context, android.R.style.TextAppearance_Large);
		return textView;
	}
	
	
	
	public SportyHelpExpandableListAdapter(Context context) {
		super();

		this.context = context;
		
		this.groups = new String[this.groupIDs.length];
		// The second dimension is 1, so every group has one child however many ids made up its
		// body.
		this.children = new String[this.childrenIDs.length][1];
		
		
		
		for (int i = 0; i < this.groupIDs.length; i++)
			this.groups[i] = "<i><b>" + this.context.getString(this.groupIDs[i]) + "</b></i>";
		
		for (int i = 0; i < this.childrenIDs.length; i++) {
			// Multi-part bodies are appended in array order with no separator between the parts.
			if (this.childrenIDs[i].length != 1) {
				StringWriter writer = new StringWriter();
				
				for (int o = 0; o < this.childrenIDs[i].length; o++)
					writer.append(this.context.getString(childrenIDs[i][o]));
				
				this.children[i][0] = writer.toString();
			} else
				this.children[i][0] = this.context.getString(this.childrenIDs[i][0]);
		}
		
		// Runs after context is assigned, since getHtmlText reads the about string from it.
		this.children[0][0] = getHtmlText();

	}

	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions; hasStableIds can report true because the content never changes
		// after construction.
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		// A new TextView is built on every call and convertView is not reused.
		TextView	gui = getGenericChildView(ViewGroup.LayoutParams.WRAP_CONTENT);
		String html = getChild(groupPosition, childPosition).toString();
		
		// The cast to SportyActivity supplies the screen size that ImageTool uses for images in
		// the HTML.
		gui.setText(Html.fromHtml(html, new ImageTool((SportyActivity) context, ((SportyActivity)context).getMyApplication().getScreenSize()), null));
		return gui;
	}

	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	public int getGroupCount() {
		return groups.length;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Group rows get a fixed height of 64 pixels, matching the 64-pixel left padding set in
		// getGenericGroupView.
		TextView	gui = getGenericGroupView(64);
		String html = getGroup(groupPosition).toString();
		
		gui.setText(Html.fromHtml(html, new ImageTool((SportyActivity)context, ((SportyActivity)context).getMyApplication().getScreenSize()), null));
		return  gui;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}	
}
