/*
 * An ArrayAdapter that lets the superclass build each row view and then fills it from a separate
 * list of SportyDisplay objects, not from the adapter's own items. That list must be handed in
 * through setItems before any row is drawn, and it must be index-aligned with the adapter's items.
 * initView shows the reference count or key in a status cell, a full or partial info icon, a state
 * background, and a label with a position suffix.
 */
package de.obdelix.sportii;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.obdelix.sportii.lite.R;

import java.util.ArrayList;

public class MyLessonAdapter<T> extends ArrayAdapter<T>
{
	private boolean showStatus;
	private boolean showPoints;
	private ArrayList<SportyDisplay> items = null;
	private int textViewResourceId;
	private int[] bounds = { 14, 20, 26, 32 };

	public MyLessonAdapter()
	{
		super(null, 0);
		this.showStatus = true;
		this.showPoints = false;
	}
	/**
	 * resource is the row layout and textViewResourceId the label view inside it. showStatus
	 * toggles the status cell, and showPoints shows the key of a single reference.
	 */
	public MyLessonAdapter(Context context, int resource, int textViewResourceId, boolean showStatus, boolean showPoints)
	{
		super(context, resource, textViewResourceId);
		this.textViewResourceId = textViewResourceId;
		this.showStatus = showStatus;
		this.showPoints = showPoints;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getDropDownView(position, convertView, parent);
		initView(v, position);
		return v;
	}

	public ArrayList<SportyDisplay> getItems()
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

	public void setItems(ArrayList<SportyDisplay> items)
	{
		this.items = items;
	}

	/**
	 * Shared by the normal and drop-down rows, so both look the same.
	 */
	private void initView(View v, int position)
	{
		String count;
		TextView status = (TextView) v.findViewById(R.id.spinnerstatus);
		TextView info = (TextView) v.findViewById(R.id.spinnerinfo);

		if (showStatus)
			status.setVisibility(View.VISIBLE);
		else
			status.setVisibility(View.GONE);
		SportyDisplay act = items.get(position);
		int size2 = act.getReferenceSize();
		// With several references the status cell shows their count, for example "3". With one, it
		// shows the first reference's myKey only when showPoints is set.
		if (size2 > 1)
		{
			status.setTextColor(Color.BLACK);
			status.setText("" + items.get(position).getReferenceSize());
		}
		else
		{
			if (showPoints)
				status.setText(act.reference.get(0).myKey);
			else
				status.setText("");
		}
		// The info view is optional in the row layout. A hasInfo value of 0 hides it, a value
		// equal to getReferenceSize shows the full icon, and any other value shows info_un, for
		// example 2 of 3.
		if (info != null)
		{
			int b = act.hasInfo();
			if (b == 0)
			{
				info.setVisibility(View.GONE);
			}
			else
			{
				if (b == act.getReferenceSize())
				{
					info.setVisibility(View.VISIBLE);
					info.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.info));
				}
				else
				{
					info.setVisibility(View.VISIBLE);
					info.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.info_un));
				}

			}
		}
		// States 1, 2 and 3 map to ok, notok and unknown, and every other value gets the empty
		// drawable. The background is set even when the status cell is hidden.
		switch (act.getState())
		{
		case 1:
			status.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.ok));
			break;
		case 2:
			status.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.notok));
			break;
		case 3:
			status.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.unknown));
			break;
		default:
			status.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.empty));
			break;
		}
		TextView tv = (TextView) v.findViewById(textViewResourceId);
		// Row at position 1 among 4 items gets " (2/4)"; a single-item list gets no suffix.
		if (items.size() > 1)
			count = " (" + (position + 1) + "/" + items.size() + ")";
		else
			count = "";
		tv.setText(items.get(position).getDisplayName() + count);
		tv.setTextColor(Color.BLACK);
	}
}
