// Stand-in for the iFlytek speech SDK (a cloud speech engine that can't be had here): only the members that Speak calls.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
