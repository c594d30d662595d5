/*
 * Groups lessons under one named subgroup, keeping each lesson both in a map keyed by its id as
 * text and in an ordered list, which createLesson fills together. Rendering, the maintenance tree,
 * sync data and status collection all walk the ordered list and cast each child to Lesson. When
 * hidden entries are suppressed, a hidden subgroup renders nothing, its lessons included.
 */
package de.obdelix.sportii;

import de.obdelix.sportii.lite.R;
import de.obdelix.sportii.sync.BtDataSubgroup;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class SubGroup extends SportyElement
	{
	public SubGroup(String name)
		{
		this.name = name;
		}

	public Lesson createLesson(int id, String displayName, String name, int male, int lowerBound, int upperBound,
			int lowerBound2, int upperBound2, String shortCode, Property props, Program p)
		{
		// An id that already exists returns the existing lesson and ignores every other argument.
		Lesson newLesson = (Lesson)children.get("" + id);
		if (newLesson == null)
			{
			newLesson = new Lesson(id, displayName, name, male, lowerBound, upperBound, lowerBound2, upperBound2,
					shortCode, props, p);
			newLesson.setParent(this);
			// Extra properties from the program are applied only after the parent is set and only
			// when there are any.
			String s = p.getAddProps(newLesson);
			if (s != null)
				{
				newLesson.updateProps(s);
				}
			children.put("" + id, newLesson);
			childrenList.add(newLesson);
			}
		return newLesson;
		}

	@Override
	public void displayLessons(StringWriter sb, boolean withLessons, boolean withDates, int indent, boolean stopwatch,
			boolean children, boolean classes, boolean stopwatchState, boolean hideHidden,
			Hashtable<String, String> subgroupHeader, Date limitDate, boolean withPointsSum, boolean shorter, Program program)
		{
		// Skips only when hiding is on and this subgroup is hidden; children are then skipped too.
		if ((!hideHidden) || !is("HIDDEN"))
			{
			if (withLessons)
				{
				sb.append("&nbsp;&nbsp;");
				if (stopwatchState)
					{
					sb.append("<b><font color=" + getStateColor() + ">" + getStateSign() + "</font></b>");
					}
				if (is("HIDDEN"))
					{
					sb.append("<img src='hidden.png'>");
					}
				sb.append("<b>" + getDisplayName() + "</b>");
				sb.append("<br>");
				}
			displayLessonsPrim(sb, withLessons, withDates, indent, stopwatch, children, classes, stopwatchState, hideHidden,
					subgroupHeader, limitDate, withPointsSum, shorter, program);
			}
		}

	@Override
	public void displayLessons(int indent, ArrayList<TextContainer> sb, boolean withLessons, boolean withDates, int indent2,
			boolean stopwatch, boolean children, boolean classes, boolean stopwatchState, boolean hideHidden,
			Hashtable<String, String> subgroupHeader, Date limitDate, boolean withPointsSum, boolean shorter, Program program)
		{
		if ((!hideHidden) || !is("HIDDEN"))
			{
			if (withLessons)
				{
				StringWriter ssb = new StringWriter();
				if (is("HIDDEN"))
					{
					ssb.append("<img src='hidden.png'>");
					}
				ssb.append("<b><u>" + program.getTranslation(getDisplayName()) + "</u></b>");
				if (withPointsSum)
					{
					// Points are shown only when non-zero, and emphasised when this subgroup is
					// the points winner.
					if (myPoints != 0)
						{
						String b1 = "";
						String b2 = "";
						if (ptsWinner)
							{
							b1 = "<b><u><i>";
							b2 = "</i></u></b>";
							}
						ssb.append(" (" + SportyApplication.nlsSupport.getString(R.string.points_short) + ":" + b1
								+ myPoints + b2 + ")");
						}
					}
				// The row carries the indent, state sign, HTML text and this element for the list
				// display.
				sb.add(new TextContainer(indent, getStateSign(), ssb.toString(), this));
				}
			displayLessonsPrim(indent, sb, withLessons, withDates, indent2, stopwatch, children, classes, stopwatchState, hideHidden,
					subgroupHeader, limitDate, withPointsSum, shorter, program);
			}
		}

	@Override
	public SportyMaintain generateMaintainList(SportyMaintain parent, int level)
		{
		SportyMaintain sm = new SportyMaintain(parent, this);
		if (level >= 1)
			{
			sm.toggleExpanded();
			}
		SportyMaintain mainDiscipline = null;
		String disc = "";
		int mne = -1;
		SportyMaintain mainGender = null;
		// Builds subgroup, then discipline, then gender, then lesson nodes by comparing each
		// lesson with the one before. Lessons of the same discipline and gender must be adjacent
		// in the list, or duplicate group nodes appear.
		for (Lesson s : (ArrayList<Lesson>)(ArrayList)childrenList)
			{
			if (!disc.equalsIgnoreCase(s.getLesson()))
				{
				mainDiscipline = new SportyMaintain(sm, new Lektion(s.getLesson()));
				if (level + 1 >= 1)
					{
					mainDiscipline.toggleExpanded();
					}
				sm.addChild(mainDiscipline);
				disc = s.getLesson();
				// Resetting the gender forces a new gender node under each new discipline.
				mne = -1;
				}
			if (mne != s.getMale())
				{
				mne = s.getMale();
				mainGender = new SportyMaintain(mainDiscipline, new Geschlecht(mne));
				if (level + 2 >= 1)
					{
					mainGender.toggleExpanded();
					}
				mainDiscipline.addChild(mainGender);
				}

			SportyMaintain subDiscipline = new SportyMaintain(mainGender, s);
			if (level + 3 >= 1)
				{
				subDiscipline.toggleExpanded();
				}
			mainGender.addChildPrim(subDiscipline);
			}
		return sm;
		}

	@Override
	public int getLevel()
		{
		return 2;
		}

	@Override
	public Lesson findLesson(String[] lessonSteps, int step)
		{
		for (SportyElement se : childrenList)
			{
			// Exact display-name match on the given step; returns the first match or null.
			if (se.getDisplayName().equals(lessonSteps[step]))
				{
				return (Lesson)se;
				}
			}
		return null;
		}

	public BtDataSubgroup createSyncData(Property props, int[] counts)
		{
		BtDataSubgroup subgroup = new BtDataSubgroup(getName());
		// Only lessons with history after the last sync time, default 0, are included; counts is
		// passed on to each lesson.
		long lastdate = props.getLongProperty("lastsyncts", 0);
		for (Lesson l : (ArrayList<Lesson>)(ArrayList)childrenList)
			{
			if (l.hasHistory(lastdate))
				{
				subgroup.add(l.createSyncData(props, counts));
				}
			}
		return subgroup;
		}

	public boolean collectStatusInfo(ArrayList<StatusInfo> si, String pos, String projID)
		{
		boolean levelFound = false;

		for (Lesson l : (ArrayList<Lesson>)(ArrayList)childrenList)
			{
			// Only the first points-winning lesson is asked; false if there is none.
			if (l.ptsWinner)
				{
				levelFound = l.collectStatusInfo(si, pos, projID, getName());
				break;
				}
			}
		return levelFound;
		}

	public int[] calculateIgnoreGroups()
		{
		// A two-element array starting at zero that each lesson updates in list order.
		int[] minMaxRuns = new int[2];
		for (Lesson l : (ArrayList<Lesson>)(ArrayList)childrenList)
			{
			l.calculateIgnoreGroups(minMaxRuns);
			}
		return minMaxRuns;
		}
	}
