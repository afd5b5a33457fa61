/*
 * Runs whole locating sessions against the base's test server. setWifi, scan and scanAt produce
 * the scans, and await and find read the manager's numbered messages. The tests cover offline
 * download and locating, online replies and verdicts, and the switch from offline-online to
 * online. They also cover building detection three ways, the fail timeout, and log upload and
 * keeping.
 */
package com.belnezo.indoor.locating.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.belnezo.indoor.library.MapUtils;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class WifiLocatingTest extends LocatingTestBase {
    /**
     * None of these MACs is among MACS, so a scan of them alone matches nothing known for B1.
     */
    static final String[] STRANGERS = {"0a:00:00:00:00:01", "0a:00:00:00:00:02", "0a:00:00:00:00:03"};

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
        // Besides the best point in Data3, the message carries a list of more than one result.
        assertTrue(results(msg).size() > 1);
        // kept in SQLite: every MAC of the building, with its fingerprint
        waitFor(() -> manager.getDataDownloaded(B1) == 100);
        assertEquals(100f, manager.getDataDownloaded(B1), 0);
        assertEquals(MACS.length, manager.getMacCount());
        manager.stop();
        waitFor(() -> !manager.isLocating());
        assertTrue(!manager.isLocating());
    }

    @Test
    public void onlineLocatingPublishesTheServersPoint() {
        setWifi(true);
        manager.setMethod(LocatingManager.LocatingMethod.WIFI_ONLINE);
        manager.setLocationUpdateInteval(0);
        startOffline();
        scanAt(2, 0);
        assertLocatedAt(2, 0);
        // Online locating downloads no fingerprints, so no MAC is stored.
        assertEquals(0, manager.getMacCount());
    }

    @Test
    public void onlineVerdictsReachTheAppAsNotHereNotSureAndNotKnown() {
        setWifi(true);
        manager.setMethod(LocatingManager.LocatingMethod.WIFI_ONLINE);
        manager.setLocationUpdateInteval(0);
        startOffline();
        scan(STRANGERS, new int[]{-50, -60, -70});
        // Only unknown MACs give message 21, two known and one unknown give 22, and a building the
        // server lacks gives 23.
        await(21);
        scan(new String[]{MACS[0], MACS[1], STRANGERS[0]}, new int[]{-50, -60, -70});
        await(22);
        manager.setBuilding("B9");
        scanAt(0, 0);
        await(23);
        // None of the three scans publishes a position.
        assertNull(find(3));
    }

    @Test
    public void offlineOnlineTurnsOnlineWhenOffWifiWithDataMissing() {
        setWifi(false);
        manager.setMethod(LocatingManager.LocatingMethod.WIFI_OFFLINE_ONLINE);
        manager.setLocationUpdateInteval(0);
        startOffline();
        // With Wi-Fi off and no data stored, the manager switches itself to online.
        waitFor(() -> manager.useMethod() == LocatingManager.LocatingMethod.WIFI_ONLINE);
        assertEquals(LocatingManager.LocatingMethod.WIFI_ONLINE, manager.useMethod());
        scanAt(1, 1);
        LocatingResult best = await(3).getData().getParcelable("Data3");
        assertEquals(x(1), best.x, 1e-9);
        assertEquals(0, manager.getMacCount());
    }

    @Test
    public void theServerFindsTheBuildingAndTheManagerTakesIt() {
        setWifi(true);
        manager.enableBuilding(true);
        manager.setLocationInteval(0);
        manager.start();
        scanAt(0, 1);
        // Message 4 carries the building the server reports, and the manager then takes it as its
        // own.
        assertEquals(B1, await(4).getData().getString("String4"));
        waitFor(() -> B1.equals(manager.getBuilding()));
        assertEquals(B1, manager.getBuilding());
    }

    @Test
    public void inBuildingChecksTheStoredFingerprints() {
        locateOnceOffline();
        manager.inBuilding(true);
        // Two of B1's MACs plus one unknown, checked against the stored fingerprints.
        scan(new String[]{MACS[0], MACS[3], STRANGERS[0]}, new int[]{-40, -50, -60});
        assertEquals(B1, await(4).getData().getString("String4"));
        // the window merges the last scans: 5 MACs, 4 of them in B1's 4
        String summary = await(27).getData().getString("String27");
        assertTrue(summary, summary.endsWith(B1 + "\t4\t5\t4\t4"));
    }

    @Test
    public void locatingBuildingsListsTheBuildingsHoldingTheScan() {
        setWifi(true);
        manager.locatingBuildings(true);
        startOffline();
        scan(new String[]{MACS[0], MACS[1], STRANGERS[0], STRANGERS[1]}, new int[]{-40, -50, -60, -70});
        Message msg = await(28);
        assertEquals(B1, msg.getData().getString("String28"));
        ArrayList<LocatingResult.LocatingBuildingsResult> list = msg.getData().getParcelableArrayList("List28");
        assertEquals(1, list.size());
        assertEquals(2, list.get(0).count);
        // Two of the four scanned MACs are in B1, which gives 50 percent at the stronger level,
        // -40.
        assertEquals(50, list.get(0).percent);
        assertEquals(-40, list.get(0).level);
    }

    @Test
    public void noResultForTheFailTimeSendsTimeout() throws InterruptedException {
        setWifi(true);
        manager.setLocationFailTime(50);
        startOffline();
        Thread.sleep(100);
        scan(STRANGERS, new int[]{-50, -60, -70});
        // Once the 50 ms fail time has passed with no result, a scan of unknown MACs brings
        // message 8 and no position.
        await(8);
        assertNull(find(3));
    }

    @Test
    public void theLogIsPostedOnWifiAndKeptOffWifiUntilTheNextBuilding() {
        setWifi(true);
        startOffline();
        scanAt(2, 2);
        LocatingResult best = await(3).getData().getParcelable("Data3");
        // a new building sends the pending entries under the old one
        manager.setBuilding("B2");
        waitFor(() -> server.mLogs.size() == 1);
        manager.stop();
        assertEquals(1, server.mLogs.size());
        // This is the length of the text that opens each batch: serial, version, a dot and the
        // sub-version. The building name follows it.
        int bid = (MapUtils.getSerial() + LocatingManager.getVersion() + "." + LocatingManager.getSubVersion()).length();
        assertEquals(B1, new String(server.mLogs.get(0), bid, B1.length()));
        ByteBuffer batch = ByteBuffer.wrap(server.mLogs.get(0));
        // Skips the name and 8 more bytes to reach the first entry's x and y, then its count of
        // MACs.
        batch.position(bid + B1.length() + 8);
        assertEquals(best.x, batch.getDouble(), 1e-9);
        assertEquals(best.y, batch.getDouble(), 1e-9);
        assertEquals(MACS.length, batch.getShort());

        setWifi(false);
        messages.clear();
        startOffline();
        scanAt(0, 0);
        await(3);
        manager.stop();
        // With Wi-Fi off, the batch is kept in SQLite after stop instead of being posted.
        waitFor(() -> manager.mSqlite.loadLog() != null);
        assertNotNull(manager.mSqlite.loadLog());
        assertEquals(1, server.mLogs.size());

        setWifi(true);
        manager.setBuilding(B1);
        // With Wi-Fi back on, setting the building posts the kept batch and deletes it from
        // SQLite.
        waitFor(() -> server.mLogs.size() == 2 && manager.mSqlite.loadLog() == null);
        assertEquals(2, server.mLogs.size());
        assertNull(manager.mSqlite.loadLog());
    }
}
