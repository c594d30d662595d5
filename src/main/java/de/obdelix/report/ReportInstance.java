/*
 * Builds and renders one node of a report tree. Each instance is created from a MetaReport,
 * registers itself with its parent, inherits the parent's text and background paints and overrides
 * parts of them, and decides from global settings whether it is shown. Layout runs in two passes:
 * doLayout places nodes top-down and sizes them from fixed sizes or from their children, then
 * calculateMatchParent stretches nodes marked "-2" to their parent's frame. drawPage walks the
 * tree, drawing children before the node's own border. Lookups for the current person and for
 * named objects climb the parent chain until a node answers.
 */
package de.obdelix.report;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;

import de.obdelix.sportii.Person;
import de.obdelix.sportii.Program;
import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

public class ReportInstance extends ReportObject {

	public ReportInstance parent;

	public MetaReport metaReport;
	private Paint bgPaint;
	private Paint textPaint;
	public boolean mBorder;
	private Person mPerson;

	public Property property;

	/**
	 * Outer box including the right and bottom offsets; mDisplayFrame is the inner box that
	 * content and children use.
	 */
	public RectF mFrame;
	public RectF mDisplayFrame;
	/**
	 * Bit flags read from the debug property: bit 1 draws the class name and frame as text, bit 2
	 * outlines the frames.
	 */
	public int mDebug;
	/**
	 * When false, only this node's own border is suppressed; its children still draw.
	 */
	public boolean mShow;
	public ArrayList<ReportInstance> children;
	/**
	 * Named blocks registered on this node; a later registration under the same name replaces the
	 * earlier one.
	 */
	private Hashtable<String, InstanceBLOCK> mBlocks;

	@SuppressWarnings("unused")
	private ReportInstance() {}

	public String getType() {
		return "ABS   ";
	}

	/**
	 * Answers "PROGRAM" and "SYSTEM" here and hands any other name up the parent chain, so the
	 * root returns null for a name no node recognizes.
	 */
	public Object findObject(String string) {
		if ("PROGRAM".equals(string)) {
			return metaReport.mReport.getmReportHelper().mProgram;
		}
		if ("SYSTEM".equals(string)) {
			return new System();
		}
		if (parent != null) {
			return parent.findObject(string);
		}
		return null;
	}
	
	/**
	 * Empty marker returned for "SYSTEM"; inside this class its name hides java.lang.System.
	 */
	public class System {
		
	}

	/**
	 * Delegates to the report helper and trims the result; a null result is passed back unchanged.
	 */
	public String getFieldValue(Object object, String property) {
		String result = metaReport.mReport.getmReportHelper().getFieldValue(object, property);
		if (result != null) {
			return result.trim();
		}
		return result;
	}

	public ReportInstance(ReportInstance parent, MetaReport metaReport) {

		mBlocks = new Hashtable<String, InstanceBLOCK>();
		this.parent = parent;
		children = new ArrayList<ReportInstance>();
		this.metaReport = metaReport;
		property = new Property(metaReport.property.getProperty()); // Copy Property

		// Only non-root nodes join a parent and inherit paints; the root's paints come solely from
		// setTextPaint and setBgPaint.
		if (this.parent != null) {
			this.parent.addChild(this);
			initPaint();
		}
		mDebug = this.property.getIntProperty("debug", 0);

		String hideIfTrue = property.getStringProperty("hideIfTrue", null);
		Program program = metaReport.mReport.getmReportHelper().mProgram;
		mShow = true;
		// The print properties give a default under key + ".v" (else "F"), which a global setting
		// under key + ".v." + program key overrides; for hideIfTrue "logo" and program key "K1", a
		// global "logo.v.K1" of "T" hides the node.
		if (hideIfTrue != null) {
			String defaultValue = metaReport.mReport.getmReportHelper().mPrintProperties.getStringProperty(hideIfTrue + ".v",
					"F");
			String value = SportyApplication.globalProperty.getStringProperty(hideIfTrue + ".v." + program.getProperty().getStringProperty("key", ""), defaultValue);
			if ("T".equals(value)) {
				mShow = false;
			}
		}
		// Mirror of the check above: the default is "T" and only a value of "F" hides the node.
		String hideIfFalse = property.getStringProperty("hideIfFalse", null);
		if (hideIfFalse != null) {
			String defaultValue = metaReport.mReport.getmReportHelper().mPrintProperties.getStringProperty(hideIfFalse + ".v",
					"T");
			String value = SportyApplication.globalProperty.getStringProperty(hideIfFalse + ".v." + program.getProperty().getStringProperty("key", ""), defaultValue);
			if ("F".equals(value)) {
				mShow = false;
			}
		}
	}

	/**
	 * Each override copies the current paint before changing it, so the parent's paint objects are
	 * not altered here; with no overrides the node shares its parent's paints. Requires parent to
	 * be set.
	 */
	public void initPaint() {
		textPaint = parent.getTextPaint();
		if (property.hasKey("textColor")) {
			textPaint = new Paint(textPaint);
			textPaint.setColor(Color.parseColor(property.getStringProperty("textColor", "black")));
		}
		if (property.hasKey("textSize")) {
			textPaint = new Paint(textPaint);
			textPaint.setTextSize(getSize(property.getStringProperty("textSize", "0.2cm")));
		}
		if (property.hasKey("underline")) {
			textPaint = new Paint(textPaint);
			textPaint.setUnderlineText(property.getIntProperty("underline", 0) == 1);
		}
		if (property.getIntProperty("bold", 0) == 1) {
			textPaint = new Paint(textPaint);
			textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.BOLD));
		}
		// When bold is also set, the style becomes BOLD_ITALIC so the bold applied in the step
		// above is kept.
		if (property.getIntProperty("italic", 0) == 1) {
			textPaint = new Paint(textPaint);
			textPaint.setTypeface(Typeface.create(textPaint.getTypeface(),
					property.getIntProperty("bold", 0) == 1 ? Typeface.BOLD_ITALIC : Typeface.ITALIC));
		}
		// An align value other than left, right or center keeps the inherited alignment.
		if (property.hasKey("align")) {
			textPaint = new Paint(textPaint);
			String align = property.getStringProperty("align", "left");
			if ("left".equals(align)) {
				textPaint.setTextAlign(Align.LEFT);
			}
			else
				if ("right".equals(align)) {
					textPaint.setTextAlign(Align.RIGHT);
				}
				else
					if ("center".equals(align)) {
						textPaint.setTextAlign(Align.CENTER);
					}
		}
		bgPaint = parent.getBgPaint();
		if (property.hasKey("bgColor")) {
			bgPaint = new Paint(bgPaint);
			bgPaint.setColor(Color.parseColor(property.getStringProperty("bgColor", "gray")));
		}
		// Any border key turns the background paint into an outline whose stroke width is the
		// border size.
		if (property.hasKey("border")) {
			mBorder = true;
			bgPaint = new Paint(bgPaint);
			bgPaint.setStyle(Style.STROKE);
			bgPaint.setStrokeWidth(getSize(property.getStringProperty("border", "0.2cm")));
		}
	}

	/**
	 * Sums the children's counts, so a node without children reports 0 unless a subclass overrides
	 * this.
	 */
	public int getTotalPages() {
		int count = 0;
		for (ReportInstance child : children) {
			count += child.getTotalPages();
		}
		return count;
	}

	public void addChild(ReportInstance reportInstance) {
		children.add(reportInstance);
	}

	@Override
	public String toString() {

		StringWriter stringWriter = new StringWriter();
		toString(stringWriter, 0);
		return stringWriter.toString();
	}

	public String posToString() {

		return "(" + mDisplayFrame + ")"; //$NON-NLS-1$ 
	}

	/**
	 * Indents two spaces per level, cut from a 38-space string, so level must not exceed 19.
	 */
	public void toString(StringWriter stringWriter, int level) {

		stringWriter.append(getType());
		stringWriter.append("                                      ".substring(0, level * 2)); //$NON-NLS-1$
		stringWriter.append(property.getProperty() + " " + mPerson + " " + posToString());
		stringWriter.append("\n");
		for (ReportInstance child : children) {
			child.toString(stringWriter, level + 1);
		}
	}

	public void generateChildrenXXX(MetaReport metaReport2) {

		metaReport2.generateReport(this);

	}

	public void setObject(Person person) {

		mPerson = person;
	}

	/**
	 * Climbs the parent chain to the nearest node with a person; a root without one would make the
	 * lookup fail on its null parent.
	 */
	public Object getObject() {
		if (mPerson == null) {
			return parent.getObject();
		}
		return mPerson;
	}

	/**
	 * prefix grows by one dotted index per level; with prefix "1" the first two children get "1.1"
	 * and "1.2".
	 */
	public void drawPage(int pageNo, Canvas canvas, String prefix) {

		if ((mDebug & 1) == 1) {
			Paint paint = new Paint(getTextPaint());
			paint.setColor(Color.BLUE);
			canvas.drawText(this.getClass().getName() + " " + mDisplayFrame, mDisplayFrame.left, mDisplayFrame.top + paint.getTextSize(),
					paint);
		}
		if ((mDebug & 2) == 2) {
			Paint paint = new Paint(getBgPaint());
			paint.setStrokeWidth(2.5f);
			paint.setStyle(Style.STROKE);
			RectF outer = new RectF(mDisplayFrame);
			canvas.drawRect(outer, paint);
			outer.inset(-3, -3);
			canvas.drawRect(mFrame, paint);

		}
		// Children are drawn before this node's border, so the border lies over them.
		int index = 1;
		for (ReportInstance child : children) {
			child.drawPage(pageNo, canvas, prefix + "." + index);
			index++;
		}
		if (!mShow) {
			// NICHTS	
		}
		else
			if (mBorder) {
				Paint paint = getBgPaint();
				paint.setStyle(Style.STROKE);
				canvas.drawRect(mDisplayFrame, paint);
			}
	}

	public Person getmPerson() {
		return mPerson;
	}

	public void setmPerson(Person mPerson) {
		this.mPerson = mPerson;
	}

	public Paint getBgPaint() {
		return bgPaint;
	}

	public void setBgPaint(Paint bgPaint) {
		this.bgPaint = bgPaint;
	}

	public Paint getTextPaint() {
		return textPaint;
	}

	public void setTextPaint(Paint textPaint) {
		this.textPaint = textPaint;
	}

	/**
	 * The same array is passed to every child, so a change made by one node is seen by the nodes
	 * visited after it.
	 */
	public void setPageNo(int[] pageNo) {
		for (ReportInstance child : children) {
			child.setPageNo(pageNo);
		}
	}

	public void registerBlock(String string, InstanceBLOCK instanceBLOCK) {
		mBlocks.put(string, instanceBLOCK);

	}

	public InstanceBLOCK getBlock(String string) {
		return mBlocks.get(string);
	}

	/**
	 * Run after doLayout, since it reads mFrame; each node is stretched before its children
	 * recurse, so they match the parent's final edges. The inner edge is inset by the right or
	 * bottom property only, which defaults to 0 rather than to margin.
	 */
	public void calculateMatchParent() {
		if ("-2".equals(property.getStringProperty("width", null))) {
			mFrame.right = parent.mFrame.right;
			mDisplayFrame.right = mFrame.right - getSize(property.getStringProperty("right", "0.0"));
		}
		if ("-2".equals(property.getStringProperty("height", null))) {
			mFrame.bottom = parent.mFrame.bottom;
			mDisplayFrame.bottom = mFrame.bottom - getSize(property.getStringProperty("bottom", "0.0"));
		}
		for (ReportInstance child : children) {
			child.calculateMatchParent();
		}
	}

	/**
	 * Each side offset falls back to margin; with margin "0.5cm" and no left, mleft is about 14.17
	 * points.
	 */
	public RectF doLayout(float left, float top) {

		mFrame = new RectF(left, top, left, top);
		float margin = getSize(property.getStringProperty("margin", "0.0"));
		float mleft = getSize(property.getStringProperty("left", "" + margin)); //$NON-NLS-1$
		float mtop = getSize(property.getStringProperty("top", "" + margin)); //$NON-NLS-1$
		float mright = getSize(property.getStringProperty("right", "" + margin)); //$NON-NLS-1$
		float mbottom = getSize(property.getStringProperty("bottom", "" + margin)); //$NON-NLS-1$
		// On a repeated layout the existing display frame is shifted by the offsets instead of
		// being rebuilt from left and top.
		if (mDisplayFrame == null) {

			mDisplayFrame = new RectF(mFrame);
			mDisplayFrame.left += mleft;
			mDisplayFrame.top += mtop;
		}
		else {
			mDisplayFrame.left += mleft;
			mDisplayFrame.top += mtop;
			mDisplayFrame.right += mleft;
			mDisplayFrame.bottom += mtop;
		}
		float right_B = 0;
		float bottom_B = 0;

		boolean hasChilds = false;
		// Children are laid out first at the inner top-left corner; the furthest right and bottom
		// edges they return size this node when it has no fixed size.
		for (ReportInstance child : children) {
			RectF childrc = child.doLayout(mDisplayFrame.left, mDisplayFrame.top);
			right_B = Math.max(right_B, childrc.right);
			bottom_B = Math.max(bottom_B, childrc.bottom);
			hasChilds = true;
		}

		String width = property.getStringProperty("width", null);
		if (width == null || "-1".equals(width)) { //$NON-NLS-1$ 
			if (hasChilds) {
				mDisplayFrame.right = right_B;
			}
		}
		else
			if ("-2".equals(width)) { //$NON-NLS-1$
				// Do it later
			}
			else {
				// A fixed width is added to the right edge, which still equals the outer left, so
				// the left offset counts toward it: left 0, mleft 10 and width 100 give an inner
				// box from 10 to 100.
				mDisplayFrame.right += getSize(width);
			}
		String height = property.getStringProperty("height", null);
		if (height == null || "-1".equals(height)) { //$NON-NLS-1$ 
			if (hasChilds) {
				mDisplayFrame.bottom = bottom_B;
			}
		}
		else
			if ("-2".equals(height)) { //$NON-NLS-1$
				// Do it later
			}
			else {
				mDisplayFrame.bottom += getSize(height);
			}
		// The outer frame adds the right and bottom offsets to the inner box, and the inner box is
		// what gets returned to the parent.
		mFrame.right = mDisplayFrame.right + mright;
		mFrame.bottom = mDisplayFrame.bottom + mbottom;
		return mDisplayFrame;
	}

}
