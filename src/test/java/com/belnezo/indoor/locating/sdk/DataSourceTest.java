/*
 * Checks that fingerprints can come from a local source instead of the server. Sources tried are a
 * folder of per-access-point blobs, then a SQLite file with a relationship table and one table per
 * building, and finally BLE fingerprints under external storage, matched against LE scan
 * callbacks.
 */
package com.belnezo.indoor.locating.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class DataSourceTest extends LocatingTestBase {

    @Test
    public void aFolderOrASqliteFileServesTheFingerprints() throws Exception {
        // buildings that the server lacks, so only the source can serve them
        setWifi(true);
        File folder = tmp.newFolder("files");
        writeBuilding(new File(folder, "B3"));
        manager.setDataSource(folder);
        assertEquals(folder.getAbsolutePath(), manager.getPath());
        manager.setServerAddr("127.0.0.1:" + server.getPort());
        manager.setLocationInteval(0);
        manager.setBuilding("B3");
        manager.start();
        scanAt(1, 0);
        assertLocatedAt(1, 0);

        File file = tmp.newFile("fingerprints.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The relationship row names building B2 with version 3 and algorithm type 1. Table B2
        // then holds one row per MAC: bss_id is the MAC as a long, and content is the same blob
        // the server folder has for B1.
        db.execSQL("CREATE TABLE wifi_mac_relationship (cms_id TEXT, version INTEGER, algorithm_type INTEGER)");
        db.execSQL("INSERT INTO wifi_mac_relationship VALUES ('B2', 3, 1)");
        db.execSQL("CREATE TABLE B2 (bss_id INTEGER, content BLOB)");
        for (String mac : MACS) {
            byte[] blob = Files.readAllBytes(new File(fingerprints, B1 + "/" + mac.replace(':', '_')).toPath());
            db.execSQL("INSERT INTO B2 VALUES (?, ?)", new Object[]{LocatingInfo.encodeMacLong(mac), blob});
        }
        db.close();
        manager.stop();
        manager.setDataSource(file);
        assertEquals(file.getAbsolutePath(), manager.getPath());
        manager.setServerAddr("127.0.0.1:" + server.getPort());
        // Waits past the 2 s gap between published fixes and drops old messages, so the next
        // message 3 is B2's fix.
        Thread.sleep(2100);
        messages.clear();
        manager.setBuilding("B2");
        manager.start();
        scanAt(2, 2);
        assertLocatedAt(2, 2);

        manager.setDataSource(false);
        // With the data source off, a relative path is resolved under external storage.
        manager.setPath("daxi/Other");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "daxi/Other").getAbsolutePath(), manager.getPath());
    }

    @Test
    public void bleScansLocateWithTheBleFingerprints() throws Exception {
        writeBuilding(new File(Environment.getExternalStorageDirectory(), "daxi/Finger/BLE/" + B1));
        // Declares the BLE feature on the device before BLE is turned on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        manager.usingBLE(true);
        assertTrue(manager.usingBLE());
        manager.setServerAddr("127.0.0.1:" + server.getPort());
        startOffline();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Waits until the manager has registered an LE scan callback before feeding it results.
        waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        for (int ap = 0; ap < MACS.length; ap++) {
            // a batch goes when a result comes a second after the last batch
            if (ap == MACS.length - 1) Thread.sleep(1100);
            // getRemoteDevice accepts only upper-case addresses, hence toUpperCase; each call
            // reports one access point's RSSI at (0, 1).
            callback.onLeScan(adapter.getRemoteDevice(MACS[ap].toUpperCase()), rssi(0, 1, ap), new byte[0]);
        }
        assertLocatedAt(0, 1);
    }
}
