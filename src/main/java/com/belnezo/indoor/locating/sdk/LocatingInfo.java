/*
 * Holds the Wi-Fi scan record and the MAC address conversions shared by the locating code. A MAC
 * is kept as a long whose low 48 bits are the six address bytes, most significant first. The
 * helpers convert between that long, text such as "aa:bb:cc:dd:ee:ff" and a six-byte array.
 * ScanInfo wraps one access point reading and travels between components as a Parcelable.
 */
package com.belnezo.indoor.locating.sdk;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.belnezo.indoor.library.MapLog;

class LocatingInfo {
	public static class ScanInfo implements Parcelable {
		long mMac = 0;
		String mName = "";
		int mLevel;
		int mFrequency;
		long mTimestamp;// ms

		ScanInfo() {

		}

		ScanInfo(ScanResult sr) {
			mMac = LocatingInfo.encodeMacLong(sr.BSSID);
			mName = sr.SSID;
			mLevel = sr.level;
			mFrequency = sr.frequency;
			mTimestamp = System.currentTimeMillis();
		}

		ScanInfo(ScanInfo prev) {
			mMac = prev.mMac;
			mName = prev.mName;
			mLevel = prev.mLevel;
			mFrequency = prev.mFrequency;
			mTimestamp = prev.mTimestamp;
		}

		/**
		 * Matches on MAC and level only; because it is an overload taking ScanInfo, it is chosen
		 * only when the argument's static type is ScanInfo.
		 */
		boolean equals(ScanInfo obj) {
			if (obj == null) {
				return false;
			}
			if (obj.mMac == mMac && obj.mLevel == mLevel) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			return "(\"" + LocatingInfo.macString(mMac) + "\", " + mLevel + ")";
		}

		/**
		 * Only MAC and level cross a Parcel, so an unparcelled copy has an empty name and zero
		 * frequency and timestamp; the read order must match writeToParcel.
		 */
		ScanInfo(Parcel src) {
			mMac = src.readLong();
			mLevel = src.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(mMac);
			dest.writeInt(mLevel);
		}

		@Override
		public int describeContents() {

			return 0;
		}

		public static final Parcelable.Creator<ScanInfo> CREATOR = new Parcelable.Creator<ScanInfo>() {
			@Override
			public ScanInfo createFromParcel(Parcel source) {

				return new ScanInfo(source);
			}

			@Override
			public ScanInfo[] newArray(int size) {

				return new ScanInfo[size];
			}
		};
	}

	static long encodeMacLong(String mac) {

		// Separators are stripped first, e.g. "aa_bb_cc_dd_ee_ff" becomes "aabbccddeeff" and
		// parses to 0xaabbccddeeff; any other length returns 0, while non-hex characters throw
		// NumberFormatException.
		mac = mac.replace(":", "").replace("_", "").replace(" ", "").replace(".", "");
		if (mac == null || mac.length() != 12) {
			MapLog.logd("mac=" + mac);
			MapLog.logdcaller();
			return 0;
		}
		return Long.parseLong(mac, 16);
	}

	static long encodeMacLong(byte[] mac) {

		if (mac == null || mac.length < 6) {
			return 0;
		}
		long m = 0;
		// Uses the first six bytes, big-endian, and ignores any extra bytes.
		for (int i = 0; i < 6; i++) {
			m <<= 8;
			m += (mac[i] & 0xff);
		}
		return m;
	}

	static byte[] encodeMac(String mac) {
		return encodeMac(LocatingInfo.encodeMacLong(mac));
	}

	static byte[] encodeMac(long mac) {
		byte[] mb = new byte[6];
		// Writes the low 48 bits starting from the last byte; higher bits are dropped.
		for (int i = 5; i >= 0; i--) {
			mb[i] = (byte) (mac & 0xff);
			mac >>= 8;
		}
		return mb;
	}

	static String macString(long mac) {
		StringBuilder m = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			m.append(String.format("%02x:", (mac >> (40 - i * 8)) & 0xff));
		}
		// Trims the colon left after the sixth pair.
		m.setLength(m.length() - 1);
		return m.toString();
	}

	static String macString(byte[] mac) {
		if (mac == null || mac.length < 6) {
			return "";
		}
		StringBuilder m = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			// A negative byte formats as its unsigned value, e.g. -1 gives "ff".
			m.append(String.format("%02x:", mac[i]));
		}
		m.setLength(m.length() - 1);
		return m.toString();
	}
}
