/*
 * Shared fixture for the manager tests. Before each test it writes B1's fingerprints to a
 * temporary folder, starts a LocatingServerStub on them, and gets the manager with a main-looper
 * handler that copies each message into messages. Helpers switch the device network between Wi-Fi
 * and mobile, broadcast Wi-Fi scans for a grid point, and run the main looper until a condition or
 * message appears. After each test the manager is destroyed and the server stopped.
 */
package com.belnezo.indoor.locating.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belnezo.indoor.stub.LocatingServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's part: a manager on the application, its messages kept as they reach the app's
 * handler, the locating server stand-in on building B1's fingerprints, and the device's Wi-Fi.
 * B1 has floor 1 with a 3 x 3 grid of points 100 millionths of a degree apart and four access
 * points at its corners; each point's RSSI falls 8 dB per grid step from an access point.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LocatingTestBase {
    static final String B1 = "B1";
    /**
     * X0 and Y0 are the origin in millionths of a degree; x and y divide by 1e6.
     */
    static final int X0 = 116315500, Y0 = 39978300, FLOOR = 1;
    static final String[] MACS = {"00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:03", "00:11:22:33:44:04"};
    /**
     * Grid position of each access point, in MACS order.
     */
    static final int[][] CORNERS = {{0, 0}, {2, 0}, {0, 2}, {2, 2}};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    File fingerprints;
    LocatingServerStub server;
    LocatingManager manager;
    /**
     * Holds copies, because the looper recycles a Message once handleMessage returns, so storing
     * msg itself would leave an object that gets reused.
     */
    final List<Message> messages = new ArrayList<>();

    @Before
    public void setUpManager() throws IOException {
        app = RuntimeEnvironment.getApplication();
        fingerprints = tmp.newFolder("server");
        writeBuilding(new File(fingerprints, B1));
        // Passes port 0 and reads the port in use back through getPort for the address.
        server = new LocatingServerStub(fingerprints, 0);
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        manager = LocatingManager.getLocatingManager(app, handler);
        assertNotNull(manager);
        manager.setServerAddr("127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDownManager() {
        LocatingManager.destroy();
        // Waits until the static instance is cleared, so the next test's getLocatingManager builds
        // a fresh manager.
        waitFor(() -> LocatingManager.mLocatingManager == null);
        server.stop();
    }

    static int rssi(int i, int j, int ap) {
        // Uses the Manhattan distance in grid steps: rssi(0, 1, 3), with access point 3 at (2, 2),
        // is -30 - 8 × 3 = -54.
        return -30 - 8 * (Math.abs(i - CORNERS[ap][0]) + Math.abs(j - CORNERS[ap][1]));
    }

    // One blob per access point, in LocatingFileSource's layout
    static void writeBuilding(File dir) throws IOException {
        dir.mkdirs();
        for (int ap = 0; ap < MACS.length; ap++) {
            ByteBuffer blob = ByteBuffer.allocate(14 + 9 * 5);
            // The header takes 14 bytes: two ints for the origin, two bytes, and the point count
            // 9. Each point then takes 5 bytes, two short offsets and an RSSI byte.
            blob.putInt(X0).putInt(Y0).put((byte) 1).put((byte) FLOOR).putInt(9);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    blob.putShort((short) (-100 * i)).putShort((short) (-100 * j)).put((byte) rssi(i, j, ap));
                }
            }
            // Each file is named by the MAC with its colons turned to underscores.
            Files.write(new File(dir, MACS[ap].replace(':', '_')).toPath(), blob.array());
        }
    }

    static double x(int i) {
        // x(1) = (116315500 + 100) / 1e6 = 116.3156.
        return (X0 + 100 * i) / 1e6;
    }

    static double y(int j) {
        return (Y0 + 100 * j) / 1e6;
    }

    void setWifi(boolean on) {
        setWifi(app, on);
    }

    static void setWifi(Context app, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network stays connected either way; only the type changes, and that type is what
        // MapUtils.isWifi checks.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    // The device scans at grid point (i, j)
    void scanAt(int i, int j) {
        scanAt(app, i, j);
    }

    static void scanAt(Context app, int i, int j) {
        int[] levels = new int[MACS.length];
        for (int ap = 0; ap < MACS.length; ap++) levels[ap] = rssi(i, j, ap);
        scan(app, MACS, levels);
    }

    void scan(String[] macs, int[] levels) {
        scan(app, macs, levels);
    }

    static void scan(Context app, String[] macs, int[] levels) {
        // A broadcast sent before the manager registers its scan receiver would be lost, so this
        // waits for the registration first.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        List<ScanResult> results = new ArrayList<>();
        for (int k = 0; k < macs.length; k++) {
            ScanResult sr = new ScanResult();
            sr.BSSID = macs[k];
            sr.SSID = "ap" + k;
            sr.level = levels[k];
            sr.frequency = 2412;
            results.add(sr);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Delivers the broadcast on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void startOffline() {
        manager.setLocationInteval(0);
        manager.setBuilding(B1);
        waitFor(() -> B1.equals(manager.getBuilding()));
        manager.start();
    }

    // One offline fix at (0, 0), which brings B1's fingerprints into SQLite
    void locateOnceOffline() {
        setWifi(true);
        startOffline();
        scanAt(0, 0);
        await(3);
        waitFor(() -> manager.getDataDownloaded(B1) == 100);
    }

    // Runs the main looper and moves the clock until the condition holds, ten seconds at most
    static void waitFor(BooleanSupplier condition) {
        // Each round checks first, then moves the looper clock 10 ms and sleeps 25 ms so other
        // threads progress. A timeout does not fail here; callers such as await check afterwards.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Lets the messages in flight arrive
    static void settle() {
        int[] rounds = {0};
        // Runs a fixed 20 rounds, counted in an array because a lambda cannot change a local.
        waitFor(() -> ++rounds[0] > 20);
    }

    // The published fix (message 3) is fingerprint point (i, j)
    void assertLocatedAt(int i, int j) {
        // Bundle keys are Data or List followed by the message number.
        LocatingResult best = await(3).getData().getParcelable("Data3");
        assertEquals(x(i), best.x, 1e-9);
        assertEquals(y(j), best.y, 1e-9);
    }

    Message await(int what) {
        waitFor(() -> find(what) != null);
        Message msg = find(what);
        // A timeout shows up here as a failure naming the message number.
        assertNotNull("message " + what, msg);
        return msg;
    }

    Message find(int what) {
        // Returns the earliest match, iterating over a copy of the list.
        for (Message m : new ArrayList<>(messages)) if (m.what == what) return m;
        return null;
    }

    ArrayList<LocatingResult> results(Message msg) {
        return msg.getData().getParcelableArrayList("List" + msg.what);
    }
}
