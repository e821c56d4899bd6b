/*
 * Shows one dialog at a time by wrapping it in a MainDialogFragment pushed onto the support back
 * stack under a fixed entry name, and remembers the open dialog's id. The fragment asks the
 * hosting BaseActivityProxy to build the dialog from that id's hash and reports each dismissal
 * back, so the controller learns the dialogs were hidden. serialize keeps the id only while its
 * fragment is still added and then sets resuming; deserialize restores it, and onActivityResume
 * re-shows the dialog by dismissing and showing it again in a posted task. The resuming flag keeps
 * the dismissal caused by that re-show from being reported to the controller.
 */
package com.mivilin.ignition.android.ui.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.mivilin.ignition.android.BaseActivityProxy;
import com.mivilin.ignition.android.Controller;

/**
 * MainFragmentHandler shows and dismisses the activity's dialogs through
 * dialog fragments on the back stack.
 * 
 */
class MainFragmentHandler extends MainPagerActivity.AbstractDialogHandler
{
    private static final String KEY_DIALOGID = "dialogID";
    private static final String BACKSTACKENTRY = "dialogShow";
    private String dialogId;
    
    private boolean resuming;

    public MainFragmentHandler(final FragmentActivity context, ActivityBase activity)
    {
        super(context, activity);
    }

    @Override
    public void showDialog(final String dialogId)
    {
        final Bundle args = new Bundle();
        // The id is passed as its String hashCode, the int that the proxy's onCreateDialog takes.
        args.putInt(KEY_DIALOGID, dialogId.hashCode());
        
        final MainDialogFragment fragment = new MainDialogFragment();
        fragment.setFragmentHandler(this);
        fragment.setArguments(args);
        
        final FragmentTransaction beginTransaction = context.getSupportFragmentManager().beginTransaction();
        
        // Every dialog shares this entry name, so dismissDialog and onDismiss can pop it
        // inclusively without knowing which dialog is open.
        beginTransaction.addToBackStack(BACKSTACKENTRY);
        // The id is also the fragment tag, which serialize uses to find the fragment again.
        fragment.show(beginTransaction, dialogId);
        this.dialogId = dialogId;
    }

    @Override
    public void dismissDialog(final String dialogId)
    {
        context.getSupportFragmentManager().popBackStackImmediate(BACKSTACKENTRY, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        this.dialogId = null;
    }

    public void onDialogDismiss()
    {
        if(!resuming)
            Controller.getInstance().onDialogsHidden();
        resuming = false;
    }

    @Override
    Bundle serialize()
    {
        final Bundle bundle = new Bundle();
        // If the fragment is gone or detached, the id is dropped so nothing is re-shown on resume.
        final Fragment frag = context.getSupportFragmentManager().findFragmentByTag(dialogId);
        
        if(frag != null && frag.isAdded())
            resuming = true;
        else
            dialogId = null;
        
        bundle.putString(KEY_DIALOGID, dialogId);
        return bundle;
    }

    @Override
    public void onActivityResume()
    {
        if(dialogId == null)
        {
        }

        // Copied because dismissDialog sets the field to null before the task calls showDialog.
        final String copiedDialogId = dialogId;
        
        if(copiedDialogId != null)
        {
            // re-show the dialog that was open before the activity was recreated
            final Handler handler = new Handler();
            // A zero delay still posts to the current thread's message queue, so the re-show runs
            // after onActivityResume returns.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    dismissDialog(copiedDialogId);
                    showDialog(copiedDialogId);                    
                }
            }
            , 0);
        }
    }

    @Override
    void deserialize(Bundle bundle)
    {
        dialogId = bundle.getString(KEY_DIALOGID);
    }
    
    public static class MainDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Controller.getInstance().onDialogsShown();
            final Bundle args = getArguments();
            // The hosting activity must be a BaseActivityProxy, or this cast throws.
            return ((BaseActivityProxy)getActivity()).onCreateDialog(args.getInt(KEY_DIALOGID));
        }

        /**
         * Set only by showDialog. Any other instance of this fragment has it null, which is why
         * onDismiss checks it.
         */
        private MainFragmentHandler fragmentHandler;
        void setFragmentHandler(MainFragmentHandler fragmentHandler)
        {
            this.fragmentHandler = fragmentHandler;
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            if(fragmentHandler != null)
            {
                // Cleared before onDialogDismiss so the handler no longer treats a dialog as open,
                // unless this dismiss belongs to re-showing the dialog on resume.
                if(!fragmentHandler.resuming)
                    fragmentHandler.dialogId = null;
                fragmentHandler.onDialogDismiss();
            }
            
            // Popping the shared entry removes the back stack record as well, so Back does not
            // land on an already closed dialog.
            final FragmentManager fm = getFragmentManager();
            if(fm != null)
                fm.popBackStackImmediate(BACKSTACKENTRY, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
