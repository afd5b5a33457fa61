/*
 * Checks the version query and the full download of B1 over Wi-Fi, then that cleanBuilding removes
 * the building again.
 */
package com.belnezo.indoor.locating.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.Test;

import java.util.ArrayList;

public class DataTest extends LocatingTestBase {

    @Test
    public void checkDataVersionThenDownloadStoresEveryFingerprint() {
        setWifi(true);
        manager.setBuilding(B1);
        manager.checkDataVersion(B1);
        Message version = await(6);
        // Message 6 carries the version result under Int6, and the MAC count is known once it
        // arrives.
        assertEquals(0, version.getData().getInt("Int6"));
        assertEquals(MACS.length, manager.getMacCount());

        manager.downloadData(B1);
        // Messages 18 and 7 each report the number of fingerprints, one per access point.
        assertEquals(MACS.length, await(18).getData().getInt("Int18"));
        assertEquals(MACS.length, await(7).getData().getInt("Int7"));
        assertEquals(100f, manager.getDataDownloaded(B1), 0);
        assertTrue(manager.getDatabaseInfo().contains("\n" + B1 + "\t"));

        manager.cleanBuilding();
        assertEquals(0, manager.getMacCount());
        assertEquals(0f, manager.getDataDownloaded(B1), 0);
    }
}
