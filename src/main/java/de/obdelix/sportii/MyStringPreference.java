/*
 * A ListPreference whose widget shows the label of the current value, styled bold, underlined and
 * blue, or the raw value when no entry matches.
 */
package de.obdelix.sportii;

import android.content.Context;
import android.preference.ListPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.obdelix.sportii.lite.R;

public class MyStringPreference extends ListPreference
{
	public MyStringPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The widget layout must contain mypreference_widget for onBindView to find it.
		setWidgetLayoutResource(R.layout.preference_widget_mypreference);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		TextView myWidget = (TextView) view.findViewById(R.id.mypreference_widget);
		String value = getValue();
		String entry = null;
		// The stored value is looked up among the entry values, and the entry at the same index
		// supplies the label, for example value "2" at index 1 shows entries[1].
		for (int i = 0; i < getEntryValues().length; i++)
		{
			if (value.equals(getEntryValues()[i]))
			{
				entry = getEntries()[i].toString();
				myWidget.setText(Html.fromHtml("<font color='blue'><u><b>" + entry + "</b></u></font>"));
				return;
			}
		}
		if (entry == null)
			myWidget.setText(value);
	}

	@Override
	protected void onClick()
	{
		super.onClick();
		// notifyChanged makes the preference bind again, so the widget text refreshes.
		this.notifyChanged();
	}
}
