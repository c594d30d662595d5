package de.obdelix.calendareditor;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A specialized ArrayList Adapter to use with ListViews.
 * This Adapter resizes Textviews to the given textHeight
 * and uses textLines lines per entry at max.
 *
 * @param <T>
 */
public class TextHeightAdapter<T> extends ArrayAdapter<T> 
{
	/**
	 * create a new adapter. used as super() for future constructors
	 */
	public TextHeightAdapter()
	{
		super(null, 0);
	}

	/**
	 * @param context the context to be used
	 * @param textViewResourceId the resource to create Views from, if req
	 */
	public TextHeightAdapter(Context context, int textViewResourceId) 
	{
		super(context, textViewResourceId);
	}
	
	/**
	 * @param context the context to be used
	 * @param textViewResourceId the resource to create Views from, if req
	 * @param objects the List of data to be used by this adapter
	 */
	public TextHeightAdapter(Context context, int textViewResourceId, List<T> objects) 
	{
		super(context, textViewResourceId, objects);
	}
	
	/**
	 * If the value is > 0, all TextView will be resized to use
	 * text size of textHeight and other properties set accordingly
	 */
	public float textHeight = 0;
	/**
	 * The maximum number of lines to use, if textHeight > 0
	 */
	public int textLines = 1;

	/**
	 * override View getView() to provide resizing and
	 * different max lines
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = super.getView(position, convertView, parent);
		// Views are recycled, so a view changed while textHeight was positive keeps these settings
		// after textHeight is set back to 0.
		if (v instanceof TextView && textHeight > 0)
		{
			TextView tv = (TextView) v;
			// The size is in raw pixels and is not scaled by density or font setting.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
			// setLines fixes both min and max at one line. setMaxLines then raises only the max,
			// so rows grow from one line up to textLines lines.
			tv.setLines(1);
			tv.setMaxLines(textLines);
			tv.setPadding(0, 0, 0, 0);
		}
		return v;
	}
}
