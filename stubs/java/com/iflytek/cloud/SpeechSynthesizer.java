// Stand-in for the iFlytek speech SDK (a cloud speech engine that can't be had here): only the members that Speak calls.
// No sound is made: startSpeaking reports begin, progress over the text and completion on the
// main looper, at the pace a voice would speak it.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class SpeechSynthesizer {
    static final int MS_PER_CHAR = 200;

    final Handler mHandler = new Handler(Looper.getMainLooper());
    final HashMap<String, String> mParams = new HashMap<>();

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        final SpeechSynthesizer tts = new SpeechSynthesizer();
        tts.mHandler.post(() -> listener.onInit(0));
        return tts;
    }

    public boolean setParameter(String key, String value) {
        mParams.put(key, value);
        return true;
    }

    public int startSpeaking(final String text, final SynthesizerListener listener) {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(listener::onSpeakBegin);
        final int n = text.length();
        for (int i = 1; i <= n; i++) {
            final int end = i;
            mHandler.postDelayed(() -> listener.onSpeakProgress(end * 100 / n, end - 1, end), (long) i * MS_PER_CHAR);
        }
        mHandler.postDelayed(() -> listener.onCompleted(null), (long) n * MS_PER_CHAR);
        return 0;
    }

    public void stopSpeaking() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
