/*
 * Resolves image sources found in HTML text into the app's drawable resources and sizes them,
 * acting as an Html.ImageGetter. getDrawable maps a source name by prefix to a resource id and
 * falls back to the empty image. It then sets the bounds from the kind of source, from an explicit
 * line height, or from a size table indexed by screensize. The static helpers turn bracket codes
 * such as [G] into img tags whose src names getDrawable recognises, and turn the plain tags back
 * into codes.
 */
package de.obdelix.sportii;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import de.obdelix.sportii.lite.R;

public class ImageTool implements Html.ImageGetter {

	/**
	 * Resources of the activity or context handed to the constructor; every drawable lookup goes
	 * through it.
	 */
	private Resources context;
	/**
	 * Index into bounds, read only when lineHeight is -1; it must then be 0 to 3, or getDrawable
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private int screensize;
	/**
	 * Square icon edge lengths in pixels, one per screensize index.
	 */
	private int[] bounds = new int[] { 14, 20, 26, 32 };
	/**
	 * Edge length applied to plain icons; -1 selects the bounds table instead.
	 */
	private int lineHeight;
	/**
	 * Resource id returned for the source xxx.xxx; only the four-argument constructor sets it, and
	 * the others leave it 0.
	 */
	private int drawable;

	public ImageTool(Activity act, int screensize, int lineHeight) {
		this.context = act.getResources();
		this.screensize = screensize;
		this.lineHeight = lineHeight;
	}

	public ImageTool(Activity act, int screensize, int lineHeight, int drawable) {
		this.context = act.getResources();
		this.screensize = screensize;
		this.lineHeight = lineHeight;
		this.drawable = drawable;
	}
	
	/**
	 * Sets no line height, so plain icons are sized from bounds[screensize].
	 */
	public ImageTool(Context con, int screensize) {
		this.context = con.getResources();
		this.screensize = screensize;
		this.lineHeight = -1; // size taken from bounds by screensize
	}


	/**
	 * Tests the source by prefix in order, and the first match wins. For that reason info_un is
	 * tested before info, so that info_un sources are not taken as info. Because the tests use
	 * startsWith, both gold.png and goldX give the gold image.
	 */
	@Override
	public Drawable getDrawable(String arg0) {

		Drawable drawable = null;
		if (arg0.startsWith("sporty"))
			drawable = context.getDrawable(R.drawable.sportii_lite_launcher);
		else if (arg0.startsWith("ok"))
			drawable = context.getDrawable(R.drawable.ok);
		else if (arg0.startsWith("notok"))
			drawable = context.getDrawable(R.drawable.notok);
		else if (arg0.startsWith("unknown"))
			drawable = context.getDrawable(R.drawable.unknown);
		else if (arg0.startsWith("empty"))
			drawable = context.getDrawable(R.drawable.empty);
		else if (arg0.startsWith("info_un"))
			drawable = context.getDrawable(R.drawable.info_un);
		else if (arg0.startsWith("info"))
			drawable = context.getDrawable(R.drawable.info);
		else if (arg0.startsWith("hidden"))
			drawable = context.getDrawable(R.drawable.hidden);
		else if (arg0.startsWith("training"))
			drawable = context.getDrawable(R.drawable.training);
		else if (arg0.startsWith("yellow"))
			drawable = context.getDrawable(R.drawable.yellow);
		else if (arg0.startsWith("red"))
			drawable = context.getDrawable(R.drawable.red);
		else if (arg0.startsWith("blue"))
			drawable = context.getDrawable(R.drawable.blue);
		else if (arg0.startsWith("green"))
			drawable = context.getDrawable(R.drawable.green);
		else if (arg0.startsWith("bronze"))
			drawable = context.getDrawable(R.drawable.bronze);
		else if (arg0.startsWith("silver"))
			drawable = context.getDrawable(R.drawable.silver);
		else if (arg0.startsWith("gold"))
			drawable = context.getDrawable(R.drawable.gold);
		else if (arg0.startsWith("platinum"))
			drawable = context.getDrawable(R.drawable.platinum);
		else if (arg0.startsWith("le.png"))
			drawable = context.getDrawable(R.drawable.le);
		else if (arg0.startsWith("ge.png"))
			drawable = context.getDrawable(R.drawable.ge);
		else if (arg0.startsWith("pm.png"))
			drawable = context.getDrawable(R.drawable.pm);
		else if (arg0.startsWith("approx.png"))
			drawable = context.getDrawable(R.drawable.approx);
		else if (arg0.startsWith("approxe.png"))
			drawable = context.getDrawable(R.drawable.approxe);
		else if (arg0.startsWith("target.png"))
			drawable = context.getDrawable(R.drawable.target);
		else if (arg0.startsWith("target_un.png"))
			drawable = context.getDrawable(R.drawable.target_un);
		else if (arg0.startsWith("help_ownvalue.png"))
			drawable = context.getDrawable(R.drawable.help_ownvalue);
		else if (arg0.startsWith("help_requirements.png"))
			drawable = context.getDrawable(R.drawable.help_requirements);
		else if (arg0.startsWith("help_results.png"))
			drawable = context.getDrawable(R.drawable.help_results);
		else if (arg0.startsWith("help_diagram.png"))
			drawable = context.getDrawable(R.drawable.help_diagram);
		else if (arg0.startsWith("help_sync1.png"))
			drawable = context.getDrawable(R.drawable.help_sync1);
		else if (arg0.startsWith("help_sync2.png"))
			drawable = context.getDrawable(R.drawable.help_sync2);
		else if (arg0.startsWith("help_progm1.png"))
			drawable = context.getDrawable(R.drawable.help_progm1);
		else if (arg0.startsWith("help_progm2.png"))
			drawable = context.getDrawable(R.drawable.help_progm2);
		else if (arg0.startsWith("help_progm3.png"))
			drawable = context.getDrawable(R.drawable.help_progm3);
		else if (arg0.startsWith("help_main.png"))
			drawable = context.getDrawable(R.drawable.help_main);
		else if (arg0.startsWith("help_values.png"))
			drawable = context.getDrawable(R.drawable.help_values);
		else if (arg0.startsWith("help_examiner.png"))
			drawable = context.getDrawable(R.drawable.help_examiner);
		else if (arg0.startsWith("help_examiner1.png"))
			drawable = context.getDrawable(R.drawable.help_examiner1);
		else if (arg0.startsWith("help_sw01.png"))
			drawable = context.getDrawable(R.drawable.help_sw01);
		else if (arg0.startsWith("single_person.png"))
			drawable = context.getDrawable(R.drawable.single_person);
		else if (arg0.startsWith("multi_persons.png"))
			drawable = context.getDrawable(R.drawable.multi_persons);
		else if (arg0.startsWith("modify_persons.png"))
			drawable = context.getDrawable(R.drawable.mydata);
		else if (arg0.startsWith("modify_persons_sel.png"))
			drawable = context.getDrawable(R.drawable.mydatasel);
		else if (arg0.startsWith("stopwatch.png"))
			drawable = context.getDrawable(R.drawable.stopwatch);
		else if (arg0.startsWith("stopwatch_red.png"))
			drawable = context.getDrawable(R.drawable.stopwatch_red);
		else if (arg0.startsWith("help_club_register.png"))
			drawable = context.getDrawable(R.drawable.help_club_register);
		else if (arg0.startsWith("help_club_access.png"))
			drawable = context.getDrawable(R.drawable.help_club_access);
		else if (arg0.startsWith("help_club_editreg.png"))
			drawable = context.getDrawable(R.drawable.help_club_editreg);
		else if (arg0.startsWith("help_calendar1.png"))
			drawable = context.getDrawable(R.drawable.help_calendar1);
		else if (arg0.startsWith("help_calendar2.png"))
			drawable = context.getDrawable(R.drawable.help_calendar2);
		else if (arg0.startsWith("help_calendar3.png"))
			drawable = context.getDrawable(R.drawable.help_calendar3);
		else if (arg0.startsWith("help_calendar4.png"))
			drawable = context.getDrawable(R.drawable.help_calendar4);
		else if (arg0.startsWith("help_status.png"))
			drawable = context.getDrawable(R.drawable.help_status);
		else if (arg0.startsWith("xxx.xxx"))
			drawable = context.getDrawable(this.drawable);
		// Sources that match no prefix get the empty image instead of null, so setBounds below has
		// an object to act on.
		if (drawable == null) {
			drawable = context.getDrawable(R.drawable.empty);
		}
		drawable.getBounds();
		// The size depends on the source string, not on the drawable chosen: sources starting with
		// sporty get 40 by 40, and those starting with help_ get 300 by 330.
		if (arg0.startsWith("sporty"))
			drawable.setBounds(0, 0, 40, 40);
		else if (arg0.startsWith("help_"))
			drawable.setBounds(0, 0, 300, 330);
		else {
			// With lineHeight -1, as set by the Context constructor, screensize 2 gives bounds[2]
			// = 26, so the icon is 26 by 26 pixels.
			if (lineHeight==-1) {
				int size = bounds[screensize];
				drawable.setBounds(0, 0, size, size);
			} else {
				// With a line height given, for example 18, the icon becomes an 18 by 18 square
				// that matches the text line.
				drawable.setBounds(0, 0, lineHeight, lineHeight);				
			}
		}
		return drawable;
	}

	/**
	 * Replaces each of the eight bracket codes with an img tag that also carries height and width
	 * set to parm2. For example, [G] with 20 becomes <img src='gold.png' height='20' width='20'>.
	 * Other bracketed text, such as [X], stays as it is.
	 */
	public static String insertXXXImageTag(String parm, int parm2) {
		return parm
				.replace("[B]", "<img src='bronze.png' height='" + parm2 + "' width='" + parm2 + "'>") //$NON-NLS-3$
				.replace("[S]", "<img src='silver.png' height='" + parm2 + "' width='" + parm2 + "'>") //$NON-NLS-3$
				.replace("[G]", "<img src='gold.png' height='" + parm2 + "' width='" + parm2 + "'>") //$NON-NLS-3$
				.replace("[P]", "<img src='platinum.png' height='" + parm2 + "' width='" + parm2 + "'>") //$NON-NLS-3$
				.replace("[R]", "<img src='red.png' height='" + parm2 + "' width='" + parm2 + "'>") //$NON-NLS-3$
				.replace("[Y]", "<img src='yellow.png' height='" + parm2 + "' width='" + parm2 + "'>") //$NON-NLS-3$
				.replace("[N]", "<img src='green.png' height='" + parm2 + "' width='" + parm2 + "'>") //$NON-NLS-3$
				.replace("[L]", "<img src='blue.png' height='" + parm2 + "' width='" + parm2 + "'>"); //$NON-NLS-3$
	}

	/**
	 * Uses the same code-to-tag mapping as insertXXXImageTag but writes no size attributes, so the
	 * drawn size comes entirely from getDrawable; [N] maps to green and [L] to blue.
	 */
	public static String insertImageTag(String parm) {
		return parm.replace("[B]", "<img src='bronze.png'>") //$NON-NLS-3$
				.replace("[S]", "<img src='silver.png'>") //$NON-NLS-3$
				.replace("[G]", "<img src='gold.png'>") //$NON-NLS-3$
				.replace("[P]", "<img src='platinum.png'>") //$NON-NLS-3$
				.replace("[R]", "<img src='red.png'>") //$NON-NLS-3$
				.replace("[Y]", "<img src='yellow.png'>") //$NON-NLS-3$
				.replace("[N]", "<img src='green.png'>") //$NON-NLS-3$
				.replace("[L]", "<img src='blue.png'>"); //$NON-NLS-3$
	}

	/**
	 * Inverse of insertImageTag: only the exact attribute-free tags it writes are turned back into
	 * codes, so tags carrying height and width from insertXXXImageTag are left unchanged.
	 */
	public static String removeImageTag(String parm) {
		return parm.replace("<img src='bronze.png'>", "[B]") //$NON-NLS-3$
				.replace("<img src='silver.png'>", "[S]") //$NON-NLS-3$
				.replace("<img src='gold.png'>", "[G]") //$NON-NLS-3$
				.replace("<img src='platinum.png'>", "[P]") //$NON-NLS-3$
				.replace("<img src='red.png'>", "[R]") //$NON-NLS-3$
				.replace("<img src='yellow.png'>", "[Y]") //$NON-NLS-3$
				.replace("<img src='green.png'>", "[N]") //$NON-NLS-3$
				.replace("<img src='blue.png'>", "[L]"); //$NON-NLS-3$
	}

}
