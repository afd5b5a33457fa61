package com.belnezo.indoor.locating.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.Test;

import java.util.ArrayList;

public class WifiLocatingTest extends LocatingTestBase {

    @Test
    public void offlineLocatingDownloadsFingerprintsAndPublishesTheScannedPoint() {
        setWifi(true);
        startOffline();
        scanAt(1, 2);
        Message msg = await(3);
        LocatingResult best = msg.getData().getParcelable("Data3");
        assertEquals(x(1), best.x, 1e-9);
        assertEquals(y(2), best.y, 1e-9);
        assertEquals(FLOOR, best.z);
        ArrayList<LocatingResult> list = results(msg);
        assertTrue(list.size() > 1);
        // kept in SQLite: every MAC of the building, with its fingerprint
        waitFor(() -> manager.getDataDownloaded(B1) == 100);
        assertEquals(100f, manager.getDataDownloaded(B1), 0);
        assertEquals(MACS.length, manager.getMacCount());
        manager.stop();
        waitFor(() -> !manager.isLocating());
        assertTrue(!manager.isLocating());
    }
}
