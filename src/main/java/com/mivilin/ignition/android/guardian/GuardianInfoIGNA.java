package com.mivilin.ignition.android.guardian;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.preference.Preferences;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GuardianInfoIGNA extends GuardianInfo {
    /**
     * Replaces the "Java.exe" default inherited from GuardianInfo.
     */
    private static final String EXTERNAL_MODULE_NAME = "mivilin.exe";

    public GuardianInfoIGNA() {
        InputStream fin = null;
        String launcherTrace = null;
        final String appId = Controller.getInstance().getPackageName();

        // Try getting the Dalvik stack traces from /data/anr/traces.txt
        // and include the section of this application in the report.
        if (null != appId) {
            try {
                fin = new FileInputStream("/data/anr/traces.txt");

                // Do not rely on available() too much.
                int available = fin.available();
                // The buffer is sized from available() when the file is opened, so bytes appended
                // after that are not read.
                byte[] trace = new byte[available];
                
                // Please note that InputStream is not guaranteed to return all
                // bytes at the first read.
                // We should be good though, in this particular case we're reading from
                // a plain file (using FileInputStream), which reads everything, but
                // if something gets wrong, it's easy to catch such an error this way:
                int totalbytes = 0;
                do {
                    int bytes = fin.read(trace, totalbytes, available - totalbytes);
                    totalbytes += bytes;
                } while (totalbytes < available);
                // Decoded with the platform default charset.
                launcherTrace = new String(trace);
                fin.close();
            } catch (Exception e) {
                // Any failure while reading leaves launcherTrace null, so no appendix is set and
                // the report is still built.
                if (null != fin) {
                    try {
                        fin.close();
                    } catch (IOException e1) {
                        // Do nothing.
                    }
                }
            }

            if (null != launcherTrace) {
                int index = launcherTrace.indexOf(appId);
                if (-1 != index) {
                    // The section ends at the next "-----" after the package name, or at the end
                    // of the file.
                    int end = launcherTrace.indexOf("-----", index);
                    if (-1 == end) {
                        end = launcherTrace.length();
                    }

                    // Steps back to the nearest "----- pid" header so the section keeps its pid
                    // line; without one it starts at the package name.
                    int start = launcherTrace.lastIndexOf("----- pid", index);
                    if (-1 == start) {
                        start = index;
                    }

                    setDumpAppendix(launcherTrace.substring(start, end));
                }
            }
        }

        setProductName("IgnitionAndroid");
        setProductVer(Controller.getInstance().getVersionName());
        setOsName("Android");
        setOsLmi("");
        setExternalModule(EXTERNAL_MODULE_NAME);

        String osVer = android.os.Build.VERSION.RELEASE;
        if (osVer.contains("-")) {
            osVer = osVer.substring(0, osVer.indexOf("-"));
        }
        osVer = osVer + "." + android.os.Build.VERSION.INCREMENTAL;
        setOsVer(osVer);
        setOsSpec(android.os.Build.MODEL);
        setAppId(appId);

        Preferences prefs = Preferences.getInstance(null);
        // The host id is added only when preferences exist and hold SelectedHost; otherwise the
        // <user> tag is left out.
        if (null != prefs) {
            String hostId = (String)prefs.getPreference("SelectedHost");
            if (null != hostId) {
                setNumHostId(hostId);
            }
        }
    }

}
