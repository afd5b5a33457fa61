package com.belnezo.indoor.locating.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.belnezo.indoor.stub.LocatingServerStub;
import com.belnezo.navi.location.IndoorLocation;
import com.belnezo.navi.speaknative.Speak;
import com.belnezo.navi.systemvolume.SystemVolume;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * Example, not part of the test run: mvn -B test -Dtest=LocatingExample
 * An app (a Robolectric activity) uses the SDK against the locating server stand-in, and a Cordova
 * app's JavaScript calls the three plug-ins through Cordova's PluginManager. Each line starting
 * "JavaScript <-" is what JavaScript would receive.
 */
@RunWith(RobolectricTestRunner.class)
public class LocatingExample {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        // The app and its locating server, with building B1's sample fingerprints
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File data = tmp.newFolder("fingerprints");
        LocatingTestBase.writeBuilding(new File(data, LocatingTestBase.B1));
        LocatingServerStub server = new LocatingServerStub(data, 0);
        LocatingManager.getLocatingManager(activity, new Handler(Looper.getMainLooper()))
                .setServerAddr("127.0.0.1:" + server.getPort());
        LocatingTestBase.setWifi(activity, true);

        // Cordova's web view, its sendPluginResult printing what JavaScript receives
        CordovaPreferences preferences = new CordovaPreferences();
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                System.out.println("JavaScript <- " + callbackId + ": " + result.getMessage());
            }
        };
        webView.init(new CordovaInterfaceImpl(activity), Arrays.asList(
                new PluginEntry("IndoorLocation", IndoorLocation.class.getName(), true),
                new PluginEntry("Speak", Speak.class.getName(), false),
                new PluginEntry("SystemVolume", SystemVolume.class.getName(), false)), preferences);
        PluginManager plugins = webView.getPluginManager();

        plugins.exec("IndoorLocation", "watchLocation", "IndoorLocation1", "[\"B1\"]");
        // The device scans at three points of the building's grid, a second apart
        for (int[] point : new int[][]{{0, 0}, {1, 1}, {2, 1}}) {
            System.out.println("Scan at grid point " + Arrays.toString(point));
            LocatingTestBase.scanAt(activity, point[0], point[1]);
            long until = System.currentTimeMillis() + 1100;
            LocatingTestBase.waitFor(() -> System.currentTimeMillis() > until);
        }
        plugins.exec("IndoorLocation", "isLocating", "IndoorLocation2", "[]");
        plugins.exec("IndoorLocation", "clearWatch", "IndoorLocation3", "[]");

        plugins.exec("Speak", "init", "Speak1", "[{\"VOICE_NAME\":\"xiaoyan\",\"SPEED\":\"50\",\"PITCH\":\"50\",\"KEY_REQUEST_FOCUS\":\"true\"}]");
        plugins.exec("Speak", "speak", "Speak2", "[{\"text\":\"You are here\"}]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        plugins.exec("SystemVolume", "setSystemVolume", "SystemVolume1", "[0.5]");

        LocatingManager.destroy();
        server.stop();
    }
}
