/*
 * An ArrayAdapter that colours each row's text from the SportyMaintain entry at the same index in
 * a second list given to the constructor. Rows come from the superclass, so the row layout's root
 * must be a TextView.
 */
package de.obdelix.sportii;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MyMaintainAdapter<T> extends ArrayAdapter<T>
{
	private ArrayList<SportyMaintain> items = null;
	private int textViewResourceId;

	public MyMaintainAdapter()
	{
		super(null, 0);
	}

	public MyMaintainAdapter(Context context, int textViewResourceId, List<T> objects, List<SportyMaintain> list)
	{
		super(context, textViewResourceId, objects);
		// The cast requires an ArrayList; the same list object is kept, not copied.
		this.items = (ArrayList<SportyMaintain>) list;
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getDropDownView(position, convertView, parent);
		initView(v, position);
		return v;
	}

	public ArrayList<SportyMaintain> getItems()
	{
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		initView(v, position);
		return v;
	}

	/**
	 * Order sets priority: deleted (red) beats intersect (green), then name changed (blue), then
	 * lesson modified (magenta), else white.
	 */
	private void initView(View v, int position)
	{
		SportyMaintain diff = items.get(position);

		if (diff.isDeleted())
			((TextView) v).setTextColor(Color.RED);
		else
			if (diff.isIntersect())
				((TextView) v).setTextColor(Color.GREEN);
			else
				if (diff.isNameChanged())
					((TextView) v).setTextColor(Color.BLUE);
				else
					if (diff.isLessonModified())
						((TextView) v).setTextColor(Color.MAGENTA);
					else
						((TextView) v).setTextColor(Color.WHITE);
	}
}
