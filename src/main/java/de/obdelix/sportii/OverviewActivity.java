/*
 * An abstract activity that draws lines from the subclass as stacked HTML TextViews and can print
 * the same content. onCreate picks a layout from viewmode and a stored index, reads the display
 * preferences, then calls initView and showText. buildText is the single source for both the
 * screen through showText and print through textAsHtml. textSeMap links each History line's view
 * to its element, so a long press can open a dialog that changes that entry's date, time or value
 * and then redraws.
 */
package de.obdelix.sportii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import de.obdelix.sportii.lite.R;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public abstract class OverviewActivity extends MyActivity implements SportyConstants
{
	/**
	 * Read in onCreate to pick the layout, so a subclass must set it before calling
	 * super.onCreate.
	 */
	protected int viewmode = OVERVIEWMODE_NORMAL;
	private Dialog dateTimeDialog;
	private boolean importexport;
	protected HashMap<TextView, SportyElement> textSeMap;
	private WebView mWebView;
	protected boolean showStatus;
	protected boolean useHiddenState;
	protected boolean historyBkgrnd;
	public int mWebTextHeight;

	protected boolean showMenu()
	{
		return importexport;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Defaults to true when the launching intent lacks the extra; showMenu returns it.
		importexport = this.getIntent().getBooleanExtra("importexport", true);
		getMyApplication().setLanguage(this);
		if (viewmode == OVERVIEWMODE_NORMAL)
		{
			// The index is stored as a string and parsed, so "1" selects the second layout in that
			// mode's row; a non-numeric value throws. Status mode reuses the examinerpos setting.
			int idx = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("intervalpos", "0"));
			setContentView(OVERVIEW_LAYOUT[OVERVIEWMODE_NORMAL][idx]);
		}
		if (viewmode == OVERVIEWMODE_EXAMINER)
		{
			int idx = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("examinerpos", "0"));
			setContentView(OVERVIEW_LAYOUT[OVERVIEWMODE_EXAMINER][idx]);
		}
		if (viewmode == OVERVIEWMODE_STATUS)
		{
			int idx = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("examinerpos", "0"));
			setContentView(OVERVIEW_LAYOUT[OVERVIEWMODE_STATUS][idx]);
		}
		findViewById(R.id.background1).setBackgroundDrawable(getMyApplication().getBackgroundDrawable());

		showStatus = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showstatusinoverview", false);
		// The preference is inverted: useHiddenState is true while usehiddenstate is off.
		useHiddenState = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("usehiddenstate", false);
		historyBkgrnd = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("historybkgrnd", false);
		// initView runs first, so any state a subclass sets there is present when showText calls
		// buildText.
		initView(savedInstanceState);
		showText();
	}

	public abstract void initView(Bundle savedInstanceState);

	/**
	 * Should add some text lines into container using subclass specific values.
	 * 
	 * @param container use this container to add displayable text
	 */
	public abstract ArrayList<TextContainer> buildText(ArrayList<TextContainer> container);

	/**
	 * Rebuilds the whole list each time and recreates textSeMap, so views from the previous pass
	 * are dropped from the map.
	 */
	public void showText()
	{
		getMyApplication().getPreferenceUseInterval(true);
		ArrayList<TextContainer> tc = new ArrayList<TextContainer>();
		textSeMap = new HashMap<TextView, SportyElement>();
		buildText(tc);

		((LinearLayout) findViewById(R.id.background11)).removeAllViews();
		ImageTool imgTool =null;
		for (TextContainer text : tc)
		{
			// A null line becomes a non-breaking space, so an empty row keeps its height.
			if (text.text == null)
				text.text = "&nbsp;";

			android.widget.LinearLayout.LayoutParams para = new android.widget.LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
			// Each indent level adds 15 px of margin and takes one off the text size, so indent 2
			// with size 16 gives 30 px and 14.
			para.leftMargin = 15 * text.indent;

			TextView info = new TextView(this);
			// Only History lines are mapped and, when input is enabled, long-pressable; other
			// lines get no context menu.
			if (text.se != null)
				if (text.se.getClass() == History.class)
				{
					if (historyBkgrnd)
						info.setBackgroundDrawable(getResources().getDrawable(R.drawable.corner_layout));
					if (getMyApplication().isInputEnabled())
						registerForContextMenu(info);
					textSeMap.put(info, text.se);
				}
			info.setTextColor(Color.BLACK);
			info.setLineSpacing(0, 1);
			info.setTextSize((float) ((getMyApplication().getTextSize() - text.indent) * 1.0));
			String html = ImageTool.insertImageTag(text.text);
			// One ImageTool, sized to the first line's height, is reused for all lines.
			if (imgTool == null)
				imgTool = new ImageTool(this,getMyApplication().getScreenSize(), info.getLineHeight());
			info.setText(Html.fromHtml(html, imgTool , null));
			// With a state and showStatus on, a horizontal row holds the state text and then the
			// line, and the margin moves to that row.
			if (text.state == null || (!showStatus))
			{
				info.setLayoutParams(para);
				((LinearLayout) findViewById(R.id.background11)).addView(info);
			}
			else
			{
				LinearLayout front = new LinearLayout(this);
				front.setOrientation(LinearLayout.HORIZONTAL);
				front.setLayoutParams(para);
				info.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
				TextView tw = new TextView(this);
				tw.setTextColor(Color.BLACK);
				tw.setLineSpacing(0, 1);
				tw.setTextSize((float) ((getMyApplication().getTextSize() - text.indent) * 1.0));
				tw.setText(Html.fromHtml(ImageTool.insertImageTag(text.state), imgTool, null));
				tw.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

				front.addView(tw);
				front.addView(info);
				((LinearLayout) findViewById(R.id.background11)).addView(front);
			}
		}
	}

	/**
	 * The title view gets its registered menu first. If history is grouped by date while times are
	 * hidden, only a hint is shown. Otherwise a dialog edits the History mapped to the pressed
	 * view.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (isTitleMenu(menu, v, menuInfo))
			return;
		View dialogView;
		boolean operatesOnDateInDb = PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getBoolean("historyshowtime",
				false);

		if (PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getBoolean("historygoupedbydate", false)
				&& (!operatesOnDateInDb))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(OverviewActivity.this);
			builder.setTitle(getString(R.string.ovv_hint));
			builder.setMessage(Html.fromHtml(getString(R.string.ovv_date_not_change)));
			builder.setPositiveButton(getString(R.string.dia_ok), null);
			builder.show();
		}
		else
		{
			// Only History views are registered in showText, so the lookup and cast hold for the
			// views that reach this point.
			final History hist = (History) textSeMap.get((TextView) v);
			dialogView = LayoutInflater.from(OverviewActivity.this).inflate(R.layout.datetimevalue, null);
			String path = hist.getPathName(3, false) + hist.getResult() + "; ";
			String msg = path + de.obdelix.sportii.SportyApplication.dDateAndTime.format(hist.getDate());
			dateTimeDialog = new AlertDialog.Builder(OverviewActivity.this).setView(dialogView).setTitle(msg)
					.setPositiveButton(getString(R.string.dia_change), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							TimePicker tp = (TimePicker) dateTimeDialog.findViewById(R.id.timePicker1);
							DatePicker dp = (DatePicker) dateTimeDialog.findViewById(R.id.datePicker1);
							// The deprecated Date constructor counts years from 1900 and months
							// from zero, matching DatePicker's month.
							Date dt = new Date(dp.getYear() - 1900, dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(),
									tp.getCurrentMinute());
							EditText ownvalue = ((EditText) dateTimeDialog.findViewById(R.id.ownvalue));
							String ovalue = ownvalue.getText().toString().trim();

							// The exam-location person takes precedence over the selected person;
							// with neither, nothing is saved but the text is still redrawn.
							Person person = getMyApplication().examLocSelectedPerson;
							if (person == null)
								person = getMyApplication().selectedPerson();
							if (person != null)
							{
								// A non-empty value replaces the raw result and is saved with the
								// new time; an empty field changes only the timestamp.
								if (ovalue.length() > 0)
								{
									hist.setRawResult(ovalue);
									String premView = hist.getPureResult();
									getMyApplication().updateTimeStampValue((Lesson) hist.getParent(), hist, dt, premView, person);
								}
								else
									getMyApplication().updateTimeStamp((Lesson) hist.getParent(), hist, dt, person);
							}
							showText();
						}
					}).setNegativeButton(getString(R.string.dia_cancel), null).create();
			// AlertDialog builds its content when shown, so the pickers can only be found and
			// preset after show.
			dateTimeDialog.show();
			Calendar cal = Calendar.getInstance();
			cal.setTime(hist.getDate());
			TimePicker tp = (TimePicker) dateTimeDialog.findViewById(R.id.timePicker1);
			// 12- or 24-hour display follows the system setting.
			tp.setIs24HourView(DateFormat.is24HourFormat(this));
			tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			tp.setCurrentMinute(cal.get(Calendar.MINUTE));
			DatePicker dp = (DatePicker) dateTimeDialog.findViewById(R.id.datePicker1);
			dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

			EditText ownvalue = ((EditText) dateTimeDialog.findViewById(R.id.ownvalue));
			ownvalue.setText(hist.getRawResult());
		}
	}

	public void onReceive(Context context, Intent intent)
	{
		System.err.println("" + intent.getAction());

	}
	/**
	 * Context items go through the same path as options items, ending in onOptionsItemIdSelected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return onOptionsItemSelected(item);
	}

	/**
	 * Loads HTML into an offscreen WebView and starts printing in onPageFinished, because the
	 * print adapter needs loaded content. mWebTextHeight is set before textAsHtml runs, which uses
	 * it to size images, and mWebView holds the view while it loads.
	 */
	protected void doWebViewPrint()
	{
		WebView webView = new WebView(this);
		mWebTextHeight=webView.getSettings().getDefaultFontSize();
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return false;
			}
			@Override
			public void onPageFinished(WebView view, String url)
			{
				Log.i("PRINT", "page finished loading " + url);
				createWebPrintJob(view);
				mWebView = null;
			}
		});

		// Generate an HTML document on the fly:
		String htmlDocument = textAsHtml();
		// With the asset base URL, relative image paths in the HTML resolve against the app's
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/", htmlDocument, "text/HTML", "UTF-8", null);

		// Keep a reference to WebView object until you pass the PrintDocumentAdapter
		// to the PrintManager
		mWebView = webView;
	}

	private void createWebPrintJob(WebView webView)
	{

		// Get a PrintManager instance
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

		// Get a print adapter instance
		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

		// Create a print job with name and adapter instance
		String jobName = getString(R.string.app_name) + " Document";
		// An empty attribute builder leaves page size and margins to the print dialog.
		printManager.print(jobName, printAdapter,  (new PrintAttributes.Builder()).build());

	}

	/**
	 * create a preformated text describing the overview
	 * 
	 * @return the text
	 */
	public String textAsHtml()
	{
		// Indents each line with three non-breaking spaces per level and gives every img tag a
		// width and height of mWebTextHeight, so 16 yields width='16' height='16'. A null text
		// becomes empty, and state icons appear only when showStatus is set, as in showText.
		StringWriter writer = new StringWriter();
		ArrayList<TextContainer> al = new ArrayList<TextContainer>();
		buildText(al);
		writer.append("<html><head><div style=\"margin-left:25px\"></head><body>");
		for (TextContainer tc : al)
		{
			for (int ii = 0; ii < tc.indent; ii++)
				writer.append("&nbsp;&nbsp;&nbsp;");
			if (tc.text == null)
				tc.text = "";
			if (tc.state != null && showStatus)
				writer.append(ImageTool.insertImageTag(tc.state).replace("<img src=","<img width='"+mWebTextHeight+"' height='"+mWebTextHeight+"' src="));
			writer.append(ImageTool.insertImageTag(tc.text).replace("<img src=","<img width='"+mWebTextHeight+"' height='"+mWebTextHeight+"' src="));
			writer.append("<br>");
		}
		writer.append("</body></html>");
		return writer.toString();
	}
}
