/*
 * An Android screen that shows one cached table as a grid, with lettered column headers and
 * numbered line headers, and lets the user switch tables through a spinner. onCreate fills the
 * spinner from the table cache, preselects the last used table and calls buildView; choosing
 * another entry replaces myTable and rebuilds. buildView copies the table's values into res,
 * shifted one row and one column, adds the headers, then creates one TextView per slot. Tapping a
 * cell puts its formula, its value or its encoded id into the formula edit field.
 */
package de.obdelix.tabcalc;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.obdelix.sportii.lite.R;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class TableEditActivity extends Activity {

	public int maxC = -2;
	public int maxL = -2;

	/**
	 * Grid being rendered: row 0 and column 0 hold headers, and slot [l+1][c+1] holds table value
	 * (l,c).
	 */
	Object res[][];

	private Table myTable;

	ArrayList<String> tableNames;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tableNames = new ArrayList<String>();
		setContentView(R.layout.table_activity);
		myTable = Table.LAST_USED_TABLE;
		Spinner ts = (Spinner) findViewById(R.id.tables);
		ArrayAdapter<String> tableNamesAdapter = new ArrayAdapter<String>(this,
				R.layout.startspinnerlayout);
		tableNamesAdapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
		Enumeration<String> cachedTableNames = Table.cachedTableNames();
		int selected = 0;
		while (cachedTableNames.hasMoreElements()) {
			String nextElement = cachedTableNames.nextElement();
			// Identity check against the cached instance; the current list size is the index this
			// name will get in the adapter.
			if (Table.fromData(nextElement, "", false) == myTable)
				selected = tableNames.size();
			tableNames.add(nextElement);
			tableNamesAdapter.add(nextElement);
		}
		ts.setAdapter(tableNamesAdapter);
		ts.setSelection(selected);
		ts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			private boolean initialCallbackSeen = false;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The first call comes from the spinner's initial layout, not the user; keep the
				// last used table then.
				if (!initialCallbackSeen) {
					initialCallbackSeen = true;
					return;
				}
				myTable = Table.fromData(tableNames.get(pos), "", false);
				buildView();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		buildView();
	}

	/**
	 * Rebuilds the table view from the current table, including column and
	 * line headers.
	 */
	public void buildView() {
		TableLayout tl = (TableLayout) findViewById(R.id.tableview);
		// Clears the previous grid so a rebuild after a spinner change does not append a second
		// one.
		tl.removeAllViews();
		maxC = -2;
		maxL = -2;
		res = (Object[][]) Array.newInstance(Object.class,
				new int[] { myTable.getMaxLine() + 2, myTable.getMaxCol() + 2 });

		Looper l = new Looper() {

			@Override
			public void loop(int lineN, int colN, Object value) {
				res[lineN + 1][colN + 1] = value;

			}
		};
		myTable.loop(l);

		// set col headers

		for (int j = 0; j <= 0; j++) {
			for (int i = 1; i < res[j].length; i++) {
				// Character arithmetic maps column slot 1 to 'A', slot 2 to 'B', and so on.
				res[j][i] = Html.fromHtml("&nbsp;<b>(" + (char) (i + 64) + ")</b>&nbsp;");
			}
		}

		// set line headers
		for (int i = 1; i < res.length; i++) {
			for (int j = 0; j <= 0; j++) {
				res[i][j] = Html.fromHtml("&nbsp;<b>(" + (i - 1) + ")</b>&nbsp;");
			}
		}

		// generate rows
		for (int i = 0; i < res.length; i++) {
			TableRow zl = new TableRow(this);
			zl.setPadding(0, 0, 0, 0);
			tl.addView(zl);

			for (int j = 0; j < res[i].length; j++) {
				Object currentCell = res[i][j];
				if (currentCell == null) {
					// Empty slots still get a view so every row has the same number of columns.
					currentCell = Html.fromHtml("");
				} else {
					// Spanned values are the headers, already formatted; Cell objects are
					// formatted with the cell type at their unshifted position.
					if (!(currentCell instanceof Spanned)) {
						if (currentCell.getClass() == Cell.class) {
							currentCell = Html.fromHtml(myTable.getDisplayString(currentCell,
									myTable.getCellType(i - 1, j - 1)));

						} else {
							currentCell = Html.fromHtml("" + currentCell);
						}
					}
				}

				TextView text = new TextView(this);
				zl.addView(text);

				// set click action
				text.setId(i * 1000 + j);
				text.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int id = v.getId();
						int line = id / 1000;
						int col = id % 1000;
						Object currentCell = null;
						try {
							// Any failure while looking up the line or column leaves currentCell
							// null, so the id is shown instead.
							currentCell = ((Hashtable) myTable.getLines().get(line - 1)).get(col - 1);
						} catch (Throwable t) {
						}
						;
						if (currentCell == null || currentCell.getClass() != Cell.class) {
							EditText et = (EditText) findViewById(R.id.editformula);
							et.setText("" + id);
						} else {
							Cell c = (Cell) currentCell;
							EditText et = (EditText) findViewById(R.id.editformula);
							if (c.getFormula() == null) {
								et.setText("" + c.getValue());
							} else {
								et.setText("" + c.getFormula().toString());
							}
						}

					}
				});

				// set text color and background
				text.setPadding(2, 2, 2, 2);
				if (i == 0 || j == 0) {
					// black on white for the border line
					text.setTextColor(Color.BLACK);
					text.setBackgroundColor(Color.WHITE);
					text.setGravity(Gravity.CENTER);
				} else {
					// alternate white/grey for the cells
					if ((i & 1) == 1)
						text.setTextColor(Color.LTGRAY);
					else
						text.setTextColor(Color.WHITE);
					// and background dark gray
					if (((i + j) & 1) == 1) {
						text.setBackgroundColor(Color.DKGRAY);
					}
				}

				// Every branch above has turned the slot into a Spanned, so this cast holds.
				text.setText((CharSequence) currentCell);

			}
		}
	}
}
