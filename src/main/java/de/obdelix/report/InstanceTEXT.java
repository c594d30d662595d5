/*
 * Renders one line of text whose template is expanded at construction: each #<obj.field>#
 * placeholder becomes the field value of the object that findObject returns for obj. Layout sizes
 * the display frame from the measured text. Drawing can hide the text unless the person's age and
 * gender are listed. It can also replace the text with a lite banner when the level path ends with
 * a configured suffix, and it can rotate the text.
 */
package de.obdelix.report;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import de.obdelix.sportii.Person;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.SportyConstants;

import java.io.StringWriter;

public class InstanceTEXT extends ReportInstance implements SportyConstants {

	String mPersonCheck;

	public InstanceTEXT(ReportInstance parent, MetaReport metaReport) {
		super(parent, metaReport);
		String name = metaReport.property.getStringProperty("text",null);
		this.mDegrees = metaReport.property.getFloatProperty("rotate", 0f);
		mPersonCheck = this.property.getStringProperty("showIfPersonIs",null);
		// The field initializer "?=?=?" runs before this body, so the expanded text set here
		// replaces it.
		this.buildObject(name);
	}

	private String[] ignoreLiteEnding;

	@Override
	public String getType() {
		return "TEXT  ";
	}

	private void buildObject(String name) {
		String text = property.getStringProperty("text", "");
		String s = property.getStringProperty("ignoreLite",null);
		// Suffixes are active only while the "laufzettel" feature is missing; otherwise the empty
		// array makes the draw loop do nothing.
		if (s!=null&&!SportyApplication.getInstance().hasFeature("laufzettel"))
			ignoreLiteEnding = s.split(",");
		else ignoreLiteEnding = new String[0];

		mText = generateText(text);
		// Runs after expansion, so "[]" in inserted values also becomes a space; for example
		// "A[]B" becomes "A B".
		mText = mText.replace("[]"," ");;
	}

	/**
	 * Each pass replaces the first placeholder and rescans; for example "Name: #<PERSON.name>#!"
	 * becomes "Name: " plus the field value plus "!". An unknown object removes the placeholder,
	 * and a placeholder with no closing marker or no dot stops expansion, leaving the rest as is.
	 */
	private String generateText(String text){
		while(true) {
			int i1 = text.indexOf("#<");
			if (i1 < 0) return text;
			int i2 = text.indexOf(">#",i1+2);
			if (i2 >= 0) {
				String s = text.substring(i1+2,i2);
				int i3 = s.indexOf(".");
				if (i3 >= 0) {

					String obj = s.substring(0, i3);
					String field = s.substring(i3 + 1);

					Object o = findObject(obj);
					String newText = "";
					if (i1 > 0) newText = text.substring(0,i1);
					if (o!=null) {
						newText += getFieldValue(o,field);
					}
					if (i2 < text.length() -1) newText +=  text.substring(i2+2);
					text = newText;

				} else return text;
			} else return text;
		}
	}

	@Override
	public void drawPage(int pageNo, Canvas canvas, String level) {

		// showIfPersonIs is a comma list such as "8/M,9/F": a 9-year-old female yields ",9/F,",
		// which is found in ",8/M,9/F,". Returning here also skips drawing the children, while no
		// Person means the text is drawn.
		if (mPersonCheck != null) {
			Object o = findObject("PERSON");
			if (o instanceof Person) {
				Person p = (Person) o;
				int age = p.getAge(SportyApplication.getInstance().selectedProgram().getAgeMode(), SportyApplication.getInstance().getToday());
				String aks = new StringBuilder().append(",").append(age).append("/").append(""+(p.isMale()?"M":"F")).append(",").toString();
				if (!("," + mPersonCheck + ",").contains(aks)) {
					return;
				}
			}
		}
		super.drawPage(pageNo, canvas, level+".T");
		if (mShow) {
			String t= this.mText;
			// level is the incoming path without ".T"; any matching suffix swaps in the banner.
			for(int i=0; i<ignoreLiteEnding.length;i++) {
				if (level.endsWith(ignoreLiteEnding[i])) t = "==Sport-ii Lite==";
			}

			Paint p = getTextPaint();
			if (mDegrees != 0) {
				canvas.save();
				// The pivot is the baseline start point where the text is drawn, so rotation turns
				// the text about its own start.
				canvas.rotate(mDegrees,mDisplayFrame.left,mDisplayFrame.top+p.getTextSize());
				canvas.drawText(t, mDisplayFrame.left, mDisplayFrame.top+p.getTextSize(), p);
				canvas.restore();
			} else {
				canvas.drawText(t, mDisplayFrame.left, mDisplayFrame.top+p.getTextSize(), p);
			}
		}
	}

	String mText = "?=?=?";
	float mDegrees = 0;

	@Override
	public void toString(StringWriter w, int level) {
		w.append(getType());
		w.append("                                      ".substring(0,level*2));
		w.append(property.getProperty()+" "+mText+" "+posToString());
		w.append("\n");
	}

	@Override
	public RectF doLayout(float x, float y) {
		// Berechnet EIGENE position auf bereits bestimmter X/Y position der Seite
		mFrame = new RectF(x,y,x,y);
		mDisplayFrame = new RectF(mFrame);
		// Height is the text size; the width sums per-character widths, so widths 5, 6 and 5 at
		// x=10 give right=26.
		mDisplayFrame.bottom += getTextPaint().getTextSize();
		// Breite Berechnen
		int s = mText.length();
		float w[] = new float[s];
		getTextPaint().getTextWidths(mText,w);
		float width = 0;
		for(int i=0;i<s;i++) width += w[i];
		mDisplayFrame.right = width+x;

		return super.doLayout(x,y);

	}
}
