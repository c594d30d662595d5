/*
 * A preference that stores a moment as epoch milliseconds, with 0 meaning unset. Its widget shows
 * the stored time, or a hint text while unset for the keys timestamp and lastsyncts. A click opens
 * a date and time dialog: Change persists the picked minute, Reset stores 0 and Cancel keeps the
 * value. SavedState carries the value across instance-state saves only when the preference is not
 * persisted.
 */
package de.obdelix.sportii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import de.obdelix.sportii.lite.R;

import java.util.Calendar;
import java.util.Date;

public class TimestampPreference extends Preference
{
	private long mTimestamp;
	/**
	 * Dialog built by the latest onClick; the Change listener reads the pickers from it.
	 */
	private Dialog dateTimeDialog;

	/**
	 * Returns the stored timestamp, 0 when unset.
	 */
	public long getClickCounter()
	{
		return this.mTimestamp;
	}

	public TimestampPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setWidgetLayoutResource(R.layout.preference_widget_mypreference);
	}

	protected void onBindView(View view)
	{
		super.onBindView(view);
		TextView dtv = (TextView) view.findViewById(R.id.mypreference_widget);
		if (dtv != null)
		{
			// Zero means unset; for any other key the widget keeps the text it already had.
			if (mTimestamp == 0L)
			{
				if (this.getKey().equals("timestamp"))
				{
					dtv.setText(Html.fromHtml("<font color='blue'><u><b>" + SportyApplication.nlsSupport.getString(R.string.timestamp_current) + "</b></u></font>"));
				}
				if (this.getKey().equals("lastsyncts"))
				{
					dtv.setText(Html.fromHtml("<font color='blue'><u><b>" + SportyApplication.nlsSupport.getString(R.string.sync_timestamp_info) + "</b></u></font>"));
				}
			} else
			{
				dtv.setText(Html.fromHtml("<font color='blue'><u><b>" + SportyApplication.dDateAndTime.format(new Date(mTimestamp)) + "</b></u></font>"));
			}

		}
	}

	protected void onClick()
	{
		LayoutInflater vi = LayoutInflater.from(getContext());
		View v = vi.inflate(R.layout.datetime, null);

		AlertDialog.Builder b = new AlertDialog.Builder(getContext()).setView(v).setTitle(SportyApplication.nlsSupport.getString(R.string.datefortoday))
				.setPositiveButton(SportyApplication.nlsSupport.getString(R.string.dia_change), new DialogInterface.OnClickListener()
				{
					@SuppressWarnings("deprecation")
					public void onClick(DialogInterface dialog, int which)
					{
						TimePicker tp = (TimePicker) dateTimeDialog.findViewById(R.id.timePicker1);
						DatePicker dp = (DatePicker) dateTimeDialog.findViewById(R.id.datePicker1);
						// Date takes the year as an offset from 1900 and a zero-based month, read
						// in the default time zone. Seconds and milliseconds are 0, so the stored
						// value falls on a whole minute.
						Date newDate = new Date(dp.getYear() - 1900, dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour().intValue(), tp.getCurrentMinute()
								.intValue());
						mTimestamp = newDate.getTime();
						persistLong(mTimestamp);
						// Rebinds the widget so that it shows the new value.
						notifyChanged();
					}
				}).setNeutralButton(SportyApplication.nlsSupport.getString(R.string.dia_reset), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				mTimestamp = 0L;
				persistLong(mTimestamp);
				notifyChanged();
			}
		}).setNegativeButton(SportyApplication.nlsSupport.getString(R.string.dia_cancel), null);
		AlertDialog alert = b.create();
		this.dateTimeDialog = alert;
		Date d = new Date(mTimestamp);
		// An unset value starts the pickers at the current time.
		if (mTimestamp == 0L) d = new Date();
		// The dialog is shown first so that its content view is in place before the pickers are
		// looked up.
		this.dateTimeDialog.show();
		Calendar myCal = Calendar.getInstance();
		myCal.setTime(d);
		TimePicker tp = (TimePicker) this.dateTimeDialog.findViewById(R.id.timePicker1);
		tp.setIs24HourView(Boolean.valueOf(DateFormat.is24HourFormat(getContext())));
		// Calendar fields 11, 12, 1, 2 and 5 are HOUR_OF_DAY, MINUTE, YEAR, MONTH and
		// DAY_OF_MONTH.
		tp.setCurrentHour(Integer.valueOf(myCal.get(11)));
		tp.setCurrentMinute(Integer.valueOf(myCal.get(12)));
		DatePicker dp = (DatePicker) this.dateTimeDialog.findViewById(R.id.datePicker1);
		dp.updateDate(myCal.get(1), myCal.get(2), myCal.get(5));
	}

	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// Ignores the declared default and always supplies 0, the unset state.
		return Long.valueOf(0L);
	}

	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// On restore the persisted long is read, keeping the current field if none is stored;
		// otherwise the default is taken and written back.
		if (restoreValue) this.mTimestamp = getPersistedLong(this.mTimestamp);
		else
		{
			this.mTimestamp = ((Long) defaultValue).longValue();
			persistLong(this.mTimestamp);
		}
	}

	protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		// A persisted value is reloaded from storage, so no extra state is kept.
		if (isPersistent()) return superState;
		SavedState myState = new SavedState(superState);
		myState.timestamp = this.mTimestamp;
		return myState;
	}

	protected void onRestoreInstanceState(Parcelable state)
	{
		// Only an exact SavedState carries a timestamp; any other state goes straight to the
		// superclass.
		if (!state.getClass().equals(SavedState.class))
		{
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		this.mTimestamp = myState.timestamp;
		notifyChanged();
	}

	/**
	 * Writes the timestamp after the superclass state, and the Parcel constructor reads them back
	 * in that same order.
	 */
	private static class SavedState extends BaseSavedState
	{
		long timestamp;

		public SavedState(Parcel source)
		{
			super(source);
			this.timestamp = source.readLong();
		}

		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeLong(this.timestamp);
		}

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			public TimestampPreference.SavedState createFromParcel(Parcel in)
			{
				return new TimestampPreference.SavedState(in);
			}

			public TimestampPreference.SavedState[] newArray(int size)
			{
				return new TimestampPreference.SavedState[size];
			}
		};
	}
}
