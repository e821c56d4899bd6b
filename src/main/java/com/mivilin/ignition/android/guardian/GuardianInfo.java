package com.mivilin.ignition.android.guardian;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Class holding the information that is included in the crash report.
 */
public class GuardianInfo {
    private String productName;
    private String productVer;
    private String buildDate;
    private String buildTime;
    private String buildMode;
    private String numHostId;
    private String osName;
    private String osVer;
    private String osSpec;
    private String osLmi;
    private String dumpAppendix;
    /**
     * Default module name, used until setExternalModule replaces it; GuardianInfoIGNA sets its own
     * name in its constructor.
     */
    private String externalModule = "Java.exe";
    private String dumpName;
    private String dumpSize;
    private String appId;

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductVer(String productVer) {
        this.productVer = productVer;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    public void setBuildMode(String buildMode) {
        this.buildMode = buildMode;
    }

    public void setNumHostId(String numHostId) {
        this.numHostId = numHostId;
    }

    /**
     * Stores the id as decimal text, so 1234 becomes "1234", the same form the String overload
     * takes.
     */
    public void setNumHostId(int numHostId) {
        this.numHostId = Integer.toString(numHostId);
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public void setOsSpec(String osSpec) {
        this.osSpec = osSpec;
    }

    public void setOsLmi(String osLmi) {
        this.osLmi = osLmi;
    }

    public void setDumpAppendix(String dumpAppendix) {
        this.dumpAppendix = dumpAppendix;
    }

    /**
     * The size is kept as decimal text because every tag value is written as a string.
     */
    void setDumpSize(int dumpSize) {
        this.dumpSize = Integer.toString(dumpSize);
    }

    void setDumpName(String dumpName) {
        this.dumpName = dumpName;
    }

    // Writes the <user> tag to the XML and fills in its contents.
    void tagUser(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {

        // The whole <user> element is left out when no host id was set; the other tag writers
        // always emit their element.
        if (numHostId != null) {
            serializer.startTag(null, "user");
            emitString(serializer, "numhostid", numHostId);
            serializer.endTag(null, "user");
        }
    }

    // Writes the <product> tag to the XML and fills in its contents.
    void tagProduct(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        // Child elements appear in the order of these calls; appid holds whatever setAppId last
        // stored.
        serializer.startTag(null, "product");
        emitString(serializer, "prodname", productName);
        emitString(serializer, "prodver", productVer);
        emitString(serializer, "builddate", buildDate);
        emitString(serializer, "buildtime", buildTime);
        emitString(serializer, "buildmode", buildMode);
        emitString(serializer, "appid", appId);
        serializer.endTag(null, "product");
    }

    // Writes the <os> tag to the XML and fills in its contents.
    void tagOs(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag(null, "os");
        emitString(serializer, "osname", osName);
        emitString(serializer, "osver", osVer);
        emitString(serializer, "osspec", osSpec);
        emitString(serializer, "oslmi", osLmi);
        serializer.endTag(null, "os");
    }

    // No <language> tag is written.
    void tagLanguage(XmlSerializer serializer) {
    }

    // Writes the <dump> tag to the XML and fills in its contents.
    void tagDump(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag(null, "dump");
        emitString(serializer, "dmpname", dumpName);
        emitString(serializer, "dmpsize", dumpSize);
        // Always written, with empty text, so the <dump> element has the same three children every
        // time.
        emitString(serializer, "minidumperrorcode", "");
        serializer.endTag(null, "dump");
    }

    // Writes a string to the next XML tag (which is assumed to be open at this moment)
    private static void emitString(XmlSerializer serializer, String tag, String text) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // All tag writers go through Guardian.emitString, so every field is encoded the same way.
        Guardian.emitString(serializer, tag, text);
    }

    // the application's stack trace appended to the report
    String getDumpAppendix() {
        return dumpAppendix;
    }

    public void setExternalModule(String externalModule) {
        this.externalModule = externalModule;
    }

    String getExternalModule() {
        return externalModule;
    }

    protected void setAppId(String appId) {
        this.appId = appId;
    }

    private String getAppId() {
        return appId;
    }

}
