/*
 * Appends binary records of scan lists or locating results to one file and reads scan records
 * back. encodeScanInfo and encodeLocatingResult return buffers whose position sits at the end of
 * the data, and record writes from offset 0 up to that position, so the buffers are not flipped
 * first. loadScanInfo reads the whole file and decodes one count-prefixed record after another
 * until fewer than 4 bytes remain.
 */
package com.belnezo.indoor.locating.sdk;

import com.belnezo.indoor.library.MapLog;
import com.belnezo.indoor.locating.sdk.LocatingInfo.ScanInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

//用于本地录像用的类
class LocatingRecord
{
    File mRecordFile;
    
    LocatingRecord(String file) {
        mRecordFile = new File(file);
    }
    
    LocatingRecord(File file) {
        mRecordFile = file;
    }
    
    void record(ByteBuffer in) {
        // A null or never-written buffer is logged and skipped; nothing is appended.
        if (in == null || in.position() == 0)
        {
            MapLog.logd("buffer=" + in);
            return;
        }

        try {
            MapLog.logd("buffer.position()=" + in.position());
            // Creates missing parent directories so the first write can succeed.
            if (!mRecordFile.getParentFile().exists())
            {
                mRecordFile.getParentFile().mkdirs();
            }
            // Append mode makes each call add one record after the earlier ones.
            FileOutputStream os = new FileOutputStream(mRecordFile, true);
            os.write(in.array(), 0, in.position());
            os.close();
        } catch (Throwable e) {
            MapLog.logd("mRecordFile=" + mRecordFile.getAbsolutePath());
            MapLog.logd(e);
        }
    }
    
    byte[] load() {
        try {
            // Sizes the array to the file length and returns null on any error.
            byte[] data = new byte[(int)mRecordFile.length()];
            MapLog.logd(mRecordFile.getAbsolutePath());
            MapLog.logd("mRecordFile.length()=" + mRecordFile.length());
            FileInputStream is = new FileInputStream(mRecordFile);
            is.read(data);
            is.close();
            return data;
        } catch (Throwable e) {
            MapLog.logd(e);
        }
        return null;
    }
    
    ArrayList<ArrayList<ScanInfo>> loadScanInfo() {
        ArrayList<ArrayList<ScanInfo>> infos = new ArrayList<ArrayList<ScanInfo>>();
        ByteBuffer buffer = ByteBuffer.wrap(load());
        
        ArrayList<ScanInfo> info = decodeScanInfo(buffer);
        // decodeScanInfo returns null only when fewer than 4 bytes remain, which ends the loop.
        while (info != null)
        {
            infos.add(info);
            info = decodeScanInfo(buffer);
        }
        
        return infos;
    }
    
    void recordScanInfo(ArrayList<ScanInfo> infos) {
        MapLog.logd("");
        ByteBuffer buffer = encodeScanInfo(infos);
        record(buffer);
    }
    
    void recordLocatingResult(ArrayList<LocatingResult> infos) {
        ByteBuffer buffer = encodeLocatingResult(infos);
        record(buffer);
    }
    
    ByteBuffer encodeScanInfo(ArrayList<ScanInfo> infos) {
        if (infos == null || infos.size() == 0)
            return null;
        
        // Each entry takes 24 fixed bytes plus its name, so 128 per entry leaves room for names of
        // about 100 bytes on average.
        ByteBuffer buffer = ByteBuffer.allocate(infos.size() * 128);
        
        buffer.putInt(infos.size());
        for (ScanInfo info: infos)
        {
            buffer.putLong(info.mTimestamp);
            buffer.putLong(info.mMac);
            buffer.putInt(info.mLevel);
            // The name is stored length-prefixed in the platform default charset, and
            // decodeScanInfo rebuilds it with the same default.
            byte[] name = info.mName.getBytes();
            buffer.putInt(name.length);
            buffer.put(name);
        }
        
        return buffer;
    }
    
    ArrayList<ScanInfo> decodeScanInfo(ByteBuffer buffer) {
        if (buffer == null || buffer.remaining() < 4)
            return null;
        
        ArrayList<ScanInfo> infos = new ArrayList<ScanInfo>();
        try {
            int size = buffer.getInt();
            for (int i = 0; i < size; i ++)
            {
                ScanInfo info = new ScanInfo();
                info.mTimestamp = buffer.getLong();
                info.mMac = buffer.getLong();
                info.mLevel = buffer.getInt();
                
                int n = buffer.getInt();
                byte[] name = new byte[n];
                buffer.get(name);
                
                info.mName = new String(name);
                infos.add(info);
            }
        } catch (Throwable e) {
            MapLog.logd(e);
        }
        
        return infos;
    }
    
    ByteBuffer encodeLocatingResult(ArrayList<LocatingResult> results) {
        if (results == null || results.size() == 0)
            return null;
        
        // Each result needs 40 bytes, well within the 128 allotted.
        ByteBuffer buffer = ByteBuffer.allocate(results.size() * 128);
        
        buffer.putInt(results.size());
        for (LocatingResult result: results)
        {
            // The field order t, x, y, z, r, w, a must match decodeLocatingResult; d is not
            // stored.
            buffer.putLong(result.t);
            buffer.putDouble(result.x);
            buffer.putDouble(result.y);
            buffer.putInt(result.z);
            buffer.putFloat(result.r);
            buffer.putFloat(result.w);
            buffer.putFloat(result.a);
        }
        
        return buffer;
    }
    
    ArrayList<LocatingResult> decodeLocatingResult(ByteBuffer buffer) {
        if (buffer == null || buffer.remaining() < 4)
            return null;
        
        ArrayList<LocatingResult> infos = new ArrayList<LocatingResult>();
        try {
            int size = buffer.getInt();
            for (int i = 0; i < size; i ++)
            {
                LocatingResult info = new LocatingResult();
                info.t = buffer.getLong();
                info.x = buffer.getDouble();
                info.y = buffer.getDouble();
                info.z = buffer.getInt();
                info.r = buffer.getFloat();
                info.w = buffer.getFloat();
                info.a = buffer.getFloat();
                
                infos.add(info);
            }
        } catch (Throwable e) {
            MapLog.logd(e);
        }
        
        return infos;
    }
}
