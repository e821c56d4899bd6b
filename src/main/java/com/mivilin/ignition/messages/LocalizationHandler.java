/*
 * Chooses a UI language from the AppLanguage preference or the device locale and keeps an
 * IGNAMessages provider built for it. It resolves message ids to text and applies them to views
 * and dialogs. Changing the language rebuilds the provider, which re-reads and decompresses the
 * resource each time.
 */
package com.mivilin.ignition.messages;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.util.FileLogger;

public class LocalizationHandler {

    private static final FileLogger.Logger logger = FileLogger.getLogger("LocalizationHelper");
    private final Context context;

    private String currentLanguage;
    private IGNAMessages messageProvider;

    public LocalizationHandler(Context aContext) {

        // Kept because every provider rebuild needs its resources.
        this.context = aContext.getApplicationContext();

        // A null, empty or "Automatic" setting falls back to the locale's language code, e.g.
        // "en".
        String langSetting = (String) Controller.getInstance().getPreference("AppLanguage");
        if(langSetting != null && !langSetting.equals("") && !"Automatic".equals(langSetting)) {
            currentLanguage = langSetting;
        } else {
            currentLanguage = context.getResources().getConfiguration().locale.getLanguage();
        }
        // Brand and product name are empty, so %PRODUCTNAME is removed from messages.
        messageProvider = new IGNAMessages(currentLanguage, "", "", context.getResources());

    }

    public String getLanguage() {
        return currentLanguage;
    }

    /**
     * Returns "" whenever resolution fails, including when the provider failed to load.
     */
    public String getRawMessage(int msgID) {
        String msg = "";

        try{
            msg = messageProvider.getRawMsgNonStatic(msgID);
        } catch (Exception e) {
            if (FileLogger.FULL_LOG_ENABLED) logger.e("Message(id=" + msgID + ") cannot be resolved, exception: " + e.toString());
        }
        return msg;
    }

    public String getRawMessage(int msgID, String lang) {
        // Builds a throwaway provider for this call only; currentLanguage and the main provider
        // are unchanged.
        IGNAMessages messageProvider = new IGNAMessages(lang, "", "", context.getResources());
        String msg = "";

        try{
            msg = messageProvider.getRawMsgNonStatic(msgID);
        } catch (Exception e) {
            if (FileLogger.FULL_LOG_ENABLED) logger.e("Message(id=" + msgID + ") cannot be resolved, exception: " + e.toString());
        }
        return msg;
    }

    public void setLocalisationLanguage(String lang){
        currentLanguage = lang;
        messageProvider = new IGNAMessages(lang, "", "", context.getResources());
    }

    public void setTextForView(TextView v, int msgID){
        String text = getRawMessage(msgID);
        // An empty or unresolved message leaves the view's existing text in place.
        if (v != null && text != null && !text.equals("")){
            v.setText(text);
        }
    }

    public void setTitleForDialog(Dialog d, int msgID){
        String text = getRawMessage(msgID);
        // The dialog must be non-null; only the view variant checks for null.
        if (text != null && !text.equals("")){
            d.setTitle(text);
        }
    }

    public String[] getLanguages(){
        // These are all submap names from the resource, which may be null if loading failed.
        return messageProvider.getSubmapNames();
    }

}
