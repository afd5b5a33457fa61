/*
 * Gives the web layer speech synthesis and media-volume control through Cordova actions. "init"
 * has to run before "speak", because setParms is where mTts is created. Synthesizer events come
 * back through mSynListener: while muted, each progress event pushes the volume back to zero, and
 * completion is reported to the latest speak caller. All the volume methods act on the music
 * stream, which is the same stream the synthesizer is told to play on.
 */
package com.belnezo.navi.speaknative;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.util.ResourceUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text-to-speech plugin. Every execute call replaces callbackContext; the end event goes to the
 * last speak call.
 */
public class Speak extends CordovaPlugin {
	SpeechSynthesizer mTts = null;
	private CallbackContext callbackContext = null;
	private CallbackContext speakCallbackContext = null;
	/**
	 * This flag is static, so every instance shares it; silence() sets it and each progress event
	 * reads it.
	 */
	private static boolean silenceFlag = false;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callback) throws JSONException {
		// setParms and the getSystemVolume branch reply through this field, so it has to be
		// assigned before dispatch.
		callbackContext = callback;
		if (action.equals("init")) {
			JSONObject parms = args.getJSONObject(0);
			setParms(parms);
		}
		// 语音播报
		else if (action.equals("speak")) {
			JSONObject utterance = args.getJSONObject(0);
			String text = utterance.getString("text");

			// Only speak replaces this context, so later calls such as cancel do not take over the
			// end event.
			speakCallbackContext = callback;
			mTts.startSpeaking(text, mSynListener);
		}
		// 停止语音播报
		else if (action.equals("cancel")) {
			// Stops the speech; the synthesizer stays for the next speak.
			if (mTts != null) mTts.stopSpeaking();
		}
		// 静音
		else if (action.equals("silence")) {
			this.silence(args.getJSONObject(0));
		}
		// 设置系统音量
		else if (action.equals("setSystemVolume")) {
			// The argument is a fraction of the maximum volume, not a raw index.
			this.setSystemVolume(args.getDouble(0));
		}
		// 获取系统当前音量
		else if (action.equals("getSystemVolume")) {
			// Replies with the raw volume index, unlike the fraction that setSystemVolume takes.
			callbackContext.success(this.getSystemVolume());
		} else {
			return false;
		}
		return true;
	}

	// 语音播报参数初始化
	public void setParms(JSONObject parms) {
		Context context = cordova.getActivity();
		SpeechUtility.createUtility(context, "appid=YOUR_APP_ID,engine_mode=auto");
		mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);
		mTts.setParameter("engine_type", "cloud");// 设置引擎类型
		
		String VOICE_NAME = "xiaoyan";// 发音人
		String PITCH = "50";// 音调
		String SPEED = "50";// 音速
		String KEY_REQUEST_FOCUS = "true";
		// The keys are read in order, so one missing key stops the rest: with only SPEED given and
		// no VOICE_NAME, SPEED stays "50".
		try {
			VOICE_NAME = parms.getString("VOICE_NAME");
			SPEED = parms.getString("SPEED");
			PITCH = parms.getString("PITCH");
			KEY_REQUEST_FOCUS = parms.getString("KEY_REQUEST_FOCUS");
		} catch (JSONException e1) {

		}
		mTts.setParameter("voice_name", VOICE_NAME);// 设置发音人
		mTts.setParameter("pitch", PITCH);// 设置音调
		mTts.setParameter("speed", SPEED);// 设置音速
		mTts.setParameter("stream_type", String.valueOf(AudioManager.STREAM_MUSIC));// 设置播放器音频流类型
		mTts.setParameter("request_audio_focus", KEY_REQUEST_FOCUS);// 设置播放合成音频是否打断音乐播放

		// init answers with the current music-stream volume index.
		this.callbackContext.success(this.getSystemVolume());
	}

	/**
	 * 拼接assets中的合成资源路径
	 */
	private String getResourcePath(Context context) {
		// Joins the common and voice asset paths with ";".
		StringBuffer tempBuffer = new StringBuffer();

		// 通用资源
		tempBuffer.append(ResourceUtil.generateResourcePath(
				context, ResourceUtil.RESOURCE_TYPE.assets, "tts/common.jet"));

		// 发音人资源
		tempBuffer.append(";");
		tempBuffer.append(ResourceUtil.generateResourcePath(context,
				ResourceUtil.RESOURCE_TYPE.assets, "tts/xiaoyan.jet"));

		return tempBuffer.toString();
	}

	/**
	 * 初始化监听。
	 */

	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
		}
	};

	/**
	 * 合成回调监听。
	 */
	private SynthesizerListener mSynListener = new SynthesizerListener() {

		@Override
		public void onSpeakBegin() {
		}

		@Override
		public void onSpeakPaused() {
		}

		@Override
		public void onSpeakResumed() {
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
			// 合成进度
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			// 播放进度
			if (silenceFlag) {
				// Called on every progress tick, so a volume raised during playback is pushed back
				// to 0.
				Speak.this.setSystemVolume(0);
			}
		}

		@Override
		public void onCompleted(SpeechError error) {
			// Not kept open, so the speak callback receives just this one event.
			fireEndEvent(Speak.this.speakCallbackContext, "end", error);// 通知一次性播放结束
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	/**
	 * If putting type fails, the event is still sent without it; a null error gives success,
	 * anything else gives error.
	 */
	private void fireEndEvent(CallbackContext callbackContext, String flag, SpeechError error) {
		JSONObject event = new JSONObject();
		try {
			event.put("type", flag);
		} catch (JSONException e) {

		}
		if (error == null)
			callbackContext.success(event);
		else
			callbackContext.error(event);
	}

	// 消除系统音量，仅针对音频流类型为3（媒体音频）
	public void silence(JSONObject parms) {
		AudioManager am = (AudioManager) cordova.getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		try {
			// A missing "silence" key, or a missing "systemVolume" when unmuting, is caught, and
			// both the volume and silenceFlag stay unchanged.
			boolean silence = parms.getBoolean("silence");
			// 静音
			if (silence) {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				silenceFlag = true;
			} else {
				int systemVolume = parms.getInt("systemVolume");
				// Here systemVolume is a raw stream index, for example the value init returned.
				am.setStreamVolume(AudioManager.STREAM_MUSIC, systemVolume, 0);
				silenceFlag = false;
			}
		} catch (JSONException e) {

		}
	}

	// 按最大音量的比例设置系统音量
	public void setSystemVolume(double volume) {
		AudioManager am = (AudioManager) cordova.getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		// The cast truncates: with a maximum of 15 and a volume of 0.5, 7.5 becomes 7. Flags 0
		// change the volume without showing any UI.
		am.setStreamVolume(AudioManager.STREAM_MUSIC,
				(int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume), 0);
	}

	// 获取系统当前音量
	public int getSystemVolume() {
		AudioManager am = (AudioManager) cordova.getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		return am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

}
