/*
 * Exercises the SDK's codecs on their own under Robolectric: MAC text and long conversions, the
 * LocatingRecord file of scans and results, LocatingResult bytes and parcels and their sort order,
 * the emulator's two survey parsers and the Gaussian grid blur. Each test builds its inputs
 * directly, partly through helpers from ResultRulesTest and ManagerTest, and compares what is read
 * back with what went in.
 */
package com.belnezo.indoor.locating.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** MAC text, the record file, the result bytes, parcels and order, the survey parsers and the blur. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void macsReadAnySeparatorAndNeedTwelveDigits() {
        // Case does not matter: mixed-case input gives the same 48-bit value as lower case.
        assertEquals(0xaabbccddeeffL, LocatingInfo.encodeMacLong("AA:bb:cc:dd:ee:ff"));
        assertEquals(0xaabbccddeeffL, LocatingInfo.encodeMacLong("aa_bb_cc_dd_ee_ff"));
        // Three groups are only six hex digits, short of twelve, so the result is 0 rather than a
        // partial value.
        assertEquals(0, LocatingInfo.encodeMacLong("aa:bb:cc"));
        // The round trip keeps only the low six bytes, so the 0x11 above them is lost.
        assertEquals(0xaabbccddeeffL, LocatingInfo.encodeMacLong(LocatingInfo.encodeMac(0x11aabbccddeeffL)));
        assertEquals("aa:bb:cc:dd:ee:ff", LocatingInfo.macString(0xaabbccddeeffL));
        assertEquals(0, LocatingInfo.encodeMacLong(new byte[5]));
    }

    @Test
    public void recordsReadBackScansAndResults() {
        LocatingRecord record = new LocatingRecord(new File(tmp.getRoot(), "a/b.log"));
        LocatingInfo.ScanInfo info = ResultRulesTest.scan(0xaabbccddeeffL, -55);
        info.mName = "net";
        info.mTimestamp = 77;
        record.recordScanInfo(new ArrayList<>(Arrays.asList(info)));
        record.recordScanInfo(new ArrayList<>(Arrays.asList(info, info)));
        record.recordScanInfo(new ArrayList<LocatingInfo.ScanInfo>());
        ArrayList<ArrayList<LocatingInfo.ScanInfo>> scans = record.loadScanInfo();
        // Three batches were written, but the empty one is not read back, which leaves two.
        assertEquals(2, scans.size());
        assertEquals(2, scans.get(1).size());
        LocatingInfo.ScanInfo back = scans.get(0).get(0);
        assertEquals("net", back.mName);
        assertEquals(77, back.mTimestamp);
        assertTrue(back.equals(info));

        LocatingResult r = ManagerTest.result(116.1, 39.2, -1);
        r.w = 3;
        r.d = 9;
        ByteBuffer buf = record.encodeLocatingResult(new ArrayList<>(Arrays.asList(r)));
        // Without flip the decoder would start at the written end and find no data.
        buf.flip();
        LocatingResult rb = record.decodeLocatingResult(buf).get(0);
        assertEquals(116.1, rb.x, 0);
        assertEquals(-1, rb.z);
        assertEquals(3, rb.w, 0);
        // w survives the record layout but d comes back as 0, unlike LocatingResult.encode below,
        // which keeps every field.
        assertEquals(0, rb.d);
        // Three bytes are too few for one result, so this decoder gives null where
        // LocatingResult.decode gives an empty list.
        assertNull(record.decodeLocatingResult(ByteBuffer.allocate(3)));
    }

    @Test
    public void resultsCrossBytesAndParcelsWhole() {
        LocatingResult r = ManagerTest.result(116.1, 39.2, 3);
        r.r = 1.5f;
        r.a = 45;
        r.w = 2;
        r.d = 7;
        LocatingResult back = LocatingResult.decode(LocatingResult.encode(new ArrayList<>(Arrays.asList(r, r)))).get(1);
        assertEquals(r.toJson(), back.toJson());
        Parcel p = Parcel.obtain();
        r.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals(r.toJson(), LocatingResult.CREATOR.createFromParcel(p).toJson());
        // truncated bytes keep what was read
        byte[] bytes = LocatingResult.encode(new ArrayList<>(Arrays.asList(r, r)));
        // Cutting the last byte spoils only the second result; the first, read whole, is kept.
        assertEquals(1, LocatingResult.decode(Arrays.copyOf(bytes, bytes.length - 1)).size());
        assertTrue(LocatingResult.decode(null).isEmpty());
        assertTrue(LocatingResult.decode(new byte[2]).isEmpty());
        // the higher weight first, also when under 1 apart
        LocatingResult lighter = r.clone();
        lighter.w = 1.4f;
        ArrayList<LocatingResult> sorted = new ArrayList<>(Arrays.asList(lighter, r));
        Collections.sort(sorted);
        // The weights 2 and 1.4 differ by 0.6, so the order must come from comparing the floats,
        // not from a difference cut to an integer.
        assertEquals(2, sorted.get(0).w, 0);
    }

    @Test
    public void surveyLinesAndSqliteLogsParseToScans() {
        LocatingEmulator emulator = new LocatingEmulator(tmp.getRoot(), null);
        ArrayList<LocatingInfo.ScanInfo> line = emulator.emulatorLine(3, "0\tp\t116.123456\t39.5\t<wifi>aa:bb:cc:dd:ee:01\t-50</wifi>\t<wifi>aa:bb:cc:dd:ee:02\t-60");
        assertEquals(2, line.size());
        assertEquals(-60, line.get(1).mLevel);
        // Worked: 116.123456 keeps its six fractional digits, 123456, from bit 40 up; 39.5 gives
        // 500000 in bits 16 to 39; and the floor argument 3 fills the low bits.
        assertEquals(123456L << 40 | 500000L << 16 | 3, line.get(0).mTimestamp);
        assertTrue(emulator.emulatorLine(3, "no wifi here").isEmpty());
        // Coordinates that do not parse as numbers drop the whole line.
        assertTrue(emulator.emulatorLine(3, "0\tp\tx\ty\t<wifi>aa:bb:cc:dd:ee:01\t-50").isEmpty());

        // Entries are split at ;; and their fields at ><, and the given 5 becomes each scan's
        // timestamp.
        ArrayList<LocatingInfo.ScanInfo> log = emulator.parseWifiData("aa:bb:cc:dd:ee:01><n><-40;;aa:bb:cc:dd:ee:02><n><-45", 5);
        assertEquals(2, log.size());
        assertEquals(-45, log.get(1).mLevel);
        assertEquals(5, log.get(1).mTimestamp);
        // A text with just one access point yields no scans.
        assertTrue(emulator.parseWifiData("aa:bb:cc:dd:ee:01><n><-40", 5).isEmpty());
        // one floor apart outweighs any distance on a floor
        assertTrue(emulator.distance(1, 2) > emulator.distance(999999L << 40 | 1, 1));
    }

    @Test
    public void blurSpreadsAPeakAndKeepsTheMass() {
        double[] grid = new double[7 * 5];
        grid[2 * 7 + 3] = 1;
        double[] blurred = GaussianUtils.doBlur(grid, 2, 7, 5);
        assertEquals(1, Arrays.stream(blurred).sum(), 1e-9);
        grid[0] = 2;
        // Mass is kept at a corner too, because blur divides each value by the sum of only the
        // kernel weights inside the grid: at column 0 with r 2 that is 1 + 0.607 + 0.135, about
        // 1.74.
        assertEquals(3, Arrays.stream(GaussianUtils.doBlur(grid, 2, 7, 5)).sum(), 1e-9);
        assertTrue(blurred[2 * 7 + 3] < 1);
        assertEquals(blurred[2 * 7 + 2], blurred[2 * 7 + 4], 1e-12);
        assertEquals(blurred[1 * 7 + 3], blurred[3 * 7 + 3], 1e-12);
        assertEquals(0.5, Arrays.stream(GaussianUtils.normalization(new double[]{1, 1}, 4)).sum(), 0);
        // At the mean with std 1 the density is 1/sqrt(2π), about 0.399.
        assertEquals(1 / Math.sqrt(2 * Math.PI), GaussianUtils.pdf(3, 3, 1), 1e-12);
    }
}
