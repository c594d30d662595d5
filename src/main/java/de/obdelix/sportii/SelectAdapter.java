/*
 * Shows string items in a list or drop-down with indentation taken from each item's leading
 * spaces. The closed view and each drop-down row both come from ArrayAdapter first and then pass
 * through initView. initView turns the number of leading spaces into left padding and shows the
 * rest of the text.
 */
package de.obdelix.sportii;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Custom Adapter for a Drop Down Menu.
 * 
 * Used for displaying the indentations within the list
 * 
 * @param <T>
 */

public class SelectAdapter<T> extends ArrayAdapter<T> {
	
	private int layoutResourceId;
	
	public SelectAdapter() {
		super(null,0);
	}
	/**
	 * ArrayAdapter inflates this layout for every row, and initView casts the row to
	 * CheckedTextView and the item to String. So the layout's root must be a CheckedTextView and
	 * the items must be Strings.
	 */
	public SelectAdapter(Context context, int layoutResourceId, List<T> objects) {
		super(context, layoutResourceId, objects);
	}
 
	@Override
	public View getDropDownView(int position, View view, ViewGroup viewGroup) {
		// The superclass already set the full text, leading spaces included; initView then
		// replaces it with the trimmed text.
		view = super.getDropDownView(position, view, viewGroup);
		initView(view, position);
		return view;
	}
 
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		view = super.getView(position, view, viewGroup);
		initView(view, position);
		return view;
	}
 
	private void initView(View view, int position){
		String item = (String) getItem(position);
		CheckedTextView checkedTextView = (CheckedTextView) view;
 
		// leading spaces define the indentation level
		int j= 0;
		// Counts the leading spaces: for "  Run", j is 2, which gives 60 pixels of left padding
		// and the text "Run".
		for(;item.charAt(j) == ' ';j++);
		new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		int left = checkedTextView.getPaddingLeft();
		// Padding is set on every call because ArrayAdapter may reuse a row view that was indented
		// for another item; top, right and bottom are fixed at 2.
		checkedTextView.setPadding(j*30, 2, 2, 2);
		checkedTextView.setText(item.substring(j));
	}
	private void initViewOrig(View view, int position){
		String item = (String) getItem(position);
		CheckedTextView checkedTextView = (CheckedTextView) view;
 
		int j= 0;
		for(;item.charAt(j) == ' ';j++);
		new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		int left = checkedTextView.getPaddingLeft();
		checkedTextView.setPadding(j*30, checkedTextView.getPaddingTop(), 
				checkedTextView.getPaddingRight(), checkedTextView.getPaddingBottom());
		checkedTextView.setText(item.substring(j));
	}
}
