/*
 * Base for background tasks that report to a fragment identified by a tag. Each task holds a
 * single-slot blocking queue through which another thread can hand one value to the background
 * work. Its ID is the creation time in milliseconds. On Honeycomb and later, execution picks a
 * parallel or serial executor; before that it uses the plain execute path.
 */
package com.mivilin.ignition.android.net.asynctask;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.concurrent.ArrayBlockingQueue;

public class BaseAsyncTask extends AsyncTask<Long, Long, Long>{

	private static FileLogger.Logger logger = FileLogger.getLogger(BaseAsyncTask.class.getSimpleName());
	String parentFragmentTag = null;
	/**
	 * Capacity of one: offer drops the value when the slot is already full, and take blocks until
	 * a value arrives.
	 */
	ArrayBlockingQueue<Object> blockingQueue = new ArrayBlockingQueue<Object>(1);
	protected long taskID;
	/**
	 * Shared by all instances. A failed lookup clears it to allow exactly one retry; each
	 * constructor and each lookup that finishes without an exception set it again.
	 */
	private static boolean firstTryToGetTaskListener;

    public BaseAsyncTask(String pParentFragmentTag){
    	parentFragmentTag = pParentFragmentTag;
    	// IDs use millisecond time, so two tasks created in the same millisecond share an ID.
    	taskID = System.currentTimeMillis();
        firstTryToGetTaskListener = true;
	}

	public long getTaskID() {
		return taskID;
	}

	public String getParentFragmentTag() {
		return parentFragmentTag;
	}

	public BaseAsyncTask(){
		this(null);
	}
    
    public void offerForQueue(Object obj){
        blockingQueue.offer(obj);
    }
	
	/**
	 * Blocks the calling thread until a value is offered, so it must not run on the thread
	 * expected to supply that value.
	 */
	public Object takeFromQueue() throws InterruptedException {
	    return blockingQueue.take();
	}

	public void clearQueue(){
		blockingQueue.clear();
	}
	
	@Override
	protected Long doInBackground(Long... params) {
		//child's should override
		return null;
	}
	
	public boolean performCancel(boolean mayInterruptIfRunning) {
		return super.cancel(mayInterruptIfRunning);
	}

	/**
	 * Looks up the fragment with the given tag and returns it if it listens for task events.
	 * On a failed lookup it waits and retries once.
	 */
	public static ITaskListener getITaskListener(String pParentFragmentTag) {
		// A null fragment manager, a missing fragment, or a fragment that is not an ITaskListener
		// all return null without a retry. Only an exception triggers the 200 ms sleep and one
		// recursive attempt.
		ITaskListener l = null;
		try {
			FragmentManager fragmentManager = Controller.getInstance().getFragmentManager();
			Fragment f = null;
			if (fragmentManager != null){
				f = fragmentManager.findFragmentByTag(pParentFragmentTag);
			}    
			if (f != null && f instanceof ITaskListener) {
				l = (ITaskListener) f;
			}
		} catch (Exception e) {
			if(FileLogger.FULL_LOG_ENABLED) logger.e("Can't find " + pParentFragmentTag + " in fragmentManager!!!");
			if (firstTryToGetTaskListener) {
				firstTryToGetTaskListener = false;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					if(FileLogger.FULL_LOG_ENABLED) logger.e("getItaskListener() parentFragmentTag"+ pParentFragmentTag +" "+e1.getMessage());
				}
				return getITaskListener(pParentFragmentTag);
			}
			return null;
		}
		firstTryToGetTaskListener = true;
		return l;			
	}
	

	/**
	 * On Honeycomb and later, runs on the thread pool with no parameters.
	 */
	public void execute() {
		if(Controller.getInstance().getAndroidVersion()>=Build.VERSION_CODES.HONEYCOMB){
			executeHelper(this, true, (Long[]) null);
		} else {
			super.execute();
		}
	};
	
	public void executeParalell(Long... params){
		if(Controller.getInstance().getAndroidVersion()>=Build.VERSION_CODES.HONEYCOMB){
			executeHelper(this, true, params);
		} else {
			super.execute(params);
		}
	}
	
	/**
	 * On Honeycomb and later, the serial executor runs tasks one after another. Before Honeycomb,
	 * both variants fall back to the default execute.
	 */
	public void executeSerial(Long... params){
		if(Controller.getInstance().getAndroidVersion()>=Build.VERSION_CODES.HONEYCOMB){
			executeHelper(this, false, params);
		} else {
			super.execute(params);
		}
	}
	
	@TargetApi(11)
	private <T>void executeHelper(AsyncTask<T,?,?> async,boolean isParalell, T... params) {
		async.executeOnExecutor(isParalell?THREAD_POOL_EXECUTOR:SERIAL_EXECUTOR, params);		
	}	
	
}
