/*
 * Sets Android's music stream volume from a Cordova call: execute passes the "setSystemVolume"
 * action's first argument, a fraction, to setSystemVolume and then reports success.
 */
package com.belnezo.navi.systemvolume;

import android.content.Context;
import android.media.AudioManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SystemVolume extends CordovaPlugin {

    @Override
    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("setSystemVolume")) {
            setSystemVolume(args.getDouble(0));
            callbackContext.success();
            return true;
        }
        // Any other action is declined by returning false.
        return false;
    }

    // volume is a fraction of the music stream's maximum volume
    public void setSystemVolume(double volume) {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The int cast truncates, so a maximum of 15 and a volume of 0.5 give level 7; flag 0
        // changes the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume), 0);
    }
}
