/*
 * Static helpers that read properties of the default display: pixel depth, metrics, dpi, and the
 * screen size class. getDisplayMetrics fills a fresh DisplayMetrics on each call, and the dpi
 * getters build on it. getDensityDpi and getScreenSize read fields through reflection and fall
 * back to null or SCREEN_SIZE_UNDEFINED when the read throws.
 */
package com.mivilin.ignition.android.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.util.FileLogger;

public class ScreenUtil {
	private static FileLogger.Logger logger = FileLogger.getLogger("ScreenUtil");
	
	/**
	 * Only a 32 bits-per-pixel display forces the window format to RGBA_8888; any other depth
	 * leaves the window format as it is.
	 */
	public static void enableTrueColor(Activity context) {
		Display display = ((WindowManager)context.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		PixelFormat pf = new PixelFormat();
		int format = display.getPixelFormat();
		PixelFormat.getPixelFormatInfo(format, pf);
					
		int bits = pf.bitsPerPixel;
		if (FileLogger.LOG_ENABLED) Controller.getPublicLogger().i("Display bits per pixel: " + bits);
		switch (bits) {
			case 32:
				context.getWindow().setFormat(PixelFormat.RGBA_8888);
				if (FileLogger.LOG_ENABLED) Controller.getPublicLogger().i("Display pixel format forced to RGBA_8888");
				break;
			default:
				break;
		}
	}

	public static Display getDisplay(Context context){
    	return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public static DisplayMetrics getDisplayMetrics(Context context){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getDisplay(context).getMetrics(displayMetrics);
    	return displayMetrics;
	}

	/**
	 * Returns null rather than throwing when the densityDpi field can't be read, so callers must
	 * handle null.
	 */
	public static Integer getDensityDpi(Context context){
	    Integer dpi = null;
	    try {
	        dpi = DisplayMetrics.class.getField("densityDpi").getInt(getDisplayMetrics(context));
	    } catch (Exception e) {
	    }
	    return dpi;
	}
	
	/**
	 * returns with the dpi measured horizontally.
	 */
	public static float getDensityDpiX(Context context){
		return getDisplayMetrics(context).xdpi;
	}

	/**
	 * returns with the dpi measured vertically.
	 */
	public static float getDensityDpiY(Context context){
		return getDisplayMetrics(context).ydpi;
	}

	/**
	 * Maps the masked screenLayout size to a Constants value. A null context, an unmatched size or
	 * a reflection failure all give SCREEN_SIZE_UNDEFINED.
	 */
	public static int getScreenSize(Context context) {
		int type = Constants.SCREEN_SIZE_UNDEFINED;

		if (context == null) {
			if (FileLogger.FULL_LOG_ENABLED) logger.i("Screen size: Undefined");
			return type;
		}

		try { 
			int screenLayout = Configuration.class.getField("screenLayout").getInt(context.getResources().getConfiguration());
			if (FileLogger.FULL_LOG_ENABLED) logger.r("screenLayout:"+screenLayout);

			int MASK,
				SMALL,
				NORMAL,
				LARGE,
				XLARGE;
			// Each size constant is read only when needed. For a LARGE layout, the SMALL and
			// NORMAL checks fail and SCREEN_SIZE_LARGE is returned before XLARGE is read. If
			// reading any of these fields fails, the catch below handles it.
			MASK = Configuration.class.getField("SCREENLAYOUT_SIZE_MASK").getInt(null);
			SMALL = Configuration.class.getField("SCREENLAYOUT_SIZE_SMALL").getInt(null);
			if ((screenLayout & MASK) == SMALL) {
				if (FileLogger.FULL_LOG_ENABLED) logger.i("Screen size: Small");
				return Constants.SCREEN_SIZE_SMALL;								// SMALL
			}

			NORMAL = Configuration.class.getField("SCREENLAYOUT_SIZE_NORMAL").getInt(null);
			if ((screenLayout & MASK) == NORMAL) {
				if (FileLogger.FULL_LOG_ENABLED) logger.i("Screen size: Normal");
				return Constants.SCREEN_SIZE_NORMAL;								// NORMAL
			}

			LARGE = Configuration.class.getField("SCREENLAYOUT_SIZE_LARGE").getInt(null);
			if ((screenLayout & MASK) == LARGE) {
				if (FileLogger.FULL_LOG_ENABLED) logger.i("Screen size: Large");
				return Constants.SCREEN_SIZE_LARGE;								// LARGE
			}

			XLARGE = Configuration.class.getField("SCREENLAYOUT_SIZE_XLARGE").getInt(null);
			if ((screenLayout & MASK) == XLARGE) {
				if (FileLogger.FULL_LOG_ENABLED) logger.i("Screen size: XLarge");
				return Constants.SCREEN_SIZE_XLARGE;								// XLARGE
			}
		} catch (Exception e) {
			// Ignore exception for old OS
			if (FileLogger.FULL_LOG_ENABLED) logger.i("old OS version, screen size not defined");
		}
		// Reached when the size bits match none of the four constants, or after the catch.
		if (FileLogger.FULL_LOG_ENABLED) logger.i("Screen size: Undefined");
		return type;								// NONE
	}
}
