package com.belnezo.indoor.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Device facts and byte helpers for the locating SDK. getSerial(Context) keeps the application
 * context, which the helpers called without one use.
 */
@SuppressLint({"HardwareIds", "MissingPermission"})
public class MapUtils {
    static Context mContext;

    public static String getSerial(Context context) {
        if (context != null) mContext = context.getApplicationContext();
        return getSerial();
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static boolean isWifi() {
        return isWifi(mContext);
    }

    // The active network is Wi-Fi and connected
    public static boolean isWifi(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Throwable e) {
            MapLog.logd(e);
        }
        return false;
    }

    // "" when the device gives none, since callers call getBytes() on it
    public static String getImei() {
        try {
            return text(((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        } catch (Throwable e) {
            MapLog.logd(e);
        }
        return "";
    }

    public static String getImsi() {
        try {
            return text(((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId());
        } catch (Throwable e) {
            MapLog.logd(e);
        }
        return "";
    }

    public static String getWifiAddress() {
        try {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            return text(wm.getConnectionInfo().getMacAddress());
        } catch (Throwable e) {
            MapLog.logd(e);
        }
        return "";
    }

    static String text(String s) {
        return s == null ? "" : s;
    }

    public static byte[] copyOf(byte[] buf, int length) {
        return Arrays.copyOf(buf, length);
    }

    public static byte[] copyOf(byte[] buf, int from, int to) {
        return Arrays.copyOfRange(buf, from, to);
    }

    // One length byte, then the bytes
    public static void put(ByteBuffer buffer, String str) {
        byte[] bytes = text(str).getBytes();
        buffer.put((byte) bytes.length);
        buffer.put(bytes);
    }

    // Percent-encodes the characters that may not stand in a URL (controls, spaces, non-ASCII)
    public static String amapEncodeUrl(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            if (b > 0x20 && b < 0x7f && b != '"' && b != '<' && b != '>') sb.append((char) b);
            else sb.append(String.format("%%%02X", b & 0xff));
        }
        return sb.toString();
    }

    // The frame goes on the wire as it is: header, payload and XOR byte
    public static byte[] amapEncodeBody(byte[] body) {
        return body;
    }

    public static double sum(ArrayList<Double> values) {
        double sum = 0;
        for (double v : values) sum += v;
        return sum;
    }

    // Population variance; 0 for an empty list
    public static double var(ArrayList<Double> values) {
        if (values.size() == 0) return 0;
        double mean = sum(values) / values.size(), var = 0;
        for (double v : values) var += (v - mean) * (v - mean);
        return var / values.size();
    }

    // Metres between two longitude/latitude points in degrees (haversine)
    public static double distance(double x1, double y1, double x2, double y2) {
        double lat1 = Math.toRadians(y1), lat2 = Math.toRadians(y2);
        double dlat = lat2 - lat1, dlon = Math.toRadians(x2 - x1);
        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
