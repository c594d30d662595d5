/*
 * Shows one touchable row per entry of the application's `stopWatch` list, with a left action
 * button, a middle info area and a right start/split/stop button. A background thread wakes about
 * every 67 ms, calls `updateStopWatch` and posts an invalidate to the UI thread. `StopWatchView`
 * turns the list into `StopWatchViewer` rows in `initViewer`, using the height given by
 * `onSizeChanged`. `onTouch` hit-tests on press through `findSWD` and, on release, either scrolls
 * or resizes the rows, or sends the tap to `lapClicked`, `deleteClicked`, `infoClicked` or
 * `middleClicked`. Those handlers change the `StopWatchData` and then call `writeStopWatch` to
 * save it; a deleted entry is held for a menu undo, and stored results decide the result returned
 * on back.
 */
package de.obdelix.sportii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.obdelix.sportii.lite.R;

import java.util.ArrayList;

public class StopWatchActivity extends MyActivity implements SportyConstants {

	/**
	 * Per-state, per-text-line scale cache for the right button, filled with -99999 by
	 * `initScaling` and computed lazily by `drawButton`. It is static, so all rows share it, and
	 * `onCreate` nulls it so it is rebuilt for the current button size.
	 */
	public static float[][]	START_STOP_TEXTS_SCALE;
	/**
	 * Same lazy scale cache as above, for the left button's texts and indexed by the same row as
	 * `DELETE_TEXTS`.
	 */
	public static float[][]	DELETE_TEXTS_SCALE;

	/**
	 * Dialog labels for `deleteClicked`, indexed by its key 0–5: column 0 becomes the positive
	 * button, 1 the neutral and 2 the negative. The click listener tells the actions apart only by
	 * comparing the pressed button's text with these strings, so the labels in one row must
	 * differ.
	 */
	public static int[][] DELETE_TEXTS_DIAG = {
			{R.string.stopwatch_marked_dia,R.string.stopwatch_delete_dia,R.string.stopwatch_cancel_dia},
			{R.string.stopwatch_delete_dia,R.string.stopwatch_cancel_timekeeping_dia,R.string.stopwatch_cancel_dia},
			{R.string.stopwatch_delete_dia,R.string.stopwatch_reset_dia,R.string.stopwatch_cancel_dia},
			{R.string.stopwatch_delete_dia,R.string.stopwatch_store_dia,R.string.stopwatch_cancel_dia},
			{R.string.stopwatch_demarked_dia,R.string.stopwatch_delete_dia,R.string.stopwatch_cancel_dia},
			{R.string.stopwatch_cancel_dia},
	};
	/**
	 * Labels drawn on the left button, with the row chosen as `deleteKey` in `draw`. The empty
	 * last row is chosen when input is disabled, so the button is drawn without text.
	 */
	public static int[][]	DELETE_TEXTS = {
			{R.string.stopwatch_marked,R.string.stopwatch_delete},					// 0 - marked 
			{R.string.stopwatch_delete,R.string.stopwatch_cancel},					// 1 - timekeeping (läuft)
			{R.string.stopwatch_delete,R.string.stopwatch_reset},					// 2 - canceled (nur Zeit, keine Wertung)
			{R.string.stopwatch_delete,R.string.stopwatch_store},					// 3 - finished (Zeitmessung fertig)
			{R.string.stopwatch_demarked,R.string.stopwatch_delete},				// 4 - marked (markiert)
			{},
	}; 
	/**
	 * Labels drawn on the right button, with the row chosen as `ui1` in `draw`: running on the
	 * last loop gives 1, running otherwise gives 4 (split), finished 2, cancelled 3, marked 5, and
	 * the empty row 6 when input is disabled.
	 */
	public static int[][]	START_STOP_TEXTS = {
			{R.string.stopwatch_start},							// 0 - ready
			{R.string.stopwatch_stop},							// 1 - timekeeping
			{R.string.stopwatch_finished},						// 2 - end of time taking (stops)
			{R.string.stopwatch_nothing},						// 3 - canceled / no start unmarked
			{R.string.stopwatch_split},				  			// 4 - split
			{R.string.stopwatch_start,R.string.stopwatch_start_marked},				// 5 - ready im Multistart
			{},
	};

	// rows: screen size, columns: configuration orientation
	public static int[][]	NUM_LINES = {
			{3,6,4,4},
			{5,8,6,6},
			{7,12,8,9},  
			{9,16,10,13},
	};
	/**
	 * Indexed by configuration orientation (0 undefined, 1 portrait, 2 landscape, 3 square); the
	 * button width is this factor times the row height, so portrait buttons are 1.5 rows wide and
	 * landscape buttons 1.0.
	 */
	public static float[] BUTTON_FACT = {1.5f, 1.0f, 1.5f, 1.0f};

	private float buttonWidthFact;
	/**
	 * Rows that fit in the view height; each row is height/numLines tall. It starts as the
	 * correction preference plus the `NUM_LINES` entry, horizontal swipes change it within 2..20,
	 * and a quick tap on empty space restores it.
	 */
	private int numLines;
	public int orientation;
	public int screenSize;
	private boolean showLoopProgress;
	/**
	 * True for screen size classes 0 and 1 in portrait; rows then draw only the time and the name
	 * in larger text, without the loop pie or the third line.
	 */
	public boolean specialDisplay;
	private int lockRotate = 0;
	private int rotateScreen = -9876;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Preference "1" locks the screen to sensor landscape and "2" to sensor portrait; any
		// other value leaves the orientation free.
		String orient = preferences.getString("stwOrientation",  "0");
		if ("1".equals(orient)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else if ("2".equals(orient)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		inputEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("inputEnabled", true);
		showLoopProgress = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showLoopProgress", true);
		// Clears the shared scale caches so the first `setFrame` of the new view rebuilds them;
		// otherwise text widths measured for an earlier button size would be reused.
		START_STOP_TEXTS_SCALE = null;
		DELETE_TEXTS_SCALE = null;
		
		SportyApplication a = getMyApplication();
		a.setLanguage(this);
		setContentView(R.layout.stopwatch_g);
		setTitle(Html.fromHtml(a.getAppTitle(R.string.stopwatch_title)));

		View viewMain = findViewById(R.id.backmain);
		viewMain.setBackgroundDrawable(a.getBackgroundDrawable());

		// A leading "+" is stripped before `parseInt`; for example "+2" on screen size 1 in
		// portrait gives 2 + `NUM_LINES`[1][1] = 2 + 8 = 10 rows. A non-numeric value makes
		// `parseInt` throw.
		String cor = PreferenceManager.getDefaultSharedPreferences(this).getString("swdisplaycorrection",  "0").replace("+","");
		numLines = Integer.parseInt(cor);
		numLines += NUM_LINES[a.getScreenSize()][getResources().getConfiguration().orientation];
		buttonWidthFact = BUTTON_FACT[getResources().getConfiguration().orientation];

		// The view is created and attached before the timer starts, because every timer tick calls
		// `mainView.invalidate()`.
		mainView = new StopWatchView(this);
		mainView.invalidate();
		RelativeLayout back = (RelativeLayout) findViewById(R.id.background1);
		back.addView(mainView);
		
		startTimer();
		
		if (!hasFeature("stopwatch")) {
			// Picks a random tip; when it lands on `pro_tip_14` while input is disabled, the next
			// tip in the array is shown instead.
			int i = (int) (Math.random() * TIP_TEXT.length);
			if (TIP_TEXT[i] == R.string.pro_tip_14 && !getMyApplication().isInputEnabled()) {
				i++;
			}
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Sport-ii Lite/Spec " + getString(R.string.ovv_hint) + "!");
			b.setMessage(Html.fromHtml(getString(TIP_TEXT[i]) + getString(R.string.pro_tip_0)));
			b.setNeutralButton(getString(R.string.dia_ok), null);
			b.show();			
		}
		
		// Menu slot 1 with id 0 and the silver icon means there is nothing to undo;
		// `deleteClicked` switches it to the red icon with `R.id.delete`, and a restore switches
		// it back.
		setMenu(0, null, R.drawable.menu_unselected, 0);
		setMenu(1, null, R.drawable.silver, 0);
		setMenu(2, null, R.drawable.help, R.id.help);
		registerForContextMenu(R.menu.stopwatchmenu);
	}

	StopWatchView mainView;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.stopwatchmenu, menu);

		// Each lookup is guarded on its own, so a menu missing one item still hides the other and
		// returns normally.
		try {
			menu.findItem(R.id.edit_entry).setVisible(false);
		} catch (Exception e) {
			
		}
		try {
			menu.findItem(R.id.delete_entry).setVisible(false);
		} catch (Exception e) {
			
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
				
		// Title-bar menus are left to the base class; every other long press gets the same
		// stopwatch menu as the options menu.
		if (!isTitleMenu(menu, v, menuInfo)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.stopwatchmenu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items go through the options path, so both menus share
		// `onOptionsItemIdSelected`.
		return onOptionsItemSelected(item);
	}

	@Override
	public boolean onOptionsItemIdSelected(int itemid) {
		boolean isProcessed = true;

		if (itemid == R.id.help) {
			getMyApplication().showHtmlDialog(this, getString(R.string.help_13_text));
			isProcessed = true;
		} else if (itemid == R.id.select_all) {
			selectAll();
			isProcessed = true;
		} else if (itemid == R.id.delect_all) {
			deselectAll();
			isProcessed = true;
		} else if (itemid == R.id.delete) {
			// Undo of the last deletion: the held entry is appended to the end of the list, not
			// put back at its old position. The list is then saved and the rows rebuilt so it
			// shows up again. When nothing is held, the method returns false and leaves the item
			// unhandled.
			if (lastDeletedEntry == null) {
				isProcessed = false;
			} else {
				getMyApplication().stopWatch.add(lastDeletedEntry);
				lastDeletedEntry = null;
				getMyApplication().writeStopWatch();
				mainView.initViewer(getMyApplication().stopWatch, mainView.width, mainView.height, numLines);
				setMenu(1, null, R.drawable.silver, 0);
			}
		} else if (itemid == 0) { // kein Eintrag
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage("kein gelöschter Eintrag vorhanden!");
			b.setNeutralButton(getString(R.string.dia_ok), null);
			b.show();
			isProcessed = true;
		}

		return isProcessed;

	}

	/**
	 * Clears the mark on every entry and saves the list; the rows read the state on each draw, so
	 * the next timer tick shows the change.
	 */
	private void deselectAll() {
		for (StopWatchData swd : getMyApplication().stopWatch) {
			if (swd.isMarked()) {
				swd.setMarked(false);
			}
		}

		getMyApplication().writeStopWatch();

	}

	/**
	 * Marks only prepared entries; a right-button tap on any marked entry then starts all of them
	 * with one shared timestamp in `lapClicked`.
	 */
	private void selectAll() {
		for (StopWatchData swd : getMyApplication().stopWatch) {
			if (swd.isPrepared()) {
				swd.setMarked(true);
			}
		}

		getMyApplication().writeStopWatch();
	}

	/**
	 * The null check keeps this to a single timer thread. Each pass sleeps about 67 ms (roughly 15
	 * frames per second), updates the stopwatch data off the UI thread and then posts a redraw. An
	 * interrupt is ignored, and the loop ends only when `running` turns false in `onDestroy`.
	 */
	private void startTimer() {
		if (timerThread == null) {

			timerThread = new Thread("TIMER") {
				public void run() {

					while (running) {

						try {
							sleep(67);                                                                                                             
						} catch (InterruptedException e) {
						}

						getMyApplication().updateStopWatch();
						MyRunnable r = new MyRunnable();
						runOnUiThread(r);

					}
				}
			};
			timerThread.start();
		}
	}

	Thread timerThread = null;
	/**
	 * Loop flag for the timer thread; it is written on the UI thread in `onDestroy` and read by
	 * the timer thread.
	 */
	boolean running = true;
	
	/**
	 * Posted by the timer thread so that the redraw request runs on the UI thread.
	 */
	public class MyRunnable implements Runnable {
		public void run() {                

			mainView.invalidate();
		}
	}
	
	/**
	 * Custom-drawn list: `initViewer` builds row geometry, `onDraw` paints the rows plus a scroll
	 * bar, and `onTouch` turns gestures into scrolling, row-size changes or button actions.
	 */
	private class StopWatchView extends View implements View.OnTouchListener {
		/**
		 * One viewer per `stopWatch` entry, in list order, replaced whole on each `initViewer`;
		 * drawing and hit testing both go through it.
		 */
		private ArrayList<StopWatchViewer>	drawData;
		Paint									infoPaint;
		Paint									timePaint;
		Paint									lapPaint;
		Paint									lapsDonePaint;
		Paint									namePaint;
		Paint									deletePaint;
		Paint									startStopPaint;
		Paint									scrollBar;
		Paint									checkPaint;

		float width;
		float height;
		float timeWidth;
		float lapWidth;
		float timeScale;
		float lapScale;
		float textHeight;
		/**
		 * Vertical scroll offset, at most 0, added to every y when drawing and subtracted from the
		 * touch y when hit testing.
		 */
		float delta = 0;
		/**
		 * Scroll offset at `ACTION_DOWN`; moves add the finger's travel to it, so a gesture always
		 * works from where it started.
		 */
		float tmpDelta;
		private float	startPosX;
		private float	stopPosX;
		private float	startPosY;
		private float	stopPosY;
		private boolean	moveScreen;
		/**
		 * Row hit on press, with its selection flag set by `findSWD`; it is read and cleared on
		 * `ACTION_UP` for button presses.
		 */
		private StopWatchViewer	selectedView;
		private int		clickedButton;
		/**
		 * Row height in pixels, truncated from height/numLines; it is used for button widths,
		 * scroll limits and the scroll bar.
		 */
		private int 	fieldHeight;
		/**
		 * `numLines` at press time, so one horizontal swipe changes the row count by at most one.
		 */
		private int 	tmpNumLines;
		private boolean stw_vibrate;
		private boolean stw_signal;

		public StopWatchView(Context context) {
			super(context);

			infoPaint 			= new Paint();
			// `infoPaint` is recolored many times in `draw`, so this starting colour matters only
			// until the first row is drawn.
			infoPaint.setColor(0x44FF0000);

			timePaint 			= new Paint();
			timePaint.setColor(0xFF000000);

			lapPaint 			= new Paint();
			lapPaint.setTextAlign(Align.RIGHT);

			lapsDonePaint 		= new Paint();
			lapsDonePaint.setTextAlign(Align.RIGHT);

			namePaint 			= new Paint();
			namePaint.setColor(0xFF000000);

			deletePaint 		= new Paint();
			deletePaint.setColor(0xFFFFFFFF);

			startStopPaint 		= new Paint();
			startStopPaint.setColor(0xFFFFFFFF);

			scrollBar 			= new Paint();
			scrollBar.setColor(0xFF444444);

			checkPaint			= new Paint();

			moveScreen			= false;
			clickedButton 		= 0;
			setOnTouchListener(this);
			// The vibration and tone preferences are read once per view, so a change takes effect
			// only when the view is recreated.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StopWatchActivity.this);
			stw_vibrate = preferences.getBoolean("stw_vibrate", true);
			stw_signal = preferences.getBoolean("stw_signal", true);

		}

		/**
		 * Shows the athlete's name, distance, lesson and description. For a started entry with
		 * recorded splits, it also offers deleting the latest split. Both answers of the
		 * confirmation reopen this dialog, so after a removal the refreshed description is shown.
		 * It always returns true.
		 */
		protected boolean infoClicked(final StopWatchData swdTmp) {

			AlertDialog.Builder b = new AlertDialog.Builder(StopWatchActivity.this);
			b.setTitle(Html.fromHtml("<b>" + swdTmp.getAthleticsName() + "</b><br>" + swdTmp.overallDistance + " m " + swdTmp.lessonName));
			b.setMessage(Html.fromHtml(swdTmp.getHtmlDesciption()));
			b.setNegativeButton(getString(R.string.dia_ok), null);

			if (!swdTmp.isPrepared() && swdTmp.splitData.size() > 0) {

				b.setPositiveButton(R.string.dia_delete, new DialogInterface.OnClickListener() {
					// The latest split is captured when the dialog is built, not when the delete
					// button is pressed.
					StopWatchData.StopWatchSplitData swsd = swdTmp.splitData.get(swdTmp.splitData.size() - 1);

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog.Builder c = new AlertDialog.Builder(StopWatchActivity.this);
						// The time shown is measured from the entry's start to that split, and
						// formatted with the entry's round mode and unit.
						long lapTime = swsd.splitTime - swdTmp.startTime;
						TimeFormatter tf = StopWatchData.TIME_FORMATS[swdTmp.roundMode][swdTmp.valueUnitCode];
						String laps = tf.format(lapTime); 
						c.setMessage("Zeitmessung für die Strecke " + swsd.distance + " und Zeit " + laps + " löschen?");
						// The removal is bound to the negative button labelled yes; the positive
						// button labelled no only reopens the info dialog.
						c.setNegativeButton(R.string.dia_yes, new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface dialog, int which) {
							      swdTmp.removeLastSplit();
							      getMyApplication().writeStopWatch();
							      infoClicked(swdTmp);
							}
						});

						c.setPositiveButton(R.string.dia_no, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							      infoClicked(swdTmp);
							}
						});

						c.show();
						
					}
				});
			}
			
			b.show();

			return true; 
		}

		/**
		 * Edits the shirt colour, shorts colour and display number of one entry; OK saves them,
		 * Reset clears all three, and Cancel keeps the old values.
		 */
		protected boolean middleClicked(final StopWatchData swdFinal) {
			AlertDialog.Builder b = new AlertDialog.Builder(StopWatchActivity.this);
			View v = LayoutInflater.from(StopWatchActivity.this).inflate(R.layout.stopwatchathleticsproperty, null);
			final Spinner spShirt = (Spinner) v.findViewById(R.id.shirt);
			final Spinner spShorts = (Spinner) v.findViewById(R.id.shorts);
			final EditText dNr = (EditText) v.findViewById(R.id.editText1);
			
			b.setView(v);
			b.setTitle(Html.fromHtml("<b>" + swdFinal.getAthleticsName()));
			b.setPositiveButton(R.string.dia_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,int which) {
					// The "---" entry of the colour codes is stored as null, so no colour patch is
					// drawn for it.
					String[] items = getResources().getStringArray(R.array.colorcodes);
					swdFinal.shirtColor = items[spShirt.getSelectedItemPosition()];
					if ("---".equals(swdFinal.shirtColor)) {
						swdFinal.shirtColor = null;
					}
					
					items = getResources().getStringArray(R.array.colorcodes);
					swdFinal.shortsColor = items[spShorts.getSelectedItemPosition()];
					if ("---".equals(swdFinal.shortsColor)) {
						swdFinal.shortsColor = null;
					}
					String nr = dNr.getText().toString().trim();
					// An empty number, or one equal to the athlete name, is stored as null, so the
					// row falls back to the athlete name.
					if (nr.length() == 0 || nr.equals(swdFinal.athleticsName)) {
						nr = null;
					}
					swdFinal.displayNumber = nr;
					
					getMyApplication().writeStopWatch();

				}
			});
			
			b.setNegativeButton(R.string.dia_cancel, null);
			
			b.setNeutralButton(R.string.dia_reset, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					swdFinal.shirtColor = null;
					swdFinal.shortsColor = null;
					swdFinal.displayNumber = null;
					getMyApplication().writeStopWatch();
				}
			});
			AlertDialog d = b.create();		
			d.show();
			
			// The labels are looked up on the shown dialog, after its content has been installed.
			final TextView txtShirt = (TextView) d.findViewById(R.id.shirtText);
			spShirt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					String[] items = getResources().getStringArray(R.array.colorcodes);
					String col = items[position];
					if ("---".equals(col)) {
						txtShirt.setText(Html.fromHtml("<b>&blk12;&nbsp;Shirt</b>"));
					} else {
						txtShirt.setText(Html.fromHtml("<b><font color='" + col + "'>&block;</font>&nbsp;Shirt</b>"));
					}
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
			
			final TextView txtShorts = (TextView) d.findViewById(R.id.shortsText);
			spShorts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					String[] items = getResources().getStringArray(R.array.colorcodes);
					String col = items[position];
					if ("---".equals(col)) {
						txtShorts.setText(Html.fromHtml("<b>&blk12;&nbsp;Shorts</b>"));
					} else {
						txtShorts.setText(Html.fromHtml("<b><font color='" + col + "'>&block;</font>&nbsp;Shorts</b>"));
					}
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});

			
			// Prefilled with the display number if one is set, else the athlete name. The
			// `setSelection` calls that follow fire the listeners above, so the colour labels
			// match the stored colours at once.
			dNr.setText(swdFinal.displayNumber != null ? swdFinal.displayNumber : swdFinal.athleticsName);

			spShirt.setSelection(getColorPosition(getResources().getStringArray(R.array.colorcodes), swdFinal.shirtColor));
			spShorts.setSelection(getColorPosition(getResources().getStringArray(R.array.colorcodes), swdFinal.shortsColor));
			
			return true;
		}

		/**
		 * Returns the index of `color` in `items`, or 0 for null or a colour that is not in the
		 * list.
		 */
		private int getColorPosition(String[] items, String color) {
		    if (color == null) {
		        return 0;
		    }
		    for (int i = 0; i < items.length; i++) {
		        if (items[i].equals(color)) {
		            return i;
		        }
		    }
		    return 0;
		}	
		
		/**
		 * Right-button action. Without input, nothing happens and the method returns false.
		 * Without the stopwatch feature, a marked, prepared or last-loop entry first shows a
		 * notice, and its OK repeats the call with `checkLimit` false so the action still runs.
		 * Otherwise it splits marked, prepared or running entries, or offers to continue a
		 * finished one.
		 */
		protected boolean lapClicked(final StopWatchData swdf, boolean checkLimit) {

			boolean res = false;

			if (!inputEnabled) {
				return false;
			}
			if (checkLimit) {
				if (!hasFeature("stopwatch") && 
						(swdf.isMarked() || swdf.isPrepared() || swdf.isLastLoop())) {
					AlertDialog.Builder b = new AlertDialog.Builder(StopWatchActivity.this);
					b.setTitle("Sport-ii Lite/Spec " + getString(R.string.ovv_hint) + "!");
					b.setCancelable(false);
					b.setMessage(getString(R.string.spa_sporty_lite_info) + "\n\n" + getString(R.string.stw_lite_hint));
					b.setNeutralButton(getString(R.string.dia_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							lapClicked(swdf, false);
						}
					});
					b.show();
					return false;
				}
			}
			// One timestamp for the whole tap, so every marked entry gets the same split or start
			// time, and a finished entry resumes from the moment of the tap, not from the
			// confirmation.
			final long time = System.currentTimeMillis();

			if (swdf.isMarked()) {
				for (StopWatchData swd : getMyApplication().stopWatch) {
					if (swd.isMarked()) {
						// When several entries are marked, the returned value is the split result
						// of the last marked entry in list order.
						res = swd.split(time);
						swd.setCurrentTime(time);
					}
				}
				getMyApplication().writeStopWatch();

			} else if (swdf.isPrepared()) {

				res = swdf.split(time);
				swdf.setCurrentTime(time);
				getMyApplication().writeStopWatch();

			} else if (swdf.isRunning()) {
				res = swdf.split(time);
				swdf.setCurrentTime(time);
				getMyApplication().writeStopWatch();

			} else if (swdf.isFinished()) {

				AlertDialog.Builder b = new AlertDialog.Builder(StopWatchActivity.this);
				b.setMessage("Wollen Sie die Stoppuhr weiterlaufen lassen?");
				b.setPositiveButton(getString(R.string.dia_cancel), null);

				// The resume is bound to the negative button labelled yes; the positive button
				// labelled cancel does nothing.
				DialogInterface.OnClickListener okl = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						swdf.setContinue();
						swdf.setCurrentTime(time);
						getMyApplication().writeStopWatch();
					}
				};

				b.setNegativeButton(getString(R.string.dia_yes), okl);
				b.show();

			}
			return res;
		}

		/**
		 * Left-button action. It builds a dialog whose buttons depend on the entry's state, and
		 * applies the chosen action by matching the pressed button's text. Any choice, including
		 * cancel, is followed by a save and a rebuild of the rows. The method always returns
		 * false.
		 */
		protected boolean deleteClicked(final StopWatchData fswd) {

			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					Button b = ((AlertDialog) dialog).getButton(which);
					String txt = (String) b.getText();

					if (txt.equals(getString(R.string.stopwatch_delete_dia))) {
						// Only one deleted entry is held for undo; a second deletion replaces it.
						lastDeletedEntry = fswd;
						getMyApplication().stopWatch.remove(fswd);
						setMenu(1, null, R.drawable.red, R.id.delete);
					} else if (txt.equals(getString(R.string.stopwatch_reset_dia))) {
						fswd.reset();
					} else if (txt.equals(getString(R.string.stopwatch_cancel_timekeeping_dia))) {
						fswd.setCancelled();
					} else if (txt.equals(getString(R.string.stopwatch_store_dia))) {
						// Storing removes the entry and writes its time as a result through
						// `storeValue`; `resultsStored` then makes back return `RESULT_OK`.
						getMyApplication().stopWatch.remove(fswd);

						String res = fswd.getTimeString();
						storeValue(res, fswd);
						resultsStored = true;
					} else if (txt.equals(getString(R.string.stopwatch_marked_dia))) {
						fswd.setMarked(true);
					} else if (txt.equals(getString(R.string.stopwatch_demarked_dia))) {
						fswd.setMarked(false);
					}
					getMyApplication().writeStopWatch();
					initViewer(getMyApplication().stopWatch, width, height, numLines);
				}
			};

			// A marked entry gets 4, but finished (3), running (1) or cancelled (2) override it;
			// an unmarked prepared entry stays at 0. Disabled input forces 5, which offers only
			// cancel.
			int key = 0;
			if (fswd.isMarked()) {
				key = 4; // demarkieren und löschen
			}
			if (fswd.isFinished()) {
				key = 3; // abschliessen der Zeitmessung
			} else if (fswd.isRunning()) {
				key = 1; // Zeit nehmen abbrechen nicht werten und löschen
			} else if (fswd.isCancelled()) {
				key = 2; // zurücksetzen nur Zeiten
			}

			if (!inputEnabled) {
				key = 5;
			}

			AlertDialog.Builder b = new AlertDialog.Builder(StopWatchActivity.this);
			b.setMessage("Wählen Sie eine Aktion!");
			// Rows have 1 to 3 labels, and each index takes its own dialog button slot, so no
			// label overwrites another.
			for (int i = 0; i < DELETE_TEXTS_DIAG[key].length; i++) {
				if (i == 0) {
					b.setPositiveButton(getString(DELETE_TEXTS_DIAG[key][i]), l);
				} else if (i == 1) {
					b.setNeutralButton(getString(DELETE_TEXTS_DIAG[key][i]), l);
				} else if (i == 2) {
					b.setNegativeButton(getString(DELETE_TEXTS_DIAG[key][i]), l);
				}
			}

			b.show();
			return false;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			boolean res = false;

			switch (action) {
			// Remembers the start point and the values the gesture will work from. A press on no
			// button (`findSWD` returns 0) becomes a scroll, resize or tap-reset gesture, and only
			// then does the tap timer start.
			case MotionEvent.ACTION_DOWN:
				startPosY = event.getY();
				startPosX = event.getX();
				tmpDelta = delta;
				tmpNumLines = numLines;
				clickedButton = findSWD(event.getX(), event.getY());
				moveScreen = clickedButton == 0;
				if (moveScreen) {
					doubleClickDetector = System.currentTimeMillis();
				} else {
					doubleClickDetector = Long.MAX_VALUE;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (moveScreen) {
					stopPosY = event.getY();
					stopPosX = event.getX();

					// Vertical travel over 100 px scrolls, and the offset is clamped at 0 and at
					// height − (rows × `fieldHeight` + 10). For example, with height 800 and 12
					// rows of 100, the lowest offset is −410.
					if (Math.abs(stopPosY-startPosY) > 100) {
						delta = tmpDelta + stopPosY-startPosY;
						if (delta > 0) {
							delta = 0;
						}
						if (delta < (height - (drawData.size() * fieldHeight +10))) {
							delta = height - (drawData.size() * fieldHeight +10);
						}
						res = true;
					}

					// Horizontal travel over a third of the width changes the row count by one: a
					// right swipe gives one row fewer (taller rows) and a left swipe one more,
					// clamped to 2..20.
					if (Math.abs(stopPosX-startPosX) > width/3) {
						numLines = tmpNumLines - (int) Math.signum(stopPosX-startPosX);

						if (numLines < 2) {
							numLines = 2;
						}
						if (numLines > 20) {
							numLines = 20;
						}
						initViewer(getMyApplication().stopWatch, width, height, numLines);

						res = true;
					}

				}
				break;

			case MotionEvent.ACTION_UP:
				// Scrolling and resizing are worked out again at the release point, so a gesture
				// with no move events still takes effect.
				if (moveScreen) {
					stopPosY = event.getY();
					stopPosX = event.getX();

					if (Math.abs(stopPosY-startPosY) > 100) {
						delta = tmpDelta + stopPosY-startPosY;
						if (delta > 0) {
							delta = 0;
						}
						if (delta < (height - (drawData.size() * fieldHeight +10))) {
							delta = height - (drawData.size() * fieldHeight +10);
						}
						res = true;
					}

					if (Math.abs(stopPosX-startPosX) > width/3) {
						numLines = tmpNumLines - (int) Math.signum(stopPosX-startPosX);

						if (numLines < 2) {
							numLines = 2;
						}
						if (numLines > 20) {
							numLines = 20;
						}
						initViewer(getMyApplication().stopWatch, width, height, numLines);

						res = true;
					}

					// A press and release on empty space within 400 ms, with no scroll or resize,
					// resets the row count from the preferences and scrolls back to the top.
					if (!res) {
						long now = System.currentTimeMillis();
						if (now - doubleClickDetector < 400) {
							String cor = PreferenceManager.getDefaultSharedPreferences(StopWatchActivity.this).getString("swdisplaycorrection",  "0");
							numLines = Integer.parseInt(cor.replace("+",""));
							numLines += NUM_LINES[getMyApplication().getScreenSize()][getResources().getConfiguration().orientation];
							delta = 0;
							initViewer(getMyApplication().stopWatch, width, height, numLines);
							res = true;
						}						
					}


				} else {
					// ein button geklickt
					if (selectedView.buttonRightSelected) {
						// Sends the tap to the action chosen by the flags `findSWD` set on press,
						// then clears those flags and the selection.
						res = lapClicked(selectedView.swd, true);
					} else if (selectedView.buttonLeftSelected) {
						res = deleteClicked(selectedView.swd);
					} else if (selectedView.infoSelected) {
						res = infoClicked(selectedView.swd);
					} else {
						res = middleClicked(selectedView.swd);
					}
					selectedView.buttonLeftSelected = false;
					selectedView.buttonRightSelected = false;
					selectedView.infoSelected = false;
					selectedView = null;
				}
				// There is no break here, so control falls into the default case, which only
				// breaks.
				tmpDelta = 0;

			default:
				break;
			}

			// Every event is consumed and the view redrawn, so scrolling and button highlights
			// show at once.
			invalidate();
			return true;
		}
		/**
		 * Time of the last press on empty space; a press on a button sets it to `Long.MAX_VALUE`.
		 */
		long doubleClickDetector;
		
		/**
		 * Finds the first row whose areas contain the point, using the codes of `buttonClicked`: 1
		 * left, 2 right, 3 status, 4 middle. It gives feedback on press: a vibration for any hit,
		 * and a tone only for the right button. It returns 0 when no row is hit.
		 */
		private int findSWD(float x, float y) {
			selectedView = null;
			for (StopWatchViewer swdv : drawData) {
				int i = swdv.buttonClicked(x, y);
				if (i > 0) {
					if (stw_vibrate) {
						Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						if (v != null) {
							v.vibrate(50);
						}
					}
					if (stw_signal && i ==  2) {
						// The tone generator is created lazily on the first right-button press and
						// kept until `onDestroy` releases it.
						if (mGenerator == null) {
							mGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50);
						}
						if (mGenerator != null) {
							mGenerator.startTone(ToneGenerator.TONE_DTMF_1,  100);	
						}
					}
					
					if (i == 1) {
						selectedView = swdv;
						swdv.buttonLeftSelected = true;
						swdv.buttonRightSelected = false;
						swdv.infoSelected = false;

					} else if (i == 2) {
						selectedView = swdv;
						swdv.buttonLeftSelected = false;
						swdv.buttonRightSelected = true;
						swdv.infoSelected = false;

					} else if (i == 3) {
						swdv.buttonLeftSelected = false;
						swdv.buttonRightSelected = false;
						swdv.infoSelected = true;
						selectedView = swdv;
					} else if (i == 4) {
						selectedView = swdv;
					}
					return i;

				}
			}
			return 0;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			for (StopWatchViewer  swdv : drawData) {
				swdv.draw(canvas);
				
			}
			// The scroll bar is drawn only when the rows are taller than the view. For example,
			// with 20 rows of 100, `numLines` 8 and height 800, the bar is 800 × 8/20 = 320 px
			// tall, and at offset −500 it starts at 5 × 40 = 200.
			int totalHeight = drawData.size() * fieldHeight;
			if (totalHeight > height) {
				float scrollHeight = height * Math.min(1, (numLines *1.0f / (drawData.size()*1.0f)));
				float scrollPos = -delta / fieldHeight * (height / (drawData.size() * 1.0f));
				RectF r = new RectF(width-4, scrollPos, width-1, scrollHeight+scrollPos);
				canvas.drawRoundRect(r, 2, 2, scrollBar);
			}


		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			width = w;
			height = h;
			screenSize = getMyApplication().getScreenSize();
			orientation = getResources().getConfiguration().orientation;
			specialDisplay = screenSize < 2 && orientation == Configuration.ORIENTATION_PORTRAIT;
			initViewer(getMyApplication().stopWatch, w, h, numLines);
		}

		/**
		 * Builds the row geometry. The row height comes from the field `this.height`, while the
		 * `width` parameter sets the frame width. In the normal layout `textHeight` =
		 * (`fieldHeight` − 10)/3.5; for example, rows of 100 give about 25.7, so name and time use
		 * 51.4, the lap count 38.6 and the info text 25.7.
		 */
		private void initViewer(ArrayList<StopWatchData> data, float width, float height, int numLines) {

			float x1 = 0;
			float y1 = 0;
			float dy = this.height / numLines;

			fieldHeight = (int) (dy);
			if (specialDisplay) {
				textHeight = fieldHeight / 3.5f;
				namePaint.setTextSize(3 * textHeight);
				timePaint.setTextSize(3 * textHeight);
				lapPaint.setTextSize(0);
				lapsDonePaint.setTextSize(0);
				infoPaint.setTextSize(0);
			} else {
				textHeight = (fieldHeight - 10) / 3.5f;
				namePaint.setTextSize(2*textHeight);
				timePaint.setTextSize(2*textHeight);
				lapPaint.setTextSize(1.5f*textHeight);
				lapsDonePaint.setTextSize(textHeight);
				infoPaint.setTextSize(textHeight);
			}
			infoPaint.setColor(0xFFFFFFFF);
			float[] t = new float[13];
			// Resetting the sentinels lets the first `setFrame` shrink the time text again for
			// this size. The widths are measured at 0.75 scale on the widest expected time string
			// and on four digits.
			timeScale = -99999;
			timePaint.setTextScaleX(0.75f);
			timePaint.getTextWidths("000:00:00,000", t);
			timeWidth = 0;
			for (float w : t) {
				timeWidth += w;
			}
			float[] l = new float[4];
			lapScale = -99999;
			lapPaint.setTextScaleX(0.75f);
			lapPaint.getTextWidths("0000", l);
			lapsDonePaint.setColor(0xFF444444);
			lapWidth = 0;
			for (float w : l) {
				lapWidth += w;
			}


			// Rows are stacked `dy` apart, each `dy` − 2 tall, which leaves a 2 px gap, with 5 px
			// margins on both sides.
			drawData = new ArrayList<StopWatchViewer>();

			dy = this.height / numLines;
			float z1 = dy-2; 
			for (StopWatchData swd : data) {
				StopWatchViewer swdv = new StopWatchViewer(swd);
				swdv.setFrame(new RectF(5+x1, 0+y1, width-x1-5, z1+y1));
				y1 += dy;
				z1 += dy;

				drawData.add(swdv);
			}
		}

		/**
		 * Layout and drawing for one entry's row: the left and right buttons, the middle info
		 * area, the status circle, and the shirt and shorts patches.
		 */
		private class StopWatchViewer {
			public RectF		buttonStartStop;
			public RectF		buttonDelete;
			public boolean		buttonLeftSelected;
			public boolean		buttonRightSelected;  
			public boolean		infoSelected;
			public RectF		middleAreaTop;
			private RectF		frame;
			StopWatchData		swd;
			public RectF		statusRect;
			public RectF		shirtRect;
			public RectF		shortsRect;
			/**
			 * -99999 means the name has not been measured yet; the measurement then sets
			 * `nameLines` and `nameSplitPos` for all later draws of this row.
			 */
			public float		nameScale 		= -99999;
			public int			nameLines 		= 1;
			public int			nameSplitPos 	= 0; 

			public StopWatchViewer(StopWatchData data) {
				swd = data;
			}

			/**
			 * The middle area lies between two buttons, each `buttonWidthFact` × `fieldHeight`
			 * wide. Because `timeScale` is shared, only the first row to be laid out shrinks the
			 * time paint when the time text is wider than a third of the middle area, and it then
			 * caps `timeWidth` at that third.
			 */
			public void setFrame(RectF rectF) {
				frame = rectF;
				middleAreaTop = new RectF(frame.left + buttonWidthFact * fieldHeight, frame.top + 2, frame.right - buttonWidthFact * fieldHeight, frame.bottom -2);

				if (timeScale == -99999) {
					if ((middleAreaTop.width()/3) < timeWidth) {
						 timeScale = ((middleAreaTop.width()/3)) / timeWidth;
						 timeWidth = ((middleAreaTop.width()/3));
						 timePaint.setTextScaleX(timeScale);
					}
				}

				buttonDelete = new RectF(frame.left+2, frame.top+2, frame.left+buttonWidthFact * fieldHeight-4, frame.bottom-2);
				buttonStartStop = new RectF(frame.right-buttonWidthFact * fieldHeight+4, frame.top+2, frame.right-2, frame.bottom-2);

				// The scale caches are built only when null, so every row and every later
				// `initViewer` reuse the same cache until `onCreate` clears it.
				if (DELETE_TEXTS_SCALE == null) {
					DELETE_TEXTS_SCALE = initScaling(DELETE_TEXTS, buttonDelete);
				}
				if (START_STOP_TEXTS_SCALE == null) {
					START_STOP_TEXTS_SCALE = initScaling(START_STOP_TEXTS, buttonStartStop);
				}

				// The status square sits at the right end of the middle area; the shirt and shorts
				// patches are the upper and lower halves of a half-width strip to its left.
				statusRect = new RectF(middleAreaTop.right - middleAreaTop.height(), middleAreaTop.top, 
						middleAreaTop.right, middleAreaTop.bottom);

				statusRect.inset(2, 2);

				shirtRect = new RectF(middleAreaTop.right - middleAreaTop.height() - middleAreaTop.height()/2, middleAreaTop.top, 
				middleAreaTop.right - middleAreaTop.height() -2 , middleAreaTop.bottom - middleAreaTop.height() /2);

				shirtRect.inset(2, 2);

				shortsRect = new RectF(middleAreaTop.right - middleAreaTop.height() - middleAreaTop.height()/2, middleAreaTop.top + middleAreaTop.height() /2 , 
						middleAreaTop.right - middleAreaTop.height() -2, middleAreaTop.bottom);
				shortsRect.inset(2, 2);

			}

			/**
			 * Makes one row of 5 slots per label row, all set to -99999, which `drawButton`
			 * replaces per line on first use.
			 */
			private float[][] initScaling(int[][] text, RectF rect) {
				float[][] scale = new float[text.length][5];
				for (int i = 0; i < scale.length; i++) {
					for (int j = 0; j < scale[i].length; j++) {
						scale[i][j] = -99999;
					}

				}
				return scale;
			}

			private int firstLineEnd(String name) {
				// The separating space before nameSplitPos is left off the first line.
				return name.charAt(nameSplitPos - 1) == ' ' ? nameSplitPos - 1 : nameSplitPos;
			}

			/**
			 * Skips rows whose top is below the view, while rows scrolled above the top are still
			 * drawn. The background tint follows the entry's state in the priority running,
			 * finished, cancelled, marked, then idle.
			 */
			public boolean draw(Canvas canvas) {
				if (frame.top + delta < height) {

					if (swd.isRunning()) {
						infoPaint.setColor(0x44FFFF00);
					} else if (swd.isFinished()) {
						infoPaint.setColor(0x440000FF);
					} else if (swd.isCancelled()) {
						infoPaint.setColor(0x4400FFFF);
					} else if (swd.isMarked()) {
						infoPaint.setColor(0x4400FF00);
					} else {
						infoPaint.setColor(0x22222222);
					}
					infoPaint.setTextScaleX(1.0f);
					canvas.drawRect(
							middleAreaTop.left, middleAreaTop.top + delta,
							middleAreaTop.right, middleAreaTop.bottom + delta,
							infoPaint);

					infoPaint.setStyle(Style.STROKE);
					// The loop pie is shown only for running entries longer than one loop, outside
					// the special display. The outer arc shows the loop done so far (magenta when
					// the value is negative), the inner yellow disc is overlaid with the
					// remaining-loops arc, and that arc turns red once one loop or fewer is left.
					if (showLoopProgress && swd.isRunning() && !specialDisplay) {
						if (swd.overallDistance > swd.loopLength) {
							infoPaint.setStyle(Style.FILL_AND_STROKE);
							RectF loopsRect = new RectF(
									statusRect.left, statusRect.top + delta,
									statusRect.right, statusRect.bottom + delta);
							float fact = 0.2f * loopsRect.height();
							float loopDone = swd.getLoopDonePercentag();
							infoPaint.setColor(loopDone < 0 ? 0xFFFF00FF : 0x440000FF);
							canvas.drawArc(loopsRect, 0, loopDone * 360, true, infoPaint);
							infoPaint.setColor(0xFFFFFF00);
							loopsRect.inset(fact, fact);
							canvas.drawArc(loopsRect, 0, 360, true, infoPaint);
							infoPaint.setColor(swd.remainingLoops <= 1 ? 0xFFFF0000 : 0xFF00FFFF);
							canvas.drawArc(loopsRect, 0, swd.getRemainingLoopsPercentag() * 360, true, infoPaint);
							infoPaint.setColor(0xFF03A003);
							loopsRect.inset(fact, fact);
						} else {
							infoPaint.setColor(0x440000FF);
							infoPaint.setStyle(Style.FILL_AND_STROKE);
							canvas.drawCircle(statusRect.centerX(), statusRect.centerY() + delta, statusRect.height()/2-2, infoPaint);
						}
					} else {
						infoPaint.setColor(0x440000FF);
						infoPaint.setStyle(Style.FILL_AND_STROKE);
						canvas.drawCircle(statusRect.centerX(), statusRect.centerY() + delta, statusRect.height()/2-2, infoPaint);
					}

					if (swd.shirtColor != null) {
						try {
							// A colour string that fails to parse is caught and logged, and the
							// row is drawn without that patch.
							int col = Color.parseColor(swd.shirtColor);
							infoPaint.setStyle(Style.FILL);
							infoPaint.setColor(col);
							RectF rect = new RectF(shirtRect.left, shirtRect.top + delta, shirtRect.right, shirtRect.bottom+delta);
							canvas.drawRect(rect, infoPaint);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					if (swd.shortsColor != null) {
						try {
							int col = Color.parseColor(swd.shortsColor);
							infoPaint.setStyle(Style.FILL);
							infoPaint.setColor(col);
							RectF rect = new RectF(shortsRect.left, shortsRect.top + delta, shortsRect.right, shortsRect.bottom+delta);
							canvas.drawRect(rect, infoPaint);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}


					/// zeit anzeigen
					infoPaint.setStyle(Style.FILL_AND_STROKE);
					// In the normal layout the time is on the left, and the remaining loops are
					// right-aligned at the end of the lap column after the time column.
					if (!specialDisplay) {
						canvas.drawText(swd.getTimeString(),
								middleAreaTop.left+2, middleAreaTop.top + delta + 2*textHeight,
								timePaint);
						canvas.drawText("" + swd.getRemainingLoops(),
								middleAreaTop.left-2 + timeWidth + lapWidth, middleAreaTop.top + 2*textHeight + delta,
								lapPaint);
					} else {
						// zeit anzeigen
						canvas.drawText(swd.getTimeString(),
								middleAreaTop.left+2, middleAreaTop.bottom - textHeight/2 + delta,
								timePaint);
					}

					String name = swd.getAthleticsName();
					if (swd.displayNumber != null) {
						name = swd.displayNumber;
					}
					
					// The name is measured once per viewer; new viewers from `initViewer` measure
					// it again. The scale is the free width divided by (text width + 6), capped at
					// 1; for example, a free width of 200 and a text width of 394 give 0.5, which
					// switches to two lines.
					if (nameScale == -99999) {
						float[] nameWidth = new float[name.length()];
						if (specialDisplay) {
							namePaint.setTextSize(textHeight* 2.8f);
						} else {
							namePaint.setTextSize(2*textHeight);
						}
						namePaint.setTextScaleX(1);
						namePaint.getTextWidths(name, nameWidth);
						float width = 6;
						for (int i = 0; i < name.length(); i++) {
							width += nameWidth[i];
						}
						nameScale = (middleAreaTop.width() - timeWidth - lapWidth - 4) / width;
						if (nameScale > 1) {
							nameScale = 1;
						}

						namePaint.setTextScaleX(nameScale);

						// Below 0.6 the name is split: after ", " if present, else after the first
						// space at or past the middle, else at the middle character. Both halves
						// are then measured again at the smaller size, and the wider one sets the
						// scale.
						if (nameScale < 0.6f) {
							nameLines = 2;

							nameSplitPos = name.indexOf(", ");
							if (nameSplitPos < 0) {
								nameSplitPos = name.indexOf(" ", name.length()/2);
								if (nameSplitPos < 0) {
									nameSplitPos = name.length() /2;
								} else {
									nameSplitPos++;
								}
							} else {
								nameSplitPos += 2;
							}

							float[] nameWidth1 = new float[firstLineEnd(name)];
							float[] nameWidth2 = new float[name.length()-nameSplitPos];
							if (specialDisplay) {
								namePaint.setTextSize(1.4f * textHeight);
							} else {
								namePaint.setTextSize(textHeight);
							}
							namePaint.setTextScaleX(1);
							namePaint.getTextWidths(name, 0, firstLineEnd(name), nameWidth1);
							namePaint.getTextWidths(name, nameSplitPos, name.length(), nameWidth2);
							
							float width1 = 6;
							for (int i = 0; i < nameWidth1.length; i++) {
								width1 += nameWidth1[i];
							}
							float width2 = 6;
							for (int i = 0; i < nameWidth2.length; i++) {
								width2 += nameWidth2[i];
							}

							float dm = Math.max(width1, width2);
							nameScale = (middleAreaTop.width() - timeWidth - lapWidth - 4) / dm;
							if (nameScale > 1) {
								nameScale = 1;
							}
							// The free width is negative when time and lap columns fill the middle
							// area; the scale then falls back to 0.25.
							if (nameScale < 0) {
								nameScale = 0.25f;
							}

							namePaint.setTextScaleX(nameScale);
						}
							
					}
					
					namePaint.setTextScaleX(nameScale);
					if (!specialDisplay) {
						if (nameLines == 1) {
							namePaint.setTextSize(2*textHeight);
							canvas.drawText(name,
									middleAreaTop.left+2 + timeWidth + lapWidth, middleAreaTop.top + 2*textHeight + delta,
									namePaint);
						} else {
							namePaint.setTextSize(textHeight);
							canvas.drawText(name.substring(0, firstLineEnd(name)),
									middleAreaTop.left+2 + timeWidth + lapWidth, middleAreaTop.top + textHeight + delta,
									namePaint);
							canvas.drawText(name.substring(nameSplitPos),
									middleAreaTop.left+2 + timeWidth + lapWidth, middleAreaTop.top + 2*textHeight+ delta,
									namePaint);
						}

						// Third line: started entries show the distance, the loops done and the
						// info text; prepared entries show only the info text.
						if (swd.isRunning() || swd.isFinished() || swd.isCancelled()) {
							infoPaint.setColor(0xFF444444); 
							canvas.drawText(swd.getCurrentDistance(), 
									middleAreaTop.left+2, middleAreaTop.top + delta + 3.3f*textHeight,
									infoPaint);
							canvas.drawText("" + swd.getLoopsDone(),
									middleAreaTop.left-2 + timeWidth + lapWidth, middleAreaTop.top + 3.3f*textHeight+ delta,
									lapsDonePaint);


							canvas.drawText(swd.getInfoString(), 
									middleAreaTop.left+2 + timeWidth + lapWidth, middleAreaTop.top + 3.3f*textHeight + delta,
									infoPaint);

						} else if (swd.isPrepared()) {
							infoPaint.setColor(0xFF444444); 
							canvas.drawText(swd.getInfoString(), 
									middleAreaTop.left+2 + timeWidth + lapWidth, middleAreaTop.top + 3.3f*textHeight + delta,
									infoPaint);
						}
					} else {
						if (nameLines == 1) {
							namePaint.setTextSize(textHeight * 3);
							canvas.drawText(name,
									middleAreaTop.left+2 + timeWidth + lapWidth, middleAreaTop.bottom - textHeight/2 + delta,
									namePaint);
						} else {
							namePaint.setTextSize(textHeight * 1.5f);
							canvas.drawText(name.substring(0, firstLineEnd(name)),
									middleAreaTop.left+2 + timeWidth + lapWidth, middleAreaTop.bottom - textHeight/2 + delta,
									namePaint);
							canvas.drawText(name.substring(nameSplitPos),
									middleAreaTop.left+2 + timeWidth + lapWidth, middleAreaTop.bottom - 1.5f*textHeight + delta,
									namePaint);
						}
					}

					// Picks the label rows for both buttons. A mark sets 4/5, but finished,
					// running or cancelled override it. With input disabled the left button uses
					// the empty row 5 and the right one row 6.
					int deleteKey = 5;
					int ui = 0;
					int ui1 = 0;
					if (swd.isMarked()) {
						ui = 4;
						ui1 = 5;
					}
					if (swd.isFinished()) {
						ui = 3;
						ui1 = 2;
					} else if (swd.isRunning()) {
						ui = 1;
						if (swd.isLastLoop()) {
							ui1 = 1;
						} else {
							ui1 = 4;
						}
					} else if (swd.isCancelled()) {
						ui = 2;
						ui1 = 3;
					}
					if (!inputEnabled) {
						ui1 = 6;
					} else {
						deleteKey = ui;
					}

					drawButton(canvas, 1, buttonDelete, deletePaint, buttonLeftSelected, 0xAAFFFF00, 0x66A00303, DELETE_TEXTS[deleteKey], DELETE_TEXTS_SCALE[deleteKey], false);
					drawButton(canvas, 2, buttonStartStop, startStopPaint, buttonRightSelected, 0xAAFFFF00, 0x6603A003, START_STOP_TEXTS[ui1], START_STOP_TEXTS_SCALE[ui1], true);
				}
				return false;
			}

			/**
			 * The left button (i == 1) is always filled, and the right one is drawn as an outline
			 * once the entry is cancelled or finished. Text lines are a third of the button
			 * height: the first baseline sits at 2/3 of the height for one line, 2/5 for two and
			 * 1/3 for three, with each further line one third lower.
			 */
			public void drawButton(Canvas canvas, int i, RectF rect, Paint p, boolean selected, 
					int selectedColor, int nonSelectedColor, 
					int[] resource, float[] scale, boolean fillButton) {
				if (selected) {
					p.setColor(selectedColor);
				} else {
					p.setColor(nonSelectedColor);
				}
				if (i == 1) {
					
					p.setStyle(Style.FILL_AND_STROKE);
				} else {
					if (swd.isCancelled() || swd.isFinished()) {
						p.setStyle(Style.STROKE);
					} else {
						p.setStyle(Style.FILL_AND_STROKE);
					}					
				}
				RectF frame = new RectF(rect.left, rect.top+delta, rect.right, rect.bottom+delta);
				canvas.drawRoundRect(frame, 2, 2, p);
				p.setStyle(Style.FILL_AND_STROKE);

				float step = rect.height() / 3.0f;
				float y = rect.height()*2.0f/3.0f;

				if (resource.length == 2) {
					y = rect.height()*2.0f/5.0f;
				}
				if (resource.length == 3) {
					y = step;
				}

				float x = 3;
				p.setColor(0xFF444444);
				p.setTextSize(step);

				for (int j = 0; j < resource.length; j++) {
					String text = getString(resource[j]);


					if (scale[j] == -99999) {


						float[] widths = new float[text.length()];
						p.setTextScaleX(1);
						p.getTextWidths(text, widths);
						float width = 6;
						for (int i1 = 0; i1 < text.length(); i1++) {
							width += widths[i1];
						}
						// The cached scale fits the line to 95% of the button width and may
						// stretch short labels; for example, a 120 px button with text 60 px wide
						// gives 120/66 × 0.95 ≈ 1.73.
						scale[j] = rect.width() / width * 0.95f;
					}
					p.setTextScaleX(scale[j]);
					canvas.drawText(text, rect.left + x, rect.top + j * step + delta + y, p);


				}

			}

			/**
			 * Works in row coordinates by removing the scroll offset. The status square lies
			 * inside the middle area, so it is checked first and returns 3 instead of 4.
			 */
			public int buttonClicked(float x, float y) {
				if (buttonDelete.contains(x, y-delta)) {
					return 1;	
				}
				if (buttonStartStop.contains(x, y-delta)) {
					return 2;
				}
				if (statusRect.contains(x, y-delta)) {
					return 3;
				}
				if (middleAreaTop.contains(x, y-delta)) {
					return 4;
				}
				return 0;
			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer loop ends after its current sleep; the tone generator, if one was created, is
		// released.
		running = false ;
		if (mGenerator != null) {
			mGenerator.release();
		}
	}

	public ToneGenerator mGenerator;

	@Override
	public void onBackPressed() {
		// Returns `RESULT_OK` to the caller when at least one result was stored during this
		// session.
		if (resultsStored) {
			setResult(Activity.RESULT_OK);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		super.onBackPressed();
	}

	/**
	 * Sets the same result as `onBackPressed` on the first back press only, then leaves the key to
	 * the normal `onKeyDown` handling.
	 */
	public boolean onKeyDownXXX(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (resultsStored) {
				setResult(Activity.RESULT_OK);
			} else {
				setResult(Activity.RESULT_CANCELED);
			}
		}

		return super.onKeyDown(keyCode, event);

	}
	
	/**
	 * Read from the preferences in `onCreate`; when false, the right button does nothing, the left
	 * dialog offers only cancel, and both buttons lose their labels.
	 */
	private boolean inputEnabled;
	private boolean resultsStored;
	/**
	 * Records a finished entry as a result. It reuses the selected lesson when its id matches,
	 * scores the time for the athlete, appends the score data to the result string, marks a
	 * success when the points are above 0, then adds a history entry and logs the input. For
	 * example, time "12,34", cid 7, 3 points and no examiner or location give "12,34|cid=7;pts=3".
	 */
	public void storeValue(String res, StopWatchData swd) {
		Person p = getMyApplication().loadPerson(swd.athleticsId);
		Lesson l = getMyApplication().getSelectedLesson().getId() == swd.lessonId 
				? getMyApplication().getSelectedLesson() 
				: getMyApplication().loadLesson(swd.lessonId);
		int pts = swd.target.getPoints(res, p, getMyApplication().getToday(), p.isMale());
		res = res.trim();
		String values ="cid=" + swd.mCid + ";pts=" + pts 
				+ (swd.examiner != null ? ";exam=" + swd.examiner : "" )
				+ (swd.location != null ? ";loc=" + swd.location : "" );
		String textValues = res + "; " + swd.mCid + "; " + pts 
				+ (swd.examiner != null ? "; " + swd.examiner : "" )
				+ (swd.location != null ? "; " + swd.location : "" );
		// A time string that already has a "|" part gets the values joined with ";", so the result
		// keeps a single "|" separator.
		if (res.contains("|")) {
			res += ";" + values;
		} else {
			res += "|" + values;
		}
		if (pts > 0) {
			String key = "L" + l.getId();
			// The success key joins the examiner id stored for "L" + lesson id, "-1-" and the
			// person id.
			String examinerId = getMyApplication().getExaminerIds().get(key) + "-1-" + p.getId();
			getMyApplication().successMap.add(examinerId);
		}
		getMyApplication().addHistory(res, l, pts > 0, false, p);
		SportyApplication a = getMyApplication();

		getMyApplication().logExamActivity(a.selectedProgram(), "Ergebniseingabe", "" + p.getId(), p.getName(), textValues);
	}
	
	/**
	 * The last entry removed by Delete, kept for the menu undo; it is null while nothing can be
	 * restored.
	 */
	private StopWatchData lastDeletedEntry;
}
