/*
 * Keeps per-device rendering and input workaround settings in Preferences, each named workaround
 * stored under three keys: the plain name for the detected default, name + "_force" for an
 * override value and name + "_isforced" for whether that override applies. determineWorkarounds
 * probes the OpenGL driver once per app version by showing a fullscreen dialog holding a GL view.
 * Its renderer's onSurfaceCreated runs setWorkaroundDefaults on the GL thread, then a waiting
 * thread hands control back to the UI thread to tear the dialog down, record the version and call
 * the callback. Readers go through getWorkaround, which returns the override when forced and the
 * default otherwise.
 */
package com.mivilin.ignition.android.rc.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.View;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.preference.Preferences;
import com.mivilin.ignition.android.rc.ui.ScreenViewBase;
import com.mivilin.ignition.android.ui.AppStartSequence;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class WorkaroundManager {
  private Preferences preferences;
  /**
   * Kept as an Activity because determineWorkarounds needs it for the dialog and for
   * runOnUiThread.
   */
  private Activity context;
  private static FileLogger.Logger logger = FileLogger.getLogger(WorkaroundManager.class.getSimpleName());
  
  /**
   * Two keys per workaround, the override value and its flag, so 16 keys for the eight names in
   * WORKAROUNDS.
   */
  public static List<String> debugPrefKeys() {
    List<String> ret = new ArrayList<String>();
    Iterator<String> it = WORKAROUNDS.iterator();
    while(it.hasNext()) {
      String workaround = it.next();
      ret.add(workaround + FORCE_POSTFIX);
      ret.add(workaround + ISFORCED_POSTFIX);
    }
    return ret;
  }

  private static final String GALAXY3_MODEL = "GT-I5800";
  private static final String GALAXYTAB_MODEL = "GT-P1000";
  private static final String NEXUS_MODEL = "Nexus One";
  private static final String TATTOO_MODEL = "HTC Tattoo";
  private static final String ACERLIQUID_MODEL = "Liquid";
  private static final String BACKFLIP_MODEL = "MB300";
  private static final String BACKFLIPASIA_MODEL = "ME600";
  
  private static final String FORCE_POSTFIX = "_force";
  private static final String ISFORCED_POSTFIX = "_isforced";

  public static final String WORKAROUND_NOMIPMAP = "nomipmap";
  public static final String WORKAROUND_DRAWTEXTURE = "drawtexture";
  public static final String WORKAROUND_TEXTUREUPLOAD = "textureupload";
  public static final String WORKAROUND_NOVBO = "novbo";
  public static final String WORKAROUND_MIPMAP_WAIT = "mipmapwait";
  public static final String WORKAROUND_NORCKEYOFFSET_PORTRAIT = "norckeyoffset_portrait";
  public static final String WORKAROUND_NORCKEYOFFSET_LANDSCAPE = "norckeyoffset_landscape";
  public static final String WORKAROUND_NORMAL_ZOOM = "normalzoom";
  public static final int WORKAROUND_NORMAL_ZOOM_MIN = 20;
  public static final int WORKAROUND_NORMAL_ZOOM_MAX = 300;
  
  /**
   * Fixed-size list; valid, getDefaults, debugPrefKeys and getKeys all work from it, so a
   * workaround missing here is rejected everywhere.
   */
  public static final List<String> WORKAROUNDS = Arrays.asList(new String[] {
      WORKAROUND_NOMIPMAP,
      WORKAROUND_DRAWTEXTURE,
      WORKAROUND_TEXTUREUPLOAD,
      WORKAROUND_NOVBO, 
      WORKAROUND_MIPMAP_WAIT,
      WORKAROUND_NORCKEYOFFSET_LANDSCAPE,
      WORKAROUND_NORCKEYOFFSET_PORTRAIT,
      WORKAROUND_NORMAL_ZOOM 
  });
  
  /**
   * Anonymous HashMap subclass filled in its instance initializer with display labels for all
   * eight workarounds.
   */
  public static final Map<String, String> workaroundLabels = new HashMap<String, String>() {
    private static final long serialVersionUID = 3021286639371640365L;
    {
      put(WORKAROUND_DRAWTEXTURE, "Use draw_texture");
      put(WORKAROUND_NOVBO, "Disable VBO");
      put(WORKAROUND_NOMIPMAP, "Disable Mipmapping");
      put(WORKAROUND_TEXTUREUPLOAD, "Reupload Full Textures");
      put(WORKAROUND_NORMAL_ZOOM, "Normal Zoom Scale");
      put(WORKAROUND_MIPMAP_WAIT, "Mipmap fix delay");
      put(WORKAROUND_NORCKEYOFFSET_PORTRAIT, "No RC slide (portrait)");
      put(WORKAROUND_NORCKEYOFFSET_LANDSCAPE, "No RC slide (landscape)");
    }
  };

  public WorkaroundManager(Activity context) {
    this.context = context;
    preferences = Preferences.getInstance(context);
  }

  public void determineWorkarounds(final AppStartSequence callback) {
    final String appVersion = Controller.getInstance().getVersionName();
    
    if (FileLogger.LOG_ENABLED) {
      Controller.getPublicLogger().i("Device Model: " + Build.MODEL);
    }
    
    boolean skip = false;
    // The probe is skipped when it already ran for this app version, on the GT-I5800 model, or on
    // API level JELLY_BEAN_MR1 or later; then the callback runs at once and no defaults are
    // written here.
    if(appVersion.equals(preferences.getPreference("workarounds_determined")) || GALAXY3_MODEL.equals(Build.MODEL)) {
      skip = true;
    }
    else {
      int sdk_int = 0;
      try {
        sdk_int = Integer.parseInt(Build.VERSION.SDK);
      }
      catch(Exception e) { ; }
      if(sdk_int >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        skip = true;
      }
      else {
        skip = false;
      }
    }
    
    if(!skip) {
      class Determiner extends ScreenViewBase {
        /**
         * determined and syncObject form the handshake between the GL thread, which sets the flag
         * in onSurfaceCreated, and the waiting thread below; the flag lets the waiter pass even if
         * notify fires before it starts waiting.
         */
        private volatile boolean determined = false;
        private Object syncObject = new Object();

        Dialog dlg;
        DetermineRenderer renderer;
        
        Determiner(Context context) {
          super(context);
        }
        
        private void notifyDeterminer() {
          synchronized(syncObject) {
            determined = true;
            syncObject.notify();
          }
        }
        
        public void determine() {
          renderer = new DetermineRenderer();
          this.setRenderer(renderer);
          // Nothing is drawn; the view only needs a GL context so that onSurfaceCreated runs, and
          // WHEN_DIRTY means frames are drawn only on request, here the single requestRender.
          this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
          
          
          dlg = new Dialog(WorkaroundManager.this.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
          dlg.setContentView(this);
          dlg.show();
          
          this.requestRender();
          
          new Thread() {
            public void run() {
              synchronized(syncObject) {
                // Interrupts are ignored and the loop keeps waiting until the flag is set.
                while(!determined) {
                  try {
                    syncObject.wait();
                  } catch (InterruptedException e) { ; }
                }
              }

              WorkaroundManager.this.context.runOnUiThread(new Runnable() {
                /* (non-Javadoc)
                 * @see java.lang.Runnable#run()
                 */
                @Override
                public void run() {
                  // Teardown runs on the UI thread: the GL view is paused and hidden and a blank
                  // view replaces it before the dialog is dismissed; dismiss errors are ignored.
                  onPause();
                  Determiner.this.setVisibility(View.GONE);
                  dlg.setContentView(new View(WorkaroundManager.this.context));
                  
                  if(dlg.isShowing()) {
                    try {
                      dlg.dismiss();
                    }
                    catch(Exception ex) { ; }
                  }
                  
                  // The version is recorded only after teardown, so a probe that never reaches
                  // onSurfaceCreated runs again on the next start.
                  preferences.setPreference("workarounds_determined", appVersion);
                  callback.workaroundsDetermined();
                }
              });
            }
          }.start();
        }
        
        class DetermineRenderer implements GLSurfaceView.Renderer {
          /* (non-Javadoc)
           * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
           */
          @Override
          public void onDrawFrame(GL10 gl) { ; }

          /* (non-Javadoc)
           * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
           */
          @Override
          public void onSurfaceChanged(GL10 gl, int arg1, int arg2) { ; }

          /* (non-Javadoc)
           * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
           */
          @Override
          public void onSurfaceCreated(GL10 gl, EGLConfig arg1) {
            // Runs on the GL thread with a current context, which the glGetString and glGetError
            // calls in setWorkaroundDefaults need.
            setWorkaroundDefaults(gl);
            notifyDeterminer();
          }
        }
      }
      Determiner determiner = new Determiner(context);
      determiner.determine();
    }
    else {
      callback.workaroundsDetermined();
    }
  }
  
  public final boolean valid(String workaround) {
    return WORKAROUNDS.contains(workaround);
  }
  
  /**
   * @param workaround - the workaround to be retrieved
   * @return      the current setting for 'workaround'. Settings/defaults must be present for all workarounds listed in WORKAROUNDS.
   */
  public Object getWorkaround(String workaround) {
    // Names outside WORKAROUNDS throw AssertionError rather than returning null; setDefault and
    // setForced share this check.
    if (!valid(workaround)) {
      throw new AssertionError();
    }
    Object ret;
    
    if (FileLogger.LOG_ENABLED) {
      logger.i("Workaround " + workaround + " is " + getSummary(workaround) + ".");
    }
    
    if (!isForced(workaround)) {
      // In the values this class writes, the result is a Boolean for most workarounds and an
      // Integer percentage for normalzoom.
      ret = preferences.getPreference(workaround);
    } else {
      ret = preferences.getPreference(workaround + FORCE_POSTFIX); 
    }

    return ret;
  }
 
  public String getSummary(String workaround) {
    String ret;

    if (!this.valid(workaround)) {
      ret = null;
    } else {
      Object def = preferences.getPreference(workaround);
      if (isForced(workaround)) {
        Object forced = preferences.getPreference(workaround + FORCE_POSTFIX);
        // A forced zoom of 150 over a default of 100 gives "150% (forced), default is 100%".
        ret = format(forced) + " (forced), default is " + format(def);
      } else {
        ret = format(def);
      }
    }

    return ret;
  }

  private final static String format( Object value ) {
    // Booleans render as On/Off; any other value is taken as a percentage.
    return (value instanceof Boolean) ? ( (Boolean) value ? "On" : "Off" ) : (value.toString() + "%");
  }
  
  /**
   * @param workaround the workaround identifier
   * @return <code>true</code> if the workaround is enabled or <code>false</code> if it is disabled
   */
  public boolean getBool(String workaround) {
    // The cast fails for normalzoom, whose values written in this class are integers.
    return (Boolean) getWorkaround(workaround);
  }
  
  public boolean isForced(String key) {
    // Unboxing needs the _isforced entry to exist, as getDefaults supplies; key is not validated
    // here.
    return (Boolean) preferences.getPreference(key + ISFORCED_POSTFIX);
  }

  public void setDefault(String key, Object value) {
    if (!valid(key)) {
      throw new AssertionError();
    }
    // Writes only the detected default; an active override is untouched and still wins in
    // getWorkaround.
    preferences.setPreference(key, value);
  }
  
  public void setForced(String key, Object value) {
    if (!valid(key)) {
      throw new AssertionError();
    }
    // Sets the flag and the value together; no method in this class writes the flag back to false.
    preferences.setPreference(key + ISFORCED_POSTFIX, true);
    preferences.setPreference(key + FORCE_POSTFIX, value);
  }

  /**
   * @return  an initialized Map with all workaround entries. Boolean workarounds are 
   *      set to false(disabled), the normal zoom to 100, and none is forced.
   */
  public static Map<String, Object> getDefaults() {
    // Three entries per workaround, 24 in all; normalzoom uses 100 for both default and override,
    // the rest false.
    Map<String, Object> ret = new HashMap<String, Object>();
    for (Iterator<String> it = WORKAROUNDS.iterator(); it.hasNext();) {
      String elem = it.next();
      if(elem.equals(WORKAROUND_NORMAL_ZOOM)) {
        ret.put(elem, 100);
        ret.put(elem + FORCE_POSTFIX, 100);
      }
      else {
        ret.put(elem, false);
        ret.put(elem + FORCE_POSTFIX, false);
      }
      ret.put(elem + ISFORCED_POSTFIX, false);
    }
    return ret;
  }

  public static List<String> getKeys() {
    return WORKAROUNDS;
  }
  
  public void setWorkaroundDefaults(GL10 gl) {
    boolean textureReupload = false;
    boolean generateMipMap = false,
        vbo = false;
    boolean drawTexture = false;
    
    // "+" in the model name becomes a space before matching against the model constants.
    String model = Build.MODEL.replace("+", " ");
    
    // With a null extension string every probe below is skipped, leaving mipmaps and VBOs off
    // (nomipmap and novbo true) and draw_texture and texture reupload off.
    if(gl.glGetString(GL10.GL_EXTENSIONS) != null) {
      boolean isGL11 = false;
      try {
        String verString = gl.glGetString(GL10.GL_VERSION);
        // Reads the single digit after the first '.', so "OpenGL ES-CM 1.1" counts as GL 1.1 and
        // "OpenGL ES-CM 1.0" does not; a malformed string is logged and leaves isGL11 false.
        if(Integer.valueOf(verString.substring(verString.indexOf('.') + 1, verString.indexOf('.') + 2)) >= 1) {
          isGL11 = true;
        }
      }
      catch(Exception e) {
        if (FileLogger.FULL_LOG_ENABLED) {
          logger.e("error in opengl version string format", e);
        }
      }
      
      // Mipmap generation is a candidate on GL 1.1 or with a generate_mipmap extension, while VBOs
      // need both GL 1.1 and the vertex_buffer_object extension.
      if((gl.glGetString(GL10.GL_EXTENSIONS).contains("generate_mipmap") == true) || (isGL11)) {
        generateMipMap = true;
      } else {
        generateMipMap = false;
      }
      
      if((isGL11) && (gl.glGetString(GL10.GL_EXTENSIONS).contains("vertex_buffer_object") == true)) {
        vbo = true;
      } else {
        vbo = false;
      }
      
      drawTexture = false;
      
      // An exact "FIMG" renderer overrides the checks above: full texture reupload, VBOs on,
      // mipmaps off.
      if(gl.glGetString(GL10.GL_RENDERER).equals("FIMG")) {
        textureReupload = true;
        drawTexture = false;
        generateMipMap = false;
        vbo = true;
      }
      
      if(gl.glGetString(GL10.GL_RENDERER).contains("FIMG-3DSE")) {
        drawTexture = false;
      }

      // The MB300 and ME600 models are the only case that enables draw_texture.
      if( BACKFLIP_MODEL.equals(model) || BACKFLIPASIA_MODEL.equals(model) )
        drawTexture = true;
      
      if (generateMipMap) {
        // try using textures to detect if mipmap generation works
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
        // Setting GL_GENERATE_MIPMAP on the bound texture and reading glGetError drops the mipmap
        // candidate if the driver rejects the parameter.
        int err = gl.glGetError();
        if(err != GL10.GL_NO_ERROR) {
          generateMipMap = false;
        }
      }
    }
    
    // Only GT-P1000 writes a no-slide default, and only for portrait; otherwise neither no-slide
    // default is written here.
    if(GALAXYTAB_MODEL.equals(model)) {
      setDefault(WORKAROUND_NORCKEYOFFSET_PORTRAIT, true);
    }
    
    setDefault(WORKAROUND_NOMIPMAP, !generateMipMap);
    
    setDefault(WORKAROUND_DRAWTEXTURE, drawTexture);
    setDefault(WORKAROUND_TEXTUREUPLOAD, textureReupload);
    setDefault(WORKAROUND_NOVBO, !vbo);
    // Mipmap fix delay is enabled on every device that runs the probe.
    setDefault(WORKAROUND_MIPMAP_WAIT, true);
    
    // Three models get a 150 percent zoom scale default, all others 100.
    if(NEXUS_MODEL.equals(model) || TATTOO_MODEL.equals(model) || ACERLIQUID_MODEL.equals(model) )
      setDefault(WORKAROUND_NORMAL_ZOOM, 150);
    else
      setDefault(WORKAROUND_NORMAL_ZOOM, 100);
  }
 
  public void clearWorkarounds() {
    preferences.wipeDebugPrefs();
  }
}
