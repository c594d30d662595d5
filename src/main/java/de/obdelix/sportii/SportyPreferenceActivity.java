/*
 * Settings screen built from four preference XML resources and shown as one list. It registers as
 * a shared-preference listener in onCreate and unregisters in onDestroy. Each change to a known
 * key updates state held by SportyApplication, then the whole screen is rebuilt so the views show
 * the stored values. The options menu resets every setting to its defaults or deletes exported or
 * backup files after asking for confirmation. Pressing back sends a message to the application's
 * activity handler before the screen closes.
 */
package de.obdelix.sportii;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import de.obdelix.server.api.Session;
import de.obdelix.sportii.lite.R;

public class SportyPreferenceActivity extends PreferenceActivity implements
SharedPreferences.OnSharedPreferenceChangeListener, SportyConstants
{
  /**
   * Raised while a reset clears and rewrites every key, so the listener ignores the change events
   * this causes.
   */
  private boolean block = false;
  
  
  public SportyApplication getMyApplication() {
    return (SportyApplication)this.getApplication();
  }
  

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getMyApplication().setLanguage(this);
    this.setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.preferences)));
    addPreferencesFromResource(R.xml.preferences);
    addPreferencesFromResource(R.xml.preferences_pro);
    addPreferencesFromResource(R.xml.preferences_spec);
    addPreferencesFromResource(R.xml.preferences_system);


    // The "usekeypad" option is disabled when the screen size value is 2 or more.
    if (getMyApplication().getScreenSize() >= 2) {
      Preference pref = getPreferenceManager().findPreference("usekeypad");
      pref.setEnabled(false);
    }

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.registerOnSharedPreferenceChangeListener(this);
    
    Preference preference = findPreference("uuidvalidity");
    if (preference != null) {
      // Returning false keeps the preference from storing the new value itself; the session-based
      // uuid check runs instead.
      preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          Session session = Session.createSession(SportyPreferenceActivity.this, "uuid", "sport-ii_system");
          session.setUseProgressBar(true);
          getMyApplication().checkUuidSettings(session, true);
          return false;
        }
      });
    }
  }
  
  
  /**
   * Returns true for every item, including ids that match no case.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    AlertDialog.Builder builder;
    
    switch (item.getItemId()) {
      case R.id.standard_props:
        this.block = true;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this); 
        SharedPreferences.Editor ed = p.edit();
        // Clear first, then setDefaultValues with readAgain true writes the defaults even though
        // they were applied before; the screen is then rebuilt to show them.
        ed.clear();
        ed.commit();
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, true);
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences_pro, true);
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences_spec, true);
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences_system, true);
        
        getMyApplication().resetSporty();
        getPreferenceScreen().removeAll();
        addPreferencesFromResource(R.xml.preferences);
        addPreferencesFromResource(R.xml.preferences_pro);
        addPreferencesFromResource(R.xml.preferences_spec);
        addPreferencesFromResource(R.xml.preferences_system);
        Toast.makeText(this, "Reset DONE", Toast.LENGTH_LONG).show();
        this.block = false;
        break;
      case R.id.deleteExportedFiles:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.deleteExportedFiles));
        builder.setNegativeButton(getString(R.string.dia_cancel), null);
        // The confirmation reports how many files were deleted.
        builder.setPositiveButton(getString(R.string.dia_ok), new AlertDialog.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            int result = getMyApplication().deleteExportedFiles();
            getMyApplication().showDialog(SportyPreferenceActivity.this, getString(R.string.exportedFilesDelete, result));
          }
        });
        builder.show();
        break;
      case R.id.deleteBackupFiles:
        builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.deleteBackupFiles));
        builder.setNegativeButton(getString(R.string.dia_cancel), null);
        builder.setPositiveButton(getString(R.string.dia_ok), new AlertDialog.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            int result = getMyApplication().deleteBackupFiles();
            getMyApplication().showDialog(SportyPreferenceActivity.this, getString(R.string.backupFilesDeleted, result));
          }
        });
        builder.show();
        break;
    }
    return true;
  }
  
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.properties_menu, menu);
    return true;
  }

  
  /**
   * Changes made through other editors also arrive here while the listener is registered,
   * including the reset and the timestamp resets below.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    Preference pref;
    long time;
    
    if (this.block) {
      return;
    }
    if ("calendarUpdateIntervall".equals(key)) {
      SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = pref1.edit();
      // Resets the last calendar update time of every topic ("lastCalendarUpdate"+topic, see
      // CalendarMaintain) to 0 whenever the interval setting changes.
      for (String k : pref1.getAll().keySet()) {
        if (k.startsWith("lastCalendarUpdate")) editor.putLong(k, 0L);
      }
      // Committing the zeroed timestamps can call this listener again; those keys match no branch
      // and only rebuild the screen.
      editor.commit();
    }
    if ("language".equals(key)) {
      SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(this);
      // "--" is stored when the key is missing, and the locale is then applied to the application
      // context.
      getMyApplication().languageSetting = pref1.getString(key, "--");
      getMyApplication().setLanguage(getApplicationContext());
    }
    if ("useinterval".equals(key)) {
      this.setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.preferences)));
      if (getMyApplication().getPreferenceUseInterval(false)) {
        Toast.makeText(this, Html.fromHtml(getString(R.string.intervalinfo)), Toast.LENGTH_LONG).show();
      }
      // Offers the load only when the map exists but is empty and the option was just switched on.
      if (getMyApplication().vfromMap != null && getMyApplication().vfromMap.size() == 0) {
        SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(this);
        boolean newBool = pref1.getBoolean(key, false);
        if (newBool) {
          AlertDialog dialog;
          dialog = new AlertDialog.Builder(this).setMessage(Html.fromHtml(getString(R.string.updateVFromMap))).setPositiveButton(getString(R.string.dia_load), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              getMyApplication().updateProgramVType(null);
            }
          }).setNegativeButton(getString(R.string.dia_cancel), null).create();
        
          // Any exception from showing the dialog is swallowed, so the rest of the listener still
          // runs.
          try {
            dialog.show();
          } catch (Exception e) {
          }
        }
      }
    }

    if ("timestamp".equals(key)) {
      SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
      time = p.getLong(key, 0L);
      // A stored time of 0 turns the correction off. Otherwise the offset is now minus the stored
      // time: now 5,000,000 and stored 3,000,000 give 2,000,000.
      if (time == 0L) {
        getMyApplication().todayCorrector = 0L;
      } else {
        getMyApplication().todayCorrector = System.currentTimeMillis() - time;
      }
      this.setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.preferences)));
    }
    // These keys only change the title, which is rendered again from the current settings.
    if ("showbestvalueonly".equals(key)) {
      this.setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.preferences)));
    }
    if ("maximumoneonth".equals(key)) {
      this.setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.preferences)));
    }
    if ("usehiddenstate".equals(key)) {
      this.setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.preferences)));
    }
    if ("inputEnabled".equals(key)) {
      this.setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.preferences)));
    }
    if ("extendedImportExport".equals(key)) {
      this.setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.preferences)));
    }
    // Rebuilt after every change so dependent entries reflect the new values; then the changed
    // key's view is invalidated.
    getPreferenceScreen().removeAll();
    addPreferencesFromResource(R.xml.preferences);
    addPreferencesFromResource(R.xml.preferences_pro);
    addPreferencesFromResource(R.xml.preferences_spec);
    addPreferencesFromResource(R.xml.preferences_system);
    pref = findPreference(key);
    if (pref != null) {
      View view = pref.getView(null, getListView());
      if (view != null) {
        view.invalidate();
      }
    }
  }

  
  /**
   * Same rebuild as at the end of the listener, for callers outside the change listener.
   */
  public void updateUuidViewPreference(String key) {
    getPreferenceScreen().removeAll();
    addPreferencesFromResource(R.xml.preferences);
    addPreferencesFromResource(R.xml.preferences_pro);
    addPreferencesFromResource(R.xml.preferences_spec);
    addPreferencesFromResource(R.xml.preferences_system);
    Preference pref = findPreference(key);
    if (pref != null) {
      View view = pref.getView(null, getListView());
      if (view != null) {
        view.invalidate();
      }
    }
  }


  @Override
  protected void onDestroy() {
    // Pairs with the registration in onCreate.
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }


  @Override
  public void onBackPressed() {
    // what is 100, arg1 is -1, arg2 is 0; it is sent before the activity finishes.
    Message message = Message.obtain(getMyApplication().mSportyActivityHandler, 100, -1, 0);
    getMyApplication().mSportyActivityHandler.sendMessage(message);
    super.onBackPressed();
  }

  
  /**
   * A first back press finishes with RESULT_OK; repeated back presses and all other keys go to the
   * default key handling.
   */
  public boolean onKeyDownXXX(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (event.getRepeatCount() == 0) {
        setResult(RESULT_OK);
        finish();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }
}
