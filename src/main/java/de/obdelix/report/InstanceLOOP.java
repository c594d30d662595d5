/*
 * Represents one iteration of a loop and holds that iteration's data object. findObject answers
 * for its own loop name and otherwise defers to the inherited lookup. Iterations are chained to
 * the preceding one, so calculatePositions can continue from that iteration's display frame
 * instead of using the given offset.
 */
package de.obdelix.report;

import android.graphics.Canvas;

import java.io.StringWriter;

public class InstanceLOOP extends ReportInstance {

	private String mHierarchy;
	private String mLevel;
	private Object mO;
	private InstanceLOOP mPre;

	public InstanceLOOP(ReportInstance parent, MetaReport metaReport, InstanceLOOP pre) {
		super(parent, metaReport);
		this.mHierarchy = metaReport.property.getStringProperty("loop",null);
		this.mLevel = metaReport.property.getStringProperty("level",null);
		mPre = pre;
	}

	public String getType() {
		return "LOOP  ";
	}

	public Object findObject(String hierarchy){
		if (mHierarchy.equals(hierarchy)) return mO;
		return super.findObject(hierarchy);
	}
	public void setObject(Object o) {
		mO  = o;
	}

	public Object getObject() {
		return mO;
	}

	public void toString(StringWriter w, int level) {
		w.append(getType());
		// Indentation is two spaces per level, taken from a 38-space string, so a level above 19
		// throws.
		w.append("                                      ".substring(0,level*2));
		w.append(property.getProperty()+" "+mO+" "+posToString());
		w.append("\n");
		for(ReportInstance ri: children){
			ri.toString(w,level+1);
		}
	}

	public void calculatePositions(float x, float y) {

		if (mPre != null) {
			// wenn das LOOPHELPER Objekt horizontale oder vertikale Positionierung hat, muss die weiterentwickelt werden
			String orientation = property.getStringProperty("orientation","vertical");
			if ("vertical".equals(orientation)) {
				// Only "vertical" (the default) uses the bottom edge; any other orientation uses
				// the right edge. For example, if the previous bottom is 120, both frames move
				// down by 120.
				y = mPre.mDisplayFrame.bottom;
			} else {
				x = mPre .mDisplayFrame.right;
			}
		}
		mFrame.left += x;
		mFrame.right += x;
		mFrame.top += y;
		mFrame.bottom += y;
		mDisplayFrame.left += x;
		mDisplayFrame.right += x;
		mDisplayFrame.top += y;
		mDisplayFrame.bottom += y;
	}

	@Override
	public void drawPage(int pageNo, Canvas canvas, String level) {
		// Appends the "loop" and "level" property values to the level path that descendants match
		// against.
		super.drawPage(pageNo, canvas,level+"."+mHierarchy+"."+mLevel);
	}
}
