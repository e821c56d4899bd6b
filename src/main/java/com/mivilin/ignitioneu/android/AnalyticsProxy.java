/*
 * Receives the install referrer broadcast, URL-decodes its "referrer" extra as UTF-8 and writes
 * the result back into the same Intent. It then passes that Intent to one receiver picked by the
 * running package name: the two listed package names go to InstallReceiver, and any other package
 * goes to AnalyticsReceiver.
 */
package com.mivilin.ignitioneu.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.ads.InstallReceiver;
import com.google.android.apps.analytics.AnalyticsReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AnalyticsProxy extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        // Decode the referrer string and put it back into the Intent
        String referrer = receivedIntent.getStringExtra("referrer");
        // If the referrer is missing or decoding throws, the literal "exception" is what gets
        // written back as the referrer.
        String decoded = "exception";
        try {
            if (referrer != null) {
                // Percent escapes and plus signs are decoded, so "a%3Db+c" becomes "a=b c".
                decoded = URLDecoder.decode(referrer, "utf-8");
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            // A malformed escape such as a trailing "%" lands here and leaves decoded as
            // "exception".
            e.printStackTrace();
        }
        // Overwrites the original extra, so the receiver chosen below sees only the decoded or
        // fallback value.
        receivedIntent.putExtra("referrer", decoded);

        String packageName = context.getPackageName();

        if(packageName.equals("com.mivilin.ignitionpro.android")) {
            InstallReceiver r = new InstallReceiver();
            r.onReceive(context, receivedIntent);
        }
        else if(packageName.equals("com.mivilin.ignitioneu.android")) {
            InstallReceiver r = new InstallReceiver();
            r.onReceive(context, receivedIntent);
        }
        else {
            AnalyticsReceiver r = new AnalyticsReceiver();
            r.onReceive(context, receivedIntent);
        }
    }
}
