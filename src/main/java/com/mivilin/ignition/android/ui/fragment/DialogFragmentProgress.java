/*
 * Progress dialog fragment configured through arguments: theme, indeterminate flag, properties
 * value, parent fragment tag and task reference ID. onCreate copies them into fields, and
 * onCreateDialog builds an IGNAProgressDialog through DialogCreator, applies the properties and
 * restores dialog state if any was saved. onSaveInstanceState writes the same keys plus the
 * dialog's own state under "dlgBundle". On cancel, the task reference ID is reported to a listener
 * found either by the parent fragment tag or as the main pager activity. The fragment dismisses
 * itself on attach unless the Controller reports the library as loaded.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.ui.dialog.DialogCreator;
import com.mivilin.ignition.android.ui.dialog.IGNAProgressDialog;
import com.mivilin.ignition.android.util.FileLogger;

public class DialogFragmentProgress extends DialogFragment {

    private static FileLogger.Logger logger = FileLogger.getLogger(DialogFragmentProgress.class.getSimpleName());

    /*
     * Data members
     */
    private int theme;
    private boolean indeterminate;
    private int properties;
    private String parentFragmentTag;
    private long task_reference_id;
    /*
     * Methods
     */
    public static DialogFragmentProgress newInstance(int theme, boolean indeterminate, int properties, String parentFragmentTag, final long task_reference_id) {
        /* create an internal bundle */

        Bundle args = new Bundle();
        args.putInt("theme", theme);
        args.putBoolean("indeterminate", indeterminate);
        args.putInt("properties", properties);
        // A null tag is stored as "", so a fragment built through this overload always has a
        // non-null parentFragmentTag after onCreate.
        args.putString("parentFragmentTag", parentFragmentTag != null ? parentFragmentTag : "");
        args.putLong("referenceID", task_reference_id);
        return newInstance(args);
    }

    /**
     * Accepts any bundle with the same keys, including one shaped like onSaveInstanceState's
     * output, whose "dlgBundle" entry onCreateDialog then restores.
     */
    public static DialogFragmentProgress newInstance(Bundle args) {

        if (FileLogger.FULL_LOG_ENABLED) logger.d("DialogFragmentProgress.newInstace()");

        DialogFragmentProgress frag = new DialogFragmentProgress();

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        if (!Controller.getInstance().isLibraryLoadedFlag()) {
            dismiss();
        } else {
            if (FileLogger.FULL_LOG_ENABLED) logger.d("DialogFragmentProgress.onAttach(), tag: "+getTag());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.d("DialogFragmentProgress.onCreate(" + (savedInstanceState != null ? savedInstanceState.toString() : "") + ")");
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            /* create parameters from passed object */
            theme = args.getInt("theme");
            indeterminate = args.getBoolean("indeterminate");
            properties = args.getInt("properties");
            parentFragmentTag = args.getString("parentFragmentTag");
            task_reference_id = args.getLong("referenceID");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (FileLogger.FULL_LOG_ENABLED)
            logger.d("DialogFragmentProgress.onCreateDialog(" + (savedInstanceState != null ? savedInstanceState.toString() : "") + ")");

        /* get the properly created dialog, based on the selected theme */
        IGNAProgressDialog dlg = null;

        // The creator may return null; in that case the steps below are skipped and null is
        // returned.
        dlg = DialogCreator.createProgressBarDialog(theme, indeterminate);

        if (dlg != null) {

            /* set up dialog properties, if any */
            DialogCreator.switchDialogProperties(dlg, properties);

            /* implement restoring data if possible */
            Bundle dlgBundle = null;

            // Saved state takes precedence over arguments. On first creation there is no saved
            // state, so an arguments "dlgBundle" is used if present; after recreation, the one
            // written by onSaveInstanceState wins.
            if (savedInstanceState != null) {
                dlgBundle = savedInstanceState.getBundle("dlgBundle");
            }

            if (dlgBundle == null) {
                if (getArguments() != null) {
                    dlgBundle = getArguments().getBundle("dlgBundle");
                }
            }

            /* restore state if we have dialog bundle */
            if (dlgBundle != null) {
                dlg.onRestoreInstanceState(dlgBundle);
            }

        }

        /* return the created and initialized dialog */
        return dlg;

    }

    @Override
    public void onStart() {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.d("DialogFragmentProgress.onStart(), tag: "+getTag());
        super.onStart();
    }


    public void onResume() {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.d("DialogFragmentProgress.onResume(), tag: "+getTag());
        super.onResume();
    }

    @Override
    public void onPause() {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.d("DialogFragmentProgress.onPause(), tag: "+getTag());
        super.onPause();
    }

    @Override
    public void onStop() {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.d("DialogFragmentProgress.onStop(), tag: "+getTag());
        super.onStop();
    }

    @Override
    public void onDetach() {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.d("DialogFragmentProgress.onDetach(), tag: "+getTag());
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (FileLogger.FULL_LOG_ENABLED) logger.d("DialogFragmentProgress.onSaveInstanceState()");

        // Uses the same keys as the arguments bundle, so either bundle can configure a new
        // instance.
        outState.putInt("theme", theme);
        outState.putBoolean("indeterminate", indeterminate);
        outState.putInt("properties", properties);
        outState.putString("parentFragmentTag", parentFragmentTag != null ? parentFragmentTag : "");
        outState.putLong("referenceID", task_reference_id);

        Dialog dlg = getDialog();

        // The dialog's own state is saved only when a dialog currently exists.
        if (dlg != null)
            outState.putBundle("dlgBundle", dlg.onSaveInstanceState());

    }

    @Override
    public void onCancel(DialogInterface dialog) {

        if (FileLogger.FULL_LOG_ENABLED) logger.d("DialogFragmentProgress.onCancel()");

        // The listener is looked up at cancel time rather than stored, so it resolves to whatever
        // fragment currently holds the tag.
        if (parentFragmentTag != null) {
            IDialogFragmentProgressListener l = getIDialogFragmentProgressListener(parentFragmentTag);
            if (l != null) {
                l.onProgressCancel(task_reference_id);
            }
        }
    }


    /**
     * Lookup order: the fragment registered under the tag, if it implements the listener
     * interface; otherwise the main pager activity, if it does; otherwise null.
     */
    public static IDialogFragmentProgressListener getIDialogFragmentProgressListener(String parentFragmentTag) {
        IDialogFragmentProgressListener r = null;

        /* find an owner for this dialog in the parent fragment */
        Fragment parentFragment = null;
        // With no fragment manager, the lookup goes straight to the main pager activity fallback.
        FragmentManager fm = Controller.getInstance().getFragmentManager();
        if (fm != null) {
            parentFragment = fm.findFragmentByTag(parentFragmentTag);
        }

        if (parentFragment != null && parentFragment instanceof IDialogFragmentProgressListener) {
            /* the owner object located is a suitable one */
            r = (IDialogFragmentProgressListener) parentFragment;
        }
        else if (Controller.getInstance().getMainPagerActivity() instanceof IDialogFragmentProgressListener) {
            /* if owner is not a suitable one, we give last chance to the mainPagerActivity object */
            r = (IDialogFragmentProgressListener)Controller.getInstance().getMainPagerActivity();
        }
        return r;
    }

    /**
     * Adds this fragment into the given container view through a plain transaction instead of
     * DialogFragment's own show; commit schedules the transaction rather than running it
     * immediately.
     */
    public void show(int containerViewId, FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(containerViewId, this, tag);
        ft.commit();
    }

}
