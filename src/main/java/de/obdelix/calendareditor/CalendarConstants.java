/*
 * Holds the shared constants for the calendar editor: integer tags for its input values, mode bit
 * flags, and tables that lay out view ids, tags and resources for each group of inputs. Tag and
 * mode values are plain ints, so code that implements or reads this interface can compare them
 * directly. Each Object[][][] table is a list of rows. A row starts with a one-element entry
 * holding a container id (inv1 to inv4), followed by entries of view id, tag or string, and an
 * optional third value. The int arrays at the end group view ids and translate between day-of-week
 * indices, checkbox tags and day strings.
 */
package de.obdelix.calendareditor;

import de.obdelix.sportii.lite.R;

public interface CalendarConstants {
	/**
	 * The tag constants from here through DATE_CB_7 take every value from 0 to 22 once each, so no
	 * two tags collide.
	 */
	public final int DUMMY_TAG = 0;

	public final int TIME_NUM_1 = 6;
	public final int TIME_TIME_1 = 4;
	public final int TIME_TIME_2 = 5;

	public final int GUEL_DATE_1 = 1;
	public final int GUEL_DATE_2 = 2;
	public final int GUEL_NUM_1 = 3;
	public final int GUEL_ET_1 = 22;

	public final int DATE_DATE_1 = 7;
	public final int DATE_NUM_1 = 8;
	public final int DATE_NUM_2 = 17;
	public final int DATE_NUM_3 = 21;
	public final int DATE_SP_1 = 9;
	public final int DATE_SP_2 = 18;
	public final int DATE_SP_3 = 19;
	public final int DATE_SP_4 = 20;

	public final int DATE_CB_1 = 10;
	public final int DATE_CB_2 = 11;
	public final int DATE_CB_3 = 12;
	public final int DATE_CB_4 = 13;
	public final int DATE_CB_5 = 14;
	public final int DATE_CB_6 = 15;
	public final int DATE_CB_7 = 16;

	/**
	 * MODE_INFO sets bit 3. The 1 << 8 and 1 << 9 flags sit above bits 0 to 3, so they can be ORed
	 * onto either composite mode without overlap.
	 */
	public final int MODE_INFO = 8;
	/**
	 * Both this and MODE_OWNER evaluate to 8 | 7 = 15. That sets bits 0 to 3, so each one includes
	 * the MODE_INFO bit.
	 */
	public final int MODE_ADMIN = MODE_INFO | 7;
	public final int MODE_OWNER = MODE_INFO | 7;
	public final int MODE_NO_BR = 1 << 9;
	public final int MODE_SIMPLE = 1 << 8;
	/**
	 * The DATA_ values 100 to 104 lie outside the 0 to 22 tag range.
	 */
	public final int DATA_WHAT = 100;
	public final int DATA_WHO = 101;
	public final int DATA_WHERE = 102;
	public final int DATA_COLOR = 103;
	public final int DATA_CLUB = 104;

	/**
	 * These are distinct single bits (1, 2, 4), so they can be combined with | and tested with &.
	 */
	public final int MODE_WHAT = 1;
	public final int MODE_WHO = 4;
	public final int MODE_WHERE = 2;

	/**
	 * An entry is either {viewId, tag}, {viewId, stringRes}, or {viewId, tag, extra}. The extra is
	 * 2 for edit texts, an R.array id for spinners, or an R.string id for checkboxes.
	 */
	public final Object[][][] guel1 = { { { R.id.inv1 }, { R.id.guel_tw1, R.string.Beginnt }, { R.id.guel_dp1_button, GUEL_DATE_1 } } };
	public final Object[][][] guel2 = { { { R.id.inv1 }, { R.id.guel_tw1, R.string.Beginnt }, { R.id.guel_dp1_button, GUEL_DATE_1 }, { R.id.guel_tw2, R.string.und_endet_nach }, { R.id.gueL_et1, GUEL_NUM_1, 2 }, { R.id.guel_tw3, R.string.Termine } } };
	public final Object[][][] guel3 = { { { R.id.inv1 }, { R.id.guel_tw1, R.string.Beginnt }, { R.id.guel_dp1_button, GUEL_DATE_1 }, { R.id.guel_tw2, R.string.und_endet_am }, { R.id.guel_dp2_button, GUEL_DATE_2 }, } };
	public final Object[][][] guel4 = { { { R.id.inv1 }, { R.id.guel_et2, GUEL_ET_1 } } };

	public final Object[][][] zeit1 = { { { R.id.inv2 }, { R.id.zeit_tw1, R.string.um }, { R.id.zeit_lltp1_button, TIME_TIME_1 } } };
	public final Object[][][] zeit2 = { { { R.id.inv2 }, { R.id.zeit_tw1, R.string.von }, { R.id.zeit_lltp1_button, TIME_TIME_1 }, { R.id.zeit_tw2, R.string.bis }, { R.id.zeit_lltp2_button, TIME_TIME_2 } } };
	/**
	 * Each of these holds one row whose only entry is empty, so it names no container id and no
	 * views.
	 */
	public final Object[][][] zeit3 = { { {} } };
	public final Object[][][] zeit4 = { { {} } };
	public final Object[][][] zeit5 = { { {} } };

	public final Object[][][] date1 = { { { R.id.inv3 }, { R.id.date_dp1_button, DATE_DATE_1 } } };
	public final Object[][][] date2 = { { { R.id.inv3 }, { R.id.date_tw1, R.string.alle }, { R.id.date_et1, DATE_NUM_1, 2 }, { R.id.date_sp1, DATE_SP_1, R.array.timeintervall } } };
	public final Object[][][] date3 = { { {} } };
	public final Object[][][] date5 = { { {} } };
	public final Object[][][] date6 = { { {} } };
	/**
	 * These tables span two rows. The first row goes into inv3 and carries date_cb6 and date_cb7,
	 * and the second goes into inv4 with date_cb1 to date_cb5.
	 */
	public final Object[][][] date7 = { { { R.id.inv3 }, { R.id.date_cb6, DATE_CB_6, R.string.samstag }, { R.id.date_cb7, DATE_CB_7, R.string.sonntag } },
			{ { R.id.inv4 }, { R.id.date_cb1, DATE_CB_1, R.string.montag }, { R.id.date_cb2, DATE_CB_2, R.string.dientag }, { R.id.date_cb3, DATE_CB_3, R.string.mittwoch }, { R.id.date_cb4, DATE_CB_4, R.string.donnerstag }, { R.id.date_cb5, DATE_CB_5, R.string.freitag } } };
	public final Object[][][] date8 = { { { R.id.inv3 }, { R.id.date_tw1, R.string.alle }, { R.id.date_et1, DATE_NUM_1, 2 }, { R.id.date_tw2, R.string.wochenam }, { R.id.date_cb6, DATE_CB_6, R.string.samstag }, { R.id.date_cb7, DATE_CB_7, R.string.sonntag } },
			{ { R.id.inv4 }, { R.id.date_cb1, DATE_CB_1, R.string.montag }, { R.id.date_cb2, DATE_CB_2, R.string.dientag }, { R.id.date_cb3, DATE_CB_3, R.string.mittwoch }, { R.id.date_cb4, DATE_CB_4, R.string.donnerstag }, { R.id.date_cb5, DATE_CB_5, R.string.freitag } } };
	public final Object[][][] date9 = { { { R.id.inv3 }, { R.id.date_tw1, R.string.am }, { R.id.date_et1, DATE_NUM_1, 2 }, { R.id.date_tw2, R.string.xtagesjedes }, { R.id.date_et2, DATE_NUM_2, 2 }, { R.id.date_tw3, R.string.xmonats } } };
	/**
	 * The same view id can carry a different tag per table. Here date_sp1 gets DATE_SP_2 and
	 * date_et1 gets DATE_NUM_2, unlike in date2.
	 */
	public final Object[][][] date10 = { { { R.id.inv3 }, { R.id.date_tw1, R.string.am }, { R.id.date_sp1, DATE_SP_2, R.array.dayinonth }, { R.id.date_sp2, DATE_SP_3, R.array.days } },
			{ { R.id.inv4 }, { R.id.date_tw2, R.string.jedes }, { R.id.date_et1, DATE_NUM_2, 2 }, { R.id.date_tw3, R.string.xmonats } } };
	/**
	 * The second element of a text entry may also be a literal String instead of a string resource
	 * id.
	 */
	public final Object[][][] date11 = { { { R.id.inv3 }, { R.id.date_tw1, R.string.jeden }, { R.id.date_et1, DATE_NUM_1, 2 }, { R.id.date_tw2, ". " }, { R.id.date_sp1, DATE_SP_4, R.array.months } } };
	public final Object[][][] date12 = { { { R.id.inv3 }, { R.id.date_tw1, R.string.am }, { R.id.date_sp1, DATE_SP_2, R.array.dayinonth }, { R.id.date_sp2, DATE_SP_3, R.array.days }, { R.id.date_tw2, R.string.im }, { R.id.date_sp3, DATE_SP_4, R.array.months } } };

	/**
	 * These id lists hold view ids only, not the inv container ids.
	 */
	public final int[] VALID_VIEWS = { R.id.guel_dp1_button, R.id.guel_dp2_button, R.id.gueL_et1, R.id.guel_tw1, R.id.guel_tw2, R.id.guel_tw3, R.id.guel_et2 };
	public final int[] TIME_VIEW = { R.id.zeit_lltp1_button, R.id.zeit_lltp2_button, R.id.zeit_tw1, R.id.zeit_tw2 };
	public final int[] DATE_VIEW = { R.id.date_cb1, R.id.date_cb2, R.id.date_cb3, R.id.date_cb4, R.id.date_cb5, R.id.date_cb6, R.id.date_cb7, R.id.date_dp1_button, R.id.date_et1, R.id.date_et2, R.id.date_sp1, R.id.date_sp2, R.id.date_sp3, R.id.date_tw1, R.id.date_tw2, R.id.date_tw3,
			R.id.date_tw4 };
	public final int[] STRING_DAY_OF_WEEK = { 0, R.string.sonntag, R.string.montag, R.string.dientag, R.string.mittwoch, R.string.donnerstag, R.string.freitag, R.string.samstag };
	public final int[] STRING_DAY_OF_WEEK_L = { 0, R.string.sonntag_l, R.string.montag_l, R.string.dientag_l, R.string.mittwoch_l, R.string.donnerstag_l, R.string.freitag_l, R.string.samstag_l };
	/**
	 * The same index n picks the checkbox tag whose label in date7/date8 is STRING_DAY_OF_WEEK[n].
	 * For example, index 1 gives DATE_CB_7 (16), labelled sonntag, and index 2 gives DATE_CB_1
	 * (10), labelled montag.
	 */
	public final int[] CAL_DAY_OF_WEEK = { 0, DATE_CB_7, DATE_CB_1, DATE_CB_2, DATE_CB_3, DATE_CB_4, DATE_CB_5, DATE_CB_6 };
	/**
	 * Indexed by checkbox position (date_cb1 = 0 to date_cb7 = 6), this gives the index into
	 * CAL_DAY_OF_WEEK and STRING_DAY_OF_WEEK. For example, position 2 maps to 4, which gives
	 * DATE_CB_3 and mittwoch, and position 6 maps to 1.
	 */
	public final int[] DAY2CAL_MAP = new int[] { 2, 3, 4, 5, 6, 7, 1 };
}
