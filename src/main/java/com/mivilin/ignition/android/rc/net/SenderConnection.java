/*
 * Drains a circular send buffer to the host output stream on a dedicated thread, and writes a
 * heartbeat packet whenever nothing has gone out for ten seconds. The output stream must be set
 * with setHostOutputStream before sendOptions writes the newline-separated handshake that
 * createOptions builds, and before run starts. Other code queues outgoing bytes through
 * getSendBuffer, and this loop is their only writer to the socket. stop only raises a flag, which
 * the loop turns into a real stop after one more drain-and-flush pass. An unexpected exception
 * ends the loop, closes the stream and asks RemoteScreenController to end the session.
 */
package com.mivilin.ignition.android.rc.net;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class manages a connection for the purpose of sending data to the host.
 * Generally used in RC.
 */
public final class SenderConnection implements Runnable {

    private static final FileLogger.Logger logger = FileLogger.getLogger(SenderConnection.class.getSimpleName());

    /**
     * Capacity in bytes of the circular send buffer created in the constructor.
     */
    private static final int BUFFER_SIZE = 65536;
    /**
     * Milliseconds of silence after which a heartbeat is written.
     */
    private static final long HEARTBEAT_INTERVAL = 10000;
    /**
     * Upper bound in milliseconds for each idle sleep, so newly queued data waits at most this
     * long.
     */
    private static final long WAIT_INTERVAL = 50;
    private volatile boolean stopped = true;
    private volatile boolean doStop = false;
    /**
     * Set by stop(); the loop converts it to doStop only after finishing its current send, so
     * bytes already queued are still written and flushed.
     */
    private volatile boolean aboutToStop;

    private String mHostSessionID = "";
    private String mMessageVersion = "";

    OutputStream hostOS = null;
    CircularByteBuffer sendBuffer = null;

    public OutputStream getHostOutputStream() {
        return hostOS;
    }

    public void setHostOutputStream(OutputStream _outputStream) {
        hostOS = _outputStream;
    }

    public void setHostSessionID(String _sid) {
        mHostSessionID = _sid;
    }

    public void setHostMessageVersion(String _msgVer) {
        mMessageVersion = _msgVer;
    }

    /**
     * Creates the connection with its send buffer
     */
    public SenderConnection() {
        this.sendBuffer = new CircularByteBuffer(BUFFER_SIZE);
    }

    @Override
    public void run() {
        try {
            if (FileLogger.LOG_ENABLED) {
                Controller.getPublicLogger().i(
                        "--== Sender thread starting... ==--");
            }

            boolean sent;
            boolean error = false;
            // Starting the timer at thread start means an idle connection sends its first
            // heartbeat ten seconds after run begins.
            long lastPacketSent = System.currentTimeMillis();
            while (!doStop) {
                stopped = false;
                try {
                    sent = false;
                    // A zero result is treated as nothing sent, and only then is the heartbeat
                    // deadline checked.
                    if (sendBuffer.readIntoStream(hostOS) == 0) {
                        long millis = System.currentTimeMillis();
                        if ((millis - lastPacketSent) >= HEARTBEAT_INTERVAL) {
                            if (FileLogger.FULL_LOG_ENABLED) {
                                logger
                                        .d("SEND CtrlHeartBeatPacket");
                            }
                            Sender.sendCtrlHeartBeatPacket(hostOS);
                            sent = true;
                        }
                    } else {
                        sent = true;
                    }

                    // Flush happens only when something was written, and resetting the timestamp
                    // restarts the heartbeat countdown, so steady traffic suppresses heartbeats.
                    if (sent) {
                        hostOS.flush();
                        lastPacketSent = System.currentTimeMillis();
                    }
                    // Checked after the send so a stop request still gets one final drain;
                    // continue skips the sleep and leaves the loop at once.
                    if (aboutToStop) {
                        aboutToStop = false;
                        doStop = true;
                        continue;
                    }

                    long millis = System.currentTimeMillis();
                    // Sleeps until the heartbeat is due, capped at 50 ms: last sent at 1000, now
                    // 10980 gives 1000+10000-10980 = 20 ms; if the deadline has passed, max clamps
                    // to 0.
                    Thread.sleep(Math.min(WAIT_INTERVAL, Math
                            .max(0, lastPacketSent + HEARTBEAT_INTERVAL
                                    - millis)));

                } catch (Exception e) {
                    // Once a stop was requested, an exception is expected from the closing stream,
                    // so error stays false and no session-end message is sent; either way doStop
                    // ends the loop.
                    if (!doStop && !aboutToStop) {
                        if (FileLogger.FULL_LOG_ENABLED) {
                            // "do stop" means we forced the thread to stop,
                            // it's normal to get an exception then
                            logger.e(
                                    "Connection error ", e);
                        }
                        error = true;
                    } else {
                        error = false;
                    }
                    doStop = true;
                }
            }

            // free all data related to this sender connection
            closeStream();

            // Only an unexpected failure tears down the whole session; a requested stop just
            // closes the stream.
            if (error) {
                logger.e("sender NOREASON");
                RemoteScreenController.getInstance(0).endSessionAndCloseMessageToUIThread(Messages.LMSG_NOREASON);
            }

            if (FileLogger.LOG_ENABLED) {
                Controller.getPublicLogger().i(
                        "--== Sender thread ended... ==--");
            }
            stopped = true;
        } catch (Exception e) {
            GuardianInterface.handleException(e);
        }
    }

    /**
     * hostOS is nulled only when close succeeds, so after an IOException the reference is kept.
     */
    private void closeStream() {
        // if the outputstream is not yet closed, close it
        if (FileLogger.LOG_ENABLED) {
            Controller.getPublicLogger().i(
                    "Host socket output stream will be closed...");
        }

        if (hostOS != null) {
            try {
                hostOS.close();
                hostOS = null;
            } catch (IOException e) {
                if (FileLogger.FULL_LOG_ENABLED) {
                    logger.e(
                            "Error closing host socket output stream",
                            e);
                }
            }
            if (FileLogger.LOG_ENABLED) {
                Controller.getPublicLogger().i(
                        "Host socket output stream is closed.");
            }
        }
    }

    /**
     * Callers append outgoing data here; run() is what actually writes it to hostOS.
     */
    public CircularByteBuffer getSendBuffer() {
        return sendBuffer;
    }

    /**
     * Resets the connection and its send buffer
     */
    public void reset() {
        // Leaves aboutToStop untouched and keeps hostOS, so the same stream can be reused; clear()
        // additionally drops both.
        stopped = true;
        doStop = false;
        sendBuffer.reset();
    }

    /**
     * Resets the connection and drops the host output stream
     */
    public void clear() {
        reset();
        aboutToStop = false;
        hostOS = null;
    }

    /**
     * Sets the connection to a stop state (does not release buffers)
     */
    public void stop() {
        if (FileLogger.LOG_ENABLED) {
            Controller.getPublicLogger().d(
                    "Sender connection stop called");
        }
        // Does not stop the thread directly; see aboutToStop for how the loop finishes.
        aboutToStop = true;
    }

    /**
     * Returns true if the sender connection link has stopped
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Sends our connection options to the host as soon as we're connected and possibly
     * authorized.
     */
    public void sendOptions() {
        // IOExceptions are reported through Controller.handleError as a network error and are not
        // rethrown, so callers cannot tell from this call whether the handshake was written.
        try {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.d("Send init options for Host.");
            }
            hostOS.write(createOptions().getBytes());
            hostOS.flush();
        } catch (IOException e) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("startHostConnection()",
                        e);
            }
            Controller.getInstance().handleError(
                    Messages.LMSG_ERROR_NETWORK
            );
        }
    }

    /**
     * Creates the options packet
     *
     * @return packet converted to String with selected options
     */
    private String createOptions() {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("createOptions");
        }

        // set the base quality option
        String qualityOption = "" + Controller.getInstance().getPreference("ColorQuality");
        try {
            int qualityOptionInt = Integer.parseInt(qualityOption);
            switch (qualityOptionInt) {
                case Protocol.RCPK_SPEC_WANTSQUALITYAUTO:
                    qualityOption = "AUTO";
                    break;
                case Protocol.RCPK_SPEC_WANTSQUALITYDIALUP:
                    qualityOption = "DIALUP";
                    break;
                case Protocol.RCPK_SPEC_WANTSQUALITYLOW:
                    qualityOption = "LOW";
                    break;
                case Protocol.RCPK_SPEC_WANTSQUALITYMED:
                    qualityOption = "MEDIUM";
                    break;
                case Protocol.RCPK_SPEC_WANTSQUALITYHIGH:
                    qualityOption = "HIGH";
                    break;
                case Protocol.RCPK_SPEC_WANTSQUALITYJPEG:
                    qualityOption = "JPEG";
                    break;
            }
        } catch (Exception ex) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("Color quality set error! Fallback to JPEG", ex);
            }
            // fallback to JPEG for a working connection
            qualityOption = "JPEG";
        }

        StringBuilder optionsPacket = new StringBuilder();

        // first add the basic options
        optionsPacket.append("REMCTRL\n").append(mHostSessionID).append("\n").append("0\n");
        optionsPacket.append(mMessageVersion + "\n");
        optionsPacket.append("OPTION:SMALLINITPACKET\n");
        optionsPacket.append("OPTION:NOBACKBUFFER\n");
        optionsPacket.append("OPTION:SENDCONNTYPE\n");
        optionsPacket.append("OPTION:CONNECTMSGS\n");
        optionsPacket.append("OPTION:QUALITYSCALE\n");
        optionsPacket.append("OPTION:MONITOREX\n");
        optionsPacket.append("OPTION:DEFAULTQUALITY:" + qualityOption + "\n");
        optionsPacket.append("OPTION:WANTMOVES\n");
        optionsPacket.append("OPTION:WANTMOVESBB\n");
        // Some of these options can come back as OPTIONNOTSUPPORTED from the host, and the
        // receiver side then marks the matching feature as unsupported in the connection
        // preferences.
        optionsPacket.append("OPTION:CURSORCACHE:32\n");
        optionsPacket.append("OPTION:QUALITYCTRL\n");
        optionsPacket.append("OPTION:DRAWMODE\n");
        optionsPacket.append("OPTION:LASERPOINTER\n");
        optionsPacket.append("OPTION:MSGBOX\n");
        optionsPacket.append("OPTION:KEYBOARD:IPHONE\n");
        // Each monitor but the first keeps its own resolution under "Resolution_<index>".
        int monitorIndex = RemoteScreenController.getInstance(0).getRemoteScreen().getMonitorIndex();
        String resolutionOption = "" + Controller.getInstance().getPreference(
                monitorIndex > 0 ? "Resolution_" + monitorIndex : "Resolution");
        // A value such as "800x600" is split at the 'x' into "800" and "600", giving
        // OPTION:REQSCREEN:800:600:0; an empty preference sends no screen request.
        if (!"".equals(resolutionOption)) {
            int pos = resolutionOption.indexOf('x');
            String w = resolutionOption.substring(0, pos);
            String h = resolutionOption.substring(pos + 1, resolutionOption.length());
            optionsPacket.append("OPTION:REQSCREEN:").append(w)
                    .append(":").append(h).append(":0\n");
        }
        optionsPacket.append("OPTION:SOUNDTRANSFER2\n");
        optionsPacket.append("OPTION:JPEG\n");
        // The empty line ends the options block for the host.
        optionsPacket.append("\n");

        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("Options sent: " + optionsPacket.toString());
        }
        return optionsPacket.toString();
    }

}
