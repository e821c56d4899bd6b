/*
 * Base GLSurfaceView whose constructor picks the EGL config chooser based on the device model and
 * API level. It does this before any renderer is attached.
 */
package com.mivilin.ignition.android.rc.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;

import com.mivilin.ignition.android.util.FileLogger;

public class ScreenViewBase extends GLSurfaceView {
	private static FileLogger.Logger logger = FileLogger.getLogger(ScreenViewBase.class
			.getSimpleName());
	
	public ScreenViewBase(Context context) {
		this(context, null);
	}
	
	ScreenViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(FileLogger.FULL_LOG_ENABLED) logger.d("constructor");
		
		// Devices that match neither branch keep GLSurfaceView's default config chooser.
		if (Build.MODEL.contentEquals("Liquid") && Build.DEVICE.contentEquals("a1")) {
			// device-specific EGL configuration
			setEGLConfigChooser(0, 0, 0, 1, 0, 0);
		}
		else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// RGB565 configuration without depth and stencil
			setEGLConfigChooser(5, 6, 5, 0, 0, 0);
		}
	}
	
}
