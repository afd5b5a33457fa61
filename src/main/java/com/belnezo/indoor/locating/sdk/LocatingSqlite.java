/*
 * Stores offline indoor-locating data in a SQLite file on external storage, using four kinds of
 * tables. Buildings has one registry row per building id, and each building also gets its own
 * Building_<bid> table with one row per MAC holding a length and a blob. LocatingLog holds
 * timestamped blobs, and LocatingKeyValue is a string store. Every operation opens the database
 * through getWritableDatabase, does its work and closes it, so no connection is kept between
 * calls. MACs are first registered by the list-based save with length 0, filled in by the mac-data
 * save, and read back into the caller's LocatingBuildingData map by loadData.
 */
package com.belnezo.indoor.locating.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;

import com.belnezo.indoor.library.MapLog;
import com.belnezo.indoor.library.MapUtils;

import java.io.File;
import java.util.ArrayList;

class LocatingSqlite implements LocatingDataSource {

	/**
	 * Directory of the database file; setPath replaces it.
	 */
	File mPath = new File(Environment.getExternalStorageDirectory(), "daxi/Locating/");
	/**
	 * Empty or null means the schema has not been set up for the current mPath; once set up it
	 * holds the database file's absolute path.
	 */
	String mFileName;

	/**
	 * The first time it runs for a path, it creates the directory, opens the file with
	 * CREATE_IF_NECESSARY, creates the tables and indexes and closes the file; after that it only
	 * reopens read-write. The caller owns the returned handle and must close it. If the read-write
	 * open fails, it clears mFileName and calls itself so the setup runs again. It returns null
	 * when that setup cannot open the file.
	 */
	SQLiteDatabase getWritableDatabase() {
		if (TextUtils.isEmpty(mFileName)) {
			mPath.mkdirs();
			File file = new File(mPath, LocatingConfig.PATH_INDOORLOC_FILENAME);
			mFileName = file.getAbsolutePath();
			SQLiteDatabase db;
			try {
				db = SQLiteDatabase.openDatabase(mFileName, null, SQLiteDatabase.CREATE_IF_NECESSARY);
			} catch (Throwable e) {
				MapLog.logd(e);
				// mFileName was already set above, so the next call skips setup and goes straight
				// to the read-write open.
				return null;
			}
			try {
				String sql = "CREATE TABLE IF NOT EXISTS `Buildings` (" //
						+ "`id` INTEGER PRIMARY KEY AUTOINCREMENT," //
						+ "`bid` VARCHAR(255) NOT NULL," //
						+ "`version` INTEGER NOT NULL," //
						+ "`algorithm` INTEGER NOT NULL," //
						+ "`macscount` INTEGER NOT NULL," //
						+ "`online` INTEGER NOT NULL," //
						+ "`lasttime` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP" //
						+ ");";
				db.execSQL(sql);
				// A bid can have only one registry row, so save picks INSERT or UPDATE from the
				// stored version instead of inserting blindly.
				sql = "CREATE UNIQUE INDEX IF NOT EXISTS Buildings_bid ON Buildings(bid);";
				db.execSQL(sql);

				sql = "CREATE TABLE IF NOT EXISTS `LocatingLog` (" //
						+ "`id` INTEGER PRIMARY KEY AUTOINCREMENT," //
						+ "`time` timestamp NOT NULL," //
						+ "`data` BLOB," //
						+ "`lasttime` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP" //
						+ ");";
				db.execSQL(sql);
				sql = "CREATE TABLE IF NOT EXISTS `LocatingKeyValue` (" //
						+ "`id` INTEGER PRIMARY KEY AUTOINCREMENT," //
						+ "`key` VARCHAR(255) NOT NULL," //
						+ "`value` VARCHAR(1024) NOT NULL," //
						+ "`lasttime` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP" //
						+ ");";
				db.execSQL(sql);
				// Keys are unique; setValue chooses INSERT or UPDATE from a prior getValue lookup.
				sql = "CREATE UNIQUE INDEX IF NOT EXISTS LocatingKeyValue_Key ON LocatingKeyValue(key);";
				db.execSQL(sql);

				// Removes a file named wifilocation.db from the same directory each time setup
				// runs; delete just returns false when it is absent.
				File oldfile = new File(mPath, "wifilocation.db");
				oldfile.delete();
			} catch (Throwable e) {
				MapLog.logd(e);
			} finally {
				// Closed here because the read-write open below reopens the file for the caller.
				db.close();
			}
		}
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(mFileName, null, SQLiteDatabase.OPEN_READWRITE);
			return db;
		} catch (Throwable e) {
			MapLog.logd(e);
			// Clearing the name makes the recursive call rerun the full setup.
			mFileName = "";
			try {
				db = getWritableDatabase();
			} catch (Throwable ex) {
				MapLog.logd(ex);
				return null;
			}
		}
		return db;
	}

	@Override
	public void setPath(String path) {
		// The path is relative to external storage; clearing mFileName makes the next open create
		// the schema in the new directory.
		mPath = new File(Environment.getExternalStorageDirectory(), path);
		mFileName = "";
	}

	@Override
	public String getPath() {
		return mPath.getAbsolutePath();
	}

	/**
	 * Wraps a name in double quotes and doubles any embedded quotes, e.g. a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Single-quotes a value and doubles embedded quotes, e.g. O'Hare becomes 'O''Hare';
	 * String.valueOf turns null into the text 'null' rather than SQL NULL.
	 */
	private static String quoteLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * For bid A1 this gives "Building_A1"; the quoting lets the bid contain characters that are
	 * not legal in a bare identifier.
	 */
	private static String buildingTable(String bid) {
		return quoteIdentifier("Building_" + bid);
	}

	/**
	 * Safe to call repeatedly. The unique index on mac makes a second insert of the same MAC fail,
	 * and save relies on that to keep existing rows.
	 */
	void createBuilding(SQLiteDatabase db, String bid) {
		String sql = "CREATE TABLE IF NOT EXISTS " + buildingTable(bid) + " (" //
				+ "`id` INTEGER PRIMARY KEY AUTOINCREMENT," //
				+ "`mac` BIGINT NOT NULL," //
				+ "`len` INTEGER NOT NULL," //
				+ "`data` BLOB" //
				+ ");";
		db.execSQL(sql);
		sql = "CREATE UNIQUE INDEX IF NOT EXISTS " + quoteIdentifier("Building_" + bid + "_mac") //
				+ " ON " + buildingTable(bid) + "(mac);";
		db.execSQL(sql);
	}

	@Override
	public void save(LocatingData.LocatingBuildingData bdata, LocatingData.LocatingBuildingData data) {
		if (data.mBid == null || data.mBid.length() < 1 || !data.mBid.equalsIgnoreCase(bdata.mBid)) {
			for (int i = 0; i < data.mMacMap.size(); i++) {
				bdata.mMacMap.put(data.mMacMap.keyAt(i), data.mMacMap.valueAt(i));
			}
			bdata.mLength = data.mLength;
			MapLog.logd("mBid=" + data.mBid + ", mBid=" + bdata.mBid //
					+ ", mLength=" + data.mLength //
					+ ", mVersion=" + data.mVersion //
			);
			return;
		}
		// Captured before bdata is overwritten, because both the insert-or-update choice and the
		// change check need the previously stored values.
		int version = bdata.mVersion;
		int algorithm = bdata.mAlgorithm;
		for (int i = 0; i < data.mMacMap.size(); i++) {
			bdata.mMacMap.put(data.mMacMap.keyAt(i), data.mMacMap.valueAt(i));
		}
		bdata.mAlgorithm = data.mAlgorithm;
		bdata.mVersion = data.mVersion;
		bdata.mLength = data.mLength;
		bdata.mCount = data.mCount;

		String sql = "";
		Object[] args = new Object[] {};
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return;
		}
		db.beginTransaction();

		// A stored version of zero is taken to mean the building has no registry row yet, so one
		// is inserted; otherwise the row with this bid is updated.
		if (version == 0) {
			sql = "INSERT INTO Buildings(bid, version, algorithm, macscount, online, lasttime)" //
					+ " VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)";
			args = new Object[] { data.mBid, data.mVersion, data.mAlgorithm, data.mCount, data.mOnline, };
		} else {
			sql = "UPDATE Buildings SET version=?, algorithm=?, macscount=?, online=?, lasttime=CURRENT_TIMESTAMP" //
					+ " WHERE bid=?";
			args = new Object[] { data.mVersion, data.mAlgorithm, data.mCount, data.mOnline, data.mBid, };
		}
		try {
			db.execSQL(sql, args);
			MapLog.logd(sql);
		} catch (Throwable e) {
			MapLog.logd(e);
		}

		try {
			// E.g. stored version 3 and incoming version 4: the table is dropped, so every
			// previously downloaded MAC blob is discarded and all MACs start again as pending.
			if (algorithm != data.mAlgorithm || version != data.mVersion) {
				MapLog.logd("bdata.mAlgorithm=" + algorithm //
						+ ", data.mAlgorithm=" + data.mAlgorithm //
						+ ", bdata.mVersion=" + version //
						+ ", data.mVersion=" + data.mVersion //
				);
				sql = "DROP TABLE IF EXISTS " + buildingTable(data.mBid);
				db.execSQL(sql);
				MapLog.logd(sql);
			}
			createBuilding(db, data.mBid);
		} catch (Throwable e) {
			MapLog.logd(e);
		}

		// len 0 with NULL data marks a MAC as pending; loadMacs and getMacsCount select such rows
		// with len<=0.
		sql = "INSERT INTO " + buildingTable(data.mBid) + " (mac, len, data) VALUES (?, 0, NULL)";

		MapLog.logd(sql);
		MapLog.logd("data.mMacMap.size()=" + data.mMacMap.size());
		for (int i = 0; i < data.mMacMap.size(); i++) {
			LocatingData.LocatingMacData d = data.mMacMap.valueAt(i);
			try {
				args = new Object[] { d.mMac };
				db.execSQL(sql, args);
				MapLog.logd("mac=" + d.mMac);
			} catch (Throwable e) {
				MapLog.logd(e);
				// A failed insert, such as a MAC already present, is logged and skipped, and the
				// existing row keeps its data.
				continue;
			}
		}
		// Each statement's error is caught on its own, so the transaction is marked successful and
		// commits whatever statements succeeded.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	@Override
	public void cleanBuilding(String bid) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return;
		}
		try {
			String sql = "DELETE FROM Buildings WHERE bid=?";
			Object[] args = new Object[] { bid };
			db.execSQL(sql, args);

			sql = "DROP TABLE IF EXISTS " + buildingTable(bid);
			db.execSQL(sql);

			createBuilding(db, bid);
		} catch (Throwable e) {
			MapLog.logd(e);
		}
		db.close();
	}

	@Override
	public void save(LocatingData.LocatingBuildingData bdata, ArrayList<LocatingData.LocatingMacData> data) {
		SQLiteDatabase db = null;
		try {
			if (data == null || data.size() == 0) {
				MapLog.logd("data=" + (data == null ? data : data.size()));
				return;
			}
			String sql = "UPDATE " + buildingTable(bdata.mBid) + " SET len=?, data=? WHERE mac=?";
			Object[] args;
			db = getWritableDatabase();
			if (db == null) {
				MapLog.logd("db=" + db);
				return;
			}
			for (LocatingData.LocatingMacData d : data) {
				args = new Object[] { d.mLength, d.mData, d.mMac };
				db.execSQL(sql, args);
				MapLog.logd("d.mMac=" + d.mMac + "(" + LocatingInfo.macString(d.mMac) + ")" //
						+ ", d.mLength=" + d.mLength //
						+ ", d.mData=" + d.mData.length //
				);
				bdata.mMacMap.put(d.mMac, d);
			}
			db.close();
		} catch (Throwable e) {
			MapLog.logd(e);
			if (db != null) db.close();
		}
	}

	@Override
	public LocatingData.LocatingBuildingData loadBuilding(String building) {
		LocatingData.LocatingBuildingData data = new LocatingData.LocatingBuildingData(building);
		String sql = "SELECT version, algorithm, macscount, online" //
				+ " FROM Buildings WHERE bid=?;"; //
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return data;
		}
		try {
			String[] args = new String[] { building };
			Cursor cur = db.rawQuery(sql, args);
			try {
				MapLog.logd("cur.getCount()=" + cur.getCount());
				if (cur.moveToNext()) {
					MapLog.logd("data.mVersion = cur.getInt(0) :" + cur.getInt(0));
					data.mVersion = cur.getInt(0);
					data.mAlgorithm = cur.getInt(1);
					data.mCount = cur.getInt(2);
					data.mOnline = cur.getInt(3);
				}
			} catch (Throwable e) {
				MapLog.logd(e);
			} finally {
				cur.close();
			}

			// Refreshes lasttime on every load; getDatabaseInfo reports this column.
			sql = "UPDATE Buildings SET lasttime=CURRENT_TIMESTAMP WHERE bid=?";
			db.execSQL(sql, args);
		} catch (Throwable e) {
			MapLog.logd(e);
		} finally {
			db.close();
		}
		return data;
	}

	@Override
	public void loadData(LocatingData.LocatingBuildingData bdata, ArrayList<LocatingInfo.ScanInfo> infolist) {
		MapLog.logd("");
		String macs = "";
		for (LocatingInfo.ScanInfo info : infolist) {
			LocatingData.LocatingMacData macdata = bdata.mMacMap.get(info.mMac, null);
			if (macdata != null && macdata.mLength != 0) {
				continue;
			}
			macs += "," + info.mMac;
		}
		MapLog.logd("macs=" + macs);
		if (macs.equals("")) {
			MapLog.logd("");
			return;
		}
		// Drops the leading comma, e.g. ",10,30" becomes "10,30".
		macs = macs.substring(1);
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return;
		}
		try {
			// Ensures the table exists so the SELECT does not fail for a building that was never
			// saved.
			createBuilding(db, bdata.mBid);
			String sql = "SELECT mac, len, data FROM " + buildingTable(bdata.mBid) //
					+ " WHERE mac IN(" + macs + ")" //
					+ " ORDER BY mac;";
			MapLog.logd(sql);
			int count = 0;
			Cursor cur = db.rawQuery(sql, null);
			try {
				count = cur.getCount();
				MapLog.logd("cur.getCount()=" + count);
				while (cur.moveToNext()) {
					long mac = cur.getLong(0);
					int len = cur.getInt(1);
					byte data[] = cur.getBlob(2);
					LocatingData.LocatingMacData macdata = new LocatingData.LocatingMacData(mac, data);
					macdata.mLength = len;
					bdata.mMacMap.put(mac, macdata);
				}
			} catch (Throwable e) {
				MapLog.logd(e);
			} finally {
				cur.close();
			}
			// The total row count is only logged; it does not change what the method does.
			if (count == 0) {
				sql = "SELECT COUNT(*) FROM " + buildingTable(bdata.mBid);
				cur = db.rawQuery(sql, null);
				if (cur.moveToNext()) {
					count = cur.getInt(0);
					MapLog.logd("COUNT(*)=" + count);
				}
				cur.close();
			}
		} catch (Throwable e) {
			MapLog.logd(e);
		} finally {
			db.close();
		}
	}

	@Override
	public void loadData(LocatingData.LocatingBuildingData bdata) {
		MapLog.logd("");
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return;
		}
		try {
			createBuilding(db, bdata.mBid);
			String sql = "SELECT mac, len, data FROM " + buildingTable(bdata.mBid) //
					+ " ORDER BY mac;";
			MapLog.logd(sql);
			Cursor cur = db.rawQuery(sql, null);
			try {
				int count = cur.getCount();
				MapLog.logd("cur.getCount()=" + count);
				while (cur.moveToNext()) {
					long mac = cur.getLong(0);
					int len = cur.getInt(1);
					byte data[] = cur.getBlob(2);
					LocatingData.LocatingMacData macdata = new LocatingData.LocatingMacData(mac, data);
					macdata.mLength = len;
					bdata.mMacMap.put(mac, macdata);
				}
			} catch (Throwable e) {
				MapLog.logd(e);
			} finally {
				cur.close();
			}
		} catch (Throwable e) {
			MapLog.logd(e);
		} finally {
			db.close();
		}
	}

	@Override
	public ArrayList<LocatingInfo.ScanInfo> loadMacs(LocatingData.LocatingBuildingData bdata) {
		ArrayList<LocatingInfo.ScanInfo> infolist = new ArrayList<LocatingInfo.ScanInfo>();

		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return infolist;
		}
		try {
			createBuilding(db, bdata.mBid);
			String sql = "SELECT mac, len, data FROM " + buildingTable(bdata.mBid) //
					+ " WHERE len<=0" //
					+ " ORDER BY mac" //
					+ " LIMIT 64" //
					+ ";";
			MapLog.logd(sql);
			Cursor cur = db.rawQuery(sql, null);
			try {
				int count = cur.getCount();
				MapLog.logd("cur.getCount()=" + count);
				while (cur.moveToNext()) {
					long mac = cur.getLong(0);
					LocatingInfo.ScanInfo info = new LocatingInfo.ScanInfo();
					info.mMac = mac;
					infolist.add(info);
				}
			} catch (Throwable e) {
				MapLog.logd(e);
			} finally {
				cur.close();
			}
		} catch (Throwable e) {
			MapLog.logd(e);
		} finally {
			db.close();
		}
		return infolist;
	}

	/**
	 * Counts pending rows. It does not create the table first, so for an unknown building the
	 * query throws, the error is logged and 0 is returned.
	 */
	public int getMacsCount(String bid) {
		int count = 0;
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return count;
		}
		try {
			String sql = "SELECT COUNT(*) FROM " + buildingTable(bid) //
					+ " WHERE len<=0";
			Cursor cur = db.rawQuery(sql, null);
			try {
				if (cur.moveToNext()) {
					count = cur.getInt(0);
					MapLog.logd("COUNT(*)=" + count);
				}
			} catch (Throwable e) {
				MapLog.logd(e);
			} finally {
				cur.close();
			}
		} catch (Throwable e) {
			MapLog.logd(e);
		} finally {
			db.close();
		}
		return count;
	}

	@Override
	public int getMacCount(String bid) {
		int count = 0;
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return count;
		}
		try {
			String sql = "SELECT COUNT(*) FROM " + buildingTable(bid);
			Cursor cur = db.rawQuery(sql, null);
			try {
				if (cur.moveToNext()) {
					count = cur.getInt(0);
					MapLog.logd("COUNT(*)=" + count);
				}
			} catch (Throwable e) {
				MapLog.logd(e);
			} finally {
				cur.close();
			}
		} catch (Throwable e) {
			MapLog.logd(e);
		} finally {
			db.close();
		}
		return count;
	}

	/**
	 * Appends a log entry. time is not unique, so several rows may share a time, and delLog
	 * removes them together.
	 */
	void saveLog(long time, byte[] buf) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return;
		}
		try {
			String sql = "INSERT INTO LocatingLog(`time`, `data`) VALUES (?, ?)";
			Object[] args = new Object[] { time, buf };
			MapLog.logd(sql + "; " + time + ", " + buf.length);
			db.execSQL(sql, args);
		} catch (Throwable e) {
			MapLog.logd(e);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns the first row SQLite yields (there is no ORDER BY), or null when the table is empty
	 * or the database cannot be opened. Pairs with delLog(time) to remove the entry once handled.
	 */
	Pair<Long, byte[]> loadLog() {
		Pair<Long, byte[]> pair = null;
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return pair;
		}
		try {
			String sql = "SELECT `time`, `data` FROM LocatingLog";
			Cursor cur = db.rawQuery(sql, null);
			try {
				MapLog.logd("cur.getCount()=" + cur.getCount());
				while (cur.moveToNext()) {
					long time = cur.getLong(0);
					byte[] data = cur.getBlob(1);
					pair = new Pair<Long, byte[]>(time, data);
					break;
				}
			} catch (Throwable e) {
				MapLog.logd(e);
			} finally {
				cur.close();
			}
		} catch (Throwable e) {
			MapLog.logd(e);
		} finally {
			db.close();
		}
		return pair;
	}

	/**
	 * Deletes every log row whose time equals the given value.
	 */
	void delLog(long time) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return;
		}
		try {
			String sql = "DELETE FROM LocatingLog" //
					+ " WHERE `time`=?";
			Object[] args = new Object[] { time };
			MapLog.logd(sql + "; " + time);
			db.execSQL(sql, args);
		} catch (Throwable e) {
			MapLog.logd(e);
		} finally {
			db.close();
		}
	}

	/**
	 * Returns the previous value, or "" if there was none. An empty new value deletes the key, an
	 * empty previous value leads to an insert, and anything else updates. The lookup and the write
	 * use separate connections.
	 */
	public String setValue(String key, String value) {
		String val = getValue(key);
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return val;
		}
		try {
			String sql;
			Object[] args;
			if (MapUtils.isEmpty(value)) {
				sql = "DELETE FROM LocatingKeyValue WHERE `key`=?";
				args = new Object[] { key };
				db.execSQL(sql, args);
			} else if (MapUtils.isEmpty(val)) {
				sql = "INSERT INTO LocatingKeyValue(`key`, `value`) VALUES(?, ?)";
				args = new Object[] { key, value };
				db.execSQL(sql, args);
			} else {
				sql = "UPDATE LocatingKeyValue SET `value`=? WHERE `key`=?";
				args = new Object[] { value, key };
				db.execSQL(sql, args);
			}
		} catch (Throwable e) {
			MapLog.logd(e);
		} finally {
			db.close();
		}
		return val;
	}

	/**
	 * Returns "" when the key is absent, the database cannot be opened or the query fails.
	 */
	public String getValue(String key) {
		String value = "";
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return value;
		}
		try {
			String sql = "SELECT `key`, `value` FROM LocatingKeyValue WHERE `key`=?";
			String[] args = new String[] { key };
			Cursor cur = db.rawQuery(sql, args);
			try {
				MapLog.logd("cur.getCount()=" + cur.getCount());
				if (cur.moveToNext()) {
					value = cur.getString(1);
				}
			} catch (Throwable e) {
				MapLog.logd(e);
			} finally {
				cur.close();
			}
		} catch (Throwable e) {
			MapLog.logd(e);
		} finally {
			db.close();
		}
		return value;
	}

	/**
	 * Builds a text report. It starts with the path and the number of buildings, then one
	 * tab-separated line per building: bid, version, filled, pending and total MAC rows, macscount
	 * and lasttime. It then gives the log count and, for each log entry, its formatted time, blob
	 * length and lasttime.
	 */
	String getDatabaseInfo() {
		String info = getPath();
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return info;
		}
		try {
			String sql;
			Cursor cur;

			String unionSql = "";
			sql = "SELECT `bid`, `version`, `macscount`," //
					+ " `lasttime`" //
					+ " FROM `Buildings`" //
					+ " ORDER BY `bid`";
			cur = db.rawQuery(sql, null);
			try {
				MapLog.logd("cur.getCount()=" + cur.getCount());
				info += "\n离线建筑物的数量：" + cur.getCount();
				while (cur.moveToNext()) {
					String tbname = buildingTable(cur.getString(0));
					// Each registry row becomes a constant SELECT whose literals come from
					// Buildings and whose three counts are subqueries on that building's table, so
					// one query covers all buildings.
					unionSql += " UNION SELECT " + quoteLiteral(cur.getString(0)) + ", " + cur.getInt(1) //
							+ ", (SELECT COUNT(*) FROM " + tbname + " WHERE len>0)" //
							+ ", (SELECT COUNT(*) FROM " + tbname + " WHERE len<=0)" //
							+ ", (SELECT COUNT(*) FROM " + tbname + " )" //
							+ ", " + cur.getInt(2) //
							+ ", " + quoteLiteral(cur.getString(3)) //
							;
				}
			} catch (Throwable e) {
				MapLog.logd(e);
			} finally {
				cur.close();
			}
			MapLog.logd(info);
			// unionSql stays empty when there are no buildings, which skips the combined query; "
			// UNION" is six characters, so the substring starts at " SELECT".
			if (!MapUtils.isEmpty(unionSql)) {
				// strip the leading " UNION"
				sql = unionSql.substring(6);
				cur = db.rawQuery(sql, null);
				try {
					MapLog.logd("cur.getCount()=" + cur.getCount());
					while (cur.moveToNext()) {
						info += "\n" + cur.getString(0) + "\t" + cur.getInt(1) //
								+ "\t" + cur.getInt(2) //
								+ "\t" + cur.getInt(3) //
								+ "\t" + cur.getInt(4) //
								+ "\t" + cur.getInt(5) //
								+ "\t" + cur.getString(6) //
								;
					}
				} catch (Throwable e) {
					MapLog.logd(e);
				} finally {
					cur.close();
				}
				MapLog.logd(info);
			}

			sql = "SELECT `time`, LENGTH(`data`), `lasttime`" //
					+ " FROM `LocatingLog`" //
					+ " ORDER BY `lasttime`";
			cur = db.rawQuery(sql, null);
			try {
				MapLog.logd("cur.getCount()=" + cur.getCount());
				info += "\n定位日志的数量：" + cur.getCount();
				while (cur.moveToNext()) {
					// DateFormat.format takes milliseconds since the epoch, so the stored time is
					// read that way.
					info += "\n" + DateFormat.format("yyyy-MM-dd HH:mm:ss", cur.getLong(0)) //
							+ " \t" + cur.getInt(1) //
							+ "\t" + cur.getString(2) //
							;
				}
			} catch (Throwable e) {
				MapLog.logd(e);
			} finally {
				cur.close();
			}
			MapLog.logd(info);
		} catch (Throwable e) {
			MapLog.logd(e);
		} finally {
			db.close();
		}
		return info;
	}

	/**
	 * Picks the building whose table contains the most scanned MACs. It returns that bid ("" when
	 * none match) and a report that starts with the average signal level and the building count.
	 * Each matching building adds one line: bid, matched count, scan size, table size and
	 * macscount.
	 */
	String[] inBuilding(ArrayList<LocatingInfo.ScanInfo> infos, LocatingHandler handler) {
		String macs = "";
		float level = 0;
		for (LocatingInfo.ScanInfo inf : infos) {
			macs += "," + inf.mMac;
			level += inf.mLevel;
		}
		if (macs.length() > 0) {
			macs = macs.substring(1);
		}
		// E.g. levels -60 and -70 give "-65.0"; an empty list gives 0/0, which is NaN for float.
		String info = "" + (level / infos.size());

		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			MapLog.logd("db=" + db);
			return new String[] { "", info };
		}
		String bid = "";
		try {
			String sql;
			Cursor cur;

			String unionSql = "";
			sql = "SELECT `bid`, `macscount` FROM `Buildings`";
			cur = db.rawQuery(sql, null);
			try {
				MapLog.logd("cur.getCount()=" + cur.getCount());
				info += ", " + cur.getCount();
				while (cur.moveToNext()) {
					String tbname = buildingTable(cur.getString(0));
					// The columns produced per building are bid, matched MACs, scan size, total
					// rows and macscount, in that order.
					unionSql += " UNION SELECT " + quoteLiteral(cur.getString(0)) //
							+ ", (SELECT COUNT(*) FROM " + tbname + " WHERE mac in (" + macs + "))" //
							+ ", " + infos.size() //
							+ ", (SELECT COUNT(*) FROM " + tbname + " )" //
							+ ", " + cur.getInt(1) //
					;
				}
			} catch (Throwable e) {
				MapLog.logd(e);
			} finally {
				cur.close();
			}
			MapLog.logd(info);

			if (!MapUtils.isEmpty(unionSql)) {
				// strip the leading " UNION"
				sql = unionSql.substring(6);
				cur = db.rawQuery(sql, null);
				try {
					// Keeps the average-and-count prefix and rebuilds info from buildings with at
					// least one match, each line starting with that prefix.
					String inf = info;
					info = "";
					MapLog.logd("cur.getCount()=" + cur.getCount());
					int count = 0;
					while (cur.moveToNext()) {
						if (cur.getInt(1) <= 0) {
							// no matching macs in this building
						} else {
							info += "\n" + inf //
									+ "\t" + cur.getString(0) + "\t" + cur.getInt(1) //
									+ "\t" + cur.getInt(2) //
									+ "\t" + cur.getInt(3) //
									+ "\t" + cur.getInt(4) //
							;
							// The strict comparison keeps the first building reached when two have
							// the same match count.
							if (cur.getInt(1) > count) {
								count = cur.getInt(1);
								bid = cur.getString(0);
							}
						}
					}
				} catch (Throwable e) {
					MapLog.logd(e);
				} finally {
					cur.close();
				}
				MapLog.logd(info);
			}
		} catch (Throwable e) {
			MapLog.logd(e);
		} finally {
			db.close();
		}
		// trim removes the leading newline that the first report line starts with.
		return new String[] { bid, info.trim() };
	}

}
