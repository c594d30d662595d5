/*
 * Formats a duration in milliseconds by a pattern made of runs of h, m, s and f letters, with
 * literal characters between them. The constructor splits the pattern into runs held in the
 * parallel part, length and fill0 arrays, and derives a rounding unit from the finest field.
 * format then walks those runs, rounding up first when the mode is ROUND_MODE_UP.
 */
package de.obdelix.sportii;

import java.io.Serializable;
import java.io.StringWriter;

public class TimeFormatter implements Serializable
{
	private static final long serialVersionUID = 8560985822610939065L;
	public static final int ROUND_MODE_UP = 0;
	public static final int ROUND_MODE_DOWN = 1;
	public static final int ROUND_MODE_5 = 2;

	/**
	 * Powers of ten indexed by field width, so an h, m or s run may hold at most 7 letters.
	 */
	private static final long[] EXP = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000 };

	/**
	 * One slot per run: its character, its width, and whether it is zero-padded; the leading time
	 * field is space-padded instead.
	 */
	private char[] part;
	private int[] length;
	private boolean[] fill0;
	private int timePart;
	/**
	 * Rounding unit in milliseconds, set by the finest field: 3600000 for hours, 60000 for
	 * minutes, 1000 for seconds, and 100, 10 or 1 for one, two or more f letters.
	 */
	private long roundValue = 1;
	private int roundMode;

	public TimeFormatter(String format, int mode)
	{
		roundMode = mode;
		timePart = 0;
		int parts = 0;
		char lastChar = 0;
		for (int i = 0; i < format.length(); i++)
		{
			// Counts runs of equal characters to size the arrays; "hh:mm" gives 3.
			if (format.charAt(i) != lastChar) parts++;
			lastChar = format.charAt(i);
		}
		fill0 = new boolean[parts];
		length = new int[parts];
		part = new char[parts];
		int max = -1;
		int pos = 0;
		int maxPos = 0;
		for (int i = 0; i < format.length(); i++)
		{
			char c = format.charAt(i);
			int cPos = "hmsf".indexOf(c);
			if (cPos >= 0)
			{
				if (pos == 0 && (length[0] == 0 || part[0] == c))
				{
					fill0[pos] = false;
					length[pos]++;
					part[pos] = c;
					timePart = 1;
				} else if (part[pos] == c)
				{
					fill0[pos] = true;
					length[pos]++;
					part[pos] = c;
				} else
				{
					pos++;
					fill0[pos] = true;
					length[pos]++;
					part[pos] = c;
					timePart++;
				}
				if (max < cPos)
				{
					maxPos = pos;
					max = cPos;
				}
			} else
			{
				if (length[pos] > 0 && part[pos] != c) pos++;
				fill0[pos] = false;
				length[pos]++;
				part[pos] = c;
			}
		}
		if (max == 0) roundValue = 3600000L;
		else if (max == 1) roundValue = 60000L;
		else if (max == 2) roundValue = 1000L;
		else
		{
			int len = length[maxPos];
			if (len == 1) roundValue = 100L;
			else if (len == 2) roundValue = 10L;
			else roundValue = 1L;
		}
	}

	public static void main(String[] args)
	{
		TimeFormatter tf = new TimeFormatter("hh:mm:ss,ff", ROUND_MODE_UP);
		System.out.println(tf);
		System.out.println(tf.format(18202345L));
		tf = new TimeFormatter("mmmm:ss,fff", ROUND_MODE_UP);
		System.out.println(tf);
		System.out.println(tf.format(18202345L));
		tf = new TimeFormatter("ssssss,ffff", ROUND_MODE_UP);
		System.out.println(tf);
		System.out.println(tf.format(18202345L));
		tf = new TimeFormatter("ssssss", ROUND_MODE_UP);
		System.out.println(tf);
		System.out.println(tf.format(18202300L));
		tf = new TimeFormatter("ssssss,f", ROUND_MODE_UP);
		System.out.println(tf);
		System.out.println(tf.format(18202300L));
		tf = new TimeFormatter("ssssss,ff", ROUND_MODE_UP);
		System.out.println(tf);
		System.out.println(tf.format(18202345L));
		tf = new TimeFormatter("ssssss,fff", ROUND_MODE_UP);
		System.out.println(tf);
		System.out.println(tf.format(18202345L));
		tf = new TimeFormatter("hhhh:mm", ROUND_MODE_UP);
		System.out.println(tf);
		System.out.println(tf.format(18202345L));
		tf = new TimeFormatter("hhhh:mm:ss", ROUND_MODE_UP);
		System.out.println(tf);
		System.out.println(tf.format(18202345L));
		
	}

	public String format(long lT)
	{
		long time = lT;
		// Rounds up to a multiple of roundValue: with a unit of 10, 18202345 becomes 18202350.
		// Other modes leave time as is, so the integer divisions below truncate.
		if (roundMode == ROUND_MODE_UP && time % roundValue > 0) time = roundValue * (time / roundValue + 1);
		StringWriter sw = new StringWriter();
		long value = 0;
		boolean overflow = false;
		for (int pos = 0; pos < part.length; pos++)
		{
			char oneChar = part[pos];
			// The leading field takes the whole total, and later fields take only the remainder
			// below the next larger unit. With hh:mm:ss,ff, 18202350 yields 5, 3, 22 and 350,
			// printed as " 5:03:22,35".
			if (oneChar == 'h') value = time / 3600000;
			else if (oneChar == 'm') if (pos == 0) value = time / 60000L;
			else value = (time % 3600000) / 60000;
			else if (oneChar == 's') if (pos == 0) value = time / 1000L;
			else value = (time % 60000) / 1000;
			else if (oneChar == 'f') value = time % 1000;

			if ("hms".indexOf(oneChar) >= 0)
			{
				long v = EXP[length[pos]];
				long t = value % v;
				if (overflow) t = (999999999 % v);
				// A leading value too wide for its field turns that field and every later one into
				// nines, so 100 s in "ss" prints "99".
				if (pos == 0 && (value / v) > 0)
				{
					overflow = true;
					t = (999999999 % v);
				}
				String str;
				if (fill0[pos]) str = "00000000000" + t;
				else str = "           " + t;
				sw.append(str.substring(str.length() - length[pos]));
			} else if (part[pos] == 'f') if (overflow) sw.append("9999999999".substring(0, length[pos]));
			else
			{
				// Milliseconds are padded to three digits, filled with zeros on the right and cut
				// to the run width: 350 gives "35" for ff and "3500" for ffff.
				String str = "000" + value;
				sw.append((str.substring(str.length() - 3) + "000000000").substring(0, length[pos]));
			} else sw.append(part[pos]);
		}
		return sw.toString();
	}

	public String toString()
	{
		StringWriter sw = new StringWriter();
		for (int i = 0; i < part.length; i++)
		{
			for (int j = 0; j < length[i]; j++)
			{
				sw.append(part[i]);
			}
		}
		sw.append(" (" + timePart + "," + roundValue + ")");
		return sw.toString();
	}
}
