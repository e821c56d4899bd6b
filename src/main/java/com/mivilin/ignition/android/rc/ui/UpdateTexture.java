package com.mivilin.ignition.android.rc.ui;

/**
 * OpenGL ES texture update model
 * Extends the dirty area of the texture (min-max region to update)
 */
class UpdateTexture {
	/** true if the texture is dirty; otherwise false */
	private volatile boolean flag;
	/**
	 * A ymax of 0 also marks the whole texture as dirty, so a region that ends at y 0 reads as
	 * whole.
	 */
	private int ymin;
	private int ymax;
	
	/**
	 * check if texture has been changed
	 * @return true if the texture has been changed
	 */
	public boolean getFlag() {
		return flag;
	}
	
	/**
	 * clear the region
	 */
	public synchronized void clear() {
		// ymin and ymax are kept; the next extend overwrites them.
		flag = false;
	}

	/**
	 * extend the texture min-max region and mark as dirty
	 * @param min the min y 
	 * @param max the max y
	 */
	public synchronized void extend(int min, int max) {
		if (!flag) {
			flag = true;

			ymin = min;
			ymax = max;
		} else if (ymax != 0) {
			if (min < ymin) {
				ymin = min;
			}
			if (max > ymax) {
				ymax = max;
			}
		}
	}
	
	
	/**
	 * extend whole screen
	 */
	public synchronized void extendWhole() {
		flag = true;
		ymax = 0;
	}

	/**
	 * check if the whole screen is dirty
	 * @return true if the whole screen is dirty; otherwise false
	 */
	public boolean isWhole() {
		return flag && (ymax == 0);
	}

	/**
	 * get the min y coordinate
	 * @return the min y coordinate
	 */
	public int getYMin() {
		return ymin;
	}

	/**
	 * get the max y coordinate
	 * @return the max y coordinate
	 */
	public int getYMax() {
		return ymax;
	}

}
