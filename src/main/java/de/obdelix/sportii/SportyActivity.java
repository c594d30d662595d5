/*
 * Drives the main screen of the app: onCreate sets up the menu slots, click listeners and the
 * return handler on the application, then calls reload, which refreshes persons and programs and
 * restores the earlier selection by id before showSelection redraws the program and person lines.
 * The selection itself lives in SportyApplication, so choosing, adding or importing here changes
 * it through select and load calls, then reloads lessons and redraws. Program download and results
 * import run on a background thread; they update the shared progressDialog through setMaxProgress
 * and setDialogProgress and finish on the UI thread. Buttons, context menu items and the options
 * menu all go through onOptionsItemIdSelected.
 */
package de.obdelix.sportii;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.obdelix.calendareditor.CalendarMaintain;
import de.obdelix.sportii.lite.R;
import de.obdelix.sportii.sync.BluetoothSynchActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The launcher and main screen. It shows the selected program and person, lets the user choose or add
 * them, loads programs from the program server and starts the other screens. Screens that return here
 * send message 100 (arg1 -1) to mSportyActivityHandler, which reloads the screen.
 */
public class SportyActivity extends MyActivity {

	/** Results export and import files (R_<timestamp><program>.sp-all in Sport-Ii). */
	private static final String RESULTS_EXTENSION = "sp-all";
	/**
	 * Extension of the persons export, which storeOrSend writes under the base name
	 * SportIiPersons.
	 */
	private static final String PERSONS_EXTENSION = "sp-per";
	/**
	 * Request code for LessonSelectActivity; onActivityResult reloads lessons for this code
	 * whatever the result code is.
	 */
	private static final int HIDE_LESSONS = 200;

	/**
	 * Holds the dialog of the running download or import and is null otherwise, so setMaxProgress
	 * and setDialogProgress do nothing when no job is running.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SportyApplication app = getMyApplication();
		// Runs before setContentView, so the layout is inflated after the language has been set.
		app.setLanguage(this);
		setContentView(R.layout.main);
		findViewById(R.id.backmain).setBackgroundDrawable(app.getBackgroundDrawable());

		// Four menu slots; slot 0 carries no action id (0), slots 1 to 3 map to news, settings and
		// help.
		setMenu(0, null, R.drawable.menu_unselected, 0);
		setMenu(1, null, R.drawable.news, R.id.sport_ii_news);
		setMenu(2, null, R.drawable.settings, R.id.program_settings);
		setMenu(3, null, R.drawable.help, R.id.help);
		registerForContextMenu(R.menu.athletics_menu);

		View program = findViewById(R.id.program);
		// A long press opens the program context menu built in onCreateContextMenu, while a plain
		// click opens the selection list.
		registerForContextMenu(program);
		program.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(true);
			}
		});
		View person = findViewById(R.id.person);
		registerForContextMenu(person);
		person.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(false);
			}
		});
		findViewById(R.id.startbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemIdSelected(R.id.startbutton);
			}
		});
		findViewById(R.id.examinerbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemIdSelected(R.id.examinerbutton);
			}
		});

		// Preferences, training and sync report their return here.
		app.mSportyActivityHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only what 100 with arg1 -1 reloads; the language is set again first, so the
				// texts written by showSelection use the current choice.
				if (msg.what == 100 && msg.arg1 == -1) {
					getMyApplication().setLanguage(SportyActivity.this);
					getMyApplication().updateLanguage();
					reload();
				}
			}
		};

		// persons first: the first loadPrograms writes the start-up backup, persons included
		reload();

		// The flag lives on the application object and is cleared at once, so a later onCreate in
		// the same process skips autostart and news.
		if (app.firstrun) {
			app.firstrun = false;
			// With no program the first-run hint wins over autostart; autostart "1", "2" and "3"
			// open start, examiner and stop watch, and any other value opens nothing.
			if (app.getPrograms().isEmpty()) {
				app.showDialog(this, getString(R.string.app_name), getString(R.string.spa_first_run));
			} else if ("1".equals(app.autostart)) {
				onOptionsItemIdSelected(R.id.startbutton);
			} else if ("2".equals(app.autostart)) {
				onOptionsItemIdSelected(R.id.examinerbutton);
			} else if ("3".equals(app.autostart)) {
				onOptionsItemIdSelected(R.id.stopwatch);
			}
			if (app.isOnline()) {
				// Called with false here and with true from the news menu item; a null result
				// means nothing is shown.
				String news = app.showNewInfo(this, false);
				if (news != null) {
					displayNewsDialog(news);
				}
			}
		}
	}

	/**
	 * Reloads persons and programs, keeps the selected ones (by id) and loads the lessons of the
	 * selected person.
	 */
	private void reload() {
		SportyApplication app = getMyApplication();
		// The selection is read before loading so that its ids can be searched in the fresh lists
		// afterwards.
		Program program = app.selectedProgram();
		Person person = app.selectedPerson();
		app.loadPersons();
		app.loadPrograms();
		if (program != null) {
			// A program whose id is gone keeps whatever selection loadPrograms left; only persons
			// get a fallback below.
			selectById(true, program.getId());
		}
		// Falls back to the first person when none was selected or its id no longer exists; with
		// no persons at all the selection is left untouched.
		if ((person == null || !selectById(false, person.getId())) && !app.getPersons().isEmpty()) {
			app.selectPerson(0);
		}
		// Lessons depend on the selected person, so they are loaded only after both selections are
		// final.
		app.loadLessonsForSelectedPerson();
		showSelection();
	}

	/** Selects the program (or person) with this id; false when there is none. */
	private boolean selectById(boolean program, int id) {
		SportyApplication app = getMyApplication();
		// One loop serves both lists and the flag picks which; for program ids [3, 7, 9] and id 7
		// it calls selectProgram(1) and returns true.
		int size = program ? app.getPrograms().size() : app.getPersons().size();
		for (int i = 0; i < size; i++) {
			if ((program ? app.getPrograms().get(i).getId() : app.getPersons().get(i).getId()) == id) {
				if (program) {
					app.selectProgram(i);
				} else {
					app.selectPerson(i);
				}
				return true;
			}
		}
		return false;
	}

	private void showSelection() {
		SportyApplication app = getMyApplication();
		setTitle(Html.fromHtml(app.getAppTitle(0)));
		Program program = app.selectedProgram();
		Person person = app.selectedPerson();
		((TextView) findViewById(R.id.program)).setText(getString(R.string.program_)
				+ (program == null ? getString(R.string.spa_no_data) : program.getName()));
		String pInfo = getString(R.string.spa_no_data);
		if (person != null) {
			// The age is shown only when a program is selected, because it is computed with that
			// program's age mode and the app's today.
			pInfo = person.getName() + " ("
					+ getString(person.isMale() ? R.string.person_male_short : R.string.person_female_short)
					+ (program == null ? "" : ", " + person.getAge(program.getAgeMode(), app.getToday())) + ")";
		}
		((TextView) findViewById(R.id.person)).setText(getString(R.string.person_) + pInfo);
	}

	/** Lets the user pick another program (or person) and loads the lessons for the new choice. */
	private void choose(final boolean program) {
		final SportyApplication app = getMyApplication();
		// Each index in names equals the list index, so which in onClick is the position passed to
		// selectProgram or selectPerson.
		String[] names = new String[program ? app.getPrograms().size() : app.getPersons().size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = program ? app.getPrograms().get(i).getName() : app.getPersons().get(i).getName();
		}
		new AlertDialog.Builder(this).setTitle(getString(R.string.dia_select))
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (program) {
							app.selectProgram(which);
						} else {
							app.selectPerson(which);
						}
						// Only the lessons and labels are refreshed here; persons and programs are
						// not reloaded from the database.
						app.loadLessonsForSelectedPerson();
						showSelection();
					}
				}).show();
	}

	/** Asks for name, birthday and sex and stores the person in ATHLETICS. */
	private void addPerson() {
		final View view = LayoutInflater.from(this).inflate(R.layout.userview, null);
		new AlertDialog.Builder(this).setTitle(getString(R.string.gui_add_person)).setView(view)
				.setPositiveButton(getString(R.string.dia_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = ((EditText) view.findViewById(R.id.editText1)).getText().toString().trim();
						Date birthday;
						try {
							// A date that does not parse counts as missing, just like an empty
							// name.
							birthday = SportyApplication.dDateOnly4.parse(((EditText) view.findViewById(R.id.editText2)).getText().toString().trim());
						} catch (ParseException e) {
							birthday = null;
						}
						if (name.length() == 0 || birthday == null) {
							// The AlertDialog has already closed on the positive button, so after
							// this message the user must open the dialog again.
							getMyApplication().showDialog(SportyActivity.this, getString(R.string.spa_info1));
							return;
						}
						boolean male = ((RadioButton) view.findViewById(R.id.radio0)).isChecked();
						Program program = getMyApplication().selectedProgram();
						// The new person gets the selected program's id as defaultsports (0
						// without a program), activeperson 0 and empty properties.
						getMyApplication().getDB().execSQL("INSERT INTO ATHLETICS (name, birthday, male, defaultsports, activeperson, properties) VALUES (?, date(?), ?, ?, 0, ?);",
								new Object[] { name, Person.fromDateSQL(birthday), male ? 1 : 0, program == null ? 0 : program.getId(), "" });
						// last_insert_rowid returns the id of the row just inserted, which is used
						// to select the new person after reload.
						Cursor c = getMyApplication().getDB().rawQuery("select last_insert_rowid();", new String[0]);
						c.moveToNext();
						int id = c.getInt(0);
						c.close();
						// reload has to run first so the new row is in the person list; selectById
						// then overrides the fallback that reload chose.
						reload();
						selectById(false, id);
						getMyApplication().loadLessonsForSelectedPerson();
						showSelection();
					}
				}).setNegativeButton(getString(R.string.dia_cancel), null).show();
	}

	/** Lists the programs of the server's program list that fit this version and loads the chosen one. */
	private void addProgramFromServer() {
		final SportyApplication app = getMyApplication();
		ArrayList<String> list;
		try {
			// Any failure of the request leaves an empty list, which ends in the prog_no_internet
			// message below.
			list = app.executeHttpGet("sport-ii.txt");
		} catch (Exception e) {
			list = new ArrayList<String>();
		}
		ArrayList<String> loadable = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		for (String line : list) {
			Property prop = new Property(line);
			// A line is kept only if it has "=" after its first character, a key property and
			// siimin <= sportIiVersion <= siimax (defaults 0 and 999); with version 5, siimin=3
			// and siimax=4 it is dropped.
			if (line.indexOf("=") > 0 && prop.getStringProperty("key", null) != null
					&& prop.getIntProperty("siimin", 0) <= SportyApplication.sportIiVersion
					&& SportyApplication.sportIiVersion <= prop.getIntProperty("siimax", 999)) {
				loadable.add(line);
				// The display name is the text before the first "=".
				names.add(line.substring(0, line.indexOf("=")));
			}
		}
		// The list is stored on the application, and the spinner positions match its indices,
		// which the OK handler relies on.
		app.setLoadablePrograms(loadable);
		if (loadable.isEmpty()) {
			app.showDialog(this, getString(R.string.prog_no_internet));
			return;
		}
		View view = LayoutInflater.from(this).inflate(R.layout.addprogram, null);
		final Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		new AlertDialog.Builder(this).setTitle(getString(R.string.gui_add_program)).setView(view)
				.setPositiveButton(getString(R.string.dia_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadProgram(app.getLoadablePrograms().get(spinner.getSelectedItemPosition()));
					}
				}).setNegativeButton(getString(R.string.dia_cancel), null).show();
	}

	/** Stores one line of the program list as a program and downloads its files, with a progress dialog. */
	private void loadProgram(final String line) {
		final SportyApplication app = getMyApplication();
		final String name = line.substring(0, line.indexOf("="));
		final String key = new Property(line).getStringProperty("key", null);
		// A program with the same key is already present, so nothing is inserted or downloaded.
		if (app.getProgramMap().containsKey(key)) {
			app.showDialog(this, getString(R.string.spa_info3, name));
			return;
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.spa_program_loading, name));
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// On the background thread the whole server line is stored as properties1, and the
				// new row id becomes the program id passed to readDataFile.
				app.getDB().execSQL("INSERT INTO PROGRAMS (name, properties1) VALUES (?, ?);", new Object[] { name, line });
				Cursor c = app.getDB().rawQuery("select last_insert_rowid();", new String[0]);
				c.moveToNext();
				final int id = c.getInt(0);
				c.close();
				app.doLoadInfoFiles(key);
				app.doLoadLanguage(key);
				app.doLoadReportFiles(key);
				// readDataFile receives this activity, whose setMaxProgress and setDialogProgress
				// move the progress bar.
				app.readDataFile(key + ".txt", SportyActivity.this, id);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						// Clearing the field on the UI thread makes any later progress call a
						// no-op.
						progressDialog = null;
						reload();
						selectById(true, id);
						app.loadLessonsForSelectedPerson();
						showSelection();
						Toast.makeText(SportyActivity.this, getString(R.string.spa_new_program, name), Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}

	/** Applies a newer update of the selected program from the server after asking. */
	private void updateProgram() {
		final SportyApplication app = getMyApplication();
		final Program program = app.selectedProgram();
		// A null list means there is no newer version; otherwise the same list is handed to
		// doUpdate.
		final ArrayList<String> list = app.checkForUpdates(program);
		if (list == null) {
			app.showDialog(this, getString(R.string.spa_info4, program.getName()));
			return;
		}
		new AlertDialog.Builder(this).setMessage(getString(R.string.spa_program_update_new_version, program.getName()))
				.setPositiveButton(getString(R.string.dia_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each line returned by doUpdate is appended to the result message on its
						// own line.
						ArrayList<String> info = app.doUpdate(program, list);
						reload();
						StringBuilder sb = new StringBuilder(getString(R.string.spa_info5, program.getName()));
						for (String s : info) {
							sb.append("\n").append(s);
						}
						app.showDialog(SportyActivity.this, sb.toString());
					}
				}).setNegativeButton(getString(R.string.dia_no), null).show();
	}

	/** Offers the results files (*.sp-all) of the Sport-Ii folder and imports the chosen one. */
	private void importResults() {
		final File dir = Environment.getExternalStoragePublicDirectory("Sport-Ii");
		// mkdirs creates the public Sport-Ii folder when it is missing; File.list can still return
		// null, which is treated like an empty folder.
		dir.mkdirs();
		final String[] files = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File d, String name) {
				return name.endsWith("." + RESULTS_EXTENSION);
			}
		});
		if (files == null || files.length == 0) {
			getMyApplication().showDialog(this, getString(R.string.spa_info9, dir.toString()));
			return;
		}
		Arrays.sort(files);
		new AlertDialog.Builder(this).setTitle(getString(R.string.import_files))
				.setItems(files, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						importFile(new File(dir, files[which]).getPath());
					}
				}).show();
	}

	private void importFile(final String path) {
		final SportyApplication app = getMyApplication();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.import_files));
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// importProgram runs off the UI thread and returns the report text shown after
				// reload.
				final String report = app.importProgram(path, SportyActivity.this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						progressDialog = null;
						reload();
						app.showDialog(SportyActivity.this, getString(R.string.import_files), report);
					}
				});
			}
		}).start();
	}

	private void showHelp() {
		View view = LayoutInflater.from(this).inflate(R.layout.help, null);
		((ExpandableListView) view.findViewById(R.id.list)).setAdapter(new SportyHelpExpandableListAdapter(this));
		new AlertDialog.Builder(this).setTitle(getString(R.string.help)).setView(view)
				.setNeutralButton(getString(R.string.dia_ok), null).show();
	}

	/** True when a program (and, if asked, a person) is selected; else the user is told. */
	private boolean hasSelection(boolean person) {
		// With person false only a program is required.
		if (getMyApplication().selectedProgram() == null || (person && getMyApplication().selectedPerson() == null)) {
			getMyApplication().showDialog(this, getString(R.string.spa_info10));
			return false;
		}
		return true;
	}

	public void setMaxProgress(int max) {
		if (progressDialog != null) {
			progressDialog.setMax(max);
		}
	}

	public void setDialogProgress(int progress) {
		if (progressDialog != null) {
			progressDialog.setProgress(progress);
		}
	}

	public void displayNewsDialog(String html) {
		getMyApplication().showHtmlDialog(this, getString(R.string.sporty_news), html);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.athletics_menu, menu);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (isTitleMenu(menu, v, menuInfo)) {
			return;
		}
		if (v.getId() == R.id.program) {
			getMenuInflater().inflate(R.menu.context_programmenu, menu);
		} else if (v.getId() == R.id.person) {
			getMenuInflater().inflate(R.menu.context_personmenu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items use the same id dispatch as the options menu.
		return onOptionsItemIdSelected(item.getItemId());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == HIDE_LESSONS) {
			getMyApplication().loadLessonsForSelectedPerson();
			showSelection();
		}
	}

	@Override
	public boolean onOptionsItemIdSelected(int itemId) {
		SportyApplication app = getMyApplication();
		Program program = app.selectedProgram();
		Intent intent;
		switch (itemId) {
		case R.id.startbutton:
			if (hasSelection(true)) {
				// Lessons are loaded again right before the lessons screen opens, so it sees the
				// current person.
				app.loadLessonsForSelectedPerson();
				startActivity(new Intent(this, DoLessonsActivity.class));
			}
			return true;
		case R.id.examinerbutton:
			if (hasSelection(false)) {
				startActivity(new Intent(this, ExaminerLessonsActivity.class));
			}
			return true;
		case R.id.maintain:
			if (hasSelection(false)) {
				startActivity(new Intent(this, MaintainLessonListActivity.class));
			}
			return true;
		case R.id.stopwatch:
			if (hasSelection(false)) {
				// as the examiner opens it: the program's stop watch entries, none means nothing to show
				app.stopWatch = app.loadStopWatch(program);
				if (app.stopWatch.size() == 0) {
					app.showDialog(this, getString(R.string.stopwatch_empty));
				} else {
					startActivity(new Intent(this, StopWatchActivity.class));
				}
			}
			return true;
		case R.id.lessons_hideshow:
			if (hasSelection(true)) {
				// The item selector is set before the activity starts, so LessonSelectActivity
				// opens in its "HIDDEN" mode.
				app.setItemSelector("HIDDEN");
				startActivityForResult(new Intent(this, LessonSelectActivity.class), HIDE_LESSONS);
			}
			return true;
		case R.id.synchonize:
			startActivity(new Intent(this, BluetoothSynchActivity.class));
			return true;
		case R.id.club_calendar:
			intent = new Intent(this, CalendarMaintain.class);
			intent.putExtra("de.obdelix.sportii.TOPIC", "club");
			intent.putExtra("de.obdelix.sportii.ROLE", SportyApplication.globalProperty.getStringProperty("club8.v", "guest"));
			intent.putExtra("de.obdelix.sportii.PATH", "club");
			// REF joins club0.v and club7.v with a dash; with neither set it is "9999999-99999".
			intent.putExtra("de.obdelix.sportii.REF", SportyApplication.globalProperty.getStringProperty("club0.v", "9999999")
					+ "-" + SportyApplication.globalProperty.getStringProperty("club7.v", "99999"));
			startActivity(intent);
			return true;
		case R.id.program_settings:
			startActivity(new Intent(this, SportyPreferenceActivity.class));
			return true;
		case R.id.item2:
			startActivity(new Intent(this, AboutSportyActivity.class));
			return true;
		case R.id.item3:
			if (hasSelection(false)) {
				startActivity(new Intent(this, AboutProgramActivity.class));
			}
			return true;
		case R.id.internet:
			addProgramFromServer();
			return true;
		case R.id.update_program:
			if (hasSelection(false)) {
				updateProgram();
			}
			return true;
		case R.id.item1:
			addPerson();
			return true;
		case R.id.import1:
			importResults();
			return true;
		case R.id.export:
			if (hasSelection(false)) {
				app.storeOrSend(program.getName(), RESULTS_EXTENSION, app.exportProgram(program, true), this);
			}
			return true;
		case R.id.person_export:
			app.storeOrSend("SportIiPersons", PERSONS_EXTENSION, app.exportPersons(), this);
			return true;
		case R.id.sport_ii_news:
			String news = app.showNewInfo(this, true);
			if (news != null) {
				displayNewsDialog(news);
			}
			return true;
		case R.id.tipps:
			app.showHtmlDialog(this, getString(R.string.tips),
					getString(SportyConstants.TIP_TEXT[(int) (Math.random() * SportyConstants.TIP_TEXT.length)]));
			return true;
		case R.id.datasecurity:
			app.showHtmlDialog(this, getString(R.string.app_data_security_title), getString(R.string.app_data_security_text));
			return true;
		case R.id.help:
			showHelp();
			return true;
		case R.id.item4:
			finish();
			return true;
		}
		// Ids not handled here return false to the caller.
		return false;
	}
}
