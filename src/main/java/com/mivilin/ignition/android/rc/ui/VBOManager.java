package com.mivilin.ignition.android.rc.ui;

import com.mivilin.ignition.android.Constants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Keeps and manages VBOs for all used textures, with a fixed number of
 * slots for the used scale values.
 */
class VBOManager {
	/**
	 * Slots 0 to 2 hold the min, 1:1 and max scales and are never evicted. Slots 3 to 12 are
	 * reused, least recently used first.
	 */
	private static final int INDEX_MIN = 0;
	private static final int INDEX_ONETOONE = 1;
	private static final int INDEX_MAX = 2;

	private static final int FIXED_INDICES = 3;

	/**
	 * Other scales are rounded to steps of 0.01. For example, 1.234 is stored as 1.23.
	 */
	private static final float SCALE_UNIT = 0.01f;

	private static final int INDEX_COUNT = 13;

	private final float[] scales = new float[INDEX_COUNT];
	private final long[] scaleLastused = new long[INDEX_COUNT];
	
	private int[][] screenVertexBuf;
	private final IntBuffer buffer;
	
	/**
	 * 8 ints of 4 bytes each, which is 32 bytes per VBO.
	 */
	private final int bufferSize = 8 * (Integer.SIZE / Byte.SIZE);
	
	private int[][] screenVertices;
	private float minScale;
	private float maxScale;
	
	private boolean screenVerticesChanged;
	private boolean minMaxChanged;

	public VBOManager(GL10 gl) {
		// room for 8 ints
		ByteBuffer vbb = ByteBuffer.allocateDirect(bufferSize);
		vbb.order(ByteOrder.nativeOrder());
		buffer = vbb.asIntBuffer();
		buffer.position(0);
	}

	/**
	 * Sets screen vertices and marks that reallocation is needed.
	 */
	void setScreenVertices(int[][] screenVertices) {
		this.screenVertices = screenVertices;
		screenVerticesChanged = true;
	}
	
	/**
	 * Sets minScale and maxScale and marks that the fixed VBOs need to be refilled.
	 */
	public void setMinMaxScale(float minScale, float maxScale) {
		this.minScale = minScale;
		this.maxScale = maxScale;
		minMaxChanged = true;
	}

	/**
	 * Allocates buffers according to screenVertices.
	 */
	private void allocateBuffers(GL10 gl) {
		GL11 gl11 = (GL11)gl;
		
		if (screenVertexBuf != null) {
			for (int i = 0; i < screenVertexBuf.length; i++) {
				gl11.glDeleteBuffers(screenVertexBuf[i].length, screenVertexBuf[i], 0);
			}
		}
		// One VBO per scale slot for each texture. Old buffers are deleted before new ones are
		// made.
		screenVertexBuf = new int[INDEX_COUNT][screenVertices.length];
		
		for (int i = 0; i < INDEX_COUNT; i++) {
			gl11.glGenBuffers(screenVertexBuf[i].length, screenVertexBuf[i], 0);
			for (int j = 0; j < screenVertices.length; j++) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, screenVertexBuf[i][j]);
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, bufferSize, null, (i < FIXED_INDICES) ? GL11.GL_STATIC_DRAW : GL11.GL_DYNAMIC_DRAW);
			}
		}
		
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	}

	/**
	 * Return the index of the VBO. If needed (because minScale/maxScale changed,
	 * or because no VBO store holds the requested scale already), stores the
	 * data in it, reusing the least recently used slot.
	 * 
	 * @param textureIndex matrix coordinate of the texture being rendered
	 * @param scale the scale being rendered
	 */
	public int getVBOIndex(GL10 gl, int textureIndex, float scale) {
		// setScreenVertices must be called first. Buffers have to exist before any scale data is
		// stored in them.
		if (screenVerticesChanged) {
			allocateBuffers(gl);
			Arrays.fill(scales, Float.NaN);
			screenVerticesChanged = false;
			minMaxChanged = true;
		}
		if (minMaxChanged) {
			storeVBOforScale(gl, minScale, INDEX_MIN);
			storeVBOforScale(gl, 1f, INDEX_ONETOONE);
			storeVBOforScale(gl, maxScale, INDEX_MAX);
			minMaxChanged = false;
		}
		
		int index = -1;
		// holding index of the least recently used
		int indexLast = -1;
		long minTime = Long.MAX_VALUE;

		for (int i = 0; i < INDEX_COUNT; i++) {
			// A scale matches a slot within half a unit. For example, 1.236 hits the slot holding
			// 1.24. Unused slots all start at time 0, so ties go to the lowest index.
			if (scale >= scales[i] - SCALE_UNIT / 2 && scale < scales[i] + SCALE_UNIT / 2) {
				index = i;
				break;
			}
			if (i < FIXED_INDICES) {
				continue;
			}
			if (scaleLastused[i] < minTime) {
				minTime = scaleLastused[i];
				indexLast = i;
			}
		}

		if (index < 0) {
			index = indexLast;
			// The rounded scale is stored, so nearby scales later match this slot.
			storeVBOforScale(gl, Math.round(scale / SCALE_UNIT) * SCALE_UNIT, index);
		}
		
		scaleLastused[index] = System.currentTimeMillis();

		return screenVertexBuf[index][textureIndex];
	}
	
	/** Validates scale: if scale has the exact value of minScale/maxScale/1f, it returns the scale as is,
	 * otherwise, returns it rounded to SCALE_UNIT.
	 */
	float validateScale(float scale) {
		// Exact min, max and 1 are left unrounded so they match the fixed slots.
		if (scale == minScale || scale == maxScale || scale == 1f) {
			return scale;
		}
		
		return Math.round(scale / SCALE_UNIT) * SCALE_UNIT;
	}

	/**
	 *
	 * Loads specified scale data into the specified VBO index (slotIndex).
	 */
	private void storeVBOforScale(GL10 gl, float scale, int slotIndex) {
		GL11 gl11 = (GL11)gl;
		
		for (int j = 0; j < screenVertices.length; j++) {
			transformVertexCoordinates(buffer, screenVertices[j], scale);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, screenVertexBuf[slotIndex][j]);
			gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, 0, bufferSize, buffer);
		}
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		scales[slotIndex] = scale;
	}
	
	private static void transformVertexCoordinates(IntBuffer vertices, 
			int[] textureVertices, float scale) {
		for (int n = 0; n < textureVertices.length; n += 2) { 
			// The scaled value is truncated toward zero to a multiple of 65536. For example,
			// 196608 × 1.5 = 294912, which becomes 262144.
			vertices.put(n, ((int)((textureVertices[n] * scale)) / Constants.GL_ONE) * Constants.GL_ONE);
			vertices.put(n + 1, ((int)((textureVertices[n + 1] * scale)) / Constants.GL_ONE) * Constants.GL_ONE);
		}
		
	}
}
