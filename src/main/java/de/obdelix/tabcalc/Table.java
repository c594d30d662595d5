/*
 * Keeps a sparse spreadsheet of values addressed by line and column, built from text by fromData
 * and cached per table name. fromData rewrites letter-digit cell names, splits the text into
 * records, and stores values, formulas and typed flat rows through add. It then calls
 * calculateDependencies and recalculate in that order, because recalculate walks the content array
 * that calculateDependencies fills. calculateDependencies maps each referenced cell to the cells
 * reading it and lays cells out in rounds; changedCell uses the same map to push a change outward
 * wave by wave. Printing, listing column values and counter resets all iterate through loop, which
 * honours the row filter built by filter.
 */
package de.obdelix.tabcalc;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class Table
{

    /**
     * When true, caught exceptions print their stack traces and fromData prints the table name,
     * the rewritten text and the original text.
     */
    public static boolean DEBUG = false;

    /**
     * When true, add, getValue, recalculate and recalculateCell write trace lines to standard
     * output; it starts true, so these lines are printed unless a caller turns it off.
     */
    public static boolean DEBUGIO = true;

    public static Table LAST_USED_TABLE;

    /**
     * Shared by all tables and keyed by name: fromData returns the cached table for a known name
     * and ignores the data passed, until clearCache empties it.
     */
    private static Hashtable<String, Table> tableCache = new Hashtable<String, Table>();

    /**
     * Type letters keyed by "line@col", written only by the four-argument add and read by
     * getCellType.
     */
    private Hashtable<String, Character> cellType = new Hashtable<String, Character>();

    /**
     * Maps a column index to its header name, filled from the cols property by rowFromData; loop
     * reports these entries first, with line -1.
     */
    private Hashtable<Integer, String> colNames = new Hashtable<Integer, String>();

    /**
     * Cell positions in recalculation order, built by calculateDependencies; slot 0 is never
     * filled because placement starts at 1, and slots after the last placed cell stay null.
     */
    private Ref[] content = null;

    /**
     * Reverse references: the key is a cell that formulas read, and the set holds the cells whose
     * formulas read it.
     */
    private Hashtable<Ref, HashSet<Ref>> dependencies = new Hashtable<Ref, HashSet<Ref>>();

    /**
     * Null means every row is visited; otherwise it holds "line@" keys and loop visits only those
     * rows.
     */
    private HashSet<String> filter = null;

    /**
     * Outer key is the line, inner key the column; each row made by add or calculateDependencies
     * also holds its own line number under column key -1.
     */
    private Hashtable<Integer, Hashtable<Integer, Object>> lines =
        new Hashtable<Integer, Hashtable<Integer, Object>>();

    private Property properties = null;

    /**
     * Replaced by addRegisterValue and returned by getRegisterValeu; starts at zero.
     */
    private BigDecimal register = new BigDecimal(0.0D);

    /**
     * The bounds start inverted (max -1, min Integer.MAX_VALUE) so the first add sets both ends;
     * on an empty table loop's line range is empty and nothing is visited.
     */
    int maxCol = -1;
    
    int maxLine = -1;

    int minCol = Integer.MAX_VALUE;
    
    int minLine = Integer.MAX_VALUE;

    /**
     * When true, add recalculates a Cell as soon as it is stored; fromData sets it only after the
     * first full recalculation.
     */
    boolean autocalc = false;
    
    /**
     * Index just past the first placement round in content; recalculate() starts here, so cells
     * whose counters decCnt never touched, and wrapped plain values, are not recalculated by it.
     */
    private int startPosForRecalc = 0;
    
    public int getMaxCol()
    {
        return this.maxCol;
    }

    public int getMaxLine()
    {
        return this.maxLine;
    }

    /**
     * After this the next fromData for any name parses its data again.
     */
    public static void clearCache()
    {
        tableCache.clear();
    }
    
    public static Enumeration<String> cachedTableNames()
    {
        return tableCache.keys();
    }

    /**
     * Calls compareTo by reflection, looking it up with the runtime class of o2 as parameter type,
     * so two BigDecimals or two Strings compare by value. When no such method exists, access or
     * arguments fail, the call throws, or o1 is null, both are compared as strings: BigDecimal
     * 10.0 against String "9" compares "10.0" with "9" and gives a negative result. Only a
     * SecurityException falls through to the final return of 0.
     */
    @SuppressWarnings({ "unchecked", "unused" })
    public static int compare(Object o1, Object o2)
    {
        try
        {
            return (Integer)o1.getClass().getMethod("compareTo",
                                                    new Class[] { o2.getClass() }).invoke(o1,
                                                                                          new Object[] { o2 });
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            o1 = o1 + "";
            o2 = o2 + "";
            return ((String)o1).compareTo((String)o2);
        }
        catch (IllegalArgumentException e)
        {
            o1 = o1 + "";
            o2 = o2 + "";
            return ((String)o1).compareTo((String)o2);
        }
        catch (IllegalAccessException e)
        {
            o1 = o1 + "";
            o2 = o2 + "";
            return ((String)o1).compareTo((String)o2);
        }
        catch (InvocationTargetException e)
        {
            o1 = o1 + "";
            o2 = o2 + "";
            return ((String)o1).compareTo((String)o2);
        }
        catch (NullPointerException e)
        {
            o1 = o1 + "";
            o2 = o2 + "";
            return ((String)o1).compareTo((String)o2);
        }

        return 0;
    }

    /**
     * Parses the text into a table unless the name is cached. Each record is a property line
     * starting with @, a comment starting with #, a flat row split at ; when ttype is flat (also
     * when ttype is absent), or a cell record "line,col,content". An exception reaching the outer
     * catch stops the remaining records, skips dependency building and recalculation, leaves
     * autocalc false, and still returns the partly filled table, which stays cached because it was
     * put there before parsing.
     */
    public static Table fromData(String name, String data, boolean autoCalc)
    {
        Table table = tableCache.get(name);

        if (table != null)
        {
            return table;
        }

        try
        {
            String original = data;
            // Runs before the @ header is added below, so the header never shifts a leading cell
            // name away from index 0, where it becomes a record header.
            data = replaceCellNames(data);
            if (DEBUG)
            {
                System.out.println(name);
                System.out.println(data);
                System.out.println(original);
            }
            table = new Table();
            tableCache.put(name, table);

            // Text without a leading property line gets "ttype=cell", so its records are read as
            // cell records rather than flat rows; the inserted separator matches the one chosen on
            // the next line.
            if (!data.startsWith("@"))
            {
                data = "@ttype=cell;" + (data.indexOf("$") >= 0 ? "$" : "\n") + data;
            }
            // A single $ anywhere makes $ the record separator for the whole text; otherwise
            // records are lines. Example: "0,0,1$0,1,2" yields the header record and two cell
            // records.
            String[] sd = data.split(data.indexOf("$") >= 0 ? "\\$" : "\n");

            String[] cn = null;
            for (int i = 0; i < sd.length; i++)
            {
                String cell = sd[i].trim();
                if (cell.length() <= 0)
                {
                    continue;
                }
                if (cell.charAt(0) == '#')
                {
                    continue;
                }
                if (cell.charAt(0) == '@')
                {
                    // Property lines accumulate: each one is appended after a ; to the property
                    // text seen so far.
                    Property prop = table.getProperties();
                    if (prop == null)
                    {
                        prop = new Property("");
                        table.setProperties(prop);
                    }
                    prop.setProperty(prop.getProperty() + ";" + cell.substring(1));

                    // The column schema is read again after every property line, so a cols entry
                    // applies to the flat rows that follow it.
                    cn = prop.getStringProperty("cols", "").split(",");
                    continue;
                }

                // The first record is always a property line here, so properties is set by the
                // time a data record arrives.
                if ("flat".equals(table.getProperties().getStringProperty("ttype", "flat")))
                {
                    String[] sd1 = cell.split(";");
                    table.rowFromData(sd1, cn);
                    continue;
                }
                int ri = cell.indexOf(",");
                int line = Integer.parseInt(cell.substring(0, ri));

                int ci = cell.indexOf(",", ri + 1);
                int col = Integer.parseInt(cell.substring(ri + 1, ci));

                String content = cell.substring(ci + 1);
                // Empty content makes charAt throw, which ends the whole parse through the outer
                // catch.
                if (content.charAt(0) == '\'')
                {
                    table.add(line, col, content.substring(1));
                }
                else if (content.charAt(0) == '=')
                {
                    // The formula text keeps its leading =, which parseFormula's "=(" form
                    // expects.
                    Object f = table.parseFormula(0, content.length(), content);
                    table.add(line, col, f);
                }
                else if (content.charAt(0) == '}')
                {
                    table.parseProgram(1, content.length(), content);
                }
                else if (content.equals("PI"))
                {
                    // PI and E are stored as Double, unlike the BigDecimal used for other numbers
                    // in cell records.
                    table.add(line, col, new Double(3.141592653589793D));
                }
                else if (content.equals("E"))
                {
                    table.add(line, col, new Double(2.718281828459045D));
                }
                else
                {
                    // Appending .0 gives integers a scale of 1, so "5" is stored as 5.0; text that
                    // still fails to parse, such as "abc", is dropped and the parse goes on with
                    // the next record.
                    if (!content.contains("."))
                    {
                        content = content + ".0";
                    }
                    try
                    {
                        table.add(line, col, new BigDecimal(content));
                    }
                    catch (Throwable t)
                    {
                        if (DEBUG)
                        {
                            t.printStackTrace();
                        }
                    }
                }
            }
            // Ordering and the first recalculation run before autocalc is switched on, so loading
            // does not recalculate cell by cell.
            table.calculateDependencies();
            table.recalculate();
            table.autocalc = autoCalc;

        }
        catch (Throwable t)
        {
            if (DEBUG)
            {
                t.printStackTrace();
            }
        }
        return table;
    }
    
    /**
     * Replaces every occurrence of each key with its value, repeating the whole pass five times,
     * so a value containing another key is expanded too, up to five levels deep. Example: with X
     * mapped to "1,0,Y" and Y mapped to "7", the text "X" becomes "1,0,7" within two passes. The
     * expanded text then goes to the three-argument fromData, so a cached name still returns the
     * cached table.
     */
    public static Table fromData(String name, String data, Hashtable<String, String> tmplts, boolean autoCalc)
    {
        for (int i = 0; i <= 4; i ++)
        {
            Enumeration<String> en = tmplts.keys();
            while (en.hasMoreElements())
            {
                String key = en.nextElement();
                String val = tmplts.get(key);
                
                int i2 = -1;
                while ((i2 = data.indexOf(key)) >= 0)
                {
                    data = data.substring(0, i2) + val + data.substring(i2 + key.length());
                }
            }
        }
        
        return fromData(name, data, autoCalc);
    }

    /**
     * Rewrites names made of a letter A to Q and a number 0 to 16, the letter giving the column
     * counted from 0 and the number the line. A name at index 0 becomes the record header
     * "line,col,", so "B2'abc" turns into "2,1,'abc"; anywhere else "B2" becomes "REF(2,1)". Lines
     * run from 16 down so that A16 is rewritten before A1, whose text is a prefix of it.
     */
    private static String replaceCellNames(String _data)
    {
        for (int line =  16; line >= 0; line--)
        {
            String ls = line + "";
            String ps0 = "REF(" + line + ",";
            String ps1 = "" + line + ",";
            for (int col =  16; col >= 0; col--)
            {
                char cs = (char)(col+65);
                String cs0 = cs + ls;
                String cs1 = ps0 + col + ")";
                String cs2 = ps1 + col + ",";
                
                int idx = -1;
                // The replacements contain no letter directly followed by a digit, so this loop
                // ends once the original occurrences are gone.
                while ((idx = _data.indexOf(cs0)) >= 0)
                {
                    if (idx == 0)
                    {
                        _data = cs2 + _data.substring(idx + cs0.length());
                    }
                    else
                    {
                        _data = _data.substring(0, idx) + cs1 + _data.substring(idx + cs0.length());
                    }
                }
            }
        }
        
        return _data;
    }

    /**
     * Stores a value, creating the row on first use and widening the line and column bounds. If
     * the position already holds a Cell, that Cell is kept and updated instead: a BigDecimal or
     * String becomes its value, a Formula its formula, and any other type leaves it unchanged.
     * With autocalc on, only a Cell at the position is recalculated, so a plain value stored at an
     * empty or non-Cell position triggers nothing.
     */
    public Table add(int line, int col, Object wert)
    {
        if (DEBUGIO)
        {
            System.out.println(">>> " + (char)(col+'A') + "" + line + ":" + wert);
        }
        Hashtable row = (Hashtable)this.lines.get(Integer.valueOf(line));

        if (row == null)
        {
            row = new Hashtable();
            this.lines.put(Integer.valueOf(line), row);

            if (line < this.minLine)
            {
                this.minLine  = line;
            }
            if (line > this.maxLine)
            {
                this.maxLine = line;
            }
            // Column key -1 holds the line number; it lies outside the minCol..maxCol range that
            // loop scans as long as no negative column is added.
            row.put(Integer.valueOf(-1), Integer.valueOf(line));
        }

        Object z = row.get(Integer.valueOf(col));

    
        if ((z instanceof Cell))
        {
            if ((wert instanceof BigDecimal))
            {
                ((Cell)z).setValue(wert);
            }
            else if ((wert instanceof Formula))
            {
                ((Cell)z).setFormula((Formula)wert);
            }
            else if ((wert instanceof String))
            {
                ((Cell)z).setValue(wert);
            }
            // From here on wert is the stored Cell, so the autocalc check below sees it.
            wert = z;
        }
        else
        {
            row.put(Integer.valueOf(col), wert);
        }

        // Column bounds are widened on every add, also when the row already existed.
        if (col < this.minCol)
        {
            this.minCol = col;
        }
        if (col > this.maxCol)
        {
            this.maxCol = col;
        }
        if ((this.autocalc) && ((wert instanceof Cell)))
        {
            ((Cell)wert).recalculate(line, col, this);
        }
        return this;
    }

    /**
     * Used by rowFromData; the letter becomes what getCellType(int, int) returns for this
     * position.
     */
    public void add(int line, int col, Object wert, char type)
    {
        addCellType(line, col, type);
        add(line, col, wert);
    }

    public void addRegisterValue(BigDecimal registerValue)
    {
        this.register = registerValue;
    }

    /**
     * Rebuilds dependencies and content from the current cells. Counters are reset, the reverse
     * reference map is filled from each Cell's referenced cells, and each reader gets one decCnt
     * call per input it reads. The placement loop below then lays cells out in rounds. Inputs that
     * hold no Cell are replaced in lines by a new Cell carrying the old value, or zero when the
     * position is empty.
     */
    public void calculateDependencies()
    {
        try
        {
            resetCnt();
            this.dependencies = new Hashtable<Ref, HashSet<Ref>>();

            loop(new Looper()
            {
                @SuppressWarnings("unchecked")
                public void loop(int line, int col, Object value)
                {
                    // The visited position as a Ref; it is added to the dependent set of each cell
                    // the visited Cell references.
                    Ref ref = new Cell().r(Table.this, line + "@" + col);
                    // Exact class match: only plain Cell objects are scanned for references.
                    if (value.getClass() == Cell.class)
                    {
                        Iterator iterator = ((Cell)value).getReferencedCells(Table.this).iterator();
                        while (iterator.hasNext())
                        {
                            Ref r = (Ref)iterator.next();
                            HashSet<Ref> deps = Table.this.dependencies.get(r);
                            if (deps == null)
                            {
                                deps = new HashSet<Ref>();
                                Table.this.dependencies.put(r, deps);
                            }
                            deps.add(ref);
                        }
                    }
                }
            });
            Hashtable<Ref, Object> zs = new Hashtable<Ref, Object>();

            int maxCnt = 0;
            // Each reader is counted once per input: a cell reading A1 and B1 sits in two sets and
            // gets two decCnt calls. Every reader is also collected into zs for placement.
            Iterator iterator = this.dependencies.values().iterator();
            while (iterator.hasNext())
            {
                HashSet<Ref> refs = (HashSet<Ref>)iterator.next();
                Iterator<Ref> iterator2 = refs.iterator();
                while (iterator2.hasNext())
                {
                    Ref ref = iterator2.next();
                    Object obj = ((Hashtable)this.lines.get(Integer.valueOf(ref.l))).get(Integer.valueOf(ref.c));
                    if ((obj instanceof Cell))
                    {
                        maxCnt = Math.max(maxCnt, ((Cell)obj).decCnt());
                        zs.put(ref, (Cell)obj);
                    }
                }
            }
            // Inputs that read nothing are added too; an empty position or missing row is entered
            // with the value zero.
            for(Ref key : this.dependencies.keySet())
            {
                Object z = zs.get(key);
                if (z == null)
                {
                    Object originalObject = null;
                    try
                    {
                        originalObject = ((Hashtable)this.lines.get(Integer.valueOf(key.l))).get(Integer.valueOf(key.c));
                    }
                    catch (Throwable t)
                    {
                        if (DEBUG)
                        {
                            t.printStackTrace();
                        }
                        originalObject = Formula.BD_ZERO;
                    }
                    if (originalObject == null)
                    {
                        originalObject = Formula.BD_ZERO;
                    }
                    zs.put(key, originalObject);
                }
            }

            // One slot more than there are cells to place, because positions start at 1.
            this.content = new Ref[zs.size()+1];
            int pos = 1;

            ArrayList<Ref> newList = new ArrayList<Ref>();
            boolean firstTime = true;
            
            // Each round places every cell whose counter is zero, then applies incCnt to each cell
            // reading it. Example: A1=5 and B1 reading A1 give A1 position 1 in round one and B1
            // position 2 in round two. A cell in a cycle never reaches zero and stays unplaced;
            // the loop ends once a round places nothing.
            while (zs.size() > 0)
            {
                // zs is only read during a round; removals wait until the round is over, so this
                // iteration over its keys is not disturbed.
                for (Ref ref : zs.keySet()) {
                    Object originalObject = null;
                    try
                    {
                        originalObject = ((Hashtable)this.lines.get(Integer.valueOf(ref.l))).get(Integer.valueOf(ref.c));
                    }
                    catch (Throwable t)
                    {
                        if (DEBUG)
                        {
                            t.printStackTrace();
                        }
                        originalObject = Formula.BD_ZERO;
                    }
                    if (originalObject == null)
                    {
                        originalObject = Formula.BD_ZERO;
                    }
                    // A Cell is placed once its counter is zero; setCnt then stores its position,
                    // which addCells later uses as an index into a content-sized array.
                    if ((originalObject instanceof Cell))
                    {
                        Cell z = (Cell)originalObject;
                        if (z.getCnt() == 0)
                        {
                            this.content[pos] = ref;
                            z.setCnt(pos++);
                            newList.add(ref);
                        }
                    }
                    else
                    {
                        // A plain value or empty position is wrapped in a new Cell, written back
                        // into lines and placed in the same round, so later lookups at positions
                        // read by formulas find a Cell there.
                        Cell z = new Cell();
                        z.setValue(originalObject);
                        // A missing row is created with its -1 line marker and the bounds are
                        // widened, as add does.
                        Hashtable row = Table.this.lines.get(Integer.valueOf(ref.l));
                        if (row == null)
                        {
                            row = new Hashtable<>();
                            row.put(Integer.valueOf(ref.c), z);
                            Table.this.lines.put(Integer.valueOf(ref.l), row);
                            
                            if (ref.l < Table.this.minLine)
                            {
                                Table.this.minLine  = ref.l;
                            }
                            if (ref.l > Table.this.maxLine)
                            {
                                Table.this.maxLine = ref.l;
                            }
                            row.put(Integer.valueOf(-1), Integer.valueOf(ref.l));
                            if (ref.c < Table.this.minCol)
                            {
                                Table.this.minCol = ref.c;
                            }
                            if (ref.c > Table.this.maxCol)
                            {
                                Table.this.maxCol = ref.c;
                            }
                        }
                        else
                        {
                            row.put(Integer.valueOf(ref.c), z);
                            
                            if (ref.c < Table.this.minCol)
                            {
                                Table.this.minCol = ref.c;
                            }
                            if (ref.c > Table.this.maxCol)
                            {
                                Table.this.maxCol = ref.c;
                            }
                        }
                        this.content[pos] = ref;
                        z.setCnt(pos++);
                        newList.add(ref);
                    }
                }
                // A round that places nothing ends the loop; cells left in zs keep their counters
                // and get no slot.
                if (newList.isEmpty())
                {
                    break;
                }
                if (firstTime)
                {
                    this.startPosForRecalc = pos;
                    firstTime = false;
                }
                for (Ref ref : newList)
                {
                    zs.remove(ref);
                    HashSet<Ref> refs = this.dependencies.get(ref);
                    if (refs != null)
                    {
                        Iterator iterator2 = refs.iterator();
                        while (iterator2.hasNext())
                        {
                            Ref refsRef = (Ref)iterator2.next();
                            Object obj = ((Hashtable)this.lines.get(Integer.valueOf(refsRef.l))).get(Integer.valueOf(refsRef.c));
                            if (obj == null)
                            {
                                obj = Formula.BD_ZERO;
                            }
                            if ((obj instanceof Cell))
                            {
                                ((Cell)obj).incCnt();
                            }
                        }
                    }
                }
                newList = new ArrayList<Ref>();
            }
        }
        catch (Throwable t)
        {
            // A failure anywhere stops the build, leaving content filled only up to the last
            // placed slot.
            if (DEBUG)
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Recalculates every cell that reads one of the given cells, then repeats with those readers
     * whose recalculateCell returned true, until a wave yields none. Example: after A1 changes, B1
     * reading A1 is recalculated; if that returns true, C1 reading B1 follows in the next call.
     */
    public void changedCell(ArrayList<Ref> liste)
    {
        ArrayList<Ref> newListe = new ArrayList<Ref>();
        for (Ref ref : liste)
        {
            HashSet<Ref> refs = getDepCells(ref);
            if (refs != null)
            {
                for (Ref newRef : refs)
                {
                    // recalculateCell runs before the contains test, so a reader reached from two
                    // cells of one wave is recalculated twice but queued once.
                    if ((recalculateCell(newRef)) && (!newListe.contains(newRef)))
                    {
                        newListe.add(newRef);
                    }
                }
            }
        }
        if (newListe.size() > 0)
        {
            changedCell(newListe);
        }
    }
    
    @SuppressWarnings("unchecked")
    public void changedCell(Ref ref)
    {
        ArrayList<Ref> l = new ArrayList<Ref>();
        l.add(ref);
        changedCell(l);
    }

    /**
     * loop visits every row again afterwards.
     */
    public Table clearFilter()
    {
        this.filter = null;
        return this;
    }

    /**
     * Collects the "line@" keys of existing rows for which Filter.filter returns false; rows
     * absent from lines are never offered to it. An earlier filter is intersected with the new
     * one, so repeated calls only narrow the visible rows. Example: rows {1,2,3} from the first
     * call and {2,3,4} from the second leave {2,3}.
     */
    @SuppressWarnings("unused")
    public Table filter(Filter f)
    {
        HashSet<String> filter = new HashSet<String>();
        for (int line = this.minLine; line <= this.maxLine; line++)
        {
            Hashtable row = this.lines.get(Integer.valueOf(line));

            if (row != null)
            {
                if (!f.filter(this, line, this.lines))
                {
                    filter.add(line + "@");
                }

            }

        }

        if (this.filter == null)
        {
            this.filter = filter;
        }
        else
        {
            HashSet<String> oldFilter = this.filter;
            this.filter = new HashSet<String>();
            for (String key : filter)
            {
                if (oldFilter.contains(key))
                {
                    this.filter.add(key);
                }
            }
        }
        return this;
    }

    /**
     * Returns the letter stored by the four-argument add; when none is stored the null Character
     * fails to unbox and the catch leaves '?'.
     */
    public char getCellType(int line, int col)
    {
        char ret = '?';
        try
        {
            ret = this.cellType.get(line + "@" + col);
        }
        catch (Throwable t)
        {
            if (DEBUG)
            {
                t.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Derives the type from the value actually stored at a "line@col" key, falling back to the
     * recorded letter. A BigDecimal, also inside a Cell, gives 'R', an Integer 'I', a String 'S',
     * so a column recorded as 'D' still reports 'R'. A bad key or an empty position throws into
     * the catch, which yields the recorded letter or 'N'; any other value type keeps the recorded
     * letter or '?'.
     */
    public char getCellType(String cell)
    {
        Character c = this.cellType.get(cell);
        try
        {
            int[] coords = getCoordinates(cell);
            Object obj = ((Hashtable)this.lines.get(Integer.valueOf(coords[0]))).get(Integer.valueOf(coords[1]));
            if (obj.getClass() == Cell.class)
            {
                obj = ((Cell)obj).getValue();
            }
            if (obj.getClass() == BigDecimal.class)
            {
                c = Character.valueOf('R');
            }
            if (obj.getClass() == Integer.class)
            {
                c = Character.valueOf('I');
            }
            if (obj.getClass() == String.class)
            {
                c = Character.valueOf('S');
            }
        }
        catch (Throwable t)
        {
            if (DEBUG)
            {
                t.printStackTrace();
            }
            if (c == null)
            {
                c = Character.valueOf('N');
            }
        }
        if (c == null)
        {
            c = Character.valueOf('?');
        }
        char ret = c.charValue();

        return ret;
    }

    /**
     * Splits "line@col": "3@2" gives {3, 2}. A key without @ or with non-digits throws.
     */
    public int[] getCoordinates(String cell)
    {
        int[] ret = new int[2];

        String[] sa = cell.split("@");
        ret[0] = Integer.parseInt(sa[0]);
        ret[1] = Integer.parseInt(sa[1]);

        return ret;
    }

    /**
     * Formats a value, unwrapping a Cell first, by its type letter; the numeric letters expect a
     * BigDecimal and throw ClassCastException otherwise. 'N' prints whole numbers without decimals
     * (5.0 gives "5", 2.5 gives "2.5"), 'T' and 'D' read the number as milliseconds since the
     * epoch and format it in the default time zone, 'I' truncates, 'R' prints the double with ".0"
     * added when no point appears, and 'S' or any other letter uses toString.
     */
    public String getDisplayString(Object currentObj, char dataType)
    {
        if (currentObj.getClass() == Cell.class)
        {
            currentObj = ((Cell)currentObj).getValue();
        }
        String text = currentObj + "";
        switch (dataType)
        {
            case 'N':
                BigDecimal a = (BigDecimal)currentObj;
                double dd = a.doubleValue();
                if (Math.ceil(dd) == dd)
                {
                    text = a.longValue() + "";
                }
                else
                {
                    text = dd + "";
                }
            break;
            case 'T':
                text = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss").format(new Date(((BigDecimal)currentObj).longValue()));
            break;
            case 'D':
                text = new SimpleDateFormat("dd.MM.yyyy").format(new Date(((BigDecimal)currentObj).longValue()));
            break;
            case 'I':
                text = ((BigDecimal)currentObj).longValue() + "";
            break;
            case 'R':
                text = ((BigDecimal)currentObj).doubleValue() + "";
                if (!text.contains("."))
                {
                    text = text + ".0";
                }
            break;
            case 'S':
                text = currentObj + "";
            break;
        }

        return text;
    }

    /**
     * Returns the live table, not a copy, so entries put through it bypass the bounds that add
     * maintains.
     */
    public Hashtable<Integer, Hashtable<Integer, Object>> getLines()
    {
        return this.lines;
    }

    /**
     * Resolves a value for a given line: a Ref is followed to the object at its position, a Col to
     * the object in the passed line at its column, and each result is resolved again. A Cell
     * yields its value, Par0 to Par3 compute with the line context, and anything else is returned
     * as is. A missing row throws NullPointerException to the caller.
     */
    public Object getObject(Object value, int line, Hashtable<Integer, Hashtable<Integer, Object>> lines)
    {
        if (value == null)
        {
            return null;
        }
        if (value.getClass() == Ref.class)
        {
            Ref r = (Ref)value;
            value = lines.get(Integer.valueOf(r.l)).get(Integer.valueOf(r.c));
            return getObject(value, line, lines);
        }
        if (value.getClass() == Col.class)
        {
            value = lines.get(Integer.valueOf(line)).get(Integer.valueOf(((Col)value).c));
            return getObject(value, line, lines);
        }
        if (value.getClass() == Cell.class)
        {
            return ((Cell)value).getValue();
        }
        if (value.getClass() == Par0.class)
        {
            return ((Par0)value).recalculate(this, line, lines);
        }
        if (value.getClass() == Par1.class)
        {
            return ((Par1)value).recalculate(this, line, lines);
        }
        if (value.getClass() == Par2.class)
        {
            return ((Par2)value).recalculate(this, line, lines);
        }
        if (value.getClass() == Par3.class)
        {
            return ((Par3)value).recalculate(this, line, lines);
        }
        return value;
    }

    public Property getProperties()
    {
        return this.properties;
    }

    public BigDecimal getRegisterValeu()
    {
        return this.register;
    }

    /**
     * An empty row or position throws inside the try and yields Formula.BD_ZERO, so callers read
     * missing cells as zero.
     */
    public Object getValue(int line, int col)
    {
        Object o = null;
        try
        {
            o = ((Hashtable)this.lines.get(Integer.valueOf(line))).get(Integer.valueOf(col));
            if (o.getClass() == Cell.class)
            {
                o = ((Cell)o).getValue();
            }
        }
        catch (Throwable t)
        {
            if (DEBUG)
            {
                t.printStackTrace();
            }
            o = Formula.BD_ZERO;
        }
        if (DEBUGIO)
        {
            System.out.println("<<< " + (char)(col + 'A') + "" + line + ":" + o);
        }
        return o;
    }

    /**
     * Calls the looper first for each column name, with line -1 and no filtering, then for each
     * non-null entry inside the line and column bounds, row by row. With a filter set, only rows
     * whose "line@" key it holds are visited. calculateDependencies, resetCnt, toString, values
     * and recalculateOld all iterate through here, so they see only the filtered rows.
     */
    @SuppressWarnings("unused")
    public Table loop(Looper looper)
    {
        boolean loopAll = this.filter == null;
        for (int col = 0; col < this.colNames.size(); col++)
        {
            looper.loop(-1, col, this.colNames.get(Integer.valueOf(col)));
        }

        for (int line = this.minLine; line <= this.maxLine; line++)
        {
            String key = line + "@";
            if ((loopAll) || (this.filter.contains(key)))
            {
                Hashtable row = this.lines.get(Integer.valueOf(line));

                if (row != null)
                {
                    for (int col = this.minCol; col <= this.maxCol; col++)
                    {
                        key = line + "@" + col;
                        if ((loopAll) || (this.filter.contains(key)) || (this.filter.contains(line + "@")))
                        {
                            Object o = row.get(Integer.valueOf(col));
                            if (o != null)
                            {
                                looper.loop(line, col, o);
                            }
                        }
                    }
                }
            }
        }
        return this;
    }
    
    /**
     * calculateDependencies must have run first, since this walks content from startPosForRecalc.
     */
    public void recalculate()
    {
        recalculate(this.content, this.startPosForRecalc);
    }

    /**
     * Empty slots, such as index 0 and the unplaced tail of content, are skipped, so arrays from
     * buildContent can be passed with start 0.
     */
    public void recalculate(Ref[] rs, int startPos)
    {
        if (DEBUGIO){System.out.println("********");}
        for (int i = startPos; i < rs.length; i++)
        {
            if (rs[i] != null)
            {
                recalculateCell(rs[i]);
            }
        }
    }
    
    /**
     * Returns the Cell's own recalculation result; a position without a Cell, such as a plain
     * value or an empty row, ends in the catch and returns false.
     */
    public boolean recalculateCell(Ref ref)
    {
        boolean ret;
        if (DEBUGIO) {System.out.println("(" + ref + ")");}
        try
        {
            Cell z = (Cell)((Hashtable)this.lines.get(Integer.valueOf(ref.l))).get(Integer.valueOf(ref.c));

            ret = z.recalculate(this, ref.l, this.lines);
        }
        catch (Throwable t)
        {
            if (DEBUG)
            {
                t.printStackTrace();
            }
            ret = false;
        }

        return ret;
    }

    /**
     * Unlike recalculate(), this follows loop order rather than the dependency order in content.
     */
    public void recalculateOld()
    {
        final Table table = this;
        loop(new Looper()
        {
            public void loop(int line, int col, Object value)
            {
                table.recalculateCell(new Ref(table, line, col));
            }
        });
    }

    /**
     * Runs the formula at a position only when the stored object is exactly a Cell whose formula
     * is exactly a Program, passing a new SystemProgramContext; an empty position throws.
     */
    public void run(int line, int col)
    {
        Object o = ((Hashtable)this.lines.get(Integer.valueOf(line))).get(Integer.valueOf(col));
        if (o.getClass() == Cell.class)
        {
            Formula formula = ((Cell)o).getFormula();
            if (formula.getClass() == Program.class)
            {
                ((Program)formula).run(this, new SystemProgramContext());
            }
        }
    }

    public void setProperties(Property props)
    {
        this.properties = props;
    }

    /**
     * One entry per visited value, written as column letter, line, colon and value; column headers
     * appear with line -1. The dependency map's own text follows.
     */
    @SuppressWarnings("unused")
    public String toString()
    {
        final StringWriter ws = new StringWriter();

        loop(new Looper()
        {
            public void loop(int line, int col, Object value)
            {
                ws.append((char)(col + 'A') + "" + line + ":" + value);
                ws.append("\n");
            }
        });
        ws.append("\n" + this.dependencies);
        return ws.toString();
    }

    /**
     * Lists the distinct values of one column in ascending compare order. Cells are resolved to
     * their values, and duplicates are removed by equals, so BigDecimal 1.0 and 1.00 both stay.
     * Example: 3.0, 1.0, 3.0, 2.0 give [1.0, 2.0, 3.0].
     */
    public ArrayList<Object> values(final int col)
    {
        final HashSet<Object> result = new HashSet<>();
        loop(new Looper()
        {
            public void loop(final int line, final int c, Object value)
            {
                if (col == c)
                {
                    if (value.getClass() == Cell.class)
                    {
                        result.add(getObject(value, line, lines));
                    }
                    else
                    {
                        result.add(value);
                    }
                }
            }
        });
        ArrayList<Object> objects = new ArrayList<Object>();
        for (Object o : result)
        {
            objects.add(o);
        }
        // Bubble sort: n-1 passes of adjacent swaps through compare put any order right; mixed
        // types fall back to string comparison there.
        for (int i = 0; i < objects.size()-1; i++)
        {
            for (int j = 0; j < objects.size()-1; j++)
            {
                Object o1 = objects.get(j);
                Object o2 = (objects.get(j+1));
                if (compare(o1, o2) > 0)
                {
                    objects.set(j, o2); 
                    objects.set(j+1, o1);
                }
            }
        }
        
        return objects;
    }

    private void addCellType(int line, int col, char type)
    {
        this.cellType.put(line + "@" + col, Character.valueOf(type));
    }

    private void addColName(int i, String colName)
    {
        this.colNames.put(Integer.valueOf(i), colName);
    }

    /**
     * Returns the index of the first candidate that follows a leading dot and is followed by an
     * opening parenthesis; callers prepend the dot, so a match means the text starts with NAME(.
     * The parenthesis keeps a name from matching a longer name it is a prefix of.
     */
    private int checkCall(String[] candidates, String cell)
    {
        for (int i = 0; i < candidates.length; i++)
        {
            if (cell.startsWith("." + candidates[i] + "("))
            {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Like checkCall but without the parenthesis, so the first candidate that is a prefix of the
     * text wins, even at the start of a longer word.
     */
    private int checkName(String[] candidates, String cell)
    {
        for (int i = 0; i < candidates.length; i++)
        {
            if (cell.startsWith("." + candidates[i]))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits the arguments of NAME(...) at commas outside nested parentheses and parses each with
     * parseFormula. _b and _e bound only the comma scan; the pieces are cut from the whole string,
     * then the first loses NAME( and the last its closing character. Example: "REF(2,1)" with _b 4
     * and _e 7 finds the comma at 5, cuts "REF(2" and "1)", trims them to "2" and "1", and returns
     * Integer 2 and 1.
     */
    private Object[] findSeparator(int _b, int _e, String _data, String opName)
    {
        int beginPosition = 0;
        int deep = 0;
        int[] seps = new int[_data.length()];
        // Boundary -1 makes the first piece start at index 0.
        seps[(beginPosition++)] = -1;
        for (int i = _b; i < _e; i++)
        {
            char c = _data.charAt(i);
            if (c == '(')
            {
                deep++;
            }
            if (c == ')')
            {
                deep--;
            }
            if ((c == ',') && (deep == 0))
            {
                seps[(beginPosition++)] = i;
            }
        }
        // The end boundary is the string length, so the last piece runs to the end, closing
        // parenthesis included, which is trimmed below.
        seps[beginPosition] = _data.length();
        int[] newSeps = new int[beginPosition + 1];
        System.arraycopy(seps, 0, newSeps, 0, beginPosition + 1);
        seps = newSeps;
        String[] objects = new String[beginPosition];

        for (int i = 0; i < beginPosition; i++)
        {
            String help = _data.substring(seps[i] + 1, seps[(i + 1)]);
            objects[i] = help;
        }
        objects[0] = objects[0].substring(opName.length() + 1);

        String help = objects[(beginPosition - 1)];
        objects[(beginPosition - 1)] = help.substring(0, help.length() - 1);

        Object[] oListe = new Object[beginPosition];
        for (int i = 0; i < beginPosition; i++)
        {
            Object o = parseFormula(0, objects[i].length(), objects[i]);
            oListe[i] = o;
        }
        return oListe;
    }

    /**
     * Returns the set of cells that depend on the given cell.
     */
    private HashSet<Ref> getDepCells(Ref cell)
    {
        // Null when no formula reads the cell; otherwise the stored set itself.
        return this.dependencies.get(cell);
    }

    private int getNextLineNumber()
    {
        return this.maxLine + 1;
    }

    /**
     * Turns formula text into an object by its leading form, tried in order: "=(", REF(,
     * FILLDATA(, FREF(, COL(, the Par0 to Par3 operator names, Program.PROG_0 calls,
     * Program.PROG_1 names, then PI and E. Text matching none becomes an Integer, else a
     * BigDecimal, else, with a leading quote, the rest of the string, else null. Example: "3"
     * gives Integer 3, "3.5" BigDecimal 3.5, "'x" the String x. REF, FILLDATA and COL cast their
     * arguments to Integer, so those must be whole numbers.
     */
    private Object parseFormula(int _b, int _e, String _data)
    {
        Object cx = _data;
        Cell z = new Cell();

        String[] eq = new String[] { "=" };
        String[] rf = new String[] { "REF" };
        String[] frf = new String[] { "FREF" };
        String[] col = new String[] { "COL" };
        String[] fillTable = new String[] { "FILLDATA" };
        int x;
        Object[] objs;
        if ((x = checkCall(eq, "." + _data)) >= 0)
        {
            objs = findSeparator(_b + 2, _e - 1, _data, eq[x]);

            Cell z1 = new Cell();
            cx = z1;
            // Argument order is value first, formula second: =(value,formula).
            z1.setFormula((Formula)objs[1]);
            z1.setValue(objs[0]);
        }
        else if ((x = checkCall(rf, "." + _data)) >= 0)
        {
            objs = findSeparator(_b + 4, _e - 1, _data, rf[x]);

            cx = z.r(this, ((Integer)objs[0]).intValue(), ((Integer)objs[1]).intValue());
        }
        else if ((x = checkCall(fillTable, "." + _data)) >= 0)
        {
            objs = findSeparator(_b + 9, _e - 1, _data, fillTable[x]);
            String[] dataElements = ((String)objs[4]).split(";");
            int line = ((Integer)objs[0]).intValue();
            int col2 = ((Integer)objs[1]).intValue();
            int lineIncrement = ((Integer)objs[2]).intValue();
            int colIncrement = ((Integer)objs[3]).intValue();
            for (int i = 0; i < dataElements.length; i++)
            {
                String zx = dataElements[i];
                if (zx.startsWith("'"))
                {
                    add(line, col2, cleanString(zx).substring(1));
                }
                else
                {
                    if (!zx.contains("."))
                    {
                        zx = zx + ".0";
                    }
                    add(line, col2, new BigDecimal(zx));
                }
                line += lineIncrement;
                col2 += colIncrement;
            }
            cx = z.r(this, 0, 0);
        }
        else if ((x = checkCall(frf, "." + _data)) >= 0)
        {
            objs = findSeparator(_b + 5, _e - 1, _data, frf[x]);

            // Two arguments are taken as Refs, any other count as four integers.
            if (objs.length == 2)
            {
                cx = z.fr(this, (Ref)objs[0], (Ref)objs[1]);
            }
            else
            {
                cx = z.fr(this, ((Integer)objs[0]).intValue(), ((Integer)objs[1]).intValue(), ((Integer)objs[2]).intValue(), ((Integer)objs[3]).intValue());
            }
        }
        else if ((x = checkCall(col, "." + _data)) >= 0)
        {
            cx = z.c((Integer)(objs = findSeparator(_b + 4, _e - 1, _data, col[x]))[0]);
        }
        else if ((x = checkCall(Par0.OPS_0, "." + _data)) >= 0)
        {
            objs = findSeparator(_b + Par0.OPS_0[x].length() + 1, _e - 1, _data, Par0.OPS_0[x]);

            cx = new Par0(x+1);
        }
        else if ((x = checkCall(Par1.OPS_1, "." + _data)) >= 0)
        {
            objs = findSeparator(_b + Par1.OPS_1[x].length() + 1, _e - 1, _data, Par1.OPS_1[x]);

            cx = new Par1(objs[0], x);
        }
        else if ((x = checkCall(Par2.OPS_2, "." + _data)) >= 0)
        {
            objs = findSeparator(_b + Par2.OPS_2[x].length() + 1, _e - 1, _data, Par2.OPS_2[x]);

            cx = new Par2(objs[0], objs[1], x);
        }
        else if ((x = checkCall(Par3.OPS_3, "." + _data)) >= 0)
        {
            objs = findSeparator(_b + Par3.OPS_3[x].length() + 1, _e - 1, _data, Par3.OPS_3[x]);

            cx = new Par3(objs[0], objs[1], objs[2], x);
        }
        else if ((x = checkCall(Program.PROG_0, "." + _data)) >= 0)
        {
            objs = findSeparator(_b + Program.PROG_0[x].length() + 1, _e - 1, _data, Program.PROG_0[x]);

            cx = new Program(objs, x);
        }
        else if ((checkName(Program.PROG_1, "." + _data)) >= 0)
        {
            // program keywords are kept as plain text
        }
        else if (_data.equals("PI"))
        {
            cx = Double.valueOf(3.141592653589793D);
        }
        else if (_data.equals("E"))
        {
            cx = Double.valueOf(2.718281828459045D);
        }
        else
        {
            try
            {
                // Integer is tried first so whole-number arguments suit the Integer casts above;
                // text with a point or an exponent falls through to BigDecimal.
                cx = Integer.valueOf(_data.substring(_b, _e));
            }
            catch (NumberFormatException nfe)
            {
                try
                {
                    cx = new BigDecimal(_data.substring(_b, _e));
                }
                catch (NumberFormatException nfe2)
                {
                    if ((_data.getClass() == String.class) && (_data.length() > 0) && (_data.charAt(0) == '\''))
                    {
                        cx = _data = _data.substring(1);
                    }
                    else
                    {
                        cx = null;
                    }
                }
            }
        }

        return cx;
    }

    /**
     * Removes a backslash before an uppercase letter or digit, so "A\1" becomes "A1". The escaped
     * form has no letter next to a digit, so replaceCellNames leaves it alone and it reaches the
     * table as A1.
     */
    private String cleanString(String zx)
    {
        String indicator = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < indicator.length(); i++)
        {
            zx = zx.replace("\\" + indicator.charAt(i), indicator.charAt(i)+"");
        }
        return zx;
    }

    /**
     * Parses the text from _b to _e as space-separated tokens, each through parseFormula; doubled
     * spaces give empty tokens, which parse to null.
     */
    private Object parseProgram(int _b, int _e, String _data)
    {
        String[] cs = _data.substring(_b, _e).split(" ");
        Object[] os = new Object[cs.length];
        for (int i = 0; i < cs.length; i++)
        {
            os[i] = parseFormula(0, cs[i].length(), cs[i]);
        }
        return os;
    }

    /**
     * Zeroes the counter of each Cell reached by loop, so with a filter set only visible rows are
     * reset.
     */
    @SuppressWarnings("unused")
    private void resetCnt()
    {
        loop(new Looper()
        {
            public void loop(int line, int col, Object value)
            {
                if ((value instanceof Cell))
                {
                    ((Cell)value).setCnt(0);
                }
            }
        });
    }

    /**
     * Stores one flat record on the line after maxLine, field i in column i, typed by the i-th
     * cols entry written NAME:LETTER. Example: with cols "code:S,day:D" the record "x;01.02.2000"
     * puts String x in column 0 and the date's epoch milliseconds in column 1, typed S and D. More
     * fields than cols entries throw and end the parse in fromData.
     */
    private void rowFromData(String[] sd1, String[] cn)
    {
        int line = getNextLineNumber();
        for (int i = 0; i < sd1.length; i++)
        {
            String cell = sd1[i];
            String[] sd2 = cn[i].split(":");
            addColName(i, sd2[0]);
            char cellType = sd2[1].charAt(0);
            // A type letter outside these cases stores nothing, though the column name is still
            // recorded.
            switch (cellType)
            {
                case 'D':
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    Date date;
                    try
                    {
                        date = sdf.parse(cell);
                    }
                    catch (ParseException e)
                    {
                        // An unparseable date is replaced by the current time instead of failing.
                        date = new Date();
                    }
                    add(line, i, new BigDecimal(date.getTime() * 1.0), 'D');
                break;
                case 'T':
                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
                     
                    try
                    {
                        date = sdf2.parse(cell);
                    }
                    catch (ParseException e2)
                    {
                        date = new Date();
                    }
                    add(line, i, new BigDecimal(date.getTime() * 1.0), 'T');
                break;
                case 'I':
                    add(line, i, new BigDecimal(cell + ".0"), 'I');
                break;
                case 'S':
                    add(line, i, cell, 'S');
                break;
                case 'R':
                    add(line, i, new BigDecimal(cell), 'R');
                break;
                // N accepts both forms, adding .0 only when no point is present.
                case 'N':
                    add(line, i, cell.contains(".") ? new BigDecimal(cell) : new BigDecimal(cell + ".0"), 'N');
                break;
                // F keeps the raw text; it is not parsed as a formula here.
                case 'F':
                    add(line, i, cell, 'F');
            }
        }
    }

    /**
     * Walks from ref through the readers in dependencies, depth first, writing each Cell's Ref at
     * the index of its counter, which calculateDependencies set to its content position. The array
     * therefore ends up in content order whatever the walk order, and a cell reached twice
     * rewrites the same slot.
     */
    @SuppressWarnings("unused")
    private void addCells(final Ref ref, final Ref[] result)
    {
        Object obj = ref.getObject();
        if ((obj != null) && ((obj instanceof Cell)))
        {
            // a cell in a cycle was never placed and keeps a negative counter
            if (((Cell)obj).getCnt() < 0)
            {
                return;
            }
            result[((Cell)obj).getCnt()] = ref;
        }
        HashSet<Ref> list = this.dependencies.get(ref);
        if (list != null)
        {
            for(Ref newRef : list)
            {
                addCells(newRef, result);
            }
        }
    }

    /**
     * Collects the Ref for line2, col2 and every cell reachable through readers, compacted in
     * content order, in the form recalculate(Ref[], int) accepts; content must already exist,
     * since its length sizes the scratch array.
     */
    public Ref[] buildContent(int line2, int col2, Cell z)
    {
        Ref[] ret = new Ref[content.length];
        Ref c = new Ref(this, line2, col2);
        addCells(c, ret);
        
        int counter = 0;
        // Compaction keeps order: [null, A1, null, B1] becomes [A1, B1] with counter 2.
        for (int i = 0; i < ret.length; i++)
        {
            Ref ref = ret[i];
            if (ref != null)
            {
                ret[counter] = ref;
                counter ++;
            }
        }
        Ref[] newRet = new Ref[counter];
        System.arraycopy(ret, 0, newRet, 0, counter);
        return newRet;
    }
    
    /**
     * Returns the stored object without unwrapping a Cell, or null when the row or position is
     * missing.
     */
    public Object getObject(Ref r)
    {
        Object ret = null;
        try 
        {
            ret = this.lines.get(r.l).get(r.c);
        }
        catch (Throwable t)
        {
            if (DEBUG)
            {
                t.printStackTrace();
            }
        }
        return ret;
    }

    public void solve(int line, int col, int parallelizesSteps, int serializeSteps, int lineIncrement, int colIncrement)
    {
        
    }
}
