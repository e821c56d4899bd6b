/*
 * Keeps the client's copy of a remote screen and turns its changes into per-tile texture data.
 * MOVE/PAINT, JPEG and delta packets write pixels into the shared RADib buffer, which is stored
 * bottom-up. Each change is also recorded as a dirty region per grid tile in one half of the
 * two-half gridsToDraw array. prepareScreenData swaps the halves, converts the dirty regions into
 * the per-tile ByteBuffers allocated by generateVertices, and hands them to the IScreenSurface.
 * initRemoteScreen must build the grid before setUpdateRectangles can proceed, and setBufferSize
 * must set a non-zero value before prepareScreenData does any work; monitor, resolution, WTS,
 * scroll-mode and cursor state are kept alongside.
 */
package com.mivilin.ignition.android.rc.ui;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.nativeif.NativeInterface;
import com.mivilin.ignition.android.rc.RADib;
import com.mivilin.ignition.android.rc.net.Protocol;
import com.mivilin.ignition.android.rc.ui.mouse.Cursor;
import com.mivilin.ignition.android.ui.screen.SettingsScreen;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.Util;
import com.mivilin.ignition.messages.Messages;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RemoteScreenData implements IRemoteScreen {

	private static FileLogger.Logger logger = FileLogger.getLogger("RemoteScreenData");

	private final RemoteScreenController controller;

	/**
	 * Parallel arrays: monitorId[i] is the id of the entry monitorList[i], and monitorIndex
	 * selects the active entry.
	 */
	private String[] monitorList;
	private long[] monitorId;
	private int monitorIndex;
	/**
	 * Remote screen size in pixels, parsed from the active resolution string; the bottom-up row
	 * flips below use remoteHeight.
	 */
	private int remoteWidth;
	private int remoteHeight;

	/**
	 * Tile counts across and down, each a ceiling division of the DIB size by gridSize.
	 */
	private int m_nGridWidth;
	private int m_nGridHeight;
	/**
	 * Maps a grid index, whose row counts from the bottom of the screen, to a texture index, whose
	 * row counts from the top, so it matches the order of generateVertices and baseTextures.
	 */
	private int[] gridIndexToTextureIndex;

	/**
	 * Dirty region of one tile: x/y/width/height are screen pixels with y counted from the bottom;
	 * inX/inY are the offset inside the tile from its left and top edges.
	 */
	public class UpdateRectangle extends Rectangle {
		int inX;
		int inY;
		int textureIndex;

		public UpdateRectangle() {
			clear();
		}

		public void clear() {
			width = 0;
			height = 0;
		}

		/**
		 * A rectangle counts as empty when either side is zero, so clear() only has to zero the
		 * size.
		 */
		public boolean empty() {
			return (width == 0 || height == 0);
		}

		/**
		 * Overwrites every field; callers set inX/inY consistently with x/y and the tile edges.
		 */
		public void set(int x, int y, int w, int h, int inX, int inY, int textureIndex) {
			this.x = x;
			this.y = y;
			this.width = w;
			this.height = h;
			this.inX = inX;
			this.inY = inY;
			this.textureIndex = textureIndex;
		}
	}

	/**
	 * Two halves of one rectangle per tile; writers fill half 1 - gridsToDrawActive[0] while
	 * prepareScreenData reads half gridsToDrawActive[0].
	 */
	private UpdateRectangle[][] gridsToDraw;
	/**
	 * One-element array so it can serve both as the lock for the swap and as the holder of the
	 * half index.
	 */
	private int[] gridsToDrawActive = new int[] { 0 };

	private String[] resList = null;
	private int resListIndex = 0;

	private int gridSize;
	/**
	 * One pixel buffer per tile, indexed by texture index and sized gridSize * gridSize *
	 * bufferSize / 8 bytes.
	 */
	private ByteBuffer[] baseTextures;

	private String[] wtsInfo;
	private int selectedWTSIndex;
	private int[] wtsSessionID;

	// mouse cursor
	private int cursorId;
	private Cursor cursor;
	private Cursor[] cursorCache = null;
	private boolean cursorDataChanged = false;

	/**
	 * Set when a delta packet finishes, read by prepareScreenData to lift the base-texture
	 * suspension that handlePacketJPEG sets; volatile so writes are seen across threads.
	 */
	private volatile boolean shouldWakeRenderOnNextInvalidate;

	/**
	 * Bits per pixel of the texture buffers; code divides it by 8 to get bytes per pixel.
	 */
	private int bufferSize;

	/**
	 * -1 means not loaded yet, so getScrollMode reads the stored preference.
	 */
	private int scrollMode;

	// state of a partially processed delta packet
	private class DeltaUncompressState {
		/**
		 * True between packets, so the next call starts a new rectangle; false while a packet is
		 * only partly applied.
		 */
		private boolean packetCompleted;
		/**
		 * Absolute write index into the DIB, kept between calls so a packet can resume where the
		 * input ran out.
		 */
		private int lastimgIdx;
		/**
		 * x is the byte offset inside the current line, y the number of lines fully written.
		 */
		private int x;
		private int y;
		/**
		 * True when the command byte w and count c were read but not yet applied because the
		 * payload was missing.
		 */
		private boolean alreadyHasWAndC;
		private int w;
		private int c;

		public DeltaUncompressState() {
			clear();
		}

		public final void clear() {
			packetCompleted = true;
			lastimgIdx = 0;
			x = 0;
			y = 0;
			alreadyHasWAndC = false;
			w = 0;
			c = 0;
		}
	}

	private DeltaUncompressState deltaUncompressState = new DeltaUncompressState();

	/**
	 * Constructor, initialise members
	 * 
	 * @param controller
	 *            the controller
	 */
	public RemoteScreenData(RemoteScreenController controller) {
		this.controller = controller;
		// The cursor cache has a fixed size; ids outside it are rejected by the cursor methods.
		cursorCache = new Cursor[Constants.CURSOR_CACHE_SIZE];
		scrollMode = -1;
	}

	/**
	 * Applies a batch of 16-byte MOVE or PAINT commands to the DIB, then marks the union of all
	 * in-screen rectangles dirty; rectangles failing the bounds check are skipped and do not widen
	 * the union.
	 */
	@Override
	public synchronized void handlePacketMOVE(final byte[] aInput, final int aNumOfCommands) {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("handlePacketMOVE()");
		}

		final RADib dib = RADib.getInstance();

		if (dib.isReady()) {
			final int bytesPerPel = dib.bytesPerPixel();
			final int bitCount = dib.bitCount();
			final int lineWidth = dib.lineWidth();
			final int imageDataIdx = dib.imageDataBegins();
			int pointer = 0;
			// During the loop x/y track the smallest left/top, and width/height track the largest
			// right/bottom edge; they become sizes after the loop.
			final Rectangle boundaries = new Rectangle(remoteWidth, remoteHeight, 0, 0);
			final Rectangle rect = new Rectangle();
			// Per command: code at byte 0, start x/y at 2 and 4, end x/y at 6 and 8, then source
			// x/y or a 4-byte colour from byte 10, all read with Util.byteArrayToInt.
			for (int command = 0; command < aNumOfCommands; command++, pointer += 16) {

				// read the header
				final int command_code = Util.byteArrayToInt(aInput, 2, pointer);
				rect.x = Util.byteArrayToInt(aInput, 2, pointer + 2);
				rect.y = Util.byteArrayToInt(aInput, 2, pointer + 4);
				// The packet carries end coordinates, so x=10 with end_x=15 gives width 5.
				rect.width = Util.byteArrayToInt(aInput, 2, pointer + 6) - rect.x; // end_x -> length
				rect.height = Util.byteArrayToInt(aInput, 2, pointer + 8) - rect.y; // end_y -> length
				// The check runs before the rectangle widens boundaries, so a bad command affects
				// neither pixels nor the dirty area.
				if (!isWithinScreen(dib, rect.x, rect.y, rect.width, rect.height)) {
					if (FileLogger.FULL_LOG_ENABLED) {
						logger.e("handlePacketMOVE() - rectangle out of screen");
					}
					continue;
				}
				if (rect.x < boundaries.x) {
					boundaries.x = rect.x;
				}
				if (rect.y < boundaries.y) {
					boundaries.y = rect.y;
				}
				if (rect.x + rect.width > boundaries.width) {
					boundaries.width = rect.x + rect.width;
				}
				if (rect.y + rect.height > boundaries.height) {
					boundaries.height = rect.y + rect.height;
				}
				// image in cache, repaint
				if (command_code == Protocol.RAMIRRMOVE_MOVE) {

					// read data
					final int dx = Util.byteArrayToInt(aInput, 2, pointer + 10);
					final int dy = Util.byteArrayToInt(aInput, 2, pointer + 12);
					if (!isWithinScreen(dib, dx, dy, rect.width, rect.height)) {
						if (FileLogger.FULL_LOG_ENABLED) {
							logger.e("handlePacketMOVE() - source rectangle out of screen");
						}
						continue;
					}

					// move the rectangle
					final int bytes_of_rect_w = (bytesPerPel != 0) ? rect.width * bytesPerPel : (rect.width + 1) / 2;
					// Example at 4 bytes per pixel, lineWidth 400, remoteHeight 100, rect x=10
					// y=20 w=5 h=3: dest_x=40, dest_BR_corner=40+79*400+20=31660, and
					// dest_BR_blt=31660-20-2*400=30840, the start of screen row 22, the lowest row
					// in memory.
					final int dest_x = (bytesPerPel != 0) ? rect.x * bytesPerPel : rect.x / 2;
					// bottom right corner of the destination rectangle
					final int dest_BR_corner = (dest_x) + // BR's default x index
							((remoteHeight - 1) - rect.y) * lineWidth + // BR's normal y index
							bytes_of_rect_w; // BRs last index
					// top left corner of the destination rectangle
					final int dest_BR_blt = dest_BR_corner - bytes_of_rect_w - // BR without length
							(rect.height - 1) * lineWidth; // BR without height
					final int src_x = (bytesPerPel > 0) ? dx * bytesPerPel : dx >>> 1;
					// bottom right corner of the source rectangle
					final int src_BR_corner = (src_x) + // BR's default x index
							(remoteHeight - 1 - dy) * lineWidth + // BR's normal y index
							bytes_of_rect_w; // BRs last index
					final int src_BR_blt = src_BR_corner - bytes_of_rect_w - // BR without length
							(rect.height - 1) * lineWidth; // BR without height
					// Negative means the destination lies below the source in memory, so rows are
					// copied upward from the lowest row; otherwise they are copied downward from
					// the highest row, so overlapping rows are read before they are overwritten.
					final int move_length = dest_BR_blt - src_BR_blt;

					// the copy direction depends on the overlap of source and destination
					if (move_length < 0) {
						// Both pointers start at the lowest memory row of their rectangle and step
						// one line up in memory per row.
						int src_pointer = src_BR_blt + imageDataIdx;
						int dst_pointer = dest_BR_blt + imageDataIdx;
						// move from top to down
						for (int i = rect.height; i > 0; i--) {
							dib.copy(src_pointer, dst_pointer, bytes_of_rect_w);
							dst_pointer += lineWidth;
							src_pointer += lineWidth;
						}
					} else {
						// Both pointers start at the first byte of the top screen row, which is
						// the highest row in memory.
						int src_pointer = imageDataIdx + src_BR_corner - bytes_of_rect_w;
						int dst_pointer = imageDataIdx + dest_BR_corner - bytes_of_rect_w;
						// move from bottom to up
						for (int i = rect.height; i > 0; i--) {
							dib.copy(src_pointer, dst_pointer, bytes_of_rect_w);
							dst_pointer -= lineWidth;
							src_pointer -= lineWidth;
						}
					}

				} else if (command_code == Protocol.RAMIRRMOVE_PAINT) {

					// paint the rectangle
					if (FileLogger.FULL_LOG_ENABLED) {
						logger.d("RAMIRRORMOVE_PAINT");
					}
					// The colour is a 4-byte value split into its four bytes from the most
					// significant down.
					final int color = Util.byteArrayToInt(aInput, 4, pointer + 10);
					final byte a = (byte) ((color >> 24) & 0x000000FF);
					final byte r = (byte) ((color >> 16) & 0x000000FF);
					final byte g = (byte) ((color >> 8) & 0x000000FF);
					final byte b = (byte) ((color) & 0x000000FF);
					// For 4-bit pixels the low nibble of b is repeated in both halves of the byte,
					// e.g. 0x07 becomes 0x77, so every byte paints two pixels.
					final byte colorb = (byte) ((b & 0xF) | ((b & 0xF) << 4));
					final int bytes_of_rect_w = (bytesPerPel != 0) ? rect.width * bytesPerPel : (rect.width + 1) >> 1;
					final int dest_x = (bytesPerPel > 0) ? rect.x * bytesPerPel : rect.x >> 1;
					final int dest_BR_corner = (dest_x) + // BR's default x index
							((remoteHeight - 1) - rect.y) * lineWidth + // BR's normal y index
							bytes_of_rect_w; // BRs last index
					// Starts one past the last byte of the top screen row, since the writes below
					// pre-decrement.
					int dst_pointer = imageDataIdx + dest_BR_corner;
					final int bytesToNextRow = lineWidth - bytes_of_rect_w;
					// Writing backwards leaves the bytes in memory order b, g, r, a for 32 bits
					// and b, g, r for 24.
					if (bitCount == 32) {
						for (int i = rect.height; i > 0; i--) {
							for (int j = rect.width; j > 0; j--) {
								dib.put(--dst_pointer, a);
								dib.put(--dst_pointer, r);
								dib.put(--dst_pointer, g);
								dib.put(--dst_pointer, b);
							}
							// After a row the pointer sits at the row's first byte; subtracting
							// lineWidth minus the row bytes lands one past the end of the next
							// screen row down.
							dst_pointer -= bytesToNextRow;
						}
					} else if (bitCount == 24) {
						for (int i = rect.height; i > 0; i--) {
							for (int j = rect.width; j > 0; j--) {
								dib.put(--dst_pointer, r);
								dib.put(--dst_pointer, g);
								dib.put(--dst_pointer, b);
							}
							dst_pointer -= bytesToNextRow;
						}
					} else if (bitCount == 16) {
						for (int i = rect.height; i > 0; i--) {
							for (int j = rect.width; j > 0; j--) {
								dib.put(--dst_pointer, g);
								dib.put(--dst_pointer, b);
							}
							dst_pointer -= bytesToNextRow;
						}
					} else if (bitCount == 8) {
						for (int i = rect.height; i > 0; i--) {
							for (int j = rect.width; j > 0; j--) {
								dib.put(--dst_pointer, b);
							}
							dst_pointer -= bytesToNextRow;
						}
					} else if (bitCount == 4) {
						for (int i = rect.height; i > 0; i--) {
							for (int j = bytes_of_rect_w; j > 0; j--) {
								dib.put(--dst_pointer, colorb);
							}
							dst_pointer -= bytesToNextRow;
						}
					}
				}
			}
			// Turns the tracked right/bottom edges back into width and height.
			boundaries.width -= boundaries.x;
			boundaries.height -= boundaries.y;
			// Dirty rectangles use rows counted from the bottom: y=20 and height 3 on a 100-row
			// screen become y=77.
			setUpdateRectangles(boundaries.x, remoteHeight - (boundaries.y + boundaries.height), boundaries.width,
					boundaries.height);
		}
	}

	/**
	 * Bounds are the smaller of the remote size and the DIB size; writing w <= maxW - x rather
	 * than x + w <= maxW keeps the sum from overflowing. With maxW 100 and x 90, w=10 passes and
	 * w=11 fails.
	 */
	private boolean isWithinScreen(final RADib dib, int x, int y, int w, int h) {
		final int maxW = Math.min(remoteWidth, dib.pixelWidth());
		final int maxH = Math.min(remoteHeight, dib.pixelHeight());
		return x >= 0 && y >= 0 && w >= 0 && h >= 0 && w <= maxW - x && h <= maxH - y;
	}

	/**
	 * Splits a rectangle, given with y counted from the bottom, into per-tile pieces and merges
	 * each piece into that tile's rectangle in the half writers own. Zero-width or zero-height
	 * pieces are dropped.
	 */
	@Override
	public void setUpdateRectangles(int x, int y, int w, int h) {
		// wait until gridIndexToTextureIndex is initialized
		while (gridIndexToTextureIndex == null) {
			try {
				// Polls every 50 ms until initRemoteScreen has built the grid mapping; interrupts
				// are swallowed and the wait continues.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}

		// Save as grid coordinates
		int w_start = y / gridSize;
		// w_start..w_end are grid rows taken from y, and h_start..h_end are grid columns taken
		// from x. With gridSize 64, x=100 and w=50 give columns 1 to 2.
		int w_end = (y + h - 1) / gridSize;
		int h_start = x / gridSize;
		int h_end = (x + w - 1) / gridSize;
		int max = m_nGridWidth * m_nGridHeight;

		for (int i = w_start; i <= w_end; i++) {
			for (int j = h_start; j <= h_end; j++) {
				// Row-major grid index; indexes outside the grid are logged and skipped.
				int gridIndex = m_nGridWidth * i + j;

				if (gridIndex >= 0 && gridIndex < max) {
					// Find texture index
					int index = gridIndexToTextureIndex[gridIndex];

					// Create new square object
					int miny = gridSize * i;
					int maxy = gridSize * (i + 1);
					int minx = gridSize * j;
					int maxx = gridSize * (j + 1);
					// Clips the rectangle to the tile: for column 1 of size 64 (64..128) and x
					// 100..150, the piece spans 100..128.
					int newx1 = Math.max(minx, x);
					int newy1 = Math.max(miny, y);
					int newx2 = Math.min(maxx, x + w);
					int newy2 = Math.min(maxy, y + h);

					// drop empty spaces
					if (newx1 == newx2 || newy1 == newy2) {
						continue;
					}

					// Locks the half index first, then the rectangle, so a swap cannot happen
					// between choosing the half and updating it.
					synchronized (gridsToDrawActive) {
						UpdateRectangle rect = gridsToDraw[1 - gridsToDrawActive[0]][index];
						synchronized (rect) {
							if (rect.empty()) {
								// inX is the distance from the tile's left edge, and inY is the
								// distance from the tile's top, which is maxy minus the piece's
								// upper edge.
								rect.set(newx1, newy1, newx2 - newx1, newy2 - newy1, newx1 - minx, maxy - newy2, index);
							} else {
								int oldx = rect.x;
								int oldy = rect.y;

								// Grows the stored rectangle to the bounding box of old and new;
								// rect.width + oldx is the old right edge, read before rect.x
								// changes.
								rect.x = Math.min(newx1, rect.x);
								rect.y = Math.min(newy1, rect.y);
								// inX and inY are recomputed from the merged box so they stay
								// consistent with x and y.
								rect.width = Math.max(newx2, rect.width + oldx) - rect.x;
								rect.height = Math.max(newy2, rect.height + oldy) - rect.y;
								rect.inX = rect.x - minx;
								rect.inY = maxy - (rect.y + rect.height);
							}
						}
					}

				} else {
					if (FileLogger.FULL_LOG_ENABLED) {
						logger.e("Error in setUpdateSquares!");
					}
				}
			}
		}
	}

	/**
	 * Waits for the renderer, then suspends base-texture updates before decoding the JPEG into the
	 * DIB. In this class, only prepareScreenData lifts the suspension, once a completed delta
	 * packet has set the wake flag.
	 */
	@Override
	public void handlePacketJPEG(final ByteBuffer aIncomingBuffer, boolean upsideDown, int squareNum,
			int dataOffset, int bytesAvailable) {

		// if rendering thread -> wait for it
		final IScreenSurface ss = controller.getScreenSurface();
		if (ss != null) {
			// Clearing the flag before suspending stops a previously completed delta from lifting
			// this new suspension.
			ss.waitUntilCleanIfNotAlreadySuspended();
			shouldWakeRenderOnNextInvalidate = false;
			ss.setUpdateBaseTextureSuspended(true);
		}
		RADib.getInstance().unJpeg2dib(aIncomingBuffer, upsideDown, squareNum, dataOffset, bytesAvailable);
	}

	/**
	 * Applies one delta chunk to rectangle r and marks only the lines newly finished by this call
	 * as dirty; the chunk may end mid-packet and be continued by the next call.
	 */
	@Override
	public void handlePacketSCREENDELTA(final Rectangle r, final ByteBuffer bb) {

		final RADib dib = RADib.getInstance();
		if (dib.isReady()) {
			int linesAlreadyDone = 0;
			if (!deltaUncompressState.packetCompleted) {
				// Lines finished by earlier calls for the same packet are already marked.
				linesAlreadyDone = deltaUncompressState.y;
			}
			int perfectscanlines = NewPartialDeltaUncompress(bb, r);

			if (perfectscanlines > 0) {
				// Example: r.y=0, height 10, remoteHeight 100, 4 lines done earlier and 10 now: y
				// = 100 - (0 + 6) = 94 and height 6, covering bottom-up rows 94 to 99.
				setUpdateRectangles(r.x, remoteHeight - (r.y + (r.height - linesAlreadyDone)), r.width,
						perfectscanlines - linesAlreadyDone);
			} else if (perfectscanlines < 0) {
				if (FileLogger.FULL_LOG_ENABLED) {
					logger.e("Error in screendelta processing. No lines processed.");
				}
				// Corrupt data discards the partial state, so the next packet starts fresh.
				deltaUncompressState.clear();
			}

			if (deltaUncompressState.packetCompleted) {
				// Only a finished packet allows prepareScreenData to resume base-texture updates.
				shouldWakeRenderOnNextInvalidate = true;
			}
		}
	}

	/**
	 * Decompress and apply delta data from the delta stream.
	 * 
	 * @param aUnzipped
	 *            buffer with the data
	 * @param r
	 *            rectangle containing the data
	 * @return the number of successfully processed scan lines or -1 if the data is corrupt
	 */
	private int NewPartialDeltaUncompress(ByteBuffer aUnzipped, Rectangle r) {
		// Resumable decoder: when the input runs out it returns the count of completed lines and
		// keeps x, y, the write index and any pending command, so the next call continues the same
		// packet. Each payload check happens before x moves, so a short buffer never half-applies
		// a command.
		final RADib dib = RADib.getInstance();
		final int bytesPerPel = dib.bytesPerPixel();
		final int lineWidth = dib.lineWidth();
		final int imageDataIdx = dib.imageDataBegins();

		final int height = r.height;

		// One past the end of the pixel data; a start index at or past it fails the packet.
		final int maxidx = imageDataIdx + remoteHeight * lineWidth;
		// Byte offset of r.x inside a line, and byte width of one line of the chunk, with
		// half-byte pixels rounded as in handlePacketMOVE.
		final int lastOffsetToX = (bytesPerPel != 0) ? bytesPerPel * r.x : r.x >> 1;
		final int chunkLineWidth = (bytesPerPel != 0) ? r.width * bytesPerPel : (r.width + 1) >> 1;
		// Bytes from the end of the chunk in one line to its start in the next line up in memory,
		// e.g. 400 - 40 = 360.
		final int bytesToNextRow = lineWidth - chunkLineWidth;

		boolean continueX = false;

		// clear only if packet is already completed or this is a new packet for sure
		if (deltaUncompressState.packetCompleted) {
			deltaUncompressState.clear();

			// the DIB is stored bottom-up
			deltaUncompressState.lastimgIdx = imageDataIdx + lastOffsetToX + (remoteHeight - (r.y + height)) * lineWidth;
			// Writing starts at the chunk's lowest memory row, which is its bottom screen row:
			// r.y=0, height 10 and remoteHeight 100 give row 90.
			if (deltaUncompressState.lastimgIdx >= maxidx || deltaUncompressState.lastimgIdx < 0) {
				return -1;
			}
		} else {
			// Resuming keeps x inside the partly written line instead of restarting it.
			continueX = true;
		}

		// Little-endian order governs the 4-byte read in command 7.
		aUnzipped.order(ByteOrder.LITTLE_ENDIAN);

		// Marked incomplete at once, so any early return leaves the packet open for the next call.
		deltaUncompressState.packetCompleted = false;

		for (;; deltaUncompressState.y++) {
			// All lines done: the packet is complete and the full line count is returned.
			if (deltaUncompressState.y >= height) {
				deltaUncompressState.packetCompleted = true;
				return deltaUncompressState.y;
			}

			if (continueX) {
				continueX = false;
			} else {
				// A fresh line starts at byte offset 0.
				deltaUncompressState.x = 0;
			}

			while (deltaUncompressState.x < chunkLineWidth) {
				// we need the command -> then get the "1 byte data"
				if (!deltaUncompressState.alreadyHasWAndC) {
					// Command and count are two unsigned bytes; with fewer than two left the
					// decoder stops and resumes here later.
					if (aUnzipped.remaining() < 2) {
						// not enough room
						return deltaUncompressState.y;
					}
					deltaUncompressState.w = aUnzipped.get() & 0xFF;
					deltaUncompressState.c = aUnzipped.get() & 0xFF;
					deltaUncompressState.alreadyHasWAndC = true;
				}

				// process
				switch (deltaUncompressState.w) {
				// Commands: 1 skip c bytes, 3 copy c bytes, 4 fill c bytes with one byte, 5/6
				// repeat a 2- or 3-byte chunk c times, 7 fill c 4-byte values, 10 skip c 4-byte
				// values, 13 copy c 4-byte values; any other code fails the packet.
				case 1: // skip c bytes
					deltaUncompressState.x += deltaUncompressState.c;
					// x is rejected only when it passes the full DIB line width.
					if (deltaUncompressState.x > lineWidth) {
						return -1;
					}
					deltaUncompressState.lastimgIdx += deltaUncompressState.c;
					break;

				case 3: // copy c bytes
					// All c bytes must be present at once, or the command waits for the next call
					// with w and c kept.
					if (aUnzipped.remaining() < deltaUncompressState.c) {
						return deltaUncompressState.y;
					}
					deltaUncompressState.x += deltaUncompressState.c;
					if (deltaUncompressState.x > lineWidth) {
						return -1;
					}

					dib.put(aUnzipped, deltaUncompressState.lastimgIdx, deltaUncompressState.c, true);
					deltaUncompressState.lastimgIdx += deltaUncompressState.c;
					break;

				case 4: // fill c bytes with a single byte
					if (!aUnzipped.hasRemaining()) {
						return deltaUncompressState.y;
					}
					deltaUncompressState.x += deltaUncompressState.c;
					if (deltaUncompressState.x > lineWidth) {
						return -1;
					}

					dib.fill(deltaUncompressState.lastimgIdx, deltaUncompressState.c, aUnzipped.get());
					deltaUncompressState.lastimgIdx += deltaUncompressState.c;
					break;

				case 5:
				case 6: // repeat a 2 or 3 byte chunk c times
					// Code 5 gives a 2-byte chunk and 6 a 3-byte chunk; c=4 with code 6 writes 12
					// bytes.
					int multifactor = deltaUncompressState.w - 3;
					if (aUnzipped.remaining() < multifactor) {
						return deltaUncompressState.y;
					}
					deltaUncompressState.x += deltaUncompressState.c * multifactor;
					if (deltaUncompressState.x > lineWidth) {
						return -1;
					}

					while (deltaUncompressState.c != 0) {
						dib.put(aUnzipped, deltaUncompressState.lastimgIdx, multifactor, false);
						deltaUncompressState.lastimgIdx += multifactor;
						deltaUncompressState.c--;
					}
					((Buffer) aUnzipped).position(aUnzipped.position() + multifactor);
					break;

				case 7: // fill c ints with a single int
					// c counts 4-byte values: c=3 covers 12 bytes.
					int bytes = deltaUncompressState.c << 2;
					if (aUnzipped.remaining() < 4) {
						return deltaUncompressState.y;
					}
					deltaUncompressState.x += bytes;
					if (deltaUncompressState.x > lineWidth) {
						return -1;
					}

					// A single value, read in little-endian order, is repeated c times.
					int value = aUnzipped.getInt();
					dib.fillByteBufferWithInt(deltaUncompressState.lastimgIdx, deltaUncompressState.c, value);
					deltaUncompressState.lastimgIdx += bytes;
					break;

				case 10: // skip c ints
					deltaUncompressState.x += deltaUncompressState.c * 4;
					if (deltaUncompressState.x > lineWidth) {
						return -1;
					}
					deltaUncompressState.lastimgIdx += deltaUncompressState.c * 4;
					break;

				case 13: // copy c ints
					if (aUnzipped.remaining() < deltaUncompressState.c * 4) {
						return deltaUncompressState.y;
					}
					deltaUncompressState.x += deltaUncompressState.c * 4;
					if (deltaUncompressState.x > lineWidth) {
						return -1;
					}

					dib.put(aUnzipped, deltaUncompressState.lastimgIdx, deltaUncompressState.c * 4, true);
					deltaUncompressState.lastimgIdx += deltaUncompressState.c * 4;
					break;

				default:
					if (FileLogger.FULL_LOG_ENABLED) {
						logger.e("Fatal error while processing delta packets!");
					}
					return -1;
				}
				// The command is fully applied, so the next loop pass reads a new one.
				deltaUncompressState.alreadyHasWAndC = false;
			}

			// End of line: moves the write index to the chunk start one line up in memory.
			deltaUncompressState.lastimgIdx += bytesToNextRow;
		}
	}

	/**
	 * Loads a new DIB header, zeroes the pixels when the buffer size changed or on reInit, and
	 * rebuilds both halves of the dirty grid and the grid-to-texture map. An unready DIB is
	 * reported as out of memory.
	 */
	@Override
	public synchronized void initRemoteScreen(final ByteBuffer bihBuffer, boolean reInit) {
		final RADib dib = RADib.getInstance();
		// Read before loadDib so a size change, and thus a reallocation, can be detected.
		int bi_totalBytesNeeded = dib.totalBytesNeeded();
		dib.loadDib(bihBuffer);
		if (!dib.isReady()) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("Error while loading and allocating memory for the DIB header!");
			}
			Controller.getInstance().handleError(Messages.LMSG_ERROR_OUT_OF_MEMORY);
		} else {
			boolean reallocated;
			if (bi_totalBytesNeeded != dib.totalBytesNeeded()) {
				reallocated = true;
			} else {
				reallocated = false;
			}

			// Zeroing on reInit as well keeps old pixels from showing through before new data
			// arrives.
			if (reallocated || reInit) {
				dib.fillWithZeros();
			}

			// Init grids
			determineGridSize();

			// Ceiling division: 1920 pixels with gridSize 256 give 8 columns.
			m_nGridWidth = (dib.pixelWidth() + gridSize - 1) / gridSize;
			m_nGridHeight = (dib.pixelHeight() + gridSize - 1) / gridSize;
			int[] dims = { 2, m_nGridWidth * m_nGridHeight };
			// A 2 x tile-count array, one row per half, each filled with empty rectangles below.
			gridsToDraw = ((UpdateRectangle[][]) Array.newInstance(UpdateRectangle.class, dims));

			for (int i = 0; i < gridsToDraw.length; i++) {
				for (int j = 0; j < gridsToDraw[i].length; j++) {
					gridsToDraw[i][j] = new UpdateRectangle();
				}
			}
			int max = m_nGridWidth * m_nGridHeight;
			// Assigned only after gridsToDraw exists, since setUpdateRectangles waits on this
			// field.
			if (gridIndexToTextureIndex == null || gridIndexToTextureIndex.length != max) {
				gridIndexToTextureIndex = new int[max];
			}

			int textureIndex = 0;
			// Walks grid rows from the top (highest bottom-up index) down, so texture 0 is the
			// top-left tile.
			for (int i = m_nGridHeight - 1; i >= 0; i--) {
				for (int j = 0; j < m_nGridWidth; j++) {
					gridIndexToTextureIndex[m_nGridWidth * i + j] = textureIndex++;
				}
			}

			if (controller != null && controller.mouseController != null) {
				// Centres the mouse on the new screen.
				controller.mouseController.moveTo(dib.pixelWidth() / 2, dib.pixelHeight() / 2);
			}

			if (reInit) {
				// Marks the whole screen dirty so every texture is rebuilt.
				setUpdateRectangles(0, 0, dib.pixelWidth(), dib.pixelHeight());
			}
		}
	}

	/**
	 * Determines the grid size, the edge length of one square texture tile.
	 */
	private void determineGridSize() {
		// The tile edge is a fixed constant; generateVertices and prepareScreenData size texture
		// buffers from it.
		gridSize = Constants.GRID_SIZE;
	}

	/**
	 * Stores the parallel monitor arrays and tells the settings screen, if any, to refresh.
	 */
	@Override
	public final void setMonitorList(final String[] list, final long[] index, final int activeindex) {
		monitorList = list;
		monitorId = index;
		monitorIndex = activeindex;
		final SettingsScreen ss = controller.getSettingsScreen();
		if (ss != null) {
			ss.monitorsShouldBeUpdated();
		}
	}

	@Override
	public final void setMonitorIndex(int aIndex) {
		// Out-of-range indexes are ignored, but the settings screen is still notified.
		if (monitorList != null && aIndex >= 0 && aIndex < monitorList.length) {
			monitorIndex = aIndex;
		}
		final SettingsScreen ss = controller.getSettingsScreen();
		if (ss != null) {
			ss.monitorsShouldBeUpdated();
		}
	}

	/**
	 * The resolution list from the packet is applied as if set locally.
	 */
	@Override
	public void handlePacketSCREENINFO(String[] resList, int iCurrentRes) {
		setResolutionList(resList, iCurrentRes);
	}

	/**
	 * Activates the entry at activeindex, parsed as width 'x' height: "1280x720" gives 1280 and
	 * 720. An entry without 'x' or with non-digits makes substring or parseInt throw.
	 */
	public final void setResolutionList(final String[] list, final int activeindex) {
		if (FileLogger.LOG_ENABLED) {
			logger.d("setResolutionList(String[" + list.length + "] list): " + list[activeindex]);
		}
		this.resList = list;
		this.resListIndex = activeindex;

		String res = list[activeindex];
		int start = res.indexOf('x');

		final int w = Integer.parseInt(res.substring(0, start));
		final int h = Integer.parseInt(res.substring(start + 1, res.length()));

		// The view is refit only when the size really changes; the mouse is reset either way.
		if (remoteWidth != w || remoteHeight != h) {
			remoteWidth = w;
			remoteHeight = h;
			controller.scaleFitToScreen();
		}
		controller.mouseController.reset(w, h);

		final IScreenSurface ss = controller.getScreenSurface();
		if (ss != null) {
			ss.doRendering(0);
		}

		final SettingsScreen sc = controller.getSettingsScreen();
		if (sc != null) {
			sc.resolutionsShouldBeUpdated();
		}
	}

	@Override
	public final String[] getResolutionList() {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("getResolutionList()");
		}
		return resList;
	}

	@Override
	public final int getResolutionIndex() {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("getResolutionIndex()");
		}
		return resListIndex;
	}

	@Override
	public final String[] getMonitorList() {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("getMonitorList()");
		}
		return monitorList;
	}

	@Override
	public final int getMonitorIndex() {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("getMonitorIndex()");
		}
		return monitorIndex;
	}

	@Override
	public final long getMonitorId() {
		// 0 when no monitor list is known; otherwise the id of the active entry.
		return monitorList != null ? monitorId[monitorIndex] : 0;
	}

	@Override
	public final long getMonitorId(int index) {
		return monitorId[index];
	}

	/**
	 * Keeps the three values as given; ids and list entries are parallel by index.
	 */
	@Override
	public void setWTSInfo(String[] list, int[] ids, int selectedIndex) {
		this.wtsInfo = list;
		this.wtsSessionID = ids;
		this.selectedWTSIndex = selectedIndex;
	}

	@Override
	public int getSelectedWTSindex() {
		return selectedWTSIndex;
	}

	@Override
	public String[] getWTSInfo() {
		return wtsInfo;
	}

	@Override
	public int[] getWTSSessionID() {
		return wtsSessionID;
	}

	@Override
	public void setScrollMode(int mode) {
		// The preference is written only when the mode changes.
		if (scrollMode != mode) {
			scrollMode = mode;
			Controller.getInstance().setPreference("ScrollMode", mode);
		}
	}

	@Override
	public int getScrollMode() {
		// Loads the stored mode on first use or after clearData.
		if (scrollMode == -1) {
			scrollMode = (Integer) Controller.getInstance().getPreference("ScrollMode");
		}
		return scrollMode;
	}

	@Override
	public int getGridSize() {
		return gridSize;
	}

	/**
	 * Takes bits per pixel; generateVertices and prepareScreenData divide it by 8.
	 */
	@Override
	public void setBufferSize(int bitcount) {
		this.bufferSize = bitcount;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Frees the texture buffers and returns every field to its constructed state, with a fresh
	 * cursor cache and scroll mode reloaded on next use.
	 */
	@Override
	public void clearData() {
		// Cleanup
		freeBaseTextures();

		monitorList = null;
		monitorId = null;
		monitorIndex = 0;

		remoteWidth = 0;
		remoteHeight = 0;

		m_nGridWidth = 0;
		m_nGridHeight = 0;
		gridIndexToTextureIndex = null;
		resList = null;
		resListIndex = 0;
		gridSize = 0;

		wtsInfo = null;
		wtsSessionID = null;
		selectedWTSIndex = 0;
		cursor = null;
		cursorId = 0;
		cursorCache = new Cursor[Constants.CURSOR_CACHE_SIZE];
		cursorDataChanged = false;

		scrollMode = -1;

		gridSize = 0;
		bufferSize = 0;
	}

	/**
	 * Frees each native buffer with Util.freeByteBuffer and drops the array so it is rebuilt on
	 * the next generateVertices.
	 */
	private void freeBaseTextures() {
		if (baseTextures != null) {
			for (int i = 0; i < baseTextures.length; i++) {
				if (baseTextures[i] != null) {
					Util.freeByteBuffer(baseTextures[i]);
					baseTextures[i] = null;
				}
			}
			baseTextures = null;
		}
	}

	/**
	 * Builds one quad per texDim tile covering reqW x reqH, in GL_ONE fixed point and centred on
	 * the origin, then makes sure there is one zeroed texture buffer per quad.
	 */
	@Override
	public int[][] generateVertices(int reqW, int reqH, final int texDim) {
		// generate vertex coords
		final int[][] vertices;
		{
			final int w = (reqW + texDim - 1) / texDim;
			final int h = (reqH + texDim - 1) / texDim;
			vertices = new int[w * h][8];
			// Half the size in fixed point, keeping the odd half: reqW 5 gives 2*GL_ONE +
			// GL_ONE/2.
			final int space_w0 = reqW / 2 * Constants.GL_ONE + (reqW % 2 * Constants.GL_ONE) / 2;
			final int space_h0 = reqH / 2 * Constants.GL_ONE + (reqH % 2 * Constants.GL_ONE) / 2;
			for (int i = 0; i < h; i++) {
				for (int j = 0; j < w; j++) {
					// Row i counts up from the bottom, but the index flips it so quad 0 is the top
					// row, matching the texture indexes.
					int idx = (h - 1 - i) * w + j;
					// Corners in order (j,i), (j,i+1), (j+1,i+1), (j+1,i) in tile units, each as
					// an x,y pair.
					vertices[idx][0] = Constants.GL_ONE * j * texDim - space_w0;
					vertices[idx][1] = Constants.GL_ONE * i * texDim - space_h0;
					vertices[idx][2] = Constants.GL_ONE * j * texDim - space_w0;
					vertices[idx][3] = Constants.GL_ONE * (i + 1) * texDim - space_h0;
					vertices[idx][4] = Constants.GL_ONE * (j + 1) * texDim - space_w0;
					vertices[idx][5] = Constants.GL_ONE * (i + 1) * texDim - space_h0;
					vertices[idx][6] = Constants.GL_ONE * (j + 1) * texDim - space_w0;
					vertices[idx][7] = Constants.GL_ONE * i * texDim - space_h0;
				}
			}
		}

		// Initialised baseTextures
		final int reqSize = bufferSize / 8 * gridSize * gridSize;
		// Buffers are reallocated only when the tile count changes; at 32 bits and gridSize 256
		// each takes 262144 bytes.
		if (baseTextures == null || baseTextures.length != vertices.length) {
			// try to free textures
			freeBaseTextures();
			baseTextures = new ByteBuffer[vertices.length];
			try {
				for (int i = 0; i < vertices.length; i++) {
					baseTextures[i] = Util.allocateByteBuffer(reqSize);
					// A null allocation is treated as out of memory.
					if (baseTextures[i] == null) {
						throw new OutOfMemoryError();
					}
					NativeInterface.fillByteBufferWithByte(baseTextures[i], 0, reqSize, (byte) 0);
				}
			} catch (OutOfMemoryError e) {
				// Buffers not yet allocated stay null, so getTextureBuffer returns null for them.
				if (FileLogger.FULL_LOG_ENABLED) {
					logger.e("generateVertices() - out of memory error!!!");
				}
				Controller.getInstance().handleError(Messages.LMSG_ERROR_OUT_OF_MEMORY);
			}
		}

		return vertices;

	}

	/**
	 * Stores a cursor under its id; if that id is the current cursor, it is applied at once so the
	 * new image shows.
	 */
	@Override
	public void addCursorCache(int id, Cursor cursor) {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("addCursorCache() - id:" + id);
		}
		if (id >= 0 && id < cursorCache.length) {
			cursorCache[id] = cursor;
			if (id == cursorId) {
				setCursorFromCache(id);
			}
		} else {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("addCursorCache - invalid id");
			}
		}
	}

	@Override
	public boolean setCursor(Cursor cursor) {
		boolean result = true;
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("setCursor()");
		}
		// Cursors without texture data are refused and the current cursor is kept.
		if (cursor == null || cursor.texture() == null || cursor.texture().remaining() < 1) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("setCursor() - invalid cursor data");
			}
			result = false;
		} else {
			this.cursor = cursor;
			cursorDataChanged = true;
			controller.refreshViewport();
		}
		return result;
	}

	@Override
	public boolean setCursorFromCache(int id) {
		boolean result = true;
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("setCursorFromCache() - id:" + id);
		}
		if (id >= 0 && id < cursorCache.length) {
			cursorId = id;

			// An empty cache slot makes the cursor null, and prepareCursorData then skips it.
			cursor = cursorCache[id];
			cursorDataChanged = true;
			controller.refreshViewport();
		} else {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("setCursorFromCache - invalid id");
			}
			result = false;
		}
		return result;
	}

	/**
	 * null when no textures exist or the index is past the end.
	 */
	public ByteBuffer getTextureBuffer(int index) {
		return (baseTextures != null && (index < baseTextures.length)) ? baseTextures[index] : null;
	}

	/**
	 * Swaps the dirty-grid halves, copies each dirty region from the DIB into its tile buffer,
	 * hands the grid to the surface, and may resume base-texture updates. It needs a ready DIB, a
	 * surface and a non-zero buffer size.
	 */
	@Override
	public synchronized void prepareScreenData() {

		final RADib dib = RADib.getInstance();

		if (!dib.isReady()) {
			return;
		}

		final IScreenSurface ss = controller.getScreenSurface();
		if (ss == null) {
			return;
		}

		// Check buffer size
		if (bufferSize == 0) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("prepareScreenData() - buffer size is not set!");
			}
			return;
		}

		long start = System.currentTimeMillis();

		// swap grid blocks
		synchronized (gridsToDrawActive) {
			// After the swap, writers move to the other half, and the half they just filled is
			// read below.
			gridsToDrawActive[0] = 1 - gridsToDrawActive[0];
		}

		UpdateRectangle[] localGTD = gridsToDraw[gridsToDrawActive[0]];

		// Go through all grids which must be redrawn
		if (localGTD != null && localGTD.length > 0) {
			for (int i = 0; i < localGTD.length; i++) {
				UpdateRectangle rect = localGTD[i];

				if (!rect.empty()) {
					// Once the screen is not initialized, the remaining tiles are skipped, but the
					// grid is still handed to the surface.
					if (!controller.isRemoteScreenInitialized()) {
						if (FileLogger.FULL_LOG_ENABLED) {
							logger.d("prepareScreenData() - screen is not initialized!");
						}
						break;
					}
					try {

						// get buffer
						ByteBuffer tx = getTextureBuffer(rect.textureIndex);
						if (tx == null) {
							if (FileLogger.FULL_LOG_ENABLED) {
								logger.e("texture not initialized");
							}
							// Re-marks the region in the writers' half so it is retried on the
							// next pass.
							setUpdateRectangles(rect.x, rect.y, rect.width, rect.height);
							continue;
						}

						// Pixel offset of the region inside the tile: inY rows of gridSize plus
						// inX.
						int offset = (rect.inY * gridSize + rect.inX);
						// Requires the region's last pixel to fit: gridSize 64, inX 36, inY 0,
						// width 28, height 10 at 32 bits gives (9*64+28+36)*4 = 2560 bytes.
						if (((rect.height - 1) * gridSize + rect.width + offset) * getBufferSize() / 8 > tx.capacity()) {
							if (FileLogger.FULL_LOG_ENABLED) {
								logger.e("mispositioned texture!");
							}
							continue;
						}

						if (tx != null) {
							// The buffer lock keeps other users of this buffer out while it is
							// rewound and refilled.
							synchronized (tx) {
								((Buffer) tx).rewind();
								dib.convertRect(tx, rect.x, rect.y, rect.width, rect.height, gridSize, offset);
							}
						} else {
							if (FileLogger.FULL_LOG_ENABLED) {
								logger.e("The texture (textureIndex=" + rect.textureIndex + ") buffer is NULL! "
										+ controller.isRemoteScreenInitialized());
							}
						}

					} catch (Throwable t) {
						if (FileLogger.FULL_LOG_ENABLED) {
							logger.e("Error in prepareScreenData! ", t);
						}
					}
				}
			}

			// Runs even when some tiles failed or were skipped.
			ss.invalidateTexture(localGTD);
			if (shouldWakeRenderOnNextInvalidate) {
				// Resumes base-texture updates suspended by handlePacketJPEG once a delta packet
				// has completed.
				ss.setUpdateBaseTextureSuspended(false);
			}
		}

		// Update performance view
		long end = System.currentTimeMillis();
		controller.updatePerformanceViewPrepareScreenData(end - start);
	}

	/**
	 * Hands the current cursor to the surface and clears the change flag; a missing cursor or
	 * texture is logged and skipped.
	 */
	@Override
	public void prepareCursorData() {
		if (cursor == null || cursor.texture() == null) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.w("prepareCursorData() cursor or cursor.texture is null!");
			}
			return;
		}
		if (!cursorDataChanged) {

		}
		cursorDataChanged = false;

		final IScreenSurface ss = controller.getScreenSurface();
		if (ss != null) {
			ss.setCursorData(cursor);
		}
	}

	@Override
	public int getRemoteHeight() {
		return remoteHeight;
	}

	@Override
	public int getRemoteWidth() {
		return remoteWidth;
	}

	@Override
	public void loadCursorPosition() {
	}

	@Override
	public void saveCursorPosition() {
	}
}
