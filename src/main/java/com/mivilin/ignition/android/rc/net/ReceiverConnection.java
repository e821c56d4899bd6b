package com.mivilin.ignition.android.rc.net;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.preference.LMIPrefs;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This class manages a connection for the purpose of receiving data from
 * the host. Generally used in RC.
 */
public final class ReceiverConnection implements Runnable {
	
    private static final FileLogger.Logger logger = FileLogger.getLogger(ReceiverConnection.class.getSimpleName());

    /**
     * stopped stays true until the loop begins and turns true again only after cleanup, so
     * isStopped() reports a finished thread. doStop ends the loop; stop() sets it, and so does the
     * loop after a failure. Both are read across threads, hence volatile.
     */
    private volatile boolean stopped = true;
    private volatile boolean doStop = false;

    /**
     * run() reads hostIS and hostBuffer without null checks, so setHostInputStream() and
     * processOptionsResponse() must come first.
     */
    InputStream hostIS = null;
    ReadBuffer hostBuffer = null;
    /**
     * One ReadBuffer per channel ID, holding a packet that spans several frames; created on first
     * use in getPartialBuffer() and released when the loop ends.
     */
    Map<Integer, ReadBuffer> partialBuffers = new HashMap<Integer, ReadBuffer>();

    /**
     * Looked up on the first call and kept, so the session's own listener is released when the
     * loop ends, even after RemoteScreenController has dropped the instance that holds it.
     */
    private IConnectionListener connectionListener;

    private IConnectionListener getConnectionListener() {
        if (connectionListener == null) {
            connectionListener = RemoteScreenController.getInstance(0).getConnectionListener();
        }
        return connectionListener;
    }

    public InputStream getHostInputStream() {
        return hostIS;
    }

    public void setHostInputStream(InputStream _hostIS) {
        this.hostIS = _hostIS;
    }

    /**
     * Frame layout: 4-byte channel ID, 4-byte payload length, then the payload. A payload holds
     * packets, each led by a 4-byte packet ID and a 4-byte size that counts those 8 header bytes.
     * Packets may cross frame boundaries, and the unfinished part waits in the channel's partial
     * buffer. Example: a 100-byte frame holds a 60-byte packet and the first 40 bytes of a 70-byte
     * packet. The first is delivered with onPacket and the 40 bytes with onPartialPacket. A later
     * 50-byte frame on that channel supplies 30 bytes to finish the packet, and its other 20 bytes
     * are parsed as new packets.
     */
    @Override
    public void run() {
        // runs the receiving loop and redirects exceptions to the exception handler
        try {
            if (FileLogger.LOG_ENABLED) {
                Controller.getPublicLogger().i(
                        "--== Receiver thread starting... ==--");
            }

            // Decides only whether the UI is told to end the session after the loop; an exception
            // after stop() was requested leaves it false.
            boolean error = false;
            while (!doStop) {
                stopped = false;
                try {
                    // Make room for the incoming packet
                    hostBuffer.compact();

                    // Blocking read until there is at least 8 bytes to be read (channel id and packet size)
                    hostBuffer.readEnsure(hostIS, 8);

                    if (hostBuffer.getCount() > 0) {

					/* Extract channel ID */
                        int channelID = hostBuffer.readInt();

                        // Check the channel id
                        if (!isChannelIDValid(channelID)) {
                            // Any exception in this try ends the loop through the catch below, and
                            // also the session unless stop() was requested. An unknown channel is
                            // not skipped.
                            throw new Exception("Invalid channel ID ("
                                    + channelID + ") found!");
                        }
                        // Stored on hostBuffer so listeners handed hostBuffer directly can tell
                        // the channel.
                        hostBuffer.setChannelId(channelID);

					/* Extract packet size */
                        int channelPacketSize = hostBuffer.readInt();
                        // Only negative lengths are rejected; the next readEnsure() blocks until
                        // the whole payload is buffered.
                        if (channelPacketSize < 0) {
                            throw new Exception("Invalid channel packet size ("
                                    + channelPacketSize + ") found!");
                        }

                        // Ensure the packet is entirely in the buffer
                        hostBuffer.readEnsure(hostIS, channelPacketSize);

					/* process channel */
                        // see if there is a partial packet that has to be finished
                        ReadBuffer bufferChannel = getPartialBuffer(hostBuffer
                                .getChannelId());

                        // A non-empty partial buffer means an earlier frame ended mid-packet on
                        // this channel. This payload then starts with the rest of that packet,
                        // which must be finished before new headers are parsed.
                        if (bufferChannel.getCount() > 0) {
                            // this is a subsequent packet with the same channel
                            if (FileLogger.FULL_LOG_ENABLED) {
                            }

                            // Check if all needed bytes have arrived
                            // if not then fill up the needed header bytes
                            if (bufferChannel.getPacketSize() == 0
                                    && bufferChannel.getCount() < 8) {
                                // read the needed bytes to finish the header
                                int partialHeaderSize = 8
                                        - bufferChannel.getCount();
                                // The earlier frame left fewer than 8 bytes, too few for a header,
                                // so the packet size is still 0. The missing header bytes are
                                // taken first. For example, 3 saved bytes need 5 more; then the ID
                                // is read at offset 0 and the size at offset 4.
                                hostBuffer.moveToBuffer(bufferChannel,
                                        partialHeaderSize);
                                // set the packet Id and packet size of the
                                // buffer
                                bufferChannel.setPacketId(bufferChannel
                                        .peekInt(0));
                                bufferChannel.setPacketSize(bufferChannel
                                        .peekInt(4));
                                // A size under 8 could not hold its own header.
                                if (bufferChannel.getPacketSize() < 8) {
                                    throw new Exception("Invalid packet size ("
                                            + bufferChannel.getPacketSize() + ") found!");
                                }

                                // Keeps channelPacketSize equal to the payload bytes not yet
                                // consumed.
                                channelPacketSize -= partialHeaderSize;
                            }

                            // Check if all needed bytes have arrived
                            int packetSize = bufferChannel.getPacketSize();
                            // Read after any header completion, so it counts those bytes too. If
                            // the payload cannot finish the packet, all of it is appended and the
                            // listener gets onPartialPacket. start is then put back so later
                            // fragments extend the same packet, and continue skips the loop below
                            // since nothing is left.
                            int currentSize = bufferChannel.getCount();
                            // make space for the rest of the partial packet
                            // (reserve the needed
                            // bytes for the rest of the partial packet)
                            // in the partial packets associated with this
                            // channel
                            bufferChannel.ensureCapacity(packetSize
                                    - bufferChannel.getCount());

                            // calculate if this is the last part of the
                            // packet or not
                            if (channelPacketSize + currentSize < packetSize) {
                                // there will be more packets with the same
                                // channel id
                                // read the current one and wait for more..
                                // save the starting position so we do not
                                // modify it in the buffer
                                int start = bufferChannel.getStart();
                                // copy all available bytes since this packet
                                // is so big
                                hostBuffer.moveToBuffer(bufferChannel,
                                        channelPacketSize);

                                // send an incomplete packet
                                getConnectionListener().onPartialPacket(bufferChannel);
                                // make the start associated with the partial
                                // packet to its original value
                                bufferChannel.setStart(start);
                                // load the next packet
                                continue;
                            }

                            // this is the last packet or the only one in this
                            // series with the same channel id
                            // read last **only* the extra bytes needed for a
                            // full packet
                            int partialSize = packetSize - currentSize;
                            // Only the bytes that complete the packet are taken, and the rest
                            // stays in hostBuffer for the loop below. Example: packet size 70, 40
                            // saved, payload 50 gives 30 moved and 20 left.
                            channelPacketSize -= partialSize;
                            hostBuffer.moveToBuffer(bufferChannel, partialSize);

                            // Delivered from the partial buffer, which holds the whole packet from
                            // its header on.
                            getConnectionListener().onPacket(bufferChannel);
                            // Emptied so the next frame on this channel parses new headers instead
                            // of extending this packet.
                            bufferChannel.reset();
                        }

                        //
                        // now process the other channel packets that have not
                        // been redirected to another output buffer
                        //

                        // loop since there could be more packets with the
                        // current channelID in the main hostBuffer that don't
                        // have to be read partially since the whole packet is
                        // enclosed in our host inputstream
                        while (channelPacketSize > 0 && !stopped) {

                            // Each pass handles one packet starting inside this payload. Packets
                            // that fit go to the listener straight from hostBuffer without being
                            // moved.
                            if (FileLogger.FULL_LOG_ENABLED) {
                            }

                            // Fewer than 8 bytes cannot form a header. They are parked in the
                            // empty partial buffer with its packet size still 0, and the header
                            // branch above completes them with the next frame on this channel.
                            if (channelPacketSize < 8) {
                                if (FileLogger.FULL_LOG_ENABLED) {
                                }
                                hostBuffer.moveToBuffer(bufferChannel,
                                        channelPacketSize);
                                break;
                            }

                            // read in the packet id and packet size
                            int packetId = hostBuffer.peekInt(0);
                            int packetSize = hostBuffer.peekInt(4);
                            // A size under 8 could not cover its own header, and a size of 0 would
                            // never shrink channelPacketSize, so the loop would not end.
                            if (packetSize < 8) {
                                throw new Exception("Invalid packet size ("
                                        + packetSize + ") found!");
                            }

                            // set the id and size for this packet
                            hostBuffer.setPacketId(packetId);
                            // Set on hostBuffer because a packet that fits is handed to the
                            // listener straight from hostBuffer.
                            hostBuffer.setPacketSize(packetSize);

                            if (FileLogger.FULL_LOG_ENABLED) {
                            }

                            // check if we have enough data available for the
                            // full packet
                            if (channelPacketSize < packetSize) {
                                // The packet runs past this payload. What remains is copied into
                                // the partial buffer with the header values and delivered as
                                // partial. start is restored so the next frame appends, and the
                                // loop ends since the payload is used up.
                                if (FileLogger.FULL_LOG_ENABLED) {
                                }

                                // read in only the now available data
                                // read in what we need from the buffer
                                hostBuffer.moveToBuffer(bufferChannel,
                                        channelPacketSize);

                                // update the packet id and packet size of the
                                // buffer
                                bufferChannel.setPacketId(packetId);
                                bufferChannel.setPacketSize(packetSize);

                                // save the starting position so we do not
                                // modify it in the buffer
                                int start = bufferChannel.getStart();

                                getConnectionListener().onPartialPacket(bufferChannel);

                                // make the start associated with the partial
                                // packet to its original value
                                bufferChannel.setStart(start);

                                // this is the only/last chained packet to read
                                // with this channelID since there is not enough
                                // data available
                                // work is done so we leave the packet reading
                                // loop
                                break;
                            } else {
                                // update the temp counters
                                channelPacketSize -= packetSize;

                                // The next packet's start is computed and count is saved before
                                // the call. The listener sees a view limited to this packet and
                                // may move start. Example: start 16 and packet size 60 put the
                                // next packet at 76.
                                int start = hostBuffer.getStart() + packetSize;
                                int count = hostBuffer.getCount();

                                hostBuffer.setCount(packetSize);

                                // reuse the processing for the partial packets
                                // but set the start and count to the needed
                                // values
                                getConnectionListener().onPacket(hostBuffer);

                                // wait if the connection has requested to do so
                                // wait only when the current packet has been processed
                                getConnectionListener().waitUntilChannelAvailable(
                                        channelID);

                                // next time we will increment on this point
                                hostBuffer.setCount(count);
                                // Restores the view and moves past the packet, whatever the
                                // listener did to start. Waiting for the channel happens only
                                // after the packet is handled.
                                hostBuffer.setStart(start);
                            }
                        }
                    }
                } catch(OutOfMemoryError e) {
                    // Out of memory is handled apart from other errors. The error is reported and
                    // a flag preference stored. "Resolution" is set to 800x600, which
                    // SenderConnection.createOptions() sends as the requested screen next time,
                    // and then exitIgnition() is called. doStop is not set here.
                    if(FileLogger.FULL_LOG_ENABLED) {
                        logger.e("Out of memory exception in ReceiverConnection! ", e);
                    }
                    Controller.getInstance().handleError(Messages.LMSG_ERROR_OUT_OF_MEMORY);
                    Controller.getInstance().setPreference("previous_rc_outofmem_crash", true);
                    Controller.getInstance().setPreference("Resolution", "800x600");
                    RemoteScreenController.getInstance(0).exitIgnition();
                } catch (Exception e) {
                    if (!doStop) {
                        if (FileLogger.FULL_LOG_ENABLED) {
                            // "do stop" means we forced the thread to stop,
                            // it's normal to get an exception then
                            logger.e("Connection error ", e);
                        }
                        // One failure ends the loop; there is no retry or resync.
                        doStop = true;
                        error = true;
                    } else {
                        error = false;
                    }
                }
            }// end while
            // free all data related to this receiver connection
            closeStream();
            // Cleanup runs after the loop however it ended: stream first, then partial buffers,
            // then the listener.
            releaseBuffers();
            getConnectionListener().release();
            // The UI is told only when the loop ended by a failure, not by stop().
            if (error) {
                RemoteScreenController.getInstance(0).endSessionAndCloseMessageToUIThread(Messages.LMSG_NOREASON);
            }

            if (FileLogger.LOG_ENABLED) {
                Controller.getPublicLogger().i(
                        "--== Receiver thread ended... ==--");
            }
            // Set only after cleanup; if cleanup throws, the outer catch runs and stopped stays
            // false.
            stopped = true;
        } catch (Exception e) {
            GuardianInterface.handleException(e);
        }
    }

    private void releaseBuffers() {
        for (ReadBuffer buffer : partialBuffers.values()) {
            buffer.release();
        }
        // Emptied so a later run creates fresh buffers in getPartialBuffer().
        partialBuffers.clear();
    }

    private void closeStream() {
        // if the inputstream is not yet closed, close it
        if (FileLogger.LOG_ENABLED) {
            Controller.getPublicLogger().i(
                    "Host input stream will be closed...");
        }

        if (hostIS != null) {
            try {
                hostIS.close();
                // Nulled only when close() succeeds; after an IOException the field keeps the
                // stream.
                hostIS = null;
            } catch (IOException e) {
                if (FileLogger.FULL_LOG_ENABLED) {
                    logger.e(
                            "Error closing host input stream", e);
                }
            }
            if (FileLogger.LOG_ENABLED) {
                Controller.getPublicLogger().i(
                        "Host input stream is closed.");
            }
        } else {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e(
                        "Host input stream is null");
            }
        }
    }

    /**
     * The first four IDs are accepted silently. The case falls through to the next four, which are
     * accepted with a warning log. Any other ID is rejected and ends the receiver loop.
     */
    private boolean isChannelIDValid(int channelID) {
        boolean ret = false;
        boolean debug = true;
        switch (channelID) {
            case Protocol.CHAN_CONTROL:
            case Protocol.CHAN_SOUND:
            case Protocol.CHAN_REMOTECURSOR:
            case Protocol.CHAN_REMOTECONTROL:
                debug = false;
                // fall through
            case Protocol.CHAN_CLIPBOARD:
            case Protocol.CHAN_REMOTEPRINT:
            case Protocol.CHAN_PROGRESSIVE:
            case Protocol.CHAN_FILEXFER:
                ret = true;
                break;
            default:
                // Not found
                ret = false;
                break;
        }
        if (debug) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.w("Valid, but unused channelID (" + channelID
                        + ") found!");
            }
        }
        return ret;
    }

    /**
     * Used only for log text; has no effect on parsing.
     */
    private String getChannelString(int channelID) {
        String channel;
        switch (channelID) {
            case Protocol.CHAN_CONTROL:
                channel = "CONTROL";
                break;
            case Protocol.CHAN_SOUND:
                channel = "SOUND";
                break;
            case Protocol.CHAN_CLIPBOARD:
                channel = "CLIPBOARD";
                break;
            case Protocol.CHAN_REMOTECONTROL:
                channel = "REMOTECONTROL";
                break;
            case Protocol.CHAN_FILEXFER:
                channel = "FILEXFER";
                break;
            case Protocol.CHAN_REMOTEPRINT:
                channel = "REMOTEPRINT";
                break;
            case Protocol.CHAN_REMOTECURSOR:
                channel = "REMOTECURSOR";
                break;
            case Protocol.CHAN_PROGRESSIVE:
                channel = "PROGRESSIVE";
                break;
            default:
                channel = "Unknown";
                break;
        }
        return channel;
    }

    /**
     * Retrieves the packet that must processed \ or has just been forwarded to
     * a handler
     */
    private ReadBuffer getPartialBuffer(int channelId) {
        // Called for every frame, and one thread reads all channels, so any wait here holds up
        // every channel.
        getConnectionListener().waitUntilChannelAvailable(channelId);
        ReadBuffer buf = partialBuffers.get(channelId);
        if (buf != null) {
            return buf;
        }

        //instantiate a new buffer for this packet
        ReadBuffer buffer = new ReadBuffer(11, true);
        buffer.setChannelId(channelId);
        buffer.reset();
        partialBuffers.put(channelId, buffer);
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("Create buffer for: "
                    + getChannelString(channelId) + " size: 2kb");
        }
        return buffer;
    }

    /**
     * Returns true if the receiver connection link has stopped
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Resets the connection state
     */
    public void reset() {
        // Prepares another run(); partial buffers and hostBuffer are not touched here.
        stopped = true;
        doStop = false;
    }

    /**
     * Sets the connection to a stop state (does not release buffers)
     */
    public void stop() {
        if (FileLogger.LOG_ENABLED) {
            Controller.getPublicLogger().d(
                    "Receiver connection stop called");
        }
        // Only a flag. The loop checks it between frames, so a thread blocked in readEnsure()
        // stays there until data arrives or the read fails.
        doStop = true;
    }

    /**
     * Parses the response from the Host after we've sent our connection
     * options.
     */
    public boolean processOptionsResponse() {
        // A fresh hostBuffer each time, so this must run before run() for every session.
        hostBuffer = new ReadBuffer(16);
        hostBuffer.reset();
        return parseOptionsResponse();
    }

    /**
     * Processes the response from the Host after we've sent our connection
     * options.
     */
    private boolean parseOptionsResponse() {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("parseOptionsResponse");
        }
        // get user preferences object
        LMIPrefs prefs = LMIPrefs.getInstance();

        // we are entering the option handling, so here is where we assume
        // that we'll get unsupported features
        prefs.enableRequestedConnectionOptions();
        // All requested options start enabled; each OPTIONNOTSUPPORTED reply below turns one off.
        boolean ret = false;
        // The reply is read in groups of three lines: keyword, argument, and a third line used by
        // MSG.
        String[] lines = new String[3];
        String previousMsg = "";
        Reader: while (true) {
            for (int i = 0; i < lines.length; i++) {
                try {
                    lines[i] = readHostLine();
                    if (lines[i] != null) {
                        if (FileLogger.FULL_LOG_ENABLED) {
                            logger.d("RC Handshake s" + i + ": "
                                    + lines[i]);
                        }
                    }
                } catch (IOException e) {
                    // error while reading the response from the host server
                    if (FileLogger.FULL_LOG_ENABLED) {
                        logger.e("IOException caught in parseOptionsResponse!",
                                e);
                    }
                    break Reader;
                }
            }

            if (FileLogger.FULL_LOG_ENABLED) {
                logger.d("Received: " + lines[0] + " s1="
                        + lines[1] + " s2=" + lines[2]);
            }

            // If user wants to quit no need to examine the remaining packets
            if (doStop) {
                // Checked after each group; a stop request ends the handshake with false.
                break Reader;
            }

            if ("OK".equals(lines[0])) {
                // great, no error happened!
                if (FileLogger.LOG_ENABLED) {
                    Controller.getPublicLogger().i(
                            Controller.getInstance()
                                    .getRawMessage(Messages.LMSG_CONNECTED));
                }
                ret = true;
                break Reader;
            } else if ("FAIL".equals(lines[0])) {
                // show the error message of the Host, or the last received
                // message if there is none
                String message = lines[1];
                // An empty argument falls back to the last MSG text. If both are empty nothing is
                // reported, but false is still returned.
                if (!"".equals(message)) {
                    Controller.getInstance().handleError(message);
                    if (FileLogger.FULL_LOG_ENABLED) {
                        logger.e("FAIL: " + message);
                    }
                } else if (!previousMsg.equals("")) {
                    Controller.getInstance().handleError(previousMsg);
                    if (FileLogger.FULL_LOG_ENABLED) {
                        logger.e("FAIL: " + previousMsg);
                    }
                }
                if (FileLogger.LOG_ENABLED) {
                    Controller.getPublicLogger().i(
                            Controller.getInstance()
                                    .getRawMessage(Messages.LMSG_CONNREFUSED));
                }
                return false;
            } else if ("MSG".equals(lines[0])) {
                // we got a message from the Host...almost surely an error/info
                // message...
                previousMsg = lines[1];
                // Continuation lines are read until an empty one and appended with spaces; the
                // third line only decides whether any follow. Example: "MSG", "a", "b", then "c",
                // "" gives "a c ".
                while (lines[2] != null && !"".equals(lines[2])) {
                    try {
                        lines[2] = readHostLine();
                        previousMsg += " " + lines[2];
                    } catch (IOException e) {
                        // unknown what happened here...
                        if (FileLogger.FULL_LOG_ENABLED) {
                            logger.e(
                                    "Unknown error in receiving MSG: ", e);
                        }
                        break;
                    }
                }
            } else if ("BANDWIDTH".equals(lines[0])) {
                // ignored
            } else if ("OPTIONSSUPPORTED".equals(lines[0])) {
                // ignored
            } else if ("OPTIONNOTSUPPORTED".equals(lines[0])) {
                // Check for feature unavailability. All unavailable options
                // must be set to their policy-set state in order to make the
                // remote control features work correctly.
                if ("QUALITYCTRL".equals(lines[1])) {
                    prefs.setConnOption(Constants.C_OPT_QUALITYCTRL_SUPPORTED,
                            false);
                    if (FileLogger.FULL_LOG_ENABLED) {
                        logger.d(
                                "Option set: QUALITYCTRL_SUPPORTED false");
                    }
                } else if ("QUALITYSCALE".equals(lines[1])) {
                    prefs.setConnOption(Constants.C_OPT_QUALITYSCALE_SUPPORTED, false);
                    if (FileLogger.FULL_LOG_ENABLED) {
                        logger.d(
                                "Option set: QUALITYSCALE_SUPPORTED false");
                    }
                } else if ("DRAWMODE".equals(lines[1])) {
                    prefs.setConnOption(Constants.C_OPT_DRAWMODE_SUPPORTED, false);
                    if (FileLogger.FULL_LOG_ENABLED) {
                        logger.d(
                                "Option set: DRAWMODE_SUPPORTED false");
                    }
                } else if (lines[1] != null && lines[1].startsWith("CURSORCACHE:")) {
                    // Matched by prefix because the option is sent with a value (CURSORCACHE:32 in
                    // createOptions()).
                    prefs.setConnOption(Constants.C_OPT_CURSORCACHE_SUPPORTED, false);
                    if (FileLogger.FULL_LOG_ENABLED) {
                        logger.d(
                                "Option set: CURSORCACHE_SUPPORTED false");
                    }
                } else if ("LASERPOINTER".equals(lines[1])) {
                    prefs.setConnOption(Constants.C_OPT_LASERPOINTER_SUPPORTED, false);
                    if (FileLogger.FULL_LOG_ENABLED) {
                        logger.d(
                                "Option set: LASERPOINTER_SUPPORTED false");
                    }
                } else if ("KEYBOARD:IPHONE".equals(lines[1])) {
                    prefs.setConnOption(
                            Constants.C_OPT_KEYBOARDIPHONE, false);
                    if (FileLogger.FULL_LOG_ENABLED) {
                        logger.d(
                                "Option set: KEYBOARD:IPHONE false");
                    }
                }
            } else if ("CONNECTMSG".equals(lines[0])) {
                // ignored
            } else if ("CONNTYPE".equals(lines[0])) {
                // this tells us whether we have RW access or monitoring only
                // access
                prefs.setConnOption(Constants.C_OPT_MONITORINGMODE,
                        !"RW".equals(lines[1]));
                // Option 5 becomes true for any connection type other than "RW".
                if (FileLogger.FULL_LOG_ENABLED) {
                    logger.d("Option set: MONITORINGMODE "
                            + prefs.getConnOption(Constants.C_OPT_MONITORINGMODE));
                }
            } else {
                // this is an undecipherable error...
                if (FileLogger.FULL_LOG_ENABLED) {
                    logger.e("Network error - Undecipherable!");
                }
                // An unknown keyword, or a null line at end of stream, stops the handshake with an
                // error and false.
                Controller.getInstance().handleError(
                        Messages.LMSG_ERROR_NETWORK
                );
                break Reader;
            }
        }

        return ret;
    }

    /**
     * Reads one text line straight from hostIS, byte by byte, so no bytes after the line are
     * consumed. Returns null at end of stream when no bytes were read.
     */
    private String readHostLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = hostIS.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String s = new String(line.toByteArray());
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

}
