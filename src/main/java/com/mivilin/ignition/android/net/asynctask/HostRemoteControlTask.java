/*
 * Runs one remote-control session with a host as a background task, using the parameter map given
 * at construction. The constructor parses the host id and starts a serial dispatcher thread.
 * doInBackground opens a TLS socket to the host and hands its streams to the receiver and sender
 * connections. It exchanges the options handshake, starts the sender and receiver threads, sound
 * and clipboard, and asks the UI thread to open the remote-control screen. It then parks on a
 * one-slot queue until onCancelled wakes it, stops both connections, closes the socket and ends
 * the dispatcher. The remaining helpers read the host platform and build number from the same map.
 */
package com.mivilin.ignition.android.net.asynctask;

import android.os.AsyncTask;
import android.os.Build;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.preference.LMIPrefs;
import com.mivilin.ignition.android.rc.net.CircularByteBuffer;
import com.mivilin.ignition.android.rc.net.ReceiverConnection;
import com.mivilin.ignition.android.rc.net.Sender;
import com.mivilin.ignition.android.rc.net.SenderConnection;
import com.mivilin.ignition.android.rc.sound.ISoundTransferClient;
import com.mivilin.ignition.android.rc.sound.SoundTransferClient;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class HostRemoteControlTask extends AsyncTask<String, String, String> {
    private static final FileLogger.Logger logger = FileLogger.getLogger(HostRemoteControlTask.class.getSimpleName());
    private Socket hostSocket = null;
    private Thread senderThread;
    private Thread receiverThread;
    ReceiverConnection receiverConnection;
    SenderConnection senderConnection;
    private Thread dispatcherThread;
    /**
     * Runs submitted runnables one at a time, in submission order, on dispatcherThread; it is set
     * to null on cancel, after which runOnDispatcherThread drops any work it is given.
     */
    private SerialExecutor serialDispatcher;
    private HashMap<String, String> mRCParams;
    /**
     * Set by the wait loop once it has hidden the progress bar, so onCancelled and onPostExecute
     * do not hide it a second time.
     */
    private boolean progress_already_cancelled;
    long taskId = 0;
    long hostId = 0;
    String parentFragmentTag = null;
    
    public HostRemoteControlTask(HashMap<String, String> rcParams, String parentFragmentTag, long taskId) {
        this.mRCParams = rcParams;
        this.parentFragmentTag = parentFragmentTag;
        this.taskId = taskId;
        // The map must carry a numeric "SelectedHost", otherwise Long.parseLong throws and the
        // task is never built.
        hostId = Long.parseLong(rcParams.get("SelectedHost"));
        // The dispatcher thread starts at construction, so work can be queued before the task is
        // executed.
        init();
    }

    public String getHostID() {
        return mRCParams.get("SelectedHost");
    }
    
    public void init() {
        if(FileLogger.FULL_LOG_ENABLED)
            logger.d("init()");
        progress_already_cancelled = false;
        /* Sets up the connection controllers for the task */
        receiverConnection = new ReceiverConnection();
        senderConnection = new SenderConnection();

        serialDispatcher = new SerialExecutor();
        dispatcherThread = new Thread(serialDispatcher);
        dispatcherThread.start();
    }
    
    public long getHostId() {
        return hostId;
    }
    
    /**
     * Creates a connection with the host given in the remote control parameters
     */
    @Override
    protected String doInBackground(String... params) {
        if(mRCParams == null) {
          logger.e("Doesn't have parameters of remote controll !!!");
        } else {
          // Moves the caller's progress bar to 70 before the connection attempt.
          Controller.getInstance().updateLocalProgressBarValue(parentFragmentTag, taskId, 70);
          String mmport = mRCParams.get("MMPORT");
          String mmhost = mRCParams.get("MMHOST");
          String mm_is_ssl = mRCParams.get("RAWSSL");
          
          String mmhttp;
          // The scheme only goes into hostCtrlURL, which is used for log messages; the socket
          // below is always TLS.
          if(mm_is_ssl.equals("1"))
              mmhttp = "https://";
          else
              mmhttp = "http://";

          // Stays -1 when MMPORT is missing or not a number, and the socket then falls back to
          // 443, e.g. "8443" gives 8443, while "abc" or "0" give 443.
          int immport = -1;
          if(mmport != null) {
              try {
                  immport = Integer.valueOf(mmport);
              } catch (NumberFormatException e) {
                  if(FileLogger.FULL_LOG_ENABLED)
                      logger.e("Error in mmport converting to int! e:" + e.toString());
              }
          }
          String sessionID = mRCParams.get("SessionID");
          String msgVersion = mRCParams.get("msgVersion");
          // Falls back to the HTTP.HOST entry when MMHOST is absent.
          if(mmhost == null)
              mmhost = mRCParams.get("HTTP.HOST");
    
          String hostCtrlURL = mmhttp + mmhost;

          if(FileLogger.FULL_LOG_ENABLED)
              logger.d("Host control URL: " + hostCtrlURL + ":" + immport);
          try {
              SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
              hostSocket = factory.createSocket(mmhost, immport > 0 ? immport : 443);
              SSLParameters sslParameters = ((SSLSocket)hostSocket).getSSLParameters();
              // With the HTTPS identification algorithm, the TLS handshake checks the server
              // certificate's host name against mmhost.
              sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
              ((SSLSocket)hostSocket).setSSLParameters(sslParameters);
              // No read timeout while the options exchange is pending; a 20-second timeout is set
              // only after the response has been accepted.
              hostSocket.setSoTimeout(0);
              hostSocket.setKeepAlive(true);
              // Both streams are wired before sendOptions, because processOptionsResponse reads
              // the reply from the receiver's stream on this same thread.
              receiverConnection.setHostInputStream(hostSocket.getInputStream());
              senderConnection.setHostSessionID(sessionID);
              senderConnection.setHostMessageVersion(msgVersion);
              senderConnection.setHostOutputStream(hostSocket.getOutputStream());
              senderConnection.sendOptions();
          } catch (final ConnectException ex) {
              if(FileLogger.FULL_LOG_ENABLED) {
                  logger.e("Host: " + hostCtrlURL + ":" + immport + "\n" + ex.getMessage());
                  ex.printStackTrace();
              }
              Controller.getInstance().handleError(Messages.LMSG_ERROR_CONNECTION_REFUSED);
              cancel(false);
          } catch (final UnknownHostException e) {
              if(FileLogger.FULL_LOG_ENABLED) {
                  logger.e("Host: " + hostCtrlURL + ":" + immport + "\n" + e.getMessage());
                  e.printStackTrace();
              }
              Controller.getInstance().handleError(Messages.LMSG_ERROR_UNKNOWN_HOST);
              cancel(false);
          } catch (final SocketException se) {
              if(FileLogger.FULL_LOG_ENABLED) {
                  logger.e("Host: " + hostCtrlURL + ":" + immport + "\n" + se.getMessage());
                  se.printStackTrace();
              }                
              Controller.getInstance().handleError(Messages.LMSG_ERROR_TIMED_OUT);
              cancel(false);
          } catch (IOException ioe) {
              if(FileLogger.FULL_LOG_ENABLED) {
                  logger.e("Host: " + hostCtrlURL + ":" + immport + "\n" + ioe.getMessage());
                  ioe.printStackTrace();
              }
              // The generic network error is only reported when the task was not already
              // cancelled.
              if(!isCancelled())
                  Controller.getInstance().handleError(Messages.LMSG_ERROR_NETWORK);
              cancel(false);
          }
    
          if(!isCancelled()) {
              // Runs on the background thread before the receiver thread exists, so nothing else
              // is reading the stream yet.
              if(!receiverConnection.processOptionsResponse()) {
                  Controller.getInstance().handleError(Messages.LMSG_ERROR_CONNECTION_REFUSED);
                  cancel(false);
              }
              // Checked again because a refused options response above has just cancelled the
              // task.
              if(!isCancelled()) {
                  try {
                      // configure the socket
                      hostSocket.setSoTimeout(20000);
                  } catch (SocketException e) {
                      if(FileLogger.FULL_LOG_ENABLED)
                          logger.e("startHostConnection()", e);                
                      Controller.getInstance().handleError(Messages.LMSG_ERROR_NETWORK);
                      cancel(false);
                  }
                  
                  // Each connection is reset before its thread starts; the sender starts first,
                  // then the receiver.
                  senderConnection.reset();
                  senderThread = new Thread(senderConnection, "Sender");
                  senderThread.start();
                  
                  receiverConnection.reset();
                  receiverThread = new Thread(receiverConnection, "Receiver");
                  receiverThread.start();
                
                  // The network speed is sent only after both threads run, since it goes out
                  // through the sender.
                  sendAnswerToOptionsResponse();
                   
                  // setup sound transfer client               
                  ISoundTransferClient soundClient = RemoteScreenController.getInstance(0).getSoundClient();
                  // Sound starts only when the client initialises and SoundTransferClient reports
                  // that it can be started.
                  if(soundClient.init()) {
                      if(SoundTransferClient.soundClientStartable()) {
                          soundClient.start();
                      }
                  }
                  if(Controller.getInstance().getClipboardController() != null)
                      Controller.getInstance().getClipboardController().init();
                  Controller.getInstance().messageToUIThread(Constants.TASK_START_RC_ACTIVITY, null);
              } else {
                  if(FileLogger.FULL_LOG_ENABLED)
                      logger.w("Connection to host failed!");
                  cancel(false);
              }
          }
          // Hides the progress bar, records that it did, then blocks on semaphore.take until
          // onCancelled puts a value. An interrupt only logs and loops back to re-check
          // isCancelled.
          while(!isCancelled()) {
              try {
                  Controller.getInstance().hideLocalProgressBar(parentFragmentTag, taskId);
                  progress_already_cancelled = true;
                  semaphore.take();
              } catch(InterruptedException e) {
                  if(FileLogger.FULL_LOG_ENABLED)
                      logger.w("HostRemoteControlTask has just been interrupted. Can be normal!", e);
              }
          }
        }
        return null;
    }
    
    /**
     * One-slot queue used purely as a wake-up signal from onCancelled to the waiting background
     * thread.
     */
    private ArrayBlockingQueue<Boolean> semaphore = new ArrayBlockingQueue<Boolean>(1);
    
    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
             // Unblocks the wait loop, which then sees isCancelled and lets doInBackground return.
             semaphore.put(true);
        } catch (InterruptedException e) {
            if(FileLogger.FULL_LOG_ENABLED)
                logger.e("", e);
        }
        // Connections are stopped before the dispatcher thread is interrupted and dropped.
        stopHostRemCtrlConnection();
        if(dispatcherThread != null)
            dispatcherThread.interrupt();
        dispatcherThread = null;
        serialDispatcher = null;
        if(!progress_already_cancelled)
            Controller.getInstance().hideLocalProgressBar(parentFragmentTag, taskId);
    }
    
    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        // Only a non-empty result is treated as an error message; it is shown and the remote
        // session is closed.
        if(result != null && result.length() > 0) {
            Controller.getInstance().handleError(result);
            RemoteScreenController.getInstance(0).endSessionAndClose();
            if(!progress_already_cancelled)
                Controller.getInstance().hideLocalProgressBar(parentFragmentTag, taskId);
        }
    }
    
    /**
     * Sends the network speed preference to the host after the "Options" response has arrived.
     */
    private void sendAnswerToOptionsResponse() {
        // The "NetworkSpeed" preference must be stored as an Integer for this cast to unbox.
        int networkSpeed = (Integer) Controller.getInstance().getPreference("NetworkSpeed");
        Sender.sendSpecialAction(networkSpeed);        
    }
    
    /**
     * Stops all the communication between the application and the host.
     */
    public synchronized void stopHostRemCtrlConnection() {
        if(FileLogger.LOG_ENABLED) 
            Controller.getPublicLogger().d("stopHostRemCtrlConnection() START");
        // stop the receiver and the sender
        receiverConnection.stop();
        // Order is receiver stop, Sender.disconnect, then sender stop. Each thread join waits at
        // most 1000 ms, so this call can block for about two seconds. The finally block closes the
        // socket even when a join is interrupted.
        Sender.disconnect(); 
        senderConnection.stop();

        try {
            if(senderThread != null)
                senderThread.join(1000);
            if(receiverThread != null)
                receiverThread.join(1000);
        } catch (InterruptedException ie) {
            if(FileLogger.FULL_LOG_ENABLED)
                logger.e("Caught interrupted exception while closing the host connection!");
            ie.printStackTrace();
        } finally {
            closeSocket();
        }
        
        senderThread = null;
        receiverThread = null;  
        
        // The send side is cleared only once the sender reports that it has stopped.
        if(senderConnection.isStopped()) {
            senderConnection.clear();
        }
        
        // Logs out the host id of the task Controller currently holds.
        Controller.getInstance().hostLogoutForLib(Controller.getInstance().getRemoteControllerTask().hostId);
        if(FileLogger.LOG_ENABLED) 
            Controller.getPublicLogger().d("stopHostRemCtrlConnection() END");
    }


    public CircularByteBuffer getSendBuffer() {
        return senderConnection.getSendBuffer();
    }
    
    public boolean isHostConnectionRunning() {
        // Counts as running while either direction has not stopped.
        return !receiverConnection.isStopped() || !senderConnection.isStopped();
    }

    /**
     * Closes the host socket on a separate thread. The receiver and the sender threads are using this socket.
     */
    public void closeSocket() {
        // The field is cleared before closing, so a later call finds null and does not close the
        // socket again. The close runs on its own thread so the caller does not wait on it.
        final Socket socketToClose = hostSocket;
        hostSocket = null;
        if (socketToClose != null) {
            Thread closeSocketThread = new Thread() {
                @Override
                public void run() {
                    try {
                        socketToClose.close();
                    } catch (final Exception e) {
                        if(FileLogger.FULL_LOG_ENABLED)
                            logger.e("Connection error ", e);
                    }
                    if(FileLogger.LOG_ENABLED)
                        Controller.getPublicLogger().i("Host socket is closed.");
                }
            };
    
            closeSocketThread.start();
        }
    }
    
    public void runOnDispatcherThread(Runnable runnable)
    {
        // Null after onCancelled, so runnables submitted after cancellation are silently dropped.
        if (serialDispatcher != null)
        {
            serialDispatcher.execute(runnable);
        }
    }

    /** Returns whether it is a Host runs on an Apple Macintosh Operating System */
    public boolean isHostMac () {
        boolean retValue = false;
        if(mRCParams != null) {
            String hostOS = mRCParams.get("HostOS");
            if(FileLogger.FULL_LOG_ENABLED)
                logger.d("isHostMac called: " + hostOS);
            // The build number is only consulted when HostOS is absent; then the listed build
            // numbers count as Mac.
            int hostBuildNumber = Long.valueOf(getBuildNumber()).intValue();
            if(hostOS != null) {
                // Case-insensitive match, so "MacOSX" also counts.
                retValue = "macosx".equals(hostOS.toLowerCase());
            } else {
                switch(hostBuildNumber) {
                case 608:
                case 609:
                case 610:
                case 611:
                case 612:
                case 622:
                case 649:
                case 675:
                case 681:
                case 684:
                case 685:
                case 697:
                    retValue = true;
                    break;
                default:
                    break;
                }
            }
        }
        return retValue;
    }
    
    /* Decides from the host's platform and build number whether Unicode input is supported. */
    public boolean isUnicodeSupported() {
        boolean supported = true;
        long hostBuildNumber = getBuildNumber();
        // Non-Mac hosts need build 912 or above, so 900 gives false and 912 gives true. Mac needs
        // 1900 or above plus the keyboard connection option, so 1950 with the option off gives
        // false.
        if (!isHostMac()) {
            if (hostBuildNumber < 912) {
                supported = false;
            }
        } else {
            /* On Mac, Unicode needs build 1900 or above and connection option 6 enabled. */
            if (hostBuildNumber < 1900 || !LMIPrefs.getInstance().getConnOption(Constants.C_OPT_KEYBOARDIPHONE)) {
                supported = false;
            }
        }
        return supported;
    }
    
    private long getBuildNumber() {
        long buildNumber = 0;
        if(mRCParams != null) {
            // The build number is parsed from "msgVersion", which must be a decimal integer string
            // or Integer.valueOf throws.
            buildNumber = Integer.valueOf(mRCParams.get("msgVersion"));
        } else {
            if(FileLogger.FULL_LOG_ENABLED)
                logger.e("determining host build version did not succeed");
        }
        return buildNumber;
    }

    private class SerialExecutor implements Executor, Runnable {
        /**
         * Unbounded queue, so put never waits for capacity.
         */
        private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
    
        /**
         * If the caller is interrupted during put, the runnable is not queued and no error is
         * reported.
         */
        public synchronized void execute (Runnable r) {
            try {
                tasks.put(r);
            } catch (InterruptedException ie) {
            }
        }
    
        /**
         * The loop ends on interrupt, which is how onCancelled stops it. An exception thrown by a
         * runnable is passed to GuardianInterface and also ends the loop, so later runnables are
         * not run.
         */
        public void run () {
            try {
                while (true) {
                    Runnable r = tasks.take();
                    r.run();
                }
            } catch (InterruptedException ie) {
                // good bye
            } catch (Exception e) {
                GuardianInterface.handleException(e);
            }
        }
    };
    
    /**
     * From Honeycomb on, the task runs on the shared thread pool so it is not serialised behind
     * other AsyncTasks. Before that, execute() is called without params, which doInBackground does
     * not read.
     */
    public void executeProperly(String... params) {
         if(Controller.getInstance().getAndroidVersion() >= Build.VERSION_CODES.HONEYCOMB)
             executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
         else 
             execute();
    }

}
