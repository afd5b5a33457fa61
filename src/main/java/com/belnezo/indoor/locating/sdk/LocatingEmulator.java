/*
 * Replays Wi-Fi scans, recorded or built from fingerprints, as timed msgScanInfoList messages on a
 * LocatingHandler. The constructor used decides the source that start reads: log and text files
 * under mFile, a building's fingerprint rows through LocatingSqlite, or recorded rows for a record
 * id in a SQLite file. Each source fills mInfoLists with one list per scan. step then posts the
 * list at mPosition after mInterval milliseconds. Fingerprint points are chained by nearest
 * neighbour, so consecutive scans come from nearby points, with a change of floor costing far more
 * than planar distance.
 */
package com.belnezo.indoor.locating.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.support.v4.util.LongSparseArray;

import com.belnezo.indoor.library.MapLog;
import com.belnezo.indoor.locating.sdk.LocatingData.LocatingBuildingData;
import com.belnezo.indoor.locating.sdk.LocatingData.LocatingMacData;
import com.belnezo.indoor.locating.sdk.LocatingInfo.ScanInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class LocatingEmulator implements LocatingSignal {
	LocatingHandler mHandler;
	File mFile;
	LocatingSqlite mSqlite;
	String mBuildingId;
	int mRecordID = 0;
	int mPosition;
	int mInterval;
	ArrayList<ArrayList<ScanInfo>> mInfoLists;
	String mDBPath;

	LocatingEmulator(File file, LocatingHandler handler) {
		mFile = file;
		mHandler = handler;
		mInfoLists = new ArrayList<ArrayList<ScanInfo>>();
		mPosition = 0;
		mInterval = 1100;
	}

	LocatingEmulator(LocatingSqlite sqlite, String bid, LocatingHandler handler) {
		mSqlite = sqlite;
		mBuildingId = bid;
		mHandler = handler;
		mInfoLists = new ArrayList<ArrayList<ScanInfo>>();
		mPosition = 0;
		mInterval = 1100;
	}
	
	LocatingEmulator(String dbpath, String bid, int rid,LocatingHandler handler) {
		mDBPath = dbpath;
		mBuildingId = bid;
		mHandler = handler;
		mInfoLists = new ArrayList<ArrayList<ScanInfo>>();
		mPosition = 0;
		mInterval = 1100;
		mRecordID = rid;
	}

	/**
	 * mFile takes priority; otherwise rid decides between fingerprint replay (rid <= 0) and record
	 * replay from mDBPath. The source is reloaded on every call, and step(0) posts the current
	 * position. The method returns true even when nothing was loaded.
	 */
	public boolean start() {
		MapLog.logd("");
		if (mFile != null) {
			emulatorFile();
		} else if(mRecordID <= 0 && mBuildingId  != null && mBuildingId.length() > 0){
			emulatorFinger();
		} else if(mRecordID > 0 && mBuildingId  != null && mBuildingId.length() > 0){
			emulatorSqliteLog(mDBPath,mRecordID);
		}
		step(0);
		return true;
	}

	/**
	 * Only the position is reset; loaded lists and any pending message stay as they are.
	 */
	public boolean stop() {
		MapLog.logd("");
		mPosition = 0;
		return false;
	}

	public boolean step(int n) {
		MapLog.logd("");
		if(mInfoLists.size() == 0) {
			return false;
		}
		// Refusing while a scan message is pending keeps at most one queued.
		if(mHandler.hasMessages(LocatingHandler.msgScanInfoList)) {
			return false;
		}
		// Adding the size keeps the sum non-negative, because n % size is greater than -size. With
		// size 5 and position 4: n=1 gives 0, n=-1 gives 3, and n=-7 gives 2.
		mPosition = (mPosition + mInfoLists.size() + n % mInfoLists.size()) % mInfoLists.size();
		Message msg = mHandler.obtainMessage(LocatingHandler.msgScanInfoList);
		mHandler.setMessageData(msg, mInfoLists.get(mPosition));
		mHandler.sendMessageDelayed(msg, mInterval);
		return true;
	}

	/**
	 * A directory feeds matching .log files to LocatingRecord, then *F.txt files to emulatorTxt. A
	 * plain file is passed to both parsers. A file that fails is logged and skipped.
	 */
	void emulatorFile() {
		mInfoLists.clear();
		File logFiles[] = { mFile };
		if (mFile.isDirectory()) {
			logFiles = mFile.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					String ftype = "2014[0-9H]{10}.log";
					MapLog.logd(filename + ", " + filename.matches(ftype));
					return filename.matches(ftype);
				}
			});
		}
		for (File f : logFiles) {
			try {
				LocatingRecord record = new LocatingRecord(f);
				mInfoLists.addAll(record.loadScanInfo());
			} catch (Throwable e) {
				MapLog.logd(e);
			}
		}

		File txtFiles[] = { mFile };
		if (mFile.isDirectory()) {
			txtFiles = mFile.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					String ftype = ".*F.txt";
					MapLog.logd(filename + ", " + filename.matches(ftype));
					return filename.matches(ftype);
				}
			});
		}
		for (File f : txtFiles) {
			try {
				MapLog.logd(f.getName());
				MapLog.logd(f.getAbsolutePath());
				mInfoLists.addAll(emulatorTxt(f));
			} catch (Throwable e) {
				MapLog.logd(e);
			}
		}
	}

	/**
	 * Each wifi_data row for rid, taken in _id order, becomes one scan list stamped with that
	 * row's datetime. On an exception, the lists collected so far are returned.
	 */
	public ArrayList<ArrayList<ScanInfo>>  emulatorSqliteData(String dbpath,
			int rid) {
		ArrayList<ArrayList<ScanInfo>> infolists = new ArrayList<ArrayList<ScanInfo>>();
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			MapLog.logd("");
			db = SQLiteDatabase.openDatabase(dbpath, null,
					SQLiteDatabase.OPEN_READWRITE);
			File dbFile = new File(dbpath);
			dbFile.exists();
			db.getVersion();
			String sql = "SELECT _id, data , datetime FROM 'wifi_data' WHERE rid = "
					+ rid
					+ " ORDER BY _id;";
			MapLog.logd(sql);
			cur = db.rawQuery(sql, null);
			int count = cur.getCount();
			MapLog.logd("cur.getCount()=" + count);
			while (cur.moveToNext()) {
				long wid = cur.getLong(0);
				String wifi_data = cur.getString(1);
				long time = cur.getLong(2);
				MapLog.logd("" + rid + "wifidata(" + wid + "):"
						+ wifi_data.substring(0, Math.min(100, wifi_data.length())));
				ArrayList<ScanInfo> infolist = parseWifiData(wifi_data,time);
				infolists.add(infolist);
			}
			cur.close();
			db.close();
			return infolists;
		} catch (Throwable e) {
			MapLog.logd(e);
			if (cur != null) cur.close();
			if (db != null) db.close();
		}
		return infolists;
	}

	/**
	 * Entries are split on ";;" and fields on "><". Field 0 is the MAC and field 2 is the level,
	 * so X><Y><-60 gives level -60. Input without ";;", even a single entry, yields an empty list.
	 */
	ArrayList<ScanInfo> parseWifiData(String  wifi_data,long time) {
		ArrayList<ScanInfo> infolist = new ArrayList<ScanInfo>();
		if (wifi_data.length() < 1 || wifi_data.indexOf(";;") < 0) {
			return infolist;
		}
		String mac_data[] = wifi_data.split(";;");
		for (int i = 0; i < mac_data.length; i++) {
			String wifiinfo = mac_data[i];
			String wifiinfos[] = wifiinfo.split("><");
			ScanInfo si = new ScanInfo();
			si.mMac =  LocatingInfo.encodeMacLong(wifiinfos[0]);
			si.mLevel =  Integer.parseInt(wifiinfos[2]);
			si.mTimestamp = time;
			infolist.add(si);
		}
		return infolist;
	}
	
	void emulatorSqliteLog(String dbpath, int rid) {
		mInfoLists.addAll(emulatorSqliteData(dbpath,rid));
	}
	
	/**
	 * Each MAC blob holds int x, int y and a byte floor count. Each floor then has a byte z and an
	 * int sample count, and each sample has short dx, short dy and a byte level, placed at (x-dx,
	 * y-dy, z). Samples sharing a point key are grouped into one scan.
	 */
	void emulatorFinger() {
		mInfoLists.clear();
		LocatingBuildingData bdata = new LocatingBuildingData(mBuildingId);
		mSqlite.loadData(bdata);
		LongSparseArray<ArrayList<ScanInfo>> alldata = new LongSparseArray<ArrayList<ScanInfo>>();
		for (int index = 0; index < bdata.mMacMap.size(); index++) {
			LocatingMacData macdata = bdata.mMacMap.valueAt(index);
			if(macdata == null || macdata.mData == null) {
				continue;
			}
			ByteBuffer buf = ByteBuffer.wrap(macdata.mData);
			int x = buf.getInt();
			int y = buf.getInt();
			// Bytes are read signed, so counts of 128 to 255 come out negative and the loop runs
			// zero times.
			int zcount = buf.get();
			for(int i = 0; i < zcount; i++) {
				int z = buf.get();
				int rssicount = buf.getInt();
				for(int j = 0; j < rssicount; j++) {
					long xx = x - (long)buf.getShort();
					long yy = y - (long)buf.getShort();
					int level = buf.get();
					ScanInfo info = new ScanInfo();
					info.mMac = macdata.mMac;
					info.mLevel = level;
					// point key: x from bit 40, y from bit 16, floor in the low 16 bits
					long p = (xx % 1000000L << 40) | (yy % 1000000L << 16) | z & 0xFFFFL;
					// mTimestamp carries the point key here; for example, xx=5, yy=7, z=2 gives
					// (5<<40)|(7<<16)|2.
					info.mTimestamp = p;
					ArrayList<ScanInfo> infos = alldata.get(p);
					if(infos == null) {
						infos = new ArrayList<ScanInfo>();
					}
					infos.add(info);
					alldata.put(p, infos);
				}
			}
		}
		// LongSparseArray keeps keys sorted, so the walk starts at the smallest key. It then
		// repeatedly emits a point, removes it, and picks the nearest remaining point, taking the
		// first one on a tie.
		int index = 0;
		int count = 0;
		while(alldata.size() > 0) {
			ArrayList<ScanInfo> infos = alldata.valueAt(index);
			long p = alldata.keyAt(index);
			MapLog.logd("Points: " + ((p >> 40) & 0xffffffL) + ", " + ((p >> 16) & 0xffffffL) + ", " + (p & 0xffffL) + ", " + infos.size());
			if (infos.size() == 1) {
				MapLog.logd("Points: " + ((p >> 40) & 0xffffffL) + ", " + ((p >> 16) & 0xffffffL) + ", " + (p & 0xffffL) + ", " + infos.size() + ", mac=" + infos.get(0).mMac + "(" + LocatingInfo.macString(infos.get(0).mMac) +")");
			}
			count += infos.size();
			mInfoLists.add(infos);
			alldata.removeAt(index);
			if (alldata.size() > 0) {
				index = 0;
				long d = distance(p, alldata.keyAt(index));
				for (int next = 1; next < alldata.size(); next++) {
					long dn = distance(p, alldata.keyAt(next));
					if (dn < d) {
						d = dn;
						index = next;
					}
				}
			}
		}
		MapLog.logd("Points: count=" + count + ", points=" + mInfoLists.size());
	}

	ArrayList<ArrayList<ScanInfo>> emulatorTxt(File file) {
		ArrayList<ArrayList<ScanInfo>> infolists = new ArrayList<ArrayList<ScanInfo>>();
		try {
			// The floor comes from the file name, so "3F.txt" gives z=3.
			int z = Integer.parseInt(file.getName().replace("F.txt", ""));
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			String line = br.readLine();
			while (line != null) {
				ArrayList<ScanInfo> infolist = emulatorLine(z, line);
				if (infolist != null && infolist.size() > 0) {
					infolists.add(infolist);
				}
				line = br.readLine();
			}
			fis.close();
			return infolists;
		} catch (Throwable e) {
			MapLog.logd(e);
		}
		return infolists;
	}

	/**
	 * The first tab-separated fields 2 and 3 before "<wifi>" are x and y. They are scaled by 1e6
	 * and keep six digits, so 1.5 gives 1500000, then 500000. Each wifi entry gives a MAC and a
	 * level, and a parse error returns the entries built so far.
	 */
	ArrayList<ScanInfo> emulatorLine(int z, String line) {
		ArrayList<ScanInfo> infolist = new ArrayList<ScanInfo>();
		try {
			String info[] = line.split("<wifi>", 2);
			if (info.length < 2) {
				return infolist;
			}
			String gps[] = info[0].split("\t");
			double x = Double.parseDouble(gps[2]);
			double y = Double.parseDouble(gps[3]);
			long xx = (long) (x * 1000000.0);
			long yy = (long) (y * 1000000.0);
			long p = (xx % 1000000L << 40) | (yy % 1000000L << 16)
					| z & 0xFFFFL;
			String wifis[] = info[1].split("</wifi>\t<wifi>");
			for (String wifi : wifis) {
				String ws[] = wifi.split("\t");
				ScanInfo si = new ScanInfo();
				si.mMac = LocatingInfo.encodeMacLong(ws[0]);
				si.mLevel = Integer.parseInt(ws[1]);
				si.mTimestamp = p;
				infolist.add(si);
			}
			return infolist;
		} catch (Throwable e) {
			MapLog.logd(e);
		}
		return infolist;
	}

	// floor difference is weighted far above the planar distance
	long distance(long p, long pn) {
		// For example, (3,4,1) against (0,0,1) gives 9+16=25. Floors one apart add 1<<48 before
		// the planar part.
		long x = (p >> 40) & 0xffffffL;
		long y = (p >> 16) & 0xffffffL;
		long z = p & 0xffffL;
		long xn = (pn >> 40) & 0xffffffL;
		long yn = (pn >> 16) & 0xffffffL;
		long zn = pn & 0xffffL;
		return ((z - zn) * (z - zn) << 48) + ((x - xn) * (x - xn) + (y - yn)
				* (y - yn));
	}
}
