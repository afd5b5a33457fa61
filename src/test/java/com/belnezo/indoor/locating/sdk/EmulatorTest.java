/*
 * Drives the emulator, which feeds the manager stored scans in place of live ones, from four
 * inputs: a tab-separated survey file, a SQLite log table, a building's stored fingerprints and a
 * file written by startRecord. It also checks the stored points that getFinger returns. Between
 * inputs, nextPublish lets the next fix through and clears older messages, so assertLocatedAt
 * reads the new one.
 */
package com.belnezo.indoor.locating.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

public class EmulatorTest extends LocatingTestBase {

    // The next result is published 2 s after the last
    void nextPublish() throws InterruptedException {
        Thread.sleep(2100);
        // Clearing matters because find returns the earliest message of a kind.
        messages.clear();
    }

    @Test
    public void emulatorReplaysSurveyFilesSqliteLogsAndStoredFingerprints() throws Exception {
        setWifi(true);
        File survey = tmp.newFile("1F.txt");
        StringBuilder line = new StringBuilder("0\tp\t" + x(2) + "\t" + y(1) + "\t");
        // Builds one survey line: two leading fields, longitude, latitude, then each MAC and its
        // RSSI at (2, 1) between wifi tags.
        for (int ap = 0; ap < MACS.length; ap++) line.append(ap == 0 ? "<wifi>" : "</wifi>\t<wifi>").append(MACS[ap]).append("\t").append(rssi(2, 1, ap));
        Files.write(survey.toPath(), (line + "\n").getBytes());
        manager.setBuilding(B1);
        manager.setEmulator(survey);
        manager.start();
        assertLocatedAt(2, 1);
        // For a file, getEmulator reports only the file's name.
        assertEquals("1F.txt", manager.getEmulator());

        nextPublish();
        File log = tmp.newFile("log.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(log, null);
        db.execSQL("CREATE TABLE wifi_data (_id INTEGER PRIMARY KEY, rid INTEGER, data TEXT, datetime INTEGER)");
        StringBuilder data = new StringBuilder();
        for (int ap = 0; ap < MACS.length; ap++) data.append(MACS[ap]).append("><ap><").append(rssi(1, 1, ap)).append(";;");
        // Row id 7 is the rid that setEmulator selects below.
        db.execSQL("INSERT INTO wifi_data (rid, data, datetime) VALUES (7, ?, 0)", new Object[]{data.toString()});
        db.close();
        manager.setEmulator(7, B1, log.getAbsolutePath());
        assertLocatedAt(1, 1);
        assertEquals(B1, manager.getEmulator());

        nextPublish();
        manager.setEmulator(B1);
        // one scan a stored point, the walk starting at the lowest packed point, (0, 0)
        ArrayList<ArrayList<LocatingInfo.ScanInfo>> walk = ((LocatingEmulator) manager.mSignal).mInfoLists;
        assertEquals(9, walk.size());
        assertEquals(MACS.length, walk.get(0).size());
        // Worked: X0 % 1000000 is 315500 and Y0 % 1000000 is 978300, packed with FLOOR as in the
        // survey parser.
        assertEquals(((long) (X0 % 1000000) << 40) | ((long) (Y0 % 1000000) << 16) | FLOOR, walk.get(0).get(0).mTimestamp);
        await(3);

        manager.isStep(true);
        assertTrue(manager.isStep());
        // An empty name turns the emulator off.
        manager.setEmulator("");
        assertFalse(manager.isEmulator());
        assertEquals("", manager.getEmulator());
    }

    @Test
    public void recordedScansReplayThroughTheEmulator() throws Exception {
        setWifi(true);
        startOffline();
        manager.startRecord();
        assertTrue(manager.isRecording());
        scanAt(0, 2);
        await(3);
        manager.stopRecord();
        assertFalse(manager.isRecording());
        File[] logs = new File(Environment.getExternalStorageDirectory(), "daxi/Emulator/" + B1).listFiles();
        assertEquals(1, logs.length);
        // The recording lands under external storage, in a folder named after the building.
        assertTrue(logs[0].getName().endsWith(".log"));

        nextPublish();
        manager.setEmulator(logs[0]);
        assertLocatedAt(0, 2);
        assertEquals(logs[0].getName(), manager.getEmulator());

        // with BLE in use nothing is recorded
        manager.setEmulator("");
        manager.usingBLE(true);
        manager.startRecord();
        assertFalse(manager.isRecording());
        manager.stopRecord();
    }

    @Test
    public void getFingerShowsTheStoredPoints() {
        locateOnceOffline();

        ArrayList<LocatingResult> all = manager.getFinger(B1);
        assertEquals(9, all.size());
        for (LocatingResult p : all) {
            // Without an access point given, each point's weight equals the access-point count,
            // four.
            assertEquals(MACS.length, p.w, 0);
            assertEquals(FLOOR, p.z);
        }
        assertEquals(x(0), all.get(0).x, 1e-9);
        // Points come in the order writeBuilding wrote them, j inside i, so index 2 is (0, 2) and
        // index 8 is (2, 2).
        assertEquals(y(2), all.get(2).y, 1e-9);

        ArrayList<LocatingResult> one = manager.getFinger(B1, 4 + 1);
        assertEquals(9, one.size());
        // Here w is the negated RSSI of MACS[1] at the point: at (0, 0) that is 30 + 8 × 2 = 46.
        assertEquals(-rssi(0, 0, 1), one.get(0).w, 0);
        assertEquals(x(2), one.get(8).x, 1e-9);
    }
}
