/*
 * Lets the user edit the structure of the selected training program as an expandable list.
 * onCreate builds a working Program, wraps it in a SportyMaintain tree stored on the application,
 * and flattens that tree into the parallel names and objects lists behind the rows. Taps toggle
 * expansion. Context menu actions rename, add, move, delete or restore nodes, or edit program
 * rules, and each one ends in displayList, which flattens the tree again. Changes stay in memory
 * until back is pressed and the save choice calls doPersist on the root row. The options menu
 * imports a program from an .sp-im file or exports the tree as SQL text, and every dialog is kept
 * in alterUser, through which its handlers find their widgets.
 */
package de.obdelix.sportii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import de.obdelix.sportii.SportyMaintain.MaintainLesson;
import de.obdelix.sportii.lite.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own listener for row taps, long presses on the list and selection events of the two
 * spinners in the program settings dialog. SportyConstants supplies the RULE_, POS_RULE_ and
 * MAINTAIN_EDIT_ values used below.
 */
public class MaintainLessonListActivity extends ListActivity implements
		OnItemClickListener, OnLongClickListener, OnItemSelectedListener, SportyConstants {

	public MaintainLessonListActivity() {
		super();
	}
	/**
	 * Casts the activity's Application to SportyApplication, which holds the selected program and
	 * person, the maintained tree and the feature flags read throughout this class.
	 */
	private SportyApplication getMyApplication() {
		return (SportyApplication) super.getApplication();
	}

	/**
	 * Row labels and the tree nodes behind them, kept index-aligned: row i shows names.get(i), and
	 * every tap or context action acts on objects.get(i). objects.get(0) is treated as the root
	 * node when saving, importing and exporting.
	 */
	ArrayList<String> names;
	ArrayList<SportyMaintain> objects;
	int lessonCount = 0;
	/**
	 * Row of the last context action that looked its node up from the menu info; the expand and
	 * collapse entries reuse this value instead of reading the menu info.
	 */
	int itemPosition = 0;
	/**
	 * The dialog currently open. Click handlers, fillProperty and onItemSelected look up its
	 * widgets through this field, so each newly built dialog replaces the previous one here.
	 */
	private Dialog alterUser;
	/**
	 * Working program built in onCreate; the settings dialog, import and key handling write to it
	 * and to its Property.
	 */
	private Program prog;
	/**
	 * Node of the row whose context menu was built most recently.
	 */
	private SportyMaintain theSm;
	/**
	 * Set when the program settings dialog is saved, or to the result of an import; it makes back
	 * offer saving and is passed to doPersist.
	 */
	private boolean progChanged;
	/**
	 * False while the program settings dialog opens. The mode spinner's first selection event sets
	 * it, and only after that do level spinner changes refill the mode and number fields.
	 */
	private boolean ready = false;
	/**
	 * Property keys indexed by the position of the level spinner in the program settings dialog,
	 * so position 0 reads prr and position 2 reads sgr.
	 */
	private String[] pro = { "prr", "grr", "sgr", "ler", "hir" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMyApplication().setLanguage(this);
        setTitle(Html.fromHtml(getMyApplication().getAppTitle(0)));
        // prog is built from the selected program's id, name and property string, then filled with
        // lessons by loadLessons and registered as the maintain program before the tree is
        // generated from it.
        prog = new Program(getMyApplication().selectedProgram().getId(), getMyApplication().selectedProgram().getName(), 
        		getMyApplication().selectedProgram().getProperty().getProperty(), getMyApplication());
        getMyApplication().loadLessons(prog, getMyApplication().selectedProgram(), -1, false, 0,
				getMyApplication().selectedPerson(), null);
        getMyApplication().setMaintainProgram(prog);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean expand = prefs.getBoolean("autoexpand", false);
		// The autoexpand preference switches the second argument of generateMaintainList from 0 to
		// -999; the resulting tree is stored on the application, where displayList reads it later.
		if (expand) getMyApplication().setSportyMaintain(prog.generateMaintainList(null, -999)); else
		getMyApplication().setSportyMaintain(prog.generateMaintainList(null, 0));
		names = new ArrayList<String>();
		objects = new ArrayList<SportyMaintain>();
        // collectLessons fills both lists in the same order, which the adapter and every index
        // lookup in this class rely on.
        getMyApplication().getSportyMaintain().collectLessons(true, names, objects);  
        // The age overlap check runs after each flattening, here and in displayList, before the
        // adapter is set.
        getMyApplication().getSportyMaintain().checkOverlappingAges();
        setListAdapter(new MyMaintainAdapter<String>(this, R.layout.itemlist,
				names, objects));
		ListView lv = getListView();
		lv.setOnItemClickListener(this);
		lv.setOnLongClickListener(this);
		// Rows take no focus and nothing is checkable, so a tap reaches onItemClick and a long
		// press opens the context menu registered on the list.
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
		registerForContextMenu(lv);
		// Without the maintainprog feature the screen still opens; a long toast explains this, and
		// rename and add below apply their own limits.
		if (!getMyApplication().hasFeature("maintainprog")) Toast.makeText(MaintainLessonListActivity.this, getString(R.string.prgmt_info1), Toast.LENGTH_LONG).show();
	}


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back-Button works according to dialog
		MaintainLessonListActivity mlla = this;
		// Back is intercepted only on its first press, with input enabled, and when the maintained
		// tree or the program settings changed. Otherwise the default back handling runs.
		if      (getMyApplication().isInputEnabled() && (keyCode == KeyEvent.KEYCODE_BACK)
            && (event.getRepeatCount() == 0) && ((getMyApplication().getSportyMaintain() != null && getMyApplication().getSportyMaintain().isListModified()) || progChanged)) {
			// Save persists the whole tree and closes with RESULT_OK. Cancel only dismisses the
			// dialog and stays on this screen. Ignore drops the changes and closes with
			// RESULT_CANCELED.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.prgmt_info3))
					.setPositiveButton(getString(R.string.dia_save),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									Toast.makeText(
											mlla.getApplicationContext(),
											getString(R.string.prgmt_info2),
											Toast.LENGTH_SHORT).show();
									// objects.get(0) is the root of the tree, so doPersist on it
									// covers every row.
									SportyMaintain sm = objects.get(0);
									String key = prog.getProperty().getStringProperty("key", null);
									// A program without a key gets one before persisting: the
									// millisecond clock value, then X, then a random whole number
									// from 0 to 9999.
									if (key == null) {
								    	key = "" + new Date().getTime() + "X" + ((int) (10000 * Math.random()));
								    	prog.getProperty().setStringProperty("key", key);
									}
									// doPersist also receives progChanged, and the int it returns
									// is shown in front of the second toast's text.
									int result = sm.doPersist(getMyApplication(), progChanged);
									Toast.makeText(mlla.getApplicationContext(),
											result + " " + getString(R.string.prgmt_info4), Toast.LENGTH_SHORT).show();
									setResult(RESULT_OK);
									mlla.finish();

								}
							})
					.setNeutralButton(getString(R.string.dia_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							})
					.setNegativeButton(getString(R.string.dia_ignore),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									setResult(RESULT_CANCELED);
									mlla.finish();
								}
							}).create().show();
			return true;
        }
		// Other keys, repeated presses, disabled input or an unmodified tree fall through to the
		// default handling.
		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    // The options menu comes from R.menu.maintain; the import1 and export entries are handled
	    // in onOptionsItemSelected.
	    inflater.inflate(R.menu.maintain, menu);
		return true;
	}
	


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.import1:
			// Import looks only at files ending in .sp-im inside the public external Sport-Ii
			// directory, which is created first if absent. list returns null when the directory
			// cannot be read, and the fill loop below guards against that.
			final File path = Environment.getExternalStoragePublicDirectory("Sport-Ii");
			path.mkdirs();
			String[] files = path.list(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".sp-im");
				}
			});
			LayoutInflater factory = LayoutInflater.from(this);
			View textEntryView = factory.inflate(R.layout.spinner, null);
			// The import button reads the spinner's chosen file, loads it into prog and the root
			// node, and assigns the loader's result to progChanged, replacing any earlier value,
			// before the list is rebuilt.
			alterUser = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.prgmt_info5)).setView(
					textEntryView).setPositiveButton(getString(R.string.dia_import),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Spinner classes = (Spinner) alterUser.findViewById(R.id.spinner1);
							String fileName = (String) classes.getSelectedItem();
							progChanged = getMyApplication().loadProgramFromFile(prog, objects.get(0), path, fileName);
							displayList();
						}
					}).setNegativeButton(getString(R.string.dia_cancel), null)
			.create();
			// The dialog is shown first and its widgets are then looked up through it. The shared
			// spinner layout's text field is hidden because import only needs a file choice.
			alterUser.show();
			Spinner classes = (Spinner) alterUser.findViewById(R.id.spinner1);
			EditText cName = (EditText) alterUser
					.findViewById(R.id.editText1);
			cName.setVisibility(View.GONE);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item); 
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (int i = 0; files != null && i < files.length; i++)
				adapter.add(files[i]);
			classes.setAdapter(adapter);
			// Without maintainprog the import dialog still opens and a short toast is shown next
			// to it.
			if (!getMyApplication().hasFeature("maintainprog")) Toast.makeText(this, getString(R.string.prgmt_info6), Toast.LENGTH_SHORT).show();
			break;
		case R.id.export:
			// Export names the output after the selected program and uses the sp-im extension that
			// import filters for, with the whole tree rendered by makeText.
			String title = getMyApplication().selectedProgram().getName();
			String text = makeText();
			getMyApplication().storeOrSend(title, "sp-im", text, this);
			break;
		}
		return true;
	}


	/**
	 * Renders the tree from the root row as SQL into an in-memory writer through exportToSQL.
	 */
	private String makeText() {
		StringWriter stringWriter = new StringWriter();
		objects.get(0).exportToSQL(stringWriter);
		return stringWriter.toString();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.context_lessonmaintainlist, menu);

		// The long-pressed row's node is kept in theSm. The entries shown depend on its deleted
		// flag and on the exact class of its referenced element, compared with == so subclasses
		// never match.
		AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) menuInfo;
		theSm = objects.get(acmi.position);
		SportyElement se = theSm.getReference();
		// Undo deletion is enabled for every row, and expand and collapse are hidden only for
		// Lesson leaves.
		menu.findItem(R.id.reversedeletion).setEnabled(true);
		if (se.getClass() == Lesson.class) menu.findItem(R.id.expandcollapse).setVisible(false); else menu.findItem(R.id.expandcollapse).setVisible(true);
		// A deleted node hides the rename, add, maintain lesson, delete and text entries, so it
		// can only be expanded, collapsed or restored.
		if (theSm.isDeleted()) {
			menu.findItem(R.id.renameentry).setVisible(false);
			menu.findItem(R.id.addlesson).setVisible(false);
			menu.findItem(R.id.maintainlesson).setVisible(false);
			menu.findItem(R.id.deletelesson).setVisible(false);
			menu.findItem(R.id.deletelessons).setVisible(false);
			menu.findItem(R.id.edittexts).setVisible(false);
		} else {
			menu.findItem(R.id.renameentry).setVisible(true);
			menu.findItem(R.id.addlesson).setVisible(true);
			menu.findItem(R.id.maintainprogram).setVisible(false);
			menu.findItem(R.id.maintainlesson).setVisible(true);
			menu.findItem(R.id.deletelesson).setVisible(true);
			menu.findItem(R.id.deletelessons).setVisible(true);
			menu.findItem(R.id.edittexts).setVisible(false);
			if (se.getClass()==Program.class) {
				menu.findItem(R.id.renameentry).setVisible(false);
				menu.findItem(R.id.addlesson).setEnabled(true);
				menu.findItem(R.id.maintainprogram).setVisible(true);
				menu.findItem(R.id.maintainlesson).setVisible(false);
				menu.findItem(R.id.deletelesson).setVisible(false);
				menu.findItem(R.id.deletelessons).setEnabled(true);
				String editKey = prog.getProperty().getStringProperty("key", null);
				if (editKey != null) menu.findItem(R.id.edittexts).setVisible(true);
			}
			if (se.getClass()==Group.class) {
				menu.findItem(R.id.renameentry).setEnabled(true);
				menu.findItem(R.id.addlesson).setEnabled(true);
				menu.findItem(R.id.maintainlesson).setVisible(false);
				menu.findItem(R.id.deletelesson).setVisible(false);
				menu.findItem(R.id.deletelessons).setEnabled(true);
			}
			if (se.getClass()==SubGroup.class) {
				menu.findItem(R.id.renameentry).setEnabled(true);
				menu.findItem(R.id.addlesson).setEnabled(true);
				menu.findItem(R.id.maintainlesson).setVisible(false);
				menu.findItem(R.id.deletelesson).setVisible(false);				
				menu.findItem(R.id.deletelessons).setEnabled(true);
			}
			if (se.getClass()==Lektion.class) {
				menu.findItem(R.id.renameentry).setEnabled(true);
				menu.findItem(R.id.addlesson).setVisible(true);
				menu.findItem(R.id.maintainlesson).setVisible(false);
				menu.findItem(R.id.deletelesson).setVisible(false);				
				menu.findItem(R.id.deletelessons).setEnabled(true);
			}
			if (se.getClass()==Geschlecht.class) {
				menu.findItem(R.id.renameentry).setVisible(false);
				menu.findItem(R.id.addlesson).setVisible(true);
				menu.findItem(R.id.maintainlesson).setVisible(false);
				menu.findItem(R.id.deletelesson).setVisible(false);
				menu.findItem(R.id.deletelessons).setEnabled(true);
			}
			// Lesson rows can be maintained and deleted singly, while the other classes offer
			// deletelessons instead of deletelesson.
			if (se.getClass()==Lesson.class) {
				menu.findItem(R.id.renameentry).setVisible(false);
				menu.findItem(R.id.addlesson).setVisible(true);
				menu.findItem(R.id.maintainlesson).setEnabled(true);
				menu.findItem(R.id.deletelesson).setEnabled(true);
				menu.findItem(R.id.deletelessons).setVisible(false);
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// according to menu entry: the object is in the corresponding item in the list
		if (item.getItemId() == R.id.expand) {
			// The four expand and collapse entries act on objects.get(itemPosition) and return
			// before the menu info is read.
			objects.get(itemPosition).setExpanded(true);
			displayList();
			return true;
		}
		if (item.getItemId() == R.id.collapse) {
			objects.get(itemPosition).setExpanded(false);
			displayList();
			return true;
		}
		if (item.getItemId() == R.id.expandall) {
			objects.get(itemPosition).setAllExpanded(true);
			displayList();
			return true;
		}
		if (item.getItemId() == R.id.collapseall) {
			objects.get(itemPosition).setAllExpanded(false);
			displayList();
			return true;
		}
		if (item.getItemId() == R.id.editinfotext) {
			// The three edit entries only record the edit mode on the application and start
			// EditTextActivity.
			getMyApplication().maintainedit = MAINTAIN_EDIT_INFO;
			startActivity(new Intent(this, EditTextActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.editproperty) {
			getMyApplication().maintainedit = MAINTAIN_EDIT_PROP;
			startActivity(new Intent(this, EditTextActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.edittranslation) {
			getMyApplication().maintainedit = MAINTAIN_EDIT_TRANSLATION;
			startActivity(new Intent(this, EditTextActivity.class));
			return true;
		}

		
		// From here on, the long-pressed row's entry becomes the maintained object before any
		// branch runs.
		AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) item.getMenuInfo();
		final SportyMaintain se = objects.get(acmi.position);
		itemPosition = acmi.position;
		getMyApplication().setMaintainObject(se);

		// Without maintainprog the dialog still opens after a toast, but OK changes nothing. With
		// the feature, a blank entry is passed to setNewName as null.
		if (item.getItemId() == R.id.renameentry) {
			if (!getMyApplication().hasFeature("maintainprog")) Toast.makeText(this, getString(R.string.prgmt_info7), Toast.LENGTH_SHORT).show();
			final EditText input = new EditText(this);
			input.setText(se.getNewName());
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.prgmt_info8))
			.setView(input)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (getMyApplication().hasFeature("maintainprog")) {
						String value = input.getText().toString().trim();
						if (value.length() == 0) value = null;
						se.setNewName(value);
						displayList();
					}
				}
			}).setNegativeButton(getString(R.string.dia_cancel), null)
			.create().show();
		}
		// Program, Group and SubGroup rows get a name dialog and one new child of the next level:
		// a Group under a Program, a SubGroup under a Group, a Lektion under a SubGroup. Lektion,
		// Geschlecht and Lesson rows get the lesson dialog in the else branch.
		if (item.getItemId() == R.id.addlesson) {
			if (se.getReference().getClass() != Lektion.class
					&& se.getReference().getClass() != Geschlecht.class && se.getReference().getClass() != Lesson.class) {
				final EditText input = new EditText(this);
				input.setText(getString(R.string.prgmt_info11));
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.prgmt_info12))
						.setView(input)
						.setPositiveButton(getString(R.string.dia_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String value = input.getText().toString()
										.trim();
								if (value.length() == 0)
									value = null;
								// A blank name adds nothing and leaves the list as it was.
								if (value != null) {
									SportyElement se2 = se.getReference();
									Class cls = se2.getClass();
									if (cls == Program.class) {
										String groupName = value;
										// Without maintainprog the typed name is replaced by the
										// level label and the next child number. A Program row
										// with 2 children names its new group with level0's text
										// followed by 3.
										if (!getMyApplication().hasFeature("maintainprog")) groupName = getString(R.string.level0) + " " + (se.getNumOfChildren() + 1);
										if (!getMyApplication().hasFeature("maintainprog")) Toast.makeText(getApplicationContext(),
												getString(R.string.prgmt_info13,
												groupName, value), Toast.LENGTH_SHORT).show();
										// The referenced element gets the name with a trailing
										// question mark, while setNewName records the plain name
										// on the maintain node.
										SportyElement g = new Group(groupName + "?");
										SportyMaintain sm = new SportyMaintain(se, g);
										sm.setNewName(groupName);
										se.addChild(sm);
									}
									if (cls == Group.class) {
										String groupName = value;
										if (!getMyApplication().hasFeature("maintainprog")) groupName = getString(R.string.level1) + " " + (se.getNumOfChildren() + 1);
										if (!getMyApplication().hasFeature("maintainprog")) Toast.makeText(getApplicationContext(),
												getString(R.string.prgmt_info13,
												groupName, value), Toast.LENGTH_SHORT).show();
										SubGroup s = new SubGroup(groupName + "?");
										SportyMaintain sm = new SportyMaintain(se, s);
										sm.setNewName(groupName);
										se.addChild(sm);
									}
									if (cls == SubGroup.class) {
										String groupName = value;
										if (!getMyApplication().hasFeature("maintainprog")) groupName = getString(R.string.level2) + " " + (se.getNumOfChildren() + 1);
										if (!getMyApplication().hasFeature("maintainprog")) Toast.makeText(getApplicationContext(),
												getString(R.string.prgmt_info13,
												groupName, value), Toast.LENGTH_SHORT).show();
										Lektion l = new Lektion(groupName + "?");
										SportyMaintain sm = new SportyMaintain(se, l);
										sm.setNewName(groupName);
										se.addChild(sm);
									}
									displayList();
								}
							}
						}).setNegativeButton(getString(R.string.dia_cancel), null).create().show();
			} else {
				LayoutInflater factory = LayoutInflater.from(this);
				View textEntryView = factory.inflate(R.layout.newlesson_lesson,
						null);
				alterUser = new AlertDialog.Builder(this).setTitle(
						getString(R.string.prgmt_info9)).setView(textEntryView)
						.setPositiveButton(getString(R.string.dia_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Spinner ageMin = (Spinner) alterUser
												.findViewById(R.id.ageMinSpinner);
										Spinner ageMax = (Spinner) alterUser
												.findViewById(R.id.ageMaxSpinner);
										CheckBox male = (CheckBox) alterUser
												.findViewById(R.id.maleCB);
										CheckBox female = (CheckBox) alterUser
												.findViewById(R.id.femaleCB);
										Spinner targetType = (Spinner) alterUser
												.findViewById(R.id.targettype);
										EditText target = (EditText) alterUser
										.findViewById(R.id.target);
										int minAge = ageMin
												.getSelectedItemPosition();
										int maxAge = ageMax
												.getSelectedItemPosition();
										// Spinner positions 0 to 100 are the ages themselves;
										// position 101 is the extra last entry and is stored as
										// 999.
										if (maxAge == 101)
											maxAge = 999;
										// Sex code: 0 when male is unchecked, 1 for male only, 2
										// for male and female. The prefill reads it back as male
										// for 1 and 2 and female for 0 and 2.
										int m = 0;
										if (male.isChecked())
											m = female.isChecked() ? 2 : 1;
										int t = targetType.getSelectedItemPosition();
										String trgt = target.getText().toString();
										SportyMaintain sm;
										Lesson l;
										// The new sex node goes to the level of the row's
										// Geschlecht: the grandparent for a Lesson, the parent for
										// a Geschlecht, the row itself for a Lektion. The node
										// returned by addChild, not the one passed in, receives
										// the lesson.
										if (se.getReference().getClass() == Lesson.class) {
											Geschlecht g = new Geschlecht(m);
											SportyMaintain sm2 = new SportyMaintain(se.getParent().getParent(), g);										
											sm = se.getParent().getParent().addChild(sm2);
										} else
										if (se.getReference().getClass() == Geschlecht.class) {
											Geschlecht g = new Geschlecht(m);
											SportyMaintain sm2 = new SportyMaintain(se.getParent(), g);										
											sm = se.getParent().addChild(sm2);
										} else {
											Geschlecht g = new Geschlecht(m);
											SportyMaintain sm2 = new SportyMaintain(se, g);										
											sm = se.addChild(sm2);											
										}
										// The Lesson starts with id -1 and the selected program's
										// Property. The chosen ages, sex, target and target type
										// are carried by the MaintainLesson set as its new lesson.
										l = new Lesson(-1, trgt, "1", 0, 0, 0,
												0, 0, "", getMyApplication().selectedProgram().getProperty(), getMyApplication().selectedProgram());
										SportyMaintain sm2 = new SportyMaintain(sm, l);
										sm.addChild(sm2);
										sm2.setNewLesson(sm2.new MaintainLesson(minAge, maxAge,
												m, trgt, t, ""));
										displayList();
									}
								})
						.setNegativeButton(getString(R.string.dia_cancel), null)
						.create();
				// The dialog is shown before its spinners are filled and preset, since every
				// widget is looked up through alterUser.
				alterUser.show();
				// fill the ageMin/ageMax-SpinnerLists
				Spinner ageMin = (Spinner) alterUser
						.findViewById(R.id.ageMinSpinner);
				ArrayAdapter<String> adapterMin = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item);
				adapterMin
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				Spinner ageMax = (Spinner) alterUser
						.findViewById(R.id.ageMaxSpinner);
				ArrayAdapter<String> adapterMax = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item);
				adapterMax
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				CheckBox male = (CheckBox) alterUser
						.findViewById(R.id.maleCB);
				CheckBox female = (CheckBox) alterUser
						.findViewById(R.id.femaleCB);
				Spinner targetType = (Spinner) alterUser
						.findViewById(R.id.targettype);
				EditText target = (EditText) alterUser
				.findViewById(R.id.target);
				// Both spinners list 0 to 100, so position equals age, and the maximum spinner
				// gets one more entry at position 101.
				for (int i = 0; i <= 100; i++) {
					adapterMin.add("" + i);
					adapterMax.add("" + i);
				}
				adapterMax.add(getString(R.string.prgmt_info10));
				ageMin.setAdapter(adapterMin);
				ageMax.setAdapter(adapterMax);
				// From a Lesson row the dialog proposes the next age band: the minimum is one
				// above the current maximum and the maximum ten above that, both capped at 101. A
				// pending MaintainLesson takes precedence over the stored Lesson. A maximum of 12
				// proposes 13 to 23, and 95 proposes 96 to position 101.
				if (se.getReference().getClass() == Lesson.class) {
					if (se.getNewLesson() != null) {
						MaintainLesson ml = se.getNewLesson();
						int minA = Math.min(ml.ageMax + 1, 101);
						int maxA = Math.min(minA + 10, 101);
						if (maxA < minA) {
							int ii = maxA;
							maxA = minA;
							minA = ii;
						}
						ageMin.setSelection(minA);
						ageMax.setSelection(maxA);
						male.setChecked(ml.sex >= 1);
						female.setChecked((ml.sex & 1) == 0);
						targetType.setSelection(ml.type);
						target.setText(ml.target);
					} else {
						Lesson l = (Lesson) se.getReference();
						int minA = Math.min(l.getAgeMax() + 1, 101);
						int maxA = Math.min(minA + 10, 101);
						if (maxA < minA) {
							int ii = maxA;
							maxA = minA;
							minA = ii;
						}
						ageMin.setSelection(minA);
						ageMax.setSelection(maxA);
						male.setChecked(l.getMale() >= 1);
						female.setChecked((l.getMale() & 1) == 0);
						targetType.setSelection(l.getTargetType());
						target.setText(l.getTarget());
					}
				}
					
				// From a Geschlecht row only the sex boxes are preset from its code.
				if (se.getReference().getClass() == Geschlecht.class) {
					Geschlecht g = (Geschlecht) se.getReference();
					if (g.getSex() == 0 || g.getSex() == 2)
						female.setChecked(true);
					if (g.getSex() == 1 || g.getSex() == 2)
						male.setChecked(true);
				}
			}
		}
		// Both delete entries call deleteLesson on the node. The confirmdelete preference decides
		// whether a dialog asks first; its title depends on the entry, or, for the Program row,
		// uses its display name.
		if (item.getItemId() == R.id.deletelesson || item.getItemId() == R.id.deletelessons) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean confirm = prefs.getBoolean("confirmdelete", false);
			if (confirm) {
				String txt = getString(R.string.prgmt_info14, se.toString());
				if (item.getItemId() == R.id.deletelessons) txt = getString(R.string.prgmt_info15, se.toString());
				if (se.getReference().getClass() == Program.class) txt = getString(R.string.prgmt_info16, se.getReference()
						.getDisplayName());
				new AlertDialog.Builder(this)
						.setTitle(txt)
						.setPositiveButton(getString(R.string.dia_delete), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								se.deleteLesson();
								displayList();
							}
						}).setNegativeButton(getString(R.string.dia_cancel), null)
						.create().show();
			} else {
				se.deleteLesson();
				displayList();
			}
		}
		// Undo mirrors delete, using the confirmundelete preference and undeleteLesson.
		if (item.getItemId() == R.id.reversedeletion) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean confirm = prefs.getBoolean("confirmundelete", false);
			if (confirm) {
				String txt = getString(R.string.prgmt_info17, se.toString());
				if (item.getItemId() == R.id.deletelessons) txt = getString(R.string.prgmt_info18, se.toString());
				if (se.getReference().getClass() == Program.class) txt = getString(R.string.prgmt_info19, se.getReference()
						.getDisplayName());
				new AlertDialog.Builder(this)
				.setTitle(txt)
				.setPositiveButton(getString(R.string.dia_undelete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						se.undeleteLesson();
						displayList();
					}
				}).setNegativeButton(getString(R.string.dia_cancel), null)
				.create().show();
			} else {
				se.undeleteLesson();
				displayList();
			}
		}
		// Saving moves the lesson. A Geschlecht node for the new sex code is added under the
		// grandparent, the row is detached from its old parent, attached with addChildPrim and
		// reparented, and its MaintainLesson then holds the new values.
		if (item.getItemId() == R.id.maintainlesson) { // change the boundaries of one lesson:
			LayoutInflater factory = LayoutInflater.from(this);
			View textEntryView = factory.inflate(R.layout.newlesson_lesson,
					null);
			alterUser = new AlertDialog.Builder(this).setTitle(
					getString(R.string.prgmt_info20)).setView(textEntryView)
					.setPositiveButton(getString(R.string.dia_save),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Spinner ageMin = (Spinner) alterUser
											.findViewById(R.id.ageMinSpinner);
									Spinner ageMax = (Spinner) alterUser
											.findViewById(R.id.ageMaxSpinner);
									CheckBox male = (CheckBox) alterUser
											.findViewById(R.id.maleCB);
									CheckBox female = (CheckBox) alterUser
											.findViewById(R.id.femaleCB);
									Spinner targetType = (Spinner) alterUser
											.findViewById(R.id.targettype);
									EditText target = (EditText) alterUser
									.findViewById(R.id.target);
									int minAge = ageMin
											.getSelectedItemPosition();
									int maxAge = ageMax
											.getSelectedItemPosition();
									if (maxAge == 101)
										maxAge = 999;
									// An inverted range is swapped, so a minimum of 30 and a
									// maximum of 10 become 10 to 30. Position 101 has already been
									// turned into 999.
									if (minAge > maxAge) {
										int ii = maxAge;
										maxAge = minAge;
										minAge = ii;
									}
									int m = 0;
									if (male.isChecked())
										m = female.isChecked() ? 2 : 1;
									int t = targetType.getSelectedItemPosition();
									String trgt = target.getText().toString();
									SportyMaintain sm = new SportyMaintain(se.getParent().getParent(), new Geschlecht(m));
									sm = se.getParent().getParent().addChild(sm);
									se.getParent().removeChild(se);
									sm.addChildPrim(se);
									se.setParent(sm);
									MaintainLesson ml = se.new MaintainLesson(minAge, maxAge,
											m, trgt, t, "");
									se.setNewLesson(ml);
									displayList();
								}
							})
					.setNegativeButton(getString(R.string.dia_cancel), null)
					.create();
			alterUser.show();
			// fill the ageMin/ageMax-SpinnerLists
			Spinner ageMin = (Spinner) alterUser
					.findViewById(R.id.ageMinSpinner);
			ArrayAdapter<String> adapterMin = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);
			adapterMin
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner ageMax = (Spinner) alterUser.findViewById(R.id.ageMaxSpinner);
			ArrayAdapter<String> adapterMax = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item);
			adapterMax
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (int i = 0; i <= 100; i++) {
				adapterMin.add("" + i);
				adapterMax.add("" + i);
			}
			adapterMax.add(getString(R.string.prgmt_info10));
			ageMin.setAdapter(adapterMin);
			ageMax.setAdapter(adapterMax);
			CheckBox male = (CheckBox) alterUser.findViewById(R.id.maleCB);
			CheckBox female = (CheckBox) alterUser.findViewById(R.id.femaleCB);
			Spinner targetType = (Spinner) alterUser
					.findViewById(R.id.targettype);
			EditText target = (EditText) alterUser
			.findViewById(R.id.target);
			// Prefill prefers the pending MaintainLesson over the stored Lesson. Any maximum above
			// 100, such as 999, selects the extra position 101.
			if (se.getNewLesson() != null) {
				MaintainLesson ml = se.getNewLesson();
				ageMin.setSelection(ml.ageMin);
				if (ml.ageMax > 100)
					ageMax.setSelection(101);
				else
					ageMax.setSelection(ml.ageMax);
				male.setChecked(ml.sex >= 1);
				female.setChecked((ml.sex & 1) == 0);
				targetType.setSelection(ml.type);
				target.setText(ml.target);
			} else {
			SportyElement se2 = se.getReference();
			Lesson l = (Lesson) se2;
			ageMin.setSelection(l.getAgeMin());
			if (l.getAgeMax() > 100)
				ageMax.setSelection(101);
			else
				ageMax.setSelection(l.getAgeMax());
			male.setChecked(l.getMale() >= 1);
			female.setChecked((l.getMale() & 1) == 0);
			targetType.setSelection(l.getTargetType());
			target.setText(l.getTarget());
			}
			
		}
		if (item.getItemId()==R.id.maintainprogram) {
			// ready is reset so the level spinner ignores its events until the mode spinner has
			// reported one.
			ready = false;
			LayoutInflater factory = LayoutInflater.from(this);
			View textEntryView = factory.inflate(R.layout.maintainprogram,
					null);
			final String editKey = prog.getProperty().getStringProperty("key", null);
			alterUser = new AlertDialog.Builder(this).setTitle(
					getString(R.string.prgmt_info21)).setView(textEntryView)
					.setPositiveButton("speichern",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Saving always marks the program as changed, even when no
									// field differs.
									progChanged = true;
									EditText progName = (EditText) alterUser
											.findViewById(R.id.progname);
									String pName = progName.getText().toString().trim();
									// A blank name keeps the current one.
									if (pName.length()>0 && !pName.equals(prog.getName())) prog.setName(pName);
									EditText progProps = (EditText) alterUser
											.findViewById(R.id.properties);
									String pro = progProps.getText().toString().trim();
									if (pro.length()>0 && !pro.equals(prog.getName())) prog.getProperty().setProperty(pro);
									// Each of prr, grr, sgr and ler is rebuilt from its rule
									// spinner and number field by fillProperty. Then edit is set
									// to 1, and the key captured when the dialog opened is written
									// back.
									fillProperty(R.id.prrsp,R.id.prr,"prr");
									fillProperty(R.id.grrsp,R.id.grr,"grr");
									fillProperty(R.id.sgrsp,R.id.sgr,"sgr");
									fillProperty(R.id.lersp,R.id.ler,"ler");
									prog.getProperty().setIntProperty("edit", 1);
									if (editKey != null)
										prog.getProperty().setStringProperty("key", editKey);
									displayList();
								}
							})
					.setNegativeButton(getString(R.string.dia_cancel), null)
					.create();
			alterUser.show();
			((Spinner) alterUser.findViewById(R.id.speclevel)).setOnItemSelectedListener(this);
			((Spinner) alterUser.findViewById(R.id.specmode)).setOnItemSelectedListener(this);
			EditText progName = (EditText) alterUser
					.findViewById(R.id.progname);
			progName.setText(prog.getName());
			// The free-text properties field shows a copy of the property string without edit, the
			// four rule keys and key. The rules have their own widgets, and the key is restored on
			// save.
			Property newP = new Property(prog.getProperty().getProperty());
			newP.removeProperty("edit");
			newP.removeProperty("prr");
			newP.removeProperty("grr");
			newP.removeProperty("sgr");
			newP.removeProperty("ler");
			newP.removeProperty("key");
			EditText progProps = (EditText) alterUser
					.findViewById(R.id.properties);
			progProps.setText(newP.getProperty());
			// Each rule selects its mode position through Program.realRule. The number field shows
			// the absolute value only for rules other than RULE_0 and below RULE_9999, so -5 shows
			// 5.
			int rule = prog.getProperty().getIntProperty("prr", 0);
			((Spinner) alterUser.findViewById(R.id.prrsp)).setSelection(Program.realRule(rule));
			if (rule != RULE_0 && rule < RULE_9999)
				((EditText) alterUser.findViewById(R.id.prr)).setText("" + Math.abs(rule));
			rule = prog.getProperty().getIntProperty("grr", 0);
			((Spinner) alterUser.findViewById(R.id.grrsp)).setSelection(Program.realRule(rule));
			if (rule != RULE_0 && rule < RULE_9999)
				((EditText) alterUser.findViewById(R.id.grr)).setText("" + Math.abs(rule));
			rule = prog.getProperty().getIntProperty("sgr", 0);
			((Spinner) alterUser.findViewById(R.id.sgrsp)).setSelection(Program.realRule(rule));
			if (rule != RULE_0 && rule < RULE_9999)
				((EditText) alterUser.findViewById(R.id.sgr)).setText("" + Math.abs(rule));
			rule = prog.getProperty().getIntProperty("ler", 0);
			((Spinner) alterUser.findViewById(R.id.lersp)).setSelection(Program.realRule(rule));
			if (rule != RULE_0 && rule < RULE_9999)
				((EditText) alterUser.findViewById(R.id.ler)).setText("" + Math.abs(rule));
		}
		return true;
	}

	/**
	 * Turns one rule spinner and its number field into the int stored under propName.
	 * POS_RULE_9999 stores RULE_9999, POS_RULE_POS the typed number, POS_RULE_NEG its negation and
	 * POS_RULE_10000 RULE_IGNORE; any other position is stored as the position itself. In negative
	 * mode with 5 typed, -5 is stored, and a blank or non-numeric field makes parseInt throw
	 * NumberFormatException.
	 */
	private void fillProperty(int rrid, int insid, String propName) {
		Spinner ruleSpinner = (Spinner) alterUser.findViewById(rrid);
		int rule = ruleSpinner.getSelectedItemPosition();
		if (rule == POS_RULE_9999) rule = RULE_9999;
		else if (rule == POS_RULE_POS) rule = Integer.parseInt(((EditText) alterUser.findViewById(insid)).getText().toString());
		else if (rule == POS_RULE_NEG) rule = (-1) * Integer.parseInt(((EditText) alterUser.findViewById(insid)).getText().toString());
		else if (rule == POS_RULE_10000) rule = RULE_IGNORE;
		prog.getProperty().setIntProperty(propName, rule);				
	}
	


	/**
	 * A tap toggles the tapped node's expanded state, and the rebuild makes its child rows appear
	 * or disappear.
	 */
	public void onItemClick(AdapterView<?> adapter, View v, int arg2, long arg3) {
		int position = arg2;
		objects.get(position).toggleExpanded();
		displayList();
	}

	/**
	 * Rebuilds both lists as new ArrayLists from the stored tree, using collectNames and
	 * collectObjects, and reruns the age overlap check. The first visible row is restored
	 * afterwards so the view does not jump to the top; the tree-changing actions in this class end
	 * here.
	 */
	private void displayList() {
		int currentPosition = getListView().getFirstVisiblePosition();
		names = new ArrayList<String>();
		objects = new ArrayList<SportyMaintain>();
        getMyApplication().getSportyMaintain().collectNames(true, names, 0);  
        getMyApplication().getSportyMaintain().collectObjects(objects);  
        getMyApplication().getSportyMaintain().checkOverlappingAges();
        setListAdapter(new MyMaintainAdapter<String>(this, R.layout.itemlist,
				names, objects));
		getListView().setSelection(currentPosition);
	}

	/**
	 * Rebinds the existing names and objects without walking the tree, keeping the scroll
	 * position.
	 */
	private void displayListPrim() {
		int currentPosition = getListView().getFirstVisiblePosition();
		setListAdapter(new MyMaintainAdapter<String>(this, R.layout.itemlist,
				names, objects));
		getListView().setSelection(currentPosition);
	}

	/**
	 * Handles both spinners of the program settings dialog, which are told apart by comparing
	 * parent with the widgets found through alterUser.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		int levelSpinnerId = R.id.speclevel;
		int modeSpinnerId = R.id.specmode;
		int numEditId = R.id.xvalue;
		Spinner levelSpinner = ((Spinner) alterUser.findViewById(levelSpinnerId));
		Spinner modeSpinner = ((Spinner) alterUser.findViewById(modeSpinnerId));
		EditText numEdit = ((EditText) alterUser.findViewById(numEditId));
		if (parent == levelSpinner) {
			if (!ready) return;
			// Reads the level's rule as a string from the selected program's properties, not from
			// prog, and treats a missing one as 0; a non-numeric value makes parseInt throw.
			String dummy = getMyApplication().selectedProgram().getProperty().getStringProperty(pro[position], null);
			int prr = Integer.parseInt(dummy == null ? "0" : dummy);
            modeSpinner.setSelection(Program.realRule(prr));
            if (prr < RULE_9999 && prr != RULE_0)
            	numEdit.setText(""+Math.abs(prr));
            else numEdit.setText("");
		}
		// The mode spinner's first event switches ready on, after which level changes are applied.
		if (parent == modeSpinner) {
			ready = true;
		}
	}


	public void onNothingSelected(AdapterView<?> arg0) {
	}


	/**
	 * Returns false, so the long press on the list is reported as not handled.
	 */
	public boolean onLongClick(View v) {
		return false;
	}
 

}
