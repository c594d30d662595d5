/*
 * Checks what a fresh application start leaves behind under Robolectric: the SQLite schema, the
 * default shared preferences and the Lite edition. Every value is read from the application
 * instance Robolectric creates, so the test relies on SportyApplication's own startup having run
 * before the test body.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAsLiteWithDatabaseAndDefaults() {
        SportyApplication app = (SportyApplication) RuntimeEnvironment.getApplication();

        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table of the database, and containsAll lets extra tables pass,
        // so only these four tables are required.
        Cursor c = app.getDB().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext())
            tables.add(c.getString(0));
        c.close();
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("ATHLETICS", "PROGRAMS", "LESSONS", "ATH2LES")));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("GUL", prefs.getString("displayMode", null));
        assertTrue(prefs.getBoolean("inputEnabled", false));
        assertEquals("3", prefs.getString("textsize", null));
        assertEquals("--", prefs.getString("language", null));

        // The test takes three things as the mark of the Lite edition: the title prefix,
        // sportIiMode 0 and no examinermode feature.
        assertTrue(app.getAppTitle(0).startsWith("Sport-ii Lite"));
        assertEquals(0, SportyApplication.sportIiMode);
        assertFalse(app.hasFeature("examinermode"));
    }
}
