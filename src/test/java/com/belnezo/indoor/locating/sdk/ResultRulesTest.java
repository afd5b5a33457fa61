/*
 * Calls getScanInfoList directly, then pushes results through send and reads the published
 * messages with the base's await and find helpers.
 */
package com.belnezo.indoor.locating.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The manager's rules on scans and results: the scan window, weights and the 2-second publishing. */
public class ResultRulesTest extends LocatingTestBase {

    static LocatingInfo.ScanInfo scan(long mac, int level) {
        LocatingInfo.ScanInfo info = new LocatingInfo.ScanInfo();
        info.mMac = mac;
        info.mLevel = level;
        return info;
    }

    @Test
    public void theScanWindowKeepsEachMacsStrongestLevelAndNeedsThreeMacs() {
        ArrayList<LocatingInfo.ScanInfo> few = new ArrayList<>(Arrays.asList(scan(1, -70), scan(2, -60)));
        assertTrue(manager.getScanInfoList(few, true).isEmpty());
        // With false the call returns null, yet its scan of MAC 1 at -65 still enters the window,
        // as the next merge shows.
        assertNull(manager.getScanInfoList(new ArrayList<>(Arrays.asList(scan(1, -65))), false));
        ArrayList<LocatingInfo.ScanInfo> merged = manager.getScanInfoList(new ArrayList<>(Arrays.asList(scan(3, -80), scan(1, -80))), true);
        // MAC 1, seen at -70, -65 and -80, keeps its strongest level, -65.
        assertEquals(3, merged.size());
        assertEquals(1, merged.get(0).mMac);
        assertEquals(-65, merged.get(0).mLevel);
        assertEquals(-60, merged.get(1).mLevel);
        // the oldest scan leaves the window of three
        merged = manager.getScanInfoList(new ArrayList<>(Arrays.asList(scan(4, -90))), true);
        assertEquals(-65, merged.get(0).mLevel);
        // The first scan leaves, so MAC 2 drops out and MACs 1, 3 and 4 remain.
        assertEquals(3, merged.size());
    }

    @Test
    public void missingWeightsAreNumberedAndResultsPublishedAtMostEveryTwoSeconds() throws InterruptedException {
        // With history off, the published results are the ones sent.
        manager.enableHistory(false);
        startOffline();
        waitFor(() -> manager.isLocating());
        ArrayList<LocatingResult> results = new ArrayList<>();
        for (float w : new float[]{5, 0, 0}) {
            LocatingResult r = ManagerTest.result(x(0), y(0), FLOOR);
            r.w = w;
            results.add(r);
        }
        manager.send(3, 0, results);
        ArrayList<LocatingResult> published = results(await(3));
        assertEquals(5, published.get(0).w, 0);
        assertEquals(4, published.get(1).w, 0);
        // Zero weights are filled by counting down from the previous weight: 5, then 4, then 3.
        assertEquals(3, published.get(2).w, 0);

        messages.clear();
        manager.send(3, 0, results);
        manager.send(3, 0, new ArrayList<LocatingResult>());
        await(22);
        // Sent within 2 seconds of the last publishing, neither list gives message 3, and message
        // 22 arrives instead.
        assertNull(find(3));
        // Waits past the 2-second gap so the next result is published.
        Thread.sleep(2100);
        LocatingResult moved = ManagerTest.result(x(1), y(0), FLOOR);
        manager.send(3, 0, new ArrayList<>(Arrays.asList(moved)));
        LocatingResult heading = await(3).getData().getParcelable("Data3");
        // the heading from the last published fix: due east
        assertEquals(90, heading.d);
    }
}
