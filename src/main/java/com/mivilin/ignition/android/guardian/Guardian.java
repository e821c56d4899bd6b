/*
 * Builds crash reports for an exception and uploads them over HTTP. getResult collects the crashed
 * thread, and sometimes all other live threads, renders them as a plain text dump and as an XML
 * report, and returns both in a Result. handleException posts the report to the metadata URL and,
 * when the reply accepts it, posts report and dump to the dump URL with the session cookie from
 * the first reply. getResult stores the external module name in a static field that tagThread
 * reads later, so concurrent calls share that field. Errors while generating or uploading are
 * caught and only printed under debug logging.
 */
package com.mivilin.ignition.android.guardian;

import com.mivilin.ignition.android.util.FileLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Guardian
{
    /**
     * Gates every console print and stack trace print in this class except the cookie print in
     * sendReport.
     */
    static final boolean              DEBUG             = FileLogger.FULL_LOG_ENABLED;

    /**
     * URL where the Metadata file should be sent to
     */
    private static final String       guardianGate      = "https://crashlog.example/ws/host/crashMetadata.aspx";

    /**
     * URL where Dump file should be sent to
     */
    private static final String       guardianDump      = "https://crashlog.example/ws/host/crashDumpfile.aspx";

    /**
     * String which is the name of the dump file to transfer
     */
    private static final String       DUMPFILENAME      = "dump.txt";

    /**
     * Name of the dll where the native code belongs to
     */
    private static String             externalModule;

    /**
     * The Result class, which holds the generated report and dump
     */
    public static class Result implements Serializable
    {
        private static final long serialVersionUID = -5920918462825263650L;
        
        public String report;
        public String dump;
    
        Result(String r, String d)
        {
            report = r;
            dump = d;
        }
        
        /**
         * A null argument leaves the dump as it is; otherwise the text is appended after the
         * existing dump.
         */
        public void addToDump(String more)
        {
            if (more != null)
            {
                dump = dump + more;
            }
        }

    }

    /**
     * Initiates a new exception report generation and sending process
     * 
     */
    public static void handleException(GuardianInfo gInfo, Exception e)
    {
        // getResult returns null when generation fails, and then nothing is sent.
        Result result = getResult(gInfo, e);
        if (result != null)
        {
            Guardian.handleException(result);
        }
    }

    /**
     * Sends an already generated report and dump
     */
    public static void handleException(Result result)
    {
        try
        {
            // The first step always targets the metadata URL and carries no session header.
            GuardianNextStep nextStep = new GuardianNextStep(guardianGate, false, null);

            // This post carries only the report; sendReport returns a next step only when the
            // server accepted it, and null ends the loop.
            while ((nextStep = sendReport(nextStep, result.report, null)) != null)
            {
                // For a step that is not a redirection, the report and dump go to that step's
                // host, the reply to that post is not used, and the loop stops; a redirection step
                // repeats the report-only post against the new host.
                if (!nextStep.isRedirection())
                {
                    sendReport(nextStep, result.report, result.dump);
                }

                if (nextStep.isRedirection())
                {
                    continue;
                }
                else
                {
                    break;
                }
            }

        }
        catch (Exception except)
        {
            // Network errors, XML errors and a non-numeric UPLOAD value all end here, so a failed
            // upload is silent unless debug logging is on.
            if (DEBUG)
            {
                except.printStackTrace();
            }
        }
    }

    public static Result getResult(GuardianInfo gInfo, Exception e)
    {
        try
        {
            // This must happen before generateReport, because tagThread reads the static field
            // rather than gInfo.
            Guardian.externalModule = gInfo.getExternalModule();

            ArrayList<ThreadExceptionPair> dumpList = prepareDump(e);

            String dump = generateDump(dumpList, gInfo.getDumpAppendix());
            // The size is the String length in chars after the CRLF conversion; it is stored
            // before generateReport, which calls gInfo.tagDump.
            gInfo.setDumpSize(dump.length());
            gInfo.setDumpName(DUMPFILENAME);

            // Report and dump come from the same dumpList, so both list the same threads in the
            // same order.
            String report = generateReport(gInfo, dumpList);

            return new Result(report, dump);
        }
        catch (Exception except)
        {
            if (DEBUG)
            {
                except.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Collects the crashed thread and, unless the crash involved native code, all other live threads
     */
    private static ArrayList<ThreadExceptionPair> prepareDump(final Exception e)
    {
        ArrayList<ThreadExceptionPair> list = new ArrayList<ThreadExceptionPair>();
        // Threads are compared by id so that the crashed thread is not listed a second time.
        final long currentThreadId = Thread.currentThread().getId();

        // The crashed thread is always first and carries the exception; other threads are paired
        // with null, which makes dumpThread and tagThread read their live stacks.
        list.add(new ThreadExceptionPair(Thread.currentThread(), e));
        // When any frame of the exception is native, only the crashed thread is reported.
        if (!containsNative(e.getStackTrace()))
        {
            // These are the threads alive now; their stacks are read again later in dumpThread and
            // tagThread, so they may have moved on by then.
            Set<Thread> threads = Thread.getAllStackTraces().keySet();
            for (Thread thread : threads)
            {
                if (thread != null && currentThreadId != thread.getId())
                {
                    list.add(new ThreadExceptionPair(thread, null));
                }
            }
        }

        return list;
    }

    /*
     * check whether exception stack trace original contained native calls
     */
    private static boolean containsNative(final StackTraceElement[] stackTrace)
    {

        // Stops at the first native frame; an empty trace gives false.
        boolean result = false;
        for (StackTraceElement elem : stackTrace)
        {
            if (elem.isNativeMethod())
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Builds the plain text dump of the given threads, followed by the optional appendix
     */
    private static String generateDump(final ArrayList<ThreadExceptionPair> threadList, final String dump)
    {
        StringBuilder dumpbuffer = new StringBuilder();

        for (ThreadExceptionPair pair : threadList)
        {
            dumpThread(dumpbuffer, pair.getThread(), pair.getException());
        }

        // The appendix follows a blank line; null means no appendix.
        if (dump != null)
        {
            dumpbuffer.append("\n\n").append(dump);
        }

        // Every line break becomes CRLF, and the second replace undoes the doubling of breaks that
        // were already CRLF: "a\r\nb" becomes "a\r\r\nb" and then "a\r\nb", while "a\nb" becomes
        // "a\r\nb".
        return dumpbuffer.toString()
                .replace("\n", "\r\n")
                .replace("\r\r", "\r");
    }
    
    /**
     * Uploads the report to the Crashlog service
     */
    @SuppressWarnings("deprecation")
    private static GuardianNextStep sendReport(GuardianNextStep step, String report, String dump)
            throws ClientProtocolException, IOException
    {
        // A new client is made per call, and the finally block shuts down its connection manager
        // whether the call returns or throws.
        HttpClient httpClient = new DefaultHttpClient();
        try
        {
        HttpPost post = new HttpPost(step.getHost());

        if (DEBUG)
        {
            System.out.println(report);
        }

        MultipartEntity postEntity = new MultipartEntity();
        // The report always goes as the MetadataFile part; the DumpFile part is added only when a
        // dump is given, as on the follow-up post.
        postEntity.addPart("MetadataFile", report, "crash.xml");
        if (dump != null)
        {
            postEntity.addPart("DumpFile", dump, "dump.txt");
        }
        if (DEBUG)
        {
        }

        if (DEBUG)
        {
            System.out.println("type: " + postEntity.getContentType());
        }
        post.addHeader(new BasicHeader("Keep-alive", "300"));
        post.addHeader(new BasicHeader("Connection", "keep-alive"));

        // The cookie taken from the previous reply carries the server session into this post.
        if (step.getSessionHeader() != null)
        {
            post.addHeader(step.getSessionHeader());
            System.out.println("cookie: " + step.getSessionHeader().getName());
        }

        post.setEntity(postEntity);
        HttpResponse response = httpClient.execute(post);

        Header sessionHeader = null;
        // Only the first header whose name contains Set-Cookie is kept, and its whole value
        // becomes the Cookie header of the next step.
        for (Header h : response.getAllHeaders())
        {
            if (h.getName().contains("Set-Cookie"))
            {
                if (DEBUG)
                {
                    System.out.println("Got session header: " + h.getName() + " " + h.getValue());
                }
                sessionHeader = new BasicHeader("Cookie", h.getValue());
                break;
            }
        }

        int status = response.getStatusLine().getStatusCode();
        String statusLine = response.getStatusLine().getReasonPhrase();

        if (DEBUG)
        {
            System.out.println(status + " " + statusLine);
        }

        HttpEntity entity = response.getEntity();
        // The reply is read until the stream ends; Content-Length, when known, only sizes the
        // buffer.
        int size = (int) entity.getContentLength();
        int bytesread;
        byte replyArray[] = new byte[1024];
        ByteArrayOutputStream replyBuffer = new ByteArrayOutputStream(Math.max(size, 0));
        InputStream content = entity.getContent();
        String reply;

        while ((bytesread = content.read(replyArray)) != -1)
        {
            replyBuffer.write(replyArray, 0, bytesread);
        }
        content.close();
        // Decoded with the platform default charset.
        reply = new String(replyBuffer.toByteArray());
        
        if (DEBUG)
        {
            System.out.println(reply);
        }

        String[] lines = reply.split("\n");
        GuardianNextStep nextStep = null;

        // Only a reply whose first line is exactly OK is examined further; any other reply yields
        // null.
        if (lines[0].equals("OK"))
        {
            boolean ok = false;
            int uploadvalue = 0;
            String upload;

            // Every line is scanned, the first included; a later UPLOAD line overrides an earlier
            // one, and any FINGERPRINT line that is not all zeros sets ok.
            for (String line : lines)
            {
                if (line.startsWith("UPLOAD:"))
                {
                    upload = line.substring("UPLOAD:".length());
                    if (DEBUG)
                    {
                        System.out.println("upload: " + upload);
                    }
                    // A non-numeric value throws NumberFormatException, which reaches the catch in
                    // handleException.
                    uploadvalue = Integer.parseInt(upload);
                }
                if (line.startsWith("FINGERPRINT:"))
                {
                    String fingerprint = line.substring("FINGERPRINT:".length());
                    // "0*" also matches an empty value, so "FINGERPRINT:" alone counts as zeros;
                    // "FINGERPRINT:000" keeps ok false, while "FINGERPRINT:0a1" sets it.
                    if (!fingerprint.matches("0*"))
                    {
                        ok = true;
                    }
                }
            }

            // For example, "OK\nUPLOAD:1\nFINGERPRINT:12" gives ok true, while UPLOAD:0 or no
            // UPLOAD line at all makes it false and returns null.
            if (uploadvalue == 0)
            {
                ok = false;
            }

            if (ok)
            {
                if (DEBUG)
                {
                    System.out.println("ok"); 
                }

                // A follow-up step is created only when the current step is a request; it targets
                // the dump URL and carries the session cookie.
                if (ok && step.isRequest())
                {
                    nextStep = new GuardianNextStep(guardianDump, false, sessionHeader);
                }
            }
        }

        return nextStep;
        }
        finally
        {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Generates a crash report
     * 
     * @param gInfo - Information about the user, product, OS, language and dump
     * @param dumpList - The threads to include in the report
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @throws XmlPullParserException
     * @throws IOException
     */
    @SuppressWarnings("deprecation")
    private static String generateReport(GuardianInfo gInfo, ArrayList<ThreadExceptionPair> dumpList)
            throws IllegalArgumentException, IllegalStateException, IOException, XmlPullParserException
    {
        final String xmlns = null;
        // The factory is limited to the kXML parser and serializer classes named here.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance("org.kxml2.io.KXmlParser,org.kxml2.io.KXmlSerializer",
                null);
        XmlSerializer serializer = factory.newSerializer();

        StringWriter sw = new StringWriter();
        serializer.setOutput(sw);
        // The encoding is only declared in the XML header; the text itself goes into a
        // StringWriter.
        serializer.startDocument("ISO-8859-1", null);
        serializer.startTag(xmlns, "crashlog");

        // tag resolution options
        tagWhen(serializer);
        // The call order sets the order of elements inside crashlog: when, user, product, OS,
        // language, dump, then the threads.
        gInfo.tagUser(serializer);
        gInfo.tagProduct(serializer);
        gInfo.tagOs(serializer);
        gInfo.tagLanguage(serializer);
        gInfo.tagDump(serializer);

        // One thread element per dumpList entry, with the crashed thread first.
        for (ThreadExceptionPair pair : dumpList)
        {
            tagThread(serializer, pair.getThread(), pair.getException());
        }

        serializer.endTag(xmlns, "crashlog");
        serializer.endDocument();

        return sw.toString();
    }

    /**
     * Creates the thread dump for an active or dead thread
     * 
     * @param serializer - XML object to append values
     * @param thread - Thread to dump, active or dead
     * @param e - Exception in case of a dead thread, can also be null when the interest is for a live thread
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @throws IOException
     */
    private static void tagThread(XmlSerializer serializer, Thread thread, Exception e)
            throws IllegalArgumentException, IllegalStateException, IOException
    {
        final String xmlns = null;
        serializer.startTag(xmlns, "thread");

        // The exception and exceptioncode elements appear only for the crashed thread.
        if (e != null)
        {
            emitString(serializer, "exception", e.toString()); 
            // The code is the hex hash of the exception's text; a hash of 255, for example, gives
            // "0xff", so equal type and message give equal codes.
            emitString(serializer, "exceptioncode", "0x" + Integer.toHexString(e.toString().hashCode())); 
        }

        emitString(serializer, "threadid", Long.toString(thread.getId())); 
        emitString(serializer, "threadname", thread.getName()); 

        StackTraceElement[] stackTrace;
        if (e == null)
        {
            // A live thread's stack is read now, at report time.
            stackTrace = thread.getStackTrace();
        }
        else
        {
            stackTrace = e.getStackTrace();
        }

        serializer.startTag(xmlns, "stack");
        for (StackTraceElement element : stackTrace)
        {
            serializer.startTag(xmlns, "stackitem");
            emitString(serializer, "fnname", getMethodName(element)); 
            // Frames of com.mivilin. classes are attributed to "mivilin.exe"; all others to
            // externalModule, set in getResult.
            if (element.getClassName().startsWith("com.mivilin."))
            {
                emitString(serializer, "dllname", "mivilin.exe");
            }
            else
            {
                emitString(serializer, "dllname", externalModule); 
            }
            String reladdr = getAddr(element); 
            // A frame without a file name gets an empty address and so no reladdr element.
            if (reladdr != null && reladdr.length() > 0)
            {
                emitString(serializer, "reladdr", reladdr); 
            }
            serializer.endTag(xmlns, "stackitem");
        }
        serializer.endTag(xmlns, "stack");

        serializer.endTag(xmlns, "thread");
    }

    /**
     * Appends the plain text dump of one thread to the buffer
     */
    private static void dumpThread(StringBuilder buffer, final Thread thread, final Exception exception)
    {
        buffer.append("Thread id: " + Long.toString(thread.getId()) + " thread name: " + thread.getName() + "\n");

        if (exception != null)
        {
            buffer.append("Exception: " + exception.toString() + "\n");
        }

        StackTraceElement[] stackTrace;
        if (exception == null)
        {
            stackTrace = thread.getStackTrace();
        }
        else
        {
            stackTrace = exception.getStackTrace();
        }

        // A thread with an empty stack gets only its header line.
        if (stackTrace.length > 0)
        {
            buffer.append("\nStack trace: \n");
            for (StackTraceElement element : stackTrace)
            {
                // Each frame line reads "class.method file:line", for example "pkg.Foo.run
                // Foo.java:42"; the location part may be empty.
                buffer.append(getMethodName(element) + " " + getAddr(element) + "\n");
            }
        }

        buffer.append("\n\n");
    }

    private static String getMethodName(final StackTraceElement element)
    {
        // A null element yields "" so that the frame still gets an entry.
        return (element == null) ? "" : element.getClassName() + "." + element.getMethodName();
    }

    private static String getAddr(final StackTraceElement element)
    {
        String addr;
        if (element != null && element.getFileName() != null)
        {
            int linenumber = element.getLineNumber();
            addr = element.getFileName();
            // Line numbers of zero or less, which Java uses for unknown or native frames, are left
            // out, which gives just the file name.
            if (linenumber > 0)
            {
                addr += ":" + Integer.toString(linenumber);
            }
        }
        else
        {
            addr = ""; 
        }
        return addr;
    }

    /**
     * Outputs the XML representation of the current date and time to the serializer
     * 
     * @param serializer
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @throws IOException
     */
    private static void tagWhen(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException
    {
        final String xmlns = null;
        // One Date feeds both fields, so date and time stay consistent.
        Date now = new Date();
        serializer.startTag(xmlns, "when"); 
        // Formatted in the device's default time zone.
        emitString(serializer, "date", new SimpleDateFormat("yyyy-MM-dd").format(now)); 
        emitString(serializer, "time", new SimpleDateFormat("HH:mm:ss").format(now)); 
        serializer.endTag(xmlns, "when"); 
    }

    /**
     * Outputs a string to the XML representation (if the parameters are appropriate)
     * 
     * @param serializer
     * @param tag
     * @param value
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @throws IOException
     */
    static void emitString(XmlSerializer serializer, String tag, String value) throws IllegalArgumentException,
            IllegalStateException, IOException
    {
        final String xmlns = null;
        // A null tag or value writes nothing, so a missing thread name or external module produces
        // no element.
        if (tag != null && value != null)
        {
            serializer.startTag(xmlns, tag);
            serializer.text(value);
            serializer.endTag(xmlns, tag);
        }
    }
}
