/*
 * Carries locating events between threads as Android messages whose payload sits in the message's
 * Bundle. Each send overload stores one value under a key built from a type prefix plus the
 * message id, such as "Float9" for a float sent with msgPressure, together with a "ReturnCode"
 * entry. The matching getMessage* method reads the value back using msg.what. A sender and its
 * receiver must agree on both the id and the value type, because a getter for another type finds
 * no key and yields the Bundle default. The setMessage* methods change an existing message's
 * payload or return code in place.
 */
package com.belnezo.indoor.locating.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.belnezo.indoor.library.MapLog;

import java.util.ArrayList;

class LocatingHandler extends Handler {
	/**
	 * Message ids used as Message.what; the same number also forms part of every payload key.
	 */
	static final int msgWifiScan = 0;
	static final int msgScanInfoList = 1;
	static final int msgHttpResponse = 2;
	public static final int msgLocatingResult = 3;
	public static final int msgLocatingBuilding = 4;
	public static final int msgDataByMac = 5;
	public static final int msgDataVersion = 6;
	public static final int msgDownloadComplete = 7;
	public static final int msgLocatingFailed = 8;
	static final int msgPressure = 9;
	static int msgSensorData = 10;
	static int msgAccelerome = 11;
	static int msgMagnetic = 12;
	static int msgGyroscope = 13;
	static int msgPDRWalking = 14;
	static int msgPDRStopWalk = 15;
	static int msgPDRTuring = 16;
	public static final int msgPDRAddStep = 17;
	public static final int msgDownloading = 18;
	static final int msgTimer = 19;
	public static final int msgNeedOnline = 20;
	public static final int msgLocatingNotHere = 21;
	public static final int msgLocatingNotSure = 22;
	public static final int msgLocatingNotKnow = 23;

	static final int msgLocatingStart = 24;
	static final int msgLocatingStop = 25;
	static final int msgSetBuilding = 26;
	public static final int msgInBuilding = 27;
	public static final int msgLocatingBuildings = 28;
	static final int msgLocatingDestroy = 29;
	public static final int msgIsLocating = 31;

	/**
	 * Return codes stored under "ReturnCode"; rcOK is 0, the same value an absent entry reads back
	 * as.
	 */
	public static final int rcOK = 0;
	public static final int rcNetworkError = 1;
	public static final int rcServerError = 2;
	public static final int rcLocalError = 3;

	/**
	 * Takes the message from this handler's pool so it is delivered to this handler's own
	 * handleMessage; returns false when sendMessage fails, as it does once the looper is quitting.
	 */
	boolean send(int what, int rc, Parcelable value) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("Data" + what, value);
		bundle.putInt("ReturnCode", rc);
		Message m = this.obtainMessage(what);
		m.setData(bundle);
		return this.sendMessage(m);
	}

	boolean send(int what, int rc, ArrayList<? extends Parcelable> list) {
		Bundle bundle = new Bundle();
		// Lists use the "List" prefix, so getMessageData on the same message returns null.
		bundle.putParcelableArrayList("List" + what, list);
		bundle.putInt("ReturnCode", rc);
		Message m = this.obtainMessage(what);
		m.setData(bundle);
		return this.sendMessage(m);
	}

	boolean send(int what, int rc, byte[] value) {
		Bundle bundle = new Bundle();
		bundle.putByteArray("Bytes" + what, value);
		bundle.putInt("ReturnCode", rc);
		Message m = this.obtainMessage(what);
		m.setData(bundle);
		return this.sendMessage(m);
	}

	boolean send(int what, int rc, String value) {
		Bundle bundle = new Bundle();
		bundle.putString("String" + what, value);
		bundle.putInt("ReturnCode", rc);
		Message m = this.obtainMessage(what);
		m.setData(bundle);
		return this.sendMessage(m);
	}

	boolean send(int what, int rc, int value) {
		Bundle bundle = new Bundle();
		bundle.putInt("Int" + what, value);
		bundle.putInt("ReturnCode", rc);
		Message m = this.obtainMessage(what);
		m.setData(bundle);
		return this.sendMessage(m);
	}

	boolean send(int what, int rc, float value) {
		Bundle bundle = new Bundle();
		bundle.putFloat("Float" + what, value);
		bundle.putInt("ReturnCode", rc);
		Message m = this.obtainMessage(what);
		m.setData(bundle);
		return this.sendMessage(m);
	}

	boolean send(int what, int rc, float[] value) {
		Bundle bundle = new Bundle();
		bundle.putFloatArray("FloatArr" + what, value);
		bundle.putInt("ReturnCode", rc);
		Message m = this.obtainMessage(what);
		m.setData(bundle);
		return this.sendMessage(m);
	}

	void setMessageReturnCode(Message msg, int rc) {
		// getData creates the Bundle if the message has none, so these setters also work on
		// messages sent without a payload.
		msg.getData().putInt("ReturnCode", rc);
	}

	void setMessageData(Message msg, Parcelable data) {
		msg.getData().putParcelable("Data" + msg.what, data);
	}

	void setMessageString(Message msg, String data) {
		msg.getData().putString("String" + msg.what, data);
	}

	<T extends Parcelable> void setMessageData(Message msg, ArrayList<T> data) {
		msg.getData().putParcelableArrayList("List" + msg.what, data);
	}

	@SuppressWarnings("unchecked")
	<T extends Parcelable> T getMessageData(Message msg) {
		// The cast is unchecked: a wrong T only fails with ClassCastException at the point where
		// the caller uses the value.
		return (T) msg.getData().getParcelable("Data" + msg.what);
	}

	@SuppressWarnings("unchecked")
	<T extends Parcelable> ArrayList<T> getMessageList(Message msg) {
		return (ArrayList<T>) msg.getData().getParcelableArrayList("List" + msg.what);
	}

	byte[] getMessageBytes(Message msg) {
		return msg.getData().getByteArray("Bytes" + msg.what);
	}

	String getMessageString(Message msg) {
		return msg.getData().getString("String" + msg.what);
	}

	int getMessageInt(Message msg) {
		// A missing key gives 0 here and in getMessageFloat, while the array getters give null.
		return msg.getData().getInt("Int" + msg.what);
	}

	float getMessageFloat(Message msg) {
		return msg.getData().getFloat("Float" + msg.what);
	}

	float[] getMessageFloatArr(Message msg) {
		return msg.getData().getFloatArray("FloatArr" + msg.what);
	}

	int getMessageReturnCode(Message msg) {
		// A message with no return code reads as 0, i.e. rcOK.
		int rc = msg.getData().getInt("ReturnCode");
		MapLog.logd("ReturnCode=" + rc);
		return rc;
	}
}
