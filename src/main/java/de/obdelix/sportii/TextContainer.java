package de.obdelix.sportii;

/**
 *
 * Hilfsklasse für eine Zeile der Listenanzeige: Einrückung, Status, Text und
 * das zugehörige SportyElement.
 */
public class TextContainer
	{
	protected int indent;
	protected String text;
	protected String state;
	protected SportyElement se;

	/**
	 * state holds the status sign shown before the text. se links the row back to its element.
	 */
	public TextContainer(int indent, String state, String text, SportyElement se)
		{
		this.indent = indent;
		this.text = text;
		this.state = state;
		this.se = se;
		}
	}
