/*
 * Calls LocatingServer's encoders and decoders directly and sends no request. Request frames are
 * checked with LocatingServerStub's checksum and read helpers. Replies are built by reply, and the
 * decoders must return what they read before a short or bad part.
 */
package com.belnezo.indoor.locating.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnezo.indoor.library.MapZip;
import com.belnezo.indoor.stub.LocatingServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/** The request frames against their checks, and the reply decoders on good, short and bad replies. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * Points at port 1 on loopback; the tests here only encode, decode and build URLs.
     */
    final LocatingServer server = new LocatingServer("http://127.0.0.1:1/wifilocationV2/?div=Android");

    static ArrayList<LocatingInfo.ScanInfo> scans(int... levels) {
        ArrayList<LocatingInfo.ScanInfo> list = new ArrayList<>();
        for (int i = 0; i < levels.length; i++) {
            LocatingInfo.ScanInfo info = new LocatingInfo.ScanInfo();
            info.mMac = 0x001122334400L + i;
            info.mLevel = levels[i];
            list.add(info);
        }
        return list;
    }

    @Test
    public void framesCarryTheirLengthAndChecksum() {
        byte[] frame = server.locatingEncode("Building-7", scans(-40, -50));
        assertTrue(LocatingServerStub.checked(frame));
        ByteBuffer in = ByteBuffer.wrap(frame);
        // Per the reads below, a frame starts with the short 3 and the protocol version, and the
        // building name begins at offset 8.
        assertEquals(3, in.getShort());
        assertEquals(LocatingServer.Version, in.getInt());
        in.position(8);
        assertEquals("Building-7", LocatingServerStub.readString(in));
        // Then one count byte, here 2, and each MAC followed by its level as a signed byte.
        assertEquals(2, in.get());
        assertEquals("00_11_22_33_44_00", LocatingServerStub.readMac(in));
        assertEquals(-40, in.get());

        // Byte 10 lies inside the building name; flipping one bit of it must fail the checksum.
        frame[10] ^= 1;
        assertFalse(LocatingServerStub.checked(frame));

        for (byte[] f : Arrays.asList(server.locatingBuildingEncode(scans(-40)), server.locatingBuildingsEncode(scans(-40, -41, -42)),
                new LocatingLog(server, null).encode(7, MapZip.zip(new byte[]{1, 2, 3})))) {
            assertTrue(LocatingServerStub.checked(f));
        }
    }

    @Test
    public void versionIsAskedOnlyForAnUnloadedBuildingAndOnlyUnloadedMacsAreAsked() {
        LocatingData.LocatingBuildingData bdata = new LocatingData.LocatingBuildingData("B1");
        assertTrue(LocatingServerStub.checked(server.getDataVersionByMacEncode(bdata)));
        // an empty map asks for every scanned MAC
        ByteBuffer in = ByteBuffer.wrap(server.getDataByMacEncode(bdata, scans(-40, -50)));
        // Skips the 8-byte header, a byte, the IMEI, then 1, 2, 4 and 6 bytes to reach the count
        // of MACs asked.
        in.position(8 + 1 + imeiLength() + 1 + 2 + 4 + 6);
        assertEquals(2, in.getInt());
        // a known map asks for its MACs without data
        bdata.mMacMap.put(0x001122334400L, new LocatingData.LocatingMacData(0x001122334400L, new byte[]{1}));
        // MAC ...00 has data and ...01 is a placeholder; ...02 from the scan is not in the map.
        bdata.mMacMap.put(0x001122334401L, new LocatingData.LocatingMacData(0x001122334401L));
        in = ByteBuffer.wrap(server.getDataByMacEncode(bdata, scans(-40, -50, -60)));
        in.position(8 + 1 + imeiLength() + 1 + 2 + 4 + 6);
        // Only the placeholder is asked; a scanned MAC missing from a non-empty map is not.
        assertEquals(1, in.getInt());
        assertEquals("00_11_22_33_44_01", LocatingServerStub.readMac(in));
        bdata.mMacMap.get(0x001122334401L).mLength = 5;
        // Once the placeholder has a length nothing is left to ask, and the encoder returns null.
        assertEquals(null, server.getDataByMacEncode(bdata, scans(-40, -50)));
        bdata.mLength = 10;
        // A building with a length set counts as loaded, so no version request is built.
        assertEquals(null, server.getDataVersionByMacEncode(bdata));
    }

    static int imeiLength() {
        return com.belnezo.indoor.library.MapUtils.getImei().length();
    }

    static byte[] reply(int r, byte[] body) {
        // A reply is a 4-byte result code, a 4-byte body length, then the body.
        return ByteBuffer.allocate(8 + body.length).putInt(r).putInt(body.length).put(body).array();
    }

    @Test
    public void locatingRepliesPassVerdictsAndKeepWhatWasRead() {
        ArrayList<LocatingResult> out = new ArrayList<>();
        // An input without even the 8-byte header gives 1; result code -3 maps to
        // LOCATING_NOT_SURE.
        assertEquals(1, server.locatingDecode(new byte[0], out));
        assertEquals(LocatingServer.LOCATING_NOT_SURE, server.locatingDecode(reply(-3, new byte[0]), out));
        ByteBuffer body = ByteBuffer.allocate(1 + 22 + 5);
        // The count byte says 2 but only one 22-byte record follows (8+8+2+4), then 5 spare bytes;
        // the decoder returns 0 and keeps that one record.
        body.put((byte) 2).putDouble(116.5).putDouble(39.5).putShort((short) -1).putFloat(2.5f).put(new byte[5]);
        assertEquals(0, server.locatingDecode(reply(0, body.array()), out));
        assertEquals(1, out.size());
        assertEquals(116.5, out.get(0).x, 0);
        assertEquals(-1, out.get(0).z);
    }

    @Test
    public void fingerprintRepliesUnzipNamedBlobsAndSkipEmptyOnes() {
        byte[] blob = {0, 1, 2, 3};
        byte[] zip = MapZip.zip(blob);
        byte[] name = "00_11_22_33_44_55.zip".getBytes();
        byte[] empty = "00_11_22_33_44_66".getBytes();
        ByteBuffer body = ByteBuffer.allocate(8 + 8 + name.length + zip.length + 8 + empty.length + 4);
        body.putInt(0).putInt(3);
        body.putInt(name.length).put(name).putInt(zip.length).put(zip);
        body.putInt(empty.length).put(empty).putInt(0);
        // The header count is 3 but only two entries follow, then 1000; only the named, zipped
        // entry comes back, and the one with no data is skipped.
        body.putInt(1000);
        ArrayList<LocatingData.LocatingMacData> data = server.getDataByMacDecode(reply(0, body.array()));
        assertEquals(1, data.size());
        assertEquals(0x001122334455L, data.get(0).mMac);
        assertEquals(Arrays.toString(blob), Arrays.toString(data.get(0).mData));
        assertTrue(server.getDataByMacDecode(reply(-1, new byte[0])).isEmpty());
    }

    @Test
    public void versionRepliesListTheBuildingsMacs() {
        ByteBuffer body = ByteBuffer.allocate(1 + 3 + 4 + 1 + 8 + 7);
        // The body gives one building: name "B1" after its length byte, version 42, and one MAC
        // record carrying length 300 and MAC 00:11:22:33:44:55.
        body.put((byte) 1).put((byte) 2).put("B1".getBytes()).putInt(42).put((byte) 1);
        body.putInt(1).putInt(300).put(new byte[]{0, 0x11, 0x22, 0x33, 0x44, 0x55, 0});
        LocatingData.LocatingBuildingData data = server.getDataVersionByMacDecode(reply(0, body.array()));
        assertEquals("B1", data.mBid);
        assertEquals(42, data.mVersion);
        assertEquals(300, data.mLength);
        assertEquals(1, data.mMacMap.size());
        assertEquals(0x001122334455L, data.mMacMap.keyAt(0));
        assertEquals("", server.getDataVersionByMacDecode(reply(0, new byte[]{0})).mBid);
    }

    @Test
    public void buildingRepliesKeepTheNamesReadBeforeABadOne() {
        ByteBuffer body = ByteBuffer.allocate(1 + 3 + 1);
        body.put((byte) 2).put((byte) 2).put("B1".getBytes()).put((byte) -1);
        // The second name's length byte is -1, so decoding stops and keeps "B1".
        assertEquals(Arrays.asList("B1"), server.locatingBuildingDecode(reply(0, body.array())));
        assertTrue(server.locatingBuildingDecode(reply(-2, new byte[0])).isEmpty());

        body = ByteBuffer.allocate(1 + 3 + 4);
        // After the name come count 3 as a short, percent 75, and level -45 as a signed byte.
        body.put((byte) 1).put((byte) 2).put("B1".getBytes()).putShort((short) 3).put((byte) 75).put((byte) -45);
        LocatingResult.LocatingBuildingsResult b = server.locatingBuildingsDecode(reply(0, body.array())).get(0);
        assertEquals("B1", b.bid);
        assertEquals(3, b.count);
        assertEquals(75, b.percent);
        assertEquals(-45, b.level);
    }

    @Test
    public void urlsNameTheBuildingAndTheRequest() {
        assertEquals("http://h/p?poi=B1&" + LocatingManager.getSubVersion() + "3", server.getUrl("http://h/p", "B1", "3"));
        // With no base URL the server's own URL is used, which already has a query, so the
        // sub-version and request code follow an &.
        assertEquals(server.mUrl + "&" + LocatingManager.getSubVersion() + "2", server.getUrl("", "", "2"));
    }
}
