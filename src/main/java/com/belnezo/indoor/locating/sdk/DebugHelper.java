/*
 * Collects sensor and filter samples as DebugRecord rows and writes them to external storage as a
 * tab-separated table. Callers append to debugDatas, then call dumpdata, which writes a header and
 * one line per record and clears the list only after the write succeeds. A missing field becomes
 * NaN columns, so every line keeps the same 18 columns as the header.
 */
package com.belnezo.indoor.locating.sdk;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class DebugHelper {
	/**
	 * A non-static inner class, so each record needs an enclosing DebugHelper. A time of
	 * Long.MAX_VALUE means no timestamp and is written as NaN.
	 */
	public class DebugRecord{
		public long time = Long.MAX_VALUE;
		float[] mag = null;
		float[] acc = null;
		float[] gyr = null;
		/**
		 * When set, q and x must hold at least four values and mag, acc and gyr at least three; a
		 * shorter array throws, and only IOException is caught.
		 */
		float[] q = null;
		double[] x = null;
	}

	public ArrayList<DebugRecord> debugDatas = new ArrayList<DebugRecord>();
	
	void dumpdata() {
		// With fewer than two records nothing is written and the list is kept.
		if(debugDatas.size()<2) return;
		BufferedWriter filebuffer = null;
		try {
			// The file is named after the first record's time, for example time 1500 gives
			// data/1500.txt. Append mode means a repeated name adds a second header and more rows
			// to the same file. FileWriter does not create the data directory, so a missing
			// directory ends in the IOException branch.
			String strFilePath = String.format(Locale.getDefault(), "data/%d.txt", debugDatas.get(0).time);
			filebuffer = new BufferedWriter(new FileWriter(new File(Environment.getExternalStorageDirectory(), strFilePath), true));
			filebuffer.write("time\tmagx\tmagy\tmagz\taccx\taccy\taccz\tgyrx\tgyry\tgyrz\tqx\tqy\tqz\tqw\txx\txy\txz\txw\t\n");
			
			for(int i=0; i<debugDatas.size(); i++) {
				DebugRecord r = debugDatas.get(i);
				String line;
				
				if(r.time==Long.MAX_VALUE) {
					line = "NaN\t";
				}else {
					line = String.format(Locale.getDefault(), "%d\t", r.time);
				}
				
				if (r.mag != null) {
					line += String.format("%.4f\t%.4f\t%.4f\t",r.mag[0],r.mag[1],r.mag[2]);
				}else {
					line += "NaN\tNaN\tNaN\t";
				}
				
				if (r.acc != null) {
					line += String.format("%.4f\t%.4f\t%.4f\t",r.acc[0],r.acc[1],r.acc[2]);
				}else {
					line += "NaN\tNaN\tNaN\t";
				}
				
				if (r.gyr != null) {
					line += String.format("%.4f\t%.4f\t%.4f\t",r.gyr[0],r.gyr[1],r.gyr[2]);
				}else {
					line += "NaN\tNaN\tNaN\t";
				}
				
				if (r.q != null) {
					line +=  String.format("%.4f\t%.4f\t%.4f\t%.4f\t",r.q[0],r.q[1],r.q[2],r.q[3]);
				}else {
					line += "NaN\tNaN\tNaN\tNaN\t";
				}
				
				if (r.x != null) {
					line += String.format("%.4f\t%.4f\t%.4f\t%.4f\t",r.x[0],r.x[1],r.x[2],r.x[3]);
				}else {
					line += "NaN\tNaN\tNaN\tNaN\t";
				}
				
				line += "\n";
				filebuffer.write(line);
			}
			filebuffer.flush();
			filebuffer.close();
			android.util.Log.e("Kalman", "saved to file:" +strFilePath );
			// On an IOException the list is not cleared, so the same records are written again on
			// the next call.
			debugDatas.clear();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (filebuffer != null) filebuffer.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}
}
