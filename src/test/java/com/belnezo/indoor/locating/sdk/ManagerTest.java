/*
 * Drives LocatingManager directly through the manager and server that LocatingTestBase sets up.
 * The tests cover the server URL and its debug toast, stored values, version strings, options,
 * history smoothing per floor, and the probability grid that Wi-Fi results sharpen and step
 * updates shift. The grid test depends on call order: setDegree, then initGrid, before any filter
 * call reads arrProDis.
 */
package com.belnezo.indoor.locating.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class ManagerTest extends LocatingTestBase {

    /**
     * Sets only x, y and the floor, and ResultRulesTest reuses it; every other field keeps what
     * the LocatingResult constructor gives.
     */
    static LocatingResult result(double x, double y, int z) {
        LocatingResult r = new LocatingResult();
        r.x = x;
        r.y = y;
        r.z = z;
        return r;
    }

    @Test
    public void serverAddressAndParamsMakeTheUrlAndTestAddressesToast() {
        String addr = "127.0.0.1:" + server.getPort();
        assertTrue(manager.mServer.mUrl.startsWith("http://" + addr + "/wifilocationV2/?div="));
        manager.setServerParams("Android", "1", "2", "3");
        assertEquals("http://" + addr + "/wifilocationV2/", manager.getServerAddr());
        // The four arguments fill div, dip, dic and diu in that order, while getServerAddr keeps
        // only the part before the query.
        assertEquals("http://" + addr + "/wifilocationV2/?div=Android&dip=1&dic=2&diu=3", manager.mServer.mUrl);
        assertEquals(manager.mServer.mUrl, manager.mLocatingLog.mServerUrl);
        try {
            // Enabling the check toasts the current address at once; the finally block turns it
            // off so later tests see no toasts.
            LocatingManager.useDebugCheck(true);
            assertEquals("服务器地址：" + addr + "/wifilocationV2/", ShadowToast.getTextOfLatestToast());
            int shown = ShadowToast.shownToastCount();
            manager.setServerAddr("locating.example.com:80");
            // The toast count must not change for this address, while the next address must toast
            // exactly as given.
            assertEquals(shown, ShadowToast.shownToastCount());
            manager.setServerAddr("test.example.com");
            assertEquals("服务器地址：test.example.com", ShadowToast.getTextOfLatestToast());
        } finally {
            LocatingManager.useDebugCheck(false);
        }
    }

    @Test
    public void valuesAreKeptUpdatedAndDeleted() {
        manager.setValue("key", "one");
        assertEquals("one", manager.getValue("key"));
        manager.setValue("key", "two");
        assertEquals("two", manager.getValue("key"));
        manager.setValue("key", "");
        assertEquals("", manager.getValue("key"));
    }

    @Test
    public void versionsComeFromTheSdkAndItsEngine() {
        assertEquals("1.1.1", LocatingManager.getVersion());
        assertEquals("1510191658", LocatingManager.getSubVersion());
        // The native engine must report the same version as the Java side, so both change
        // together.
        assertEquals(LocatingManager.getVersion(), LocatingManager.jniGetVersion());
        assertFalse("-".equals(LocatingManager.jniGetSubVersion()));
    }

    @Test
    public void optionsKeepTheirValuesAndHistorySmoothsResults() {
        assertEquals("10", manager.getOption("mLocatingValidDistance"));
        assertEquals(0, manager.setOption("mLocatingSelectFloor", "2"));
        assertEquals("2", manager.getOption("mLocatingSelectFloor"));
        assertEquals("10", manager.getOption("mLocatingValidDistance"));
        assertTrue(manager.isDebug(true));
        assertFalse(manager.isDebug(false));

        // Clears the engine's history so the first call below has nothing earlier to smooth with.
        LocatingJni.jniReset();
        ArrayList<LocatingResult> first = manager.locatingHistory(new ArrayList<>(Arrays.asList(result(1, 1, 2), result(9, 9, 2))));
        assertEquals(2, first.size());
        assertEquals(1, first.get(0).x, 1e-9);
        ArrayList<LocatingResult> second = manager.locatingHistory(new ArrayList<>(Arrays.asList(result(3, 5, 2))));
        // The new point is averaged with the previous first result on the same floor: (1+3)/2 = 2
        // and (1+5)/2 = 3.
        assertEquals(2, second.get(0).x, 1e-9);
        assertEquals(3, second.get(0).y, 1e-9);
        // another floor starts again
        ArrayList<LocatingResult> third = manager.locatingHistory(new ArrayList<>(Arrays.asList(result(7, 7, 3))));
        // Floor 3 differs from the history's floor 2, so nothing is averaged and x stays 7.
        assertEquals(7, third.get(0).x, 1e-9);
        assertTrue(manager.locatingHistory(new ArrayList<>()).isEmpty());
    }

    static int largest(double[] grid) {
        int best = 0;
        for (int i = 0; i < grid.length; i++) if (grid[i] > grid[best]) best = i;
        return best;
    }

    @Test
    public void gridFilterFollowsWifiAndPdr() {
        // 10 x 8 cells of 3 units
        manager.setDegree(121470030, 31230024, 121470000, 31230000);
        // Read as millionths of a degree, the corners span 30 by 24, so cells of 3 give 10
        // columns, 8 rows and 80 cells.
        assertTrue(manager.initGrid(0.3f));
        assertEquals(80, manager.arrProDis.length);
        manager.findCenter(manager.arrProDis);
        assertEquals(4.5, manager.lastGaX.getMean(), 1e-9);
        // Offsets of 22 and 13 from the lower corner, divided by 3 and truncated, give column 7
        // and row 4.
        assertArrayEquals(new int[]{7, 4}, manager.transferDegree2Gird(121.470022, 31.230013));

        LocatingResult fix = result(121.470022, 31.230013, 4);
        fix.w = 1;
        manager.wifiUpdate(new ArrayList<>(Arrays.asList(result(121.470001, 31.230001, 4), fix)));
        assertEquals(4, manager.lastFloor);
        // Cells are stored row by row, so row 4, column 7 is index 47.
        assertEquals(4 * 10 + 7, largest(manager.arrProDis));
        assertEquals(1, Arrays.stream(manager.arrProDis).sum(), 1e-9);
        // the center and spread come from the cells near the top, not from the whole grid
        assertEquals(7, manager.lastGaX.getMean(), 0.1);
        assertEquals(4, manager.lastGaY.getMean(), 0.1);
        assertTrue(manager.lastGaX.getVar() < 4 && manager.lastGaY.getVar() < 4);

        double[] peak = new double[80];
        Arrays.fill(peak, 0.002);
        peak[2 * 10 + 3] = 1 - 79 * 0.002;
        manager.arrProDis = peak;
        // The peak moves 2 columns and 1 row, from column 3, row 2 to column 5, row 3, which is
        // index 35.
        manager.pdrUpdate(2, 1);
        assertEquals(3 * 10 + 5, largest(manager.arrProDis));
        assertEquals(1, Arrays.stream(manager.arrProDis).sum(), 1e-9);

        // 5 x 4 cells of 6 units
        assertTrue(manager.initGrid(0.6f));
        assertEquals(20, manager.arrProDis.length);
        // With cells of 6, the same offsets give 22/6 and 13/6 truncated: column 3 and row 2.
        assertArrayEquals(new int[]{3, 2}, manager.transferDegree2Gird(121.470022, 31.230013));
    }
}
