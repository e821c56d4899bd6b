/*
 * Decodes the packets that arrive on the remote-control connection and routes each one to the
 * screen, cursor, monitor, session, sound, clipboard or notification handling. onPacket switches
 * on the packet id. onPartialPacket passes on only screen-delta packets that are still arriving,
 * so large deltas can be drawn chunk by chunk. Screen deltas are decompressed on the receiving
 * thread, using zip, LZF or no compression. A single DeltaSubmitterThread then draws them, and
 * both threads read and write the partial-packet fields unfinishedPacket, unfinishedPacketPosition
 * and unfinishedRemainder. Deltas and JPEG tiles are drawn only after a screen-init packet has set
 * the frame buffer up, and release stops the worker and clears the partial state.
 */
package com.mivilin.ignition.android.rc.net;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.preference.LMIPrefs;
import com.mivilin.ignition.android.rc.RADib;
import com.mivilin.ignition.android.rc.ui.IRemoteScreen;
import com.mivilin.ignition.android.rc.ui.Rectangle;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.rc.ui.mouse.Cursor;
import com.mivilin.ignition.android.ui.dialog.NotificationIdleImminentData;
import com.mivilin.ignition.android.ui.dialog.NotificationMessageBoxData;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.Util;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Listener for one remote-control connection; it holds the controller it reports to and the
 * decompression state that carries over between screen-delta chunks.
 */
public class Receiver extends Protocol implements IConnectionListener  {

    private static FileLogger.Logger logger = FileLogger.getLogger("Receiver");
    private RemoteScreenController rcController;
    /**
     * Compression ids, read from offset 36 of a screen-delta header and from offset 20 of a move
     * header.
     */
    private static final int COMPRESSION_NONE = 0;
    private static final int COMPRESSION_ZIP = 1;
    private static final int COMPRESSION_LZF = 2;
    
    /**
     * Grow-only scratch array shared by the move and cursor handlers; it is replaced only when a
     * larger size is requested, so it may be longer than the data written into it.
     */
    private byte[]    screenDeltaUnzipBuffer = null;
    /**
     * Grow-only little-endian output buffer for decompressed screen deltas. The same buffer is
     * returned until a larger capacity is requested, and a replacement drops the old contents
     * unless they are copied.
     */
    private ByteBuffer screenDeltaUnlzfBuffer = null;
    
    /**
     * Zip decoder for screen deltas; it is fed chunk by chunk so that a partially received packet
     * can be inflated in steps.
     */
    private InflaterChannel inflaterChannel = new InflaterChannel();

    /**
     * True while the last delta processed was only part of its packet, so the next chunk continues
     * that packet instead of starting a new one.
     */
    private boolean unfinishedPacket;
    /**
     * Progress into the current delta packet: decompressed bytes for LZF, the inflater's byte
     * count for zip, and raw bytes received for uncompressed data. The worker lowers it by any
     * bytes it left undrawn.
     */
    private int unfinishedPacketPosition;
    /**
     * Decompressed bytes the worker did not consume; the zip path copies them ahead of newly
     * inflated data on the next chunk.
     */
    private ByteBuffer unfinishedRemainder;
    /**
     * Created lazily by the first screen delta and stopped and dropped by release.
     */
    private DeltaSubmitterThread deltaSubmitterThread;
    /**
     * Whether the last delta was zip or LZF compressed; waitUntilChannelAvailable reads it.
     */
    private boolean deltaCompressed;

    /**
     * Created once so that each ack request posts the same task to the sender thread.
     */
    private Runnable sendACK = new Runnable() {
        @Override
        public void run() {
            Sender.sendACK();
        }
    };

    /**
     * Posted right after a pause-with-discard so that the channel is asked to resume at once.
     */
    private Runnable sendChannelResume = new Runnable() {
        @Override
        public void run() {
            Sender.sendChannelResume();
        }
    };

    public Receiver(RemoteScreenController remoteScreenController) {
    	rcController = remoteScreenController;
    }

    /**
     * Set when a partial delta fails (for example, on running out of memory). While set, deltas
     * and moves are dropped until the next SCREENINIT or LZFSCREENINIT clears it.
     */
    private boolean ignoreScrChg = false;

    /**
     * Last values from a 32-byte bandwidth-info packet, read as three 64-bit fields at offsets 8,
     * 16 and 24.
     */
    long reportedData, reportedTicks, reportedFreq;

    /**
     * Handles a fully received packet. Any exception is logged with the packet id and passed to
     * GuardianInterface, so one bad packet does not stop the listener.
     */
    @Override
    public void onPacket(ReadBuffer buffer) {
    	int packetId = 0;
    	try {
    		packetId = buffer.getPacketId();
    		// screen delta channel
	    	if(buffer.getChannelId() == CHAN_REMOTECONTROL && deltaSubmitterThread != null) {
	    		// Blocks until the worker has finished drawing the previous delta, so that its
	    		// shared state and input bytes are not changed under it.
	    		deltaSubmitterThread.waitUntilDone();
	    	}
	        switch (packetId) {
	            case VCHANNEL_CTRL_PAUSESEND_WITH_DISCARD_PENDING:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet CTRL PAUSED"); 
	                // Tells the listener the channel is paused, then immediately queues a resume
	                // request on the sender thread.
	                rcController.getReceiverListener().onPause(true);
	                Sender.runOnSenderThread(sendChannelResume);
	                break;
	            case VCHANNEL_CTRL_RESUMESEND:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet CTRL RESUMED"); 
	                rcController.getReceiverListener().onPause(false);
	                break;
	            case VCHANNEL_CTRL_HEARTBEAT:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet CTRL HEARTBEAT");
	                break;
	            case VCHANNEL_CTRL_BANDWIDTHINFO:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet CTRL BANDWIDTHINFO");
	                // Only a 32-byte packet is read; other sizes are ignored, so the three 64-bit
	                // fields at 8, 16 and 24 always lie inside it.
	                if (buffer.getPacketSize() == 32) {
	                    reportedData = buffer.peekLong(8);
	                    reportedTicks = buffer.peekLong(16);
	                    reportedFreq = buffer.peekLong(24);
	                    if (FileLogger.FULL_LOG_ENABLED) logger.d("Reported data: " + reportedData + " ticks: " + reportedTicks + " freq: " + reportedFreq);
	                }
	                break;
	            case RCPACKETID_SCREENINIT:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet SCREENINIT");
	                handlePacketSCREENINIT(buffer);
	                // A fresh screen init makes the frame buffer valid again, so deltas and moves
	                // are accepted from here on.
	                ignoreScrChg = false;
	                break;
	            case RCPACKETID_SCREENINFO:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet SCREENINFO");
	                handlePacketSCREENINFO(buffer);
	                break;
	            case RCPACKETID_MONITORINFO:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet MONITORINFO");
	                handlePacketMONITORINFO(buffer);
	                break;
	            case RCPACKETID_SCREENDELTA: // screen delta
	                if (!ignoreScrChg) {
	                    handlePacketSCREENDELTA(buffer);
	                }
	                break;
	            case RCPACKETID_MOVE:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet MOVE");
	                // Moves are dropped for the same reason as deltas after a failed partial
	                // delta.
	                if (!ignoreScrChg) {
	                    handlePacketMOVE(buffer);
	                }
	                break;
	            case RCPACKETID_CURSORSHAPE: // cursor shape
	            case RCPACKETID_CURSORSHAPE_WITH_CACHE: // cursor shape with cache id
	                handlePacketCURSORSHAPE(buffer);
	                break;
	            case RCPACKETID_CURSORSHAPE_USE_CACHE: // cursor shape from cache
	                handlePacketCURSORSHAPE_USE_CACHE(buffer);
	                break;
	            case RCPACKETID_LZFSCREENINIT:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet LZFSCREENINIT");
	                handlePacketLZFSCREENINIT(buffer);
	                ignoreScrChg = false;
	                break;
	            case RCPACKETID_MONITORINFO_EX:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet MONITORINFO_EX");
	                handlePacketMONITORINFO_EX(buffer);
	                break;
	            case RCPACKETID_IDLETIMEOUT:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet IDLETIMEOUT");
	                handlePacketIDLETIMEOUT(buffer);
	                break;
	            case RCPACKETID_MSGBOX:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet RCPACKETID_MSGBOX");
	                handlePacketMSGBOX(buffer);
	                break;
	            case RCPACKETID_ONTHEFLY_ITEM: // on-the-fly item
	                handlePacketONTHEFLY_ITEM(buffer);
	                break;
	            case RCPACKETID_WTSINFO:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet WTSINFO");
	                handlePacketWTSINFO(buffer);
					break;
	            case RCPACKETID_IDLE_IMMINENT:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet RCPACKETID_IDLE_IMMINENT");
					handlePacketIDLE_IMMINNENT(buffer);
	            	break;
	            case RCPACKETID_ACK: // ack request
	                Sender.runOnSenderThread(sendACK);
	                break;
	            case RCPACKETID_INPUTBLOCK_ON:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet INPUTBLOCK_ON");
	                break;
	            case RCPACKETID_INPUTBLOCK_OFF:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet INPUTBLOCK_OFF");
	                break;
	            case RCPACKETID_AUTOCLIPBOARD:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet RCPACKETID_AUTOCLIPBOARD");
	                if (Controller.getInstance().getClipboardController() != null)
	                    Controller.getInstance().getClipboardController().handlePacketAUTOCLIPBOARD(buffer);
	                break;
	            case RCPACKETID_MOUSEMOVED: // mouse moved
	            	try {
	            		// Goes through the controller singleton rather than rcController; a
	            		// failure here is only logged, since a late packet can arrive after the
	            		// session has closed.
	            		RemoteScreenController.getInstance(0).mouseController.handlePacketMOUSEMOVED(buffer);
					} catch (Exception e) {
	            		if (FileLogger.FULL_LOG_ENABLED) logger.w("Mouse controller seems to be null. Can be normal after closing RC when a packet arrives too late.");
					}
	            	break;
	            case RCPACKETID_REMSND_PREFS:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet RCPACKETID_REMSND_PREFS"); 
	            	rcController.getSoundClient().handlePacketPREFS(buffer);
	            	break;	
	            case RCPACKETID_REMSND_STREAM_INIT:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet RCPACKETID_REMSND_STREAM_INIT"); 
	            	rcController.getSoundClient().handlePacketINIT(buffer);
	            	break;	
	            case RCPACKETID_REMSND_STREAM_DATA: // sound stream data
	            	rcController.getSoundClient().handlePacketDATA(buffer);
	            	break;	
	            case RCPACKETID_REMSND_STREAM_END:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet RCPACKETID_REMSND_STREAM_END"); 
	            	rcController.getSoundClient().handlePacketEND(buffer);
	            	break;	            	
	            case RCPACKETID_REMSND_MIXER_CTRL:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet RCPACKETID_REMSND_MIXER_CTRL"); 
	            	rcController.getSoundClient().handlePacketMIXERCTRL(buffer);
	            	break;	
	            case RCPACKETID_REMSND_MIXER_BY_NAME:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet RCPACKETID_REMSND_MIXER_BY_NAME"); 
	            	rcController.getSoundClient().handlePacketMIXERBYNAME(buffer);
	            	break;	
	            case RCPACKETID_REMSND_MIXER_INFO:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet RCPACKETID_REMSND_MIXER_INFO"); 
	            	rcController.getSoundClient().handlePacketMIXERINFO(buffer);
	            	break;
	            case RCPACKETID_JPEG:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet RCPACKETID_JPEG"); 
					handlePacketJPEG(buffer);
	            	break;
				case RCPACKETID_PERMISSION_RESCHANGE:
					if (FileLogger.FULL_LOG_ENABLED) logger.i("Packet PERMISSION_RESCHANGE");
					handlePacketPERMISSION_RESCHANGE(buffer);
					break;
	        }
	    } catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED) logger.e("Error with packet(id="+packetId+")");
	        GuardianInterface.handleException(e);
        }
    }

    /**
     * Called while a packet is still arriving. Only screen deltas are drawn early, and each call
     * carries the data received so far.
     */
    @Override
    public void onPartialPacket(ReadBuffer buffer) {
        try {
            switch (buffer.getPacketId()) {
                case RCPACKETID_SCREENDELTA: // screen delta
                    if (!ignoreScrChg) {
                        handlePacketSCREENDELTA(buffer);
                    }
                    break;
                }
        } catch (Throwable e) {
			if (FileLogger.FULL_LOG_ENABLED) logger.e("onPartialPacket", e);
            // Any Throwable, out-of-memory errors included, is reported as a memory error and
            // blocks further deltas until the next screen init.
            rcController.getReceiverListener().onMemoryError();
		    ignoreScrChg = true;
		}
    }
    
	/**
	 * Builds the list of terminal sessions. The header holds the count at 8, the console session
	 * id at 12 and the selected session id at 16, and 268-byte entries follow from offset 20.
	 */
	private void handlePacketWTSINFO(ReadBuffer data) {
		if (FileLogger.FULL_LOG_ENABLED) logger.d("handlePacketWTSINFO");
        final int nCount = data.peekInt(8);
        final int sessionId = data.peekInt(12);
        final int selectedSessionId = data.peekInt(16);
        // Rejects a negative count or one whose entries would run past the packet. For example, a
        // 556-byte packet allows at most (556 - 20) / 268 = 2 entries.
        if (nCount < 0 || nCount > (data.getPacketSize() - 20) / 268) {
            return;
        }
        String[] wtsInfo = new String[nCount];
        int[] wtsSessionID = new int[nCount];
        int wtsSelected = 0;
        for (int i = 0 ; i < nCount ; i++)
        {
        	// progess all session infos in a loop
            int idx = 20 + i * 268;
            // Each entry holds the session id at +0, the user name length as a short at +4, the
            // UTF-16 name from +6, and the state at +264.
            int wtsEntrySessionId = data.peekInt(idx+0);
            int namelen = data.peekShort(idx+4);
            int state = data.peekInt(idx+264);
            String sUserName = data.peekUnicodeString(idx+6,namelen);
            
            // States outside 0 to 5 keep the literal label "Unknown".
            String sState = "Unknown";
            switch(state) {
                case 0: // active
                	sState = Controller.getInstance().getRawMessage(Messages.LMSG_TERMSRV_ACTIVE);
                    break;
                case 1: // connected
                	sState = Controller.getInstance().getRawMessage(Messages.LMSG_TERMSRV_CONNECTED);
                    break;
                case 2: // connect query
                	sState = Controller.getInstance().getRawMessage(Messages.LMSG_TERMSRV_CONNECTING);
                    break;
                case 3: // shadow
                	sState = Controller.getInstance().getRawMessage(Messages.LMSG_TERMSRV_SHADOW);
                    break;
                case 4: // disconnected
                	sState = Controller.getInstance().getRawMessage(Messages.LMSG_TERMSRV_DISCONNECTED);
                    break;
                case 5: // idle
                	sState = Controller.getInstance().getRawMessage(Messages.LMSG_TERMSRV_IDLE);
                    break;
            }
			if (FileLogger.FULL_LOG_ENABLED) logger.d(sState);
            
            // if no username can be retrieved
            if (sUserName.equals("") || sUserName.equals("\\")) {
            	// An empty name or a lone backslash is replaced by the localized no-user-logged-in
            	// text.
            	sUserName = Controller.getInstance().getRawMessage(Messages.LMSG_TERMSRV_NOUSERLOGGEDIN);
    			if (FileLogger.FULL_LOG_ENABLED) logger.d(sUserName);
            }
            
            // The result looks like "3 - user - state", with a label and another dash after the id
            // when the entry is the console session.
            String sDesc = wtsEntrySessionId+" - ";
            // if this is the console session
            if (sessionId == wtsEntrySessionId) {
            	// add a label for it
            	sDesc += " "+Controller.getInstance().getRawMessage(226)+" - ";
            }
            // display it all
            sDesc += sUserName + " - " + sState;
            wtsInfo[i] = sDesc;
            wtsSessionID[i] = wtsEntrySessionId;

            // remote screen is running this session, so select this on the list
            if (wtsEntrySessionId == selectedSessionId) {
            	// If no entry matches the selected session id, index 0 stays selected.
            	wtsSelected = i;
            }
        }
        rcController.getRemoteScreen().setWTSInfo(wtsInfo, wtsSessionID, wtsSelected);
	}

	/**
	 * Returns the shared scratch array, reallocating only when it is smaller than needed. Callers
	 * must use the requested length rather than array.length.
	 */
	private byte[] getScreenDeltaUnzipBuffer(int nUncompressedSize) {
	    if (screenDeltaUnzipBuffer == null || screenDeltaUnzipBuffer.length < nUncompressedSize) {
	        screenDeltaUnzipBuffer = null;
	        screenDeltaUnzipBuffer = new byte[nUncompressedSize];
	    }
	    return screenDeltaUnzipBuffer;
	}

    /**
     * Same grow-only rule as the array version. A new buffer is set little-endian; an existing one
     * is returned with its old position and limit, so callers clear it.
     */
    private ByteBuffer getScreenDeltaUnzipByteBuffer(int nUncompressedSize) {
        if (screenDeltaUnlzfBuffer == null || screenDeltaUnlzfBuffer.capacity() < nUncompressedSize) {
            screenDeltaUnlzfBuffer = null;
            screenDeltaUnlzfBuffer = ByteBuffer.allocate(nUncompressedSize);
            screenDeltaUnlzfBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        return screenDeltaUnlzfBuffer;
    }

	/**
	 * Time at which a partial delta was last drawn. 0 means none has been drawn since the last
	 * complete packet; the JPEG handler also resets it.
	 */
	long lastPartialPacketShown;
	/**
	 * Decodes one screen delta, whole or partial, and hands the result to the worker. The header
	 * holds the compressed size at 8, the uncompressed size at 12, the target rectangle at 16 to
	 * 28 and the compression type at 36, and the data starts at SCREENDELTA_PACKETSIZE.
	 */
	private void handlePacketSCREENDELTA(ReadBuffer data) {
	    if (rcController == null || rcController.getConnection() == null)
	        return;
		long start = System.currentTimeMillis();
		
	    int packetSize = data.getPacketSize();
	    
	    // Partial-chunk throttling: the first partial chunk only records the time and returns. A
	    // chunk 150 ms later returns, one 250 ms later is drawn, and the time is stored again at
	    // the end of the method.
	    if (data.getCount() < packetSize) {
	    	long now = System.currentTimeMillis();
	    	long sinceLast = now-lastPartialPacketShown;
	    	// show partial packets at most every 200 ms
	    	if (sinceLast < 200L)
	    		return;

	    	if (lastPartialPacketShown == 0) {
	    		lastPartialPacketShown = now;
	    		return;
	    	}
	    } else {
	    	// A complete packet is always processed and ends the throttling.
	    	lastPartialPacketShown = 0;
	    }
		
	    // A packet no bigger than its fixed header has no pixel data.
	    if (packetSize <= SCREENDELTA_PACKETSIZE) {
            return;
        }
		
		// A compressed size of 0 means there is nothing to draw.
		int nCompressedSize = data.peekInt(8);
		if (nCompressedSize == 0) {
			return;
		}
		
	    int nUncompressedSize;
        nUncompressedSize = data.peekInt(12);
		Rectangle r = new Rectangle(data.peekInt(16), data.peekInt(20), data.peekInt(24), data.peekInt(28));
	    int compressType = data.peekInt(36);
	
	    deltaCompressed = COMPRESSION_ZIP == compressType || COMPRESSION_LZF == compressType;
	    boolean compressedLZF = COMPRESSION_LZF == compressType;
	    
	    // bytesAvail counts only the data bytes received so far, which may be fewer than
	    // nCompressedSize for a partial chunk.
	    int bufferOffset = data.getStart() + SCREENDELTA_PACKETSIZE;
	    int bytesAvail = data.getCount() - SCREENDELTA_PACKETSIZE;
	    
	    // The worker is started on the first delta and lives until release.
	    if (deltaSubmitterThread == null) {
	        deltaSubmitterThread = new DeltaSubmitterThread();
	        deltaSubmitterThread.start();
	    }
	    // While the worker is busy, a further partial chunk is skipped instead of queued. A
	    // completed packet waits for the worker so that its final bytes are always drawn.
	    if (!deltaSubmitterThread.shouldSubmitNew(bytesAvail == nCompressedSize))
	        return;

	    ByteBuffer aUnzippedBuffer;
	    if (deltaCompressed) {
	        if (compressedLZF) {
	            // LZF is decoded again from the start of the packet data on every chunk, using all
	            // bytes received so far, into a buffer sized for the full uncompressed packet.
	            ByteBuffer wholeBuffer = getScreenDeltaUnzipByteBuffer(nUncompressedSize);
	            wholeBuffer.clear();
	            // A read-only view shares the receive buffer's bytes but has its own position, so
	            // the connection's buffer position is left alone.
	            ByteBuffer inputBuffer = data.getBuffer().asReadOnlyBuffer();
	            inputBuffer.position(bufferOffset);
	                
	            int nUnzippedBytes;
                nUnzippedBytes = Util.unlzf(inputBuffer, bytesAvail, wholeBuffer, nUncompressedSize);

                wholeBuffer.clear();
                wholeBuffer.limit(nUnzippedBytes);
                // Output already handed over is skipped. For example, if 4000 bytes were drawn and
                // this chunk decodes to 9000, the slice covers bytes 4000 to 9000. If the worker
                // left 500 of them unread, the position was lowered to 3500, so those bytes are
                // offered again.
                if (unfinishedPacket) {
                    wholeBuffer.position(unfinishedPacketPosition);
                    aUnzippedBuffer = wholeBuffer.slice();
                } else {
                    aUnzippedBuffer = wholeBuffer;
                }
                // The whole decoded length becomes the progress mark for the next chunk.
                unfinishedPacketPosition = nUnzippedBytes;
            } else {
                ByteBuffer buffer = data.getBuffer().asReadOnlyBuffer();
                buffer.position(bufferOffset);
                buffer.limit(bufferOffset + bytesAvail);

                // Growth limit for the output buffer: the full uncompressed size less what earlier
                // chunks already produced, plus any carried-over remainder.
                int maxEstimatedSize = nUncompressedSize;

                // First guess at the output size is twice the input. For example, 3000 bytes
                // received start with a 6000-byte buffer, and any carried remainder is added.
                int estimatedSize = bytesAvail * 2;
                if (unfinishedPacket) {
                    // A continued chunk is passed with setContinuedInputBuffer, while the first
                    // chunk of a packet goes through setInputBuffer.
                    inflaterChannel.setContinuedInputBuffer(buffer);
                    maxEstimatedSize -= unfinishedPacketPosition;
                    if (unfinishedRemainder != null) {
                        estimatedSize += unfinishedRemainder.remaining();
                        maxEstimatedSize += unfinishedRemainder.remaining();
                    }
                } else {
                    inflaterChannel.setInputBuffer(buffer);
                }
                
                // decompress into buffer
                aUnzippedBuffer = getScreenDeltaUnzipByteBuffer(estimatedSize);
                aUnzippedBuffer.clear();

                // Bytes the worker left undrawn are placed first, so the new output follows them
                // in order.
                if (unfinishedPacket && unfinishedRemainder != null) {
                    aUnzippedBuffer.put(unfinishedRemainder);
                    unfinishedRemainder = null;
                } 
                try {      
                    inflaterChannel.read(aUnzippedBuffer);
                    while (inflaterChannel.hasRemaining()) {
                        // While the inflater still has output, the capacity doubles up to
                        // maxEstimatedSize. For example, 6000 becomes 12000 unless the cap is
                        // smaller.
                        estimatedSize = aUnzippedBuffer.capacity() * 2;
                        if (estimatedSize > maxEstimatedSize) {
                            estimatedSize = maxEstimatedSize;
                        }
                        // The buffer may be replaced by a larger one. Unless the new one compares
                        // equal to the old, the bytes inflated so far are copied across before
                        // inflating continues.
                        ByteBuffer oldBuffer = aUnzippedBuffer;
                        aUnzippedBuffer = getScreenDeltaUnzipByteBuffer(estimatedSize);
                        oldBuffer.flip();
                        aUnzippedBuffer.clear();
                        if (!aUnzippedBuffer.equals(oldBuffer)) {
                            aUnzippedBuffer.put(oldBuffer);
                        }
                        inflaterChannel.read(aUnzippedBuffer);
                    }
                } catch (IOException e) {
                    if (FileLogger.FULL_LOG_ENABLED) logger.e("error inflating delta packet", e);
                }
                aUnzippedBuffer.flip();
                // The inflater channel's byte count becomes the progress mark for this packet.
                unfinishedPacketPosition = inflaterChannel.bytesRead();
            }
        } else {
            // Uncompressed data is drawn straight from a read-only view of the receive buffer,
            // without copying.
            ByteBuffer buffer = data.getBuffer().asReadOnlyBuffer();
            buffer.position(bufferOffset);
            buffer.limit(bufferOffset + bytesAvail);
            // The slice starts past the bytes already handed over. For example, after 1000 bytes
            // have been drawn, a chunk with 2500 available yields bytes 1000 to 2500.
            if (unfinishedPacket) {
                buffer.position(unfinishedPacketPosition + bufferOffset);
                aUnzippedBuffer = buffer.slice();
            } else {
                aUnzippedBuffer = buffer;
            }
            unfinishedPacketPosition = bytesAvail;
        }
        // Cleared before the hand-off; the worker sets it again if the screen leaves bytes unread.
        unfinishedRemainder = null;
        if (RemoteScreenController.getInstance(0).isFrameBufferInitialized()) {
            // The packet counts as unfinished while the received bytes fall short of the header's
            // compressed size, so the next chunk continues it.
            unfinishedPacket = bytesAvail != nCompressedSize;
            // An empty result, for example when nothing new was decoded, is not submitted.
            if (aUnzippedBuffer.hasRemaining()) {
                deltaSubmitterThread.submitScreenDelta(r, aUnzippedBuffer, unfinishedPacket);
            }
       	} else {
           	// Without a frame buffer nothing is drawn, and the next chunk is treated as the start
           	// of a packet.
           	unfinishedPacket = false;
			if (FileLogger.FULL_LOG_ENABLED) logger.e("Frame buffer is not initialized and there is incoming Screen Delta!");
    	}
       	
    	// A partial chunk that got this far restarts the 200 ms window.
    	if (data.getCount() < packetSize) {
    		lastPartialPacketShown = System.currentTimeMillis();
    	}
		// Reports the milliseconds spent in this call to the performance view.
		rcController.updatePerformanceViewScreenDeltaProcess(System.currentTimeMillis() - start);
	}
	
	/**
	 * Applies a screen move. The header holds the entry count at 8, the compressed size at 12, the
	 * uncompressed size at 16 and the compression mode at 20, and the data starts at offset 24.
	 */
	private void handlePacketMOVE(ReadBuffer data) {
	    int count = data.peekInt(8);
	    int compressedSize = data.peekInt(12);
	    int uncompressedSize = data.peekInt(16);
	    int compressionMode = data.peekInt(20);
	    int idx = data.getStart() + 24;
	    int available = data.getPacketSize() - 24;
	    // Size check: raw data must fit in the packet, and compressed data must fit before it is
	    // expanded. For example, a 124-byte packet allows at most 100 data bytes.
	    if (uncompressedSize < 0
	            || (compressionMode == COMPRESSION_NONE && uncompressedSize > available)
	            || (compressionMode != COMPRESSION_NONE && (compressedSize < 0 || compressedSize > available))) {
	        return;
	    }
	    
	    byte[] moveData = null;
	    // All three modes fill the shared scratch array, which is only valid until the next move
	    // or cursor packet.
	    if(compressionMode == COMPRESSION_NONE) {
	        moveData = getScreenDeltaUnzipBuffer(uncompressedSize);
	        System.arraycopy(data.getArray(), idx, moveData, 0, uncompressedSize);
	    } else if (compressionMode == COMPRESSION_ZIP) {
	        moveData = getScreenDeltaUnzipBuffer(uncompressedSize);
	        Util.unzip(data.getArray(), idx, compressedSize, moveData, uncompressedSize);
	    }  else if (compressionMode == COMPRESSION_LZF) {
	        moveData = getScreenDeltaUnzipBuffer(uncompressedSize);
	        Util.unlzf(data.getArray(), idx, compressedSize, moveData, uncompressedSize);
	    }
	    
        // The viewport is refreshed straight after the move is applied.
        RemoteScreenController.getInstance(0).getRemoteScreen().handlePacketMOVE(moveData, count);
        RemoteScreenController.getInstance(0).refreshViewport();
	}
	
	/**
	 * The 4-byte cursor id at offset 8 selects a bitmap cached earlier by a cursor packet that
	 * carried a cache id.
	 */
	private void handlePacketCURSORSHAPE_USE_CACHE(ReadBuffer data) {
		int idx = 8;
		int cursorId = data.peekInt(idx);
        RemoteScreenController.getInstance(0).getRemoteScreen().setCursorFromCache(cursorId);
	}
	
	/**
	 * Inflates a zlib cursor bitmap into the scratch array, turns it into ARGB ints and either
	 * caches it under cursorId or sets it directly when the id is -1.
	 */
	private void handleCursorPacket(int curW, int curH, int curX, int curY, int uncomprLen, int comprLen, byte[] array, int offset, int packetLength, int cursorId) {
	    byte[] unzipped = getScreenDeltaUnzipBuffer(uncomprLen);
	    //unzip the array content into UnzippedScreenBuffer.
	    Inflater z = new Inflater();
	    try {
	    	// try to inflate the packet content
	        z.setInput(array, offset, packetLength);
	        z.inflate(unzipped);
	    } catch (DataFormatException e) {
	    	// if data packet format is not standards conformant...
	        e.printStackTrace();
	    } finally {
	        z.end();
	    }
		// convert the bottom-up 3-byte pixels into int pixels with alpha
		int[] cursorData = new int[curW*curH];
		// offs2 starts at the last row. After each row it has moved forward by curW, so
		// subtracting 2 * curW lands on the previous row. For example, with curW 4 and curH 2 it
		// writes 4 to 7 and then 0 to 3.
		int offs1 = 0, offs2 = (curH-1) * curW, dx = curW * 2;
		// pixels of the key color become transparent
		for(int i = curH; i > 0; i--) {
			for(int j = curW; j > 0; j--) {
				int blue  = unzipped[offs1++] & 0xFF;
				int green = unzipped[offs1++] & 0xFF;
				int red   = unzipped[offs1++] & 0xFF;
				
				int alpha = 0xFF;
				// The key colour is red 190, green 239, blue 234; every other pixel is opaque.
				if(red == 190 && green == 239 && blue == 234) {
					alpha = 0x0;
				}
	
				// Packs alpha in the top byte, then blue, green and red, so red ends up in the low
				// byte.
				int color = (alpha <<24) | (blue<<16) | (green<<8)  | red;
				cursorData[offs2++] = color;
			}
			offs2 -= dx;
		}
		// create a buffer of proper kind from the array
		IntBuffer cursorDataBuffer = IntBuffer.wrap(cursorData);
		
		
		IRemoteScreen rs = RemoteScreenController.getInstance(0).getRemoteScreen();

		Cursor cursor = new Cursor(cursorDataBuffer, curX, curY, curW, curH);
		// A cached cursor is stored and then selected, so later packets can reuse it by id alone.
		if(cursorId != -1) {
			rs.addCursorCache(cursorId, cursor);
			rs.setCursorFromCache(cursorId);
		}
		else {
			rs.setCursor(cursor);
		}
	}
	
    private void handlePacketCURSORSHAPE(ReadBuffer data) {
    	// Offset 0 holds the packet id, which tells the two cursor variants apart.
    	int type = data.peekInt(0);
    	int idx = 32;
    	
    	int cursorId = -1;
    	// the variant with cache id carries it before the bitmap
    	if (type == RCPACKETID_CURSORSHAPE_WITH_CACHE) {
    		// The cache id sits at offset 32, which moves the compressed bitmap from 32 to 36.
    		cursorId = data.peekInt(32);
    		idx = 36;
    	}
        int curW = data.peekInt(8);
        int curH = data.peekInt(12);
        int curX = data.peekInt(16);
        int curY = data.peekInt(20);
        int comprLen = data.peekInt(24);
        int uncomprLen = data.peekInt(28);
        // Checks that the sizes are not negative, that width x height x 3 bytes fit in the
        // uncompressed length (computed in long so a large product cannot wrap), and that the
        // compressed data fits in the packet.
        if (curW < 0 || curH < 0 || comprLen < 0 || uncomprLen < 0
                || (long) curW * curH * 3 > uncomprLen
                || comprLen > data.getPacketSize() - idx) {
            return;
        }
        handleCursorPacket(curW, curH, curX, curY, uncomprLen, comprLen, data.getArray(), data.getStart() + idx, comprLen, cursorId);
    }

    /**
     * Rebuilds the frame buffer from an LZF image. The order matters: the initialized flags are
     * cleared before decoding and set again only after the screen has the new buffer, so the delta
     * and JPEG handlers skip drawing in between.
     */
    private void initRemoteScreen(ReadBuffer data, int nOffset, int compressedSize, int uncompressedSize, boolean bFullInit) {
        // screen init always stops rendering!
        RemoteScreenController.getInstance(0).stopRendering();
        RemoteScreenController.getInstance(0).setFrameBufferInitialized(false);
        RemoteScreenController.getInstance(0).setRemoteScreenInitialized(false);

		// A fresh direct buffer is allocated on every init, sized from the packet's uncompressed
		// length.
		ByteBuffer buffer = ByteBuffer.allocateDirect(uncompressedSize).order(ByteOrder.LITTLE_ENDIAN);
		
		if(FileLogger.FULL_LOG_ENABLED) logger.d("Receiver.initRemoteScreen size=" + data.getPacketSize() + " compSize=" + compressedSize + " uncompSize=" + uncompressedSize + " fullInit " + bFullInit);
		
		ByteBuffer inBuffer = data.getBuffer();
		// This moves the position of the connection's own buffer rather than a view of it.
		inBuffer.position(data.getStart() + nOffset);
        Util.unlzf(inBuffer, compressedSize, buffer, uncompressedSize);

        RemoteScreenController.getInstance(0).getRemoteScreen().initRemoteScreen(buffer, bFullInit);
        // Rendering restarts only after the frame buffer and the controller are initialized again.
        RemoteScreenController.getInstance(0).setFrameBufferInitialized(true);
        RemoteScreenController.getInstance(0).initRemoteScreen();
        RemoteScreenController.getInstance(0).startRendering();
    }

    /**
     * Compressed size at 8, uncompressed size at 12 and full-init flag at 16; the image follows at
     * offset 20.
     */
    private void handlePacketSCREENINIT(ReadBuffer data) {
        if(FileLogger.LOG_ENABLED) Controller.getPublicLogger().d("SCREENINIT");
        initRemoteScreen(data, 20, data.peekInt(8), data.peekInt(12), data.peekInt(16) != 0);
    }

    /**
     * Like SCREENINIT without the flag word: the image starts at offset 16 and it is never a full
     * init.
     */
    private void handlePacketLZFSCREENINIT(ReadBuffer data) {
        if(FileLogger.LOG_ENABLED) Controller.getPublicLogger().d("LZFSCREENINIT");
    	initRemoteScreen(data, 16, data.peekInt(8), data.peekInt(12), false);
    }

    /**
     * Lists the selectable resolutions. After the 32-byte header come bitCount 4-byte entries,
     * which are skipped, then resCount width/height pairs.
     */
    private void handlePacketSCREENINFO(ReadBuffer data) {
        int resWidth = data.peekInt(8);
        int resHeight = data.peekInt(12);
        if(FileLogger.LOG_ENABLED) Controller.getPublicLogger().d("Packet SCREENINFO - res:" + resWidth + "x" + resHeight);
        int bitCount = data.peekInt(24);
        int resCount = data.peekInt(28);
        int packetSize = data.getPacketSize();
        // Both counts must fit the packet. For example, with 72 bytes, bitCount may be at most 10;
        // with bitCount 2, resCount may be at most (72 - 32 - 8) / 8 = 4.
        if (bitCount < 0 || resCount < 0
                || bitCount > (packetSize - 32) / 4
                || resCount > (packetSize - 32 - bitCount * 4) / 8) {
            return;
        }
        // ptr skips the bit-count entries to reach the first width/height pair.
        int ptr = 32;
        ptr += bitCount * 4;
        ResolutionContainer container = new ResolutionContainer(resCount, resWidth ,resHeight);
        for (int i = 0 ; i < resCount ; i++)
        {
			int width = data.peekInt(ptr);
			int height = data.peekInt(ptr+4);
            container.add(new Resolution(width, height));
			ptr += 8;
        }
        RemoteScreenController.getInstance(0).getRemoteScreen().handlePacketSCREENINFO(container.getStringArray(), container.getDefaultResIndex());
    }

    /**
     * Builds the monitor list. The header holds the current monitor id at 8 and the count at 12,
     * and 264-byte entries follow from offset 16.
     */
    private void handlePacketMONITORINFO(ReadBuffer data) {
        int currentMonitor = data.peekInt(8);
        int monitorsListed = data.peekInt(12);
        // The size check applies only to counts above 1, since 0 or 1 entries are never read.
        if (monitorsListed < 0 || (monitorsListed > 1 && monitorsListed > (data.getPacketSize() - 16) / 264))
            return;
        // A count of 0 is treated as one monitor.
        if (monitorsListed == 0)
            monitorsListed = 1;
        String[] monitorList = new String[monitorsListed];
        long[] monitorId = new long[monitorsListed];
        int monitorIndex = 0;
        // With fewer than two monitors no entry is read; a single "Single Monitor" item carries
        // the current id.
        if (monitorsListed < 2)
        {
            monitorList[0] = "Single Monitor";
            monitorId[0] = currentMonitor;
        }
        else
        {
            int idx = 16;
            for (int i = 0 ; i < monitorsListed ; i++)
            {
                // Each entry has its id at +4 and a name of up to 128 UTF-16 characters at +8.
                String s = data.peekUnicodeString(idx+8,128);
                int monitorIdi = data.peekInt(idx+4);
                idx += 264;
                monitorId[i] = monitorIdi;
                monitorList[i] = s;

                if(monitorIdi == currentMonitor)
                    monitorIndex = i;
                if (FileLogger.FULL_LOG_ENABLED) logger.d(s);
            }
        }

        RemoteScreenController.getInstance(0).getRemoteScreen().setMonitorList(monitorList,monitorId,monitorIndex);
        RemoteScreenController.getInstance(0).updateMonitorList();
    }

    /**
     * Same layout as MONITORINFO, but with 64-bit ids: the current id sits at 8, the count at 16,
     * and entries start at 24 with the id at +0.
     */
    private void handlePacketMONITORINFO_EX(ReadBuffer data) {
        long currentMonitor = data.peekLong(8);
        int monitorsListed = data.peekInt(16);
        // The same count check as MONITORINFO, measured from the 24-byte header.
        if (monitorsListed < 0 || (monitorsListed > 1 && monitorsListed > (data.getPacketSize() - 24) / 264))
            return;
        if (monitorsListed == 0)
            monitorsListed = 1;
        String[] monitorList = new String[monitorsListed];
        long[] monitorId = new long[monitorsListed];
        int monitorIndex = 0;
        if (monitorsListed < 2)
        {
            monitorList[0] = "Single Monitor";
            monitorId[0] = currentMonitor;
            if (FileLogger.FULL_LOG_ENABLED) logger.d("MONITOR_EX 0: " + monitorList[0]);
        }
        else
        {
            int idx = 24;
            for (int i = 0 ; i < monitorsListed ; i++)
            {
                String s = data.peekUnicodeString(idx+8,128);
                long monitorIdi = data.peekLong(idx);
                idx += 264;
                monitorId[i] = monitorIdi;
                monitorList[i] = s;

                if (monitorIdi == currentMonitor)
                    monitorIndex = i;
                if (FileLogger.FULL_LOG_ENABLED) logger.d("MONITOR_EX " + i + ": " + s + " ID:" + monitorIdi);
            }
        }

        rcController.getRemoteScreen().setMonitorList(monitorList,monitorId,monitorIndex);
        rcController.updateMonitorList();
    }

    /**
     * Shows or removes a message-box notification. The header holds the total length at 4, the
     * message id at 8, the message byte length at 12 and four (id, byte length) option pairs from
     * 16 to 47; the strings start at 48.
     */
    private void handlePacketMSGBOX(ReadBuffer data) {
        int packetlen = data.peekInt(4);

        int messageID        = data.peekInt(8);
        
        // The sound-enabled notice is always dropped. The key-lock and screen-blank notices are
        // dropped when their preference is false.
        if (messageID == Constants.MESSAGE_ID_REMOTE_SOUND_ENABLED_NOTIFICATION
        	|| (messageID == Constants.MESSAGE_ID_KEY_LOCK_NOTIFICATION && !(Boolean)Controller.getInstance().getPreference("KeyLockNotification"))
        	|| (messageID == Constants.MESSAGE_ID_SCREEN_BLANK_NOTIFICATION && !(Boolean)Controller.getInstance().getPreference("ScreenBlankNotification"))) {
        	return;
        }
        
        int cbMsg            = data.peekInt(12);
        
        int[] dwOptions = new int[4];       
        int[] cbOptions = new int[4];
        String[] sOptions = new String[4];
        int nButtonCnt = 0;
        
        int byteOffset =16;
        int i=0;
        for(i=0;i<4;i++) {
                dwOptions[i]    = data.peekInt(byteOffset);
                cbOptions[i]    = data.peekInt(byteOffset+4);
                byteOffset += 8;
                if (dwOptions[i] > 0)
                        nButtonCnt++;
        }
        
        // All string lengths are in bytes. For example, a message of 20 bytes and options of 8 and
        // 6 bytes give a packet length of 48 + 34 = 82.
        int cbTotalStr = cbOptions[0] + cbMsg + cbOptions[1] + cbOptions[2] + cbOptions[3];
        // fixed header size of the message box packet
        int cbTotalPacket = 48 + cbTotalStr;
        
        int nStrIdx = 48;

        // A packet whose stated length does not match the sum is ignored.
        if (cbTotalPacket != packetlen) {
            return;
        }

        // An empty message removes any notification already shown for this message id.
        if(cbMsg==0) {
            if (FileLogger.FULL_LOG_ENABLED) logger.d("cbMsg == 0 -> remove Notification");
            rcController.removeNotification(messageID);
        } else {
            // Byte lengths are halved to get UTF-16 character counts; the message comes first,
            // then the four option labels in order.
            String message = data.peekUnicodeString(nStrIdx, cbMsg / 2);
            nStrIdx += cbMsg;
            
	        for(i=0;i<4;i++) {
	                sOptions[i] = data.peekUnicodeString(nStrIdx, cbOptions[i] / 2);
	                nStrIdx += cbOptions[i];
	        }

	        // The arrays are sized by the number of positive option ids and filled from the
	        // options whose label length is positive, in option order.
	        int[] buttonIDs = new int[nButtonCnt];
	        String[] buttonLabels = new String[nButtonCnt];
	        int index = 0;
	        for (i = 0 ; i < 4 ; i++) {
	        	if (cbOptions[i] > 0) {
	        		buttonIDs[index] = dwOptions[i];
	        		buttonLabels[index] = sOptions[i];
	        		index++;
	        	}
	        }
	        
	        rcController.showNotification(new NotificationMessageBoxData(messageID, message, buttonIDs, buttonLabels));
        }

    }


	/**
	 * Mirrors a toggle item's state into a preference. The header holds the item id at 8, the
	 * current state at 12 and a can-toggle flag at 16, and the title follows.
	 */
	private void handlePacketONTHEFLY_ITEM(ReadBuffer data) {
		int packetlen = data.peekInt(4);

        // the title follows the 20 byte header
        int strlen = (packetlen-20)/2;
        
        // The title length in characters is (packetlen - 20) / 2. For example, a 36-byte packet
        // carries an 8-character title.
        int nItemID        = data.peekInt(8);
        int nCurrentState  = data.peekInt(12);
        int nCanToggle     = data.peekInt(16);
        String sTitle      = data.peekUnicodeString(20, strlen);
        
        if (FileLogger.FULL_LOG_ENABLED) logger.d("ONTHEFLY_ITEM - nItemID:"+nItemID+" nCurrentState:"+nCurrentState+" nCanToggle:"+nCanToggle+" sTitle:"+sTitle);
        
        boolean bEnabled = false;
        boolean bSelected = false;

        // read-only mode connection option
        boolean readOnlyMode = LMIPrefs.getInstance().getConnOption(Constants.C_OPT_MONITORINGMODE);
        
        // In monitoring mode both flags stay false, so no preference is changed.
        if (nCanToggle != 0 && !readOnlyMode)
                bEnabled = true;
        if (nCurrentState != 0 && !readOnlyMode)
                bSelected = true;
        
        // Only the input-block and screen-blank items map to preferences; other item ids are
        // ignored.
        if (bEnabled) {
                String key = null;
                switch(nItemID) {
                        case RC_ONTHEFLY_INPUTBLOCK :
                                key = "KeyLock";
                                break;
                        case RC_ONTHEFLY_SCREENBLANK :
                                key = "ScreenBlank";
                                break;
                }
                
                if (key != null) {
                	rcController.setPreference(key, bSelected);
                }
        }
        
    }

	/**
	 * The 4-byte value at offset 8 is the number of seconds shown in the idle warning.
	 */
	private void handlePacketIDLE_IMMINNENT(ReadBuffer data) {
		int secondsLeft = data.peekInt(8);
        
        rcController.showNotification(new NotificationIdleImminentData(0, secondsLeft));
	}
	
	/**
	 * Ends the session on the controller singleton, then removes the idle-warning notification
	 * that came before it.
	 */
	private void handlePacketIDLETIMEOUT(ReadBuffer data) {
		// end reason: agent idle
		RemoteScreenController.getInstance(0).endSessionAndCloseMessageToUIThread(Messages.LMSG_NOTIFICATION_IDLE_TIME_OUT);
		rcController.removeSystemNotification(R.layout.notification_idleimminent);
	}

	/**
	 * Only logged; the payload is not read.
	 */
	private void handlePacketPERMISSION_RESCHANGE(ReadBuffer data) {
		if (FileLogger.FULL_LOG_ENABLED) logger.d("PERMISSION_RESCHANGE - The resolution can be changed.");
	}

	/**
	 * Draws JPEG tiles. This needs a ready RADib with a bit count of 32 and a complete packet, and
	 * the frame buffer must be initialized.
	 */
	private void handlePacketJPEG(ReadBuffer data) {
		RADib dib = RADib.getInstance();
		
		// wait until a screeninit comes, to détermine if this packet is processed or not
		if(dib.isReady()) {

			int bitcount = dib.bitCount();
			if(bitcount != 32) {
				if (FileLogger.LOG_ENABLED) logger.e("PacketJPEG - bitcount is not 32!");
			} else {				
				int packetSize = data.getPacketSize();
				// wait until the whole packet is available for processing.
		    	if (data.getCount() < packetSize) {
		        	return;
		        }
				// Resets the partial-delta timer, so the next partial screen delta is treated as
				// the first one again.
				lastPartialPacketShown = 0;
				
			    if (packetSize <= JPEG_PACKETSIZE) {
		            return;
		        }
				// The header holds the size at 4, the tile count at 8 and an upside-down flag at
				// 12.
				int size = data.peekInt(4);
				int numSquares = data.peekInt(8);
				int upsideDownInt = data.peekInt(12);
				boolean upsideDown = (upsideDownInt != 0);
				// offset within buffer data
			    int bufferOffset = data.getStart() + JPEG_PACKETSIZE;
			    // The data length is capped by both the stated size and the bytes received. For
			    // example, a size of 5000 with 6000 received gives 5000 - JPEG_PACKETSIZE.
			    int bytesAvail = Math.min(size, data.getCount()) - JPEG_PACKETSIZE;
			    
				RemoteScreenController controller = RemoteScreenController.getInstance(0);
	        	// Tiles that arrive before a screen init are logged and dropped.
	        	if (controller.isFrameBufferInitialized()) {
	    			controller.getRemoteScreen().handlePacketJPEG(data.getBuffer(), upsideDown, numSquares, bufferOffset, bytesAvail);
	    		} else {
					if (FileLogger.FULL_LOG_ENABLED) logger.e("Frame buffer is not initialized and there is incoming JPEG packet!");
	        	}
	    	}
		}
	}

	/**
	 * Draws one screen delta at a time off the receiving thread. Callers hand it a rectangle and
	 * buffer under its monitor, and waitUntilDone blocks until working drops back to false.
	 */
	class DeltaSubmitterThread extends Thread {
	    private Rectangle rectangle;
	    private ByteBuffer buffer;
	    /**
	     * working is true from submission until drawing ends; stop ends the run loop. Both are
	     * volatile so that unsynchronized reads in shouldSubmitNew see current values.
	     */
	    private volatile boolean working, stop;

	    @Override
	    public void run() {
	        // The monitor is held for the whole loop; wait() releases it so submitters can hand
	        // over work.
	        synchronized (this) {
	            while (!stop) {
	                while (!stop && (rectangle == null || buffer == null)) {
	                    try {
	                        wait();
	                    } catch (InterruptedException e) {
	                    }
	                }
	                // Reached when stop is set with no work pending, which ends the thread.
	                if (rectangle == null || buffer == null) {
	                    break;
	                }
	                RemoteScreenController.getInstance(0).getRemoteScreen().handlePacketSCREENDELTA(rectangle, buffer);
	                RemoteScreenController.getInstance(0).refreshViewport();
	                rectangle = null;
	                // Bytes the screen did not consume are kept as the remainder, and the progress
	                // mark is lowered by the same amount, so the next chunk of the packet offers
	                // them again.
	                if (buffer.hasRemaining()) {
	                    unfinishedPacketPosition -= buffer.remaining();
	                    unfinishedRemainder = buffer.slice();
	                } else {
	                    unfinishedRemainder = null;
	                }
	                buffer = null;
	                // Clearing working and calling notify wakes a thread blocked in waitUntilDone.
	                working = false;
	                notify();
	            }
	        }
	    }
	    
	    /**
	     * Returns false, without waiting, for a partial chunk while a delta is being drawn.
	     * Otherwise it waits for the worker to go idle and returns true.
	     */
	    public boolean shouldSubmitNew(boolean packetCompleted) {
	        if (working && !packetCompleted) {
	            return false;
	        }
	        waitUntilDone();
	        return true;
	    }

	    /**
	     * Runs the same check again under the monitor before storing the work, so a delta is never
	     * overwritten while it is being drawn.
	     */
	    public synchronized void submitScreenDelta(Rectangle rectangle, ByteBuffer buffer, boolean packetCompleted) {
	        if (!shouldSubmitNew(packetCompleted)) {
	            return;
	        }
	        this.rectangle = rectangle;
	        this.buffer = buffer;
	        working = true;
	        notify();
	    }

	    /**
	     * notifyAll wakes the run loop so that it sees stop, and waitUntilDone then lets any delta
	     * already in progress finish.
	     */
	    public synchronized void stopWork() {
	        stop = true;
	        notifyAll();
	        waitUntilDone();
	    }
	    
	    /**
	     * Waits on the thread's monitor until the current delta is drawn; interrupts are ignored
	     * and the wait simply continues.
	     */
	    private void waitUntilDone() {
	        synchronized (this) {
	            while (working) {
	                try {
	                    wait();
	                } catch (InterruptedException e) {
	                }
	            }
	        }
	    }
	}

	/**
	 * Stops and drops the worker, closes the inflater channel and clears the partial-packet state,
	 * so the next delta starts a new packet.
	 */
	@Override
	public void release() {
		if (deltaSubmitterThread != null) {
		    deltaSubmitterThread.stopWork();
		    deltaSubmitterThread = null;
		}
		inflaterChannel.close();
		unfinishedPacket = false;
		unfinishedRemainder = null;
	}

	/**
	 * Uncompressed deltas are handed to the worker as a view of the connection's receive buffer.
	 * For a finished uncompressed delta, this waits for the worker to finish reading those bytes
	 * before the channel goes on.
	 */
	@Override
	public void waitUntilChannelAvailable(int channelId) {
	    // screen delta channel
	    if (channelId == CHAN_REMOTECONTROL) {
	        if (!unfinishedPacket && !deltaCompressed) {
	            if (deltaSubmitterThread != null) {
	                deltaSubmitterThread.waitUntilDone();
	            }
	        }
	    }
	}

}
