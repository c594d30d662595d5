/*
 * Represents one output page bound to a Person, and findObject answers "PERSON" with that person.
 * setPageNo takes the next number from a shared counter before the page's descendants number
 * themselves. drawPage draws only when asked for that page's number, and getTotalPages adds this
 * page to the inherited count.
 */
package de.obdelix.report;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import de.obdelix.sportii.Person;

public class InstancePAGE extends ReportInstance {

	private Person mPerson;
	private int pageNo;

	public InstancePAGE(ReportInstance parent, MetaReport metaReport, Person person) {
		super(parent,metaReport);
		this.mPerson = person;
	}

	@Override
	public String getType() {
		return "PAGE  ";
	}

	public Object findObject(String hierarchy){
		if ("PERSON".equals(hierarchy)) return mPerson;
		return super.findObject(hierarchy);
	}

	private void draw(PdfDocument.Page page) {
		Canvas canvas = page.getCanvas();

		Paint p = new Paint();
		p.setColor(Color.RED);
		p.setTextSize(72);
		canvas.drawText("Test good Title", 54, 72, p);
		p.setTextSize(11);
		canvas.drawText("Test paragraph", 54, 97, p);
		p.setColor(Color.BLUE);
		canvas.drawRect(100, 100, 172, 172, p);

	}

	@Override
	public void drawPage(int pageNo, Canvas canvas, String level) {
		// pageNo stays 0 until setPageNo has run.
		if (pageNo == this.pageNo) {
			super.drawPage(pageNo, canvas, level+".P");
		}
	}

	@Override
	public int getTotalPages() {
		return super.getTotalPages()+1;
	}

	/**
	 * pageNoNext is a one-element array used as a shared counter: with 3 in it, this page gets 3
	 * and its descendants start from 4.
	 */
	public void setPageNo(int[] pageNoNext) {
		pageNo = pageNoNext[0];
		pageNoNext[0]=pageNo + 1;
		super.setPageNo(pageNoNext);
	}

	public RectF calculatePositionsXXX(RectF pageFrame) {
		// berechnet absolute Position auf der Seite.
		mFrame = new RectF(pageFrame);
		mFrame.top = getSize("1cm");
		mFrame.left = getSize("1cm");
		mFrame.bottom = getSize("2cm");
		mFrame.right = getSize("2cm");
		return mFrame;
	}
}
