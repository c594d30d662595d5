/*
 * Places and draws one named rectangular block whose id is registered with its parent, so that
 * later blocks can anchor to it by that id. During layout an anchored block starts as a zero-size
 * frame at its anchor's bottom-left (belowOf) or top-right (rightOf) corner before the inherited
 * layout runs. Drawing paints an optional image file into the display frame and then hands off to
 * the inherited drawing with the block id appended to the level path.
 */
package de.obdelix.report;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import de.obdelix.sportii.Tools;

import java.io.File;
import java.util.Random;

public class InstanceBLOCK extends ReportInstance {

	/**
	 * Without a "block" key the id is a random number from 100 to 199.
	 */
	private String mId = this.property.getStringProperty("block",""+(new Random().nextInt(100) + 100));
	private float mBorder = getSize(this.property.getStringProperty("border","0.0"));
	private String mImage = this.property.getStringProperty("image",null);

	public InstanceBLOCK(ReportInstance parent, MetaReport metaReport) {
		super(parent, metaReport);
		// Field initializers run after super(...) returns and before this body, so mId is already
		// set when the block is registered.
		parent.registerBlock(mId,this);
	}

	@Override
	public String getType() {
		return "BLOCK ";
	}

	@Override
	public RectF doLayout(float x, float y) {
		// The given x and y are ignored for anchored blocks; belowOf is checked first, so it wins
		// when both keys are present, and the anchor must have been laid out before this block.
		if (property.hasKey("belowOf")){
			mFrame = new RectF(x,y,x,y);
			String id = property.getStringProperty("belowOf","");
			InstanceBLOCK o = parent.getBlock(id);
			float left = o.mDisplayFrame.left;
			float top = o.mDisplayFrame.bottom;
			mFrame.left = left;
			mFrame.top = top;
			mFrame.right = left;
			mFrame.bottom = top;
			mDisplayFrame = new RectF(mFrame);
		} else if (property.hasKey("rightOf")){
			mFrame = new RectF(x,y,x,y);
			String id = property.getStringProperty("rightOf","");
			InstanceBLOCK o = parent.getBlock(id);
			float left = o.mDisplayFrame.right;
			float bottom = o.mDisplayFrame.top;
			mFrame.left = left;
			mFrame.top = bottom;
			mFrame.right = left;
			mFrame.bottom = bottom;
			mDisplayFrame = new RectF(mFrame);
		}
		// Pruefe, wo Blockpositionen relativ zu anderen Positionen (Bloecken) gesetzt werden
		return super.doLayout(x, y);
	}

	@Override
	public void drawPage(int pageNo, Canvas canvas, String level) {
		if (mShow) {
			if (mImage != null) {
				File f = Tools.getInstance().getFile("Sport-Ii", mImage);
				if (f != null) {

					Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
					if (b != null) {
						BitmapDrawable d = new BitmapDrawable(b);
						canvas.drawBitmap(d.getBitmap(),null, mDisplayFrame,null);
					}
				}
			}
		}
		// This call runs whether or not mShow is set; for example, level "X.P" with id 101 becomes
		// "X.P.B101".
		super.drawPage(pageNo,canvas,level+".B"+mId);
	}
}
