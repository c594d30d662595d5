/*
 * An abstract base activity that hides the window title and routes menus to one abstract handler,
 * onOptionsItemIdSelected. registerForContextMenu(int) stores a menu resource and attaches it to
 * the title view; isTitleMenu inflates that resource when the title view asks for a context menu.
 * setMenu fills one of eight text slots with HTML rendered through ImageTool and wires its click,
 * and removeMenu empties a slot. Subclasses also get the application object as SportyApplication
 * and feature lookups delegated to it.
 */
package de.obdelix.sportii;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.obdelix.sportii.lite.R;

public abstract class MyActivity extends Activity
{
	/**
	 * Menu resource id stored by registerForContextMenu(int) and inflated by isTitleMenu; it stays
	 * zero until a menu is registered.
	 */
	private int mainContextMenu;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android only accepts window features before content is added, so subclasses must call
		// super.onCreate before setting their layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Sets the layout, then adds two list views, inflated from leftmenuview and rightmenuview,
	 * below the title inside the view with id starting. Any failure, including a layout without
	 * that view, is logged and swallowed, so the base layout still shows.
	 */
	@SuppressWarnings("deprecation")
	public void setContentViewXXX(int layoutResId)
	{
		RelativeLayout rl1;
		RelativeLayout.LayoutParams lp1;
		RelativeLayout.LayoutParams lp2;
		ListView lw;
		RelativeLayout rl2;

		super.setContentView(layoutResId);
		try
		{
			rl1 = (RelativeLayout) findViewById(R.id.starting);
			// The width of 250 is in raw pixels, not density-independent units.
			lp1 = new RelativeLayout.LayoutParams(250, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp1.alignWithParent = true;
			// A value of -1 equals RelativeLayout.TRUE, so this anchors the list to the parent's
			// left edge.
			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			lp1.addRule(RelativeLayout.BELOW, R.id.relativeLayoutTitle);
			rl2 = rl1;
			lw = (ListView) LayoutInflater.from(this).inflate(R.layout.leftmenuview, null);
			rl1.addView(lw, lp1);
			for (int i = 0; i < lw.getChildCount(); i++)
				((TextView) lw.getChildAt(i)).setTextColor(Color.BLACK);

			// add right menu too
			lp2 = new RelativeLayout.LayoutParams(250, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.alignWithParent = true;
			lp2.addRule(RelativeLayout.ALIGN_RIGHT, -1);
			lp2.addRule(RelativeLayout.BELOW, R.id.relativeLayoutTitle);
			rl2 = rl1;
			lw = (ListView) LayoutInflater.from(this).inflate(R.layout.rightmenuview, null);
			rl1.addView(lw, lp2);
			lw.setBackgroundColor(Color.WHITE);
			for (int i = 0; i < lw.getChildCount(); i++)
				((TextView) lw.getChildAt(i)).setTextColor(Color.BLACK);
		}
		catch (Throwable e)
		{
			String msg = "" + e;
			e.printStackTrace();
			Log.d("", msg);
		}
	}

	/**
	 * Returns true after inflating the stored menu only for the title view, so an
	 * onCreateContextMenu override can return early and handle other views itself.
	 */
	public boolean isTitleMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (v.getId() == R.id.relativeLayoutTitle)
		{
			getMenuInflater().inflate(mainContextMenu, menu);
			return true;
		}
		return false;
	}

	/**
	 * Needs the title view in the current layout, so call it after the content view is set;
	 * findViewById returns null before that.
	 */
	public void registerForContextMenu(int menu)
	{
		mainContextMenu = menu;
		this.registerForContextMenu(findViewById(R.id.relativeLayoutTitle));
	}

	/**
	 * The cast works only when the manifest's application class is SportyApplication or a
	 * subclass.
	 */
	public de.obdelix.sportii.SportyApplication getMyApplication()
	{
		return (de.obdelix.sportii.SportyApplication) super.getApplication();
	}

	/**
	 * Falls back to the window title when the layout has no textViewTitle, for example before a
	 * content view is set.
	 */
	public void setTitle(CharSequence title)
	{
		if (findViewById(R.id.textViewTitle) == null)
			super.setTitle(title);
		else
			((TextView) findViewById(R.id.textViewTitle)).setText(title);
	}

	private void openLeftMenu()
	{
		try
		{
			startActivity(new Intent(this, SportyActivity.class));
		}
		catch (Exception e)
		{
			e.toString();
			e.printStackTrace();
		}
	}

	/**
	 * nr selects slot 0 to 7, and any other value does nothing. A null item becomes an image-only
	 * placeholder. offset and an icon height of 1.5 times the text size go to ImageTool, so text
	 * of 20 px gives 30 px images.
	 */
	public void setMenu(int nr, String item, int offset, int item_id)
	{
		TextView tv = null;

		if (item == null)
			item = "<img src=\"xxx.xxx\">";

		switch (nr)
		{
		case 0:
			tv = findViewById(R.id.textViewMenu);
			break;
		case 1:
			tv = findViewById(R.id.textViewMenu1);
			break;
		case 2:
			tv = findViewById(R.id.textViewMenu2);
			break;
		case 3:
			tv = findViewById(R.id.textViewMenu3);
			break;
		case 4:
			tv = findViewById(R.id.textViewMenu4);
			break;
		case 5:
			tv = findViewById(R.id.textViewMenu5);
			break;
		case 6:
			tv = findViewById(R.id.textViewMenu6);
			break;
		case 7:
			tv = findViewById(R.id.textViewMenu7);
			break;
		}
		if (tv != null)
		{
			// The item id is kept on the view, so the shared listener reads it when clicked.
			// setTag with a key needs a resource id, and a plurals id meets that.
			tv.setTag(R.plurals.menuItem, item_id);
			if (nr == 0)
			{
				// Slot 0 opens the title context menu, whose items isTitleMenu supplies.
				tv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						MyActivity.this.openContextMenu(findViewById(R.id.relativeLayoutTitle));
					}
				});
			}
			else
			{
				tv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Integer it = (Integer) view.getTag(R.plurals.menuItem);
						// A slot whose tag was cleared by removeMenu is ignored instead of
						// dispatching a null id.
						if (it != null)
							onOptionsItemIdSelected(it.intValue());
					}
				});
			}
			float height = tv.getTextSize() * 1.5F;
			ImageTool imgTool = new ImageTool(this, getMyApplication().getScreenSize(), (int) height, offset);
			tv.setText(Html.fromHtml(item, imgTool, null));
			tv.invalidate();
		}
	}

	/**
	 * Uses the same slot mapping as setMenu, and clears tag, listener and text so the slot shows
	 * nothing and reacts to no click.
	 */
	public void removeMenu(int nr)
	{
		TextView tv = null;
		switch (nr)
		{
		case 0:
			tv = findViewById(R.id.textViewMenu);
			break;
		case 1:
			tv = findViewById(R.id.textViewMenu1);
			break;
		case 2:
			tv = findViewById(R.id.textViewMenu2);
			break;
		case 3:
			tv = findViewById(R.id.textViewMenu3);
			break;
		case 4:
			tv = findViewById(R.id.textViewMenu4);
			break;
		case 5:
			tv = findViewById(R.id.textViewMenu5);
			break;
		case 6:
			tv = findViewById(R.id.textViewMenu6);
			break;
		case 7:
			tv = findViewById(R.id.textViewMenu7);
			break;
		}
		if (tv != null)
		{
			tv.setTag(R.plurals.menuItem, null);
			tv.setOnClickListener(null);
			tv.setText("");
			tv.invalidate();
		}
	}

	/**
	 * Options selections, and context selections passed on by OverviewActivity, all reach the
	 * single id-based handler.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return onOptionsItemIdSelected(item.getItemId());
	}

	/**
	 * Receives ids from the options menu, the context menus and the slot clicks in setMenu.
	 */
	public abstract boolean onOptionsItemIdSelected(int itemId);

	protected boolean hasFeature(String feature)
	{
		return getMyApplication().hasFeature(feature);
	}

	protected String getFeatureValue(String propName, String defaultValue)
	{
		return getMyApplication().getFeatureValue(propName, defaultValue);
	}
}
