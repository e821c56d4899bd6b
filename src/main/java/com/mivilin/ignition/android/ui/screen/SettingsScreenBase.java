/*
 * Base for a settings screen that works through a PreferenceInterface proxy holding the real
 * preference screen and manager. onCreate points the manager at a private scratch store, wipes it,
 * installs the subclass's hierarchy and fills in summaries. onStart registers this object as the
 * store's change listener and onStop unregisters it, so onStart must run first. Each change is
 * turned into a string and passed to the subclass's handlePreferenceChange, and list and checkbox
 * summaries are refreshed.
 */
package com.mivilin.ignition.android.ui.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.preference.PreferenceInterface;
import com.mivilin.ignition.android.ui.component.ValuePreference;
import com.mivilin.ignition.android.ui.component.VolumePreference;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;

public abstract class SettingsScreenBase implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Name of the scratch preferences file; its contents are cleared on every onCreate.
   */
  public static final String TEMP_PREFERENCE_NAME = "Temp_prefs";

  /**
   * Last preference clicked, recorded by onPreferenceTreeClick.
   */
  private Preference activePref = null;
  protected Context context;

  private static FileLogger.Logger logger = FileLogger.getLogger(SettingsScreenBase.class.getSimpleName());
  private SharedPreferences mSettingsPref;

  protected PreferenceScreen preferenceScreen;
  protected PreferenceManager preferenceManager;
  
  private PreferenceInterface proxy;
  
  /**
   * The screen captured here is replaced in onCreate once the subclass hierarchy is installed.
   */
  public SettingsScreenBase(Context context, PreferenceInterface pref) {
    this.context = context;
    this.proxy = pref;
    this.preferenceScreen = proxy.getPreferenceScreen();
    this.preferenceManager = proxy.getPreferenceManager();
  }
  
  public void onSaveInstanceState(Bundle inState) {
  }


  /**
   * Called when preference screen is created
   * 
   * Generates the preference screen and sets the summaries of its preferences
   * 
   * @param savedInstanceState
   */
  public void onCreate(Bundle savedInstanceState) {
    if (FileLogger.FULL_LOG_ENABLED)
      logger.d("onCreate()");

    // reset temporary settings
    preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
    // Mode and name must be set before getSharedPreferences so the returned store is the scratch
    // file.
    preferenceManager.setSharedPreferencesName(TEMP_PREFERENCE_NAME);
    SharedPreferences prefs = preferenceManager.getSharedPreferences();

    // Commit writes synchronously, so the hierarchy built next starts from an empty store rather
    // than values left by an earlier screen.
    SharedPreferences.Editor editor = prefs.edit();
    editor.clear();
    editor.commit();

    proxy.setPreferenceScreen(createPreferenceHierarchy());
    
    // Re-read because the proxy now holds the new screen; onSharedPreferenceChanged looks keys up
    // in this field.
    preferenceScreen = proxy.getPreferenceScreen();

    // Only two levels are walked, and every top-level child is cast to PreferenceGroup, so a plain
    // preference there throws ClassCastException.
    for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
      PreferenceGroup pg = (PreferenceGroup) preferenceScreen.getPreference(i);
      for (int j = 0; j < pg.getPreferenceCount(); j++) {
        Preference p = pg.getPreference(j);
        p.setSummary(genSummary(p));
      }
    }
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onStart()
   */
  public final void onStart() {
    if (FileLogger.FULL_LOG_ENABLED)
      logger.d("onStart()");

    // Stored for onStop; calling onStop before onStart would fail with a NullPointerException.
    mSettingsPref = preferenceManager.getSharedPreferences();
    mSettingsPref.registerOnSharedPreferenceChangeListener(this);
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onStop()
   */
  public final void onStop() {
    if (FileLogger.FULL_LOG_ENABLED)
      logger.d("onStop()");

    mSettingsPref.unregisterOnSharedPreferenceChangeListener(this);
  }

	public void onDestroy() {
	}

  /**
   * Called when preference values are changed
   * 
   * Passes the changed value to handlePreferenceChange and updates the summary
   * of list and checkbox preferences
   * 
   * @param sharedPreferences the preferences holding the changed value
   * @param key changed preference
   * 
   */
  public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    try {
      if (FileLogger.FULL_LOG_ENABLED) {
        logger.d("onSharedPreferenceChanged key:" + key);
      }
      boolean changeSummary = false;

      // Null for a key not on the screen; no instanceof branch matches null, so nothing is handled
      // and changeSummary stays false.
      Preference pref = preferenceScreen.findPreference(key);

      if (pref instanceof ListPreference) {
        String newValue = sharedPreferences.getString(key, "");
        handlePreferenceChange(key, newValue);
        changeSummary = true;
      } else if (pref instanceof CheckBoxPreference) {
        // The value is read from the checkbox itself; for example, a checked box passes "true".
        Boolean newValue = ((CheckBoxPreference)pref).isChecked();
        String stringValue = newValue.toString();
        handlePreferenceChange(key, stringValue);
        changeSummary = true;
      } else if (pref instanceof VolumePreference) {
        // A missing int defaults to 0 and is passed as "0"; volume and value changes do not
        // refresh their summary.
        int newValue = sharedPreferences.getInt(key, 0);
        String stringValue = newValue + "";
        handlePreferenceChange(key, stringValue);
      } else if (pref instanceof ValuePreference) {
        int newValue = sharedPreferences.getInt(key, 0);
        String stringValue = newValue + "";
        handlePreferenceChange(key, stringValue);
      } else if (pref instanceof EditTextPreference) {
        handlePreferenceChange(key, ((EditTextPreference)pref).getText());
      }

      if (changeSummary)
        pref.setSummary(genSummary(pref));
    } catch (Exception e){
      // Exceptions, including those from the subclass handler, go to GuardianInterface instead of
      // propagating to the SharedPreferences caller.
      GuardianInterface.handleException(e);
    }
  }

  /**
   * Receives every handled change as a string, whatever the preference's stored type.
   */
  protected abstract void handlePreferenceChange(String key, String value);

  /* (non-Javadoc)
   * @see android.app.Activity#onResume()
   */
  public void onResume() {
    if (FileLogger.FULL_LOG_ENABLED) {
      logger.d("onResume()");
    }
  }

  public final void finish() {
    proxy.finish();
  }

  /**
   * Returns true, marking the key as consumed, only for search, explorer and menu; all other keys
   * return false.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean capture = false;
    switch (keyCode) {
    case KeyEvent.KEYCODE_SEARCH:
    case KeyEvent.KEYCODE_EXPLORER:
    case KeyEvent.KEYCODE_MENU:
      capture=true;
    }
    return capture;
  }


  /**
   * Generate a summary string for a preference
   * 
   * @param pref
   * @return summary
   */
  protected String genSummary(Preference pref) {
    // Types not listed below, ValuePreference among them, get an empty summary.
    String summaryText = "";
    if (pref instanceof ListPreference) {
      // The entry is the visible label of the selected value, not the stored value itself.
      summaryText = (String) ((ListPreference)pref).getEntry();
    } else if (pref instanceof CheckBoxPreference) {
      Boolean newValue = ((CheckBoxPreference)pref).isChecked();
      summaryText = (newValue) ? messageOn() : messageOff();
    } else if (pref instanceof VolumePreference) {
      summaryText = ((VolumePreference) pref).getProgress() + "";
    } else if (pref instanceof EditTextPreference) {
      // Summary comes from the Controller's stored value for the same key, not from the widget
      // text; a non-String value fails the cast.
      summaryText = (String) Controller.getInstance().getPreference(pref.getKey());
    }
    return summaryText;
  }

  /**
   * Labels are looked up by message ID; subclasses may override these to change the wording.
   */
  protected String messageOn() {
    return Controller.getInstance().getTextByMsgID(Messages.LMSG_ON);
  }

  protected String messageOff() {
    return Controller.getInstance().getTextByMsgID(Messages.LMSG_OFF);
  }

  /**
   * Called once per onCreate; the returned screen's top-level children must all be
   * PreferenceGroups.
   */
  protected abstract PreferenceScreen createPreferenceHierarchy();

  public void onConfigurationChanged(Configuration newConfig) {
  }

  public void onPreferenceTreeClick(PreferenceScreen prefScreen, Preference preference) {
    this.activePref = preference;
  }

}
