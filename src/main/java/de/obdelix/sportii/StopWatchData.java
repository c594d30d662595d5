/*
 * Holds the state of one lap-counting stopwatch for an athlete covering a set distance, and
 * formats its times and distances as plain text and HTML. split drives the timing: its first call
 * starts the watch, later calls record laps, and the last lap finishes it. Each split updates
 * remaining loops, average lap time and current distance together. setCancelled, setContinue and
 * removeLastSplit switch between the MODE_ constants, and every change to the static count of
 * running watches happens under a lock on TIME_FORMATS. The transient target is rebuilt from saved
 * fields when the object is deserialized.
 */
package de.obdelix.sportii;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;

public class StopWatchData implements Serializable
	{
	private static final long serialVersionUID = -7499185674243197601L;
	/**
	 * Shared by every instance, and each constructor call sets both formatters to at most one
	 * fraction digit, so 612.53 prints with one decimal.
	 */
	public static NumberFormat nfd = NumberFormat.getNumberInstance();
	public static NumberFormat nfp = NumberFormat.getPercentInstance();

	// die definierten Stoppuhrmodi
	public final static int MODE_PREPARE = 0;
	public final static int MODE_RUNNING = 1;
	public final static int MODE_FINISHED = 2;
	public final static int MODE_CANCELLED = 3;
	public final static int MODE_STORED_AS_RESULT = 4;
	/**
	 * Holds one of the MODE_ constants; split, setCancelled, setContinue, setStoreAsResult, reset
	 * and removeLastSplit change it.
	 */
	public int mode;
	/**
	 * Set by the constructor to 1 for seconds, 2 for minutes and 3 otherwise; it is the column
	 * index into TIME_FORMATS and the switch key in makeTimeValue.
	 */
	public int valueUnitCode;

	// Anzahl der laufenden Stoppuhren (static)
	public static int NUM_RUNNING = 0;
	/**
	 * Creation time in milliseconds, taken in the constructor.
	 */
	public long id;
	public int displayStyle;
	public int athleticsId;
	public int lessonId;
	public String displayNumber = null;
	public String shirtColor = null;
	public String shortsColor = null;
	public String athleticsName;
	public String lessonName;
	public boolean marked; // Markierung für Optik am Bildschirm
	/**
	 * startTime is the tick passed to the starting split; stopTime is the elapsed duration at
	 * finish, not a tick; timeDivisor is 1000, 60000 or 3600000 according to the unit.
	 */
	public long startTime, stopTime, timeDivisor;
	public long currentTime; // aktuelle Zeit
	/**
	 * Recomputed at each lap split and in removeLastSplit as elapsed time divided by loops done;
	 * it stays zero until the first lap.
	 */
	public long averageTime; // durchschnittliche Rundenzeit
	/**
	 * One entry per lap split in order; the starting tick is not stored here.
	 */
	public ArrayList<StopWatchSplitData> splitData;
	public int targetTypeMode;
	public String targetLessonProp;
	public String targetValueOrig;
	/**
	 * Not serialized; readObject rebuilds it.
	 */
	public transient Targetting target;
	/**
	 * Whole metres at the last split: loopLength times loops done, truncated to an int.
	 */
	public int currentDistance;
	/**
	 * Starts at requiredLoops, drops per split and is set to 0 at finish.
	 */
	public float remainingLoops;
	public int overallDistance;
	public float loopLength;
	/**
	 * overallDistance divided by loopLength, for example 1000 / 400 = 2.5.
	 */
	public float requiredLoops;
	/**
	 * Position in timeFormat of the first separator character, or -1 if the pattern has none.
	 */
	public int timeSeparator;
	/**
	 * When set, the first split counts only the leftover distance, overallDistance modulo
	 * loopLength.
	 */
	public boolean fractLoopFirst;
	/**
	 * Pattern built in the constructor, used only to format the finished time.
	 */
	public String timeFormat;
	public String location;
	public String examiner;
	public String mCid;
	/**
	 * Row index into TIME_FORMATS; also passed straight to TimeFormatter when formatting the
	 * finished time.
	 */
	public int roundMode;
	public String roundModeText;
	public boolean mood; // Befindlichkeit Person

	// die drei möglichen Rundungsmodi
	public static final TimeFormatter[][] TIME_FORMATS = new TimeFormatter[][]
		{
				{ new TimeFormatter("hhh:mm:ss,ff", TimeFormatter.ROUND_MODE_UP),
						new TimeFormatter("sss,ff", TimeFormatter.ROUND_MODE_UP),
						new TimeFormatter("mmm:ss,ff", TimeFormatter.ROUND_MODE_UP),
						new TimeFormatter("hhh:mm:ss,ff", TimeFormatter.ROUND_MODE_UP) },
				{ new TimeFormatter("hhh:mm:ss,ff", TimeFormatter.ROUND_MODE_DOWN),
						new TimeFormatter("sss,ff", TimeFormatter.ROUND_MODE_DOWN),
						new TimeFormatter("mmm:ss,ff", TimeFormatter.ROUND_MODE_DOWN),
						new TimeFormatter("hhh:mm:ss,ff", TimeFormatter.ROUND_MODE_DOWN) },
				{ new TimeFormatter("hhh:mm:ss,ff", TimeFormatter.ROUND_MODE_5),
						new TimeFormatter("sss,ff", TimeFormatter.ROUND_MODE_5),
						new TimeFormatter("mmm:ss,ff", TimeFormatter.ROUND_MODE_5),
						new TimeFormatter("hhh:mm:ss,ff", TimeFormatter.ROUND_MODE_5) } };

	private static final int[] TIME_FORMATS_SEP = new int[]
		{ 2, 2, 2, 2 };

	/**
	 * Non-static inner class, so serializing a split also writes its enclosing watch; splitTime is
	 * the absolute tick and distance is the cumulative metres at that split.
	 */
	public class StopWatchSplitData implements Serializable
		{
		private static final long serialVersionUID = 2062170850448309365L;

		public long splitTime;
		public float distance;
		}

	public String getAthleticsName()
		{
		return athleticsName;
		}

	/**
	 * Estimates metres covered between splits: the share of the current lap is the time since the
	 * last split divided by averageTime. For example, 400 m done, 400 m loop, 90000 average and
	 * 45000 elapsed give 600 m.
	 */
	public String getCurrentDistance()
		{
		double currentRoundTime;
		if (isFinished())
			{
			return nfd.format(overallDistance) + " m";
			}

		if (splitData.size() > 0)
			{
			currentRoundTime = (currentTime - splitData.get(splitData.size() - 1).splitTime)
					* 1.f / averageTime;
			}
		else
			{
			currentRoundTime = 0;
			}
		return nfd.format(currentDistance + loopLength * currentRoundTime) + " m";
		}

	public String getInfoString()
		{
		TimeFormatter tf = TIME_FORMATS[roundMode][valueUnitCode];
		// Integer division then multiplication drops the last two digits, for example 83456
		// becomes 83400.
		return "   " + overallDistance + " m " + lessonName + "; " + tf.format(averageTime / 100 * 100)
				+ "/" + loopLength + "m ";
		}

    public String getInfoStringHTML() {
        TimeFormatter tf = TIME_FORMATS[roundMode][valueUnitCode];
        return "<b>" + currentDistance + "m " + "(" + (requiredLoops - remainingLoops) + " Runden)</b>; "
                + overallDistance + "m (" + requiredLoops + " Runden), "
                + tf.format(averageTime / 100 * 100) + "/" + loopLength + "m";
    }

	/**
	 * liefert die Gesamtzeit beim zuletzt gestoppten Split
	 *
	 * @return Zeit im Format des Stoppzeit-Labels; wenn noch keine Runde
	 *         gestoppt ist, dann ein leerer String
	 */
	public String getLapTimeString()
		{
		String st = null;
		// A prepared or stored watch gives an empty string.
		if (isRunning() || isFinished() || isCancelled())
			{
			if (!splitData.isEmpty())
				{
				TimeFormatter tf = TIME_FORMATS[roundMode][valueUnitCode];
				// Cumulative time from the start to the latest split, not the lap time alone.
				long x = splitData.get(splitData.size() - 1).splitTime - startTime;
				st = tf.format(x);
				}
			}
		return st == null ? "" : st;
		}

	/**
	 * liefert die absolvierte Strecke
	 *
	 * @return gelaufene Runden
	 */
	public float getLoopsDone()
		{
		return requiredLoops - remainingLoops;
		}

	/**
	 * liefert die noch verbleibende Strecke
	 *
	 * @return restliche Runden (ganze Runden plus ggf. Bruchteil)
	 */
	public float getRemainingLoops()
		{
		return remainingLoops;
		}

	/**
	 * liefert die noch verbleibende Strecke in Prozent
	 *
	 * @return restliche Runden in Prozent
	 */
	public float getRemainingLoopsPercentag()
		{
		// A ratio, not multiplied by 100: 1.5 of 2.5 loops left gives 0.6.
		return remainingLoops / requiredLoops;
		}

	/**
	 * liefert den noch verbleibenden Anteil der gerade gelaufenen Runde
	 *
	 * @return verbleibender Anteil der aktuellen Runde
	 */
	public float getLoopDonePercentag()
		{
		float done = 0;
		if (isFinished())
			{
			return 0;
			}
		// With an 80000 average and 20000 since the last split, 0.75 of the lap remains; a lap
		// slower than the average drives the result below zero, and with no splits yet it is 1.
		if (splitData.size() > 0)
			{
			done = (currentTime - splitData.get(splitData.size() - 1).splitTime)
					* 1.f / (float) averageTime;
			}
		return 1.f - done;
		}

	public String getTimeString()
		{
		String st;
		// currentTime only advances while running, so a cancelled watch shows the time frozen at
		// cancellation.
		if (isRunning() || isCancelled())
			{
			TimeFormatter tf = TIME_FORMATS[roundMode][valueUnitCode];
			st = tf.format(currentTime - startTime);
			}
		else if (isFinished())
			{
			TimeFormatter tf = new TimeFormatter(timeFormat, roundMode);
			// stopTime is already a duration, formatted with this watch's own pattern instead of
			// the shared table.
			st = tf.format(stopTime);
			}
		else
			{
			// Prepared and stored watches both show zero.
			TimeFormatter tf = TIME_FORMATS[roundMode][valueUnitCode];
			st = tf.format(0);
			}
		return st;
		}

	/**
	 * liefert die bislang absolvierte Zeit
	 *
	 * @return die bislang absolvierte Zeit in ms
	 */
	public long getTimeValue()
		{
		long timeValue = 0;
		if (isRunning() || isCancelled())
			{
			// A stored watch falls through and reports 0.
			timeValue = currentTime - startTime;
			}
		else if (isFinished())
			{
			timeValue = stopTime;
			}
		return timeValue;
		}

	public boolean isCancelled()
		{
		return mode == MODE_CANCELLED;
		}

	public boolean isDefined()
		{
		return mode != -1;
		}

	public boolean isFinished()
		{
		return mode == MODE_FINISHED;
		}

	/**
	 * gibt an, ob die gegenwaertige Runde die letze ist
	 *
	 * @return gegenwaertige Runde die letze
	 */
	public boolean isLastLoop()
		{
		// With a fractional total this holds on the partial last loop too, for example 0.5
		// remaining.
		return isRunning() && remainingLoops <= 1.f;
		}

	/**
	 * ermittelt den Markieriungsstatus
	 *
	 * @return true => Eintrag markiert
	 */
	public boolean isMarked()
		{
		return marked;
		}

	/**
	 * gibt an, ob die Stoppuhr gerade vorbereitet wird
	 *
	 * @return true => Vorbereitungsstatus
	 */
	public boolean isPrepared()
		{
		return mode == MODE_PREPARE;
		}

	/**
	 * gibt an, ob die Stoppuhr laeuft
	 *
	 * @return true => Stoppuhr laeuft
	 */
	public boolean isRunning()
		{
		return mode == MODE_RUNNING;
		}

    public int getMode() {
        return mode;
    }

	public boolean isStoredAsResult()
		{
		return mode == MODE_STORED_AS_RESULT;
		}

	/**
	 * die Stoppuhr wird zurückgesetzt
	 */
	public void reset()
		{
		// Only mode, distance, loops, splits and average are reset; startTime is set again by the
		// next split.
		mode = MODE_PREPARE;
		currentDistance = 0;
		remainingLoops = requiredLoops;
		splitData = new ArrayList<StopWatchData.StopWatchSplitData>();
		averageTime = 0;
		}

	/**
	 * Abbruchstatus
	 *
	 * @return <i>true</i> => neuen Status gesetzt
	 */
	public boolean setCancelled()
		{
		if (mode == MODE_CANCELLED)
			{
			return false;
			}
		// The running count drops only when a running watch is cancelled; cancelling from any
		// other mode just changes the mode.
		if (mode == MODE_RUNNING)
			{
			synchronized (TIME_FORMATS)
				{
				NUM_RUNNING--;
				}
			}
		mode = MODE_CANCELLED;
		return true;
		}

	/**
	 * bringt die im Abbruchstatus befindliche Uhr wieder zurück in laufende
	 * Mitschnitt
	 */
	public boolean setContinue()
		{
		// a finished watch takes back its finishing split, with the loop and distance it counted
		if (mode == MODE_FINISHED)
			{
			return removeLastSplit();
			}
		// Unlike split, this keeps the old startTime and splits, so a resumed watch goes on
		// counting from its original start.
		if (mode != MODE_RUNNING)
			{
			synchronized (TIME_FORMATS)
				{
				NUM_RUNNING++;
				}
			}
		mode = MODE_RUNNING;
		return true;
		}

	/**
	 * Setzt die aktuelle Zeit für die Stoppuhr
	 *
	 * @param currentTime
	 *            die aktuelle Zeit
	 */
	public boolean setCurrentTime(long currentTime)
		{
		// Ticks arriving while the watch is not running are ignored and reported with false.
		if (isRunning())
			{
			this.currentTime = currentTime;
			return true;
			}
		return false;
		}

	/**
	 * setzt den Markiertstatus auf "markiert"
	 *
	 * @param marked
	 *            true => Eintrag markiert
	 */
	public void setMarked(boolean marked)
		{
		this.marked = marked;
		}

	/**
	 * setzt den Status für Kennzeichnung "als Ergbnis speichern"
	 *
	 * @return true => neuen Status gesetzt
	 */
	public boolean setStoreAsResult()
		{
		if (mode == MODE_STORED_AS_RESULT)
			{
			return false;
			}
		mode = MODE_STORED_AS_RESULT;
		return true;
		}

	/**
	 * führt einen Tick für die Stoppuhr durch
	 *
	 * @param ticks
	 *            Zeitpunkt des Ticks
	 * @return true => Tick verarbeitet (Start, Runde, Ende)
	 */
	public boolean split(long ticks)
		{
		// Any tick clears the on-screen marking.
		marked = false;
		// Starting from cancelled also resets startTime but keeps the splits already recorded.
		if (mode == MODE_PREPARE || mode == MODE_CANCELLED)
			{
			mode = MODE_RUNNING;
			synchronized (TIME_FORMATS)
				{
				NUM_RUNNING++;
				}
			startTime = ticks;
			}
		else if (mode == MODE_RUNNING)
			{
			StopWatchSplitData sd = new StopWatchSplitData();
			sd.splitTime = ticks;
			// The first lap of a multi-loop distance may be partial.
			if (splitData.isEmpty() && overallDistance > loopLength)
				{
				if (fractLoopFirst)
					{
					// Truncated to whole metres, so the check is true for any leftover of at least
					// 1 m. For example, 1000 % 400 = 200, leaving (1000 - 200) / 400 = 2 loops and
					// counting 0.5 as done.
					int dist = (int)(overallDistance % loopLength);
					if (dist > 0.1)
						{
						sd.distance = dist;
						remainingLoops = (overallDistance - dist)  / loopLength;
						}
					else
						{
						remainingLoops = remainingLoops - 1;
						sd.distance = loopLength;
						}
					}
				else
					{
					remainingLoops = remainingLoops - 1;
					sd.distance = loopLength;
					}
				}
			else
				{
				// Later laps subtract one loop and add one loopLength to the previous cumulative
				// distance; a single-loop race uses the whole distance.
				remainingLoops = remainingLoops - 1;
				if (overallDistance > loopLength)
					{
					sd.distance = splitData.get(splitData.size() - 1).distance
							+ loopLength;
					}
				else
					{
					sd.distance = overallDistance;
					}
				// For 1000 m on a 400 m loop without fractLoopFirst, remaining goes 1.5, 0.5,
				// -0.5; the third split finishes, forcing the distance to 1000 and remaining to 0.
				if (remainingLoops <= 0)
					{
					mode = MODE_FINISHED;
					synchronized (TIME_FORMATS)
						{
						NUM_RUNNING--;
						}
					sd.distance = overallDistance;
					stopTime = ticks - startTime;
					remainingLoops = 0;
					}
				}
			splitData.add(sd);
			// Loops done is always positive here, for example 180000 ms over 2 loops gives 90000.
			averageTime = (long)((ticks - startTime) / (requiredLoops - remainingLoops));
			currentDistance = (int)(loopLength * (requiredLoops - remainingLoops));
			}
		else
			{
			// Finished and stored watches ignore ticks.
			return false;
			}
		return true;
		}

	/**
	 * Die letzte "Runde"/"Split" aus dem Tick-Array der Stoppuhr entfernen;
	 * wenn das Array nicht leer ist. Wird verwendet im Abbruchmodus.
	 */
	protected boolean removeLastSplit()
		{
		if (!splitData.isEmpty())
			{
			StopWatchSplitData sd = splitData.get(splitData.size() - 1);
			float numerator;
			// Removing the only split restores the starting counts but keeps startTime.
			if (splitData.size() == 1)
				{
				remainingLoops = requiredLoops;
				averageTime = 0;
				currentDistance = 0;
				}
			else
				{
				StopWatchSplitData prev = splitData.get(splitData.size() - 2);
				// Remaining loops are rebuilt from the previous split's cumulative distance: a
				// previous 800 m out of 1000 m on a 400 m loop gives 2.5 - 2 = 0.5.
				numerator = remainingLoops = requiredLoops - prev.distance / loopLength;
				averageTime = (long)((prev.splitTime - startTime) / (requiredLoops - numerator));
				currentDistance = (int)(loopLength * (requiredLoops - numerator));
				}
			splitData.remove(splitData.size() - 1);
			// Always leaves the watch running, counting it again if it was not.
			if (mode != MODE_RUNNING)
				{
				synchronized (TIME_FORMATS)
					{
					NUM_RUNNING++;
					}
				}
			mode = MODE_RUNNING;
			return true;
			}
		return false;
		}

	/**
	 * Converts a value in the watch's unit to milliseconds, for example 1.5 minutes gives 90000;
	 * code 0 keeps factor 1.
	 */
	private long makeTimeValue(double v)
		{
		double factor = 1;
		switch (valueUnitCode)
			{
			case 1:
				factor = 1000f;
				break;
			case 2:
				factor = 60000f;
				break;
			case 3:
				factor = 3600000f;
				break;
			}
		return (long)(v * factor);
		}

	/**
	 * Konstruktionsmethode
	 */
	public StopWatchData(Person athletics, Program program, Lesson lesson,
			String timeSeparator, float loopLength, boolean fractLoopFirst, String targetDistance, String valueUnit,
			String location, String examiner, String mCid, int roundMode, String roundModeText)
		{
		// These are static, so every new watch reapplies the digit limit for all instances.
		nfp.setMaximumFractionDigits(1);
		nfd.setMaximumFractionDigits(1);
		id = System.currentTimeMillis();
		mode = MODE_PREPARE;
		displayStyle = 0;
		athleticsId = athletics.getId();
		lessonId = lesson.getId();
		athleticsName = athletics.getName();
		lessonName = lesson.getParent().getDisplayName();

		valueUnitCode = 0;
		String decPattern;
		// Any unit other than "S" or "M", null included, is treated as hours.
		if ("S".equals(valueUnit))
			{
			valueUnitCode = 1;
			timeDivisor = 1000;
			decPattern = "sf";
			}
		else if ("M".equals(valueUnit))
			{
			valueUnitCode = 2;
			timeDivisor = 60000;
			decPattern = "msf";
			}
		else
			{
			valueUnitCode = 3;
			timeDivisor = 3600000;
			decPattern = "hmsf";
			}
		this.fractLoopFirst = fractLoopFirst;
		startTime = 0;
		stopTime = 0;
		currentTime = 0;
		averageTime = 0;
		splitData = new ArrayList<StopWatchSplitData>();
		targetTypeMode = lesson.getTargetType();
		targetLessonProp = lesson.getProperties().getProperty();
		targetValueOrig = lesson.getTargetting().getTargetValueOrig();
		target = lesson.getTargetting();
		currentDistance = 0;
		remainingLoops = -1f;

		// Throws NumberFormatException if the target distance is not an integer string.
		overallDistance = Integer.parseInt(targetDistance);
		// A zero loop length means the whole distance is one loop, so requiredLoops is 1.
		if (loopLength == 0)
			{
			loopLength = overallDistance * 1.f;
			}
		this.loopLength = loopLength;
		requiredLoops = remainingLoops = overallDistance * 1.f / loopLength;
		mode = MODE_PREPARE;
		this.timeSeparator = -1;

		// Builds the finish pattern: the first unit letter is placed in front, each '0' takes the
		// current letter, and each separator is copied and moves on to the next letter. "msf" with
		// "0:00,0" gives "mm:ss,f" and sets the separator position to 2. Running out of letters
		// throws StringIndexOutOfBoundsException.
		int patlen = timeSeparator.length();
		char[] d = new char[patlen + 1];
		d[0] = decPattern.charAt(0);
		for (int i = 0, i2 = 0; i < patlen; i++)
			{
			if (timeSeparator.charAt(i) == '0')
				{
				d[i + 1] = decPattern.charAt(i2);
				}
			else
				{
				if (this.timeSeparator == -1)
					{
					this.timeSeparator = i + 1;
					}
				d[i + 1] = timeSeparator.charAt(i);
				i2++;
				}
			}
		this.timeFormat = new String(d);
		this.location = location;
		this.examiner = examiner;
		this.mCid = mCid;
		this.roundMode = roundMode;
		this.roundModeText = roundModeText;
		}

    // ohne Wirkung
    public void setLoopLength(int length) {
    }

	private long getValidTime(String s)
		{
		return 1000;
		}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
		// Default fields must be read first, because the target is rebuilt from the three saved
		// target fields plus the application's currently selected program.
		in.defaultReadObject();

		Program program = SportyApplication.getInstance().selectedProgram();
		this.target = new Targetting(this.targetValueOrig, new Property(this.targetLessonProp), this.targetTypeMode,
				program.getProperty(), program);
		}

	public String getHtmlDesciption()
		{
		StringWriter sw = new StringWriter();

		TimeFormatter tf = TIME_FORMATS[roundMode][valueUnitCode];
		long avg = 0;
		long totalTime = getTimeValue();
		// While running, the total includes time since the last split; the average stays 0 before
		// any lap.
		if (requiredLoops - remainingLoops != 0)
			{
			avg = (long)(totalTime / (requiredLoops - remainingLoops));
			}
		if (isFinished())
			{
			sw.append("<u>Ergebnis/Result</u>:<br>&nbsp;&nbsp;<b>").append(getTimeString()).append("</b> ("+roundModeText+")<br>");
			}
		if (splitData != null)
			{
			// Lists splits newest first, numbering them from the count down to 1.
			for (int i = splitData.size(); i > 0; i--)
				{
				StopWatchSplitData spd = splitData.get(i - 1);
				long before = 0;
				if (i > 1)
					{
					before = splitData.get(i - 2).splitTime;
					}
				else
					{
					before = startTime;
					}
				long time = spd.splitTime - startTime;
				// time is cumulative from the start, while timer is this lap alone, measured from
				// the previous split or from the start.
				long timer = spd.splitTime - before;
				String font = "";
				String fontEnd = "";
				// Laps faster than the average show green and slower ones red; an exact match, or
				// no average, stays uncoloured.
				if (avg != 0)
					{
					if (timer < avg)
						{
						font = "<font color=\"green\">";
						fontEnd = "</font>";
						}
					if (timer > avg)
						{
						font = "<font color=\"red\">";
						fontEnd = "</font>";
						}
					}
				sw.append("<br>");
				// Pads one-digit indexes so they line up with two-digit ones.
				if (i < 10)
					{
					sw.append("&nbsp;&nbsp;");
					}
				sw.append("" + i + ": ");
				String dist = nfd.format(spd.distance);
				// Adds two &nbsp; per missing character to right-align distances to 7 characters.
				// For example, "400" gets 8. A formatted distance longer than 7 characters throws
				// StringIndexOutOfBoundsException.
				dist = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
						.substring(0, (7 - dist.length()) * 12) + dist;
				sw.append(dist + " m ");
				String s1 = tf.format(time);
				String s2 = tf.format(timer).trim();
				sw.append("<b>" + s1 + "</b>");
				sw.append("&nbsp;&nbsp;&nbsp;(" + font + s2 + fontEnd + ")");
				}
			}
		sw.append("<br><br>");
		if (avg != 0)
			{
			sw.append("<u>Durchschnitt/Average</u>:<br>&nbsp;&nbsp;").append(tf.format(avg)).append("<br>");
			}
		sw.append("<u>Pr\u00fcfer/Examiner</u>:<br>&nbsp;&nbsp;").append(examiner == null ? "---" : examiner).append("<br>");
		sw.append("<u>Abnahmeort/Location</u>:<br>&nbsp;&nbsp;").append(location == null ? "---" : location);
		return sw.toString();
		}

	}
