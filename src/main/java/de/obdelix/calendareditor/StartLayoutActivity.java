/*
 * Edits one calendar Entry through a form whose lower part is rebuilt from row templates. onCreate
 * copies the entry to edit, or builds a new one, registers each spinner label with its template,
 * and adds a MainView whose size callback calls initChildren. initChildren inflates the form,
 * fills the three spinners and wires their listeners. Each selection runs updateValidity,
 * updateTime or updateDate, which hide the template views and call displayChildren to stack the
 * chosen template below its spinner. The widget listeners write straight into selectedEntry
 * through the slot number kept in each view's viewType tag, and the menu handlers store that entry
 * in the application's calendar list.
 */
package de.obdelix.calendareditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.obdelix.calendareditor.model.Entry;
import de.obdelix.sportii.MyActivity;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.lite.R;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class StartLayoutActivity extends MyActivity implements View.OnClickListener, CalendarConstants {

	/**
	 * The entry being edited; every listener writes into it. Saving puts this very object into the
	 * calendar list, so the save handlers replace it with a fresh Entry unless an existing entry
	 * is being edited.
	 */
	private Entry selectedEntry;
	private float spinnerTextHeight;
	/**
	 * Label of the current validity choice and the key into layoutDefinitions for updateValidity;
	 * fillSpinner resets it to the first label until the sp1 listener reports the real selection.
	 */
	protected String selectedValidity;
	/**
	 * Maps each localized spinner label to its row template: rows of fields, each field an Object
	 * array holding a view id, then an entry slot or label, then an optional extra (see
	 * displayChildren).
	 */
	private Hashtable<String, Object[][][]> layoutDefinitions = new Hashtable<String, Object[][][]>();
	/**
	 * Label of the current time choice, used by updateTime and updateValidity as the key for the
	 * template below sp2.
	 */
	private String selectedTime;
	
	/**
	 * Copies an EditText's text into selectedEntry at the slot held in that view's viewType tag.
	 * It looks the view up by id on every change instead of holding it, so id must be set before
	 * the watcher is added and the tag before the first edit.
	 */
	public class MyKeyListenr implements TextWatcher{
		public int id;
		public Activity activity;
		
		public MyKeyListenr(Activity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			View view = StartLayoutActivity.this.findViewById(id);
			Integer type = (Integer)view.getTag(R.plurals.viewType);
			
			// The exact class check means only a plain EditText is written, not a subclass.
			if(view.getClass()==EditText.class){
				EditText et = (EditText)view;
				selectedEntry.set(type.intValue(), et.getText().toString());
			}
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Repeats the write from onTextChanged; both store the full current text, so the
			// second write leaves the same value.
			View view = StartLayoutActivity.this.findViewById(id);
			Integer type = (Integer)view.getTag(R.plurals.viewType);
			
			if(view.getClass()==EditText.class){
				EditText et = (EditText)view;
				selectedEntry.set(type.intValue(), et.getText().toString());
			}
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
	}
	/**
	 * Opens a date dialog seeded with year, month and day. On OK it stores the choice in slot
	 * entry as year*10000+month*100+day with the zero-based month, e.g. 2024, month index 4, day
	 * 17 gives 20240417.
	 */
	public class MyDatePickerListener implements View.OnClickListener {
		public int year,month,day;
		public int entry;

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(StartLayoutActivity.this);
			builder.setView(LayoutInflater.from(StartLayoutActivity.this).inflate( R.layout.datepicker, null));
			builder.setMessage(R.string.cal_set_date);
			builder.setPositiveButton(getString(R.string.dia_ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// StartLayoutActivity.this is needed because the callback's own dialog
					// parameter hides the activity field of the same name, which holds the dialog
					// created below.
					DatePicker dp = (DatePicker)StartLayoutActivity.this.dialog.findViewById(R.id.datePicker1);
					year = dp.getYear(); month = dp.getMonth(); day = dp.getDayOfMonth();
					selectedEntry.set(entry,year*10000+month*100+day);
					// Rebuilding the spinners lets their selection listeners redraw the templates,
					// so the button shows the newly stored date.
					fillSpinner();
				}
			});
			builder.setNegativeButton(getString(R.string.dia_cancel), null);
			// Kept in the activity field so the OK callback above can find the picker inside this
			// dialog.
			dialog = builder.create();
			dialog.show();
			// The picker is looked up only after show, since the dialog builds its content view at
			// that point.
			DatePicker dp = (DatePicker)dialog.findViewById(R.id.datePicker1);
			dp.init(year, month, day, null);
			
			
		}
		
	}
	/**
	 * Same flow as the date dialog, but stores minutes since midnight, e.g. 14:35 becomes 14*60+35
	 * = 875.
	 */
	public class MyTimePickerListener implements View.OnClickListener {
		public int hou,min;
		public int entry;

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(StartLayoutActivity.this);
			builder.setView(LayoutInflater.from(StartLayoutActivity.this).inflate( R.layout.timepicker, null));
			builder.setMessage(R.string.cal_set_time);
			builder.setPositiveButton(getString(R.string.dia_ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TimePicker tp = (TimePicker)StartLayoutActivity.this.dialog.findViewById(R.id.timePicker1);
					int h = tp.getCurrentHour(); 
					int m = tp.getCurrentMinute();
					selectedEntry.set(entry,h*60+m);
					fillSpinner();
				}
			});
			builder.setNegativeButton(getString(R.string.dia_cancel), null);
			dialog = builder.create();
			dialog.show();
			TimePicker tp = (TimePicker)dialog.findViewById(R.id.timePicker1);
			tp.setCurrentHour(hou);
			tp.setCurrentMinute(min);			
			
		}

	}
	
	/**
	 * Used only for its size callback: each non-zero size runs initChildren, and updateScreen
	 * reruns it with the last stored size.
	 */
	public class MainView extends View {
		private int height;
		private int width;
		private int orientation;
		
		public MainView(Context context){
			super(context);
		}

		public void updateScreen() {
			initChildren(width,height,orientation);
		}

		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			orientation = getResources().getConfiguration().orientation;
			// Zero sizes are ignored so the form is not built before the view has been measured.
			if((w==0)||(h==0)){
				return;
			}
			// Swaps the sides so the longer one follows the orientation, e.g. w=800, h=480 in
			// portrait gives width 480 and height 800.
			width = w; height = h;
			if(orientation==Configuration.ORIENTATION_PORTRAIT){
				if(h<w) {
					height = w;
					width = h;
				}
			}
			else {
				if(h>w) {
					height = w;
					width = h;
				}
			}
			initChildren(width,height,orientation);
		}
	}
	private MainView mainview;
	private CompoundButton.OnCheckedChangeListener checkboxlistener;
	/**
	 * Last dialog opened by a date or time button; its OK callback reads the picker from here.
	 */
	AlertDialog dialog = null;
	private AdapterView.OnItemSelectedListener spinnerlistener;
	private String selectedDate;
	private TimePicker.OnTimeChangedListener timechangedlistener;
	private DatePicker.OnDateChangedListener datepickerlistener;
	private View.OnClickListener datesetlistener;
	private TextWatcher textwatcher;
	private String context,account;
	private boolean showProgressBar;
	private ArrayList<Entry.EntryInstance> entries;
	private Entry.EntryInstance entry;
	private View.OnClickListener timesetlistener;
	/**
	 * Index into the application's calendarList of the entry being edited, or -1 for a new one;
	 * save_entry uses it to replace that element in place.
	 */
	private int entryToChange = -1;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An index passed by the caller selects an existing entry to edit; -1 means a new entry.
        entryToChange  = getIntent().getIntExtra("de.obdelix.sportii.ENTRY",-1);
        
        setContentView(de.obdelix.sportii.lite.R.layout.empty_layout);
        getMyApplication().setLanguage(this);
        
       	if(entryToChange!=-1){
       		// Works on a copy, so edits reach the stored list only when save_entry writes this
       		// copy back.
       		selectedEntry = (Entry)getMyApplication().copyObject(getMyApplication().calendarList.get(entryToChange));
        }
        else {
	        selectedEntry = new Entry();
	        // A new entry starts with the club from the global property club1.v, or the given
	        // default.
	        selectedEntry.set(DATA_CLUB, 
	        		SportyApplication.globalProperty.getStringProperty("club1.v", "Sport-ii Test-Verein"));
        }
       	
       	// create listeners
       	checkboxlistener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Integer type = (Integer)buttonView.getTag(R.plurals.viewType);
				selectedEntry.set(type.intValue(), isChecked);
			}
		};
		// Writes the chosen position into the slot from the spinner's tag; no selection stores -1.
		spinnerlistener = new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				Integer type = (Integer)parent.getTag(R.plurals.viewType);
				selectedEntry.set(type.intValue(), pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Integer type = (Integer)parent.getTag(R.plurals.viewType);
				selectedEntry.set(type.intValue(), -1);
			}
		};	

		// Stores the time as minutes since midnight in the slot named by the picker's tag.
		timechangedlistener = new TimePicker.OnTimeChangedListener(){
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				Integer type = (Integer)view.getTag(R.plurals.viewType);
				selectedEntry.set(type.intValue(), hourOfDay*60+minute);
			}
		};
		// Stores the date as year*10000+monthOfYear*100+dayOfMonth, with the zero-based month from
		// DatePicker.
		datepickerlistener = new DatePicker.OnDateChangedListener(){
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Integer type = (Integer)view.getTag(R.plurals.viewType);
				selectedEntry.set(type.intValue(), year*10000+monthOfYear*100+dayOfMonth);
			}
		};
		
		datesetlistener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(StartLayoutActivity.this);
				builder.setView(LayoutInflater.from(StartLayoutActivity.this).inflate( R.layout.datepicker, null));
				builder.setMessage("Set Date");
				builder.setPositiveButton(getString(R.string.dia_ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setNegativeButton(getString(R.string.dia_cancel), null);
				dialog = builder.create();
				dialog.show();
			}
		};	
        	
        
        
		// Registers exactly the labels the three spinners offer, so each selection finds a
		// template; keys and spinner items both come from the same localized string resources.
		layoutDefinitions .put(getString(R.string.s3_1) , guel1);
		layoutDefinitions .put(getString(R.string.s3_2) , guel2);
		layoutDefinitions .put(getString(R.string.s3_3) , guel3);
		layoutDefinitions .put(getString(R.string.s3_4) , guel4);

		layoutDefinitions .put(getString(R.string.s2_1) , zeit1);
		layoutDefinitions .put(getString(R.string.s2_2) , zeit2);
		layoutDefinitions .put(getString(R.string.s2_3) , zeit3);
		
		layoutDefinitions .put(getString(R.string.s1_1) , date1);
		layoutDefinitions .put(getString(R.string.s1_2) , date2);
		layoutDefinitions .put(getString(R.string.s1_3) , date3);
		layoutDefinitions .put(getString(R.string.s1_5) , date5);
		layoutDefinitions .put(getString(R.string.s1_6) , date6);
		layoutDefinitions .put(getString(R.string.s1_7) , date7);
		layoutDefinitions .put(getString(R.string.s1_8) , date8);
		layoutDefinitions .put(getString(R.string.s1_9) , date9);
		layoutDefinitions .put(getString(R.string.s1_10), date10);
		
        // Adding this view starts its size callback, which builds the form; initChildren then
        // clears the main layout, this view included.
        mainview = new MainView(this);
        mainview.invalidate();
        ((RelativeLayout)findViewById(R.id.main)).addView(mainview);
        // Missing intent extras fall back to fixed defaults.
        context = getIntent().getStringExtra("context");
        if(context==null) context = "sportii";
        account = getIntent().getStringExtra("account");
        if(account==null) account = "testaccount";
		showProgressBar = getIntent().getBooleanExtra("showprogressbar",true); 
    }

	/**
	 * Rebuilds the whole form from a fresh inflation, so every widget value is reloaded from
	 * selectedEntry; any previous view state is dropped.
	 */
	public void initChildren(int width, int height, int orientation) {
		new Rect(0,0,width-1,height-1);
		
		((RelativeLayout)findViewById(R.id.main)).removeAllViews();
		LayoutInflater factory = LayoutInflater.from(this);
		View contents = factory.inflate(R.layout.entry, null);
		((RelativeLayout)findViewById(R.id.main)).addView(contents);

	    findViewById(R.id.backmain).setBackgroundDrawable(getMyApplication().getBackgroundDrawable());

	    setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.calendar_editor)));
	    setMenu(0,null,R.drawable.menu_unselected,0);
	    setMenu(1,null,R.drawable.saveimage,R.id.save_entry);
	    setMenu(2,null,R.drawable.add_entry,R.id.add_entry);
	    setMenu(3,null,R.drawable.history,R.id.show_dates);
	    setMenu(4,null,R.drawable.help,R.id.help);
		
		registerForContextMenu(R.menu.calendar_edit);
		
		// Hides every template view; displayChildren makes visible only the ones the current
		// choices name, through setPosition.
		for(int i=0;i<((RelativeLayout)findViewById(R.id.background1)).getChildCount();i++){
			((RelativeLayout)findViewById(R.id.background1)).getChildAt(i).setVisibility(View.GONE);
		}	
		// The spinners are filled before their listeners are attached below; the listeners still
		// fire once the spinners are laid out, then set the labels and redraw the templates.
		fillSpinner();
		
		
		// define listeners after display of spinner
		Spinner sp1 = (Spinner)findViewById(R.id.sp1);
		if(sp1!=null){
			// Stores the validity position and label, then redraws the validity, time and date
			// templates.
			sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view ,
						int pos, long id) {
					String val = (String)((Spinner)parent).getSelectedItem();
					selectedValidity = val;
					selectedEntry.setValidity(pos);
					updateValidity();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		
		Spinner sp2 = (Spinner)findViewById(R.id.sp2);
		if(sp2!=null){
			// Stores the time position and label, then redraws the time and date templates.
			sp2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view ,
						int pos, long id) {
					String val = (String)((Spinner)parent).getSelectedItem();
					selectedTime = val;
					selectedEntry.setTime(pos);
					updateTime();

				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		
		Spinner sp3 = (Spinner)findViewById(R.id.sp3);
		if(sp3!=null){
			// Stores the date position and label, then redraws only the date template.
			sp3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view ,
						int pos, long id) {
					String val = (String)((Spinner)parent).getSelectedItem();
					selectedDate = val;
					selectedEntry.setDate(pos);
					updateDate();
					
					
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
		}
		

		// Fixed rows: each label sits below the previous row, and each edit text sits right of the
		// What label and aligned to the right edge of background1, so the three fields share one
		// left edge.
		setPosition(findViewById(R.id.data_what),R.id.background1, R.id.background1,0,0);
		setPosition(findViewById(R.id.date_what_et),R.id.background1, R.id.data_what,0,R.id.background1);
		// Text is set before the watcher is added, so loading the stored value writes nothing
		// back.
		MyKeyListenr mk = new MyKeyListenr(this);
		mk.id = R.id.date_what_et;
		((EditText)findViewById(R.id.date_what_et)).removeTextChangedListener(mk);
		((EditText)findViewById(R.id.date_what_et)).setText(selectedEntry.getString(DATA_WHAT));
		((EditText)findViewById(R.id.date_what_et)).addTextChangedListener(mk);
		findViewById(R.id.date_what_et).setTag(R.plurals.viewType,Integer.valueOf(DATA_WHAT));
		
		setPosition(findViewById(R.id.data_where),R.id.date_what_et, R.id.background1,0,0);
		setPosition(findViewById(R.id.date_where_et),R.id.date_what_et, R.id.data_what,0,R.id.background1);
		MyKeyListenr mk2 = new MyKeyListenr(this);
		mk2.id = R.id.date_where_et;
		((EditText)findViewById(R.id.date_where_et)).removeTextChangedListener(mk2);
		((EditText)findViewById(R.id.date_where_et)).setText(selectedEntry.getString(DATA_WHERE));
		((EditText)findViewById(R.id.date_where_et)).addTextChangedListener(mk2);
		findViewById(R.id.date_where_et).setTag(R.plurals.viewType,Integer.valueOf(DATA_WHERE));
		
		setPosition(findViewById(R.id.data_who),R.id.date_where_et, R.id.background1,0,0);
		setPosition(findViewById(R.id.date_who_et),R.id.date_where_et, R.id.data_what,0,R.id.background1);
		
		MyKeyListenr mk3 = new MyKeyListenr(this);
		mk3.id = R.id.date_who_et;
		((EditText)findViewById(R.id.date_who_et)).removeTextChangedListener(mk3);
		((EditText)findViewById(R.id.date_who_et)).setText(selectedEntry.getString(DATA_WHO));
		((EditText)findViewById(R.id.date_who_et)).addTextChangedListener(mk3);
		findViewById(R.id.date_who_et).setTag(R.plurals.viewType, Integer.valueOf(DATA_WHO));
		
		// sp1 goes below the Who field; every template row hangs off it.
		setPosition(findViewById(R.id.sp1),R.id.date_who_et, R.id.background1,0,R.id.background1);
		
		// Lays out the templates below sp1 with the labels fillSpinner left.
		updateValidity();	
		
	}
	
	

	/**
	 * Hides all template views, then stacks the validity template below sp1, sp2 below that, the
	 * time template, sp3 and the date template. Returns the id of the lowest view. Validity
	 * position 3 hides sp2 and sp3 and skips the time and date templates.
	 */
	protected int updateValidity() {
		int ret = 0;
		hide(VALID_VIEWS);
		hide(TIME_VIEW);
		hide(DATE_VIEW);
		ret = displayChildren(selectedValidity,R.id.sp1,R.id.background1);
		// Falls back to the spinner itself when displayChildren gives no anchor, so sp2 still has
		// a view to sit below.
		if(ret==0) ret = R.id.sp1;
		if(selectedEntry.getValidity()==3){
			findViewById(R.id.sp2).setVisibility(View.GONE);
			findViewById(R.id.sp3).setVisibility(View.GONE);
			return ret;
		}
		setPosition(findViewById(R.id.sp2),ret, R.id.background1,0,R.id.background1);
		ret = displayChildren(selectedTime,R.id.sp2,R.id.background1);
		if(ret==0) ret = R.id.sp2;
		setPosition(findViewById(R.id.sp3),ret, R.id.background1,0,R.id.background1);
		ret = displayChildren(selectedDate,R.id.sp3,R.id.background1);
		mainview.invalidate();
		return ret;
	}
	
	/**
	 * Redraws only from sp2 downwards; sp2 keeps its place because the validity template above it
	 * is unchanged.
	 */
	protected int updateTime() {
		int ret = 0;
		if(selectedEntry.getValidity()==3){
			return ret;
		}
		hide(TIME_VIEW);
		hide(DATE_VIEW);
		ret = displayChildren(selectedTime,R.id.sp2,R.id.background1);
		if(ret==0) ret = R.id.sp2;
		setPosition(findViewById(R.id.sp3),ret, R.id.background1,0,R.id.background1);
		ret = displayChildren(selectedDate,R.id.sp3,R.id.background1);
		mainview.invalidate();
		return ret;
	}
	
	/**
	 * Redraws only the date template under sp3; validity position 3 leaves everything as is.
	 */
	protected int updateDate() {
		int ret = 0;
		if(selectedEntry.getValidity()==3){
			return ret;
		}
		hide(DATE_VIEW);
		ret = displayChildren(selectedDate,R.id.sp3,R.id.background1);
		mainview.invalidate();
		return ret;
	}

	/**
	 * Each id must resolve to a view in the current layout.
	 */
	private void hide(int[] removeFrom) {
		for(int i=0;i<removeFrom.length;i++){
			findViewById(removeFrom[i]).setVisibility(View.GONE);
		}
		
	}

	// Lays out the template rows: each view goes right of the previous one,
	// the next row goes below the highest-ranked view of the current row.
	private int displayChildren(String selectedValidity, int top, int main) {
		// Ranks decide which view anchors the next row: TextView 1, CheckBox and Spinner 2,
		// EditText and Button 3, LinearLayout 4, DatePicker 5, any other class -1. The strict
		// comparison keeps the first view of the highest rank, e.g. a row of TextView, EditText,
		// Button anchors on the EditText.
		int max = 0;
		int bottom = top;
		int view = 0;
		// A null label returns the given top unchanged, so callers place the next spinner right
		// under the previous one; a non-null label must be a key registered in onCreate.
		if(selectedValidity!=null) {
		System.out.println(">>> "+selectedValidity);}
		else return bottom;
		
		Object[][][] templateArray = layoutDefinitions.get(selectedValidity);
		for(int i=0;i<templateArray.length;i++){
			int right = main;
			// Reset per row, so a row of empty fields leaves top unchanged and the next row starts
			// at the same place.
			bottom = top;
			for(int j=0;j<templateArray[i].length;j++){
				if(templateArray[i][j].length>0){
					Object[] field = templateArray[i][j];
					// field[0] is the view id; an Integer field[1] is the entry slot the view
					// reads and writes, defaulting to 0.
					int viewid = ((Integer)field[0]).intValue();
					int entry = 0;
					if(field.length>1){
						if(field[1].getClass()==Integer.class){
							entry = ((Integer)field[1]).intValue();
						}
					}
					View view1 = findViewById(viewid);
					// The slot tag is what the shared listeners read to know where to write.
					view1.setTag(R.plurals.viewId, Integer.valueOf(viewid));
					view1.setTag(R.plurals.viewType, Integer.valueOf(entry));
					
					if(view1.getClass()==TextView.class){
						TextView tv = (TextView)view1;
						view = 1;
						setPosition(tv,top, right, 0,0);
						// For a TextView, field[1] doubles as its label: a String is used as is,
						// an Integer as a string resource id.
						if(field.length>1){
							Object obj = field[1];
							if(obj.getClass()==String.class){
								tv.setText((String)obj);
							}
							else if(obj.getClass()==Integer.class){
								tv.setText(getString((Integer)obj));
							}
						}
						right = viewid;
					}

					else if(view1.getClass()==CheckBox.class){
						CheckBox cb = (CheckBox)view1;
						cb.setChecked(selectedEntry.getBool(entry));
						cb.setOnCheckedChangeListener(checkboxlistener);
						view = 2;
						setPosition(view1, top, right, 0, 0);
						// Checkbox text comes from field[2], its checked state from the boolean
						// slot.
						if(field.length>2){
							Object obj = field[2];
							if(obj.getClass()==String.class){
								cb.setText((String)obj);
							}
							else if(obj.getClass()==Integer.class){
								cb.setText(getString((Integer)obj));
							}
						}
						right = viewid;
					}

					else if(view1.getClass()==Spinner.class){
						Spinner sp = ((Spinner)view1);
						// The stored position is read before displayContents sets a new adapter
						// and applied after it, so the new list shows the saved choice.
						int selected = selectedEntry.getInt(entry);
						sp.setOnItemSelectedListener(spinnerlistener);
						view = 2;
						setPosition(view1, top, right, 0, 0);
						if(field.length>2){
							Object obj = field[2];
							if(obj.getClass()==Integer.class){
								int idArray = ((Integer)obj).intValue();
								displayContents(sp,idArray);
							}
						}
						sp.setSelection(selected);
						right = viewid;
					}
					
					else if(view1.getClass()==EditText.class){
						EditText et = (EditText)view1;
						et.setText(selectedEntry.getString(entry));
						MyKeyListenr mk = new MyKeyListenr(this);
						mk.id = viewid;
						et.removeTextChangedListener(mk);
						et.addTextChangedListener(mk);
						view = 3;
						setPosition(view1, top, right, 0, 0);
						// An Integer field[2] sets the field width in ems.
						if(field.length>2){
							Object obj = field[2];
							if(obj.getClass()==Integer.class){
								et.setEms(((Integer)obj).intValue());
							}
						}
						right = viewid;
					}
					else if(view1.getClass()==LinearLayout.class){
						LinearLayout ll = ((LinearLayout)view1);
						// Only a LinearLayout whose first child is a TimePicker is wired. The tags
						// are copied onto the picker because timechangedlistener reads them from
						// the picker itself.
						if((ll.getChildAt(0)).getClass()==TimePicker.class){
							TimePicker tp = (TimePicker)ll.getChildAt(0);
							tp.setTag(R.plurals.viewId, Integer.valueOf(viewid));
							tp.setTag(R.plurals.viewType, Integer.valueOf(entry));
							int val = selectedEntry.getInt(entry);
							// 0 counts as unset; otherwise the minutes are split back, e.g. 875
							// gives 14 h and 35 min.
							if(val!=0){
								int h = val/60;
								int min = val % 60;
								tp.setCurrentHour(h);
								tp.setCurrentMinute(min);
							}
							else {
								// set current time
								Calendar cal = Calendar.getInstance();
								int h = cal.get(Calendar.HOUR_OF_DAY);
								int min = cal.get(Calendar.MINUTE);
								// The current time is also written into the entry, so the saved
								// value matches what the picker shows.
								selectedEntry.set(entry, h*60+min);
								tp.setCurrentHour(h);
								tp.setCurrentMinute(min);
							}
							tp.setOnTimeChangedListener(timechangedlistener);
						}
						view = 4;
						setPosition(view1, top, right, 0, 0);
						right = viewid;
					}
					
					else if(view1.getClass()==Button.class){
						Button button = (Button)view1;
						view = 3;
						setPosition(view1, top, right, 0, 0);
						// The button's own tag picks its role: "DP" is a date button, "TP" a time
						// button, and any other button is hidden.
						if("DP".equals(button.getTag())){
							int date = selectedEntry.getInt(entry);
							// An unset date is replaced by today and stored, so the dialog and
							// entry agree.
							if(date==0){
								Calendar cal = Calendar.getInstance();
								int y = cal.get(Calendar.YEAR);
								int m = cal.get(Calendar.MONTH);
								int d = cal.get(Calendar.DAY_OF_MONTH);
								selectedEntry.set(entry, y*10000+m*100+d);
								// The Date constructor takes the year minus 1900 and a zero-based
								// month, which matches the stored month index.
								button.setText(SportyApplication.dDateOnly4.format(new Date(y-1900, m, d))); 
								MyDatePickerListener mp = new MyDatePickerListener();
								mp.entry = entry;
								mp.year = y; mp.month = m; mp.day = d;
								button.setOnClickListener(mp);
							}
							else {
								// Splits the stored number back, e.g. 20240417 gives y 2024, m
								// 417/100 = 4, d 17.
								int y = date/10000;
								int m = (date%10000)/100;
								int d = date % 100;
								button.setText(SportyApplication.dDateOnly4.format(new Date(y-1900, m, d))); 
								MyDatePickerListener mp = new MyDatePickerListener();
								mp.entry = entry;
								mp.year = y; mp.month = m; mp.day = d;
								button.setOnClickListener(mp);
							}
						}
						else if("TP".equals(button.getTag())){
							int time = selectedEntry.getInt(entry);
							if(time!=0){
								int h = time/60;
								int min = time % 60;
								// Only the time part of this Date is formatted, so the placeholder
								// year, month and day do not show.
								button.setText(SportyApplication.dTimeOnly.format(new Date(0, 0, 0, h, min, 0)));
								MyTimePickerListener mp = new MyTimePickerListener();
								mp.entry = entry;
								mp.hou = h; mp.min = min;
								button.setOnClickListener(mp);
							}
							else {
								//set default time
								Calendar cal = Calendar.getInstance();
								int h = cal.get(Calendar.HOUR_OF_DAY);
								int min = cal.get(Calendar.MINUTE);
								selectedEntry.set(entry, h*60+min);
								button.setText(SportyApplication.dTimeOnly.format(new Date(0, 0, 0, h, min, 0)));
								MyTimePickerListener mp = new MyTimePickerListener();
								mp.entry = entry;
								mp.hou = h; mp.min = min;
								button.setOnClickListener(mp);
							}
							
						}
						
						else {
							(findViewById(viewid)).setVisibility(View.INVISIBLE);
						}
						right = viewid;
					}
					else if(view1.getClass()==DatePicker.class){
						DatePicker dp = (DatePicker)view1;
						int date = selectedEntry.getInt(entry);
						// Same rule as the date button: 0 means unset and today is stored.
						if(date==0){
							Calendar cal = Calendar.getInstance();
							int y = cal.get(Calendar.YEAR);
							int m = cal.get(Calendar.MONTH);
							int d = cal.get(Calendar.DAY_OF_MONTH);
							selectedEntry.set(entry, y*10000+m*100+d);
							dp.init(y, m, d, datepickerlistener);
						}
						else {
							int y = date/10000;
							int m = (date%10000)/100;
							int d = date % 100;
							dp.init(y, m, d, datepickerlistener);
						}
						view = 5;
						setPosition(view1, top, right, 0, 0);
						right = viewid;
					}
					else {
						view = -1;
					}
					
					if(max<view){
						max = view;
						bottom = viewid;
					}
				}
			}
			top = bottom;
			max = 0;
		}
		// After the last row top holds that row's anchor, which callers use to place the next
		// spinner.
		return top;
	}
	

	/**
	 * Each display call sets a new adapter, resets its label to the first item and selects the
	 * entry's stored position.
	 */
	private void fillSpinner() {
		displayValidity();
		displayTime();
		displayDate();
	}

	/**
	 * List order must match the positions Entry stores through setDate, because the spinner index
	 * is saved and restored as is; these labels are also the date keys in layoutDefinitions.
	 */
	private void displayDate() {
		TextHeightAdapter<String> adapter = new TextHeightAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter.textHeight = spinnerTextHeight;
		adapter.textLines = 1;
		ArrayList<String> list = new ArrayList<String>();
		selectedDate = getString(R.string.s1_1);
		list.add(getString(R.string.s1_1));
		list.add(getString(R.string.s1_2));
		list.add(getString(R.string.s1_3));
		list.add(getString(R.string.s1_5));
		list.add(getString(R.string.s1_6));
		list.add(getString(R.string.s1_7));
		list.add(getString(R.string.s1_8));
		list.add(getString(R.string.s1_9));
		list.add(getString(R.string.s1_10));
		for(String element:list){
			adapter.add(element);
		}
		((Spinner)findViewById(R.id.sp3)).setAdapter(adapter);
		((Spinner)findViewById(R.id.sp3)).setSelection(selectedEntry.getDate());
		
	}

	private void displayTime() {
		TextHeightAdapter<String> adapter = new TextHeightAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter.textHeight = spinnerTextHeight;
		adapter.textLines = 1;
		ArrayList<String> list = new ArrayList<String>();
		selectedTime = getString(R.string.s2_1);
		list.add(getString(R.string.s2_1));
		list.add(getString(R.string.s2_2));
		list.add(getString(R.string.s2_3));
		for(String element:list){
			adapter.add(element);
		}
		((Spinner)findViewById(R.id.sp2)).setAdapter(adapter);
		((Spinner)findViewById(R.id.sp2)).setSelection(selectedEntry.getTime());
	}

	private void displayValidity() {
		TextHeightAdapter<String> adapter = new TextHeightAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter.textHeight = spinnerTextHeight;
		adapter.textLines = 1;
		ArrayList<String> list = new ArrayList<String>();
		selectedValidity = getString(R.string.s3_1);
		list.add(getString(R.string.s3_1));
		list.add(getString(R.string.s3_2));
		list.add(getString(R.string.s3_3));
		list.add(getString(R.string.s3_4));
		for(String element:list){
			adapter.add(element);
		}
		((Spinner)findViewById(R.id.sp1)).setAdapter(adapter);
		((Spinner)findViewById(R.id.sp1)).setSelection(selectedEntry.getValidity());
	}

	/**
	 * Loads a string-array resource into a spinner, using the same adapter settings as the three
	 * main spinners.
	 */
	private void displayContents(Spinner sp,int idArray) {
		ArrayList<String> list = new ArrayList<String>();
		String[] array = getResources().getStringArray(idArray);
		for(int i=0;i<array.length;i++){
			list.add(array[i]);
		}
		TextHeightAdapter<String> adapter = new TextHeightAdapter<String>(this,android.R.layout.simple_spinner_item, list);
		adapter.textHeight = spinnerTextHeight;
		adapter.textLines = 1;
		sp.setAdapter(adapter);
	}

	/**
	 * Makes v1 visible and replaces its RelativeLayout rules; getRules gives the live rule array,
	 * so zeroing it clears anchors left from an earlier layout. A 0 id adds no rule. Parameter
	 * names differ from the rules: top sets BELOW, right RIGHT_OF, bottom ALIGN_BOTTOM, left
	 * ALIGN_RIGHT.
	 */
	private void setPosition(View v1, int top, int right, int bottom, int left) {
		v1.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams rLayoutParams = (RelativeLayout.LayoutParams)(v1.getLayoutParams());
		int[] rules = rLayoutParams.getRules();
		for(int i=0;i<rules.length;i++){
			rules[i] = 0;
		}
		if(top!=0)
			rLayoutParams.addRule(RelativeLayout.BELOW, top);
		if(right!=0)
			rLayoutParams.addRule(RelativeLayout.RIGHT_OF, right);
		if(bottom!=0)
			rLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, bottom);
		if(left!=0)
			rLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, left);
		v1.setLayoutParams(rLayoutParams);
		
	}
	/**
	 * Sizes v1 as percentages of r, e.g. width 480 with leftTenth 10 and rightTenth 60 gives
	 * 480*50/100 = 240 px and a left margin of r.left+48.
	 */
	private void setPosition(View v1, int leftTenth,int topTenth,int rightTenth,int bottomTenth,Rect r,int lines){
		v1.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams rLayoutParams = (RelativeLayout.LayoutParams)(v1.getLayoutParams());
		rLayoutParams.width = r.width()*(rightTenth-leftTenth)/100;
		rLayoutParams.height = r.height()*(bottomTenth-topTenth)/100;
		rLayoutParams.setMargins(r.left+r.width()*leftTenth/100, r.top+r.height()*topTenth/100, 0, 0);
		// Text height spans the box minus one percent, split over the lines, e.g. height 800,
		// topTenth 10, bottomTenth 20, one line gives 800*9/100 = 72 px.
		if(v1.getClass()==TextView.class){
			((TextView)v1).setTextSize(TypedValue.COMPLEX_UNIT_PX,(1.0f*r.height()*(bottomTenth-(topTenth+1)))/100/lines);
			((TextView)v1).setLines(lines);
			((TextView)v1).setPadding(0,0,0,0);
		}
		// Buttons divide by lines+1 to leave room for their frame, so the same box gives 36 px.
		if(v1.getClass()==Button.class){
			((Button)v1).setTextSize(TypedValue.COMPLEX_UNIT_PX,(1.0f*r.height()*(bottomTenth-(topTenth+1)))/100/(lines+1));
			((Button)v1).setLines(lines);
			((Button)v1).setPadding(1,1,1,1);
		}
		
		if(v1.getClass()==Spinner.class){
			Spinner sp = ((Spinner)v1);
			if(sp.getAdapter() instanceof TextHeightAdapter<?>) {
				((TextHeightAdapter<?>)sp.getAdapter()).textHeight = spinnerTextHeight;
				((TextHeightAdapter<?>)sp.getAdapter()).textLines = lines;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(de.obdelix.sportii.lite.R.menu.calendar_edit,menu);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(isTitleMenu(menu, v, menuInfo)){
			return;
		}
		getMenuInflater().inflate(de.obdelix.sportii.lite.R.menu.calendar_edit,menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu items are handled exactly like the options menu.
		return onOptionsItemSelected(item);
	}
	
    @Override
    public boolean onOptionsItemIdSelected(int id) {
    	switch(id){
    	case R.id.show_dates:
    		// Lists the instances of the current entry, numbered from 1, each with its formatted
    		// date.
    		entries = selectedEntry.getEntryInstances();
    		StringWriter sw = new StringWriter();
    		int i=1;
    		for(Iterator<Entry.EntryInstance> it = entries.iterator(); it.hasNext();){
    			entry = it.next();
    			sw.append(i+".) ");
    			sw.append(SportyApplication.dDateOnly4plusday.format(entry.date));
    			sw.append("\n");
    			i++;
    		}
    		getMyApplication().showDialog(this, (sw).toString());
    		break;
    	case R.id.save_as_new_entry:
    			// Stores the current object and then starts a fresh entry, so later edits do not
    			// change the saved one.
    			getMyApplication().calendarList.add(selectedEntry);
    			Toast.makeText(this, Html.fromHtml(selectedEntry.getHtmlDescription(15)), Toast.LENGTH_SHORT).show();
    			selectedEntry = new Entry();
    			entryToChange = -1;
    			selectedEntry.set(DATA_CLUB, 
    				SportyApplication.globalProperty.getStringProperty("club1.v", "Sport-ii Test-Verein"));
    			// mainview is no longer in the layout (initChildren removes it), so the form is rebuilt directly
    			mainview.updateScreen(); 			
    		break;
    	case R.id.save_entry:
 			// Removing and re-adding at the same index keeps the entry's position. The list now
 			// holds selectedEntry itself, so further edits change the stored entry directly.
 			if(entryToChange!=-1) {
				getMyApplication().calendarList.remove(entryToChange);
				getMyApplication().calendarList.add(entryToChange,selectedEntry);
				Toast.makeText(this,
						Html.fromHtml(selectedEntry.getHtmlDescription(15)), Toast.LENGTH_SHORT).show();
				mainview.invalidate();
			} else {
				getMyApplication().calendarList.add(selectedEntry);
				Toast.makeText(this,
						Html.fromHtml(selectedEntry.getHtmlDescription(15)), Toast.LENGTH_SHORT).show();
				selectedEntry = new Entry();
				selectedEntry.set(DATA_CLUB, 
		        		SportyApplication.globalProperty.getStringProperty("club1.v", "Sport-ii Test-Verein"));
				// The form is rebuilt for the fresh entry through MainView's last known size.
				mainview.updateScreen(); 			
			}
    		break;
    	case R.id.help:
    		getMyApplication().showHtmlDialog(this, getString(R.string.help_15b_text));
    		break;
    	}
    	System.out.println(id);
    	// Returns false for every id, after all cases.
    	return false;
    }

	@Override
	public void onClick(View v) {
	}	
}
