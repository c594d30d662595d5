/*
 * Keeps a sorted, serializable list of date intervals per path and program, stored through the
 * application under a name such as 3-7.ivl. Mutators set changed and drop iCache, and saves write
 * only when changed is set. getInterval lazily builds iCache, a timeline of gaps alternating with
 * list intervals, and lets callers step through it by offset.
 */
package de.obdelix.sportii;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class IntervallList implements Serializable, SportyConstants {

	private static final long serialVersionUID = -5733074096146613527L;
	private String filename = "tmp";  //$NON-NLS-1$
	transient SportyApplication app;

	public class Interval implements Serializable {
	
		private static final long serialVersionUID = 1112626332157820039L;
		long startDate;
		long endDate;
		/**
		 * 1 marks an interval from the list and 0 a gap; in this code only getInterval sets it.
		 */
		long mode = 0;

		/**
		 * Bounds are inclusive, so two intervals that only touch, one ending at the same
		 * millisecond the other starts, count as overlapping.
		 */
		public boolean overlaps(Interval x) {
			return endDate >= x.startDate
					&& startDate <= x.endDate;
		}
		
		@Override
		public String toString() {
			return SportyApplication.dDateOnly.format(new Date(startDate))+"-"+SportyApplication.dDateOnly.format(new Date(endDate));   //$NON-NLS-1$
		}
		
	}

	public class IntervalSorter implements Comparator<Interval> {

		@Override
		public int compare(Interval lhs, Interval rhs) {
			long r = (lhs.startDate - rhs.startDate);
			if (r == 0) return 0;
			else if (r<0) return -1;
			else return 1;
		}

	}

	ArrayList<Interval> list = new ArrayList<Interval>();
	transient boolean changed = false;

	private IntervallList(String filename, SportyApplication app) {
		this.filename = filename;
		this.app = app;
	}
	
	private IntervallList(int idPath, int idProgram, SportyApplication app) {
		this.filename = idPath + "-" + idProgram + ".ivl";  //$NON-NLS-1$  //$NON-NLS-2$
		this.app = app;
	}
	
	public IntervallList reload() {
		list = IntervallList.loadList(filename, app).list;
		iCache = null;
		return this;
	}
	
	public static IntervallList loadList(int idPath, int idProgram, SportyApplication app) {
		return loadList(idPath + "-" + idProgram + ".ivl", app);    //$NON-NLS-1$   //$NON-NLS-2$
	}

	/**
	 * A null from readObject yields a new empty list under the same name; app is transient, so it
	 * is reassigned after each load.
	 */
	public static IntervallList loadList(String filename, SportyApplication app) {
		IntervallList result = (IntervallList) app.readObject(filename);
		if (result == null) {
			result = new IntervallList(filename, app);
		}
		result.app = app;
		return result;
	}

	public void saveList() {
		savePath(filename);
	}
	
	public void savePath(String filename) {
		if (changed) {
			app.writeObject(this,filename);
			changed = false;
		}
	}

	/**
	 * An invalid index throws before changed is set, and the Throwable is discarded, so the list
	 * and the flags stay as they were.
	 */
	public void remove(int i) {
		try {
			list.remove(i);
			changed = true;
			iCache=null;
		} catch (Throwable e) {
		}
	}

	public Interval add(Date start, Date end) {
		Interval e = new Interval();
		e.startDate = start.getTime();
		e.endDate = end.getTime();
		list.add(e);
		changed = true;
		iCache=null;
		// Keeps the list ascending by start, which the iCache layout in getInterval depends on;
		// overlap with existing intervals is not checked here.
		Collections.sort(list, new IntervalSorter());
		return e;
	}

	public boolean remove(Date start) {
		for (int i = 0; i < list.size(); i++) {
			Interval e = list.get(i);
			if (e.startDate == start.getTime()) {
				list.remove(i);
				changed = true;
				iCache=null;
				return true;
			}
		}
		// Reached when no start matched; changed is still set, so the next save writes the file
		// anyway.
		changed = true;
		iCache=null;
		return false;
	}

	/**
	 * Converts list of intervals to a list of strings
	 */
	public ArrayList<String> stringList() {
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			result.add(list.get(i).toString());
		}
		return result;
	}

	/**
	 * Checks whether the given range overlaps any interval of the list
	 */
	public boolean overlaps(Date start, Date end) {
		Interval x = new Interval();
		x.startDate = start.getTime();
		x.endDate = end.getTime();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).overlaps(x)) {
				return true;
			}
		}
		return false;
	}

	transient long[][] iCache = null;
	/**
	 * Counts of steps back and forward from the slot hit when iCache was last built; both become
	 * -100000 and 100000 when time was in no slot.
	 */
	transient int firstInterval = 0;
	transient int lastInterval = 0;
	
	/**
	 * Returns the interval selected by a time or by a number added to time
	 */
	public Interval getInterval(long time, int offset) {
		boolean first;
		if (iCache==null) {
			int csize = list.size();
			// n list intervals need 2n+1 slots: a gap before each interval plus one after the
			// last. For example, 2 intervals give 5 slots: gap, I0, gap, I1, gap. With no
			// intervals, the single slot spans from SPORTY_START_DATE to SPORTY_END_DATE.
			if (list.size()!=0) 
				csize += (list.size()-1) + 2; // add empty intervals
			else csize = 1; // add empty interval
			
			first = true;
			iCache = new long[csize][3];
			
			iCache[0][0] = SPORTY_START_DATE;
			iCache[iCache.length-1][1] = SPORTY_END_DATE;
			
			for (int i = 0; i < list.size(); i++) {
				Interval x = list.get(i);
				
				// add interval
				iCache[2*i][1] = x.startDate-1;
				iCache[2*i+1][0] = x.startDate;
				iCache[2*i+1][1] = x.endDate;

				// mode 1 marks an interval of the list
				iCache[2*i+1][2] = 1;
				// The gap after an interval starts 1000 ms past its end; the last gap keeps
				// SPORTY_END_DATE as its end.
				if (2*i+2<iCache.length)
					iCache[2*i+2][0] = x.endDate + 1000;
			}
			
			// remove intervals shorter than a day
			for (int i = 0; i < csize; i++) {
				long dw = (iCache[i][1]-iCache[i][0]);
				// Slots shorter than 86400000 ms, one day, are dropped by shifting later rows
				// left; i-- rechecks the row that moved into place.
				if (dw<86400000L) {
					System.arraycopy(iCache, i+1, iCache, i, csize - i - 1);
					csize-=1;
					i--;
				}
			}
			iCache = Arrays.copyOf(iCache, csize);
		} else first = false;
		
		int found = -1;
		for (int i = 0; i < iCache.length && found == -1; i++) {
			long[] x = iCache[i];
			if (x[0] <= time && time <= x[1]) {
				// Runs only on the call that built the cache: with 5 slots and a hit at i=2,
				// firstInterval becomes -2 and lastInterval becomes 2.
				if (first) {
					firstInterval = 0 - i;
					lastInterval = iCache.length - i - 1;
				}
				if (offset == 0) {
					found = i;
				} else {
					// The offset is clamped to the cache; for example, a hit at 2 with offset -5
					// returns slot 0.
					if (offset < 0)
						found = Math.max(0, i + offset);
					else
						found = Math.min(iCache.length - 1, i + offset);
				}
			}
		}

		// No slot contains time, for example inside a dropped short span or in the 1000 ms after
		// an interval ends; slot 0 is then returned.
		if (found == -1) {
			firstInterval = -100000;
			lastInterval = 100000;
			found = 0;
		}

		Interval e = new Interval();
		e.startDate = iCache[found][0];
		e.endDate = iCache[found][1];
		e.mode = iCache[found][2];
		return e;
	}

}
