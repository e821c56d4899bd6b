/*
 * Builds a debug settings screen and writes the user's edits back either to the workaround manager
 * or to the controller's preference store. createPreferenceHierarchy assembles four groups: two
 * host fields; one widget for each workaround key whose current value is a Boolean, plus the zoom
 * value; logging and crashdump checkboxes with a language list; and four action buttons. Edits
 * reach handlePreferenceChange, which routes them by widget type, and button clicks reach
 * onPreferenceClick, which dispatches on the key. The two methods share the clearing flag:
 * handlePreferenceChange does nothing while it is set, so the widget refresh during a config reset
 * does not write values back. Host changes and credential wipes set a result code on the hosting
 * activity.
 */
package com.mivilin.ignition.android.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.NetUtil;
import com.mivilin.ignition.android.preference.PreferenceInterface;
import com.mivilin.ignition.android.preference.Preferences;
import com.mivilin.ignition.android.rc.util.WorkaroundManager;
import com.mivilin.ignition.android.ui.component.ValuePreference;
import com.mivilin.ignition.android.ui.dialog.NotificationDialog;
import com.mivilin.ignition.android.ui.dialog.NotificationErrorData;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug settings screen: network hosts, workarounds, logging, language and
 * maintenance actions.
 */
public class DebugConfigurationScreen extends SettingsScreenBase implements
        Preference.OnPreferenceClickListener
{
    /**
     * Keys given to the action buttons by addButton; onPreferenceClick compares the clicked
     * preference's key against these four to pick the action.
     */
    private static final String KEY_RESETCONFIG = "reset_config";
    private static final String KEY_SENDLOGS = "send_logs";
    private static final String KEY_DELETELOGS = "delete_logs";
    private static final String KEY_WIPE_DEVICE_INFO= "wipe_device_info";
    /**
     * Created once in the static block below and shared by all instances, named after the class's
     * simple name.
     */
    private static FileLogger.Logger logger;
    static
    {
        logger = FileLogger.getLogger(DebugConfigurationScreen.class
                .getSimpleName());
    }
    /**
     * Stays null when the constructor finds no connection controller; createPreferenceHierarchy
     * and genSummary test for that case.
     */
    private WorkaroundManager mgr;
    /**
     * Kept only when the given Context is an Activity, because finish, setResult and
     * runOnUiThread, used below, exist only on Activity.
     */
    private Activity context = null;
    /**
     * True only while the reset-config action updates the widgets.
     */
    private boolean clearing = false;
    
    public DebugConfigurationScreen(Context context, PreferenceInterface proxy)
    {
        super(context, proxy);

        if (context instanceof Activity)
        {
            this.context = (Activity) context;
        }

        // Without a connection controller the hosting activity is finished and mgr is left null,
        // so no workaround widgets are built.
        if (Controller.getInstance().getConnectionController() == null)
        {
            if (FileLogger.FULL_LOG_ENABLED)
                logger.i("ConnectionController is NULL!!!");
            if (this.context != null)
                this.context.finish();
        }
        else
        {
            mgr = new WorkaroundManager(this.context);
        }
    }

    /**
     * The new value arrives as a String and is parsed by widget type. Checkbox keys known to the
     * workaround manager are forced there, and other checkbox keys go to the controller.
     * ValuePreference values are parsed as ints and forced in the manager. List values are stored
     * and may change the language. Text values are stored and shown as the summary.
     */
    @Override
    protected void handlePreferenceChange(String key, String newValue)
    {
        Preference pref = preferenceScreen.findPreference(key);
        if (!clearing)
        {
            if (pref instanceof CheckBoxPreference)
            {
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // text, null included, yields false.
                boolean bool = Boolean.parseBoolean(newValue);
                if (mgr.valid(key))
                {
                    // OLD CUSTOM WAY.
                    mgr.setForced(key, bool);
                }
                else
                {
                    // PREFERENCES WAY.
                    Controller.getInstance().setPreference(key, bool);
                }
            }
            else if (pref instanceof ValuePreference)
            {
                // Integer.parseInt throws NumberFormatException if the text is not a decimal
                // integer.
                mgr.setForced(key, Integer.parseInt(newValue));
            }
            else if (pref instanceof ListPreference)
            {
                Controller.getInstance().setPreference(key, newValue);
                
                // "Automatic" is stored as is, but localization gets the device locale's language
                // code; a device set to French gives "fr".
                if (key.equals("AppLanguage"))
                { 
                    String setLang;

                    if (newValue.equals("Automatic"))
                    {
                        // get correct "Automatic" value for language.
                        setLang = context.getResources().getConfiguration().locale.getLanguage();
                    }
                    else
                    {
                        // use the selected language code as is.
                        setLang = newValue;
                    }
                    Controller.getInstance().setLocalizationLanguage(setLang);
                } 
            }
            else if(pref instanceof EditTextPreference)
            {
                Controller.getInstance().setPreference(key, newValue);
                pref.setSummary(newValue);
                // Only the two host keys report ACTIVITY_RESULT_DEBUGCONF_CHANGED with an extra
                // that maps the key to the new host, so the activity that opened this screen can
                // see the change.
                if(pref.getKey().equals("DebugConnectionURL") || pref.getKey().equals("DebugCLSConnectionURL"))
                {
                    final Intent i = new Intent();
                    i.putExtra(key, newValue);
                    context.setResult(Constants.ACTIVITY_RESULT_DEBUGCONF_CHANGED, i);
                }
            }
        }
    }

    /**
     * Each button is a plain Preference with this screen as its click listener, so
     * onPreferenceClick receives the click and tells the buttons apart by key.
     */
    private void addButton(PreferenceCategory cat, String key, String title)
    {
        Preference button = new Preference(context);
        button.setKey(key);
        button.setTitle(title);
        button.setOnPreferenceClickListener(this);
        cat.addPreference(button);
    }

    /**
     * Each preference's key is the same key used to store its value, which lets
     * handlePreferenceChange and the reset action find the widget again with findPreference.
     */
    protected PreferenceScreen createPreferenceHierarchy()
    {
        // Root
        PreferenceScreen root = preferenceManager
                .createPreferenceScreen(context);

        // Inline preferences
        PreferenceCategory networkCategory = new PreferenceCategory(context);
        networkCategory.setTitle("Network");
        root.addPreference(networkCategory);
                

        final EditTextPreference clsConnectionURL = new EditTextPreference(context);
        clsConnectionURL.setTitle("Main CLS server host");
        clsConnectionURL.setDialogTitle("CLS server host");
        clsConnectionURL.setKey("DebugCLSConnectionURL");
        // The field is prefilled from the stored value, cast to String.
        clsConnectionURL.setText((String)Controller.getInstance().getPreference("DebugCLSConnectionURL"));
        networkCategory.addPreference(clsConnectionURL);
        
        final EditTextPreference connectionURL = new EditTextPreference(context);
        connectionURL.setTitle("Divert API calls to another host");
        connectionURL.setDialogTitle("API server host");
        connectionURL.setKey("DebugConnectionURL");
        connectionURL.setText((String)Controller.getInstance().getPreference("DebugConnectionURL"));
        networkCategory.addPreference(connectionURL);

        PreferenceCategory prefCatWorkarounds = new PreferenceCategory(
                context);
        prefCatWorkarounds.setTitle("Workarounds");
        root.addPreference(prefCatWorkarounds);

        // here we add the implemented workarounds
        Object value;
        // Boolean workaround values get a checkbox. The "normalzoom" key gets a ValuePreference
        // built with 20 and 300 when its value is not null. Any other key, or any value when mgr
        // is null, gets no widget.
        for (String key : WorkaroundManager.getKeys())
        {
            // With mgr null every value is null, so the workarounds category stays empty.
            value = mgr != null ? mgr.getWorkaround(key) : null;
            if (value instanceof Boolean)
            {
                CheckBoxPreference checkPref = new CheckBoxPreference(context);
                checkPref.setTitle(genTitle(key));
                checkPref.setKey(key);
                checkPref.setChecked((Boolean) value);
                prefCatWorkarounds.addPreference(checkPref);
            }
            else if (value != null && key.equals("normalzoom"))
            {
                ValuePreference valPref = new ValuePreference(context,
                        "normalzoom", 20, 300);
                valPref.setTitle(genTitle(key));
                valPref.setKey(key);
                valPref.setValue((Integer) value);
                prefCatWorkarounds.addPreference(valPref);
            }
        }
        
        PreferenceCategory prefCatOther = new PreferenceCategory(
                context);
        prefCatOther.setTitle("Other");
        root.addPreference(prefCatOther);
        
        CheckBoxPreference checkPref = new CheckBoxPreference(context);
        checkPref.setTitle("Debug logs");
        checkPref.setKey("DebugLogEnabled");
        checkPref.setChecked((Boolean) Controller.getInstance().getPreference("DebugLogEnabled"));
        prefCatOther.addPreference(checkPref);
        
        CheckBoxPreference saveCrashdumpsPref = new CheckBoxPreference(context);
        saveCrashdumpsPref.setTitle("Save crashdumps to SD");
        saveCrashdumpsPref.setKey("SaveCrashdumpsToSDCard");
        saveCrashdumpsPref.setChecked((Boolean) Controller.getInstance().getPreference("SaveCrashdumpsToSDCard"));
        prefCatOther.addPreference(saveCrashdumpsPref);
        
        ListPreference langPref = new ListPreference(context);
        langPref.setTitle("Language");
        langPref.setKey("AppLanguage");
        
        // "Automatic" is always listed first, followed by the localization handler's languages.
        // The same array serves as entries and entry values, so the stored value equals the label
        // shown.
        List<String> languages = new ArrayList<String>();
        languages.add("Automatic");
        for(String lang : Controller.getInstance().getLocalizationHandler().getLanguages())
        {
            languages.add(lang);
        }
        
        String[] languages_str = languages.toArray(new String[0]);
        langPref.setEntries(languages_str);
        langPref.setEntryValues(languages_str);
        langPref.setValue((String)Controller.getInstance().getPreference("AppLanguage"));
        prefCatOther.addPreference(langPref);

        addButton(prefCatOther, KEY_RESETCONFIG, "Reset Config");
        addButton(prefCatOther, KEY_SENDLOGS, "Send crash logs");
        addButton(prefCatOther, KEY_DELETELOGS, "Delete Logs");
        addButton(prefCatOther, KEY_WIPE_DEVICE_INFO, "Wipe device credentials");

        return root;
    }

    /**
     * Workaround keys take their summary from the manager. Other keys, null keys, or any key when
     * mgr is null fall back to the base class summary.
     */
    @Override
    protected String genSummary(Preference pref)
    {
        String key = pref.getKey();
        String summary;
        if (key != null && mgr != null)
        {
            if (mgr.valid(key))
            {
                summary = mgr.getSummary(key);
            }
            else
            {
                summary = super.genSummary(pref);
            }
        }
        else
        {
            summary = super.genSummary(pref);
        }
        return summary;
    }

    /**
     * Uses the manager's label map and falls back to the raw key when no label exists.
     */
    private CharSequence genTitle(String key)
    {
        String ret = WorkaroundManager.workaroundLabels.get(key);
        if (ret == null)
            ret = key;
        return ret;
    }

    /**
     * Always returns false. Reset clears the workarounds in the manager, then reloads every
     * workaround widget from the manager and the non-workaround debug widgets from the controller.
     * Send emails the logs, delete confirms and removes log files, and wipe removes the stored
     * device credentials after a Yes.
     */
    public boolean onPreferenceClick(Preference preference)
    {
        String key = preference.getKey();
        if (KEY_RESETCONFIG.equals(key))
        {
            mgr.clearWorkarounds();
            Object value;
            CheckBoxPreference cPref;
            ValuePreference vPref;
            
            // Set only after clearWorkarounds, so the clearing itself happens normally, while the
            // widget updates that follow are ignored by handlePreferenceChange.
            clearing = true;
            for (String wakey : WorkaroundManager.getKeys())
            {
                value = mgr.getWorkaround(wakey);

                // Boolean values map to the checkboxes and Integer values to the ValuePreference
                // that createPreferenceHierarchy built under the same key.
                if (value instanceof Boolean)
                {
                    //CHECKBOX
                    cPref = (CheckBoxPreference) preferenceScreen
                                    .findPreference(wakey);
                    cPref.setChecked((Boolean) value);
                    cPref.setSummary(genSummary(cPref));
                }
                else if (value instanceof Integer)
                {
                    // VALUEPREF
                    vPref = (ValuePreference) preferenceScreen
                                    .findPreference(wakey);
                    vPref.setValue((Integer) value);
                    vPref.setSummary(genSummary(vPref));
                }
            }
            
            Preference pref;
            // A widget is updated only when the stored value's type fits it: Boolean for a
            // checkbox, String for a list. Other pairs, or keys with no widget, are skipped.
            for(String wakey : Preferences.DEBUG_NONWORKAROUND_KEYS)
            {
                value = Controller.getInstance().getPreference(wakey);
                pref = preferenceScreen.findPreference(wakey);
                if(value instanceof Boolean && pref instanceof CheckBoxPreference)
                {
                    cPref = (CheckBoxPreference)pref;
                    cPref.setChecked((Boolean) value);
                    cPref.setSummary(genSummary(cPref));
                }
                else if(value instanceof String && pref instanceof ListPreference)
                {
                    ListPreference listPref = (ListPreference)pref;
                    listPref.setValue((String) value);
                }
            }
            
            // Cleared after both loops so later user edits are stored again.
            clearing = false;
        }
        else if (KEY_SENDLOGS.equals(key))
        {
            NetUtil.sendFeedbackEmail(true);
        }
        else if (KEY_DELETELOGS.equals(key))
        {
            final List<String> filenames = FileLogger.listFilenames();
            // When at least one log file exists, a confirmation listing them is shown. When none
            // exist, an information dialog with only an OK button appears.
            if (filenames.size() > 0)
            {
                showDeleteDialog(filenames);
            }
            else
            {
                final AlertDialog dlg = new AlertDialog.Builder(context).create();
                // A null Message means pressing OK only closes the dialog.
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, Controller.getInstance().getRawMessage(Messages.LMSG_OK), (Message) null);
                dlg.setMessage("No files can be deleted.");
                dlg.show();
            }
        }
        else if (KEY_WIPE_DEVICE_INFO.equals(key))
        {
            AlertDialog confirmationDialog = new AlertDialog.Builder(
                    preferenceScreen.getContext()).create();

            confirmationDialog.setTitle("Wipe device preferences");
            confirmationDialog.setMessage("Are you sure to wipe ?");
            // Not cancelable, so the user must answer Yes or No, and Back alone cannot close it.
            confirmationDialog.setCancelable(false);
            confirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", 
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int buttonId)
                        {
                            // Remove all device related entries from the preferences
                            Controller controller = Controller.getInstance();
                            // Removes the five device-related entries one by one. The result is
                            // then reported with a null intent, unlike a host change, which
                            // includes the new value.
                            controller.removePreference("deviceid");
                            controller.removePreference("logindeviceid");
                            controller.removePreference("logindevicepassword");
                            controller.removePreference("devicekeylocal");
                            controller.removePreference("DevicePropertiesStateHash");
                            Toast.makeText(preferenceScreen.getContext(), "Device credentials wiped.", Toast.LENGTH_SHORT).show();
                            context.setResult(Constants.ACTIVITY_RESULT_DEBUGCONF_CHANGED, null);
                        }
                    });
            
            confirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", 
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int buttonId)
                        {
                           // Do nothing.
                        }
                    });

            confirmationDialog.show();
        }
        return false;
    }

    /**
     * OK dismisses the dialog and runs FileLogger.deleteAll on a new thread so file I/O stays off
     * the UI thread. If it returns false, the error dialog is posted back with runOnUiThread,
     * since dialogs must be shown from the UI thread.
     */
    private void showDeleteDialog(final List<String> filenames)
    {
        final AlertDialog dlg = new AlertDialog.Builder(context)
                .setNegativeButton(
                        Controller.getInstance().getRawMessage(Messages.LMSG_CANCEL), null).create();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dlg.dismiss();
                new Thread()
                {
                    public void run()
                    {
                        if (!FileLogger.deleteAll())
                        {
                            context.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showErrorDialog("Not all files have been successfully deleted.");
                                }
                            });
                        }
                    };
                }.start();
            }
        };

        dlg.setButton(DialogInterface.BUTTON_POSITIVE, 
                Controller.getInstance().getRawMessage(Messages.LMSG_OK),
                listener);
        // The message lists one file name per line; for logs a.txt and b.txt it ends
        // "a.txt\nb.txt\n".
        StringBuilder s = new StringBuilder(
                "The following files will be deleted: \n");
        for (String fname : filenames)
        {
            s.append(fname + "\n");
        }
        dlg.setMessage(s);
        dlg.show();
    }

    /**
     * Shown through the controller's fragment manager under the tag "dlgError".
     */
    private void showErrorDialog(final String message)
    {
        final NotificationDialog dlgFail = new NotificationErrorData(message).dialogFactory(context, null);
        dlgFail.show(Controller.getInstance().getFragmentManager(), "dlgError");
    }

    /**
     * Plain "On" and "Off" texts are returned here for the base class's summaries.
     */
    @Override
    protected String messageOn()
    {
        return "On";
    }

    @Override
    protected String messageOff()
    {
        return "Off";
    }
}
