/*
 * Loads Wi-Fi locating data for a building from the SQLite file at mFile and merges it into a
 * LocatingBuildingData's mMacMap. loadBuilding reads per-building settings from
 * wifi_mac_relationship, and the loadData methods read MAC rows from a table named by the building
 * id. Each query opens the database, reads, and closes it again. Errors are logged and swallowed,
 * except in the one-argument loadData, which lets them reach the caller. The save methods change
 * only the in-memory maps and write nothing to the file.
 */
package com.belnezo.indoor.locating.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.belnezo.indoor.library.MapLog;
import com.belnezo.indoor.locating.sdk.LocatingData.LocatingBuildingData;
import com.belnezo.indoor.locating.sdk.LocatingData.LocatingMacData;
import com.belnezo.indoor.locating.sdk.LocatingInfo.ScanInfo;

import java.io.File;
import java.util.ArrayList;

class LocatingDbSource implements LocatingDataSource {
	File mFile;

	LocatingDbSource(File file) {
		mFile = file;
	}

	public void setPath(String path) {
		mFile = new File(path);
	}

	public String getPath() {
		return mFile.getAbsolutePath();
	}

	/**
	 * Entries from data always overwrite same-key entries in bdata, and mLength is always copied.
	 * Algorithm, version and count are copied only when both ids match, ignoring case. For
	 * example, bids "B1" and "b1" take the else branch, while an empty data.mBid copies only MACs
	 * and length.
	 */
	public void save(LocatingBuildingData bdata, LocatingBuildingData data) {
		if (TextUtils.isEmpty(data.mBid)
				|| !data.mBid.equalsIgnoreCase(bdata.mBid)) {
			for (int i = 0; i < data.mMacMap.size(); i++) {
				bdata.mMacMap.put(data.mMacMap.keyAt(i), data.mMacMap.valueAt(i));
			}
			bdata.mLength = data.mLength;
			MapLog.logd("mBid=" + data.mBid + ", mBid=" + bdata.mBid + ", mLength="
					+ data.mLength + ", mVersion=" + data.mVersion);
		} else {
			for (int i = 0; i < data.mMacMap.size(); i++) {
				bdata.mMacMap.put(data.mMacMap.keyAt(i), data.mMacMap.valueAt(i));
			}
			bdata.mAlgorithm = data.mAlgorithm;
			bdata.mVersion = data.mVersion;
			bdata.mLength = data.mLength;
			bdata.mCount = data.mCount;
		}
	}
	
	public void cleanBuilding(String bid) {
	}
	
	/**
	 * Each element replaces any entry with the same mMac. A null or empty list returns after
	 * logging, and any throwable is logged rather than thrown.
	 */
	public void save(LocatingBuildingData bdata, ArrayList<LocatingMacData> data) {
		try {
			if (data == null || data.size() == 0) {
				MapLog.logd("data=" + (data == null ? data : data.size()));
				return;
			}
			for (LocatingMacData d : data) {
				MapLog.logd("d.mMac=" + d.mMac + "(" + LocatingInfo.macString(d.mMac)
						+ ")" + ", d.mLength=" + d.mLength + ", d.mData="
						+ d.mData.length);
				bdata.mMacMap.put(d.mMac, d);
			}
		} catch (Throwable e) {
			MapLog.logd(e);
		}
	}

	/**
	 * The result is a fresh object even when the query fails or matches no row, so its fields then
	 * keep their defaults. Only the first row is read, and macscount and online come from
	 * constants in the SQL rather than from columns.
	 */
	public LocatingBuildingData loadBuilding(String building) {
		LocatingBuildingData data = new LocatingBuildingData(building);
		SQLiteDatabase db = null;
		try {
			String sql = "SELECT version, algorithm_type as algorithm, 100 as macscount, 1 as online FROM wifi_mac_relationship WHERE cms_id=?;";
			db = SQLiteDatabase.openDatabase(mFile.getAbsolutePath(), null, 0);

			String[] args = {building};
			Cursor cur = db.rawQuery(sql, args);
			MapLog.logd("cur.getCount()=" + cur.getCount());
			if (cur.moveToNext()) {
				MapLog.logd("data.mVersion = cur.getInt(0) :" + cur.getInt(0));
				data.mVersion = cur.getInt(0);
				data.mAlgorithm = cur.getInt(1);
				data.mCount = cur.getInt(2);
				data.mOnline = cur.getInt(3);
			}
			cur.close();

			db.close();

		} catch (Throwable e) {
			MapLog.logd(e);
			if (db != null) db.close();
		}
		return data;
	}

	/**
	 * Only scanned MACs that are absent or have mLength 0 are fetched. For example, scans 10
	 * (cached with length 100) and 20 (absent) build ",20", which becomes "20". When every MAC is
	 * cached, the database is never opened.
	 */
	public void loadData(LocatingBuildingData bdata, ArrayList<ScanInfo> infolist) {
		SQLiteDatabase db = null;
		try {
			MapLog.logd("");
			String macs = "";
			for (ScanInfo info : infolist) {
				LocatingMacData macdata = bdata.mMacMap.get(info.mMac, null);
				if(macdata == null || macdata.mLength == 0) {
					macs += "," + info.mMac;
				}
			}
			MapLog.logd("macs=" + macs);
			if(macs.equals("")) {
				MapLog.logd("");
				return;
			} else {
				macs = macs.substring(1);
			}

			db = SQLiteDatabase.openDatabase(mFile.getAbsolutePath(), null, 0);
			// MACs go into the IN list as bare numbers, and the table name is the building id
			// itself.
			String sql = "SELECT bss_id as mac, 100 as len, content as data FROM '" + bdata.mBid + "' WHERE bss_id IN(" + macs + ")" + " ORDER BY bss_id;";
			MapLog.logd(sql);
			int count;
			Cursor cur = db.rawQuery(sql, null);
			count = cur.getCount();
			MapLog.logd("cur.getCount()=" + count);
			while (cur.moveToNext()) {
				long mac = cur.getLong(0);
				byte data[] = cur.getBlob(2);
				// The len column is not read in this method, unlike the one-argument loadData.
				LocatingMacData macdata = new LocatingMacData(mac, data);
				bdata.mMacMap.put(mac, macdata);
			}
			cur.close();
			// When nothing matched, the table size is counted only for the log and is not
			// returned.
			if(count == 0) {
				sql = "SELECT COUNT(*) FROM '" + bdata.mBid + "'";
				cur = db.rawQuery(sql, null);
				while (cur.moveToNext()) {
					count = cur.getInt(0);
					MapLog.logd("COUNT(*)=" + count);
				}
				cur.close();
			}

			db.close();
		} catch (Throwable e) {
			MapLog.logd(e);
			if (db != null) db.close();
		}
	}

	public void loadData(LocatingBuildingData bdata) {
		MapLog.logd("");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mFile.getAbsolutePath(), null, 0);
		String sql = "SELECT bss_id as mac, 100 as len, content as data FROM '" + bdata.mBid + "' ORDER BY bss_id;";
		MapLog.logd(sql);
		Cursor cur = db.rawQuery(sql, null);
		int count = cur.getCount();
		MapLog.logd("cur.getCount()=" + count);
		while (cur.moveToNext()) {
			long mac = cur.getLong(0);
			int len = cur.getInt(1);
			byte data[] = cur.getBlob(2);
			LocatingMacData macdata = new LocatingMacData(mac, data);
			// Every row gets the constant 100 from the SQL, so a later loadData(bdata, scans)
			// treats these MACs as already loaded.
			macdata.mLength = len;
			bdata.mMacMap.put(mac, macdata);
		}
		cur.close();

		db.close();
	}

	public ArrayList<ScanInfo> loadMacs(LocatingBuildingData bdata) {
		ArrayList<ScanInfo> infolist = new ArrayList<ScanInfo>();
		return infolist;
	}

	/**
	 * The table name here has a Building_ prefix, unlike the bare-id table used by loadData. A
	 * failure or an empty result returns 0.
	 */
	public int getMacCount(String bid) {
		int count = 0;
		SQLiteDatabase db = null;
		try {
			String sql = "SELECT COUNT(*) FROM Building_" + bid;
			db = SQLiteDatabase.openDatabase(mFile.getAbsolutePath(), null, 0);
			Cursor cur = db.rawQuery(sql, null);
			while (cur.moveToNext()) {
				count = cur.getInt(0);
				MapLog.logd("COUNT(*)=" + count);
			}
			cur.close();

			db.close();

		} catch (Throwable e) {
			MapLog.logd(e);
			if (db != null) db.close();
		}
		return count;
	}
}
