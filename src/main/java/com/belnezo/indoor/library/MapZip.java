package com.belnezo.indoor.library;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP both ways: log batches going up and fingerprint blobs coming down.
 */
public class MapZip {
    public static byte[] zip(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(out);
            gz.write(data);
            gz.close();
            return out.toByteArray();
        } catch (Throwable e) {
            MapLog.logd(e);
        }
        return null;
    }

    // null when the bytes are not GZIP
    public static byte[] unzip(byte[] data) {
        try {
            GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data));
            byte[] out = gz.readAllBytes();
            gz.close();
            return out;
        } catch (Throwable e) {
            MapLog.logd(e);
        }
        return null;
    }
}
