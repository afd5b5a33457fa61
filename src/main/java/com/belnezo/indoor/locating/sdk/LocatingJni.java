/*
 * Bridges Java to a native locating library, which is loaded once when the class initialises. Most
 * members are direct native entry points. The locating and locatingHistory wrappers turn Java
 * lists into arrays or bytes, call native code and decode the returned buffer into LocatingResult
 * objects. Each wrapper first stores the caller's handler in the static mHandler, which
 * onLocatingResult uses to post results back as msgLocatingResult messages.
 */
package com.belnezo.indoor.locating.sdk;

import com.belnezo.indoor.library.MapLog;

import java.util.ArrayList;

public class LocatingJni {

	static LocatingHandler mHandler;

	static {
		try {
			// A load failure is only logged, and any later native call then throws
			// UnsatisfiedLinkError.
			System.loadLibrary("LocatingSDK-" + LocatingVersion.mVersion);
			jniSetDebug(MapLog.isDebug());
		} catch (Throwable e) {
			MapLog.logd(e);
		}
	}

	static native int jniInitiate(String path);

	static native int jniSetPATH(String path);

	static native int jniDestroy();

	static native int jniSetOptions(String key, String value);

	static native int jniLocatingFinger(LocatingData.LocatingMacData[] data);

	static native byte[] jniLocating(LocatingData.LocatingMacData[] data, LocatingInfo.ScanInfo[] scanlist);

	static native int jniSetAlgorithm(int algorithm);

	static native int jniConfigAlgorithm(int algorithm);

	static native int jniReset();

	static ArrayList<LocatingResult> locating(ArrayList<LocatingData.LocatingMacData> data, ArrayList<LocatingInfo.ScanInfo> infolist, LocatingHandler handler) {
		// Stored before the native call so that callbacks reach this handler; with several
		// callers, the handler of the most recent call is the one used.
		mHandler = handler;
		ArrayList<LocatingResult> resultlist = new ArrayList<LocatingResult>();
		// Native code runs only when both lists are non-empty; otherwise an empty list is
		// returned.
		if (data != null && data.size() > 0 && infolist != null && infolist.size() > 0) {
			byte[] buf = jniLocating(data.toArray(new LocatingData.LocatingMacData[0]), infolist.toArray(new LocatingInfo.ScanInfo[0]));
			MapLog.logd("buf.length=" + (buf == null ? -1 : buf.length));
			resultlist = LocatingResult.decode(buf);
		}
		return resultlist;
	}

	static native byte[] jniLocatingHistory(byte[] data);

	static ArrayList<LocatingResult> locatingHistory(ArrayList<LocatingResult> results, LocatingHandler handler) {
		mHandler = handler;
		ArrayList<LocatingResult> resultlist = new ArrayList<LocatingResult>();
		if (results != null && results.size() > 0) {
			// History goes to native code as bytes encoded by LocatingResult and comes back in the
			// same form.
			byte[] rbuf = LocatingResult.encode(results);
			byte[] buf = jniLocatingHistory(rbuf);
			MapLog.logd("buf.length=" + (buf == null ? -1 : buf.length));
			resultlist = LocatingResult.decode(buf);
		}
		return resultlist;
	}

	static native int jniSetPressure(float pressure);

	static native int jniSetDebug(boolean debug);

	static native String jniGetVersion();

	static native String jniGetSubVersion();

	static native byte[] jniSetSensorData(byte[] data);

	static native int jniSetAccelerome(float x, float y, float z);

	static native int jniSetMagnetic(float x, float y, float z);

	static native int jniSetGyroscope(float x, float y, float z);

	static native int jniSetPDRWalking(int flag);

	static native int jniSetPDRStopWalk(int flag);

	static native int jniSetPDRTuring(int angle);

	static native int jniSetPDRAddStep(int heading);

	static native int jniEnablePDR(boolean enable);

	// 由本地库回调
	static int onLocatingResult(LocatingResult result) {
		MapLog.logd(result + "");
		// mHandler must already have been set by locating or locatingHistory, or this call throws
		// NullPointerException.
		mHandler.send(LocatingHandler.msgLocatingResult, LocatingHandler.rcOK, result);
		return 0;
	}
}
