/*
 * An ArrayAdapter that, when a text height is set, restyles each TextView row after the base
 * adapter builds it. The row gets that pixel text size, between one and textLines lines, and no
 * padding.
 */
package de.obdelix.sportii;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class TextHeightAdapter<T> extends ArrayAdapter<T>
	{
	// Textgröße in Pixel; wird nur angewendet, wenn > 0
	public float textHeight = 0;
	public int textLines = 1;

	public TextHeightAdapter(Context context, int textViewResourceId)
		{
		super(context, textViewResourceId);
		}

	public TextHeightAdapter(Context context, int textViewResourceId, List<T> objects)
		{
		super(context, textViewResourceId, objects);
		}

	public TextHeightAdapter()
		{
		super(null, 0);
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
		{
		View view = super.getView(position, convertView, parent);

		if (view instanceof TextView)
			{
			// A height of 0 or less leaves the base adapter's styling untouched.
			if (textHeight > 0)
				{
				TextView textView = (TextView)view;
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
				// setLines fixes both the minimum and the maximum, so setMaxLines must come after
				// it to let rows grow to textLines.
				textView.setLines(1);
				textView.setMaxLines(textLines);
				textView.setPadding(0, 0, 0, 0);
				}
			}

		return view;
		}
	}
