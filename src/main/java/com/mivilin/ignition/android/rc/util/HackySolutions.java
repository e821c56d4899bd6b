package com.mivilin.ignition.android.rc.util;

import android.opengl.GLSurfaceView;

import com.mivilin.ignition.android.rc.ui.ScreenView;

public class HackySolutions {
  
  private HackySolutions() {}

  /**
   * Switches the view to render only on request.
   * 
   * @param screenView The screenView
   */
  public static void setRenderMode( ScreenView screenView ) {
    screenView.setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
  }
  
  /**
   * Switches the view to continuous rendering while paused.
   * 
   * @param screenView The screenView
   */
  public static void useOnPauseRenderModeWorkaround( ScreenView screenView ) {
    // Continuous rendering is only for the paused period; useOnResumeRenderModeWorkaround restores
    // RENDERMODE_WHEN_DIRTY, so the two calls must stay paired.
    screenView.setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
  }

  /**
   * Switches the view back to rendering only on request after resume.
   * 
   * @param screenView The screenView
   */
  public static void useOnResumeRenderModeWorkaround( ScreenView screenView ) {
    screenView.setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
  }
}
