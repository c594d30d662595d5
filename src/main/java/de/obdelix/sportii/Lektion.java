/*
 * Represents a lesson element that carries only a display name: getDisplayName returns the string
 * given to the constructor, and getLevel reports 5.
 */
package de.obdelix.sportii;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class Lektion extends SportyElement {

	String lektion;
	
	public Lektion(String lektion) {
		this.lektion = lektion;
	}

	@Override
	public String getDisplayName() {
		return lektion;
	}

	@Override
	public int getLevel() {
		return 5;
	}
	/**
	 * Both displayLessons overrides have empty bodies, so a Lektion adds nothing to the result
	 * list or the buffer when lessons are displayed.
	 */
	@Override
	public void displayLessons(int indent, ArrayList<TextContainer> result,
			boolean showParents, boolean showChilds, int drawMode,
			boolean showId, boolean showProgram, boolean showExam,
			boolean showTraining, boolean showSpent, Hashtable<String, String> host,
			Date filterDate, boolean isProtected, boolean showActions, Program program) {
	}

	@Override
	public void displayLessons(StringWriter buffer, boolean showParents,
			boolean showChilds, int drawMode, boolean showId,
			boolean showProgram, boolean showExam, boolean showTraining,
			boolean showSpent, Hashtable<String, String> host, Date filterDate,
			boolean isProtected, boolean showActions, Program program) {
	}
	
}
