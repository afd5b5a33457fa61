// Stand-in for the locating server, which can't be had here. It answers the SDK's requests 0-5
// (POST <addr>/wifilocationV2/?...) from fingerprint blobs kept in a folder in LocatingFileSource's
// layout, <folder>/<bid>/<aa_bb_cc_dd_ee_ff>, and keeps the log batches it is sent.
// Alone: java -cp <classes> com.belnezo.indoor.stub.LocatingServerStub <folder> <port>
package com.belnezo.indoor.stub;

import com.belnezo.indoor.library.MapZip;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class LocatingServerStub {
    static final int NOT_KNOW = -1, NOT_HERE = -2, NOT_SURE = -3;
    static final int MIN_MACS = 3, MAX_RESULTS = 3, MISSING_RSSI = -100;

    final File mFolder;
    final HttpServer mServer;
    /** The unzipped log batches received, in order. */
    public final List<byte[]> mLogs = Collections.synchronizedList(new ArrayList<byte[]>());

    public LocatingServerStub(File folder, int port) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/wifilocationV2/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LocatingServerStub server = new LocatingServerStub(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Locating server stand-in on 127.0.0.1:" + server.getPort() + ", data " + args[0]);
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply = null;
        try {
            if (checked(body)) reply = answer(ByteBuffer.wrap(body));
        } catch (RuntimeException e) {
            reply = null;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    // The length field at offset 6 counts the bytes after the header, and the last byte is the XOR of all before it
    public static boolean checked(byte[] body) {
        if (body.length < 17) return false;
        byte check = 0;
        for (int i = 0; i < body.length - 1; i++) check ^= body[i];
        return check == body[body.length - 1] && ByteBuffer.wrap(body).getShort(6) == body.length - 8;
    }

    byte[] answer(ByteBuffer in) throws IOException {
        int id = in.getShort();
        in.position(8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int r = 0;
        if (id == 0) {
            readString(in);
            File building = new File(mFolder, readString(in));
            in.getInt();
            readMac(in);
            int n = in.getInt();
            List<File> found = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                File f = new File(building, readMac(in));
                in.get();
                if (f.isFile()) found.add(f);
            }
            out.writeInt(version(building));
            out.writeInt(found.size());
            for (File f : found) {
                byte[] name = (f.getName() + ".zip").getBytes();
                byte[] zip = MapZip.zip(Files.readAllBytes(f.toPath()));
                out.writeInt(name.length);
                out.write(name);
                out.writeInt(zip.length);
                out.write(zip);
            }
        } else if (id == 1) {
            readString(in);
            String bid = readString(in);
            File[] macs = macFiles(new File(mFolder, bid));
            if (macs.length == 0) {
                out.writeByte(0);
            } else {
                out.writeByte(1);
                writeString(out, bid);
                out.writeInt(version(new File(mFolder, bid)));
                out.writeByte(1);
                int length = 0;
                for (File f : macs) length += (int) f.length();
                out.writeInt(macs.length);
                out.writeInt(length);
                for (File f : macs) {
                    for (String b : f.getName().split("_")) out.writeByte(Integer.parseInt(b, 16));
                    out.writeByte(0);
                }
            }
        } else if (id == 2 || id == 5) {
            in.position(in.position() + 4);
            readString(in);
            readString(in);
            in.position(in.position() + 14);
            TreeMap<String, Integer> levels = readScans(in);
            List<String[]> buildings = new ArrayList<>();
            File[] dirs = mFolder.listFiles(File::isDirectory);
            for (File dir : dirs == null ? new File[0] : dirs) {
                int count = 0, level = -128;
                for (String mac : levels.keySet()) {
                    if (new File(dir, mac).isFile()) {
                        count++;
                        level = Math.max(level, levels.get(mac));
                    }
                }
                if (count > 0) buildings.add(new String[]{dir.getName(), "" + count, "" + level});
            }
            buildings.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
            out.writeByte(buildings.size());
            for (String[] b : buildings) {
                writeString(out, b[0]);
                if (id == 5) {
                    int count = Integer.parseInt(b[1]);
                    out.writeShort(count);
                    out.writeByte(count * 100 / levels.size());
                    out.writeByte(Integer.parseInt(b[2]));
                }
            }
        } else if (id == 3) {
            File building = new File(mFolder, readString(in));
            TreeMap<String, Integer> levels = readScans(in);
            if (macFiles(building).length == 0) {
                r = NOT_KNOW;
            } else {
                List<double[]> results = locate(building, levels);
                if (results == null) {
                    r = NOT_HERE;
                } else if (results.isEmpty()) {
                    r = NOT_SURE;
                } else {
                    out.writeByte(results.size());
                    for (double[] p : results) {
                        out.writeDouble(p[0]);
                        out.writeDouble(p[1]);
                        out.writeShort((int) p[2]);
                        out.writeFloat((float) p[3]);
                    }
                }
            }
        } else if (id == 4) {
            byte[] ids = new byte[in.get() & 0xff];
            in.get(ids);
            byte[] zip = new byte[in.getInt()];
            in.get(zip);
            byte[] batch = MapZip.unzip(zip);
            if (batch == null) return null;
            mLogs.add(batch);
        } else {
            return null;
        }
        ByteBuffer reply = ByteBuffer.allocate(8 + bytes.size());
        reply.putInt(r);
        reply.putInt(bytes.size());
        reply.put(bytes.toByteArray());
        return reply.array();
    }

    /**
     * The fingerprint points nearest to the scan by RSSI distance over the scanned MACs that the
     * building has, as x, y, z, distance: null when it has none of them, empty when fewer than
     * MIN_MACS.
     */
    List<double[]> locate(File building, TreeMap<String, Integer> levels) throws IOException {
        List<String> macs = new ArrayList<>();
        TreeMap<String, int[]> points = new TreeMap<>();
        for (String mac : levels.keySet()) {
            File f = new File(building, mac);
            if (!f.isFile()) continue;
            macs.add(mac);
            ByteBuffer blob = ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
            long x = blob.getInt(), y = blob.getInt();
            int floors = blob.get();
            for (int i = 0; i < floors; i++) {
                int z = blob.get(), n = blob.getInt();
                for (int j = 0; j < n; j++) {
                    String key = (x - blob.getShort()) + "," + (y - blob.getShort()) + "," + z;
                    int[] rssi = points.computeIfAbsent(key, k -> new int[levels.size()]);
                    rssi[macs.size() - 1] = blob.get();
                }
            }
        }
        if (macs.isEmpty()) return null;
        List<double[]> results = new ArrayList<>();
        if (macs.size() < MIN_MACS) return results;
        for (String key : points.keySet()) {
            int[] rssi = points.get(key);
            double sum = 0;
            for (int k = 0; k < macs.size(); k++) {
                double diff = levels.get(macs.get(k)) - (rssi[k] == 0 ? MISSING_RSSI : rssi[k]);
                sum += diff * diff;
            }
            String[] p = key.split(",");
            results.add(new double[]{Long.parseLong(p[0]) / 1e6, Long.parseLong(p[1]) / 1e6,
                    Integer.parseInt(p[2]), Math.sqrt(sum / macs.size())});
        }
        results.sort((a, b) -> Double.compare(a[3], b[3]));
        return results.subList(0, Math.min(MAX_RESULTS, results.size()));
    }

    // The newest change to the building's fingerprints, in seconds
    static int version(File building) {
        long newest = 0;
        for (File f : macFiles(building)) newest = Math.max(newest, f.lastModified());
        return (int) (newest / 1000);
    }

    static File[] macFiles(File building) {
        File[] files = building.listFiles(f -> f.isFile() && f.getName().matches("([0-9a-f]{2}_){5}[0-9a-f]{2}"));
        return files == null ? new File[0] : files;
    }

    // count, then count x (MAC, level, 0), as file name -> level
    static TreeMap<String, Integer> readScans(ByteBuffer in) {
        TreeMap<String, Integer> levels = new TreeMap<>();
        int n = in.get() & 0xff;
        for (int i = 0; i < n; i++) {
            String mac = readMac(in);
            levels.put(mac, (int) in.get());
            in.get();
        }
        return levels;
    }

    public static String readMac(ByteBuffer in) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(i == 0 ? "" : "_").append(String.format("%02x", in.get() & 0xff));
        return sb.toString();
    }

    public static String readString(ByteBuffer in) {
        byte[] b = new byte[in.get() & 0xff];
        in.get(b);
        return new String(b);
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes();
        out.writeByte(b.length);
        out.write(b);
    }
}
