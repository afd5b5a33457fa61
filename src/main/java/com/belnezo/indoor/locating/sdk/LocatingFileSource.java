/*
 * Supplies Wi-Fi fingerprint data for a building from files on local storage. Building metadata is
 * built in memory with fixed values, while per-MAC fingerprint bytes are read from one file per
 * access point, kept in a folder named after the building id inside mSourcePath. Both loadData
 * variants fill bdata.mMacMap and return once any file was read. If none was, they fall back to
 * parsing the floor text files in mSourcePath line by line through emulatorLine. setPath can
 * replace the root at any time, and every later load uses the new directory.
 */
package com.belnezo.indoor.locating.sdk;

import android.os.Environment;
import android.support.v4.util.LongSparseArray;

import com.belnezo.indoor.library.MapLog;
import com.belnezo.indoor.locating.sdk.LocatingData.LocatingBuildingData;
import com.belnezo.indoor.locating.sdk.LocatingData.LocatingMacData;
import com.belnezo.indoor.locating.sdk.LocatingInfo.ScanInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

//本地文件数据源
class LocatingFileSource implements LocatingDataSource {
	/**
	 * Root directory for all lookups; building folders and floor text files are resolved relative
	 * to it.
	 */
	File mSourcePath;

	LocatingFileSource() {
		// The default root is a fixed folder under the device's external storage.
		mSourcePath = new File(Environment.getExternalStorageDirectory(), "daxi/Finger/Wifi/");
	}

	LocatingFileSource(File file) {
		mSourcePath = file;
	}

	@Override
	public void setPath(String father) {
		// Takes effect on the next load; entries already held in a LocatingBuildingData are not
		// reloaded.
		mSourcePath = new File(father);
	}

	@Override
	public String getPath() {
		return mSourcePath.getAbsolutePath();
	}

	@Override
	public void cleanBuilding(String bid) {
	}

	@Override
	public void save(LocatingBuildingData bdata, LocatingBuildingData data) {
		// Copies every MAC entry from data into bdata, replacing any entry with the same key, then
		// adopts data's length; entries found only in bdata are kept.
		for (int i = 0; i < data.mMacMap.size(); i++) {
			bdata.mMacMap.put(data.mMacMap.keyAt(i), data.mMacMap.valueAt(i));
		}
		bdata.mLength = data.mLength;
	}

	@Override
	public void save(LocatingBuildingData bdata, ArrayList<LocatingMacData> data) {
	}

	@Override
	public LocatingBuildingData loadBuilding(String building) {
		MapLog.logd("");
		// Returns fresh metadata with constant version, algorithm, count and online flag; nothing
		// is read from disk here.
		LocatingBuildingData data = new LocatingBuildingData(building);
		data.mVersion = 1234;
		data.mAlgorithm = 1;
		data.mCount = 200;
		data.mOnline = 1;

		return data;
	}

	@Override
	public void loadData(LocatingBuildingData bdata, ArrayList<ScanInfo> infolist) {
		MapLog.logd("");
		try {
			boolean havedata = false;
			for (ScanInfo g : infolist) {
				// An entry that already has a nonzero length counts as loaded and is not read
				// again, so repeated calls only fetch MACs still missing.
				LocatingMacData mac = bdata.mMacMap.get(g.mMac, null);
				if (mac != null && mac.mLength != 0) {
					continue;
				}

				// The file name is the MAC text with colons replaced by underscores, e.g. MAC
				// 0xaabbccddeeff maps to <root>/<bid>/aa_bb_cc_dd_ee_ff.
				File mapFile = new File(mSourcePath, bdata.mBid + "/" + LocatingInfo.macString(g.mMac).replace(':', '_'));
				MapLog.logd(mapFile.getAbsolutePath() + ", " + mapFile.exists());
				if (!mapFile.exists()) {
					continue;
				}
				// The whole file becomes the entry's byte buffer and its size becomes mLength,
				// which is what marks the entry as loaded for the check above.
				byte[] buf = new byte[(int) mapFile.length()];
				try {
					FileInputStream fs = new FileInputStream(mapFile);
					fs.read(buf);
					fs.close();
					havedata = true;
				} catch (Throwable e) {
					MapLog.logd(e);
					continue;
				}
				mac = new LocatingMacData(g.mMac, buf);
				mac.mLength = buf.length;
				bdata.mMacMap.put(g.mMac, mac);
			}
			// The floor-file fallback below runs only when no fingerprint file at all was read in
			// this call.
			if (havedata) {
				return;
			}
			LongSparseArray<LongSparseArray<Integer>> macposrssi = new LongSparseArray<LongSparseArray<Integer>>();
			// listFiles returns null if the root is missing or is not a directory; the resulting
			// exception is caught and logged by the outer catch.
			for (File f : mSourcePath.listFiles()) {
				if (!f.getName().endsWith("F.txt")) {
					continue;
				}
				try {
					// The floor number comes from the file name, e.g. "3F.txt" gives z = 3; a name
					// that is not a number followed by that suffix throws, and only that file is
					// skipped.
					int z = Integer.parseInt(f.getName().replace("F.txt", ""));
					FileInputStream fis = new FileInputStream(f);
					InputStreamReader reader = new InputStreamReader(fis);
					BufferedReader br = new BufferedReader(reader);
					String line = br.readLine();
					while (line != null) {
						emulatorLine(macposrssi, z, line);
						line = br.readLine();
					}
					fis.close();
				} catch (Throwable e) {
					MapLog.logd(e);
				}
			}

		} catch (Throwable e) {
			MapLog.logd(e);
		}
	}

	@Override
	public void loadData(LocatingBuildingData bdata) {
		MapLog.logd("");
		try {
			boolean havedata = false;
			// Unlike the other loadData, this walks every file in the building folder instead of
			// only the scanned MACs.
			for (File mac : new File(mSourcePath, bdata.mBid + "").listFiles()) {
				MapLog.logd(mac.getAbsolutePath());
				// Only names of 17 characters are taken as fingerprint files, the length of six
				// hex pairs with five separators such as aa_bb_cc_dd_ee_ff.
				if (mac.getName().length() != 17) {
					continue;
				}

				// encodeMacLong strips underscores, so the file name parses straight to the MAC
				// key.
				long macl = LocatingInfo.encodeMacLong(mac.getName());
				LocatingMacData mdata = bdata.mMacMap.get(macl, null);
				if (mdata != null && mdata.mLength != 0) {
					continue;
				}
				MapLog.logd(mac.getAbsolutePath() + ", " + mac.exists());
				if (!mac.exists()) {
					continue;
				}
				byte[] buf = new byte[(int) mac.length()];
				try {
					FileInputStream fs = new FileInputStream(mac);
					fs.read(buf);
					fs.close();
					havedata = true;
				} catch (Throwable e) {
					MapLog.logd(e);
					continue;
				}
				mdata = new LocatingMacData(macl, buf);
				mdata.mLength = buf.length;
				bdata.mMacMap.put(macl, mdata);
			}
			if (havedata) {
				return;
			}
			LongSparseArray<LongSparseArray<Integer>> macposrssi = new LongSparseArray<LongSparseArray<Integer>>();
			for (File f : mSourcePath.listFiles()) {
				if (!f.getName().endsWith("F.txt")) {
					continue;
				}
				try {
					int z = Integer.parseInt(f.getName().replace("F.txt", ""));
					FileInputStream fis = new FileInputStream(f);
					InputStreamReader reader = new InputStreamReader(fis);
					BufferedReader br = new BufferedReader(reader);
					String line = br.readLine();
					while (line != null) {
						emulatorLine(macposrssi, z, line);
						line = br.readLine();
					}
					fis.close();
				} catch (Throwable e) {
					MapLog.logd(e);
				}
			}

		} catch (Throwable e) {
			MapLog.logd(e);
		}
	}

	/**
	 * Parses one floor-file line. The text before the first "<wifi>" holds tab-separated fields
	 * with x and y at indexes 2 and 3, and the rest holds tab-separated MAC and level pairs joined
	 * by "</wifi>\t<wifi>". Lines without "<wifi>" are ignored, and a parse error is logged and
	 * drops the rest of that line.
	 */
	void emulatorLine(LongSparseArray<LongSparseArray<Integer>> macposrssi, int z, String s) {
		ArrayList<ScanInfo> infolist = new ArrayList<ScanInfo>();
		try {
			String[] segs = s.split("<wifi>", 2);
			if (segs.length < 2) {
				return;
			}

			String[] res = segs[0].split("\t");
			double px = Double.parseDouble(res[2]), py = Double.parseDouble(res[3]);
			// Coordinates are scaled to millionths and only their last six digits are kept, e.g.
			// px = 12.5 gives x = 12500000, and x % 1000000 = 500000.
			long x = (long) (px * 1e6), y = (long) (py * 1e6);
			// 坐标和楼层打包成一个 long：x 在高位，y 居中，z 占低 16 位
			long p = ((x % 1000000) << 40) | (y % 1000000) << 16 | (z & 0xffff);
			for (String rs : segs[1].split("</wifi>\t<wifi>")) {
				String[] infos = rs.split("\t");
				ScanInfo info = new ScanInfo();
				info.mMac = LocatingInfo.encodeMacLong(infos[0]);
				info.mLevel = Integer.parseInt(infos[1]);
				// The timestamp field carries the packed position p, not a time.
				info.mTimestamp = p;
				infolist.add(info);
			}

		} catch (Throwable e) {
			MapLog.logd(e);
		}
	}

	@Override
	public ArrayList<ScanInfo> loadMacs(LocatingBuildingData bdata) {
		// Returns a new empty list on each call.
		ArrayList<LocatingInfo.ScanInfo> infolist = new ArrayList<LocatingInfo.ScanInfo>();
		return infolist;
	}

	@Override
	public int getMacCount(String bid) {
		// Reports the same count for any bid.
		return 200;
	}
}
