/*
 * Each test gets a new LocatingSqlite under Robolectric and checks it through its calls only. The
 * building name in the first test holds both quote marks, so every call must keep it intact.
 */
package com.belnezo.indoor.locating.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** LocatingSqlite: buildings, their MACs and fingerprints, and the kept log batches. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    final LocatingSqlite sqlite = new LocatingSqlite();

    /**
     * Builds version data with length 100 and MACs 1 to macs as placeholders without fingerprints.
     */
    static LocatingData.LocatingBuildingData version(String bid, int version, int macs) {
        LocatingData.LocatingBuildingData data = new LocatingData.LocatingBuildingData(bid);
        data.mVersion = version;
        data.mCount = macs;
        data.mLength = 100;
        for (int i = 0; i < macs; i++) data.mMacMap.put(i + 1, new LocatingData.LocatingMacData(i + 1));
        return data;
    }

    @Test
    public void aNewVersionDropsTheBuildingsFingerprints() {
        LocatingData.LocatingBuildingData bdata = sqlite.loadBuilding("B 'x\"");
        sqlite.save(bdata, version("B 'x\"", 1, 70));
        assertEquals(70, sqlite.getMacCount("B 'x\""));
        // Right after a version is saved, both counts are 70: all MACs, and all MACs still lacking
        // data.
        assertEquals(70, sqlite.getMacsCount("B 'x\""));
        // at most 64 MACs to download at a time, placeholders only
        ArrayList<LocatingInfo.ScanInfo> todo = sqlite.loadMacs(bdata);
        // loadMacs hands out at most 64 placeholders, starting from MAC 1.
        assertEquals(64, todo.size());
        assertEquals(1, todo.get(0).mMac);

        sqlite.save(bdata, new ArrayList<>(Arrays.asList(new LocatingData.LocatingMacData(1, new byte[]{9, 9}),
                new LocatingData.LocatingMacData(500, new byte[]{7}))));
        // Data for MAC 1 lowers the missing count to 69; MAC 500 is not in the building and
        // changes neither count.
        assertEquals(69, sqlite.getMacsCount("B 'x\""));
        assertEquals(70, sqlite.getMacCount("B 'x\""));
        LocatingData.LocatingBuildingData loaded = sqlite.loadBuilding("B 'x\"");
        assertEquals(1, loaded.mVersion);
        assertEquals(70, loaded.mCount);
        sqlite.loadData(loaded, ProtocolTest.scans(0));
        // A scanned MAC the building lacks loads nothing.
        assertEquals(0, loaded.mMacMap.size());
        LocatingInfo.ScanInfo one = new LocatingInfo.ScanInfo();
        one.mMac = 1;
        sqlite.loadData(loaded, new ArrayList<>(Arrays.asList(one)));
        // The loaded fingerprint is the two bytes saved for MAC 1.
        assertEquals(2, loaded.mMacMap.get(1).mLength);

        // the same version keeps the fingerprints, a new one drops them
        sqlite.save(loaded, version("B 'x\"", 1, 70));
        assertEquals(69, sqlite.getMacsCount("B 'x\""));
        sqlite.save(loaded, version("B 'x\"", 2, 3));
        // Version 2 with 3 MACs leaves all 3 without data, while the same version 1 had kept the
        // 69.
        assertEquals(3, sqlite.getMacsCount("B 'x\""));
        assertEquals(3, sqlite.getMacCount("B 'x\""));
        assertEquals(2, sqlite.loadBuilding("B 'x\"").mVersion);
        assertTrue(sqlite.getDatabaseInfo().contains("B 'x\"\t2\t0\t3\t3\t3"));
        assertEquals(0, sqlite.getMacsCount("unknown"));
    }

    @Test
    public void inBuildingPicksTheBuildingHoldingMostScannedMacs() {
        sqlite.save(sqlite.loadBuilding("A"), version("A", 1, 2));
        sqlite.save(sqlite.loadBuilding("B"), version("B", 1, 5));
        ArrayList<LocatingInfo.ScanInfo> scans = new ArrayList<>();
        for (int mac = 1; mac <= 4; mac++) {
            LocatingInfo.ScanInfo info = new LocatingInfo.ScanInfo();
            info.mMac = mac;
            info.mLevel = -40 - mac;
            scans.add(info);
        }
        String[] found = sqlite.inBuilding(scans, null);
        assertEquals("B", found[0]);
        // B holds all four scanned MACs and A only two; the text starts with their mean level,
        // (-41-42-43-44)/4 = -42.5.
        assertTrue(found[1], found[1].startsWith("-42.5, 2"));
        // No stored building holds MAC 00:11:22:33:44:00, so the name is empty.
        assertEquals("", sqlite.inBuilding(ProtocolTest.scans(-40), null)[0]);
    }

    @Test
    public void logBatchesAreKeptUntilDeleted() {
        assertNull(sqlite.loadLog());
        sqlite.saveLog(1000, new byte[]{1, 2});
        sqlite.saveLog(2000, new byte[]{3});
        // Batch 1000, saved first and lowest, is returned first; each delLog removes one batch by
        // its key.
        Pair<Long, byte[]> first = sqlite.loadLog();
        assertEquals(1000L, (long) first.first);
        assertEquals(2, first.second.length);
        sqlite.delLog(1000);
        assertEquals(2000L, (long) sqlite.loadLog().first);
        sqlite.delLog(2000);
        assertNull(sqlite.loadLog());
    }

    @Test
    public void aFolderThatCannotBeMadeKeepsNoValues() throws IOException {
        File file = File.createTempFile("locating", null);
        file.deleteOnExit();
        // A folder under a plain file cannot be made, so both calls return an empty string.
        sqlite.mPath = new File(file, "Locating");
        assertEquals("", sqlite.setValue("key", "one"));
        assertEquals("", sqlite.getValue("key"));
    }
}
