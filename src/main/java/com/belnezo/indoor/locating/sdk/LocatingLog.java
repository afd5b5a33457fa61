/*
 * Collects scan readings paired with position fixes, packs them into a compact binary batch,
 * compresses it, and uploads it or keeps it in SQLite to retry later. The first entry after start
 * fixes the base time and position that later entries are written relative to, and reaching 100
 * entries triggers send. send encodes the batch, clears the list, zips it and wraps it in an
 * envelope. It posts only on Wi-Fi; otherwise, or when the reply is empty, it stores the zipped
 * batch under its base time. sendSave drains stored batches one at a time, deleting each only
 * after a successful return code.
 */
package com.belnezo.indoor.locating.sdk;

import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Pair;

import com.belnezo.indoor.library.MapLog;
import com.belnezo.indoor.library.MapUtils;
import com.belnezo.indoor.library.MapZip;
import com.belnezo.indoor.locating.sdk.LocatingInfo.ScanInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class LocatingLog
{
    String   mAddress   = "";
    LocatingServer mServer;
    LocatingSqlite mSqlite;
    String   mServerUrl = "";
    String   mId        = "";
    String   mVersion   = "";
    String   mBid       = "";
    /**
     * Base position of the current batch; entries store x and y as offsets from it.
     */
    double   mX, mY;
    /**
     * Base time in milliseconds. 0 means no entry has arrived since construction or start, and
     * send moves it to the send time.
     */
    long     mTime      = 0;
    /**
     * Pending entries, cleared by each send once encoded.
     */
    ArrayList<LogInfo>         mLogInfos;
    /**
     * Latest scan list from add(infos), held by reference so the next add(result) can pair it with
     * a fix.
     */
    ArrayList<ScanInfo> mScanInfos;
    
    /**
     * One pending entry: the scan list, the position and floor of the fix, and the wall-clock time
     * it was added.
     */
    class LogInfo
    {
        ArrayList<ScanInfo> infos;
        double              x, y;
        int                 z;
        long                t;
    }
    
    LocatingLog(LocatingServer server, LocatingSqlite sqlite) {
        mLogInfos = new ArrayList<LocatingLog.LogInfo>();
        mSqlite = sqlite;
        mServer = server;
        // The upload URL defaults to the server's own until setServerUrl replaces it.
        mServerUrl = mServer.mUrl;
    }
    
    void setServerUrl(String url) {
        // A null or empty url keeps the current URL and logs the caller.
        if (!TextUtils.isEmpty(url))
        {
            mServerUrl = url;
        }
        else
        {
            MapLog.logd("mServerUrl=" + mServerUrl + ", url=" + url);
            MapLog.logdcaller();
        }
    }
    
    void add(ArrayList<ScanInfo> infos, LocatingResult result)
    {
        LogInfo info = new LogInfo();
        info.infos = infos;
        info.x = result.x;
        info.y = result.y;
        info.z = result.z;
        info.t = System.currentTimeMillis();
        mLogInfos.add(info);
        
        MapLog.logd("mLogInfos.size()=" + mLogInfos.size());
        // Only the first entry after start sets the base, so that entry's own offsets are zero.
        if (mTime == 0)
        {
            mTime = System.currentTimeMillis();
            mX = result.x;
            mY = result.y;
        }
        
        // Caps a batch at 100 entries; the entry count is later written as a short.
        if (mLogInfos.size() >= 100)
            send();
    }
    
    void add(ArrayList<ScanInfo> infos)
    {
        mScanInfos = infos;
    }
    
    void add(LocatingResult result)
    {
        // Reuses the list stored by add(infos), so the same list object lands in several entries
        // if no new scan arrives between fixes.
        add(mScanInfos, result);
    }
    
    /**
     * Stored batches are retried and pending entries flushed before mBid, mId and mVersion are
     * replaced, so the flush is encoded with the old values. Setting mTime to 0 lets the next add
     * set a new base.
     */
    void start(String bid)
    {
        sendSave();
        stop();
        mBid = bid;
        mId = MapUtils.getSerial();
        mVersion = LocatingManager.getVersion() + "." + LocatingManager.getSubVersion();
        mAddress = "";
        mTime = 0;
    }
    
    void stop()
    {
        if (mLogInfos == null || mLogInfos.size() == 0)
            return;
        
        send();
    }
    
    void send()
    {
        if (mLogInfos == null || mLogInfos.size() == 0)
            return;
        
        // Encoding must run before the clear, since encode reads mLogInfos and the current base.
        byte[] buffer = encode();
        mLogInfos.clear();
        
        byte[] zip = MapZip.zip(buffer);
        MapLog.logd("buffer.length=" + buffer.length + ", zip.length=" + zip.length);
        // The batch keeps its old base time as its storage key and envelope id, while the new base
        // makes the next batch's time offsets count from now.
        final long time = mTime;
        mTime = System.currentTimeMillis();
        final byte[] data = encode(time, zip);
        
        // Off Wi-Fi the zip is stored rather than the envelope, because sendSave rebuilds the
        // envelope from time and zip.
        if (!MapUtils.isWifi())
        {
            mSqlite.saveLog(time, zip);
            MapLog.logd("Saved" + " time=" + time + ", data.length=" + zip.length);
            return;
        }
        
        mServer.post(mServer.getUrl(mServerUrl, mBid, "4"), data, new LocatingHandler() {
            public void handleMessage(android.os.Message msg)
            {
                if (msg.what == msgHttpResponse)
                {
                    byte[] response = getMessageBytes(msg);
                    // A missing or empty reply body counts as failure and stores the batch for
                    // sendSave.
                    if (response == null || response.length == 0)
                    {
                        mSqlite.saveLog(time, zip);
                        MapLog.logd("Saved" + " time=" + time + ", data.length=" + zip.length);
                    }
                }
            }
        });
    }
    
    /**
     * Stops stored-batch uploads from overlapping; every completion path clears it again.
     */
    boolean isSending = false;
    void sendSave() {
        if (isSending)
            return;
        if (!MapUtils.isWifi())
            return;

        isSending = true;
        
        // Loads one stored batch. A null item or body means nothing is left and ends the drain.
        Pair<Long, byte[]> item = mSqlite.loadLog();
        if (item == null || item.second == null)
        {
            isSending = false;
            return;
        }
        final long time = item.first;
        final byte[] zip = item.second;
        MapLog.logd("time=" + time + ", zip.length=" + zip.length);
        final byte[] data = encode(time, zip);

        mServer.post(mServer.getUrl(mServerUrl, mBid, "4"), data, new LocatingHandler() {
            public void handleMessage(android.os.Message msg)
            {
                MapLog.logd("msg.what=" + msg.what);
                if (msg.what == msgHttpResponse)
                {
                    byte[] response = getMessageBytes(msg);
                    MapLog.logd(response);
                    int ret = getMessageReturnCode(msg);
                    if (ret != rcOK)
                    {
                        isSending = false;
                    }
                    else
                    {
                        // Deletes the sent batch by its time key, then recurses to post the next,
                        // so stored batches go up one request at a time.
                        mSqlite.delLog(time);
                        isSending = false;
                        sendSave();
                    }
                }
                else
                {
                    isSending = false;
                }
            }
        });
    }
    
    byte[] encode()
    {
        // Maps each distinct MAC to an index in first-seen order. The default -1 marks a new MAC
        // and the current size becomes its index, so MACs A, B, A get 0, 1, 0.
        LongSparseArray<Integer> apMac = new LongSparseArray<Integer>();
        for (LogInfo item : mLogInfos)
        {
            for (ScanInfo item2: item.infos)
            {
                if (apMac.get(item2.mMac, -1) == -1)
                {
                    apMac.put(item2.mMac, apMac.size());
                }
            }
        }
        
        // Estimated size: 8 bytes per reading, 30 per entry and 1000 for the header and MAC table.
        int length = 0;
        for (LogInfo item : mLogInfos)
        {
            length += item.infos.size() * 8;
        }
        length += mLogInfos.size() * 30 + 1000;
        
        ByteBuffer data = ByteBuffer.allocate(length);
        
        // Header order is id, address, version and building id as raw bytes, then base time and
        // base position.
        data.put(mId.getBytes());
        data.put(mAddress.getBytes());
        data.put(mVersion.getBytes());
        data.put(mBid.getBytes());
        data.putLong(mTime);
        data.putDouble(mX);
        data.putDouble(mY);
        
        data.putShort((short)apMac.size());
        for (int i = 0; i < apMac.size(); i ++)
        {
            data.put(LocatingInfo.encodeMac(apMac.keyAt(i)));
        }
        
        data.putShort((short)mLogInfos.size());
        MapLog.logd("mLogInfos.size()=" + mLogInfos.size());
        for (LogInfo item : mLogInfos)
        {
            data.putShort((short)item.infos.size());
            for (ScanInfo item2: item.infos)
            {
                // An index fits one byte while there are fewer than 256 distinct MACs; with 300,
                // each index takes two bytes.
                if (apMac.size() < 256)
                    data.put((byte)(int)apMac.get(item2.mMac));
                else
                    data.putShort((short)(int)apMac.get(item2.mMac));
                data.put((byte)item2.mLevel);
            }
            // Stores seconds since the base as a short: an entry added 90,500 ms after the base
            // stores 90. The cast keeps only the low 16 bits, so values beyond 32767 wrap.
            data.putShort((short)((item.t - mTime) / 1000));
            data.put((byte)item.z);
            // Offsets are scaled by 1,000,000: x 0.00012 above mX stores 120, and offsets beyond
            // about ±0.0327 wrap in the short cast.
            data.putShort((short)((item.x - mX) * 1000000));
            data.putShort((short)((item.y - mY) * 1000000));
        }
        
        // Trims the array to the bytes actually written.
        return MapUtils.copyOf(data.array(), data.position());
    }
    
    byte[] encode(long time, byte[] zip)
    {
        // Allocates 100 bytes beyond the zip for the fixed fields, id string, trailer and check
        // byte.
        ByteBuffer buffer = ByteBuffer.allocate(100 + zip.length);
        buffer.putShort((short) 0x04);
        buffer.putInt(LocatingServer.Version);
        // Length placeholder, patched at offset 6 once the body is written.
        buffer.putShort((short)0);
        // The id string is the IMEI plus the batch base time, prefixed by its byte length.
        byte[] strIds = (MapUtils.getImei() + "." + time).getBytes();
        buffer.put((byte) strIds.length);
        buffer.put(strIds);
        buffer.putInt((short)zip.length);
        buffer.put(zip);
        buffer.putLong(0);
        // This absolute put leaves the position unchanged. The value counts everything after the
        // 8-byte header plus the check byte still to come: a 20-byte id and a 100-byte zip give
        // position 141 and length 134.
        buffer.putShort(0x06, (short) (buffer.position() - 8 + 1));
        // The check byte is taken from the finished buffer, so it must follow the length patch.
        byte checkdata = mServer.getCheckData(buffer);
        buffer.put(checkdata);
        return MapUtils.copyOf(buffer.array(), buffer.position());
    }
}
