/*
 * Holds the app's shared constant values as static fields: the bug report address, the web pages
 * the app links to, one shared DeviceModel, and values read by the licence and key checks. Every
 * member is read statically and the class is never instantiated. externalStorageRoot is the only
 * mutable field, and it stays null until it is assigned.
 */
package com.quametia.trickstermod;

import android.net.Uri;

import java.util.Collection;
import java.util.Collections;

/**
 * App-wide constants. The web links have no known address and point at placeholders. The licence
 * members are left empty: the licence and key checks that read them refuse.
 */
public final class AppConstants {
    /**
     * TrApp.onCreate hands this address to BugReporter as the recipient of bug reports.
     */
    public static final String bugReportEmail = "bug.reports@app.example";

    public static final Uri siteUri = Uri.parse("https://example.com/trickstermod");
    public static final Uri changelogUri = Uri.parse("https://example.com/trickstermod/changelog");
    public static final Uri communityUri = Uri.parse("https://example.com/trickstermod/community");
    /**
     * Also passed to BugReporter in TrApp.onCreate, for the FAQ button of its dialog.
     */
    public static final Uri faqUri = Uri.parse("https://example.com/trickstermod/faq");
    public static final Uri translateUri = Uri.parse("https://example.com/trickstermod/translate");
    public static final Uri premiumUri = Uri.parse("https://example.com/trickstermod/premium");
    public static final Uri shellWikiUri = Uri.parse("https://example.com/trickstermod/wiki/shell");
    public static final Uri busyboxUri = Uri.parse("https://example.com/trickstermod/busybox");
    public static final Uri busyboxWikiUri = Uri.parse("https://example.com/trickstermod/wiki/busybox");
    public static final Uri kernelBackupUri = Uri.parse("https://example.com/trickstermod/wiki/kernel-backup");
    public static final Uri paypalUri = Uri.parse("https://example.com/trickstermod/paypal");

    /**
     * The external storage root, parent of the backup folders. Set by ServiceInitializer.
     */
    public static String externalStorageRoot;

    /**
     * The one DeviceModel the app shares; FeatureTierHolder and TrApp reach the device through
     * this field.
     */
    public static final DeviceModel deviceModel = new DeviceModel();

    public static final String licenseCheckUrl = "";
    public static final String permissionErrorMessage = "";
    public static final String tokenMethodName = "";
    public static final String verifierClassName = "";
    public static final String verifierMethodName = "";
    public static final String verifierArgument = "";
    public static final String valueMethodName = "";
    public static final int warningMessageResId = 0;
    public static final String encodedStringO = "";
    public static final String encodedStringX = "";
    public static final String checkArgument = "";
    /**
     * Collections.emptyList is immutable, so any attempt to add a name throws
     * UnsupportedOperationException.
     */
    public static final Collection<String> screenViewNames = Collections.emptyList();

    /**
     * Private so the holder of statics cannot be instantiated.
     */
    private AppConstants() {
    }
}
