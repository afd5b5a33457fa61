/*
 * Debug-only logging helpers that tag each Android debug message with the class and method that
 * called them, read from a stack trace built on the spot. One static flag gates the public logging
 * methods; the static initializer and isDebug(boolean) may switch it on through autoDebug, and
 * messages reach Log.d through Logd, which adds the Locating prefix.
 */
package com.belnezo.indoor.library;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

@SuppressLint("NewApi")
public class MapLog {
    static boolean misDebug = false;

    // On the listed test devices, debug output is switched on when the marker file exists
    static void autoDebug() {
        try {
            // misDebug short-circuits the serial checks, so a flag already set stays set.
            boolean autoDebug = misDebug ||
                    Build.SERIAL.equals("6R2MXN143Y006581") ||
                    Build.SERIAL.equals("ce9f103b") ||
                    Build.SERIAL.equals("4df1b2a27ccd9feb") ||
                    Build.SERIAL.equals("a7c04793") ||
                    Build.SERIAL.equals("76P4C15725003774") ||
                    Build.SERIAL.equals("8f652f70");
            if (autoDebug) {
                File misDebugFile = new File(Environment.getExternalStorageDirectory(), "daxi/Temp/misDebug");
                boolean misDebugFlag = misDebugFile.exists();
                // This can only turn the flag on; any Throwable from the checks or storage access
                // leaves it unchanged.
                misDebug = misDebug || misDebugFlag;
            }
        } catch (Throwable ignored) {
        }
    }

    static {
        autoDebug();
    }

    /**
     * The flag can still come back true after passing false, because autoDebug may re-enable it.
     */
    static public boolean isDebug(boolean newIsDebug) {
        misDebug = newIsDebug;
        autoDebug();
        return misDebug;
    }

    static public boolean isDebug() {
        return misDebug;
    }

    static void Logd(String tag, String msg) {
        if (tag.indexOf("Locating") < 0)
            tag = "Locating:" + tag;
        Log.d(tag, msg);
    }

    static public void logd(String log, int aboveStackTraceLevel) {
        if (!isDebug()) return;
        Error e = new Error();
        // Frame 0 is this method and frame 1 its direct caller, so the level counts outward from
        // here.
        String logCallerSrc = e.getStackTrace()[aboveStackTraceLevel].toString();
        String qualifiedName = logCallerSrc.substring(0, logCallerSrc.lastIndexOf("("));
        String shortlogCallerSrc, callerName;
        int cut = qualifiedName.lastIndexOf("$");
        // Example: "com.a.b.Foo.bar(Foo.java:10)" gives tag ".Foo.bar" and source
        // ".Foo.bar(Foo.java:10)"; for an inner frame "com.a.Foo$1.run(...)" the tag becomes
        // "$1.run".
        if (cut < 0) {
            cut = qualifiedName.lastIndexOf(".");//"."一定存在
            callerName = qualifiedName.substring(cut);
            qualifiedName = qualifiedName.substring(0, cut);//去方法名
            cut = qualifiedName.lastIndexOf(".");
            shortlogCallerSrc = logCallerSrc.replace(qualifiedName.substring(0, cut), "");
            callerName = qualifiedName.substring(cut) + callerName;
        } else {
            callerName = qualifiedName.substring(cut);
            shortlogCallerSrc = logCallerSrc.substring(cut);
        }
        Logd(callerName, log + "\t(" + shortlogCallerSrc + ")");
    }

    static public void logd(String log) {
        // Level 2 skips this overload and logd(String, int) to reach whoever called logd(String).
        logd(log, 2);
    }

    static public void logd(byte[] abs) {
        if (!isDebug()) return;
        if (abs == null || abs.length == 0) {
            logd("buf=" + abs, 2);
            return;
        }
        StringBuilder buffer = new StringBuilder();
        // Only the first 1024 bytes are dumped, e.g. {0x0A, 0xFF} logs "[2]:0A FF".
        for (int i = 0; i < abs.length && i < 1024; i++)
            buffer.append(String.format("%02X ", abs[i] & 0xFF));
        // Drops the trailing space left by the last "%02X " entry.
        buffer.setLength(buffer.length() - 1);
        logd("[" + abs.length + "]:" + buffer, 2);
    }

    static public void logdcaller(String log) {
        if (!isDebug()) return;
        logd(log, 2);
        // Level 3 names the method that called logdcaller's caller.
        logd("Caller " + log, 3);
    }

    static public void logdcaller() {
        if (!isDebug()) return;
        Error e = new Error();
        e.printStackTrace();
    }

    static public void logd(Throwable e) {
        if (!isDebug()) return;
        logd(e.getMessage(), 2);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        logd(sw.toString(), 2);
    }

}
