/*
 * Builds a tree of display nodes keyed by field text, where each node collects the elements whose
 * field path passes through it. getState ORs the states of a node's elements, and findLesson
 * climbs through parent nodes.
 */
package de.obdelix.sportii;

import java.util.ArrayList;
import java.util.Hashtable;

public class SportyDisplay {
	
	protected Hashtable<String, SportyDisplay> display;
	protected ArrayList<SportyDisplay> displayList;
	protected SportyDisplay parent;
	protected ArrayList<SportyElement> reference;
	
	public SportyDisplay()	{
		display = new Hashtable<String, SportyDisplay>();
		displayList = new ArrayList<SportyDisplay>(0);
		reference = new ArrayList<SportyElement>();
    	parent = null;
	}
	
	public void addReference(SportyElement reference)	{
		if (!this.reference.contains(reference))
			this.reference.add(reference);
	}
	
	/**
	 * Recurses once per field from count onward, with refs[i] joining the node for fields[i]. For
	 * fields {A,B,C} and count 0, it returns the C node under B under A; a count past the end
	 * returns null.
	 */
	public SportyDisplay createDisplay(String fields[], SportyElement refs[], int count)	{
		
		if( count >= fields.length)
			return( null);
		
		SportyDisplay sd = display.get(fields[count]);
		if (sd == null)	{
			sd = new SportyDisplay();
			sd.setParent(this);
			display.put(fields[count], sd);
			displayList.add(sd);
		}
		
		
		sd.addReference(refs[count]);
		
		SportyDisplay psd = sd.createDisplay(fields, refs, count + 1);
		return( psd == null ? sd : psd);
	}

	private void setParent(SportyDisplay parent) {
		this.parent = parent;	
	}

	public String getDisplayName() {
		return(reference.get(0).getDisplayName());
	}
	
	public int getState() {
		int state = 0;
		
		for (int i = 0; i < reference.size(); i++)
			state |= reference.get(i).getState();
		
		return( state);
	}
	
	public ArrayList<SportyDisplay> getDisplayList() {
		return( displayList);
	}

	public Hashtable<String, SportyDisplay> getDisplayObjects() {
		return( display);
	}

	public SportyDisplay getParent() {
		return( parent);
	}

	public int getReferenceSize() {
		return( reference.size());
	}

	/**
	 * is[size] picks the lesson on a node whose first reference is a Lesson, and each step up to
	 * the parent lowers size by one. An out-of-range index falls back to reference 0.
	 */
	public Lesson findLesson(int[] is, int size) {
		
		try	{
		
			if (reference.get(0).getClass() == Lesson.class)	{
				return( (Lesson)reference.get(is[size]));
			}
			
		}
		catch(IndexOutOfBoundsException ioobe)	{
			ioobe.printStackTrace();
			return( (Lesson)reference.get(0));
		}
		return( parent.findLesson(is, size - 1));
	}
	
	public int hasInfo()	{
		int retval = 0;
		
		for(int i = 0; i< reference.size(); i++)	{
			SportyElement se = reference.get(i);
			if( ((se.getClass() == Lesson.class)) && (((Lesson)se).getProperties().getStringProperty("info", "").length() > 0))
				retval++;
		}
		
		return( retval);
	}
}
