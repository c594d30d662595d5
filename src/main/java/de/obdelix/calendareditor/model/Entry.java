/*
 * Holds one calendar entry as a table of typed values under integer keys, plus three mode
 * selectors for time, date rule and validity, and turns it into HTML text or into a list of dated
 * occurrences. Setters write the table or a selector and raise a transient changed flag, which the
 * HTML output shows as a red marker. getHtmlDescription builds text from the what, where and who
 * values and, on request, calls displayValidity, displayTime and displayDate, which append into
 * the same writer. getEntryInstances walks the calendar day by day from the validity start and
 * emits an EntryInstance for each matching day. mergeList joins two such lists and sorts the
 * result.
 */
package de.obdelix.calendareditor.model;

import android.preference.PreferenceManager;

import de.obdelix.calendareditor.CalendarConstants;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.lite.R;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

public class Entry implements Serializable, CalendarConstants {
	private static final long serialVersionUID = -4839998422084210825L;

	/**
	 * Transient, so it starts false after deserialization; every setter sets it and only
	 * setChanged can clear it.
	 */
	private transient boolean changed = false;
	
	/**
	 * Values are Boolean, String or Integer depending on the setter used. The typed getters cast,
	 * so reading a key with the wrong getter throws ClassCastException, while a missing key gives
	 * false, null or 0.
	 */
	Hashtable<Integer, Object> valueMap = new Hashtable<Integer, Object>();

	/**
	 * The same opening tags, in the same order, that getHtmlDescription writes before the
	 * description in its no-line-break mode.
	 */
	public static String getKeyBeginning() {
		return "<u><b><i>";
	}

	public void set(int key, boolean value) {
		valueMap.put(key, value);
		changed = true;
	}

	public boolean getBool(int key) {
		Boolean x = (Boolean) valueMap.get(key);
		if (x == null)
			return false;
		return x.booleanValue();
	}

	public void set(int key, String value) {
		valueMap.put(key, value);
		changed = true;
	}

	public String getString(int key) {
		return (String) valueMap.get(key);
	}

	public void set(int key, int value) {
		valueMap.put(key, value);
		changed = true;
	}

	public int getInt(int key) {
		Integer x = (Integer) valueMap.get(key);
		if (x == null)
			return 0;
		return x.intValue();
	}

	
	
	/**
	 * selTime: 0 is a single start time, 1 a start-to-end range, 2 all day, and 3 and 4 show
	 * sunrise and sunset labels; it drives displayTime and the time span in getEntryInstances.
	 */
	private int selTime;

	public void setTime(int selTime) {
		this.selTime = selTime;
		changed = true;
	}

	public int getTime() {
		return selTime;
	}

	/**
	 * selDate: 0 is one date, 1 every n days, 2 daily, 3 weekend days, 4 Monday to Friday, 5
	 * chosen weekdays, 6 chosen weekdays every n weeks, 7 a day of the month every n months, 8 an
	 * nth weekday every n months.
	 */
	private int selDate;

	public void setDate(int selDate) {
		this.selDate = selDate;
		changed = true;
	}

	public int getDate() {
		return selDate;
	}

	/**
	 * selValidity: 0 is open-ended from a start date, 1 runs from a start date for a count of
	 * occurrences, 2 runs between two dates, and 3 has no schedule, only the free text under
	 * GUEL_ET_1.
	 */
	private int selValidity;

	public void setValidity(int selValidity) {
		this.selValidity = selValidity;
		changed = true;
	}

	public int getValidity() {
		return selValidity;
	}

	/**
	 * Two-digit padding: 7 gives "07" and 14 gives "14"; the % 100 keeps only the last two digits
	 * of larger values.
	 */
	private String format(int value) {
		return (value < 10 ? "0" : "") + (value % 100);
	}

	/**
	 * additions is a bit mask: 1 adds what, 2 where, 4 who and 8 the validity, time and date text;
	 * 0x100 drops the bold, underline and italic tags, and 0x200 turns line breaks into "; ".
	 */
	public String getHtmlDescription(int additions) {
		boolean bold = (additions & 0x100) == 0;
		String b = bold ? "<b>" : "";
		String b1 = bold ? "</b>" : "";
		String u = bold ? "<u>" : "";
		String u1 = bold ? "</u>" : "";
		String i = bold ? "<i>" : "";
		String i1 = bold ? "</i>" : "";
		String keyStart = b + u + i;
		String keyEnd = i1 + u1 + b1;
		boolean lastWasSomething = false;

		boolean nolinebreak = (additions & 0x200) != 0;
		
		StringWriter stringWriter = new StringWriter();
		// The marker comes first, so an unsaved edit shows at the start of any description.
		if (changed) {
			stringWriter.append("<font color='red'><b>X</b></font>");
		}
		String description = getString(DATA_WHAT);
		if ((additions & 1) != 0) {
			if (description != null && description.trim().length() > 0) {
				if (!nolinebreak) {
					description = description.replace("\n", "<br>");
					stringWriter.append(keyStart + description + keyEnd);
				} else {
					description = description.replace("\n", "; ");
					// This branch writes fixed tags even when 0x100 is set, matching
					// getKeyBeginning.
					stringWriter.append("<u><b><i>"+ description + "</i></b></u>");
				}
				lastWasSomething = true;
			}
		}
		// A mask of exactly 1 can add nothing more, so the separator below is skipped too.
		if (additions == 1) {
			return stringWriter.toString();
		}
		// lastWasSomething is only set when the description was written, so the separator appears
		// only after real text.
		if (description != null && description.trim().length() > 0
				&& lastWasSomething) {
			if (!nolinebreak) {
				stringWriter.append("<br>");
			} else {
				stringWriter.append("; ");
			}
		}
		if ((additions & 2) != 0) {
			String where = getString(DATA_WHERE);
			if (where != null && where.trim().length() > 0) {
				if (!nolinebreak) {
					stringWriter.append(b + where.replace("\n", "<br>") + b1 + "<br>");
				} else {
					stringWriter.append(b + where.replace("\n", "; ") + b1 + "; ");
				}
			}
		}
		if ((additions & 4) != 0) {
			String who = getString(DATA_WHO);
			if (who != null && who.trim().length() > 0) {
				if (!nolinebreak) {
					stringWriter.append(who.replace("\n", "<br>") + "<br>");
				} else {
					stringWriter.append(who.replace("\n", " ") + "; ");
				}
				
			}
		}
		if ((additions & 8) != 0) {
			// Validity text shows when selDate is above 0 or when validity 3 holds only free text.
			// Each part ends with ";<br>" even in no-line-break mode.
			if (selDate > 0 || selValidity == 3) {
				displayValidity(stringWriter);
				stringWriter.append(";<br>");
			}
			// Validity 3 has no time or date rule to show.
			if (selValidity != 3) {
				displayTime(stringWriter);
				stringWriter.append(";<br>");
				displayDate(stringWriter);
			}
		}
		return stringWriter.toString();
	}

	/**
	 * Appends into the given writer and also returns its contents; the callers here use only the
	 * appended text. A null writer is replaced by a fresh one, so the result then holds only this
	 * text.
	 */
	private String displayValidity(StringWriter stringWriter) {
		if (stringWriter==null) {
			stringWriter = new StringWriter();
		}
		switch (selValidity) {
		case 0:
			stringWriter.append("G\u00fcltig ab ");
			// Dates are stored as one int, year * 10000 + month * 100 + day. The month part goes
			// to Date unchanged, and Date counts months from 0.
			int dateInt = getInt(GUEL_DATE_1);
			int[] dd = { dateInt / 10000, dateInt % 10000 / 100, dateInt % 100 };
			Date date = new Date(dd[0] - 1900, dd[1], dd[2]);
			stringWriter.append("<b>"+SportyApplication.dDateOnly4.format(date)+"</b>");
			break;
		case 1:
			stringWriter.append("G\u00fcltig ab ");
			dateInt = getInt(GUEL_DATE_1);
			dd = new int[] { dateInt / 10000, dateInt % 10000 / 100, dateInt % 100 };
			date = new Date(dd[0] - 1900, dd[1], dd[2]);
			stringWriter.append("<b>"+SportyApplication.dDateOnly4.format(date)+"</b>");
			stringWriter.append(" und endet nach <b>"+getString(GUEL_NUM_1)+"</b> Terminen");
			break;
		case 2:
			stringWriter.append("G\u00fcltig ab ");
			dateInt = getInt(GUEL_DATE_1);
			dd = new int[] { dateInt / 10000, dateInt % 10000 / 100, dateInt % 100 };
			date = new Date(dd[0] - 1900, dd[1], dd[2]);
			stringWriter.append("<b>"+SportyApplication.dDateOnly4.format(date)+"</b>");
			dateInt = getInt(GUEL_DATE_2);
			dd = new int[] { dateInt / 10000, dateInt % 10000 / 100, dateInt % 100 };
			date = new Date(dd[0] - 1900, dd[1], dd[2]);
			stringWriter.append(" bis <b>"+SportyApplication.dDateOnly4.format(date)+"</b>");
			break;
		case 3:
			// The free text is appended as stored; StringWriter.append writes "null" when the
			// value is missing.
			stringWriter.append(getString(GUEL_ET_1));
			break;
		}
		return stringWriter.toString();
	}

	/**
	 * Times are minutes after midnight: 545 gives h 9, m 5 and the text "09:05". A selTime outside
	 * 0 to 4 appends nothing.
	 */
	private String displayTime(StringWriter stringWriter) {
		if (stringWriter==null) {
			stringWriter = new StringWriter();
		}
		switch (selTime) {
		case 3:
			stringWriter.append("Sonnenaufgang");
			break;
		case 4:
			stringWriter.append("Sonnenuntergang");
			break;
		case 1:
			int t = getInt(TIME_TIME_1);
			int h = t / 60, m = t % 60;
			stringWriter.append(format(h)).append(":").append(format(m));
			int t1 = getInt(TIME_TIME_2);
			h = t1 / 60;
			m = t1 % 60;
			stringWriter.append(" - ");
			stringWriter.append(format(h)).append(":")
					.append(format(m));
			break;
		case 2:
			stringWriter.append("Ganzt\u00e4gig");
			break;
		case 0:
			t = getInt(TIME_TIME_1);
			h = t / 60;
			m = t % 60;
			stringWriter.append(format(h)).append(":").append(format(m));
			break;
		}
		return stringWriter.toString();
	}

	/**
	 * Labels come from app resources. DATE_NUM_1 and DATE_NUM_2 are stored as strings and appended
	 * as they are.
	 */
	private String displayDate(StringWriter stringWriter) {
		if (stringWriter==null) {
			stringWriter = new StringWriter();
		}
		switch (selDate) {
		case 0:
			stringWriter.append(SportyApplication.getInstance().getString(R.string.s1_1_s));
			
			stringWriter.append(": ");
			int[] d = getDate(getInt(DATE_DATE_1));
			Date date = d == null ? null : new Date(d[0] - 1900, d[1], d[2]);
			// getDate returns null for a stored 0, so an unset single date shows "???".
			if (date == null) {
				stringWriter.append("???");
				break;
			}
			stringWriter.append(
					SportyApplication.dDateOnly4.format(date));
			break;
		case 1:
			stringWriter.append(SportyApplication.getInstance().getString(R.string.s1_2_s));
			stringWriter.append(SportyApplication.getInstance().getString(R.string.alle));
			stringWriter.append(" ");
			stringWriter.append(getString(DATE_NUM_1));
			stringWriter.append(" ");
			// getInt(DATE_SP_1) indexes the resource array directly; a value outside it throws.
			stringWriter.append(SportyApplication.getInstance().getResources().getStringArray(R.array.timeintervall)[getInt(DATE_SP_1)]);
			break;
		case 2:
			stringWriter.append(SportyApplication.getInstance().getString(R.string.s1_3_s));
			break;
		case 3:
			stringWriter.append(SportyApplication.getInstance().getString(R.string.s1_5_s));
			break;
		case 4:
			stringWriter.append(SportyApplication.getInstance().getString(R.string.s1_6_s));
			break;
		case 5:
			stringWriter.append(SportyApplication.getInstance().getString(R.string.s1_7_s));
			stringWriter.append(": ");
			// Walks the weekdays in DAY2CAL_MAP order and lists each one whose flag under
			// CAL_DAY_OF_WEEK is true, each followed by a space.
			for (int i = 0; i < DAY2CAL_MAP.length; i++) {
				if (getBool(CAL_DAY_OF_WEEK[DAY2CAL_MAP[i]])) {
					stringWriter.append(SportyApplication.getInstance().getString(
							STRING_DAY_OF_WEEK_L[DAY2CAL_MAP[i]]));
					stringWriter.append(" ");
				}
			}
			break;
		case 6:
			stringWriter.append(SportyApplication.getInstance().getString(R.string.s1_8_s));
			stringWriter.append(": ");
			stringWriter.append(SportyApplication.getInstance().getString(R.string.alle));
			stringWriter.append(" ");
			stringWriter.append(getString(DATE_NUM_1));
			stringWriter.append(" ");
			stringWriter.append(SportyApplication.getInstance().getString(R.string.wochenam));
			stringWriter.append(" ");
			for (int i = 0; i < DAY2CAL_MAP.length; i++) {
				if (getBool(CAL_DAY_OF_WEEK[DAY2CAL_MAP[i]])) {
					stringWriter.append(SportyApplication.getInstance().getString(
							STRING_DAY_OF_WEEK_L[DAY2CAL_MAP[i]]));
					stringWriter.append(" ");
				}
			}
			break;
		case 7:
			stringWriter.append(SportyApplication.getInstance().getString(R.string.s1_9_s));
			stringWriter.append(": ");
			stringWriter.append(SportyApplication.getInstance().getString(R.string.am));
			stringWriter.append(" ");
			stringWriter.append(getString(DATE_NUM_1));
			stringWriter.append(" ");
			stringWriter.append(SportyApplication.getInstance().getString(R.string.xtagesjedes));
			stringWriter.append(" ");
			stringWriter.append(getString(DATE_NUM_2));
			stringWriter.append(" ");
			stringWriter.append(SportyApplication.getInstance().getString(R.string.xmonats));
			stringWriter.append(" ");
			break;
		case 8:
			stringWriter.append(SportyApplication.getInstance().getString(R.string.s1_10_s));
			stringWriter.append(": ");
			stringWriter.append(SportyApplication.getInstance().getString(R.string.am));
			stringWriter.append(" ");
			
			// DATE_SP_2 picks the ordinal and DATE_SP_3 the weekday, the same two values that case
			// 8 of getEntryInstances matches on.
			stringWriter.append(SportyApplication.getInstance().getResources().getStringArray(R.array.dayinonth)[getInt(DATE_SP_2)]);
			stringWriter.append(" ");
			stringWriter.append(SportyApplication.getInstance().getResources().getStringArray(R.array.days)[getInt(DATE_SP_3)]);
			stringWriter.append(" ");
			// A month interval of "1" gets its own wording; any other value shows the number.
			if ("1".equals(getString(DATE_NUM_2))) {
				stringWriter.append(SportyApplication.getInstance().getString(R.string.eachmonth));
			} else {
				stringWriter.append(SportyApplication.getInstance().getString(R.string.jedes));
				stringWriter.append(" ");
				stringWriter.append(getString(DATE_NUM_2));
				stringWriter.append(SportyApplication.getInstance().getString(R.string.xmonats));
				
			}
			break;
		}
		return stringWriter.toString();
	}

	/**
	 * Splits year * 10000 + month * 100 + day into {year, month, day}; 0 means unset and yields
	 * null.
	 */
	public int[] getDate(int dateValue) {
		if (dateValue == 0)
			return null;
		return new int[] { dateValue / 10000, dateValue % 10000 / 100,
				dateValue % 100 };
	}

	/**
	 * Converts minutes after midnight to {hours, minutes}: 545 gives {9, 5}. 0 yields null, so
	 * midnight reads as unset, which callers turn into a 0 ms offset anyway.
	 */
	public int[] getTime(int timeValue) {
		if (timeValue == 0)
			return null;
		return new int[] { timeValue / 60, timeValue % 60 };
	}

	/**
	 * One dated occurrence of the enclosing Entry, reading all text and modes from it. date is the
	 * day; startTime and endTime are time-of-day offsets held as Date values built from
	 * milliseconds.
	 */
	public class EntryInstance implements Comparable<EntryInstance> {
		public Date date, startTime, endTime;

		public void displayValidity(StringWriter sw) {
			Entry.this.displayValidity(sw);
		}
		public String getString (int number) {
			return Entry.this.getString(number);
		}
		public int getDate() {
			return Entry.this.getDate();
		}
		public int getValidity() {
			return Entry.this.getValidity();
		}
		@Override
		public int compareTo(EntryInstance another) {
			int i = date.compareTo(another.date);
			if (i == 0) {
				i = startTime.compareTo(another.startTime);
			}
			return i;
		}
		public String getWhat() {
			return getString(DATA_WHAT);
		}
		public String getWhere() {
			return getString(DATA_WHERE);
		}
		public String getWho() {
			return getString(DATA_WHO);
		}
		
		public String getHtmlDescription(int additions) {
			return Entry.this.getHtmlDescription(additions);
		}
		/**
		 * A mask of 0, or one with bit 1, gives the date and time prefix. Any nonzero mask appends
		 * "; " and the entry description, so a mask without bit 1 starts with "; ".
		 */
		public String toHtmlString(int additions) {
			StringWriter stringWriter = new StringWriter();
			if (additions == 0
					|| (additions & 1) != 0) {
				// Validity 3 has no real date, so only its free text is returned and the
				// description is skipped.
				if (getValidity()==3) {
					stringWriter.append(getString(GUEL_ET_1));
					return stringWriter.toString();
					
				}
				stringWriter.append(SportyApplication.dDateOnly4plusday
						.format(date)).append("; ");
				// 0 and 86399000 ms are the bounds that getEntryInstances sets for an all-day
				// entry.
				if (startTime.getTime() == 0
						&& endTime.getTime() == 24 * 3600000 - 1000) {
					stringWriter.append(SportyApplication.getInstance()
							.getString(R.string.s2_3));
				} else {
					// Millisecond offsets become seconds of the day: 32700000 ms gives 32700, then
					// 32700 / 3600 = 9 and 32700 % 3600 / 60 = 5, printed "09:05". Equal start and
					// end print a single time.
					int x1 = (int) (startTime.getTime() / 1000);
					int x2 = (int) (endTime.getTime() / 1000);
					if (x1 == x2) {
						stringWriter.append(format(x1 / 3600)).append(":")
								.append(format(x1 % 3600 / 60));
					} else {
						stringWriter.append(format(x1 / 3600)).append(":")
								.append(format(x1 % 3600 / 60)).append("-")
								.append(format(x2 / 3600)).append(":")
								.append(format(x2 % 3600 / 60));
					}
				}
			}
			
			if (additions != 0) {
				stringWriter.append("; ");
				stringWriter.append(getHtmlDescription(additions));
			}
			
			return stringWriter.toString();
		}
	}

	public ArrayList<EntryInstance> getEntryInstances() {
		ArrayList<EntryInstance> list = new ArrayList<Entry.EntryInstance>();
		try {
			
			// Validity 3 has no schedule, so one instance dated at the current moment is returned.
			if (getValidity()==3) {
				EntryInstance e = new EntryInstance();
				e.date = new Date();
				e.startTime = e.date;
				e.endTime = e.date;
				list.add(e);
				return list;
			}
			int[] ts = getTime(getInt(TIME_TIME_1));
			// Minutes become milliseconds of the day: 545 gives {9, 5}, then (9 * 3600 + 5 * 60) *
			// 1000 = 32700000. With no second time, the end equals the start.
			long startTime = ts == null ? 0 : (ts[0] * 3600 + ts[1] * 60) * 1000L;
			ts = getTime(getInt(TIME_TIME_2));
			long endTime = ts == null ? startTime : (ts[0] * 3600 + ts[1] * 60) * 1000L;
			

			if (getTime() == 0) {
				endTime = startTime;
			}
			if (getTime() == 2) {
				// whole day: from midnight to 23:59:59
				startTime = 0;
				endTime = 24 * 3600 * 1000 - 1000;
			}
			
			
			
			// A single date gives one instance on DATE_DATE_1, or on the current moment when it is
			// unset.
			if (getDate() == 0) {
				int[] d = getDate(getInt(DATE_DATE_1));

				Date date = d == null ? null : new Date(d[0] - 1900, d[1],
						d[2]);
				if (date == null)
					date = new Date();
				EntryInstance e = new EntryInstance();
				e.date = date;
				e.startTime = new Date(startTime);
				e.endTime = new Date(endTime);
				list.add(e);
				return list;
			}
			int[] d = getDate(getInt(GUEL_DATE_1));
			Date startDate = d == null ? null : new Date(d[0] - 1900,
					d[1], d[2]);
			if (startDate == null) {
				startDate = SportyApplication.getInstance().getToday();
			}
			Date endDate;
			
			boolean filterPassedDates = PreferenceManager
					.getDefaultSharedPreferences(SportyApplication.getInstance())
					.getBoolean("calhidepast", false);
			Date today = SportyApplication.getInstance().getToday();
			// Date counts years from 1900, so this end lies far beyond anything the 370-day scan
			// below can reach.
			endDate = new Date(9999, 1, 1);
			// For open-ended validity, the end is calunlimlimit months (a preference string,
			// default "1") after the later of the start date and today; a limit of 3 with a start
			// before today ends three months from today.
			if (getValidity()==0) {
				int x = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(SportyApplication.getInstance()).getString("calunlimlimit", "1"));
				Calendar cal = Calendar
						.getInstance();
				cal.setTime(startDate.before(today)?today:startDate);
				cal.add(Calendar.MONTH,x);
				endDate=cal.getTime();
			}
			int maxSteps = 9999999;
			// GUEL_NUM_1 caps the number of instances emitted, not the number of days scanned.
			if (getValidity()==1) {
				 maxSteps = Integer.parseInt(getString(GUEL_NUM_1));
			}
			// An unset second date falls back to the same month limit as open-ended validity.
			if (getValidity()==2) {
				d = getDate(getInt(GUEL_DATE_2));
				endDate = d == null ? null : new Date(d[0] - 1900,
						d[1], d[2]);
				if (endDate == null) {
					int x = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(SportyApplication.getInstance()).getString("calunlimlimit", "1"));
					Calendar cal = Calendar
							.getInstance();
					cal.setTime(startDate.before(today)?today:startDate);
					cal.add(Calendar.MONTH,x);
					endDate=cal.getTime();
				}
			}
			if (startDate == null)
				startDate = new Date();
			if (endDate == null)
				endDate = startDate;
			Calendar start = Calendar.getInstance();
			start.setTime(startDate);
			Calendar end = Calendar.getInstance();
			end.setTime(endDate);
			
			if (getDate()==0) {
				EntryInstance e = new EntryInstance();
				e.date = startDate;
				e.startTime = endDate;
				e.endTime = endDate;
				list.add(e);
				return list;
			}
			
			// occurrences of each weekday within the current month
			int[] dayOfWeekCount = new int[8];
			// Counts each weekday's occurrences from the 1st up to the start day by walking k days
			// back: (dow + 34 - k) % 7 + 1 equals dow - 1 - k mod 7, shifted to 1..7. For a start
			// on the 3rd that is a Wednesday (4), k = 0, 1, 2 give 4, 3, 2, so Wednesday, Tuesday
			// and Monday are each counted once.
			for (int k = 0; k < start.get(Calendar.DAY_OF_MONTH); k++) {
				dayOfWeekCount[(start.get(Calendar.DAY_OF_WEEK) + 34 - k) % 7 + 1]++;
			}
			// Number of month starts crossed since the start date; cases 7 and 8 use it for their
			// every-n-months test.
			int month = 0;

			// Scans at most 370 days and stops earlier at the end date or when the instance budget
			// from validity 1 runs out.
			for (int index = 0; start.compareTo(end) <= 0 && maxSteps > 0
					&& index < 370; index++) {
				Date thisDate = null;
				// With calhidepast set, days before today are skipped but still advance index and
				// month, so intervals stay anchored to the start date.
				if (!filterPassedDates || start.getTimeInMillis() >= today.getTime()) {
					
					switch (getDate()) {
					case 1:
						// Every n days, counted from the start date: with n = 3, index 0, 3 and 6
						// match.
						if (index % Integer.parseInt(getString(DATE_NUM_1)) == 0)
							thisDate = start.getTime();
						break;
					case 2:
						thisDate = start.getTime();
						break;
					case 3:
						int i = start.get(Calendar.DAY_OF_WEEK);
						if (i == Calendar.SATURDAY || i == Calendar.SUNDAY)
							thisDate = start.getTime();
						break;
					case 4:
						i = start.get(Calendar.DAY_OF_WEEK);
						if (i != Calendar.SATURDAY && i != Calendar.SUNDAY)
							thisDate = start.getTime();
						break;
					case 5:
						i = start.get(Calendar.DAY_OF_WEEK);
						if (getBool(CAL_DAY_OF_WEEK[i]))
							thisDate = start.getTime();
						break;
					case 6:
						int every = Integer.parseInt(getString(DATE_NUM_1));
						// Weeks are 7-day blocks from the start date, not calendar weeks: with
						// every = 2, index 0 to 6 and 14 to 20 match, while 7 to 13 are skipped.
						if (index / 7 % every == 0) {
							i = start.get(Calendar.DAY_OF_WEEK);
							if (getBool(CAL_DAY_OF_WEEK[i])) {
								thisDate = start.getTime();
							}
						}
						break;
					case 8:
						// DATE_SP_3 is mapped to a Calendar weekday. DATE_SP_2 is zero-based, so 1
						// matches the second such weekday of the month.
						i = DAY2CAL_MAP[getInt(DATE_SP_3)];
						if (i == start.get(Calendar.DAY_OF_WEEK)
								&& dayOfWeekCount[i] == getInt(DATE_SP_2) + 1) {
							if (month % Integer.parseInt(getString(DATE_NUM_2)) == 0) {
								thisDate = start.getTime();
							}
						}
						break;
					case 7:
						int every1 = Integer.parseInt(getString(DATE_NUM_1));
						i = start.get(Calendar.DAY_OF_MONTH);
						// Matches the day of the month in DATE_NUM_1 in every DATE_NUM_2-th month,
						// counted from the start month; months without that day produce nothing.
						if (i == every1) {
							if (month % Integer.parseInt(getString(DATE_NUM_2))== 0) {
								thisDate = start.getTime();
							}
						}
						break;
					}
				}
				if (thisDate != null) {
					EntryInstance e = new EntryInstance();
					e.date = thisDate;
					e.startTime = new Date(startTime);
					e.endTime = new Date(endTime);
					list.add(e);
					maxSteps--;
				}

				// Counts are updated after the step so they include the new day. On the 1st they
				// restart, which discards the increment just made and counts the 1st once.
				start.add(Calendar.DATE,1);
				dayOfWeekCount[start.get(Calendar.DAY_OF_WEEK)]++;
				if (start.get(Calendar.DAY_OF_MONTH) == 1) {
					month++;
					dayOfWeekCount = new int[8];
					dayOfWeekCount[start.get(Calendar.DAY_OF_WEEK)]++;
				}
			}

		} catch (Throwable t) {}
		
		return list;
	}

	/**
	 * Builds a new list holding both inputs' elements, sorted by date and then start time.
	 * Collections.sort is stable, so equal items keep the order of list before list1.
	 */
	public static ArrayList<EntryInstance> mergeList(
			ArrayList<EntryInstance> list, ArrayList<EntryInstance> list1) {
		ArrayList<EntryInstance> list2 = new ArrayList<EntryInstance>();
		list2.addAll(list);
		list2.addAll(list1);
		Collections.sort(list2, new Comparator<Entry.EntryInstance>() {

			@Override
			public int compare(EntryInstance arg0, EntryInstance arg1) {
				int i = arg0.date.compareTo(arg1.date);
				if (i == 0) {
					i = arg0.startTime.compareTo(arg1.startTime);
				}
				return i;
			}

		});
		return list2;
	}

	/**
	 * The only way to clear the marker that every setter raises.
	 */
	public void setChanged(boolean x) {
		this.changed = x;
	}
}
