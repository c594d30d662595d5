/*
 * Keeps an editable tree of SportyElement references (Program, Geschlecht and Lesson nodes) and
 * holds pending renames, lesson edits and delete marks until they are written back. Screens fill
 * two parallel lists from the tree with collectLessons, so a row index in the text list picks the
 * same node in the object list. Expand flags decide which subtrees those lists include. doPersist
 * walks the tree in preorder and hands each pending change to SportyApplication.
 * checkOverlappingAges flags lessons whose age ranges overlap a sibling under the same Geschlecht
 * node.
 */
package de.obdelix.sportii;

import android.database.sqlite.SQLiteDatabase;

import java.io.StringWriter;
import java.util.ArrayList;

public class SportyMaintain {
  
  /**
   * Inner (non-static) class, so it can only be created through an enclosing SportyMaintain
   * instance; type is used as an index into targetTypeLabels and must be 0 to 3.
   */
  public class MaintainLesson {
    public int ageMin, ageMax;
    public int sex, type;
    public String target;
    public String properties;
    
    public MaintainLesson( int ageMin, int ageMax, int sex, String target, int type, String properties ) {
      super();
      this.ageMin = ageMin;
      this.ageMax = ageMax;
      this.sex = sex;
      this.target = target;
      this.type = type;
      this.properties = properties;
    }
  }
  
  /**
   * Indexed by a lesson's target type when rows are built; a type outside 0 to 3 makes
   * collectNames throw.
   */
  private static final String[] targetTypeLabels = new String[] {
    "<=", ">=", "Erf.:", ""
  };
  /**
   * exportToSQL follows this link four levels up from a lesson, so every lesson node needs at
   * least four ancestors.
   */
  private SportyMaintain parent = null;
  private SportyElement reference = null;
  /**
   * Order comes from the insert method used: addChild keeps the list sorted by name, addChildPrim
   * keeps it sorted by minimum age.
   */
  private ArrayList<SportyMaintain> childrenList = new ArrayList<SportyMaintain>();
  private boolean added = false;
  private boolean changed = false;
  private boolean deleted = false;
  private boolean expanded = true;
  /**
   * Null means not renamed; setNewName turns a name equal to the original back into null.
   */
  private String newName;
  private boolean nameChanged;
  private MaintainLesson newLesson;
  /**
   * Written only by the parent's checkOverlappingAges; read through isIntersect.
   */
  private boolean intersect;
  
  
  /**
   * Does not add the node to its parent's list; the caller does that with addChild or
   * addChildPrim.
   */
  public SportyMaintain(SportyMaintain parent, SportyElement ref) {
    this.newName = null;
    this.newLesson = null;
    this.parent = parent;
    reference = ref;
  }


  /**
   * Matches by identity, because the class does not override equals.
   */
  public void removeChild(SportyMaintain child) {
    if (childrenList.contains(child)) {
      childrenList.remove(child);
    }
  }
  
  
  /**
   * Insertion sort on getNewName, ignoring case. With children "Alpha" and "Gamma", adding "beta"
   * goes to index 1. Adding "ALPHA" adds nothing and returns the existing node, so callers must
   * continue with the returned node.
   */
  public SportyMaintain addChild(SportyMaintain child) {
    int rcvalue;
    int index = 0;
    for (SportyMaintain sm : childrenList) {
        rcvalue = sm.getNewName().compareToIgnoreCase(child.getNewName());
        if (rcvalue > 0) {
          childrenList.add(index, child);
          return child;
        } else if (rcvalue == 0) {
          return sm;
        }
      index++;
    }
    childrenList.add(child);
    return child;
  }
  
  
  /**
   * Keeps children sorted by minimum age and inserts before the first child whose minimum is not
   * lower. With children 6-7 and 8-9, adding 8-10 lands at index 1. Adding 8-9 is skipped, because
   * only that first child is checked for an equal range.
   */
  public void addChildPrim(SportyMaintain maintain) {
    int index = 0;
    for (SportyMaintain test : childrenList) {
      if (test.getAgeMin() < maintain.getAgeMin()) {
        index++;
        continue;
      }
      if (!test.isEqualTo(maintain)) {
        childrenList.add(index, maintain);
      }
      return;
    }
    childrenList.add(maintain);
  }

  
  /**
   * Compares only the age bounds, using pending lesson edits where they exist.
   */
  private boolean isEqualTo(SportyMaintain test) {
    boolean result = true;
    
    if (getAgeMin() != test.getAgeMin()) {
      result = false;
    } else if (getAgeMax() != test.getAgeMax()) {
      result = false;
    }

    return result;
  }
  
  
  /**
   * Pending edits win. Without them the reference must be a Lesson, or the cast throws.
   */
  private int getAgeMin() {
    if (newLesson != null){
      return newLesson.ageMin;
    } else {
      return ((Lesson)reference).getAgeMin();
    }
  }
  
  
  private int getAgeMax() {
    if (newLesson != null){
      return newLesson.ageMax;
    } else {
      return ((Lesson)reference).getAgeMax();
    }
  }
  
  
  /**
   * Both helpers skip the same nodes (empty current name) and descend into the same expanded
   * children, which keeps the two lists index-aligned.
   */
  public void collectLessons(boolean withPrograms, ArrayList<String> names, ArrayList<SportyMaintain> objects) {
    collectNames(withPrograms, names, 0);
    collectObjects(objects);
  }

  
  /**
   * Indents three spaces per level, cut from a 36-space pad, so levels above 12 throw. A collapsed
   * container at level 2 gives "      + Name". A lesson at level 1 aged 6-7 with type 0 and target
   * "12" gives "   6-7;T:<=12".
   */
  public void collectNames(boolean withPrograms, ArrayList<String> container, int level) {
    String name = "                                    ";
    String line;
    
    if (nameChanged) {
      line = newName;
    } else {
      line = reference.getDisplayName();
    }
    
    if (line.length() > 0) {
      name = name.substring(0, level * 3);
      // Exact class comparison, so only Lesson itself counts as a lesson here and in the other
      // class checks.
      if (reference.getClass() != Lesson.class) {
        if (!expanded) {
          name += "+ ";
        } else {
          name += "- ";
        }
      }
      if (reference.getClass() == Lesson.class) {
        if (newLesson != null) {
          line = name + newLesson.ageMin + "-" + newLesson.ageMax + ";T:" + targetTypeLabels[newLesson.type] + newLesson.target;
        } else {
          Lesson lesson = (Lesson)reference;
          line = name + lesson.getAgeMin() + "-" + lesson.getAgeMax() + ";T:" + targetTypeLabels[lesson.getTargetType()] + lesson.getTarget();
        }
      } else {
        line = name + line;
      }
      container.add(line);
    }
    // A collapsed node still gets its own row, but its children are left out.
    if (expanded) {
      for (SportyMaintain sm : childrenList) {
        sm.collectNames(withPrograms, container, level + 1);
      }
    }
  }
  
  
  public void collectObjects(ArrayList<SportyMaintain> container) {
    if (getNewName().length() > 0) {
      container.add(this);
    }
    if (expanded) {
      for (SportyMaintain sm : childrenList) {
        sm.collectObjects(container);
      }
    }
  }
  
  public SportyElement getReference() {
    return reference;
  }

  /**
   * Sets the mark only on Lesson nodes in this subtree; containers are never marked. Rows are
   * removed later, by doPersist.
   */
  public void deleteLesson() {
    if (reference.getClass() == Lesson.class) {
      deleted = true;
    }
    for (SportyMaintain child : childrenList) {
      child.deleteLesson();
    }
  }

  public void undeleteLesson() {
    if (reference.getClass() == Lesson.class) {
      deleted = false;
    }
    for (SportyMaintain child : childrenList) {
      child.undeleteLesson();
    }
  }
  
  
  public String toString() {
    if (reference.getClass() == Lesson.class) {
      return reference.toString();
    }
    return reference.getDisplayName();
  }

  
  public boolean isDeleted() {
    return deleted;
  }

  
  /**
   * Lessons keep their default expanded state here, although setExpanded and setAllExpanded can
   * still change it.
   */
  public void toggleExpanded() {
    if (reference.getClass() != Lesson.class) {
      expanded = expanded ? false : true;
    }
  }

  
  public boolean isExpanded() {
    return expanded;
  }

  
  public void setExpanded(boolean ex) {
    expanded = ex;
  }
  
  
  public void setAllExpanded(boolean ex) {
    this.expanded = ex;
    for (SportyMaintain child : childrenList) {
      child.setAllExpanded(ex);
    }
  }

  
  public String getNewName() {
    if (newName != null) {
      return newName;
    }
    return reference.getDisplayName();
  }
  
  
  /**
   * Storing null for an unchanged name keeps isListModified and doPersist from seeing a rename
   * that changes nothing.
   */
  public void setNewName(String n) {
    if (reference != null) {
      if (reference.getDisplayName().equals(n)) {
        n = null;
      }
    }
    newName = n;
    nameChanged = newName != null;
  }
  
  
  public boolean isNameChanged() {
    return nameChanged;
  }

  
  public MaintainLesson getNewLesson() {
    return newLesson;
  }
  
  
  public void setNewLesson(MaintainLesson newLesson) {
    this.newLesson = newLesson;
  }
  
  
  public SportyMaintain getParent() {
    return parent;
  }

  
  public boolean isLessonModified() {
    return newLesson != null;
  }
  
  
  public void setParent(SportyMaintain parent) {
    this.parent = parent;
  }

  
  /**
   * Counts the nodes in this subtree that wrote anything; each node adds at most 1.
   */
  public int doPersist(SportyApplication mApp, boolean programs) {
    int count=0;
    if (doPersistPrim(mApp, programs)) {
      count = 1;
    }
    for (SportyMaintain child : childrenList) {
      count += child.doPersist(mApp, programs);
    }
    return count;
  }
  
  
  /**
   * A deleted node does only the delete. When programs is true, a Program node is rewritten from
   * the reference even if nothing was edited. A lesson id below 0 marks a lesson not yet stored,
   * so it is inserted instead of updated.
   */
  private boolean doPersistPrim(SportyApplication mApp, boolean programs) {
    boolean checkit=false;
    int oldid;
    if (isDeleted()) {
      mApp.deleteLesson(this);
      checkit=true;
    } else {
      if (reference.getClass() == Program.class && programs) {
        Program p = (Program)reference;
        SQLiteDatabase db = mApp.getDB();
        db.execSQL("UPDATE PROGRAMS set name=?, properties1=? where _id=?;",
                    new Object[] { p.getName(), p.getProperty().getProperty(), p.getId() });
        checkit=true;
      }
      if (newName != null) {
        mApp.updateName(this, newName, reference);
        checkit=true;
      }
      if (newLesson != null && reference.getClass() == Lesson.class) {
        oldid = ((Lesson)reference).getId();
        if (oldid >= 0) {
          mApp.updateLesson(this, newLesson, reference);
        } else {
          mApp.insertLesson(this, newLesson, reference);
        }
        checkit=true;
      }
    }
    return checkit;
  }

  
  /**
   * Looks only at pending renames, lesson edits and delete marks; the program rewrite that
   * doPersist does is not counted.
   */
  public boolean isListModified() {
    if (newName != null) {
      return true;
    }
    if (newLesson != null) {
      return true;
    }
    if (isDeleted()) {
      return true;
    }
    for (SportyMaintain child : childrenList) {
      if (child.isListModified()) {
        return true;
      }
    }
    return false;
  }

  
  /**
   * Writes "# name;properties" for each program and one line per lesson, in preorder. A lesson
   * line holds ages, sex, and the names of its great-great-grandparent, great-grandparent and
   * grandparent, then target, type and properties. For ages 6-7, sex 1, target "12", type 0 and
   * properties "a;b": "6;7;1;'X';'Y';'Z';'12';0;'a,b'". Semicolons in properties become commas so
   * that fields stay split at semicolons.
   */
  public void exportToSQL(StringWriter writer) {
    if (this.reference.getClass() == Program.class) {
      Program program = (Program)reference;
      writer.append("# ");
      writer.append(program.getName());
      writer.append(";");
      writer.append(program.getProperty().getProperty());
      writer.append("\n");
    }
    if (this.reference.getClass() == Lesson.class) {
      Lesson lesson = (Lesson)reference;
      if (newLesson != null) {
        writer.append( "" + newLesson.ageMin);
        writer.append( ";" + newLesson.ageMax);
        writer.append( ";" + newLesson.sex);
        // getNewName exports pending renames of the ancestors; the immediate parent's name is not
        // written.
        writer.append( ";'" + parent.getParent().getParent().getParent().getNewName() + "'");
        writer.append( ";'" + parent.getParent().getParent().getNewName() + "'");
        writer.append( ";'" + parent.getParent().getNewName() + "'");
        writer.append( ";'" + newLesson.target + "'");
        writer.append( ";" + newLesson.type);
        writer.append( ";'" + newLesson.properties.replace(";", ",") + "'");
      } else {
        writer.append( "" + lesson.getAgeMin());
        writer.append( ";" + lesson.getAgeMax());
        writer.append( ";" + lesson.getMale());
        writer.append( ";'" + parent.getParent().getParent().getParent().getNewName() + "'");
        writer.append( ";'" + parent.getParent().getParent().getNewName() + "'");
        writer.append( ";'" + parent.getParent().getNewName() + "'");
        writer.append( ";'" + lesson.getTarget() + "'");
        writer.append( ";" + lesson.getTargetType());
        writer.append( ";'" + lesson.getProperties().getProperty().replace(";", ",") + "'");
      }
      writer.append("\n");
    }
    for (SportyMaintain child : childrenList) {
      child.exportToSQL(writer);
    }
  }


  /**
   * Recurses until it reaches Geschlecht nodes and does not go below them. Their children must be
   * lessons or have pending edits. Flags are cleared first so that earlier results do not remain,
   * then every ordered pair is compared.
   */
  public void checkOverlappingAges() {
    boolean cmp;
    
    if (reference.getClass() == Geschlecht.class) {
      for (SportyMaintain sm : childrenList) {
        sm.setIntersect(false);
      }
      for (SportyMaintain sm1 : childrenList) {
        for (SportyMaintain sm2 : childrenList) {
          if (sm1 != sm2) {
            cmp = sm1.intersectsAgesWith(sm2);
            if (cmp) {
              sm1.setIntersect(true);
              sm2.setIntersect(true);
            }
          }
        }
      }
    } else {
      for (SportyMaintain sm : childrenList) {
        sm.checkOverlappingAges();
      }
    }
  }
  
  
  /**
   * Closed ranges, so touching bounds count: 6-8 and 8-10 overlap (6<=8<=8), while 6-7 and 8-9 do
   * not.
   */
  private boolean intersectsAgesWith(SportyMaintain sm) {
    int min0, min1, max0, max1;
    
    min0 = getAgeMin();
    max0 = getAgeMax();
    min1 = sm.getAgeMin();
    max1 = sm.getAgeMax();
    if ((min0 <= min1) && (min1 <= max0)) {
      return true;
    }

    return (min1 <= min0) && (min0 <= max1);
  }

  
  private void setIntersect(boolean intersect) {
    this.intersect = intersect;
  }


  public boolean isIntersect() {
    return intersect;
  }
  
  
  /**
   * Direct children only.
   */
  public int getNumOfChildren() {
    if (childrenList == null) {
      return 0;
    }
    return childrenList.size();
  }
}
