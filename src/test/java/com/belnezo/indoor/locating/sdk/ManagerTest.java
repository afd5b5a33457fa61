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

    static LocatingResult result(double x, double y, int z) {
        LocatingResult r = new LocatingResult();
        r.x = x;
        r.y = y;
        r.z = z;
        return r;
    }

    @Test
    public void serverAddressAndParamsMakeTheUrlAndTestAddressesToast() {
        manager.setServerParams("Android", "1", "2", "3");
        String addr = "127.0.0.1:" + server.getPort();
        assertEquals("http://" + addr + "/wifilocationV2/", manager.getServerAddr());
        assertEquals("http://" + addr + "/wifilocationV2/?div=Android&dip=1&dic=2&diu=3", manager.mServer.mUrl);
        assertEquals(manager.mServer.mUrl, manager.mLocatingLog.mServerUrl);
        try {
            LocatingManager.useDebugCheck(true);
            assertEquals("服务器地址：" + addr + "/wifilocationV2/", ShadowToast.getTextOfLatestToast());
            int shown = ShadowToast.shownToastCount();
            manager.setServerAddr("locating.example.com:80");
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

        LocatingJni.jniReset();
        ArrayList<LocatingResult> first = manager.locatingHistory(new ArrayList<>(Arrays.asList(result(1, 1, 2), result(9, 9, 2))));
        assertEquals(2, first.size());
        assertEquals(1, first.get(0).x, 1e-9);
        ArrayList<LocatingResult> second = manager.locatingHistory(new ArrayList<>(Arrays.asList(result(3, 5, 2))));
        assertEquals(2, second.get(0).x, 1e-9);
        assertEquals(3, second.get(0).y, 1e-9);
        // another floor starts again
        ArrayList<LocatingResult> third = manager.locatingHistory(new ArrayList<>(Arrays.asList(result(7, 7, 3))));
        assertEquals(7, third.get(0).x, 1e-9);
        assertTrue(manager.locatingHistory(new ArrayList<>()).isEmpty());
    }

    @Test
    public void gridFilterKeepsAProbabilityGrid() {
        assertTrue(manager.initGrid(0.3f));
        assertEquals(645 * 214, manager.arrProDis.length);
        assertEquals(1, Arrays.stream(manager.arrProDis).sum(), 1e-9);
        assertArrayEquals(new int[]{320, 181}, manager.transferDegree2Gird(116.316, 39.9786));

        double[] peak = new double[manager.arrProDis.length];
        peak[320] = 1;
        manager.findCenter(peak);
        assertEquals(320, manager.lastGaX.getMean(), 1e-9);

        manager.updatexy(100, 25, 50, 25);
        manager.updateDis(manager.arrProDis);
        assertEquals(1, Arrays.stream(manager.arrProDis).sum(), 1e-9);
        int best = 0;
        for (int i = 0; i < manager.arrProDis.length; i++) if (manager.arrProDis[i] > manager.arrProDis[best]) best = i;
        assertEquals(100, best % 645);

        manager.pdrUpdate(2, 1);
        assertTrue(Arrays.stream(manager.arrProDis).allMatch(p -> p >= 0 && !Double.isNaN(p)));
        manager.wifiUpdate(new ArrayList<>(Arrays.asList(result(116.316, 39.9786, 4))));
        assertEquals(4, manager.lastFloor);
        assertTrue(manager.lastGaX.getVar() > 0);
        manager.reloadGrid();
        assertEquals(1, Arrays.stream(manager.arrProDis).sum(), 1e-9);
    }
}
