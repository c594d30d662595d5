/*
 * Shows and edits a calendar of entries kept in the application's shared calendarList: admin and
 * owner roles can reorder, add, edit, delete, save and upload entries, while other roles only
 * read. onCreate takes topic, role, path and reference from the launching intent and loads the
 * calendar from local storage. For non-admin roles it also fetches the calendar from the server
 * once the refresh interval has run out. Every change ends in displayAsText, which builds one HTML
 * text (also used for printing) and a list of collapsible rows from calendarList. Server calls go
 * through Session.perform, whose callback name and step marker ("0" for login, "1" for the data
 * call) chain login to setData or getData. The preferences "caldaily" and "caldisplaystyle" link
 * the menu toggles to the rendering.
 */
package de.obdelix.calendareditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.obdelix.calendareditor.model.Entry;
import de.obdelix.calendareditor.model.Entry.EntryInstance;
import de.obdelix.server.api.Session;
import de.obdelix.sportii.MyActivity;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.SportyConstants;
import de.obdelix.sportii.lite.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;


/**
 * Implements the two constant interfaces so that data keys such as DATA_CLUB, DATA_WHERE and
 * DATA_WHO can be used without a prefix.
 */
public class CalendarMaintain extends MyActivity
	implements CalendarConstants, SportyConstants

{
	private String myTopic = "dummy"; // the topic of this instance of CalendarMaintain
	/**
	 * isAdmin counts only "admin" and "owner" as editing roles; the spinner and updateView can
	 * change this value at runtime.
	 */
	private String myRole = "guest"; // the role for which the contents is displayed here on screen.
		
	/**
	 * Prefixes the local storage key and the server path; null means no prefix, and "club" also
	 * switches the status line to the club calendar label.
	 */
	private String myPath = null; // the path to locate calendar.	
	/**
	 * Forms the local storage key as (path or "")+topic+"-"+ref; for example path "club" and the
	 * default topic and ref give "clubdummy-9999999-99999".
	 */
	private String myRef = "9999999-99999"; // the reference of this calendar.
	/**
	 * Index into calendarList of the entry a context-menu action works on; -1 means no entry, and
	 * each menu build resets it before a row tag can set it.
	 */
	private int mySelectedObject = -1;
	
	private ArrayList<Entry> myCalendar = new ArrayList<Entry>();
	
	// Lists to hold the indexes of all collapsed lines of each views
	private ArrayList<Integer> collapsedAdmin = new ArrayList<Integer>();
	/**
	 * The user view's expanded-row indexes, counted over grouped headings rather than over
	 * entries, so it is kept apart from the admin list.
	 */
	private ArrayList<Integer> collapsedUser = new ArrayList<Integer>();
	/**
	 * Aliases either collapsedAdmin or collapsedUser, chosen by role in displayAsListOfTexts, so
	 * the row buttons toggle whichever list the current view uses.
	 */
	private ArrayList<Integer> collapsedList = new ArrayList<Integer>();
	/**
	 * Filled with the print WebView's default font size when a print starts.
	 */
	public int mWebTextHeight;
	/**
	 * Holds the print WebView while its page loads and is set back to null once the print job has
	 * been handed over.
	 */
	private WebView mWebView;


	/**
	 * Reads setup from the intent, builds the menu slots for the role, loads the calendar and
	 * fills the status line; every path ends in displayAsText so both views start in step with
	 * calendarList.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Bundle.getString returns null for a missing key, so an intent with extras but no role
		// leaves myRole null, which isAdmin treats as not admin.
		if (getIntent().getExtras() != null) {
			myTopic = getIntent().getExtras().getString("de.obdelix.sportii.TOPIC");
			myRole = getIntent().getExtras().getString("de.obdelix.sportii.ROLE");		
			myPath = getIntent().getExtras().getString("de.obdelix.sportii.PATH");
			myRef = getIntent().getExtras().getString("de.obdelix.sportii.REF");
		}
		setContentView(R.layout.cal_entry_list);
		// Background and titles
		getMyApplication().setLanguage(this);
		setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.calendar_editor)));
		// The last setMenu argument matches the ids handled in onOptionsItemIdSelected: 1 switches
		// between text and list, 1000 cycles the display style.
		setMenu(0, null, R.drawable.menu_unselected, 0);
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
		boolean daily = prefs.getBoolean("caldaily", false);
		setMenu(1, daily ? "Col" : "Exp", 0, 1);
		
		
		// Maps the stored style to its label: "1" to date_s, "2" (the default) to date_ds,
		// anything else to date_d; case 1000 uses the same mapping after it advances the style.
		String datetype = prefs.getString("caldisplaystyle", "2");
		int textId;
		if (("1").equals(datetype)) {
			textId = R.string.date_s;
		} else if (("2").equals(datetype)) {
			textId = R.string.date_ds;
		} else {
			textId = R.string.date_d;
		}
		String stext = SportyApplication.getInstance().getString(textId);
		setMenu(2, stext, 0, 1000);
		// Editing roles get add, save, load and help in slots 3 to 6; everyone else gets help
		// alone in slot 3.
		if (isAdmin()) {
			setMenu(3, null, R.drawable.add_entry, R.id.add_entry);
			setMenu(4, null, R.drawable.saveimage, R.id.save_entry);			
			setMenu(5, null, R.drawable.load_file, R.id.load_entry);			
			setMenu(6, null, R.drawable.help, R.id.help);
		} else {
			setMenu(3, null, R.drawable.help, R.id.help);
		}
		registerForContextMenu(R.menu.calendar_maintain);
		findViewById(R.id.backmain).setBackgroundDrawable(getMyApplication().getBackgroundDrawable());
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.background11);
		registerForContextMenu(findViewById(R.id.status));
		TextView tv = (TextView)findViewById(R.id.text);
		tv.setMovementMethod(new ScrollingMovementMethod());

		// Readers see either the single text or the row list, depending on "caldaily"; the role
		// spinner is hidden because they cannot switch roles.
		if (!isAdmin()) {
			
			findViewById(R.id.role).setVisibility(View.GONE);
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("caldaily", false)) { 
				layout.setVisibility(View.GONE);
				findViewById(R.id.list2).setVisibility(View.GONE);							
				findViewById(R.id.text).setVisibility(View.VISIBLE);

			} else {
				layout.setVisibility(View.VISIBLE);
				findViewById(R.id.list2).setVisibility(View.VISIBLE);							
				findViewById(R.id.text).setVisibility(View.GONE);   
			}
			//load locally first
			long lastUpdate = PreferenceManager.getDefaultSharedPreferences(this).getLong("lastCalendarUpdate"+myTopic, 0);
			// Converts the interval preference from days to milliseconds: 86400000 ms per day
			// times the stored count, so the default "1" is one day.
			long updateIntervall = 86400000*Long.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("calendarUpdateIntervall", "1"));
			long currentTime = System.currentTimeMillis();
			loadCalendarLocally();

			// When lastUpdate was never stored it reads as 0, so the first open always refreshes;
			// the refresh runs without a progress bar and finishes asynchronously in
			// loadAfterLogin.
			if (currentTime > (lastUpdate+updateIntervall) ) loadCalendarFromInternet(false);
		} else {
			
			layout.setVisibility(View.GONE);
			findViewById(R.id.text).setVisibility(View.GONE);
			findViewById(R.id.list2).setVisibility(View.VISIBLE);
			
			loadCalendarLocally();
			
			// The spinner positions follow the order guest, user, admin, owner, which must match
			// tmp_value in the listener below.
			TextHeightAdapter ad = new TextHeightAdapter(this,android.R.layout.simple_spinner_item);
			ad.textLines = 1;
			int spin_element = 0;
			ArrayList<String> trole = new ArrayList<String>();	
			trole.add(getString(R.string.cal_guest));
			trole.add(getString(R.string.cal_user));
			if (("user").equals(myRole)) spin_element = 1;
			trole.add(getString(R.string.cal_admin));
			if (("admin").equals(myRole)) spin_element = 2;
			// "owner" is offered only when the activity was opened as owner, so an admin cannot
			// raise itself to owner through the spinner.
			if (("owner").equals(myRole)) {
				trole.add(getString(R.string.cal_owner));
				spin_element = 3;	
			}
			for (String r : trole)ad.add(r);
			((Spinner)findViewById(R.id.role)).setAdapter(ad);
			((Spinner)findViewById(R.id.role)).setSelection(spin_element);

			AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View v, int selection, long id) {
					// Turns the spinner position back into a role string; updateView then stores
					// it and re-renders, so the views change to that role's output.
					String []tmp_value = {"guest", "user", "admin", "owner"};
					String text = tmp_value[selection];					
					updateView(text);
				}			
				public void onNothingSelected(AdapterView<?> parent) {                	
				}
			};
			((Spinner)findViewById(R.id.role)).setOnItemSelectedListener(listener);				
		}
		
		((TextView)findViewById(R.id.status)).setTextColor(Color.BLACK);	
		// The status line's first line is the club-calendar label or the selected program's name;
		// the second line is DATA_CLUB of the first entry, or the "club1.v" property when the
		// calendar is null or empty.
		if (("club").equals(myPath)) {
			if (getMyApplication().calendarList != null && getMyApplication().calendarList.size() > 0)
				((TextView)findViewById(R.id.status)).setText(getText(R.string.club_calendar)+"\n"+
					getMyApplication().calendarList.get(0).getString(DATA_CLUB));
			else
				((TextView)findViewById(R.id.status)).setText(getText(R.string.club_calendar)+"\n"+
				SportyApplication.globalProperty.getStringProperty("club1.v", "Mein Sport-ii Test-Verein"));
		} else {
			if (getMyApplication().calendarList != null && getMyApplication().calendarList.size() > 0)
				((TextView)findViewById(R.id.status)).setText(getMyApplication().selectedProgram().getName()+"\n"+
					getMyApplication().calendarList.get(0).getString(DATA_CLUB));
			else
				((TextView)findViewById(R.id.status)).setText(getMyApplication().selectedProgram().getName()+"\n"+
				SportyApplication.globalProperty.getStringProperty("club1.v", "Mein Sport-ii Test-Verein"));
		}	
		
		// Renders both views and resets all expand states so that every row starts folded.
		displayAsText();
		
	}

	/**
	 * Hides edit and delete because the options menu has no selected entry, then hides the write
	 * actions for non-editing roles; each lookup sits in its own try so a missing item skips only
	 * that one call.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mySelectedObject = -1;
		getMenuInflater().inflate(R.menu.calendar_maintain, menu);
		try {
			menu.findItem(R.id.edit_entry).setVisible(false);
		} catch (Exception e) {
		}
		try {
			menu.findItem(R.id.delete_entry).setVisible(false);
		} catch (Exception e) {
		}
		if (!isAdmin()) {
			try {
				menu.findItem(R.id.order).setVisible(false);
			} catch (Exception e) {
			}
			try {
				menu.findItem(R.id.save_entry_to_internet).setVisible(false);
			} catch (Exception e) {
			}
			try {
				menu.findItem(R.id.save_as_new_entry).setVisible(false);
			} catch (Exception e) {
			}
			try {
				menu.findItem(R.id.add_entry).setVisible(false);
			} catch (Exception e) {
			}
			try {
				menu.findItem(R.id.save_entry).setVisible(false);
			} catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * Builds either the title menu or a per-row menu; a row menu is filled only when the view's
	 * Integer tag is a valid calendarList index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		mySelectedObject = -1;

		super.onCreateContextMenu(menu, view, menuInfo);
		if (isTitleMenu(menu, view, menuInfo)) {
			try {
				menu.findItem(R.id.edit_entry).setVisible(false);
			} catch (Exception e) {
			}
			try {
				menu.findItem(R.id.delete_entry).setVisible(false);
			} catch (Exception e) {
			}
			if (!isAdmin()) {
				try {
					menu.findItem(R.id.order).setVisible(false);
				} catch (Exception e) {
				}
				try {
					menu.findItem(R.id.save_entry_to_internet).setVisible(false);
				} catch (Exception e) {
				}
				try {
					menu.findItem(R.id.add_entry).setVisible(false);
				} catch (Exception e) {
				}
				try {
					menu.findItem(R.id.save_entry).setVisible(false);
				} catch (Exception e) {
				}
			}

		} else {
			LinearLayout layout = (LinearLayout)findViewById(R.id.background11);
			Object o = view.getTag();
			// Only the admin row buttons carry a tag and stay visible, and in the admin view row i
			// is entry i, so the tag identifies the entry directly.
			if (o != null && o.getClass() == Integer.class) {
				if (getMyApplication().calendarList.size() > ((Integer)o )) {
					
					mySelectedObject = (Integer)o;
					getMenuInflater().inflate(R.menu.calendar_maintain, menu);
				}
				if (!isAdmin()) {
					try {
						menu.findItem(R.id.order).setVisible(false);
					} catch (Exception e) {
					}
					try {
						menu.findItem(R.id.edit_entry).setVisible(false);
					} catch (Exception e) {
					}
					try {
						menu.findItem(R.id.delete_entry).setVisible(false);
					} catch (Exception e) {
					}
					try {
						menu.findItem(R.id.save_entry_to_internet).setVisible(false);
					} catch (Exception e) {
					}
					try {
						menu.findItem(R.id.add_entry).setVisible(false);
					} catch (Exception e) {
					}
					try {
						menu.findItem(R.id.save_entry).setVisible(false);
					} catch (Exception e) {
					}
				}
			} 

		}

	}

	/**
	 * Context-menu picks reuse the options-menu handling, so both menus share one switch in
	 * onOptionsItemIdSelected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	/**
	 * Handles every menu id and returns false after a handled case; the reorder cases return true
	 * straight away when the move would change nothing.
	 */
	@Override
	public boolean onOptionsItemIdSelected(int id) {
		switch (id) {
		case 1: {
			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
			boolean daily = prefs.getBoolean("caldaily", false);
			SharedPreferences.Editor e = prefs.edit();
			// Flips "caldaily" and commits it at once, so the stored value is in place before the
			// views are re-rendered.
			e.putBoolean("caldaily", !daily);
			e.commit();
			// The label shows the state being switched to, so turning daily off shows "Exp", the
			// same label onCreate gives when daily is false.
			if (daily) setMenu(1, "Exp", 0, 1);
			else setMenu(1, "Col", 0, 1);
			LinearLayout layout = (LinearLayout)findViewById(R.id.background11);  
			// Tests the old value, so leaving daily mode shows the row list and entering it shows
			// the single text.
			if (daily) {
				layout.setVisibility(View.VISIBLE);
				findViewById(R.id.list2).setVisibility(View.VISIBLE);							
				findViewById(R.id.text).setVisibility(View.GONE);   
			} else {
				layout.setVisibility(View.GONE);
				findViewById(R.id.list2).setVisibility(View.GONE);							
				findViewById(R.id.text).setVisibility(View.VISIBLE);   			
			}
			displayAsText();
			break;
		}

		case 2: {
			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
			boolean daily = prefs.getBoolean("calhidepast", false);
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("calhidepast", !daily);
			e.commit();
			displayAsText();
			break;
		}

		// Cycles the style and labels the new state: "2" becomes "0" with date_d, "0" becomes "1"
		// with date_s, and "1" becomes "2" with date_ds, matching onCreate's mapping.
		case 1000: {
			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
			String value = "2";
			String datetype = prefs.getString("caldisplaystyle", value);
			int textId = 0;
			if ("0".equals(datetype)) {
				textId = R.string.date_s;
				value = "1";
			} else if ("1".equals(datetype)) {
				textId = R.string.date_ds;
			} else if ("2".equals(datetype)) {
				textId = R.string.date_d;
				value = "0";
			} else {
				value = datetype;
			}
			SharedPreferences.Editor e = prefs.edit();
			e.putString("caldisplaystyle", value);
			e.commit();
			String text = SportyApplication.getInstance().getString(textId);
			setMenu(2, text, 0, 1000);
			displayAsText();
			break;
		}		

		case R.id.save_entry_to_internet: {
			storeCalendarToInternet();
			break;
		}
		
		case R.id.help: 
			getMyApplication().showHtmlDialog(this, getString(R.string.help_15a_text));
			break;

		case R.id.print:
			doWebViewPrint();
			break;
			
		case R.id.load_entry: {
			loadCalendarLocally();
			break;
		}

		case R.id.load_entry_from_interent: {
			loadCalendarFromInternet(true);
			break;
		}	

		case R.id.save_entry: {
			saveCalendarLocally();				
			break;
		}
		// Request code 123 is the one onActivityResult watches in order to re-render after the
		// editor closes.
		case R.id.add_entry: {
			Intent intent = new Intent()
			.setClass(this, StartLayoutActivity.class);
			startActivityForResult(intent, 123);
			break;
		}
		// Passes the selected entry index so the editor works on that entry in the shared
		// calendarList.
		case R.id.edit_entry: {
			Intent intent = new Intent()
			.setClass(this, StartLayoutActivity.class);   
			intent.putExtra("de.obdelix.sportii.ENTRY", mySelectedObject);
			startActivityForResult(intent, 123);
			break;
		}
		case R.id.delete_entry: {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.dia_delete));
			// Shows the entry's level-14 description so the user can see which entry the delete
			// will remove.
			alert.setMessage(Html.fromHtml(getMyApplication().calendarList.get(mySelectedObject).getHtmlDescription(14)
					));
    	
			alert.setNeutralButton(getString(R.string.dia_delete),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int whichButton) {

					// Removes by the index held when the dialog was built, then re-renders through
					// updateView with the current role.
					getMyApplication().calendarList.remove(mySelectedObject);
					updateView(myRole);									
				}
			});

			alert.setNegativeButton(getString(R.string.dia_cancel), null);
			alert.show();
			break;
		}
    
		// Index 0 (already first) and -1 (nothing selected) leave the list as it is; otherwise the
		// entry moves to the front and is marked changed until saveCalendarLocally clears the
		// flag.
		case R.id.order_top: {
			if (mySelectedObject <= 0) return true;
			Entry entry = getMyApplication().calendarList.get(mySelectedObject);   		
			getMyApplication().calendarList.remove(mySelectedObject);
			getMyApplication().calendarList.add(0, entry);
			entry.setChanged(true);
			displayAsText();
			break;
						
		}
		// Removes the entry and then reinserts it one place up; for example index 3 is removed and
		// inserted at 2.
		case R.id.order_up: {
			if (mySelectedObject <= 0) return true;
			Entry entry = getMyApplication().calendarList.get(mySelectedObject);   		
			getMyApplication().calendarList.remove(mySelectedObject);
			getMyApplication().calendarList.add(mySelectedObject - 1, entry);
			entry.setChanged(true);
			displayAsText();
			break;			
		}   
		// Nothing happens for the last entry or with no selection; otherwise, with 5 entries and
		// index 2, removal leaves 4 and insertion at 3 puts the entry one place lower.
		case R.id.order_down: {
			if (mySelectedObject < 0 || mySelectedObject == getMyApplication().calendarList.size() - 1) return true;
			Entry entry = getMyApplication().calendarList.get(mySelectedObject);   		
			getMyApplication().calendarList.remove(mySelectedObject);
			getMyApplication().calendarList.add(mySelectedObject + 1, entry);
			entry.setChanged(true);
			displayAsText();
			break;			
		}    	 
		// Appending after removal places the entry last, whatever its old position was.
		case R.id.order_bottom: {
			if (mySelectedObject < 0 || mySelectedObject == getMyApplication().calendarList.size() - 1) return true;
			Entry entry = getMyApplication().calendarList.get(mySelectedObject);   		
			getMyApplication().calendarList.remove(mySelectedObject);
			getMyApplication().calendarList.add(entry);
			entry.setChanged(true);
			displayAsText();
			break;						
		}
		}
		return false;
	}
	
	/**
	 * Stamps every entry with the club name from "club1.v" and clears its changed flag before
	 * re-rendering and writing the list under the path+topic+"-"+ref key.
	 */
	private void saveCalendarLocally() {
		for (int i = 0; i < getMyApplication().calendarList.size(); i++) {
			Entry entry = getMyApplication().calendarList.get(i);
			entry.set(DATA_CLUB, SportyApplication.globalProperty.getStringProperty("club1.v", "Sport-ii Test-Verein"));
			entry.setChanged(false);
		}
		displayAsText();
					
		//Save the calendar on the smartphone
		getMyApplication().saveCalendar((myPath == null ? "" : myPath)+myTopic+"-"+myRef, getMyApplication().calendarList);
		
		Toast.makeText(this, getString(R.string.calendar_stored_locally), Toast.LENGTH_SHORT).show();
	}
	/**
	 * Replaces calendarList with whatever getCalendar returns for the same key that
	 * saveCalendarLocally writes, then re-renders and rewrites the status line.
	 */
	private void loadCalendarLocally() {
		//load locally first
		getMyApplication().calendarList = getMyApplication().getCalendar((myPath == null ? "" : myPath)+myTopic+"-"+myRef);
		Toast.makeText(this, getString(R.string.calendar_loaded_locally), Toast.LENGTH_SHORT).show();
		displayAsText();
		if (("club").equals(myPath)) {
			if (getMyApplication().calendarList != null && getMyApplication().calendarList.size() > 0)
				((TextView)findViewById(R.id.status)).setText(getText(R.string.club_calendar)+"\n"+
					getMyApplication().calendarList.get(0).getString(DATA_CLUB));
			else
				((TextView)findViewById(R.id.status)).setText(getText(R.string.club_calendar)+"\n"+
				SportyApplication.globalProperty.getStringProperty("club1.v", "Mein Sport-ii Test-Verein"));
		} else {
			if (getMyApplication().calendarList != null && getMyApplication().calendarList.size() > 0)
				((TextView)findViewById(R.id.status)).setText(getMyApplication().selectedProgram().getName()+"\n"+
					getMyApplication().calendarList.get(0).getString(DATA_CLUB));
			else
				((TextView)findViewById(R.id.status)).setText(getMyApplication().selectedProgram().getName()+"\n"+
				SportyApplication.globalProperty.getStringProperty("club1.v", "Mein Sport-ii Test-Verein"));
		}	
			
	}
	
		
	/**
	 * Starts an upload: login first, then setData runs in storeAfterLogin.
	 */
	private void storeCalendarToInternet() { 	
		boolean example = false;
		boolean allowed = false;
		// the example club may only be uploaded by the special example person
		if ("9999999".equals(SportyApplication.globalProperty.getStringProperty("club0.v", null))
				&& "99999".equals(SportyApplication.globalProperty.getStringProperty("club7.v", null))) {
			// When both club properties match these fixed values, only the person with the
			// matching name may upload; anyone else gets the example notice and the method stops.
			example = true;
			allowed = getMyApplication().selectedPerson() != null && "123EVII456".equals(getMyApplication().selectedPerson().getName());
		}
		if (!allowed) {
			if (example) {
				getMyApplication().showHtmlDialog(this, Html.fromHtml(getString(R.string.club_upload_cal_example_info)));
				return;
			}
			// Outside that case the upload needs the "calendar" feature; without it the lite
			// notice is shown and no session is opened.
			if (!getMyApplication().hasFeature("calendar")) {
				getMyApplication().showHtmlDialog(this, Html.fromHtml(getString(R.string.club_upload_cal_lite_info)));
				return;
			}
		}
		// Login arguments are the "club6.v" property plus the roles accepted, and the same array
		// is passed twice; the final "0" tells storeAfterLogin that login has just finished.
		Object [] par = { SportyApplication.globalProperty.getStringProperty("club6.v", ""),
				new String [] { "owner", "admin", "user", "guest" } };
		Session session = getMyApplication().getSession(this, "club", SportyApplication.globalProperty);
		session.setUseProgressBar(true);
		session.perform("login", par, par, this, "storeAfterLogin", session, "", "0");
		
	}
	/**
	 * Same login as the upload, but continuing in loadAfterLogin; the progress bar is shown for a
	 * menu request and not for the background refresh in onCreate.
	 */
	private void loadCalendarFromInternet(boolean useProgressBar) {
		Object [] par = { SportyApplication.globalProperty.getStringProperty("club6.v", ""),
				new String [] { "owner", "admin", "user", "guest" } };

		Session session = getMyApplication().getSession(this, "club", SportyApplication.globalProperty);
		session.setUseProgressBar(useProgressBar);
		session.perform("login", par, par, this, "loadAfterLogin", session, "", "0");		
	}
	/**
	 * Second stage of the upload: "-1" or "-2" means no contact and stops here.
	 */
	public void storeAfterLogin(Session session, String result, String par2) {
		if (("-2").equals(result) || ("-1").equals(result)) {
			//Error No Contact
			getMyApplication().showHtmlDialog(this, getString(R.string.login_failed));

			return;
		}
		// After login the result is stored as "club8.v", then the whole calendarList is sent to
		// (path+"/")+"calendar/"+topic, for example "club/calendar/t" or "calendar/t", with marker
		// "1" for the next callback.
		if (("0").equals(par2)) {
			SportyApplication.globalProperty.setStringProperty("club8.v", result);
			Object [] par1 =  {
					   (myPath != null ? myPath+"/" : "")+"calendar/"+myTopic,
					   getMyApplication().calendarList };	
			session.perform("setData", new Object[] { "", new Object() },
					par1, this, "storeAfterLogin", session, "", "1");

		} else if (("1").equals(par2)) {
			Toast.makeText(this, Html.fromHtml(getString(R.string.calendar_stored)), Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Login stage of the download; on step "0" it stores the login result and asks for the data at
	 * the same path the upload writes.
	 */
	public void loadAfterLogin(Session session, String result, String par2) {
		if (("-2").equals(result) || ("-1").equals(result)) {
			//Error No Contact
			getMyApplication().showHtmlDialog(this, getString(R.string.login_failed));
			return;
		}
		if (("0").equals(par2)) {
			SportyApplication.globalProperty.setStringProperty("club8.v", result);
			Object [] par1 = { 
					(myPath != null ? myPath+"/" : "")+"calendar/"+myTopic };		
			// The extra Object argument makes the reply arrive in the four-argument overload,
			// where the loaded data comes in as callback.
			session.perform("getData", new Object[] { "" }, par1,
					this, "loadAfterLogin", session, "", new Object(), "1");
		} 
	}
	
	/**
	 * Final stage of the download: with marker "1" and non-null data it takes the list as the new
	 * calendarList; any other reply shows the not-loaded notice and leaves the list unchanged.
	 */
	@SuppressWarnings("unchecked")
	public void loadAfterLogin(Session session, String result, Object callback, String par2) {
		if (("-2").equals(result) || ("-1").equals(result)) {
			//Error No Contact
			getMyApplication().showHtmlDialog(this, getString(R.string.calendar_not_loaded));
			return;
		}
		if (("1").equals(par2)) {
			if (callback != null) {
				getMyApplication().calendarList = (ArrayList<Entry>)callback;
				displayAsText();

				Toast.makeText(this, Html.fromHtml(getString(R.string.calendar_loaded)), Toast.LENGTH_SHORT).show();
				//Save the calendar on the smartphone
				saveCalendarLocally();
				//update the refresh date
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
				// Stores the time per topic, so onCreate skips its automatic refresh until the
				// configured interval has passed again.
				prefs.putLong("lastCalendarUpdate"+myTopic, System.currentTimeMillis());
				prefs.commit(); 
				// Reloads from storage so calendarList and the status line reflect exactly what
				// was written.
				loadCalendarLocally();
			} else  {
				Toast.makeText(this, Html.fromHtml(getString(R.string.calendar_not_loaded)), Toast.LENGTH_SHORT).show();	
			}
		} else {
			Toast.makeText(this, Html.fromHtml(getString(R.string.calendar_not_loaded)), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Only the editor's request code 123 triggers a re-render; the result code is ignored, so a
	 * cancelled edit also redraws.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		if (requestCode == 123) {
			updateView(myRole);			
		}
	}
	
	/**
	 * Sets the role used by isAdmin and by both renderers, changes view visibility for that role,
	 * and re-renders; the parameter shadows the field it assigns.
	 */
	public void updateView(String myRole) {
		this.myRole = myRole;
		LinearLayout layout = (LinearLayout)findViewById(R.id.background11);
        if (!isAdmin()) {
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("caldaily", false)) { 
						layout.setVisibility(View.GONE);
						findViewById(R.id.background11).setVisibility(View.GONE);							
						findViewById(R.id.text).setVisibility(View.VISIBLE);
						displayAsText();
					} else {
						layout.setVisibility(View.VISIBLE);
						findViewById(R.id.background11).setVisibility(View.VISIBLE);							
						findViewById(R.id.text).setVisibility(View.GONE);
						displayAsText();
					}
		} else {
			layout.setVisibility(View.VISIBLE);
			findViewById(R.id.text).setVisibility(View.GONE);
			displayAsText();     
		}	
	}

	/**
	 * Null and any role other than "admin" or "owner" give false.
	 */
	public boolean isAdmin() {
		return (("admin").equals(myRole) || ("owner").equals(myRole));
	}

	
	/**
	 * Order matters: the text view is built first, then the expand lists are cleared so the
	 * rebuilt rows all start folded.
	 */
	private void displayAsText() {
		displayAsSingleText();
		collapsedAdmin.clear();
		collapsedUser.clear();
		collapsedList.clear();
		displayAsListOfTexts();
	}
	/**
	 * Builds one row per entry for editing roles, or one row per shared heading for other roles,
	 * and inflates a button-and-text row for each.
	 */
	private void displayAsListOfTexts() {
		String datetype = PreferenceManager.getDefaultSharedPreferences(this).getString("caldisplaystyle", "2");
		Entry.getKeyBeginning();
    	String [] caltitle = null;
    	String [] caltext = null;
    	// Description level 15 for editing roles and 1 otherwise; the value is only used in the
    	// editing branch.
    	int value = (("owner").equals(myRole) ? 15 : 1);
    	value = (("admin").equals(myRole) ? 15 : value); 

		// Row i maps to calendarList entry i, which the context menu and the reorder cases depend
		// on.
		if (("owner").equals(myRole) || ("admin").equals(myRole)) {
			collapsedList = collapsedAdmin;
					
        	//Create the 2 columns of the listbox
        	//The title; always visible
        	 caltitle = new String [getMyApplication().calendarList.size()];        	 
        	 caltext = new String [getMyApplication().calendarList.size()];
        	 		
			for(int i = 0; i < getMyApplication().calendarList.size(); i++) {
				//Put the title in the caltitle array
				caltitle[i] = getMyApplication().calendarList.get(i).getHtmlDescription(value);	
			}
			//The hidden info; only visible when un-hide, all except the title (the gui-title is an entry-instance)
			for(int i = 0; i < getMyApplication().calendarList.size(); i++) {
				// The hidden text lists every instance of the entry behind a bullet; an entry with
				// validity 0 and a non-zero date gets an extra "..." line.
				StringWriter sw = new StringWriter();
				ArrayList<EntryInstance> helplist2 = getMyApplication().calendarList.get(i).getEntryInstances();
					for(int j = 0; j < helplist2.size(); j++) { // run through all existing entry-instances
						sw.append("<br>");
						sw.append("&nbsp;&nbsp;<b><font color='black'>*</font></b>&nbsp;");
						sw.append(helplist2.get(j).toHtmlString(0));
					}
				if (getMyApplication().calendarList.get(i).getValidity() == 0 &&
						getMyApplication().calendarList.get(i).getDate() != 0) {
					// print the standard sequence of entry-instances
					sw.append("<br>");
					sw.append("&nbsp;&nbsp;<b><font color='black'>*</font></b>&nbsp;");											
					sw.append("...");
					sw.append("<br>");
				}
				caltext[i] = sw.toString();			
			}
		} else {
			// Groups entries whose level-1 description is the same into one row, keeping
			// first-seen order in allKeys because the Hashtables keep none.
			collapsedList = collapsedUser;
        	//Create the 2 columns of the listbox
        	//The title; always visible
        	
			Hashtable<String, ArrayList<Entry.EntryInstance>> allEntries = new Hashtable<String, ArrayList<Entry.EntryInstance>>();
			Hashtable<String, ArrayList<String>> allDescriptions = new Hashtable<String, ArrayList<String>>();
			ArrayList<String> allKeys = new ArrayList<String>();

			// For example, entries A (key K1), B (K2) and C (K1) give rows K1 and K2, where K1
			// collects the instances and level-14 descriptions of A and C.
			for(int i = 0; i < getMyApplication().calendarList.size(); i++) { // Collect the data in a tree structure

				String key = getMyApplication().calendarList.get(i).getHtmlDescription(1); 	// retrieve the key

				if (!allKeys.contains(key)) { // Make sure that there are records to avoid multiple entries with the same header line
					allKeys.add(key);
					ArrayList<EntryInstance> entry = new ArrayList<Entry.EntryInstance>();
					allEntries.put(key, entry);
					ArrayList<String> description = new ArrayList<String>();
					allDescriptions.put(key, description);
				}
				ArrayList<EntryInstance> list = allEntries.get(key);					
				list.addAll(getMyApplication().calendarList.get(i).getEntryInstances());
				ArrayList<String> list2 = allDescriptions.get(key);					
				String s = getMyApplication().calendarList.get(i).getHtmlDescription(14);
				list2.add(s);
			}
			caltitle = new String [allKeys.size()];        	 	
        	caltext = new String [allKeys.size()];
			for(int i = 0; i < allKeys.size(); i++) { // for each heading
				String key = allKeys.get(i);	 // one heading 
				// Removes the first "[[...]]" part from the shown heading only, for example "Run
				// [[x]] Mon" becomes "Run  Mon"; lookups still use the unmodified key.
				int pos1 = key.indexOf("[[");
				int pos2 = key.indexOf("]]");
				if (pos1 < pos2 && pos1 >= 0 && pos2 >= 0) {
					key = key.substring(0, pos1)+key.substring(pos2+2);					
				}
				caltitle[i] = "<h2><font color='black'>"+key+"</font></h2>";	
			}			
 			for(int i1 = 0; i1 < allKeys.size(); i1++) { // StringWriter for each heading row
				StringWriter sw = new StringWriter();
				String key = allKeys.get(i1);	 // one heading 

				
				// Style "1" or "2" adds the grouped descriptions, and style "0" or "2" adds the
				// dated lines below, so "2" shows both.
				if ("1".equals(datetype) || "2".equals(datetype)) {
					// print the description as one text
					ArrayList<String> description = allDescriptions.get(key);	
					for (int j = 0; j < description.size(); j++) {
						if (j > 0) sw.append("<br>");
						sw.append(description.get(j));
						sw.append("<br>");
					}
					sw.append("<br>");
				}
				if ("0".equals(datetype) || "2".equals(datetype)) {

					ArrayList<EntryInstance> helplist2 = allEntries.get(key);
					// Sorts the list stored in allEntries in place; the table is rebuilt on every
					// call, so no state carries over.
					Collections.sort(helplist2);//sort them for a sequence of their dates
					// Collect the distinct non-empty trimmed place and person values; with exactly
					// one, style "0" prints it once at the top, and with more than one it is
					// printed on each line.
					HashSet<String> set = new HashSet<String>();
					HashSet<String> set2 = new HashSet<String>();


						for(int j = 0; j < helplist2.size(); j++) { // find values in the user interface
							EntryInstance et = helplist2.get(j); 
							String s = et.getString(DATA_WHERE);
							if (s == null) s = "";
							s = s.trim();
							if (s.length() > 0) set.add(s.trim());
							String s2 = et.getString(DATA_WHO);
							if (s2 == null) s2 = "";
							s2 = s2.trim();
							if (s2.length() > 0) set2.add(s2.trim());
						}
						if ("0".equals(datetype)) {
							if (set.size() == 1) {
								String s = set.toArray()[0].toString().trim();
								if (s.length() > 0) sw.append("<u>"+s+"</u><br>");
							}
							if (set2.size() == 1) {
								String s = set2.toArray()[0].toString().trim();
								if (s.length() > 0) sw.append("<i>"+s+"</i><br>");
							}
							// In style "0", instances with validity 3 are printed through
							// displayValidity here and are skipped in the dated lines below.
							for(int j = 0; j < helplist2.size(); j++) { // for each row in the StringWriter
								if (helplist2.get(j).getValidity() == 3) {
									helplist2.get(j).displayValidity(sw);
									sw.append("<br>");
								}
							}
						}
						// Starting at epoch time makes the first dated instance open a month
						// heading, since its year or month will almost always differ.
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(0);
						
						boolean dots = false;
						for(int j = 0; j < helplist2.size(); j++) { // for each row in the StringWriter
							EntryInstance et1 = helplist2.get(j); 
							// Any instance with validity 0 and a non-zero date sets dots, which
							// adds one "..." line after the list.
							dots = (dots || (et1.getValidity() == 0 && et1.getDate() != 0));
							if (et1.getValidity() != 3) {
								Calendar cal1 = Calendar.getInstance();
								cal1.setTime(et1.date);
								// A heading is written whenever the month or year changes; for
								// example instances on 3 Mar, 20 Mar and 2 Apr get headings before
								// 3 Mar and 2 Apr.
								if (cal.get(Calendar.YEAR) != cal1.get(Calendar.YEAR) ||
										cal.get(Calendar.MONTH) != cal1.get(Calendar.MONTH)) {
									sw.append("<br><h3><font color='black'>"+SportyApplication.dDateTimeStampPostMonthYear.format(et1.date)+"</font></h3>");
									cal = cal1;
								}
								sw.append("<b><font color='blue'>*</font></b>&nbsp;");
								sw.append("<font color='black'><b>"+helplist2.get(j).toHtmlString(0)+"</b></font>");
								if (set.size() > 1 && et1.getString(DATA_WHERE) != null)
									sw.append("<br>&nbsp;&nbsp;&nbsp;<u>"+et1.getString(DATA_WHERE)+"</u>");
								// When both place and person vary, they share one indented line
								// separated by "; "; otherwise the person starts its own indented
								// line.
								if (set2.size() > 1 && et1.getString(DATA_WHO) != null) {

									if (set.size() > 1 && et1.getString(DATA_WHERE) != null)
										sw.append("; ");
									else
										sw.append("<br>&nbsp;&nbsp;&nbsp;");
									sw.append("<i>"+et1.getString(DATA_WHO)+"</i>");
								}
								sw.append("<br>");
							} 
						}
						if (dots) {
							sw.append("<b><font color='blue'>*</font></b>&nbsp;");											
							sw.append("<font color='black'><b>...</b></font>");													
						}


				}
	            caltext[i1] = sw.toString();
				
			}
			
		}
		// All rows are removed and rebuilt on each call, so the tags and expand state always match
		// the current arrays.
		LinearLayout layout = (LinearLayout)findViewById(R.id.background11);
		
		// just be sure to remove all views, they will be created fresh
		layout.removeAllViews();
		
		// now create the views
		for(int i = 0; i < caltitle.length; i++) {

			//Generate the buttons and texts for each instance
			LayoutInflater inflater = LayoutInflater.from(this);
			View topline = inflater.inflate(R.layout.cal_text_list_entry, null);
			
			//Set the buttons
			// The button hide or unhide the text
			Button b = (Button)topline.findViewById(R.id.collapsed);
			// The row index is kept as the tag so buttonClickListener knows which index to toggle.
			b.setTag(i);
			// The text
			TextView tv = (TextView)topline.findViewById(R.id.textView);
			tv.setTag(i);
			String caltextHash = caltitle[i];
			// An index held in collapsedList shows title plus details with the up arrow; any other
			// index shows the title only with the down arrow.
			if (collapsedList.contains(i)) {
				caltextHash = caltextHash+caltext[i];
				b.setBackgroundResource(R.drawable.arrow_up);
			} else {
				b.setBackgroundResource(R.drawable.arrow_down);
			}
			Button b1 = (Button)topline.findViewById(R.id.menu);
			// Only editing roles get the menu button with its index tag; for others it is hidden,
			// so no row context menu can target grouped rows.
			if ("owner".equals(myRole) || "admin".equals(myRole))  {
				b1.setBackgroundResource(R.drawable.menu_selected);
				b1.setTag(i);
			} else {				
				(b1).setVisibility(View.GONE);
			}	
			b.setOnClickListener(buttonClickListener);
			b1.setOnClickListener(menuButtonListener);
			CalendarMaintain.this.registerForContextMenu(b1);
			tv.setText(Html.fromHtml(caltextHash));
			topline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.addView(topline);
		}
	}
	
	/**
	 * Builds the one-page HTML from calendarList, used both for the text view and for printing;
	 * the style preference decides which parts appear.
	 */
	private String getAsSingleText() {
		StringWriter sw = new StringWriter();

		String datetype = PreferenceManager.getDefaultSharedPreferences(this).getString("caldisplaystyle", "2");
		
		Hashtable<String, ArrayList<String>> allDescriptions = new Hashtable<String, ArrayList<String>>();
		ArrayList<String> allKeys = new ArrayList<String>();

		// Groups descriptions by level-1 key in first-seen order, the same way the user row list
		// does.
		for(int i = 0; i < getMyApplication().calendarList.size(); i++) { // Collect the data in a tree structure

			String key = getMyApplication().calendarList.get(i).getHtmlDescription(1); 	// retrieve the key

			if (!allKeys.contains(key)) { // Make sure that there are records to avoid multiple entries with the same header line
				allKeys.add(key);
				ArrayList<String> description = new ArrayList<String>();
				allDescriptions.put(key, description);
			}
			String s = getMyApplication().calendarList.get(i).getHtmlDescription(14);
			ArrayList<String> list2 = allDescriptions.get(key);					
			list2.add(s);
		}

		for(int i = 0; i < allKeys.size(); i++) { // for each heading
			String key = allKeys.get(i);	 // one heading 
			String key2 = key;
			int pos1 = key.indexOf("[[");
			int pos2 = key.indexOf("]]");
			if (pos1 < pos2 && pos1 >= 0 && pos2 >= 0) {
				key2 = key.substring(0, pos1)+key.substring(pos2+2);					
			}

			// Headings and descriptions appear only for styles "1" and "2"; the dated list further
			// down is skipped only for "1".
			if ("1".equals(datetype) || "2".equals(datetype)) {
				sw.append("<h2><font color='black'>"+key2+"</font></h2>");

				// print the description as one text
				ArrayList<String> description = allDescriptions.get(key);	
				for (int j = 0; j < description.size(); j++) {
					if (j > 0) sw.append("<br>");
					sw.append(description.get(j));
					sw.append("<br>");
				}
				sw.append("<br>");
			}
		}

		// - SingleText
		// - 3 different views
		// >>> datetype: 0, 1, 2
		// 0: nur line by line    -   (0)
		// 1: detailed               -	 (1)
		// 2: detailed then line by line   -   (2)	

		if (!datetype.equals("1")) {

			// Merges the instances of every entry whose validity is not 3 into one list through
			// Entry.mergeList; the month headings below assume date order.
			ArrayList<EntryInstance> helplist = new ArrayList<EntryInstance>();

			for(int i = 0; i < getMyApplication().calendarList.size(); i++) { // run through all entries, not only selected calendars
				getMyApplication().calendarList.get(i).getHtmlDescription(1);

				if (getMyApplication().calendarList.get(i).getValidity() != 3) {
					helplist = Entry.mergeList(helplist, getMyApplication().calendarList.get(i).getEntryInstances());
				}
			}
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(0);

			// format the output in date-rows     		
			for (int j = 0; j < helplist.size(); j++) {
				EntryInstance et = helplist.get(j); 
				Calendar cal1 = Calendar.getInstance();
				cal1.setTime(et.date);
				// Writes a month heading on each change of month or year, then each instance
				// followed by its level-775 description on an indented line.
				if (cal.get(Calendar.YEAR) != cal1.get(Calendar.YEAR) ||
						cal.get(Calendar.MONTH) != cal1.get(Calendar.MONTH)) {
					sw.append("<br><h3><font color='black'>"+SportyApplication.dDateTimeStampPostMonthYear.format(et.date)+"</font></h3>");
					cal = cal1;
				}

				sw.append("<b><font color='blue'>*</font></b>&nbsp;");	
				sw.append("<font color='black'><b>"+et.toHtmlString(0)+"</b></font><br>");
				sw.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				sw.append(et.getHtmlDescription(775));
				sw.append("<br>");
			}
		}
		
		// For the person with that fixed name, the same text is also written to a timestamped
		// "CAL_" file in a public external folder; failures are only printed.
		if (getMyApplication().selectedPerson() != null &&
				"123EVII456".equals(getMyApplication().selectedPerson().getName())) {
			 try {
				 String fn = "CAL_"+SportyApplication.dDateTimeStampPostNDHa.format(new Date())+".txt";
					File file = Environment.getExternalStoragePublicDirectory("Sport-Ii");
		 			
					file.mkdirs();
					String s = file+"/"+fn;
				    
				    // Open a random access file stream for writing.
				    RandomAccessFile raf = new RandomAccessFile(new File(s), "rwd");
				    // Mode "rwd" writes the content and file metadata through to storage on each
				    // update.
				    raf.writeBytes(sw.toString());
				    raf.close();    				    
			 } catch (FileNotFoundException e) {
		 		e.printStackTrace();
		 	} catch (IOException e) {
				e.printStackTrace();
			}
		}


		return sw.toString();
	}
	
	/**
	 * Runs on every displayAsText, even while the text view is hidden, so the text is already
	 * current when the view is switched.
	 */
	private void displayAsSingleText() {
 		((TextView)findViewById(R.id.text)).setText(Html.fromHtml(getAsSingleText()));
    }		
	
    /**
     * Loads the single-text HTML into a new WebView and starts printing only when the page has
     * finished loading, because the print adapter needs the rendered content.
     */
    protected void doWebViewPrint() {
        
    	// Create a WebView object specifically for printing    	
        WebView printView = new WebView(this);
        
        // retrieve the height of the text                
    	mWebTextHeight  = printView.getSettings().getDefaultFontSize();
    	// Returning false lets the WebView load links itself, and onPageFinished hands the loaded
    	// view to createWebPrintJob.
    	printView.setWebViewClient(new WebViewClient() {
	        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
			}

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("PRINT", "page finished loading " + url);
                createWebPrintJob(view);
                mWebView = null;
            }
        });
        
        // Generate an HTML document on the fly:
        String htmlDocument = getAsSingleText();
        // Relative references in the HTML resolve against the app's asset folder through this base
        // URL.
        printView.loadDataWithBaseURL("file:///android_asset/", htmlDocument, "text/HTML", "UTF-8", null);

        // Keep a reference to WebView object until you pass the PrintDocumentAdapter
        // to the PrintManager
    	mWebView = printView;
    }

    /**
     * Hands the WebView's print adapter to the system print service with default attributes and
     * the app name plus " Document" as job name.
     */
    private void createWebPrintJob(WebView webView) {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        
    	String jobName = getString(R.string.app_name) + " Document";

        // Create a print job with name and adapter instance        
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());

    }



	// The Listener for any click of the edit field of calendartexts
    CompoundButton.OnCheckedChangeListener checkboxlistener = new CompoundButton.OnCheckedChangeListener() {
    	@Override
    	public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
       	}             		
	};

	// The Listener for the menu buttons of the text descriptions
	View.OnClickListener menuButtonListener =  new View.OnClickListener() {

		// Opens the context menu for the tapped row button; onCreateContextMenu reads the button's
		// tag to find the entry.
		@Override
		public void onClick(View v) {
			CalendarMaintain.this.openContextMenu(v);			
		}
	};
	
	// The Listener for the buttons of the text descriptions
	View.OnClickListener buttonClickListener =  new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// num is an Integer, so remove(num) removes by value rather than by position; an int
			// there would remove whatever sits at that position.
			Integer num = (Integer)v.getTag();
			if (collapsedList.contains(num)) {
				collapsedList.remove(num);
			} else {
				collapsedList.add(num);
			}
			// Rebuilds only the rows, not through displayAsText, which would clear every expand
			// state.
			displayAsListOfTexts();//rebuild the whole LayoutView with selected changes
		}
	};
	
}
