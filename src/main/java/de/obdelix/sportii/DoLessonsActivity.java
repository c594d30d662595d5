/*
 * Runs the screen for doing a lesson: three chained spinners choose a group, subgroup and lesson
 * of the selected program, and the screen shows that lesson's target on a button, its recent
 * history and the program status. fillSpinner fills the spinners from the application's selected
 * display and ends with a broadcast, which this activity's own receiver answers by attaching
 * itself as spinner listener two seconds later; refreshView detaches the listeners and repeats
 * that cycle after each change. Tapping the target button opens a digit-wheel entry dialog, helper
 * dialogs can stack on top of it, and the parallel lists enterValue and enterInfo keep each dialog
 * paired with its DialogInfo, top last. Confirming either feeds aggregated points into the parent
 * dialog or stores a history entry and refreshes the screen.
 */
package de.obdelix.sportii;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.obdelix.sportii.lite.R;
import de.obdelix.tabcalc.TableEditActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Serves as its own click listener for the target button and as the selection listener of all
 * three spinners, so onItemSelected tells the spinners apart by comparing the adapter view it
 * receives.
 */
public class DoLessonsActivity extends MyActivity implements DialogInterface.OnDismissListener, OnClickListener, OnItemSelectedListener,
		SportyConstants {
	/**
	 * Kept in a field because the positive-button callback of the date/time dialog looks up the
	 * pickers and the value field through it after the dialog has been built.
	 */
	private Dialog dateTimeDialog;
	private TextView program;
	private TextView person;
	private Spinner groupSpinner;
	private Spinner subGroupSpinner;
	private Spinner lessonSpinner;
	/**
	 * Line heights are read once in onCreate and handed to ImageTool, so images inlined into the
	 * HTML of the target button, the history and the program text are sized to that view's text
	 * line.
	 */
	private int lineHeightOwnValue;
	private int lineHeightHistory;
	private int lineHeightProgram;
	private Button ownvalue;
	private TextView history;
	private Context cont = null;
	BroadcastReceiver br = null;
	/**
	 * False until the delayed runnable has attached the spinner listeners; refreshView resets it,
	 * and onItemSelected writes the chosen lesson back to the application only while it is true.
	 */
	private boolean initialized = false;
	/**
	 * The pending listener-attaching runnable, kept so a newer broadcast or refreshView can remove
	 * it before it runs.
	 */
	private Runnable attachListeners = null;
	/**
	 * Stack of open entry dialogs, paired index for index with enterInfo; the last element is the
	 * dialog on top, and every handler reads the top of both lists and pops both together.
	 */
	private ArrayList<Dialog> enterValue = new ArrayList<Dialog>();
	private ArrayList<DialogInfo> enterInfo = new ArrayList<DoLessonsActivity.DialogInfo>();
	/**
	 * Per digit column, the ids of the increment buttons (buttonsi), decrement buttons (buttonsd)
	 * and digit texts (textView); all loops run over columns 0 to 7, so each array needs eight
	 * entries in matching order.
	 */
	private int[] buttonsi = { R.id.empty, R.id.iv_chg, R.id.iv_del,
			R.id.button4, R.id.button5, R.id.button6, R.id.button7,
			R.id.button8 };
	private int[] buttonsd = { R.id.button1d, R.id.button2d, R.id.button3d,
			R.id.button4d, R.id.button5d, R.id.button6d, R.id.button7d,
			R.id.button8d };
	private int[] textView = { R.id.textView1, R.id.textView2, R.id.textView3,
			R.id.textView4, R.id.textView5, R.id.textView6, R.id.textView7,
			R.id.textView8 };

	/**
	 * Defaults replaced from string resources in onCreate; checkSuccess and storeHistoryPrim
	 * search the entered text for lessonMetPassed or lessonPassed, incText and decText swap
	 * lessonPassed with lessonFailed, and lessonPassedShort marks text that the lesson steps
	 * itself.
	 */
	private String lessonMetPassed = ": bestanden!";
	private String lessonPassed = "Übung bestanden!";
	private String lessonFailed = "Übung nicht bestanden!";
	private CharSequence lessonPassedShort = "bestanden!";

	@Override
	public void onBackPressed() {
		// With the showstatus preference on, the application's handler gets message 100 with arg1
		// -1 before the activity closes.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"showstatus", false)) {
			Message msg = Message.obtain(
					getMyApplication().mSportyActivityHandler, 100, -1, 0);
			getMyApplication().mSportyActivityHandler.sendMessage(msg);
		}
		super.onBackPressed();
	}

	public boolean onKeyDownXXX(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getMyApplication().setLanguage(this);

		setContentView(R.layout.do_lessons);

		setTitle(Html.fromHtml(getMyApplication().getAppTitle(
				R.string.lessons_start)));

		setMenu(0, null, R.drawable.menu_unselected, 0);
		setMenu(1, null, R.drawable.lessons, R.id.lesson_overview);
		setMenu(2, null, R.drawable.diagram, R.id.diagram);
		setMenu(3, null, R.drawable.help, R.id.help);

		this.registerForContextMenu(R.menu.lessons_menu);

		findViewById(R.id.backmain).setBackgroundDrawable(
				getMyApplication().getBackgroundDrawable());
		groupSpinner = (Spinner) findViewById(R.id.group);
		groupSpinner.setSoundEffectsEnabled(true);
		this.registerForContextMenu(groupSpinner);
		subGroupSpinner = (Spinner) findViewById(R.id.subgroup);
		subGroupSpinner.setSoundEffectsEnabled(true);
		this.registerForContextMenu(subGroupSpinner);
		lessonSpinner = (Spinner) findViewById(R.id.lesson);
		lessonSpinner.setSoundEffectsEnabled(true);
		this.registerForContextMenu(lessonSpinner);
		ownvalue = (Button) findViewById(R.id.ownvalue);
		ownvalue.setOnClickListener(this);
		// onClick also returns early when input is disabled, so both checks must stay in step.
		if (!getMyApplication().isInputEnabled()) {
			ownvalue.setEnabled(false);
		}
		lineHeightOwnValue = ownvalue.getLineHeight();

		history = (TextView) findViewById(R.id.history);
		history.setGravity(Gravity.CENTER_HORIZONTAL
				+ Gravity.CENTER_VERTICAL);
		history.setTextColor(Color.BLACK);
		lineHeightHistory = history.getLineHeight();

		program = (TextView) findViewById(R.id.program);
		lineHeightProgram = program.getLineHeight();
		program.setGravity(Gravity.CENTER_HORIZONTAL
				+ Gravity.CENTER_VERTICAL);
		program.setTextColor(Color.BLACK);
		program.setText(getProgramInfo());
		// Fallback label kept when anything inside the try throws, since every Throwable there is
		// swallowed.
		String pInfo = "no person selected";
		try {
			pInfo = getMyApplication().selectedPerson().getName() + " ("
					+ (getMyApplication().selectedPerson().isMale() ? getString(R.string.person_male_short) : getString(R.string.person_female_short)) + ","
					+ getMyApplication().selectedPerson().getAge(
							getMyApplication().selectedProgram().getAgeMode(),
							getMyApplication().getToday()) + ")";
		} catch (Throwable e) {
		}

		person = (TextView) findViewById(R.id.person);
		person.setGravity(Gravity.CENTER_HORIZONTAL
				+ Gravity.CENTER_VERTICAL);
		person.setTextColor(Color.BLACK);
		person.setText(pInfo);

		// Answers the broadcast from fillSpinner. Each receipt cancels the pending runnable and
		// posts a fresh one, so the listeners are attached 2000 ms after the last fill, and the
		// setSelection calls made while filling run while no listener is attached.
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// The receiver is this activity's own, so the listener is this activity, whatever
				// Context the platform hands in.
				cont = c;
				groupSpinner.removeCallbacks(attachListeners);
				attachListeners = new Runnable() {
					@Override
					public void run() {
						groupSpinner
								.setOnItemSelectedListener(DoLessonsActivity.this);
						subGroupSpinner
								.setOnItemSelectedListener(DoLessonsActivity.this);
						lessonSpinner
								.setOnItemSelectedListener(DoLessonsActivity.this);
						initialized = true;
					}
				};
				groupSpinner.postDelayed(attachListeners, 2000);
			}

		};

		IntentFilter packageFilter = new IntentFilter();
		// Same action string that fillSpinner broadcasts; that intent names this app's package
		// explicitly.
		packageFilter.addAction("soso.sporty.StartDoLessons");
		// From API 33 the flag-taking overload is used with RECEIVER_NOT_EXPORTED, so only
		// broadcasts from this app reach the receiver; older versions use the plain overload.
		if (Build.VERSION.SDK_INT >= 33)
			ReceiverRegistration.register(this, br, packageFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(br, packageFilter);

		fillSpinner();

		lessonPassedShort = getString(R.string.dol_lesson_short);
		lessonMetPassed = getString(R.string.dol_lesson_met_passed);
		lessonPassed = getString(R.string.dol_lesson_passed);
		lessonFailed = getString(R.string.dol_lesson_failed);

		if (!hasFeature("singlepersonmode")) {

			// Picks a uniformly random index in 0 to TIP_TEXT.length - 1 for the start tip.
			int tipNr = (int) (Math.random() * TIP_TEXT.length);
			// skip the input related tip when input is disabled
			if (TIP_TEXT[tipNr] == R.string.pro_tip_14 && !getMyApplication().isInputEnabled())
				tipNr = tipNr + 1;

			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("Sport-ii Lite/Spec " + getString(R.string.ovv_hint) + "!");
			alertbox.setMessage(Html.fromHtml(getString(TIP_TEXT[tipNr]) +
					getString(R.string.pro_tip_0)));
			alertbox.setNeutralButton(getString(R.string.dia_ok), null);
			alertbox.show();

		}
	}

	/**
	 * Saves the current lesson id as a person setting keyed per program, e.g. a program id 7 gives
	 * the key SELECTEDLESSON7, then stores that person's settings, so each program keeps its own
	 * last lesson.
	 */
	@Override
	public void onPause() {
		getMyApplication().selectedPerson().addSetting(
				"SELECTEDLESSON" + getMyApplication().selectedProgram().getId(),
				getMyApplication().selectedLesson().getId());
		getMyApplication().storeSettingsForSelectedPerson(
				getMyApplication().selectedPerson());
		super.onPause();
	}

	/**
	 * Builds the program line as HTML from the state sign followed by the full display info, with
	 * ImageTool resolving inline images at the program text's line height; any failure yields an
	 * empty text.
	 */
	private Spanned getProgramInfo() {
		try {
			SportyApplication app = getMyApplication();
			Program program = app.selectedProgram();

			Html.fromHtml(program.getName());
			String status = program.getStateSign();
			String properties = program.getCompleteDisplayInfo(0);
			ImageTool it = new ImageTool(this,
					app.getScreenSize(), lineHeightProgram);
			return Html.fromHtml(status + properties, it, null);
		} catch (Throwable t) {
			return Html.fromHtml("", null, null);
		}
	}

	/**
	 * Picks the menu level from the display mode, a three-letter string whose position n names the
	 * level shown by spinner n (G group, U subgroup, L lesson). The long-pressed spinner selects
	 * its letter and other views count as U. Example: mode GUL and a long press on the lesson
	 * spinner give L.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// When isTitleMenu reports a title menu, none of the history items below are added.
		if (isTitleMenu(menu, v, menuInfo))
			return;
		MenuInflater inflater = getMenuInflater();

		char s;

		if (v == groupSpinner) {
			s = getMyApplication().getDisplayMode().charAt(0);

		} else {
			s = 'U';
		}

		if (v == subGroupSpinner)
			s = getMyApplication().getDisplayMode().charAt(1);

		if (v == lessonSpinner)
			s = getMyApplication().getDisplayMode().charAt(2);

		// Every item is first enabled and shown, then updateMenu disables by history and input
		// state, and the switch last hides by level; this order lets later steps override earlier
		// ones.
		inflater.inflate(R.menu.context_historymenu, menu);
		menu.findItem(R.id.history_show).setEnabled(true);
		menu.findItem(R.id.history_deletelast).setEnabled(true);
		menu.findItem(R.id.history_deletesingle).setEnabled(true);
		menu.findItem(R.id.history_show_all).setEnabled(true);
		menu.findItem(R.id.history_delete_all).setEnabled(true);
		menu.findItem(R.id.history_datetimechg).setEnabled(true);

		menu.findItem(R.id.history_show).setVisible(true);
		menu.findItem(R.id.history_deletelast).setVisible(true);
		menu.findItem(R.id.history_deletesingle).setVisible(true);
		menu.findItem(R.id.history_show_all).setVisible(true);
		menu.findItem(R.id.history_delete_all).setVisible(true);
		menu.findItem(R.id.history_datetimechg).setVisible(true);

		updateMenu(menu);
		// L hides the program-wide show-all and delete-all, G keeps only those two of the history
		// items, U hides only the date/time change; any other letter leaves all items visible.
		switch (s) {
		case 'L':
			menu.findItem(R.id.history_show_all).setVisible(false);
			menu.findItem(R.id.history_delete_all).setVisible(false);
			break;
		case 'G':
			menu.findItem(R.id.history_show).setVisible(false);
			menu.findItem(R.id.history_deletelast).setVisible(false);
			menu.findItem(R.id.history_deletesingle).setVisible(false);
			menu.findItem(R.id.history_datetimechg).setVisible(false);
			break;
		case 'U':
			menu.findItem(R.id.history_datetimechg).setVisible(false);
			break;
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Routes context items through onOptionsItemSelected so they reach the same handling as
		// options-menu items.
		return onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}

	/**
	 * Rebuilds all three spinners from the selected display: that display is the lesson level, its
	 * parent the subgroup level and its grandparent the group level. At each level the entry whose
	 * display name matches is selected, index 0 when none matches, and the next level lists the
	 * children of the chosen entry. Afterwards the selection is mapped to a lesson whose target
	 * and history are shown, and the closing broadcast starts the delayed listener attachment; an
	 * exception is logged and shown as a toast instead.
	 */
	private void fillSpinner() {
		try {
			SportyDisplay sd = getMyApplication().getSelectedSportyDisplay();
			boolean showStatus = PreferenceManager.getDefaultSharedPreferences(
					this).getBoolean("showstatus", false);
			MyLessonAdapter<String> uuAdapter = null;

			ArrayList<SportyDisplay> dl = getMyApplication().selectedProgram()
					.getDisplayList();

			uuAdapter = new MyLessonAdapter<String>(this,
					R.layout.dolessonspinner, R.id.spinnertext, showStatus,
					getMyApplication().selectedProgram().getProperty()
							.getIntProperty("hasPoints", 0) == 1 ? true : false);
			uuAdapter
					.setDropDownViewResource(R.layout.dolessonspinnerrow);
			int groupSelect = 0;
			String sdGroup = sd.getParent().getParent().getDisplayName();

			for (int i = 0; i < dl.size(); i++) {
				String displayName = dl.get(i).getDisplayName();
				// No break: with duplicate names the last matching index wins.
				if (displayName.equals(sdGroup))
					groupSelect = i;
				uuAdapter.add(displayName);
			}

			if (uuAdapter.getClass() == MyLessonAdapter.class) {
				@SuppressWarnings({ "unchecked", "unused" })
				MyLessonAdapter<String> myLessonAdapter = uuAdapter;
				// Besides the names, the adapter gets the display objects themselves, index
				// aligned with the added names.
				uuAdapter.setItems(dl);
			}

			groupSpinner.setAdapter(uuAdapter);
			groupSpinner.setSelection(groupSelect);

			int subGroupSelect = 0;
			// Children of the selected group; with no name match this is the first group's list.
			ArrayList<SportyDisplay> dl1 = dl.get(groupSelect).getDisplayList();
			uuAdapter = new MyLessonAdapter<String>(this,
					R.layout.dolessonspinner, R.id.spinnertext, showStatus,
					getMyApplication().selectedProgram().getProperty()
							.getIntProperty("hasPoints", 0) == 1 ? true : false);
			uuAdapter
					.setDropDownViewResource(R.layout.dolessonspinnerrow);
			for (int i = 0; i < dl1.size(); i++) {
				String displayName = dl1.get(i).getDisplayName();
				if (displayName.equals(sd.getParent().getDisplayName()))
					subGroupSelect = i;
				uuAdapter.add(displayName);
			}

			if (uuAdapter.getClass() == MyLessonAdapter.class) {
				@SuppressWarnings({ "unchecked", "unused" })
				MyLessonAdapter<String> myLessonAdapter = uuAdapter;
				uuAdapter.setItems(dl1);
			}

			subGroupSpinner.setAdapter(uuAdapter);
			subGroupSpinner.setSelection(subGroupSelect);

			int lessonSelect = 0;
			dl = dl1.get(subGroupSelect).getDisplayList();
			uuAdapter = new MyLessonAdapter<String>(this,
					R.layout.dolessonspinner, R.id.spinnertext, showStatus,
					getMyApplication().selectedProgram().getProperty()
							.getIntProperty("hasPoints", 0) == 1 ? true : false);
			uuAdapter
					.setDropDownViewResource(R.layout.dolessonspinnerrow);
			for (int i = 0; i < dl.size(); i++) {
				String displayName = dl.get(i).getDisplayName();
				if (displayName.equals(sd.getDisplayName()))
					lessonSelect = i;
				uuAdapter.add(displayName);
			}

			if (uuAdapter.getClass() == MyLessonAdapter.class) {
				@SuppressWarnings({ "unchecked", "unused" })
				MyLessonAdapter<String> myLessonAdapter = uuAdapter;
				uuAdapter.setItems(dl);
			}

			lessonSpinner.setAdapter(uuAdapter);
			lessonSpinner.setSelection(lessonSelect);

			// src is in spinner order, while the program tree is group > subgroup > lesson.
			// indexOf maps each level to the spinner that shows it. Example: mode "ULG" gives
			// treeNames[0] = src[2], so the group name is read from the lesson spinner.
			String treeNames[] = new String[3];
			String src[] = { (String) groupSpinner.getSelectedItem(),
					(String) subGroupSpinner.getSelectedItem(),
					(String) lessonSpinner.getSelectedItem() };
			treeNames[0] = src[getMyApplication().getDisplayMode().indexOf('G')];
			treeNames[1] = src[getMyApplication().getDisplayMode().indexOf('U')];
			treeNames[2] = src[getMyApplication().getDisplayMode().indexOf('L')];
			// Program children are keyed by group name and the group's children by subgroup name;
			// the lesson is found by comparing getLesson() with the lesson name.
			SportyElement g = getMyApplication().selectedProgram().getChildren()
					.get(treeNames[0]);
			Lesson compareLesson = null;
			Iterator<SportyElement> lit = g.getChildren().get(treeNames[1])
					.getChildrenList().iterator();
			// The loop runs to the end, so with several equal names the last lesson wins.
			while (lit.hasNext()) {
				Lesson x = (Lesson) lit.next();
				if (x.getLesson().equals(treeNames[2])) {
					// no multiple lessons support!
					compareLesson = x;
				}
			}

			// If no lesson matched, compareLesson is null here and the exception ends up in the
			// catch below as a toast.
			String buttonText = compareLesson.getTargetTypeDescription(true)
					+ " "
					+ compareLesson.getTargetValue(true,
							SportyApplication.globalProperty,
							getMyApplication().selectedPerson());

			// The text passes through ImageTool.insertImageTag before HTML parsing, and ImageTool
			// serves the images at the button's line height.
			ownvalue.setText(Html.fromHtml(ImageTool.insertImageTag(buttonText),
					new ImageTool(this, getMyApplication().getScreenSize(),
							lineHeightOwnValue), null));
			boolean hasPoints = getMyApplication().selectedProgram()
					.getProperty().getIntProperty("hasPoints", 0) == 1 ? true
					: false;

			String htmlText = getMyApplication().getHistoryText(compareLesson,
					false, false, 3, false, hasPoints,
					getMyApplication().selectedProgram());
			htmlText = ImageTool.insertImageTag(htmlText);
			history.setText(Html.fromHtml(htmlText, new ImageTool(this,
					getMyApplication().getScreenSize(), lineHeightHistory),
					null));
			// Setting the package keeps the broadcast inside this app; the receiver from onCreate
			// reacts to it.
			Intent intent = new Intent();
			intent.setPackage(getApplicationContext().getPackageName());
			intent.setAction("soso.sporty.StartDoLessons");
			sendBroadcast(intent);
		} catch (Exception e) {

			Toast.makeText(
					this,
					"ERROR occurred: "
							+ getMyApplication().logException(
									"DoLessonsActivity:fillSpinner", e),
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.lessons_menu, menu);
		updateMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before every display of the options menu, so enable states follow the current
		// lesson and history.
		updateMenu(menu);
		return true;
	}

	/**
	 * Shared by the options menu and the context menu, so both menus must contain every id used
	 * here, since only the first two blocks catch a missing item.
	 */
	private void updateMenu(Menu menu) {
		// will not show the menuitem!
		try {
			if (!getMyApplication().selectedPerson().getName().equals("427dsa751"))
				menu.findItem(R.id.tableview).setVisible(false);
			else
				menu.findItem(R.id.tableview).setVisible(false);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// A missing diagram item makes findItem return null, and the resulting exception is
		// swallowed.
		try {
			menu.findItem(R.id.diagram).setVisible(true);
		} catch (Throwable t) {
		}

		// Lesson-level history actions need at least one entry under the selected lesson.
		if (getMyApplication().selectedLesson().getChildrenList().size() == 0) {
			menu.findItem(R.id.history_show).setEnabled(false);
			menu.findItem(R.id.history_deletelast).setEnabled(false);
			menu.findItem(R.id.history_datetimechg).setEnabled(false);
			menu.findItem(R.id.history_deletesingle).setEnabled(false);
		} else {
			menu.findItem(R.id.history_show).setEnabled(true);
			menu.findItem(R.id.history_deletelast).setEnabled(true);
			menu.findItem(R.id.history_datetimechg).setEnabled(true);
			menu.findItem(R.id.history_deletesingle).setEnabled(true);
		}

		menu.findItem(R.id.history_show_all).setEnabled(true);
		if (getMyApplication().selectedProgram().hasHistory(0L))
			menu.findItem(R.id.history_delete_all).setEnabled(true);
		else
			menu.findItem(R.id.history_delete_all).setEnabled(false);

		// Disabled input overrides the enable states set above, so this block must come after
		// them.
		if (!getMyApplication().isInputEnabled()) {
			menu.findItem(R.id.history_delete_all).setEnabled(false);
			menu.findItem(R.id.history_deletelast).setEnabled(false);
			menu.findItem(R.id.history_deletesingle).setEnabled(false);
			menu.findItem(R.id.history_datetimechg).setEnabled(false);
		}

		// The info item is shown only when the lesson has an info property, which the show_info
		// handler reads.
		if (null == getMyApplication().selectedLesson().getProperties()
				.getStringProperty("info", null)) {
			menu.findItem(R.id.show_info).setVisible(false);
		} else {
			menu.findItem(R.id.show_info).setVisible(true);
		}

	}

	/**
	 * Handles the three spinners separately. A group change rebuilds the subgroup list, a subgroup
	 * change rebuilds the lesson list, and a lesson change maps the names to a lesson through the
	 * display mode, updates the target button, history and program line, and while initialized
	 * stores the choice in the application.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position,
			long id) {
		SportyDisplay test = null;
		boolean showStatus = PreferenceManager.getDefaultSharedPreferences(
				this).getBoolean("showstatus", false);

		if (adapter == groupSpinner) {
			String gr = (String) groupSpinner.getSelectedItem();
			ArrayList<SportyDisplay> gr1 = getMyApplication()
					.selectedProgram().getDisplayObjects().get(gr).getDisplayList();
			MyLessonAdapter<String> uuAdapter = new MyLessonAdapter<String>(
					this, R.layout.dolessonspinner, R.id.spinnertext,
					showStatus, getMyApplication().selectedProgram()
							.getProperty().getIntProperty("hasPoints", 0) == 1 ? true
							: false);
			uuAdapter
					.setDropDownViewResource(R.layout.dolessonspinnerrow);
			for (int i = 0; i < gr1.size(); i++) {
				uuAdapter.add(gr1.get(i).getDisplayName());
			}

			if (uuAdapter.getClass() == MyLessonAdapter.class) {
				@SuppressWarnings({ "unchecked", "unused" })
				MyLessonAdapter<String> myLessonAdapter = uuAdapter;
				uuAdapter.setItems(gr1);
			}

			subGroupSpinner.setAdapter(uuAdapter);
		}

		if (adapter == subGroupSpinner) {
			String gr = (String) groupSpinner.getSelectedItem();
			String sgr = (String) subGroupSpinner.getSelectedItem();
			ArrayList<SportyDisplay> sgr1;
			try {

				// A group or subgroup name without a display object raises a NullPointerException,
				// turned into an empty lesson list.
				sgr1 = getMyApplication()
						.selectedProgram().getDisplayObjects().get(gr)
						.getDisplayObjects().get(sgr).getDisplayList();
			} catch (NullPointerException e) {
				sgr1 = new ArrayList<SportyDisplay>();
			}
			MyLessonAdapter<String> uuAdapter = new MyLessonAdapter<String>(
					this, R.layout.dolessonspinner, R.id.spinnertext,
					showStatus, getMyApplication().selectedProgram()
							.getProperty().getIntProperty("hasPoints", 0) == 1 ? true
							: false);
			uuAdapter
					.setDropDownViewResource(R.layout.dolessonspinnerrow);
			for (int i = 0; i < sgr1.size(); i++) {
				uuAdapter.add(sgr1.get(i).getDisplayName());
			}
			if (uuAdapter.getClass() == MyLessonAdapter.class) {
				@SuppressWarnings({ "unchecked", "unused" })
				MyLessonAdapter<String> myLessonAdapter = uuAdapter;
				uuAdapter.setItems(sgr1);
			}
			lessonSpinner.setAdapter(uuAdapter);
		}

		if (adapter == lessonSpinner) {
			String treeNames[] = new String[3];
			String gr = (String) groupSpinner.getSelectedItem();
			groupSpinner.getSelectedItemPosition();
			String sgr = (String) subGroupSpinner.getSelectedItem();
			subGroupSpinner.getSelectedItemPosition();
			// test is the display object at the chosen position, looked up by spinner names in
			// display order, whereas compareLesson below is found by names in tree order.
			test = getMyApplication()
					.selectedProgram().getDisplayObjects().get(gr)
					.getDisplayObjects().get(sgr).getDisplayList()
					.get(position);
			String src[] = { gr, sgr, (String) lessonSpinner.getSelectedItem() };
			treeNames[0] = src[getMyApplication().getDisplayMode().indexOf('G')];
			treeNames[1] = src[getMyApplication().getDisplayMode().indexOf('U')];
			treeNames[2] = src[getMyApplication().getDisplayMode().indexOf('L')];
			SportyElement g = getMyApplication().selectedProgram().getChildren()
					.get(treeNames[0]);
			Lesson compareLesson = null;
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ArrayList<Lesson> lit = (ArrayList<Lesson>) (ArrayList) g.getChildren().get(treeNames[1])
					.getChildrenList();
			for (Lesson x : lit) {
				if (x.getLesson().equals(treeNames[2])) {
					// no multiple lessons support!
					compareLesson = x;
				}
			}

			String buttonText = compareLesson.getTargetTypeDescription(true)
					+ " "
					+ compareLesson.getTargetValue(true,
							SportyApplication.globalProperty,
							getMyApplication().selectedPerson());

			ownvalue.setText(Html.fromHtml(ImageTool.insertImageTag(buttonText),
					new ImageTool(this, getMyApplication().getScreenSize(),
							lineHeightOwnValue), null));

			if (initialized) {

				getMyApplication().setSelectedLesson(compareLesson);
				getMyApplication().setSelectedSportyDisplay(test);

			}

			boolean hasPoints = getMyApplication().selectedProgram()
					.getProperty().getIntProperty("hasPoints", 0) == 1 ? true
					: false;

			String htmlText = getMyApplication().getHistoryText(compareLesson,
					false, false, 3, false, hasPoints,
					getMyApplication().selectedProgram());
			htmlText = ImageTool.insertImageTag(htmlText);
			history.setText(Html.fromHtml(htmlText, new ImageTool(this,
					getMyApplication().getScreenSize(), lineHeightHistory),
					null));

			program.setText(getProgramInfo());

		}

	}

	/**
	 * Starts a fresh entry from the selected lesson: both stacks are replaced so this dialog is
	 * the bottom one, and a DialogInfo is filled with one slot per repetition, the lesson's check
	 * type, an optional calc targetting for the helper button and the aggregation mode.
	 */
	@Override
	public void onClick(View view) {
		if (!getMyApplication().isInputEnabled())
			return;
		enterValue = new ArrayList<Dialog>();
		enterInfo = new ArrayList<DialogInfo>();
		DialogInfo info = new DialogInfo();
		// Points are computed only when the program has hasPoints=1 and the lesson's nopoints is 0
		// or unset; otherwise target stays null and the title shows no points.
		if (getMyApplication().selectedProgram().getProperty()
				.getIntProperty("hasPoints", 0) == 1
				&& getMyApplication().selectedLesson().getProperties().getIntProperty("nopoints", 0) == 0) {
			info.target = getMyApplication().getSelectedLesson().getTargetting();
		}
		info.dialogTarget = new String[getMyApplication().getSelectedLesson()
				.getRepetitions()];
		info.dialogValue = new String[getMyApplication().getSelectedLesson()
				.getRepetitions()];
		info.editMarker = new boolean[getMyApplication().getSelectedLesson()
				.getRepetitions()];
		info.properties = getMyApplication().getSelectedLesson().getProperties();
		// Each slot starts from the lesson's initial target value cut at its first space and
		// prefixed with a space, e.g. '12 x' becomes ' 12'; the leading blank gives column 0 an
		// empty digit that incText and decText can fill.
		for (int i = 0; i < info.dialogTarget.length; i++) {
			info.dialogValue[i] = getMyApplication().getSelectedLesson()
					.getInitTargetValue();
			if (info.dialogValue[i].contains(" ")) {
				info.dialogValue[i] = info.dialogValue[i].substring(0,
						info.dialogValue[i].indexOf(" "));
			}
			info.dialogValue[i] = " " + info.dialogValue[i];

			getMyApplication().getSelectedLesson()
					.getTargetValue(false, SportyApplication.globalProperty,
							getMyApplication().selectedPerson()).trim();
			// The target is trimmed and cut the same way, e.g. '15 m' gives ' 15', and that
			// leading space is the marker incDecButtonClicked checks before refreshing the target.
			String value = getMyApplication().getSelectedLesson().getTarget().trim();
			if (value.contains(" ")) {
				value = value.substring(0, value.indexOf(" "));
			}
			info.dialogTarget[i] = " " + value;
		}
		info.dialogTargetPos = 0;
		info.dialogTitle = getMyApplication().getSelectedLesson().toString();
		info.dialogCheckType = getMyApplication().getSelectedLesson()
				.getTargetType();
		String calc = getMyApplication().getSelectedLesson().getProperties()
				.getStringProperty("calc", null);
		if (null == calc) {
			info.multiDialog = false;
		} else {
			info.multiDialog = true;
			info.targetting = calc;
		}
		// Defaults to ADD; the lesson's points property switches to AVG, MIN or MAX, and any other
		// text keeps ADD.
		info.result = RESULT_ADD;
		String res = getMyApplication().getSelectedLesson().getProperties()
				.getStringProperty("points", null);
		if (null != res) {
			if ("ADD".equals(res))
				info.result = RESULT_ADD;
			if ("AVG".equals(res))
				info.result = RESULT_AVG;
			if ("MIN".equals(res))
				info.result = RESULT_MIN;
			if ("MAX".equals(res))
				info.result = RESULT_MAX;
		}
		displayEnterValueDialog(info);
	}

	/**
	 * Shows the info text of the top dialog's points targetting, or an empty box when that dialog
	 * has no target.
	 */
	private void openInfoDialog() {
		DialogInfo info = enterInfo.get(enterInfo.size() - 1);
		String targettingText = info.target != null ? ImageTool.insertImageTag(info.target
				.getInfoText(true, this, getMyApplication().selectedProgram(),
						getMyApplication().selectedPerson(), getMyApplication()
								.getToday(), getMyApplication()
								.selectedPerson().isMale())) : "";
		Spanned display = Html.fromHtml(targettingText, new ImageTool(this,
				getMyApplication().getScreenSize()), null);
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle("Infobox");
		builder.setMessage(display);
		builder.setNeutralButton(getString(R.string.dia_ok), null);
		builder.show();
	}

	/**
	 * Opens a helper dialog on top of the current one. It is reached only through the multi
	 * button, which displayEnterValueDialog wires only when multiDialog is true, so targetting is
	 * set and the named targetting is looked up in the program; when the program has none, a
	 * fallback with check 1 and one repeat is built.
	 */
	private void openMultiDialog() {
		DialogInfo info = enterInfo.get(enterInfo.size() - 1);
		DialogInfo multiInfo = new DialogInfo();
		multiInfo.result = info.result;
		if (null != info.targetting) {
			multiInfo.target = getMyApplication().selectedProgram()
					.getTargetting(info.targetting);
			if (null == multiInfo.target) {
				multiInfo.properties = new Property(
						"check=1;repeats=1;title=Zonensprung");
				multiInfo.dialogCheckType = multiInfo.properties.getIntProperty("check", 1);
				multiInfo.target = new Targetting("0,00", multiInfo.properties,
						multiInfo.dialogCheckType, getMyApplication()
								.selectedProgram().getProperty(),
						getMyApplication().selectedProgram());
			} else {
				multiInfo.properties = multiInfo.target.getProperties();
				multiInfo.dialogCheckType = multiInfo.target.getTargetType();
			}
		}
		// The repeats property sizes the three per-repetition arrays, one slot when unset.
		multiInfo.dialogTarget = new String[multiInfo.properties.getIntProperty("repeats", 1)];
		multiInfo.dialogValue = new String[multiInfo.properties.getIntProperty("repeats", 1)];
		multiInfo.editMarker = new boolean[multiInfo.properties.getIntProperty("repeats", 1)];
		
		// Every slot starts from the target's text cut at its first space and prefixed with a
		// space, and the target slot equals that start value.
		String init = multiInfo.target.toString();
		for (int i = 0; i < multiInfo.dialogTarget.length; i++) {
			multiInfo.dialogValue[i] = init;
			if (multiInfo.dialogValue[i].contains(" ")) {
				multiInfo.dialogValue[i] = multiInfo.dialogValue[i].substring(0,
						multiInfo.dialogValue[i].indexOf(" "));
			}
			multiInfo.dialogValue[i] = " " + multiInfo.dialogValue[i];

			multiInfo.dialogTarget[i] = multiInfo.dialogValue[i];
		}
		multiInfo.dialogTargetPos = 0;
		// The title is translated through the program, and a unit property is appended in
		// brackets, e.g. ' [cm]'.
		multiInfo.dialogTitle = getMyApplication().selectedProgram().getTranslation(multiInfo.properties.getStringProperty("title",
				"Eingabehilfe"));
		String unit = multiInfo.properties.getStringProperty("unit",
				null);
		if (null != unit) {
			multiInfo.dialogTitle = multiInfo.dialogTitle + " [" + unit + "]";
		}
		// A calc on this targetting gives the helper its own multi button, so helper dialogs can
		// stack further.
		String calc = multiInfo.properties.getStringProperty("calc", null);
		if (null == calc) {
			multiInfo.multiDialog = false;
		} else {
			multiInfo.multiDialog = true;
			multiInfo.targetting = calc;
		}
		displayEnterValueDialog(multiInfo);
	}

	/**
	 * Builds and shows one entry dialog and pushes it with its info onto the stacks. The dialog is
	 * not cancelable, so only its buttons close it: OK stores or feeds back, training stores as
	 * training and appears only on the bottom dialog when the usetrainingmode preference is on,
	 * and cancel drops the entry; each pops both stacks afterwards.
	 */
	@SuppressLint("InflateParams")
	private void displayEnterValueDialog(final DialogInfo info) {
		LayoutInflater factory = LayoutInflater.from(this);
		View textEntryView = factory.inflate(R.layout.entervaluemulti, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence bildTitle;
		if (info.target != null || info.dialogTarget.length > 1) {
			bildTitle = bildTitle(info);
			builder.setTitle(bildTitle);
		}
		String temp = ImageTool.insertImageTag(info.dialogTitle);
		Spanned display = Html.fromHtml(temp, new ImageTool(this,
				getMyApplication().getScreenSize()), null);
		builder.setMessage(display);
		builder.setView(textEntryView);
		builder.setCancelable(false);
		builder.setPositiveButton(
				getString(R.string.dia_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// storeHistory works on the top of the stacks, so the pop must follow it.
						storeHistory(true, false);
						enterValue.remove(enterValue.size() - 1);
						enterInfo.remove(enterInfo.size() - 1);
					}
				});
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"usetrainingmode", false)) {
			// enterValue is still empty for the bottom dialog because the push happens after the
			// builder is set up.
			if (enterValue.size() == 0)
				builder.setNegativeButton(getString(R.string.dia_training),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								storeHistory(true, true);
								enterValue.remove(enterValue.size() - 1);
								enterInfo.remove(enterInfo.size() - 1);
							}
						});
		}
		builder.setNeutralButton(getString(R.string.dia_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						enterValue.remove(enterValue.size() - 1);
						enterInfo.remove(enterInfo.size() - 1);
					}
				});
		Dialog localEnter = builder.create();
		// Pushed before show so every handler that reads the top of the stacks already sees this
		// dialog.
		enterValue.add(localEnter);
		enterInfo.add(info);
		localEnter.show();
		if (info.target != null || info.dialogTarget.length > 1) {
			localEnter.setTitle(bildTitle(info));
		}

		// Only the bottom dialog gets property input fields from the lesson's props property;
		// their listener calls incDecButtonClicked with a null view, which recomputes the target.
		// The starting field values are then read into dialogProps because the points in the title
		// depend on them.
		if (enterValue.size() == 1) {
			View.OnClickListener ocl = new View.OnClickListener() {
				public void onClick(View view) {
					incDecButtonClicked((Button) null, true);
				}
			};
			SportyApplication.addPropertyFields(localEnter,
					getMyApplication().selectedProgram(),
					SportyApplication.globalProperty, getMyApplication()
							.getSelectedLesson().getProperties()
							.getStringProperty("props", null), ocl, false);
			Property pp = new Property("");
			SportyApplication.handlePropertyFields(
					enterValue.get(enterValue.size() - 1),
					getMyApplication().selectedProgram(), pp, false, false);
			info.dialogProps = pp.getProperty();
			if (info.target != null || info.dialogTarget.length > 1) {
				localEnter.setTitle(bildTitle(info));
			}
		}

		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				incDecButtonClicked(view, true);
			}
		};

		View.OnClickListener onClickListenerMinus = new View.OnClickListener() {
			public void onClick(View view) {
				incDecButtonClicked(view, false);
			}
		};

		for (int i = 0; i <= 7; i++) {
			Button button = (Button) localEnter.findViewById(buttonsi[i]);
			button.setOnClickListener(onClickListener);
			button = (Button) localEnter.findViewById(buttonsd[i]);
			button.setOnClickListener(onClickListenerMinus);
			((TextView) localEnter.findViewById(textView[i]))
					.setTextColor(Color.GREEN);
		}

		// With several repetitions button0 and button9 step dialogTargetPos backward and forward
		// with wrap-around, e.g. with three slots 0 goes back to 2 and 2 forward to 0. Both read
		// the top of the stacks and refresh the fields, props, colour and title.
		if (info.dialogValue.length > 1) {
			View up = localEnter.findViewById(R.id.button0);
			up.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Dialog dialog = enterValue.get(enterValue.size() - 1);
					DialogInfo info = enterInfo.get(enterInfo.size() - 1);
					info.dialogTargetPos--;
					if (info.dialogTargetPos == -1)
						info.dialogTargetPos = info.dialogTarget.length - 1;
					View down = dialog.findViewById(R.id.button9);
					down.setEnabled(true);
					displayFields(dialog, info, info.dialogTargetPos);
					Property pp = new Property("");
					SportyApplication.handlePropertyFields(
							enterValue.get(enterValue.size() - 1),
							getMyApplication().selectedProgram(), pp, false,
							false);
					info.dialogProps = pp.getProperty();
					updateSuccessColor(dialog, info);
					((AlertDialog) dialog).setTitle(bildTitle(info));
				}
			});

			View down = localEnter.findViewById(R.id.button9);
			down.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Dialog dialog = enterValue.get(enterValue.size() - 1);
					DialogInfo info = enterInfo.get(enterInfo.size() - 1);
					info.dialogTargetPos++;
					if (info.dialogTargetPos == info.dialogTarget.length)
						info.dialogTargetPos = 0;
					View up = dialog.findViewById(R.id.button0);
					up.setEnabled(true);
					displayFields(dialog, info, info.dialogTargetPos);
					Property pp = new Property("");
					SportyApplication.handlePropertyFields(
							enterValue.get(enterValue.size() - 1),
							getMyApplication().selectedProgram(), pp, false,
							false);
					info.dialogProps = pp.getProperty();
					updateSuccessColor(dialog, info);
					((AlertDialog) dialog).setTitle(bildTitle(info));
				}
			});
		} else {
			View button = localEnter.findViewById(R.id.button0);
			button.setVisibility(View.GONE);
			button = localEnter.findViewById(R.id.button9);
			button.setVisibility(View.GONE);

		}

		if (info.multiDialog) {
			localEnter.findViewById(R.id.button_multi).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							openMultiDialog();
						}
					});
		} else {
			Button button = (Button) localEnter.findViewById(R.id.button_multi);
			button.setVisibility(View.GONE);
		}
		
		// The info button is shown only with a points targetting, whose text openInfoDialog
		// displays.
		if (info.target != null) {
			Button button = (Button) localEnter.findViewById(R.id.button9d);
			button.setVisibility(View.VISIBLE);
			((Button) localEnter.findViewById(R.id.button9d))
					.setOnClickListener(new OnClickListener() {
						
					@Override
						public void onClick(View v) {
							openInfoDialog();
						}
					});
		}

		displayFields(localEnter, info, 0);
	}

	/**
	 * Returns no title for check type 2. Otherwise lists the points of each repetition, the
	 * current one bold, italic and underlined, and stores them in info.points; without a target
	 * each entry stays 0 and no points are printed. With several repetitions a second line adds
	 * the aggregate from calcValue, also kept in info.w, e.g. points 10 and 20 under ADD give 30.
	 */
	private CharSequence bildTitle(DialogInfo info) {
		if (info.dialogCheckType == 2)
			return null;
		String temp = "<b> ";
		info.points = new int[info.editMarker.length];
		for (int i = 0; i < info.editMarker.length; i++) {
			if (i == info.dialogTargetPos) {
				temp += "<i><b><u>";
			}
			if (info.target != null) {
				// getPoints receives the slot value and the property fields joined by '|', the
				// same layout storeHistoryPrim writes.
				int p = info.points[i] = info.target.getPoints(info.dialogValue[i]
						+ "|" + info.dialogProps,
						getMyApplication().selectedPerson(), getMyApplication()
								.getToday(),
						getMyApplication().selectedPerson().isMale());
				String s  = "" + p;
				temp += s + " " + getString(R.string.points_short);
			}
			if (i == info.dialogTargetPos) {
				temp += "</u></b></i>";
			}
			temp += "&nbsp;";
		}
		temp += "</b>";
		if (info.editMarker.length > 1) {
			String add = "";
			// When pointcnt is at least 1 the label names the pointmode and count, e.g. ' MAX 2'.
			int anz = info.properties.getIntProperty("pointcnt", -1);
			String pointmode = info.properties
					.getStringProperty("pointmode", "");
			if (anz >= 1) {
				add = " " + pointmode + " " + anz;
			}
			info.w = calcValue(info.points, info);
			temp += "<br>" + getString(R.string.ownvalue_shortxxx) + "("
					+ RESULT_OPPS[info.result] + add + "): " + info.w + getString(R.string.points_short);
		}
		return Html.fromHtml(temp);
	}

	/**
	 * Two layouts. Check types 2 and above except 3, or a value whose first non-blank character is
	 * not a digit, show only column 0 with the lesson's first text. Otherwise each column shows
	 * one character of the value: digits, and column 0 in any case, get both buttons; '.', ',' and
	 * ':' are shown with invisible buttons so the spacing holds; other characters hide the column.
	 */
	private void displayFields(Dialog localEnter, DialogInfo info, int pos) {
		if (info.dialogCheckType > 1 && info.dialogCheckType != 3
				|| !Character.isDigit(info.dialogValue[pos].trim().charAt(0))) {
			for (int i = 0; i <= 7; i++) {
				localEnter.findViewById(buttonsd[i]).setVisibility(View.GONE);
				localEnter.findViewById(buttonsi[i]).setVisibility(View.GONE);
				localEnter.findViewById(textView[i]).setVisibility(View.GONE);
			}
			localEnter.findViewById(textView[0]).setVisibility(View.VISIBLE);
			localEnter.findViewById(buttonsd[0]).setVisibility(View.VISIBLE);
			localEnter.findViewById(buttonsi[0]).setVisibility(View.VISIBLE);
			String firstText = getMyApplication().getSelectedLesson()
					.getFirstText();
			firstText = ImageTool.insertImageTag(firstText);
			((TextView) localEnter.findViewById(textView[0])).setText(Html
					.fromHtml(firstText, new ImageTool(this,
							getMyApplication().getScreenSize(),
							((TextView) localEnter.findViewById(textView[0]))
									.getLineHeight()), null));
		} else {
			// Twelve spaces of padding keep charAt(i) valid up to column 7 for short values; e.g.
			// ' 1:30' shows a blank column 0, digit 1, separator ':', digits 3 and 0, and hides
			// columns 5 to 7.
			String data = info.dialogValue[pos] + "            ";
			for (int i = 0; i <= 7; i++) {
				if ('0' <= data.charAt(i) && data.charAt(i) <= '9' || i == 0) {
					((TextView) localEnter.findViewById(textView[i]))
							.setText(info.dialogValue[pos].substring(i, i + 1));
					localEnter.findViewById(textView[i]).setVisibility(View.VISIBLE);
					localEnter.findViewById(buttonsi[i]).setVisibility(View.VISIBLE);
					localEnter.findViewById(buttonsd[i]).setVisibility(View.VISIBLE);
				} else {
					if (".,:".indexOf(data.charAt(i)) >= 0) {
						((TextView) localEnter.findViewById(textView[i]))
								.setText(info.dialogValue[pos]
										.substring(i, i + 1));
						localEnter.findViewById(textView[i]).setVisibility(View.VISIBLE);
						localEnter.findViewById(buttonsi[i]).setVisibility(
								View.INVISIBLE);
						localEnter.findViewById(buttonsd[i]).setVisibility(
								View.INVISIBLE);
					} else {
						((TextView) localEnter.findViewById(textView[i]))
								.setText("");
						localEnter.findViewById(textView[i]).setVisibility(
								View.GONE);
						localEnter.findViewById(buttonsi[i]).setVisibility(
								View.GONE);
						localEnter.findViewById(buttonsd[i]).setVisibility(
								View.GONE);
					}
				}
			}

		}
	}

	/**
	 * Decides the colour of the current slot: type 3 always passes, type 2 passes when the text
	 * holds a passed marker, type 0 passes when the value is at most the target, type 1 when it is
	 * at least the target, and every other type fails. Values are compared through
	 * Targetting.calculateValue.
	 */
	private boolean checkSuccess(DialogInfo info) {
		if (info.dialogCheckType == 3) {
			return true;
		}

		String data = info.dialogValue[info.dialogTargetPos];
		if (info.dialogCheckType == 2) {
			if (data.indexOf(lessonMetPassed) >= 0
					|| data.indexOf(lessonPassed) >= 0) {
				return true;
			}
			return false;
		}
		int len = data.length();
		// Leading blanks and zeros are stripped, a zero is put back before a leading separator,
		// and the result is padded to its old length, e.g. ' 0:45' becomes ':45', then '0:45',
		// then ' 0:45'.
		while (data.length() > 0
				&& (data.charAt(0) == ' ' || data.charAt(0) == '0')) {
			data = data.substring(1);
		}
		if (data.length() > 0 && !Character.isLetterOrDigit(data.charAt(0)))
			data = "0" + data;
		data = "                           ".substring(0, len - data.length())
				+ data;
		data.compareTo(info.dialogTarget[info.dialogTargetPos]);
		int result = Double.valueOf(Targetting.calculateValue(data.trim()))
				.compareTo(
						Double.valueOf(Targetting.calculateValue(info.dialogTarget[info.dialogTargetPos]
								.trim())));
		boolean success = false;
		if (info.dialogCheckType == 0 && result <= 0)
			success = true;
		if (info.dialogCheckType == 1 && result >= 0)
			success = true;
		return success;
	}

	/**
	 * Only a helper dialog with a points target, with a dialog beneath it, in a program with
	 * hasPoints=1 sends its points to the parent via updateDisplay; every other case stores a
	 * history entry through storeHistoryPrim.
	 */
	private void storeHistory(boolean success, boolean training) {
		Dialog dialog = enterValue.get(enterValue.size() - 1);
		DialogInfo info = enterInfo.get(enterInfo.size() - 1);
		if (info.target != null) {
			if (enterValue.size() - 2 >= 0) {
				Property props = getMyApplication().selectedProgram()
						.getProperty();
				if (props.getIntProperty("hasPoints", 0) == 1) {
					int p[] = new int[info.dialogValue.length];
					for (int i = 0; i < info.dialogValue.length; i++) {
						p[i] = info.target.getPoints(info.dialogValue[i],
								getMyApplication().selectedPerson(),
								getMyApplication().getToday(),
								getMyApplication().selectedPerson().isMale());
					}
					updateDisplay(info.dialogValue, p);
				} else {
					storeHistoryPrim(success, training, dialog, info);
				}
			} else {
				storeHistoryPrim(success, training, dialog, info);
			}
		} else {
			storeHistoryPrim(success, training, dialog, info);
		}
	}

	private void updateDisplay(String[] values, int[] p) {
		// The parent sits one below the top because the helper is popped only after storeHistory
		// returns. The aggregate uses the parent's own pointcnt, pointmode and result mode.
		Dialog dialog = enterValue.get(enterValue.size() - 2);
		DialogInfo info = enterInfo.get(enterInfo.size() - 2);

		int pos = calcValue(p, info);

		String ov = info.dialogValue[info.dialogTargetPos];

		String value = "" + pos;
		// The number is zero-padded to the width of the parent's current slot and its first zero
		// becomes a blank, e.g. 42 into ' 000' gives '0042' and then ' 042'; a longer number is
		// kept whole.
		if (value.length() < ov.length()) {
			value = "0000000000000000".substring(0, ov.length() - value.length())
					+ value;
		}
		if (value.charAt(0) == '0') {
			value = " " + value.substring(1);
		}

		info.dialogValue[info.dialogTargetPos] = value;
		displayFields(dialog, info, info.dialogTargetPos);
		Property pp = new Property("");
		SportyApplication.handlePropertyFields(
				dialog,
				getMyApplication().selectedProgram(), pp, false, false);
		info.dialogProps = pp.getProperty();
		updateSuccessColor(dialog, info);
		dialog.setTitle(bildTitle(info));
	}

	/**
	 * Aggregates points over a sorted copy, leaving p untouched. pointcnt (all values when 0 or
	 * less, or above p.length) chooses how many values count. MAX takes the highest, MIN or any
	 * other mode the lowest. AVG needs p to be non-empty.
	 */
	public int calcValue(int[] p, DialogInfo info) {
		int sorted[] = new int[p.length];
		System.arraycopy(p, 0, sorted, 0, p.length);
		// Bubble sort ascending, so the chosen window below holds the lowest or highest values.
		for (int i = 0; i < sorted.length - 1; i++) {
			for (int j = 0; j < sorted.length - 1; j++) {
				if (sorted[j] > sorted[j + 1]) {
					int z = sorted[j];
					sorted[j] = sorted[j + 1];
					sorted[j + 1] = z;
				}
			}
		}
		int anz = info.properties.getIntProperty("pointcnt", -1);
		String pointmode = info.properties.getStringProperty("pointmode", "");
		if (anz <= 0 || anz > p.length)
			anz = p.length;
		int s = 0, vz = 0;
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		// Example: p {30, 10, 20}, pointcnt 2 and pointmode MAX sort to {10, 20, 30} and use 20
		// and 30, giving ADD 50, AVG 25, MIN 20, MAX 30; with pointmode MIN it uses 10 and 20.
		if (pointmode.equalsIgnoreCase("MIN"))
			s = 0;
		if (pointmode.equalsIgnoreCase("MAX"))
			s = p.length - anz;
		for (int i = s; i < s + anz; i++) {
			int next = sorted[i];
			// MIN and MAX keep a running extreme and copy it into vz at each step; with no values
			// vz stays 0.
			switch (info.result) {
			case RESULT_ADD:
			case RESULT_AVG:
				vz += next;
				break;
			case RESULT_MIN:
				if (next < min)
					min = next;
				vz = min;
				break;
			case RESULT_MAX:
				if (next > max)
					max = next;
				vz = max;
				break;
			}
		}
		if (info.result == RESULT_AVG)
			vz = vz / anz;
		return vz;
	}

	/**
	 * Builds the history text from what the eight columns show. Check type 2 records the bracketed
	 * part of the lesson's text plus ok, or 'nicht ok'; numeric types get their success from
	 * comparing with the target and are stored without leading zeros. The property field values
	 * follow after '|', then the history view and the spinners are refreshed.
	 */
	private void storeHistoryPrim(boolean success, boolean training,
			Dialog dialog, DialogInfo info) {
		String s = "";
		for (int i = 0; i <= 7; i++) {
			s += ((TextView) dialog.findViewById(textView[i])).getText()
					.toString();
		}
		if (info.dialogCheckType == 2) {
			if (s.indexOf(lessonMetPassed) >= 0
					|| s.indexOf(lessonPassed) >= 0) {
				success = true;
				// The lesson turns the marker text into its full text; only the first bracketed
				// part is kept, e.g. '[A] ...' gives '[A] ok'.
				s = getMyApplication().getSelectedLesson().getText(s);
				if (s.contains("[")) {
					s = s.substring(s.indexOf("["), s.indexOf("]") + 1) + " ";
				} else {
					s = "";
				}
				s += "ok";
			} else {
				success = false;
				s = "nicht ok";
			}
			s = s.trim();
		} else {
			s.compareTo(info.dialogTarget[info.dialogTargetPos]);
			int result = Double
					.valueOf(Targetting.calculateValue(s.trim()))
					.compareTo(
							Double.valueOf(Targetting.calculateValue(info.dialogTarget[info.dialogTargetPos]
									.trim())));
			// The success argument is overwritten for types 0, 1 and 3 and kept for any other
			// type.
			success = info.dialogCheckType == 0 ? result <= 0 : success;
			if (info.dialogCheckType == 1)
				success = result >= 0;
			if (info.dialogCheckType == 3)
				success = true;
			s = s.trim();
			// Leading zeros go, a zero returns before a leading separator, and an empty result
			// becomes 0, e.g. ' 0:45' ends as '0:45' and ' 007' as '7'.
			while (s.length() > 0 && s.charAt(0) == '0') {
				s = s.substring(1);
			}
			if (s.length() > 0) {
				if (!Character.isDigit(s.charAt(0))) {
					s = "0" + s;
				}
			} else {
				s = "0";
			}
		}
		Property pp = new Property("");
		// Reads the property fields of the top dialog, which is still on the stack because the OK
		// handler pops it only afterwards.
		SportyApplication.handlePropertyFields(
				enterValue.get(enterValue.size() - 1),
				getMyApplication().selectedProgram(), pp, false, false);
		String props = pp.getProperty();
		s += "|" + props;
		getMyApplication().addHistory(s, getMyApplication().getSelectedLesson(),
				success, training, getMyApplication().selectedPerson());
		s = getMyApplication().getHistoryText(
				getMyApplication().getSelectedLesson(), false, false, 3,
				false,
				getMyApplication().selectedProgram().getProperty()
						.getIntProperty("hasPoints", 0) == 1 ? true : false,
				getMyApplication().selectedProgram());
		s = ImageTool.insertImageTag(s);
		history.setText(Html.fromHtml(s, new ImageTool(this,
				getMyApplication().getScreenSize(), lineHeightHistory), null));
		refreshView();
	}

	/**
	 * Detaches the spinner listeners and cancels any pending attach before refilling, so the
	 * setSelection calls in fillSpinner trigger no selection handling; the broadcast at the end of
	 * fillSpinner attaches them again after the delay.
	 */
	private void refreshView() {
		initialized = false;
		groupSpinner.removeCallbacks(attachListeners);
		groupSpinner.setOnItemSelectedListener(null);
		subGroupSpinner.setOnItemSelectedListener(null);
		lessonSpinner.setOnItemSelectedListener(null);

		program.setText(getProgramInfo());
		fillSpinner();
	}

	/**
	 * Steps one column up. Digits count 0 to 9; 9 wraps to a blank in column 0 and to 0 elsewhere,
	 * and 5 wraps to 0 right after a ':', so that column runs 0 to 5. A blank becomes 1, passed
	 * and failed texts swap, text holding lessonPassedShort is stepped by the lesson, and anything
	 * else becomes 0.
	 */
	private String incText(String text, int pos) {
		Dialog dialog = enterValue.get(enterValue.size() - 1);
		if (text.contains(lessonPassedShort)) {
			return getMyApplication().getSelectedLesson().incText(text);
		} else if (lessonPassed.equals(text)) {
			return lessonFailed;
		} else if (lessonFailed.equals(text)) {
			return lessonPassed;
		} else if (" ".equals(text)) {
			return "1";
		} else if ("0".equals(text)) {
			return "1";
		} else if ("1".equals(text)) {
			return "2";
		} else if ("2".equals(text)) {
			return "3";
		} else if ("3".equals(text)) {
			return "4";
		} else if ("4".equals(text)) {
			return "5";
		} else if ("5".equals(text)) {
			if (pos > 0
					&& ((TextView) dialog.findViewById(textView[pos - 1]))
							.getText().toString().equals(":"))
				return "0";
			return "6";
		} else if ("6".equals(text)) {
			return "7";
		} else if ("7".equals(text)) {
			return "8";
		} else if ("8".equals(text)) {
			return "9";
		} else if ("9".equals(text) && pos == 0) {
			return " ";
		} else
			return "0";
	}

	/**
	 * Steps one column down as the mirror of incText: a blank becomes 9, 0 becomes a blank in
	 * column 0, 5 after a ':' and 9 elsewhere, and 1 becomes a blank in column 0 instead of 0.
	 */
	private String decText(String text, int pos) {
		Dialog dialog = enterValue.get(enterValue.size() - 1);
		if (text.contains(lessonPassedShort)) {
			return getMyApplication().getSelectedLesson().decText(text);
		} else if (lessonPassed.equals(text)) {
			return lessonFailed;
		} else if (lessonFailed.equals(text)) {
			return lessonPassed;
		} else if (" ".equals(text)) {
			return "9";
		} else if ("0".equals(text)) {
			if (pos == 0)
				return " ";
			if (pos > 0
					&& ((TextView) dialog.findViewById(textView[pos - 1]))
							.getText().toString().equals(":"))
				return "5";
			return "9";
		} else if ("1".equals(text)) {
			if (pos == 0)
				return " ";
			else
				return "0";
		} else if ("2".equals(text)) {
			return "1";
		} else if ("3".equals(text)) {
			return "2";
		} else if ("4".equals(text)) {
			return "3";
		} else if ("5".equals(text)) {
			return "4";
		} else if ("6".equals(text)) {
			return "5";
		} else if ("7".equals(text)) {
			return "6";
		} else if ("8".equals(text)) {
			return "7";
		} else if ("9".equals(text)) {
			return "8";
		} else
			return "0";
	}

	/**
	 * Handles options and context menu ids; every id, even an unknown one, returns true.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemIdSelected(int item) {

		Intent showIntent;
		switch (item) {
		case R.id.lesson_overview:
			showIntent = new Intent(this, LessonsOverviewActivity.class);
			startActivity(showIntent);
			break;

		case R.id.diagram:
			showIntent = new Intent(this, DiagramActivity.class);
			startActivity(showIntent);
			break;

		case R.id.help:
			getMyApplication().showHtmlDialog(this, getString(R.string.help_3_text));
			break;
		case R.id.tableview:
			showIntent = new Intent(this, TableEditActivity.class);
			startActivity(showIntent);
			break;

		case R.id.history_delete_all:
			new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.gui_delete_all_resultsfor_program1)
									+ " '"
									+ getMyApplication().selectedProgram()
											.getName()
									+ "' "
									+ getString(R.string.gui_delete_all_resultsfor_program2)
									+ "?")
					.setPositiveButton(getString(R.string.dia_delete),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// This call passes null as lesson, while history_deletesingle
									// passes the selected lesson.
									getMyApplication().deleteHistory(null, 0,
											getMyApplication()
													.selectedPerson(), false);
									Toast.makeText(
											getApplicationContext(),
											getString(R.string.gui_delete_all_resultsfor_program3) + "!",
											Toast.LENGTH_SHORT).show();
									history.setText("");
									refreshView();
								}
							})
					.setNegativeButton(getString(R.string.dia_cancel), null)
					.create().show();
			break;

		case R.id.show_info:
			Spanned text = Html.fromHtml(ImageTool.insertImageTag(getMyApplication().selectedProgram().getInfo(
					getMyApplication().selectedLesson().getProperties().getStringProperty("info", null))),new ImageTool(this, getMyApplication()
					.getScreenSize()), null);

			new AlertDialog.Builder(this)
					.setTitle(
							getString(R.string.dol_info_about) +" "
									+ getMyApplication().selectedLesson().getPathName(2, false))
					.setMessage(text)
					.setPositiveButton(getString(R.string.dia_ok), null)
					.create().show();

			break;

		case R.id.history_datetimechg:

			try {
				// Edits the lesson's first child entry; with no entries get(0) throws and the
				// catch below skips the dialog without notice.
				History hist = (History) getMyApplication()
						.selectedLesson().getChildrenList().get(0);
				LayoutInflater factory = LayoutInflater.from(this);
				View view = factory.inflate(R.layout.datetimevalue, null);

				String title = hist.getPathName(3, false)
						+ hist.getResult() + "; ";

				title = title
						+ SportyApplication.dDateAndTime.format(hist
								.getDate());
				DoLessonsActivity c = this;
				dateTimeDialog = new AlertDialog.Builder(this).setView(view)
						.setTitle(title)
						.setPositiveButton(getString(R.string.dia_change), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								TimePicker time = ((TimePicker) dateTimeDialog
										.findViewById(R.id.timePicker1));
								DatePicker date = ((DatePicker) dateTimeDialog
										.findViewById(R.id.datePicker1));
								// Year minus 1900 because this Date constructor counts years from
								// 1900; DatePicker months start at 0 like Date's.
								Date dateInstance = new Date(
										date.getYear() - 1900,
										date.getMonth(),
										date.getDayOfMonth(),
										time.getCurrentHour(),
										time.getCurrentMinute());
								String value = ((EditText) dateTimeDialog
										.findViewById(R.id.ownvalue)).getText()
										.toString().trim();
								// A non-empty value field replaces the result as well as the time;
								// an empty one changes only the time.
								if (value.length() > 0) {
									hist.setRawResult(value);
									String string = hist.getPureResult();
									getMyApplication()
											.updateTimeStampValue(
													(Lesson) hist
															.getParent(),
													hist, dateInstance,
													string,
													getMyApplication()
															.selectedPerson());
								} else {
									getMyApplication()
											.updateTimeStamp(
													(Lesson) hist
															.getParent(),
													hist, dateInstance,
													getMyApplication()
															.selectedPerson());
								}

								String s = getMyApplication()
										.getHistoryText(
												getMyApplication()
														.getSelectedLesson(),
												false,
												false,
												3,
												false,
												getMyApplication()
														.selectedProgram()
														.getProperty()
														.getIntProperty(
																"hasPoints", 0) == 1 ? true
														: false,
																getMyApplication()
																.selectedProgram());
								s = ImageTool.insertImageTag(s);
								history.setText(Html.fromHtml(s, new ImageTool(c,
										getMyApplication().getScreenSize(),
										lineHeightHistory), null));
								refreshView();
							}
						})
						.setNegativeButton(getString(R.string.dia_cancel), null)
						.create();
				dateTimeDialog.show();

				// The pickers and value field are filled from the entry after show(), once the
				// dialog's views exist.
				Calendar cal = Calendar.getInstance();
				cal.setTime(hist.getDate());
				TimePicker time = ((TimePicker) dateTimeDialog
						.findViewById(R.id.timePicker1));
				time.setIs24HourView(DateFormat.is24HourFormat(this));
				time.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				time.setCurrentMinute(cal.get(Calendar.MINUTE));

					DatePicker date = ((DatePicker) dateTimeDialog
							.findViewById(R.id.datePicker1));

					date.updateDate(cal.get(Calendar.YEAR),
							cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH));
				((EditText) dateTimeDialog.findViewById(R.id.ownvalue)).setText(hist.getRawResult());
			} catch (Throwable t) {
			}
			break;

		case R.id.history_deletesingle:
			new AlertDialog.Builder(this)
					.setMessage(
							"'" + getMyApplication().getSelectedLesson() + "': "
									+ getString(R.string.dol_info4))
					.setPositiveButton(getString(R.string.dia_delete),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									getMyApplication().deleteHistory(
											getMyApplication().getSelectedLesson(),
											0, getMyApplication().selectedPerson(),
											false);
									Toast.makeText(
											getApplicationContext(),
											getString(R.string.dol_info5),
											Toast.LENGTH_SHORT).show();
									history.setText("");
									refreshView();
								}
							})
					.setNegativeButton(getString(R.string.dia_cancel), null)
					.create().show();
			break;

		case R.id.history_deletelast:
			if (getMyApplication().getSelectedLesson().getChildrenList().size() > 0) {
				DoLessonsActivity c = this;

				new AlertDialog.Builder(this)
						.setMessage(
								"'" + getMyApplication().getSelectedLesson() + "': "
										+ getString(R.string.dol_info2))
						.setPositiveButton(getString(R.string.dia_delete),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										getMyApplication()
												.deleteLastHistory(
														getMyApplication()
																.getSelectedLesson(),
														getMyApplication()
																.selectedPerson(),
														false);

										Toast.makeText(
												getApplicationContext(),
												getString(R.string.dol_info3),
												Toast.LENGTH_SHORT).show();
										String s = getMyApplication()
												.getHistoryText(
														getMyApplication()
																.getSelectedLesson(),
														false,
														false,
														3,
														false,
														getMyApplication()
																.selectedProgram()
																.getProperty()
																.getIntProperty(
																		"hasPoints",
																		0) == 1 ? true
																: false,
														getMyApplication()
																.selectedProgram());
										s = ImageTool
												.insertImageTag(s);
										history.setText(Html.fromHtml(s,
												new ImageTool(c,
														getMyApplication()
																.getScreenSize(),
														lineHeightHistory),
												null));

										refreshView();
									}
								})
						.setNegativeButton(getString(R.string.dia_cancel), null)
						.create().show();
			}
			break;

		case R.id.history_show:
			getMyApplication().yearCorrector = 0;
			showIntent = new Intent(this, ShowHistoryActivity.class);
			showIntent.putExtra("soso.sporty.ShowAll", "NO");
			startActivity(showIntent);
			break;

		case R.id.history_show_all:
			getMyApplication().yearCorrector = 0;
			showIntent = new Intent(this, ShowHistoryActivity.class);
			showIntent.putExtra("soso.sporty.ShowAll", "YES");
			startActivity(showIntent);
			break;

		}
		return true;
	}

	/**
	 * With a button view: finds the column whose increment or decrement id matches, steps its
	 * text, rebuilds the slot value from all eight columns and marks the slot edited;
	 * multi-character texts lose their image tags before stepping and are shown again through
	 * HTML. With a null view, from the property fields: rereads the fields into dialogProps and,
	 * for lessons with a target format, recomputes the current target and dialog message. Both
	 * paths end by updating title and colour.
	 */
	private void incDecButtonClicked(View view, boolean add) {
		Dialog dialog = enterValue.get(enterValue.size() - 1);
		DialogInfo info = enterInfo.get(enterInfo.size() - 1);
		String value = "";
		if (null != view) {
			for (int i = 0; i <= 7; i++) {
				int id = buttonsd[i];
				if (add) {
					id = buttonsi[i];
				}
				if (view.getId() == id) {
					String temp = ((TextView) dialog.findViewById(textView[i]))
							.getText().toString();
					if (temp.length() > 1) {
						temp = ImageTool.removeImageTag(temp);
					}
					if (add) {
						temp = incText(temp, i);
					} else {
						temp = decText(temp, i);
					}
					if (temp.length() == 1) {
						((TextView) dialog.findViewById(textView[i]))
								.setText(temp);
					} else {
						temp = ImageTool.insertImageTag(temp);
						((TextView) dialog.findViewById(textView[i]))
								.setText(Html
										.fromHtml(
												temp,
												new ImageTool(
														this,
														getMyApplication()
																.getScreenSize(),
														((TextView) dialog
																.findViewById(textView[i]))
																.getLineHeight()),
												null));
					}
					// The edited column contributes the stepped text, which for multi-character
					// values holds inserted image tags, while the others contribute their
					// displayed text.
					value += temp;
					info.editMarker[info.dialogTargetPos] = true;
				} else {
					value += ((TextView) dialog.findViewById(textView[i]))
							.getText().toString();
				}
			}

			info.dialogValue[info.dialogTargetPos] = value;
		} else {

			Property pp = new Property("");
			SportyApplication.handlePropertyFields(
					enterValue.get(enterValue.size() - 1),
					getMyApplication().selectedProgram(), pp, false, false);
			info.dialogProps = pp.getProperty();
			if (getMyApplication().selectedLesson().getTargetFormat() != null) {
				// A target starting with a space was set up by onClick; it keeps that prefix and
				// the new target is also written into the field properties used for the message.
				if (info.dialogTarget[info.dialogTargetPos].charAt(0) == ' ') {
					String txt = getMyApplication().selectedLesson()
							.getTargetValue(false, pp,
									getMyApplication().selectedPerson()).trim();
					info.dialogTarget[info.dialogTargetPos] = " " + txt;
					pp.setStringProperty("target", txt);
				} else {
					info.dialogTarget[info.dialogTargetPos] = getMyApplication()
							.selectedLesson().getTargetValue(false, pp,
									getMyApplication().selectedPerson());
				}
				((AlertDialog) dialog).setMessage(getMyApplication()
						.selectedLesson().toString(pp));
			}
		}

		((AlertDialog) dialog).setTitle(bildTitle(info));
		updateSuccessColor(dialog, info);
	}

	/**
	 * All eight columns turn green when checkSuccess passes for the current slot, red otherwise.
	 */
	private void updateSuccessColor(Dialog dialog, DialogInfo info) {
		if (checkSuccess(info)) {
			for (int i = 0; i <= 7; i++) {
				((TextView) dialog.findViewById(textView[i]))
						.setTextColor(Color.GREEN);
			}
		} else {
			for (int i = 0; i <= 7; i++) {
				((TextView) dialog.findViewById(textView[i]))
						.setTextColor(Color.RED);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	protected void showMultiDialog() {
	}

	/**
	 * State of one entry dialog; dialogTarget, dialogValue and editMarker share one length, the
	 * number of repetitions, and dialogTargetPos indexes them.
	 */
	private class DialogInfo {
		/**
		 * Source of repeats, pointcnt, pointmode and similar settings: the lesson's properties in
		 * the bottom dialog, the targetting's in a helper.
		 */
		public Property properties;
		public String targetting;
		public boolean multiDialog;
		/**
		 * 0 passes at or below the target, 1 at or above, 2 by passed marker, 3 in any case;
		 * values above 1 other than 3 also switch displayFields to text mode.
		 */
		public int dialogCheckType = 0;
		/**
		 * Points source; null means no points in the title, no info button and no feedback to a
		 * parent.
		 */
		public Targetting target;
		/**
		 * Aggregation mode, one of the RESULT constants, also indexing RESULT_OPPS for the title
		 * label.
		 */
		int result;
		int w;
		int[] points;
		String[] dialogTarget;
		/**
		 * Current text of each slot as built from the columns, including the column 0 character.
		 */
		String[] dialogValue;
		/**
		 * Set for a slot once any of its columns is stepped by a button.
		 */
		boolean[] editMarker;
		int dialogTargetPos;
		String dialogTitle;
		/**
		 * Property field values as text, appended after '|' for getPoints in bildTitle.
		 */
		public String dialogProps;
	}

}
