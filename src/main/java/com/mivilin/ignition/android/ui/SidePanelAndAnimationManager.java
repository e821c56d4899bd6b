/*
 * Adds and removes side-panel fragments next to a center panel. When the device and layout allow
 * it, the panel slides and fades; otherwise only the final layout is applied. addSidePanelFragment
 * and removeSidePanelFragment are the entry points: they take the animated open or close path when
 * animation is possible and none is running, and the simple path otherwise. Both paths end in
 * updatePositionsOrWeights, which either sets absolute widths and x offsets inside a FrameLayout
 * or assigns LinearLayout weights. A static busy flag, set before an animation and cleared by its
 * finish callback, is shared by every call, and fragment tags carry a fixed prefix so getFragment
 * can find them.
 */
package com.mivilin.ignition.android.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.util.FileLogger;

public class SidePanelAndAnimationManager {

  /**
   * Duration in milliseconds applied to every x and alpha animator the open and close paths
   * create.
   */
  private static final long DEFAULT_ANIMATION_TIME = 600L;

  /**
   * Shifts a side panel by this percentage of its width from its resting x. Opening starts the
   * panel half its width to the left and slides it into place; closing slides it the same distance
   * before it disappears.
   */
  private static final int INITIAL_ANIMATION_OFFSET_IN_PERCENTS = -50;

  /**
   * Prepended to every tag passed to a fragment transaction, and added by getFragment when
   * missing, so callers can pass the bare tag.
   */
  private static final String TAG_PREFIX = "SidePanelAndAnimationManager:";

  private static FileLogger.Logger logger = FileLogger.getLogger( SidePanelAndAnimationManager.class.getSimpleName() );
  
  /**
   * Busy flag shared by add and remove. openSidePanelFragment and closeSidePanelFragment set it
   * just before starting, and their finisher clears it. While it is true, the animated entry
   * points return false and start nothing.
   */
  private static volatile boolean is_in_animation = false;

  interface Finisher {
    // Helper interface to make an anonymous Finisher class for finish actions that could come from the Animator
    // or directly if there is nothing to animate
    void finish();
  }

  /**
   * Whether side panels are used at all depends only on the controller's dual-panel setting.
   */
  public static final boolean isDeviceOKForPanels() {
	return (Controller.getInstance().isDualPanelEnabled());
  }

  /**
   * Animation also needs API 11 (Honeycomb) or later, because the animated paths rely on
   * ObjectAnimator, View.setX and layer types.
   */
  public static final boolean isDeviceOKForPanelAnimation() {
    return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && isDeviceOKForPanels());
  }

  /**
   * True if at least one container has a FrameLayout parent. The animated layout positions
   * containers with FrameLayout.LayoutParams and setX, which only mean something inside a
   * FrameLayout. Otherwise updatePositionsOrWeights falls back to LinearLayout weights.
   */
  public static final boolean isLayoutOKForPanelAnimation( ViewGroup full_left_side_panel_container, ViewGroup full_center_panel_container, ViewGroup full_right_side_panel_container) {
	return ((full_left_side_panel_container != null && full_left_side_panel_container.getParent() != null && full_left_side_panel_container.getParent() instanceof FrameLayout) ||
			(full_center_panel_container != null && full_center_panel_container.getParent() != null && full_center_panel_container.getParent() instanceof FrameLayout) ||
			(full_right_side_panel_container != null && full_right_side_panel_container.getParent() != null && full_right_side_panel_container.getParent() instanceof FrameLayout));
  }
  
  /**
   * Both checks must pass. This gates the animated paths in the add and remove entry points.
   */
  public static final boolean isLayoutAndDeviceOKForPanelAnimation( ViewGroup full_left_side_panel_container, ViewGroup full_center_panel_container, ViewGroup full_right_side_panel_container) {
	return (isDeviceOKForPanelAnimation() && isLayoutOKForPanelAnimation( full_left_side_panel_container, full_center_panel_container, full_right_side_panel_container));
  }
  
  /**
   * Returns true only when the chosen path reports success. It returns false without doing
   * anything if an animation is already running on an animation-capable device and layout.
   */
  public static boolean addSidePanelFragment( View base_screen_frame_layout,
		                               ViewGroup full_left_side_panel_container, ViewGroup full_center_panel_container, ViewGroup full_right_side_panel_container,
		                               float left_side_panel_weight, float center_panel_weight, float right_side_panel_weight,
		                               int padding_left_dp, int padding_right_dp,
		                               Fragment fragment_to_add, String fragment_tag) {
	boolean rc = false;
    
    // When animation is unavailable the busy flag is not checked, because the simple path never
    // sets it.
    if (isLayoutAndDeviceOKForPanelAnimation( full_left_side_panel_container, full_center_panel_container, full_right_side_panel_container)) {
		// Are we busy with another animation for a panel?
    	if (!is_in_animation) {
			rc = openSidePanelFragment( base_screen_frame_layout, full_left_side_panel_container, full_center_panel_container, full_right_side_panel_container, left_side_panel_weight, center_panel_weight, right_side_panel_weight,
					                    padding_left_dp, padding_right_dp, fragment_to_add, fragment_tag );
    	} else {
    		rc = false;
    	}
    } else {
    	rc = simplyAddSidePanelFragment( base_screen_frame_layout, full_left_side_panel_container, full_center_panel_container, full_right_side_panel_container, left_side_panel_weight, center_panel_weight, right_side_panel_weight,
	                    				 padding_left_dp, padding_right_dp, fragment_to_add, fragment_tag );
    }
    
    return (rc);
  }

  /**
   * Slides and fades a side panel in while the center panel moves over, then adds the fragment to
   * that side container. It returns false if the fragment is null, the controller's proxy is not a
   * FragmentActivity, the prefixed tag is already in use, or the chosen container id is zero. Any
   * exception is logged and yields false.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static boolean openSidePanelFragment( View base_screen_frame_layout,
		                               ViewGroup full_left_side_panel_container, ViewGroup full_center_panel_container, ViewGroup full_right_side_panel_container,
		                               float left_side_panel_weight, float center_panel_weight, float right_side_panel_weight,
		                               int padding_left_dp, int padding_right_dp,
		                               Fragment fragment_to_add, String fragment_tag) {
	boolean rc = false;
    
    try {
      if (fragment_to_add != null) {
        Activity act = Controller.getInstance().getProxy();
        if (act instanceof FragmentActivity) {
          FragmentActivity fragment_act = (FragmentActivity)act;
          // hasFragment adds TAG_PREFIX itself, so the bare tag is checked against the same
          // prefixed tag that is committed below.
          if (!hasFragment( fragment_tag)) {
        	  // Picks the container that receives the fragment. If both sides exist, left wins
        	  // only when its weight is strictly greater, so left 30 / right 0 picks left and
        	  // equal weights pick right. If only one side exists, that one is used.
        	  int side_panel_id = ((full_left_side_panel_container != null) ? ((full_right_side_panel_container != null) ? (left_side_panel_weight > right_side_panel_weight ? full_left_side_panel_container.getId() : full_right_side_panel_container.getId()) : full_left_side_panel_container.getId()) : full_right_side_panel_container.getId());
        	  // The container is looked up again by id under the base layout, and the branches
        	  // below compare it by identity to decide which side gets the slide and fade.
        	  ViewGroup side_panel_container_to_animate = (ViewGroup)base_screen_frame_layout.findViewById( side_panel_id);
        	 
        	  AnimatorSet text_area_animator_set = null;
        	  ObjectAnimator side_x_animator = null;
        	  ObjectAnimator side_alpha_animator = null;
        	  ObjectAnimator center_x_animator = null;
        	  if (full_left_side_panel_container != null) {
        	    // A hardware layer lets the container's x and alpha animate without redrawing its
        	    // content each frame. finish switches it back to a software layer.
        	    full_left_side_panel_container.setLayerType( View.LAYER_TYPE_HARDWARE, null);
        	    if (side_panel_container_to_animate == full_left_side_panel_container) {
        	      // Left panel rests at the padded left edge. For example, 1080 px wide with no
        	      // padding and weight 30 gives width round(1080*30/100)=324 and x 0. The start x
        	      // is 0 + 324*-50/100 = -162, so it slides 162 px right while fading from alpha 0
        	      // to 1.
        	      int new_width = weightToPixels( left_side_panel_weight, 100, padding_left_dp, padding_right_dp, false);
        	      int new_x = weightToPixels( 0, 100, padding_left_dp, padding_right_dp, true);
        	      int second_new_x = new_x + new_width * SidePanelAndAnimationManager.INITIAL_ANIMATION_OFFSET_IN_PERCENTS / 100;
        	      setWidthAndXAndAlpha( full_left_side_panel_container, new_width, second_new_x, 0);
	              side_x_animator = ObjectAnimator.ofFloat( full_left_side_panel_container, "x", new_x);
	              side_x_animator.setDuration( DEFAULT_ANIMATION_TIME);
	  			  side_alpha_animator = ObjectAnimator.ofFloat( full_left_side_panel_container, "alpha", 1);
	  			  side_alpha_animator.setDuration( DEFAULT_ANIMATION_TIME);
        	    } else {
                  // A side container that is not being opened is made fully visible at once.
                  full_left_side_panel_container.setAlpha( 1);
        	    }
        	  }
        	  // The center gets its new width immediately, and only its x is animated, toward the
        	  // left panel's share. With the numbers above it moves to x 324.
        	  if (full_center_panel_container != null) {
        	    full_center_panel_container.setLayerType( View.LAYER_TYPE_HARDWARE, null);
  	            full_center_panel_container.setAlpha( 1);
  	            int new_width = weightToPixels( center_panel_weight, 100, padding_left_dp, padding_right_dp, false);
	            setWidth( full_center_panel_container, new_width);
	            int new_x = weightToPixels( left_side_panel_weight, 100, padding_left_dp, padding_right_dp, true);
  	            center_x_animator = ObjectAnimator.ofFloat( full_center_panel_container, "x", new_x);
  	            center_x_animator.setDuration( DEFAULT_ANIMATION_TIME);
  	          }
        	  if (full_right_side_panel_container != null) {
        	    full_right_side_panel_container.setLayerType( View.LAYER_TYPE_HARDWARE, null);
		        if (side_panel_container_to_animate == full_right_side_panel_container) {
		          // Right panel rests after the left and center shares. Its start x is also half
		          // its width to the left, so it slides rightward into place while fading in.
		          int new_width = weightToPixels( right_side_panel_weight, 100, padding_left_dp, padding_right_dp, false);
		          int new_x = weightToPixels( left_side_panel_weight + center_panel_weight, 100, padding_left_dp, padding_right_dp, true);
		          int second_new_x = new_x + new_width * SidePanelAndAnimationManager.INITIAL_ANIMATION_OFFSET_IN_PERCENTS / 100;
		          setWidthAndXAndAlpha( full_right_side_panel_container, new_width, second_new_x, 0);
		          side_x_animator = ObjectAnimator.ofFloat( full_right_side_panel_container, "x", new_x);
		          side_x_animator.setDuration( DEFAULT_ANIMATION_TIME);
		      	  side_alpha_animator = ObjectAnimator.ofFloat( full_right_side_panel_container, "alpha", 1);
		          side_alpha_animator.setDuration( DEFAULT_ANIMATION_TIME);
        	    } else {
                  full_right_side_panel_container.setAlpha( 1);
		        }
		      }
              // Runs once the animation ends or is canceled, or directly when there is nothing to
              // animate. It returns every container to a software layer and full alpha, then
              // applies the final layout without touching alpha, and clears the busy flag.
              SidePanelAndAnimationManager.Finisher finisher = new SidePanelAndAnimationManager.Finisher() {
        	    public void finish() {
        		  if (full_left_side_panel_container != null) {
        	        full_left_side_panel_container.setLayerType( View.LAYER_TYPE_SOFTWARE, null);
        	        full_left_side_panel_container.setAlpha( 1);
        	      }
        	      if (full_center_panel_container != null) {
        	        full_center_panel_container.setLayerType( View.LAYER_TYPE_SOFTWARE, null);
        	        full_center_panel_container.setAlpha( 1);
        	      }
        	      if (full_right_side_panel_container != null) {
        	        full_right_side_panel_container.setLayerType( View.LAYER_TYPE_SOFTWARE, null);
        	        full_right_side_panel_container.setAlpha( 1);
        	      }
        	      SidePanelAndAnimationManager.updatePositionsOrWeights( full_left_side_panel_container, full_center_panel_container, full_right_side_panel_container, left_side_panel_weight, center_panel_weight, right_side_panel_weight, padding_left_dp, padding_right_dp, false);
        	      SidePanelAndAnimationManager.is_in_animation = false;
        	    }
        	  };
	          // Set before starting, so an add or remove arriving while the set runs is refused by
	          // the entry points.
	          SidePanelAndAnimationManager.is_in_animation = true;
              // The set is built only when both a center and a side animator exist. Otherwise the
              // finisher runs synchronously, applies the final layout in one step and clears the
              // flag right away.
              if (center_x_animator != null && side_x_animator != null) {
        		text_area_animator_set = new AnimatorSet();
	            text_area_animator_set.playTogether( center_x_animator, side_x_animator, side_alpha_animator);
        	  }
        	  if (text_area_animator_set != null) {
        	    text_area_animator_set.addListener( new Animator.AnimatorListener() {
			      public void onAnimationStart( Animator animation) {
	              }
	              public void onAnimationRepeat( Animator animation) {   
			      }
			      public void onAnimationCancel( Animator animation) {   
	                finisher.finish();
			      }
			      public void onAnimationEnd( Animator animation) {
	            	finisher.finish();
			      }
	            });
                text_area_animator_set.start();
        	  } else {
	        	finisher.finish();
	          }
	          // The fragment is added as soon as the animation starts rather than when it
	          // finishes. With a zero id nothing is added and the method returns false even though
	          // the layout was changed.
	          if (side_panel_id != 0) {
                FragmentManager fragmentManager = fragment_act.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add( side_panel_id, fragment_to_add, SidePanelAndAnimationManager.TAG_PREFIX + fragment_tag);
                fragmentTransaction.commit();
                rc = true;
	          }
  	      } else {
	        logger.e( "The fragment is already added!");
	      }
        } else {
          logger.e( "Activity is not found or not a FragmentActivity!");
	    }
      } else {
        logger.e( "Fragment is null!");
      }
	} catch (Exception ex) {
      logger.e( ex.toString());
	}

    return (rc);
  }

  /**
   * Non-animated add: lays out the containers first, then commits the fragment into the side
   * container chosen by the same weight rule as the animated path. It returns true after the tag
   * check passes even if the chosen id is zero and no transaction is made.
   */
  public static boolean simplyAddSidePanelFragment( View base_screen_frame_layout,
		                               ViewGroup full_left_side_panel_container, ViewGroup full_center_panel_container, ViewGroup full_right_side_panel_container,
		                               float left_side_panel_weight, float center_panel_weight, float right_side_panel_weight,
		                               int padding_left_dp, int padding_right_dp,
		                               Fragment fragment_to_add, String fragment_tag) {
	boolean rc = false;
    
    try {
      if (fragment_to_add != null) {
        Activity act = Controller.getInstance().getProxy();
        if (act instanceof FragmentActivity) {
          FragmentActivity fragment_act = (FragmentActivity)act;
          if (!hasFragment( fragment_tag)) {
        	  int side_panel_id = ((full_left_side_panel_container != null) ? ((full_right_side_panel_container != null) ? (left_side_panel_weight > right_side_panel_weight ? full_left_side_panel_container.getId() : full_right_side_panel_container.getId()) : full_left_side_panel_container.getId()) : full_right_side_panel_container.getId());
	          // Passing true for changeAlphaIfNeeded makes every container fully opaque on the
	          // FrameLayout path.
	          updatePositionsOrWeights( full_left_side_panel_container, full_center_panel_container, full_right_side_panel_container, left_side_panel_weight, center_panel_weight, right_side_panel_weight, padding_left_dp, padding_right_dp, true);
	          if (side_panel_id != 0) {
                FragmentManager fragmentManager = fragment_act.getSupportFragmentManager();
	            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	            fragmentTransaction.add( side_panel_id, fragment_to_add, SidePanelAndAnimationManager.TAG_PREFIX + fragment_tag);
	            fragmentTransaction.commit();
	          }
	          rc = true;
          } else {
            logger.e( "The fragment is already added!");
          }
	    } else {
          logger.e( "Activity is not found or not a FragmentActivity!");
        }
      } else {
        logger.e( "Fragment is null!");
      }
	} catch (Exception ex) {
      logger.e( ex.toString());
	}

    return (rc);
  }
  
  /**
   * Returns false at once for a null fragment, without logging. Otherwise it dispatches like
   * addSidePanelFragment, refusing while an animation runs on an animation-capable device and
   * layout.
   */
  public static boolean removeSidePanelFragment( View base_screen_frame_layout,
			                                  ViewGroup full_left_side_panel_container, ViewGroup full_center_panel_container, ViewGroup full_right_side_panel_container,
                                              float left_side_panel_weight, float center_panel_weight, float right_side_panel_weight,
                                              int padding_left_dp, int padding_right_dp,
                                              Fragment fragment_to_remove) {
	boolean rc = false;

	if (fragment_to_remove != null) {
      if (isLayoutAndDeviceOKForPanelAnimation( full_left_side_panel_container, full_center_panel_container, full_right_side_panel_container)) {
	    // Are we busy with another animation for a panel?
        if (!is_in_animation) {
		  rc = closeSidePanelFragment( base_screen_frame_layout, full_left_side_panel_container, full_center_panel_container, full_right_side_panel_container, left_side_panel_weight, center_panel_weight, right_side_panel_weight,
		                              padding_left_dp, padding_right_dp, fragment_to_remove);
        } else {
          rc = false;
        }
      } else {
        rc = simplyRemoveSidePanelFragment( base_screen_frame_layout, full_left_side_panel_container, full_center_panel_container, full_right_side_panel_container, left_side_panel_weight, center_panel_weight, right_side_panel_weight,
                                           padding_left_dp, padding_right_dp, fragment_to_remove);
      }
    }
    
    return (rc);
  }

  /**
   * Slides and fades the chosen side panel out while the center slides to its new x. The fragment
   * is removed only in the finisher, after the animation. It returns true whenever the fragment is
   * non-null and no exception occurs; activity problems are only logged later inside the finisher.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static boolean closeSidePanelFragment( View base_screen_frame_layout,
		                               ViewGroup full_left_side_panel_container, ViewGroup full_center_panel_container, ViewGroup full_right_side_panel_container,
		                               float left_side_panel_weight, float center_panel_weight, float right_side_panel_weight,
		                               int padding_left_dp, int padding_right_dp,
		                               Fragment fragment_to_remove) {
	boolean rc = false;
    
    try {
      if (fragment_to_remove != null) {
    	// The side panel with the bigger weight is the one to remove
   	  	int side_panel_id = ((full_left_side_panel_container != null) ? ((full_right_side_panel_container != null) ? (left_side_panel_weight > right_side_panel_weight ? full_left_side_panel_container.getId() : full_right_side_panel_container.getId()) : full_left_side_panel_container.getId()) : full_right_side_panel_container.getId());
    	ViewGroup side_panel_container_to_animate = (ViewGroup)base_screen_frame_layout.findViewById( side_panel_id);
        
    	AnimatorSet text_area_animator_set = null;
    	ObjectAnimator side_x_animator = null;
    	ObjectAnimator side_alpha_animator = null;
    	ObjectAnimator center_x_animator = null;
    	if (full_left_side_panel_container != null) {
    	  full_left_side_panel_container.setLayerType( View.LAYER_TYPE_HARDWARE, null);
    	  if (side_panel_container_to_animate == full_left_side_panel_container) {
          // Closing starts from the panel's current width and x, not from the weights. For
          // example, width 324 at x 0 slides to 0 + 324*-50/100 = -162 while alpha goes from 1 to
          // 0.
          int original_width = full_left_side_panel_container.getWidth();
    	  int original_x = (int)full_left_side_panel_container.getX();
    	  int second_new_x = original_x + original_width * SidePanelAndAnimationManager.INITIAL_ANIMATION_OFFSET_IN_PERCENTS / 100;
          full_left_side_panel_container.setAlpha( 1);
          side_x_animator = ObjectAnimator.ofFloat( full_left_side_panel_container, "x", second_new_x);
          side_x_animator.setDuration( DEFAULT_ANIMATION_TIME);
          side_alpha_animator = ObjectAnimator.ofFloat( full_left_side_panel_container, "alpha", 0);
          side_alpha_animator.setDuration( DEFAULT_ANIMATION_TIME);
    	  }
    	}
    	if (full_center_panel_container != null) {
     	  full_center_panel_container.setLayerType( View.LAYER_TYPE_HARDWARE, null);
    	  // The center's new width is applied immediately, and its x is animated to the position
    	  // given by the passed left weight.
    	  int new_width = weightToPixels( center_panel_weight, 100, padding_left_dp, padding_right_dp, false);
   	      setWidth( full_center_panel_container, new_width);
   	      int new_x = weightToPixels( left_side_panel_weight, 100, padding_left_dp, padding_right_dp, true);
    	  center_x_animator = ObjectAnimator.ofFloat( full_center_panel_container, "x", new_x);
    	  center_x_animator.setDuration( DEFAULT_ANIMATION_TIME);
    	}
    	if (full_right_side_panel_container != null) {
    	  full_right_side_panel_container.setLayerType( View.LAYER_TYPE_HARDWARE, null);
    	  if (side_panel_container_to_animate == full_right_side_panel_container) {
    	    int original_width = full_right_side_panel_container.getWidth();
      	    int original_x = (int)full_right_side_panel_container.getX();
      	    int second_new_x = original_x + original_width * SidePanelAndAnimationManager.INITIAL_ANIMATION_OFFSET_IN_PERCENTS / 100;
            full_right_side_panel_container.setAlpha( 1);
            side_x_animator = ObjectAnimator.ofFloat( full_right_side_panel_container, "x", second_new_x);
            side_x_animator.setDuration( DEFAULT_ANIMATION_TIME);
            side_alpha_animator = ObjectAnimator.ofFloat( full_right_side_panel_container, "alpha", 0);
            side_alpha_animator.setDuration( DEFAULT_ANIMATION_TIME);
    	  }
        }
        // Removes the fragment with commitAllowingStateLoss, because the animation can end at an
        // arbitrary time relative to the activity's state saving. It then resets layer types and
        // applies the final layout. Only the center's alpha is restored to 1. The side panels keep
        // the alpha they have when finish runs, because the final layout is applied with
        // changeAlphaIfNeeded false.
        SidePanelAndAnimationManager.Finisher finisher = new SidePanelAndAnimationManager.Finisher() {
    	  public void finish() {
    		FragmentActivity fragment_act;
    		if (fragment_to_remove != null) {
              Activity act = Controller.getInstance().getProxy();
              if (act instanceof FragmentActivity) {
                fragment_act = (FragmentActivity)act;
                FragmentManager fragmentManager = fragment_act.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove( fragment_to_remove);
                fragmentTransaction.commitAllowingStateLoss();
              } else {
                logger.e( "Activity is not found or not a FragmentActivity!");
              }
    		}
    	    if (full_left_side_panel_container != null) {
                full_left_side_panel_container.setLayerType( View.LAYER_TYPE_SOFTWARE, null);
    	    }
  	        if (full_center_panel_container != null) {
  	          full_center_panel_container.setLayerType( View.LAYER_TYPE_SOFTWARE, null);
  	          full_center_panel_container.setAlpha( 1);
  	        }
  	        if (full_right_side_panel_container != null) {
  	          full_right_side_panel_container.setLayerType( View.LAYER_TYPE_SOFTWARE, null);
  	        }
  	        SidePanelAndAnimationManager.updatePositionsOrWeights( full_left_side_panel_container, full_center_panel_container, full_right_side_panel_container, left_side_panel_weight, center_panel_weight, right_side_panel_weight, padding_left_dp, padding_right_dp, false);
  	        SidePanelAndAnimationManager.is_in_animation = false;
    	  }
    	};
    	SidePanelAndAnimationManager.is_in_animation = true;
        // With a missing center or side animator, the finisher runs immediately, so removal and
        // relayout happen without animation.
        if (center_x_animator != null && side_x_animator != null) {
          text_area_animator_set = new AnimatorSet();
          text_area_animator_set.playTogether( center_x_animator, side_x_animator, side_alpha_animator);
    	}
    	if (text_area_animator_set != null) {
          text_area_animator_set.addListener( new Animator.AnimatorListener() {
          public void onAnimationStart( Animator animation) {
          }
          public void onAnimationRepeat( Animator animation) {   
          }
          public void onAnimationCancel( Animator animation) {   
            finisher.finish();
          }
          public void onAnimationEnd( Animator animation) {
            finisher.finish();
          }
          });
          text_area_animator_set.start();
    	} else {
    	  finisher.finish();
    	}
    	rc = true;
      } else {
        logger.e( "Fragment is null!");
      }
	} catch (Exception ex) {
      logger.e( ex.toString());
	}

    return (rc);
  }

  /**
   * Non-animated remove: commits the removal first, then applies the final layout with alpha
   * forced to 1. Unlike the open path, it does not check that the fragment is currently added.
   */
  public static boolean simplyRemoveSidePanelFragment( View base_screen_frame_layout,
		                               ViewGroup full_left_side_panel_container, ViewGroup full_center_panel_container, ViewGroup full_right_side_panel_container,
		                               float left_side_panel_weight, float center_panel_weight, float right_side_panel_weight,
		                               int padding_left_dp, int padding_right_dp,
		                               Fragment fragment_to_remove) {
	boolean rc = false;
    
    try {
      if (fragment_to_remove != null) {
        Activity act = Controller.getInstance().getProxy();
        if (act instanceof FragmentActivity) {
          FragmentActivity fragment_act = (FragmentActivity)act;
          FragmentManager fragmentManager = fragment_act.getSupportFragmentManager();
          FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
          fragmentTransaction.remove( fragment_to_remove);
          fragmentTransaction.commit();
          updatePositionsOrWeights( full_left_side_panel_container, full_center_panel_container, full_right_side_panel_container, left_side_panel_weight, center_panel_weight, right_side_panel_weight, padding_left_dp, padding_right_dp, true);
          rc = true;
        } else {
          logger.e( "Activity is not found or not a FragmentActivity!");
        }
      } else {
        logger.e( "Fragment is null!");
      }
	} catch (Exception ex) {
      logger.e( ex.toString());
	}

    return (rc);
  }

  /**
   * The FrameLayout path sets explicit pixel widths and x offsets. The other path gives each
   * container a zero-width, full-height LinearLayout share of its weight and ignores
   * changeAlphaIfNeeded and padding. A null container is skipped on both paths.
   */
  public static void updatePositionsOrWeights( ViewGroup full_left_side_panel_container, ViewGroup full_center_panel_container, ViewGroup full_right_side_panel_container, float left_side_panel_weight, float center_panel_weight, float right_side_panel_weight, int padding_left_dp, int padding_right_dp, boolean changeAlphaIfNeeded) {
    if (isLayoutOKForPanelAnimation( full_left_side_panel_container, full_center_panel_container, full_right_side_panel_container)) {
	  updatePositions( full_left_side_panel_container, full_center_panel_container, full_right_side_panel_container, left_side_panel_weight, center_panel_weight, right_side_panel_weight, padding_left_dp, padding_right_dp, changeAlphaIfNeeded);
    } else {
      if (full_left_side_panel_container != null) {
        full_left_side_panel_container.setLayoutParams( new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, left_side_panel_weight));
      }
      if (full_center_panel_container != null) {
        full_center_panel_container.setLayoutParams( new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, center_panel_weight));
      }
      if (full_right_side_panel_container != null) {
        full_right_side_panel_container.setLayoutParams( new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, right_side_panel_weight));
      }
	}
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static void updatePositions( ViewGroup full_left_side_panel_container, ViewGroup full_center_panel_container, ViewGroup full_right_side_panel_container, float left_side_panel_weight, float center_panel_weight, float right_side_panel_weight, int padding_left_dp, int padding_right_dp, boolean changeAlphaIfNeeded) {
	if (full_left_side_panel_container != null) {
      int new_width = weightToPixels( left_side_panel_weight, 100, padding_left_dp, padding_right_dp, false);
      int new_x = weightToPixels( 0, 100, padding_left_dp, padding_right_dp, true);
	  setWidthAndXAndAlpha( full_left_side_panel_container, new_width, new_x, changeAlphaIfNeeded ? 1 : -1);
	}
	if (full_center_panel_container != null) {
      int new_width = weightToPixels( center_panel_weight, 100, padding_left_dp, padding_right_dp, false);
      int new_x = weightToPixels( left_side_panel_weight, 100, padding_left_dp, padding_right_dp, true);
	  setWidthAndXAndAlpha( full_center_panel_container, new_width, new_x, changeAlphaIfNeeded ? 1 : -1);
	}
	if (full_right_side_panel_container != null) {
      int new_width = weightToPixels( right_side_panel_weight, 100, padding_left_dp, padding_right_dp, false);
      int new_x = weightToPixels( left_side_panel_weight + center_panel_weight, 100, padding_left_dp, padding_right_dp, true);
	  setWidthAndXAndAlpha( full_right_side_panel_container, new_width, new_x, changeAlphaIfNeeded ? 1 : -1);
	}
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void setWidth( ViewGroup container, int new_width) {
    // Replaces the container's whole layout params with new FrameLayout params, so any earlier
    // margins or gravity are not kept. Height always matches the parent.
    container.setLayoutParams( new FrameLayout.LayoutParams( new_width, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void setWidthAndXAndAlpha( ViewGroup container, int new_width, int new_x, float new_alpha) {
	setWidth( container, new_width);
    container.setX( new_x);
    // A negative alpha is a sentinel meaning leave alpha as it is. updatePositions passes -1 for
    // that.
    if (new_alpha >= 0) {
      container.setAlpha( new_alpha);
    }
  }

  /**
   * Returns null when the controller's proxy is not a FragmentActivity or no fragment has the tag.
   * The prefix is added only if the tag lacks it, so "Foo" and the already-prefixed tag find the
   * same fragment.
   */
  public static Fragment getFragment( String fragment_tag) {
    Fragment fragment = null;

	Activity act = Controller.getInstance().getProxy();
    if (act instanceof FragmentActivity) {
      FragmentActivity fragment_act = (FragmentActivity)act;
      FragmentManager fragmentManager = fragment_act.getSupportFragmentManager();
	  if (fragmentManager != null) {
		fragment = fragmentManager.findFragmentByTag( fragment_tag.startsWith(SidePanelAndAnimationManager.TAG_PREFIX) ? fragment_tag : SidePanelAndAnimationManager.TAG_PREFIX + fragment_tag);
	  }
    }
    
    return (fragment);
  }

  public static boolean hasFragment( String fragment_tag) {
	return (getFragment( fragment_tag) != null);
  }

  /**
   * Converts a weight into pixels within the screen width minus both paddings. With is_x set, the
   * left padding is added so the result is an absolute x. For example, 1080 px, density 2,
   * paddings 10 dp each and weight 50 give round(1040*50/100)=520, or 540 as an x.
   */
  private static int weightToPixels( float weight, float weight_sum, int padding_left_dp, int padding_right_dp, boolean is_x) {
	int rc;

    Configuration config = Controller.getInstance().getResources().getConfiguration();
    int width = Controller.getInstance().getProxy().getWindowManager().getDefaultDisplay().getWidth();
    int height = Controller.getInstance().getProxy().getWindowManager().getDefaultDisplay().getHeight();
    // Uses the larger display dimension in landscape and the smaller otherwise, so the width
    // follows the configuration's orientation whichever way the display reports its size.
    int panel_frame_width = (config.orientation == Configuration.ORIENTATION_LANDSCAPE ) ? (width > height ? width : height) : (width < height ? width : height);
    // Returns -1 if the computed frame width is negative; otherwise the padded-width conversion is
    // used.
    rc = (panel_frame_width > -1 ? weightToPixels( weight, weight_sum, panel_frame_width - SidePanelAndAnimationManager.dipToPX( padding_left_dp) - SidePanelAndAnimationManager.dipToPX( padding_right_dp)) + (is_x ? SidePanelAndAnimationManager.dipToPX( padding_left_dp) : 0) : -1);
    
	return (rc);
  }

  private static int weightToPixels( float weight, float weight_sum, int full_width) {
    // Rounds to the nearest pixel. For example, 1080 * 33.3 / 100 = 359.64 becomes 360.
    return Math.round( full_width * weight / weight_sum);
  }

  /**
   * Multiplies dp by the display density and truncates toward zero, so 10 dp at density 2.75 gives
   * 27, not 28.
   */
  private static int dipToPX( int dp) {
    final Resources resources = Controller.getInstance().getResources();
    final DisplayMetrics metrics = resources.getDisplayMetrics();
    return ((int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
  }
  
}
