package de.obdelix.report;

import android.graphics.Canvas;
import android.graphics.RectF;

public class InstanceLOOPHELPER extends ReportInstance {

	/**
	 * Row width for "floating"; it defaults to 10 cm.
	 */
	private float blockWidth = getSize(this.property.getStringProperty("floatingWidth","10.0cm"));

	public InstanceLOOPHELPER(ReportInstance parent, MetaReport metaReport) {
		super(parent, metaReport);
	}

	@Override
	public void drawPage(int pageNo, Canvas canvas, String level) {
		// The helper itself never draws debug output or a border.
		mDebug = 0;
		mBorder = false;
		super.drawPage(pageNo,canvas,level+".L");
	}

	@Override
	public String getType() {
		return "LOOPH ";
	}

	@Override
	public RectF doLayout(float x, float y) {

		mFrame = new RectF(x,y,x,y);
		// Each side margin falls back to marginh when its own key is missing.
		float margin = getSize(this.property.getStringProperty("marginh","0.0"));
		float left = getSize(this.property.getStringProperty("lefth",""+margin));
		float top = getSize(this.property.getStringProperty("toph",""+margin));
		float right = getSize(this.property.getStringProperty("righth",""+margin));
		float bottom = getSize(this.property.getStringProperty("bottomh",""+margin));
		String loopOrientation = this.property.getStringProperty("orientation","vertical");
		// The first layout starts at x/y plus the left/top margin. A repeated layout moves the
		// whole existing frame by the margins again.
		if (mDisplayFrame == null) {
			mDisplayFrame = new RectF(mFrame);
			mDisplayFrame.left += left;
			mDisplayFrame.top +=top;
		} else {
			mDisplayFrame.left +=left;
			mDisplayFrame.top +=top;
			mDisplayFrame.right +=left;
			mDisplayFrame.bottom +=top;
		}

		float posX = mDisplayFrame.left;
		float posY = mDisplayFrame.top;

		int count = 0;

		float maxr = 0;
		float maxb = 0;
		// Children are laid out in order. Vertical stacks them by height and horizontal by width.
		// "absolut" starts every child at the same point. Any other orientation also starts them
		// all at the same point and leaves maxr/maxb at 0.
		for (ReportInstance ri : children) {
			count++;
			RectF r = ri.doLayout(posX,posY);
			if ("vertical".equals(loopOrientation)) {
				posY += r.height();
				maxr = Math.max(maxr,r.right);
				maxb = Math.max(maxb,r.bottom);
			} else if ("horizontal".equals(loopOrientation)) {
				posX += r.width();
				maxr = Math.max(maxr,r.right);
				maxb = Math.max(maxb,r.bottom);
			} else if ("floating".equals(loopOrientation)) {
				posX += r.width();
				maxr = Math.max(maxr,r.right);
				maxb = Math.max(maxb,r.bottom);
				// The wrap is checked after placing the child, so the overflowing child stays on
				// its row. Example: blockWidth 10 cm and a child ending 11 cm right of left, so
				// the next child starts at left, below the lowest bottom placed so far.
				if (blockWidth < r.right - mDisplayFrame.left) {
							posX = mDisplayFrame.left;
							posY = maxb;
				}
			} else if ("absolut".equals(loopOrientation)) {
				maxr = Math.max(maxr,r.right);
				maxb = Math.max(maxb,r.bottom);
			}
		}
		String calculatedWidth = this.property.getStringProperty("widthh",null);
		// Null or "-1" sets right to maxr; "-2" keeps right as it is; any other value sets right.
		// An empty loop keeps right.
		if (calculatedWidth == null || "-1".equals(calculatedWidth)) {
			if (count != 0) mDisplayFrame.right = maxr;
		} else if (!"-2".equals(calculatedWidth)) {
			mDisplayFrame.right = getSize(calculatedWidth);
		}
		calculatedWidth = this.property.getStringProperty("heighth",null);
		if (calculatedWidth == null || "-1".equals(calculatedWidth)) {
			// Like width, bottom is set to maxb, not increased by it.
			if (count != 0) mDisplayFrame.bottom = maxb;
		} else if (!"-2".equals(calculatedWidth)){
			mDisplayFrame.bottom = getSize(calculatedWidth);
		}
		mFrame.right = mDisplayFrame.right + right;
		mFrame.bottom = mDisplayFrame.bottom + bottom;

		return mDisplayFrame;

	}
}
