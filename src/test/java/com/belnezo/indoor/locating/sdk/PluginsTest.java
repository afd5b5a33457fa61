/*
 * Runs the IndoorLocation, Speak and SystemVolume plug-ins through execute with JSON arguments and
 * checks the replies their callbacks collect. IndoorLocation is driven against the base's manager
 * and test server. The Speak and SystemVolume tests read the music stream volume back from the
 * AudioManager. Each test also sends an unknown action and expects execute to return false.
 */
package com.belnezo.indoor.locating.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.belnezo.navi.Code;
import com.belnezo.navi.location.IndoorLocation;
import com.belnezo.navi.speaknative.Speak;
import com.belnezo.navi.systemvolume.SystemVolume;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The plug-ins as Cordova runs them: initialized with the activity, then execute with a callback. */
public class PluginsTest extends LocatingTestBase {

    /**
     * Collects every result in order instead of passing it on, so a test can read replies sent at
     * any time after execute.
     */
    static class Callback extends CallbackContext {
        final List<PluginResult> results = new ArrayList<>();

        Callback() {
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /**
         * Fails for plain-text replies such as isLocating's "1", which are read with getMessage
         * instead.
         */
        JSONObject json(int i) throws JSONException {
            return new JSONObject(results.get(i).getMessage());
        }

        int find(String code) {
            // Matches the compact text "code":"X" without spaces and returns the first match, or
            // -1 when there is none.
            for (int i = 0; i < results.size(); i++) if (results.get(i).getMessage().contains("\"code\":\"" + code + "\"")) return i;
            return -1;
        }
    }

    <T extends CordovaPlugin> T plugin(T plugin) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives each plug-in its own new activity, a service name equal to its class name and no
        // web view, the setup Cordova does before execute.
        plugin.privateInitialize(plugin.getClass().getSimpleName(), new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
        return plugin;
    }

    Callback execute(CordovaPlugin plugin, String action, String args) throws JSONException {
        Callback callback = new Callback();
        // The action is the failure message, so an action that execute does not handle is named in
        // the report.
        assertTrue(action, plugin.execute(action, new JSONArray(args), callback));
        return callback;
    }

    int volume() {
        return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void indoorLocationWatchesTheLocation() throws Exception {
        IndoorLocation location = plugin(new IndoorLocation());
        setWifi(true);
        manager.setLocationInteval(0);
        Callback watch = execute(location, "watchLocation", "[\"B1\"]");
        assertEquals(Code.startTest, watch.json(0).getString("code"));
        // Scanning waits until the manager has taken the building the watch asked for.
        waitFor(() -> B1.equals(manager.getBuilding()));
        scanAt(2, 1);
        // the download's end may come first
        waitFor(() -> watch.find(Code.SUCCESS) >= 0);
        int at = watch.find(Code.SUCCESS);
        JSONObject located = watch.json(at);
        assertEquals(x(2), located.getJSONObject("location").getDouble("x"), 1e-9);
        assertEquals(y(1), located.getJSONObject("location").getDouble("y"), 1e-9);
        assertEquals(FLOOR, located.getJSONObject("location").getInt("z"));
        // The reply keeps the callback, so later positions can still reach the watch.
        assertTrue(watch.results.get(at).getKeepCallback());

        // isLocating answers with a plain "1" or "0", not JSON.
        assertEquals("1", execute(location, "isLocating", "[]").results.get(0).getMessage());
        assertEquals(B1, execute(location, "getBdid", "[]").json(0).getString("msg"));
        assertEquals(Code.sendOk, execute(location, "clearWatch", "[]").json(0).getString("code"));
        // clearWatch answers before the manager has stopped, so the test waits before asking
        // again.
        waitFor(() -> !manager.isLocating());
        assertEquals("0", execute(location, "isLocating", "[]").results.get(0).getMessage());
        assertFalse(location.execute("locate", new JSONArray(), new Callback()));
    }

    @Test
    public void speakSaysTheTextAndSetsTheVolume() throws Exception {
        Speak speak = plugin(new Speak());
        assertTrue(execute(speak, "cancel", "[]").results.isEmpty());
        Callback init = execute(speak, "init", "[{\"VOICE_NAME\":\"xiaoyan\",\"SPEED\":\"50\",\"PITCH\":\"50\",\"KEY_REQUEST_FOCUS\":\"true\"}]");
        // init answers with the current music volume as text.
        assertEquals(String.valueOf(volume()), init.results.get(0).getMessage());

        Callback stopped = execute(speak, "speak", "[{\"text\":\"hello again\"}]");
        Callback cancel = execute(speak, "cancel", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A speak cancelled before it finishes gets no reply, even after 5 seconds of main-looper
        // time, and cancel itself sends none.
        assertTrue(stopped.results.isEmpty());
        assertTrue(cancel.results.isEmpty());

        // speaks again after a cancel; the end event reaches the speak call, not the calls after it
        Callback say = execute(speak, "speak", "[{\"text\":\"hello\"}]");
        int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        execute(speak, "setSystemVolume", "[0.5]");
        // Half the maximum is truncated to an int: a maximum of 15 would give 7.
        assertEquals(max / 2, volume());
        Callback get = execute(speak, "getSystemVolume", "[]");
        assertEquals(String.valueOf(max / 2), get.results.get(0).getMessage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("end", say.json(0).getString("type"));
        assertEquals(1, get.results.size());
        execute(speak, "silence", "[{\"silence\":true}]");
        assertEquals(0, volume());
        execute(speak, "silence", "[{\"silence\":false,\"systemVolume\":3}]");
        // silence true sets the volume to 0; silence false sets systemVolume as an absolute level,
        // here 3, not as a fraction.
        assertEquals(3, volume());
        assertFalse(speak.execute("sing", new JSONArray(), new Callback()));
    }

    @Test
    public void systemVolumeSetsAFractionOfTheMaximum() throws Exception {
        SystemVolume plugin = plugin(new SystemVolume());
        Callback callback = execute(plugin, "setSystemVolume", "[0.4]");
        int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The fraction is truncated: a maximum of 15 with 0.4 gives 6.
        assertEquals((int) (max * 0.4), volume());
        // getStatus returns an int, so it is compared with the OK constant's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), callback.results.get(0).getStatus());
        assertFalse(plugin.execute("mute", new JSONArray(), new Callback()));
    }
}
