/*
 * An Android Html tag handler that does nothing with any tag passed to it.
 */
package de.obdelix.sportii;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class TagTool implements Html.TagHandler
	{
	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
		{
		}
	}
