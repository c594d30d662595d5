package de.obdelix.sportii;

import java.util.Comparator;

/**
 * Orders lessons by the first three display fields of the given display mode.
 */
public class SportyComparator implements Comparator<Lesson> {
	private String displayMode;
	
	public SportyComparator(String displayMode)	{
		this.displayMode = displayMode;
	}
	
	@Override
	public int compare(Lesson o1, Lesson o2) {
		// Each lesson must yield at least three non-null fields for this mode; lessons equal in
		// all three compare as 0.
		String f1[] = o1.getFields(displayMode);
		String f2[] = o2.getFields(displayMode);
		
		int result = f1[0].compareTo(f2[0]);
		if (result != 0)
			return( result);
		
		result = f1[1].compareTo(f2[1]);
		if (result != 0)
			return( result);
		
		return( f1[2].compareTo(f2[2]));
	}

}
