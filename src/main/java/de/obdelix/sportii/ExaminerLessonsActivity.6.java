package de.obdelix.sportii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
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

public class ExaminerLessonsActivity extends MyActivity implements
		DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener,
		SportyConstants {

	private Spinner personsSpinner, ageSpinner, successSpinner;
	private Spinner examinerSpinner, locationSpinner;

	private ArrayList<Person> displayPersonList;
	private boolean select_male = true, select_female = true;
	private boolean[] select_age_map;
	private boolean lessonMode = true;
	private boolean showNewPersons;

	private String select_mapped_lesson;

	private Dialog dateTimeDialog;
	private EnterValueDialog evd;

	private Button ownvalue;
	private TextView history;

	private int lineHeightHistory;
	private float spinnerTextHeight;

	/**
	 * Handles every options-menu id and always returns true, including for ids not listed here.
	 */
	public boolean onOptionsItemIdSelected(int id) {
		switch (id) {
		case R.id.examiner:
			startExaminerOverview();
			break;
		case R.id.export_exam:
			exportToFile19();
			break;
		case R.id.import_exam:
			importFromFileDialog();
			break;
		case R.id.share_exam:
			new LongOperationExport(this, true, "SHARE").execute(this);
			break;
		case R.id.lesson_overview:
			if (getExemSelectedPerson() != null) {
				Intent intentShowLessonsOverview = new Intent(this,
						LessonsOverviewActivity.class);
				intentShowLessonsOverview.putExtra("name", getExemSelectedPerson().getName());
				intentShowLessonsOverview.putExtra("age",
						getExemSelectedPerson().getAge(
								getMyApplication().selectedProgram()
										.getAgeMode(),
								getMyApplication().getToday()));
				intentShowLessonsOverview.putExtra("male",
						getExemSelectedPerson().isMale());
				intentShowLessonsOverview.putExtra("extern", true);
				startActivity(intentShowLessonsOverview);
			}
			break;
		case R.id.history_datetimechg: {
			// Edits the lesson's first history child. An empty children list throws here.
			final History hist = (History) getMyApplication()
					.selectedLesson().getChildrenList().get(0);
			LayoutInflater lI = LayoutInflater.from(this);
			final View tT = lI.inflate(R.layout.datetimevalue, null);
			final ExaminerLessonsActivity dla = this;
			dateTimeDialog = new AlertDialog.Builder(this)
					.setView(tT)
					.setTitle(
							hist.getPathName(3, false)
									+ hist.getResult() + "; "
									+ SportyApplication.dDateAndTime.format(hist.getDate()))
					.setPositiveButton(getString(R.string.dia_change),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									TimePicker tp = (TimePicker) dateTimeDialog
											.findViewById(R.id.timePicker1);
									DatePicker gp = (DatePicker) dateTimeDialog
											.findViewById(R.id.datePicker1);
									// This Date constructor counts years from 1900, so the picker
									// year is reduced by 1900. Months are zero-based in both
									// DatePicker and Date, so they pass through unchanged.
									Date d = new Date(gp.getYear() - 1900,
											gp.getMonth(),
											gp.getDayOfMonth(),
											tp.getCurrentHour(),
											tp.getCurrentMinute());
									EditText ov = (EditText) dateTimeDialog
											.findViewById(R.id.ownvalue);
									String rawResult = ov
											.getText()
											.toString()
											.trim();
									// An empty own-value field keeps the stored result and moves
									// only the timestamp.
									if (rawResult.length() > 0) {
										String notationResult;
										// The raw result must be set first, because getPureResult
										// reads from it.
										hist.setRawResult(rawResult);
										notationResult = hist
												.getPureResult();
										getMyApplication()
												.updateTimeStampValue(
														(Lesson) hist
																.getParent(),
														hist,
														d,
														notationResult,
														getExemSelectedPerson());
									} else {
										getMyApplication().updateTimeStamp(
												(Lesson) hist.getParent(),
												hist, d, getExemSelectedPerson());
									}
									// The parent lesson is selected again before the history text
									// is rebuilt, so the text shows the lesson that was just
									// changed.
									getMyApplication()
											.setSelectedLesson(
													(Lesson) hist.getParent());
									String txt = getMyApplication()
											.getHistoryText(
													getMyApplication()
															.selectedLesson(),
													false,
													false,
													3,
													false,
													getMyApplication()
															.selectedProgram()
															.getProperty().getIntProperty("hasPoints", 0) == 1,
													getMyApplication()
															.selectedProgram());
									String html = ImageTool
											.insertImageTag(txt);
									history.setText(Html.fromHtml(
											html,
											new ImageTool(dla,
													getMyApplication()
															.getScreenSize(),
													lineHeightHistory), null));
									refreshView();
								}
							})
					.setNegativeButton(getString(R.string.dia_cancel), null)
					.create();
			// The pickers and the value field are looked up only after show(). An AlertDialog puts
			// its content view in place when it is first shown, so findViewById finds nothing
			// before that.
			dateTimeDialog.show();
			Calendar cal = Calendar.getInstance();
			cal.setTime(hist.getDate());
			TimePicker tp = (TimePicker) dateTimeDialog
					.findViewById(R.id.timePicker1);
			tp.setIs24HourView(DateFormat.is24HourFormat(this));
			// Hour and minute come from HOUR_OF_DAY (0-23). This works whether or not the picker
			// uses 24-hour display.
			tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			tp.setCurrentMinute(cal.get(Calendar.MINUTE));
			DatePicker gp = (DatePicker) dateTimeDialog
					.findViewById(R.id.datePicker1);
			gp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
			EditText ov = (EditText) dateTimeDialog.findViewById(R.id.ownvalue);
			ov.setText(hist.getRawResult());
			break;
		}
		case R.id.history_deletelast:
			// Asks for confirmation only when the selected lesson has at least one history entry.
			if (getMyApplication().getSelectedLesson().getChildrenList()
					.size() > 0) {
				final ExaminerLessonsActivity dla = this;
				new AlertDialog.Builder(this).setMessage(
						"'" + getMyApplication().getSelectedLesson() + "': "
								+ getString(R.string.dol_info2))
						.setPositiveButton(getString(R.string.dia_delete),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										getMyApplication().deleteLastHistory(
												getMyApplication()
														.getSelectedLesson(),
												getExemSelectedPerson(), true);
										Toast.makeText(getApplicationContext(),
												getString(R.string.dol_info3), Toast.LENGTH_SHORT)
												.show();
										String txt = getMyApplication()
												.getHistoryText(
														getMyApplication()
																.getSelectedLesson(),
														false,
														false,
														3,
														false,
														getMyApplication()
																.selectedProgram().getProperty().getIntProperty("hasPoints", 0) == 1,
														getMyApplication()
																.selectedProgram());
										String html = ImageTool
												.insertImageTag(txt);
										history.setText(Html
												.fromHtml(
														html,
														new ImageTool(
																dla,
																getMyApplication()
																		.getScreenSize(),
																lineHeightHistory),
														null));
										refreshView();
									}
								})
						.setNegativeButton(getString(R.string.dia_cancel),
								null).create().show();
			}
			break;
		case R.id.history_deletesingle:
			new AlertDialog.Builder(this).setMessage(
					"'" + getMyApplication().getSelectedLesson() + "': "
							+ getString(R.string.dol_info4))
					.setPositiveButton(getString(R.string.dia_delete),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									getMyApplication().deleteHistory(
											getMyApplication().getSelectedLesson(),
											0, getExemSelectedPerson(), true);
									Toast.makeText(getApplicationContext(),
											getString(R.string.dol_info5), Toast.LENGTH_SHORT)
											.show();
									history.setText("");
									refreshView();
								}
							})
					.setNegativeButton(getString(R.string.dia_cancel), null)
					.create().show();
			break;
		case R.id.history_delete_all:
			new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.gui_delete_all_resultsfor_program1) + " '"
									+ getMyApplication().selectedProgram().getName()
									+ "' " + getString(R.string.gui_delete_all_resultsfor_program2) + "?")
					.setPositiveButton(getString(R.string.dia_delete),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Passes null where the other delete actions pass a lesson.
									// This is the "delete all results for the program" action.
									getMyApplication().deleteHistory(null, 0,
											getExemSelectedPerson(), true);
									Toast.makeText(getApplicationContext(),
											getString(R.string.gui_delete_all_resultsfor_program3) + "!", Toast.LENGTH_SHORT)
											.show();
									history.setText("");
									refreshView();

								}
							})
					.setNegativeButton(getString(R.string.dia_cancel), null)
					.create().show();
			break;
		case R.id.history_show_all:
			if (getExemSelectedPerson() != null) {
				// Both history views set the same application state before starting. They differ
				// only in the ShowAll extra, "YES" or "NO".
				getMyApplication().examLocSelectedPerson = getExemSelectedPerson();
				getMyApplication().yearCorrector = 0;
				Intent intentShowHistory = new Intent(this,
						ShowHistoryActivity.class);
				intentShowHistory.putExtra("soso.sporty.ShowAll", "YES");
				intentShowHistory.putExtra("soso.sporty.Name",
						getExemSelectedPerson().getName());
				intentShowHistory.putExtra(
						"soso.sporty.Age",
						getExemSelectedPerson().getAge(
								getMyApplication().selectedProgram()
										.getAgeMode(),
								getMyApplication().getToday()));
				intentShowHistory.putExtra("soso.sporty.Male", getExemSelectedPerson()
						.isMale());
				intentShowHistory.putExtra("importexport", false);
				startActivity(intentShowHistory);
			}
			break;
		case R.id.history_show:
			if (getExemSelectedPerson() != null) {
				getMyApplication().examLocSelectedPerson = getExemSelectedPerson();
				getMyApplication().yearCorrector = 0;
				Intent intentShowHistory2 = new Intent(this,
						ShowHistoryActivity.class);
				intentShowHistory2.putExtra("soso.sporty.ShowAll", "NO");
				intentShowHistory2.putExtra("soso.sporty.Name", getExemSelectedPerson()
						.getName());
				intentShowHistory2.putExtra(
						"soso.sporty.Age",
						getExemSelectedPerson().getAge(
								getMyApplication().selectedProgram()
										.getAgeMode(),
								getMyApplication().getToday()));
				intentShowHistory2.putExtra("soso.sporty.Male", getExemSelectedPerson()
						.isMale());
				intentShowHistory2.putExtra("importexport", false);
				startActivity(intentShowHistory2);
			}
			break;
		case R.id.show_stopwatch:
			showStopWatch(true);
			break;
		case R.id.show_info:
			String txt = getMyApplication().selectedProgram().getInfo(
							getMyApplication().selectedLesson().getProperties()
									.getStringProperty("info", null));
			String html = ImageTool.insertImageTag(txt);
			new AlertDialog.Builder(this)
					.setTitle(
							getString(R.string.dol_info_about) + " "
									+ getMyApplication().selectedLesson()
											.getPathName(2, false))
					.setMessage(
							Html.fromHtml(
									html,
									new ImageTool(this,
											getMyApplication().getScreenSize()),
									null))
					.setPositiveButton(getString(R.string.dia_ok), null).create()
					.show();
			break;
		case R.id.help:
			getMyApplication().showHtmlDialog(this,
					getString(R.string.help_12_text));
			break;
		case R.id.show_lesson_status:
			showStatusLessons();
			break;
		case R.id.tableview:
			startActivity(new Intent(this, TableEditActivity.class));
			break;
		default:
			break;
		}
		return true;
	}

	private void importFromFileDialog() {
		Program pg = getMyApplication().selectedProgram();
		// Looks up the file name under a program-specific global key "prop2.v.<program key>". If
		// that is absent, it falls back to the program's own "prop2.v" property.
		String fn = SportyApplication.globalProperty.getStringProperty("prop2.v." + pg.getProperty().getStringProperty("key", ""), pg.getProperty().getStringProperty("prop2.v", null));
		new AlertDialog.Builder(this)
		.setTitle(Html.fromHtml(getString(R.string.exam_warning)))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(Html.fromHtml(getString(R.string.exam_warn_info, fn)))
		.setPositiveButton(getString(R.string.exam_import),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// onClick already runs on the UI thread, so runOnUiThread runs the call
						// immediately.
						runOnUiThread(new Runnable() { public void run () {  importFromFile19aPrim(); }});
					}

				}).setNegativeButton(getString(R.string.exam_export),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						runOnUiThread(new Runnable() { public void run () {  exportToFile19(); }});
					}
        }).setNeutralButton(getString(R.string.dia_cancel), null).create().show();
	}

	public void onPause() {
		super.onPause();
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		updateMenu(menu);
		return true;
	}

	/**
	 * Can be called from any thread. The message is posted to the UI thread, and a null dialog is
	 * ignored.
	 */
	public void setText(final String message, final ProgressDialog pd) {
		if (pd != null)
			runOnUiThread(new Runnable() {
				public void run() {
					pd.setMessage(message);
				}
			});
	}

	/**
	 * Scores the value, then appends the scoring metadata after a '|'. For example, value "12.5"
	 * with lesson id A, 3 points and examiner XY becomes "12.5|cid=A;pts=3;exam=XY".
	 */
	public void storeValue(String value, Person person) {
		int earnedPoints = getMyApplication().selectedLesson().getTargetting()
				.getPoints(value, person, getMyApplication().getToday(), person.isMale());
		Examiner examiner = findExaminer((String) examinerSpinner
				.getSelectedItem());
		String examinerId = null;
		if (examiner != null)
			examinerId = examiner.getKuerzel();
		Location location = (Location) locationSpinner.getSelectedItem();
		String locationId = null;
		if (location != null)
			locationId = location.getName();
		// The exam and loc entries are left out entirely when no examiner or location is selected.
		String properties = "cid=" + select_mapped_lesson + ";pts="
				+ earnedPoints + (examinerId != null ? ";exam=" + examinerId : "")
				+ (locationId != null ? ";loc=" + locationId : "");

		// Same data in "; "-separated form, for the activity log only.
		String logtxt = value + "; " + select_mapped_lesson + "; " + earnedPoints
				+ (examinerId != null ? "; " + examinerId : "")
				+ (locationId != null ? "; " + locationId : "");

		// A value that already has a '|' section gets the metadata joined with ';', so there is
		// only ever one '|'.
		if (value.contains("|"))
			value += ";" + properties;
		else
			value += "|" + properties;
		Lesson lesson = getMyApplication().getSelectedLesson();
		// Any positive score counts as a success, both for the success map and for addHistory. The
		// key format "<examiner id>-1-<person id>" must match the one built in updatePersonList.
		if (earnedPoints > 0) {
			String x = getMyApplication().getExaminerIds().get("L"+lesson.getId()) + "-1-"
					+ person.getId();
			getMyApplication().successMap.add(x);
			// When the success filter is at position 2, the list is rebuilt so it reflects the
			// success just recorded.
			if (successSpinner.getSelectedItemPosition() == 2)
				updatePersonList((String) ageSpinner.getSelectedItem());
		}
		getMyApplication().addHistory(value, lesson, earnedPoints > 0, false, person);

		getMyApplication().logExamActivity(getMyApplication().selectedProgram(),
				"Ergebniseingabe", "" + person.getId(), person.getName(), logtxt);
		refreshView();
	}

	public void updateHistory(Lesson lesson) {
		String txt = getMyApplication().getHistoryText(lesson, false,
				false, 3, false,
				getMyApplication().selectedProgram().getProperty().getIntProperty("hasPoints", 0) == 1,
				getMyApplication().selectedProgram());
		String html = ImageTool.insertImageTag(txt);
		history.setText(Html.fromHtml(html, new ImageTool(this,
				getMyApplication().getScreenSize(),
				lineHeightHistory), null));
	}

	/**
	 * The argument is an age range such as "10 - 14", giving age1=10 and age2=14. Both ends are
	 * inclusive. A null range leaves the list unchanged. A string without '-' makes substring
	 * throw.
	 */
	private void updatePersonList(String list) {
		if (list == null)
			return;
		String pr = getStringPreference("gui_exam_person", "???");
		String sect = getStringPreference("gui_exam_sect", "---");
		String group = getStringPreference("gui_exam_groups", "---");
		String group2 = getStringPreference("gui_exam_groups2", "---");
		// "---" means the section or group filter is off. bRa records whether any property check
		// is needed at all.
		boolean bSec = !"---".equals(sect);
		boolean bGrp = !"---".equals(group);
		boolean bGr2 = !"---".equals(group2);
		boolean bRa = false;
		if (bSec || bGrp || bGr2)
			bRa = true;
		// Showing new persons replaces the section and group filters. Only persons whose "new"
		// property is "true" are kept.
		if (showNewPersons) {
			bSec = bGrp = bGr2 = false;
			bRa = true;
		}
		int age1 = Integer.valueOf(list.substring(0, list.indexOf("-")).trim())
				.intValue();
		int age2 = Integer.valueOf(list.substring(list.indexOf("-") + 1).trim())
				.intValue();
		boolean bb = getMyApplication().getPreferenceShowBirthday();
		TextHeightAdapter<String> a = new TextHeightAdapter<String>(this,
				R.layout.startspinnerlayout);
		a.textHeight = spinnerTextHeight;
		a.textLines = 1;
		a.setDropDownViewResource(R.layout.startspinnerlayoutrow);
		ArrayList<Person> personList;
		// Lesson mode lists displayPersonList. Otherwise the list comes from the application's
		// examiner persons.
		if (lessonMode)
			personList = displayPersonList;
		else
			personList = getMyApplication().getExaminerPerson();
		ArrayList<Person> statusList = new ArrayList<Person>();
		String succSelect = (String) successSpinner.getSelectedItem();
		// The chosen success filter is saved, so it persists across rebuilds.
		setStringPreference("gui_exam_succ", succSelect);
		// 1 keeps only successful persons and 2 only unsuccessful ones. 3 and any other selection
		// apply no success filter.
		int succ = 0;
		if (getString(R.string.exam_yes).equals(succSelect))
			succ = 1;
		else if (getString(R.string.exam_no).equals(succSelect))
			succ = 2;
		else if (getString(R.string.exam_yesno).equals(succSelect))
			succ = 3;
		String lessonId = null;
		if (getMyApplication().selectedLesson() != null)
			lessonId = getMyApplication().getExaminerIds().get("L" + getMyApplication().selectedLesson().getId()) + "-1-";
		for (Person p : personList) {
			int a0 = p.getAge(getMyApplication().selectedProgram().getAgeMode(),
					getMyApplication().getToday());
			// Ages are capped at 100 so they can index select_age_map, which therefore needs at
			// least 101 entries. Everyone older than 100 shares entry 100.
			if (a0 > 100)
				a0 = 100;
			// A person must pass both the age map and the selected range.
			if (select_age_map[a0] && age1 <= a0 && a0 <= age2) {
				boolean inTheList;
				if (p.isMale() && (select_male == true))
					inTheList = true;
				else
					inTheList = false;
				if (p.isMale() == false && (select_female == true))
					inTheList = true;
				// With both sexes deselected, nobody is filtered out by sex.
				if (select_female == false && (select_male == false))
					inTheList = true;
				if (inTheList) {
					if (lessonId != null) {
						if (succ == 1) {// Success
							String x = lessonId + p.getId();
							inTheList = getMyApplication().successMap.contains(x);
						} else if (succ == 2) {
							String x = lessonId + p.getId();
							inTheList = !getMyApplication().successMap.contains(x);
						}
						if (inTheList) {
							if (bRa) {
								Property properties = new Property(
										p.getProperties());
								// The section check assigns rather than combines. This is harmless
								// here, because inTheList is already true. The group checks below
								// are AND-ed onto it.
								if (bSec)
									inTheList = sect.equals(properties
											.getStringProperty("spr", null));
								if (bGrp)
									inTheList = inTheList
											&& group.equals(properties
													.getStringProperty("grp", null));
								if (bGr2)
									inTheList = inTheList
											&& group2.equals(properties
													.getStringProperty("grp2", null));
								if (showNewPersons)
									inTheList = "true".equals(properties
											.getStringProperty("new", null));
							}
							if (inTheList) {
								// With the birthday option on, the entry also shows the birth date
								// and capped age, for example "Name (*<date>; 12)".
								if (bb)
									a.add(p.getName()
											+ " (*"
											+ SportyApplication.dDateOnly.format(p
													.getBirthday()) + "; " + a0
											+ ")");
								else
									a.add(p.getName());
								// statusList gets exactly the persons added to the adapter, in the
								// same order.
								statusList.add(p);
							}
						}
					} else {
						if (bRa) {
							Property properties = new Property(p.getProperties());
							if (bSec)
								inTheList = sect.equals(properties
										.getStringProperty("spr", null));
							if (bGrp)
								inTheList = inTheList
										&& group.equals(properties
												.getStringProperty("grp", null));
							if (bGr2)
								inTheList = inTheList
										&& group2.equals(properties
												.getStringProperty("grp2", null));
							if (showNewPersons)
								inTheList = "true".equals(properties
										.getStringProperty("new", null));
						}
						if (inTheList) {
							if (bb)
								a.add(p.getName()
										+ " (*"
										+ SportyApplication.dDateOnly.format(p
												.getBirthday()) + "; " + a0 + ")");
							else
								a.add(p.getName());
							statusList.add(p);
						}
					}
				}
			}
		}
		personsSpinner.setAdapter(a);
		// Restores the saved person by display text. getPosition returns -1 when the text is not
		// among the entries.
		personsSpinner.setSelection(a.getPosition(pr));
		// An empty list disables value entry, both in the dialog and in the own-value field.
		if (a.isEmpty()) {
			updateEVDdisableInput();
			findViewById(R.id.ownvalue).setEnabled(false);
		} else {
			updateEVDenableInput();
			findViewById(R.id.ownvalue).setEnabled(true);
		}

		getMyApplication().setStatusPersons(statusList);
	}

	/**
	 * evd may not exist yet, so both helpers do nothing when it is null.
	 */
	private void updateEVDenableInput() {
		if (evd != null)
			evd.enableInput();
	}
	private void updateEVDdisableInput() {
		if (evd != null)
			evd.disableInput();
	}


 }
