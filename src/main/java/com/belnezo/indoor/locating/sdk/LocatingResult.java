/*
 * Holds one position fix with its floor, error, angle, weight, time and status, and carries it as
 * a Parcelable, as JSON text, or inside a count-prefixed binary list. Each format keeps its own
 * field order. The Parcel uses x, y, z, r, a, w, t, d, while encode and decode use x, y, z, t, r,
 * w, a, d, so each reader must match its own writer.
 */
package com.belnezo.indoor.locating.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.belnezo.indoor.library.MapLog;
import com.belnezo.indoor.library.MapUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocatingResult implements Parcelable, Comparable<LocatingResult> {
    public double x, y;  //定位结果
    public int    z;     //楼层
    public float  r;     //定位误差
    public float  a;     //辅助定位角度
    public float  w;     //定位权重值
    public long   t;      //定位结果时间
    public int    d;      //定位状态
    
    /**
     * Per-building summary of id, MAC count, percent and level passed through a Parcel. The Parcel
     * constructor must read in the order writeToParcel writes.
     */
    public static class LocatingBuildingsResult implements Parcelable {
        String bid;
        int count;
        int percent;
        int level;
        
        @Override
        public String toString() {
            return "Building: " + bid + ", Mac count: " + count + ", percent=" + percent + ", level=" + level;
        }
        
        LocatingBuildingsResult() {
            bid = "";
            count = 0;
            percent = 0;
            level = 0;
        }
        
        LocatingBuildingsResult(Parcel in) {
            bid = in.readString();
            count = in.readInt();
            percent = in.readInt();
            level = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(bid);
            out.writeInt(count);
            out.writeInt(percent);
            out.writeInt(level);
        }

        @Override
        public int describeContents() {
            return 0;
        }
        
        public static final Parcelable.Creator<LocatingBuildingsResult> CREATOR
        = new Parcelable.Creator<LocatingBuildingsResult>() {
            @Override
            public LocatingBuildingsResult createFromParcel(Parcel in) {
                return new LocatingBuildingsResult(in);
            }
            
            @Override
            public LocatingBuildingsResult[] newArray(int size) {
                return new LocatingBuildingsResult[size];
            }
        };
    }
    
    /**
     * Higher weight sorts first, 0.9 before 0.3.
     */
    @Override
    public int compareTo(LocatingResult another) {
        return Float.compare(another.w, w);
    }
    
    @Override
    public LocatingResult clone() {
        // Copies all eight fields into a new instance instead of calling Object.clone, so the
        // class needs no Cloneable.
        LocatingResult result = new LocatingResult();
        result.x = x;
        result.y = y;
        result.z = z;
        result.r = r;
        result.a = a;
        result.w = w;
        result.t = t;
        result.d = d;
        return result;
    }
    
    LocatingResult() {
        x = 0;
        y = 0;
        z = 0;
        r = 0;
        a = 0;
        w = 0;
        // New results are stamped with the current time; decoding and parceling overwrite it.
        t = System.currentTimeMillis();
        d = 0;
    }
    
    LocatingResult(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing only one side
        // shifts every later field.
        x = in.readDouble();
        y = in.readDouble();
        z = in.readInt();
        r = in.readFloat();
        a = in.readFloat();
        w = in.readFloat();
        t = in.readLong();
        d = in.readInt();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeInt(z);
        dest.writeFloat(r);
        dest.writeFloat(a);
        dest.writeFloat(w);
        dest.writeLong(t);
        dest.writeInt(d);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocatingResult> CREATOR = new Creator<LocatingResult>() {

        @Override
        public LocatingResult createFromParcel(Parcel in) {
            return new LocatingResult(in);
        }

        @Override
        public LocatingResult[] newArray(int size) {
            return new LocatingResult[size];
        }
    };
    
    @Override
    public String toString() {
        // t is milliseconds since the epoch, shown in the device's local time zone.
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", t) + " Result: " + d + ", " + z + " Floor (" + x +"," + y + "), " + r + ", " + a + ", " + w;
    }
    
    public String toJson() {
        JSONObject json = new JSONObject();
        // JSONObject.put rejects NaN or infinite doubles with JSONException. The remaining keys
        // are then skipped and the partial object is still returned.
        try {
            json.put("x", x);
            json.put("y", y);
            json.put("z", z);
            json.put("r", r);
            json.put("a", a);
            json.put("w", w);
            json.put("t", t);
            json.put("d", d);
        } catch (JSONException e) {
            MapLog.logd(e);
        }
        
        return json.toString();
    }
    
    static ArrayList<LocatingResult> decode(byte[] buffer)
    {
        ArrayList<LocatingResult> results = new ArrayList<LocatingResult>();
        // A null buffer yields an empty list rather than an error.
        if (buffer == null)
            return results;
        
        try {
            ByteBuffer data = ByteBuffer.wrap(buffer);
            // Reads a count and then 44-byte records. A short or truncated buffer throws inside
            // the try, and the results decoded so far are returned.
            int count = data.getInt();
            for (int i = 0; i < count; i ++)
            {
                LocatingResult result = new LocatingResult();
                result.x = data.getDouble();
                result.y = data.getDouble();
                result.z = data.getInt();
                result.t = data.getLong();
                result.r = data.getFloat();
                result.w = data.getFloat();
                result.a = data.getFloat();
                result.d = data.getInt();
                
                results.add(result);
                MapLog.logd(result + "");
            }
        } catch (Throwable e) {
            MapLog.logd(e);
        }
        
        return results;
    }
    
    static byte[] encode(ArrayList<LocatingResult> results)
    {
        // Each record is 44 bytes: x, y and t take 8 each, and z, r, w, a and d take 4 each. Two
        // results therefore need 4 + 88 = 92 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4 + results.size() * (5 * 8 + 4));
        buffer.putInt(results.size());
        for (LocatingResult result : results)
        {
            buffer.putDouble(result.x);
            buffer.putDouble(result.y);
            buffer.putInt(result.z);
            buffer.putLong(result.t);
            buffer.putFloat(result.r);
            buffer.putFloat(result.w);
            buffer.putFloat(result.a);
            buffer.putInt(result.d);
        }
        
        // Copies only the written bytes, which here fill the whole allocation.
        return MapUtils.copyOf(buffer.array(), buffer.position());
    }
}
