/*
 * Models one node in a tree of training elements. Each node keeps its children twice: in a
 * Hashtable keyed by name and in an ordered list. Subclasses supply the level and the rendering.
 * Most operations recurse depth-first through childrenList. calculatePoints and calculateStatus
 * finish the children before folding their results into the parent, while the collect, display and
 * export methods walk the tree in pre-order. Per-program selection flags live in itemSelector and
 * pass upward as "all children selected", and compareWith matches two trees by child key.
 */
package de.obdelix.sportii;

import de.obdelix.sportii.lite.R;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public abstract class SportyElement implements SportyConstants {

	public static final int	ELEMENT_NOTTRIED = 0;
	public static final int	ELEMENT_SUCCESS = 1;
	public static final int	ELEMENT_FAILED = 2;
	/**
	 * Name-keyed view of the children, used by compareWith, while every traversal here uses
	 * childrenList. The two setters replace them independently, so callers must keep both in step.
	 */
	protected Hashtable<String,SportyElement> children = new Hashtable<String,SportyElement>();
	protected ArrayList<SportyElement>	childrenList = new ArrayList<SportyElement>(0);
	protected String name = "";
	protected String realName = "";
	protected SportyElement	parent = null;
	/**
	 * Holds one of the ELEMENT_ constants or 3. Status counting masks it with 3, and 3 counts like
	 * success in the rules of calculateStatusPrim.
	 */
	protected int	state = ELEMENT_NOTTRIED;
	/**
	 * Aggregate written by calculatePoints from the children's points; myCalcPoints and myKey hold
	 * what the level's Targetting made of it.
	 */
	protected int	myPoints = 0;
	protected int	myCalcPoints = 0;
	protected String myKey = "";
	/**
	 * Marks the children whose points decided the parent's result in calculatePoints.
	 */
	protected boolean ptsWinner = false;
	/**
	 * Per-program selection flags, created lazily by set; absent entries read as false in is.
	 */
	protected Hashtable<String,Boolean> itemSelector;
	
	//---------------------------------------------------------------------
	// Berechnen / Analysieren
	//---------------------------------------------------------------------	

	public void calculateBest() {
		// Visits the children first. Because calculatBestPrim sets the flag unconditionally, every
		// node in the subtree ends with ptsWinner true.
		Iterator<SportyElement>	myChildren = childrenList.iterator();
		ptsWinner = false;
		
		while (myChildren.hasNext()) {
			SportyElement	mySportyActivity = myChildren.next();
			mySportyActivity.calculateBest();
		}
		
		calculatBestPrim();
	}
	
	private void calculatBestPrim() {
		ptsWinner = true;
	}
	
	public String getRealName() {
		return realName;
	}
	
	public void calculatePoints(int[] m, Targetting[] t, Person per, Date tra, boolean h) {
		Iterator<SportyElement>	myChildren = childrenList.iterator();
		// Aggregates the children's points under the rule m holds for this level, after recursing
		// so that each child's myPoints is current. Ties on max or min keep the first child found,
		// because the comparisons are strict. A mode other than 100, 101, 1 or 203 leaves myPoints
		// at its previous value.
		int	mode = m[getLevel()];
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		int sum = 0;
			
		// Cleared here so that only the parent's own pass can mark this node as a winner
		// afterwards.
		ptsWinner = false;
		SportyElement min_ele = null;
		SportyElement max_ele = null;
		boolean any = false;
		SportyElement[]	eles = new SportyElement[childrenList.size()];
		int	i = 0;
		int count = childrenList.size();

		int[] pts = new int[count];
				
		while (myChildren.hasNext()) {
			SportyElement	e = myChildren.next();
			eles[i] = e;
			e.calculatePoints(m, t, per, tra, h);
			pts[i] = e.myPoints;
			
			// Training History entries stay out of sum, min and max but remain in pts, so rule 203
			// can still pick them. For example, children with 5 (training), 3 and 7 give sum 10,
			// max 7, min 3.
			if ((e.getClass() != History.class) || !((History)e).isTraining()) {
				
				any = true;

				sum += e.myPoints;
				if (e.myPoints > max) {
					max = e.myPoints;
					max_ele = e;
				}
				if (e.myPoints < min) {
					min = e.myPoints;
					min_ele = e;
				}

			}
			// Under the summing mode every child feeds the result, so each one is marked, training
			// entries included.
			if (mode == 1)
				e.ptsWinner = true;				
			i++;
		}
		// Bubblesort nach Punkten, absteigend
		if (any) {
			// Swaps pts and eles together so each score stays with its element, leaving pts
			// descending for rule 203. For example, [4, 8, 1, 7, 3] becomes [8, 7, 4, 3, 1], and
			// rule 203 then gives 19.
			for (int o = 0; o < count - 1; o++)
				for (int p = 0; p < count - 1; p++)
					if (pts[p] < pts[p + 1]) {
						int temp = pts[p];
						SportyElement	what = eles[p];
						pts[p] = pts[p + 1];
						eles[p] = eles[p+1];
				
						pts[p+1] = temp;
						eles[p+1] = what;
					}
		} else {
			// With no counted child, the Integer sentinels in min and max would otherwise reach
			// the result, so all three become 0.
			sum = 0;
			min = 0;
			max = 0;
		}
		
		// 100: Maximum, 101: Minimum, 1: Summe, 203: Summe der besten (max. 3)
		switch (mode) {
			case 100:
				myPoints = max;
				if (max_ele != null)
					max_ele.ptsWinner = true;
				break;
			case 101:
				myPoints = min;
				if (min_ele != null)
					min_ele.ptsWinner = true;
				break;
			case 1:
				myPoints = sum;
				break;
			case 203:
				int sum2 = 0;
				// pts is sorted descending at this point, so this sums the highest entries. The
				// bound is min(count, 3); for example, 5 children sum the top 3.
				for (int o = 0; o < Math.min(count,3); o++) {
					sum2 += pts[o];
					eles[o].ptsWinner = true;
				}
				myPoints = sum2;			
				break;
		}
		
		// Cleared on every pass, so it stays empty when the level has no target; myCalcPoints
		// keeps its old value in that case.
		myKey = "";
		
		if (t[getLevel()] != null) {		
			// The target maps the decimal text of myPoints to calculated points, and lastKey is
			// read right after so that both describe the same lookup.
			myCalcPoints = t[getLevel()].getPoints("" + myPoints, per, tra, h);
			myKey = t[getLevel()].lastKey;	
		}

	}
	
	public void calculateStatus(int[] mode, Person per, Date tra, boolean h, HashSet<String> ignore) {
		// Each child's subtree is finished before calculateStatusPrim runs on that child, so the
		// counts it reads are final. The element this is called on is not evaluated itself.
		Iterator<SportyElement>	myChildren = childrenList.iterator();
		
		while (myChildren.hasNext()) {
			SportyElement	mySportyActivity = myChildren.next();
			mySportyActivity.calculateStatus(mode, per, tra, h,ignore);
			mySportyActivity.calculateStatusPrim(mode,per,tra,h,ignore);
		}
	}
		
	public void calculateStatusPrim(int[] mode, Person per, Date tra, boolean h, HashSet<String> ignore) {
		int[] count = new int[4];
		// Sets this element's state from its children's states under rule m for its level.
		int m = mode[getLevel()];
		int i = 0;

		int ignc = 0;

		
		// At level 0, children named in ignore are skipped and the expected total shrinks by ignc.
		// ignc counts every entry of ignore, whether or not a child carries that name.
		if ((ignore != null) && (getLevel() == 0))
			ignc = ignore.size();
				
		Iterator<SportyElement>	myChildren = childrenList.iterator();
		while (myChildren.hasNext()) {	
			SportyElement	mySportyActivity = myChildren.next();
			
			if (ignore == null) {
				i = mySportyActivity.getState() & 3;
				count[i]++;
			} else
				if ((getLevel() != 0) || !ignore.contains(mySportyActivity.getName())) {
					i = mySportyActivity.getState() & 3;
					count[i]++;
				} else
					System.out.println("Ignored");
		}
		
		
		
		// All counted children untried leaves the element untried; this also holds for an element
		// with no children, since 0 equals 0.
		if (count[ELEMENT_NOTTRIED] == childrenList.size() - ignc) state = ELEMENT_NOTTRIED;
			else {
			 // Once any child was tried, failure is the default and one of the rules below may
			 // upgrade it. For an m taking the RULE_POS branch, e.g. 2, two children in state 1 or
			 // 3 suffice. For a negative m taking the RULE_NEG branch, e.g. -1 with five children,
			 // four such children are needed.
			 state = ELEMENT_FAILED;
			 // Zustand 3 zaehlt wie erfolgreich; 9999: alle erfolgreich, 10000: keine Berechnung
			 if ((m == RULE_0) && (count[ELEMENT_SUCCESS] + count[ELEMENT_FAILED] + count[3] == 
				 childrenList.size() - ignc)) state = ELEMENT_SUCCESS;
			 else if ((m == RULE_9999) && (count[ELEMENT_SUCCESS] + count[3] == 
				 childrenList.size() - ignc)) state = ELEMENT_SUCCESS;
			 else if (m == RULE_IGNORE) state = ELEMENT_NOTTRIED;
			 else if ((m >= RULE_POS) && (count[ELEMENT_SUCCESS] + count[3] >= m)) state = ELEMENT_SUCCESS;
			 else if ((m <= RULE_NEG) && (count[ELEMENT_SUCCESS] + count[3] >= childrenList.size() + m - ignc)) state = ELEMENT_SUCCESS;
			}
	}
	
	
	//---------------------------------------------------------------------
	// Anzeigen
	//---------------------------------------------------------------------
	
	public void collectLessons(boolean reduce, ArrayList<String> lessNames, ArrayList<SportyElement> lessList, String type) {
		// Both collections come from the same pre-order walk and the same non-empty-name filter,
		// so lessNames.get(i) labels lessList.get(i).
		collectNames(reduce, lessNames, 0, type);
		collectObjects(lessList);
	}
	
	public void collectNames(boolean reduce, ArrayList<String> lessNames, int level, String type) {
		String append;
		String headline;
		Iterator<SportyElement>	myLessons = childrenList.iterator();
		
		if (getDisplayName().length() > 0) {
			// The indent is cut from a 20-space string, so level must not exceed 20 or substring
			// throws.
			headline = "                    ";
			append = headline.substring(0, level) + getDisplayName();
			
			// In the DIA listing, elements with any history below them get a marker.
			if ((type.equals("DIA") && hasHistory(0))) {
				append += " (H)";
			}
			lessNames.add(append);
		}
		
		while (myLessons.hasNext()) {
			SportyElement	lesson = myLessons.next();
			
			lesson.collectNames(reduce, lessNames, level + 1, type);
		}
	}
	
	public void collectObjects(ArrayList<SportyElement> ele) {
		Iterator<SportyElement>	myLessons = childrenList.iterator();
		
		if (getDisplayName().length() > 0) {
			ele.add(this);
		}
		
		while (myLessons.hasNext()) {
			SportyElement	lesson = myLessons.next();
			
			lesson.collectObjects(ele);
		}
	}
		
	public void collectObjects(String type, ArrayList<SportyElement> ele) {
		// At this level the call only forwards to the children; nothing is added here.
		Iterator<SportyElement>	myLessons = childrenList.iterator();
		
		while (myLessons.hasNext()) {
			SportyElement	lesson = myLessons.next();
			
			lesson.collectObjects(type, ele);
		}
	}
		
	public void deleteHistory(boolean levelMode) {
		Iterator<SportyElement>	myLessons = childrenList.iterator();
		
		while (myLessons.hasNext()) {
			SportyElement	lesson = myLessons.next();
			
			lesson.deleteHistory(levelMode);
		}
	}
	
	public abstract void	displayLessons(StringWriter builder, boolean transfer, boolean short_, int mode, boolean evalNe, 
				boolean onlyHis, boolean check, boolean example, boolean edit, Hashtable<String,String> selection,
				Date tra, boolean print_cure, boolean print_diag, Program activeProgram);

	public void displayLessonsPrim(StringWriter builder, boolean transfer, boolean short_, int mode, boolean evalNe, 
				boolean onlyHis, boolean check, boolean example, boolean edit, Hashtable<String,String> selection,
				Date tra, boolean print_cure, boolean print_diag, Program activeProgram) {
		Iterator<SportyElement>	myLessons = childrenList.iterator();
		
		while (myLessons.hasNext()) {
			SportyElement	lesson = myLessons.next();
			
			// With onlyHis set, a child without history is skipped together with its whole
			// subtree.
			if ((onlyHis) && !lesson.hasHistory(0)) continue;
			
			lesson.displayLessons(builder, transfer, short_, mode, evalNe, onlyHis, check, example, edit, selection, tra, print_cure, print_diag, activeProgram);
		}
	}
	
	public abstract void	displayLessons(int tab, ArrayList<TextContainer> text, boolean print, boolean html, int k, boolean reduce,
			boolean onlyHis, boolean check, boolean example, boolean edit, Hashtable<String,String> selection,
				Date tra, boolean print_cure, boolean print_diag, Program activeProgram);

	public void displayLessonsPrim(int tab, ArrayList<TextContainer> text, boolean print, boolean html, int k, boolean reduce,
			boolean onlyHis, boolean check, boolean example, boolean edit, Hashtable<String,String> selection,
				Date tra, boolean print_cure, boolean print_diag, Program activeProgram) {
		Iterator<SportyElement>	myLessons = childrenList.iterator();
		
		while (myLessons.hasNext()) {
			SportyElement	lesson = myLessons.next();
			
			if ((onlyHis) && !lesson.hasHistory(0)) continue;
			
			// tab grows by one per level so that children indent under their parent.
			lesson.displayLessons(tab + 1, text, print, html, k, reduce, onlyHis, check, example, edit, selection, tra, print_cure, print_diag, activeProgram);
		}
	}
	
	public SportyMaintain generateMaintainList(SportyMaintain parent, int level) {
		Iterator<SportyElement>	myLessons = childrenList.iterator();
		// Builds a parallel SportyMaintain tree. Every node at depth 1 or more has its expansion
		// toggled, so only the root keeps the initial state.
		SportyMaintain	newM = new SportyMaintain(parent, this);
		
		if (level >= 1) newM.toggleExpanded();
		
		while (myLessons.hasNext()) {
			SportyElement	lesson = myLessons.next();
			newM.addChild(lesson.generateMaintainList(newM, level + 1));
		}
		
		return newM;
	}
	
	//---------------------------------------------------------------------
	// getter / setter
	//---------------------------------------------------------------------
	
	public Hashtable<String,SportyElement>	getChildren() {
		return children;
	}

	public ArrayList<SportyElement> getChildrenList() {
		return childrenList;
	}

	public String getDisplayName() {
		return name;
	}

	public String getName() {
		return name;
	}

	public abstract int	getLevel();

	public SportyElement getParent() {
		return parent;
	}

	public int getState() {
		return state;
	}

	public String getStateColor() {
		// State 3 has its own colour; any value outside 0 to 3 gets no colour, like an untried
		// element.
		switch (getState()) {
		case ELEMENT_NOTTRIED:
			return "";
		case ELEMENT_FAILED:
			return "red";
		case ELEMENT_SUCCESS:
			return "green";
		case 3:
			return "blue";
		}
		return "";

	}

	public static String getStateSign(int state) {
		switch (state) {
		case ELEMENT_NOTTRIED:
			return "<img src=\"empty.png\">&nbsp;";
		case ELEMENT_FAILED:
			return "<img src=\"notok.png\">&nbsp;";
		case ELEMENT_SUCCESS:
			return "<img src=\"ok.png\">&nbsp;";
		case 3:
			return "<img src=\"undef.png\">&nbsp;";
		}
		return "<img src=\"empty.png\">&nbsp;";
	}

	public static String getStateText(int state) {
		switch (state) {
		case ELEMENT_NOTTRIED:
			return "";
		case ELEMENT_FAILED:			
			// Success and failure texts come from the application's string resources, and state 3
			// reads as a question mark.
			return SportyApplication.getInstance().getString(R.string.dol_not_ok);
		case ELEMENT_SUCCESS:
			return SportyApplication.getInstance().getString(R.string.dol_ok);
		case 3:
			return "?";
		}
		return "";
	}
	
	public String getStateSign() {
		return getStateSign(getState());
	}

	public boolean hasHistory(long lastTraining) {
		// Uses |= instead of stopping early, so every child is asked; an element without children
		// reports false.
		boolean	myHasHistory = false;
		Iterator<SportyElement>	myChildren = childrenList.iterator();
		
		while (myChildren.hasNext()) {
			SportyElement	mySportyActivity = myChildren.next();
			myHasHistory |= mySportyActivity.hasHistory(lastTraining);
		}
		
		return myHasHistory;
	}

	public boolean is(String program) {
		// A missing map and a missing entry both read as not selected.
		if (this.itemSelector == null) return false;
		
		var b = (this.itemSelector.get(program));
		
		if (b == null) return false;
		else 	
			return b;
	}
	
	public void resetStatus() {
		Iterator<SportyElement>	myProgram = childrenList.iterator();
		
		while (myProgram.hasNext()) {
			SportyElement	sportyProgram = myProgram.next();
			// The state is reset only inside the loop, so a childless element keeps its state
			// while its parent's is cleared.
			state = ELEMENT_NOTTRIED;
			sportyProgram.resetStatus();		
		}
	}

	public void setChildren(Hashtable<String,SportyElement> children) {
		this.children = children;
	}
	
	public void setChildrenList(ArrayList<SportyElement> childrenList) {
		this.childrenList = childrenList;
	}

	public void set(String program, boolean set) {
		// Created on first use with room for one program.
		if (itemSelector == null)
			itemSelector = new Hashtable<String,Boolean>(1);
		itemSelector.put(program, set);	
	}

	public void setItemState(String program, String levelName, int level, int itemLevel) {
		// For one program, selects every element except those at depth itemLevel whose name equals
		// levelName. Going back up, an element is selected only when all its children are, so
		// ancestors of a matching element stay cleared.
		int	anz = 0;
		
		if (level == itemLevel) {
			String thisElement = getName();
			
			// Lessons compare by their real name, other elements by name.
			if (this instanceof Lesson) {
				thisElement = ((Lesson)this).getRealName();
			} 
			
			if (!thisElement.equals(levelName)) {

				Iterator<SportyElement>	myChildren = childrenList.iterator();
				while (myChildren.hasNext()) {
					SportyElement	mySportyActivity = myChildren.next();
					mySportyActivity.setItemState(program, true);
					if (mySportyActivity.is(program)) anz++;
				}
				// Each child was just selected, so this normally holds; an element with no
				// children is selected too, as 0 equals 0.
				if (anz == childrenList.size())
					set(program, true);

			};
			return;
		}
		
		// The top-level call clears the flag in the whole tree once, before any selection is made.
		if (level == 0)
			setItemState(program, false);
	
		Iterator<SportyElement>	myChildren = childrenList.iterator();
		while (myChildren.hasNext()) {
			SportyElement	mySportyActivity = myChildren.next();
			mySportyActivity.setItemState(program, levelName, level + 1, itemLevel);
			if (mySportyActivity.is(program)) anz++;
		}
		
		if (anz == childrenList.size())
			set(program, true);

	}

	public void setItemState(String program, ArrayList<Integer> programs) {
		// programs is passed down unchanged. At this level an element becomes selected when all
		// its children are, and it is never deselected here.
		int	anz = 0;
		Iterator<SportyElement>	myChildren = childrenList.iterator();
		
		while (myChildren.hasNext()) {
			SportyElement	mySportyActivity = myChildren.next();
			mySportyActivity.setItemState(program, programs);
			if (mySportyActivity.is(program)) anz++;
		}
		
		if (anz == childrenList.size())
			set(program, true);
	}

	public void setItemState(String program, boolean set) {
		// Sets the flag on this element and, recursively, on every descendant.
		Iterator<SportyElement>	myChildren = childrenList.iterator();

		set(program, set);
	
		while (myChildren.hasNext()) {
			SportyElement	mySportyActivity = myChildren.next();		
			mySportyActivity.setItemState(program, set);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParent(SportyElement parent) {
		this.parent = parent;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getPathName() {
		// Needs a parent and a grandparent; joins the three display names with "-", e.g. "A-B-C".
		return getParent().getParent().getDisplayName() + "-" + getParent().getDisplayName()+"-"+getDisplayName();
	
	}

	public String getRealPathName() {
		// Like getPathName, but the last part is the real name; the cast fails unless this is a
		// Lesson.
		return getParent().getParent().getDisplayName() + "-" + getParent().getDisplayName()+"-"+((Lesson)this).getRealName();
	
	}
	
	public String getPathName(int number, boolean html) {
		// Walks number levels up and joins names with "/"; with number = 2 the result is
		// grandparent/parent/self. In HTML mode, only the exact classes Group, SubGroup and Lesson
		// get emphasis, so their subclasses stay plain.
		String prefix = "";
		String postfix = "";
		
		if (html) {
			if (getClass() == Group.class) {
				prefix = "<font color=blue><b><u>"; 					
				postfix = "</u></b></font>"; 					
			}
			if (getClass() == SubGroup.class) {
					prefix = "<b><u>"; 
					postfix = "</u></b>";
			}
			if (getClass() == Lesson.class) {
				prefix = "<u>"; 
				postfix = "</u>"; 	
			}
		}
		
		if (number > 0)
			return getParent().getPathName(number-1, html) + "/" + prefix + getDisplayName() + postfix;
		else
			return prefix + getDisplayName() + postfix;
			
	}

	//---------------------------------------------------------------------
	// Export-Import
	//---------------------------------------------------------------------
	
	public void	exportToCSV(StringWriter builder) {
		Iterator<SportyElement>	myChildren = childrenList.iterator();
		
		while (myChildren.hasNext()) {
			SportyElement	mySportyActivity = myChildren.next();
			mySportyActivity.exportToCSV(builder);
		}
	}
	
	//---------------------------------------------------------------------
	// InHistory bearbeiten
	//---------------------------------------------------------------------
	
	public void collectHistory(ArrayList<History> myHis) {
		// History children are collected without looking inside them; any other child is searched
		// recursively.
		Iterator<SportyElement>	myChildren = childrenList.iterator();
		
		while (myChildren.hasNext()) {
			SportyElement	mySportyActivity = myChildren.next();
			
			if (mySportyActivity.getClass() == History.class)
				myHis.add((History)mySportyActivity);
			else
				mySportyActivity.collectHistory(myHis);
		}
	}
	
	public Lesson findLesson(String[] groups, int level) {
		// Follows groups by display name from index level downward. Only the first child with a
		// matching name is tried, and null is returned when none matches.
		Iterator<SportyElement>	myLessons = childrenList.iterator();
		
		while (myLessons.hasNext()) {
			SportyElement	lesson = myLessons.next();
			if (lesson.getDisplayName().equals(groups[level])) {
				return lesson.findLesson(groups, level+1);
			}
		}
		
		return null;
	}

	public Lesson findLesson(int	his) {
		// Depth-first search returning the first non-null result in list order.
		Iterator<SportyElement>	myLessons = childrenList.iterator();
		
		while (myLessons.hasNext()) {
			SportyElement	lesson = myLessons.next();
			Lesson	myLesson = lesson.findLesson(his);
			
			if (myLesson != null) return myLesson;
		}
		
		return null;
	}
	
	public int getPoints() {
		return myPoints;
	}

	public boolean getPointsWinner() {
		return ptsWinner;
	}

	public void setCompare(int b) {
		// Writes the flag to this element and all its descendants.
		mCompareFlag = b;
		for (var i : childrenList)
			i.setCompare(b);
	}
	
	public void compareWith(SportyElement old, ArrayList<TextContainer> text, int tab) {
		// For each key also present in old, marks both matching children as equal and compares
		// them one tab deeper. A key found only in this tree adds a "New" line naming this
		// element's real name, and keys found only in old produce nothing here. Lines follow the
		// Hashtable's key order, not childrenList.
		Set<String> children = this.children.keySet();
		for (String s : children) {
			if (old.children.containsKey(s)) {
				old.children.get(s).mCompareFlag = COMP_EQU;
				this.children.get(s).mCompareFlag = COMP_EQU;
				this.children.get(s).compareWith(old.children.get(s), text, tab + 1);
			}
			else {
				text.add(new TextContainer(tab, "New " + this.getRealName(), "", this));
			};
			
		}
	}
	
	protected int mCompareFlag;
}
