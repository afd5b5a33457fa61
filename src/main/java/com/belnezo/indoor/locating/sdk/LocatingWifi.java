/*
 * Runs Wi-Fi scans and sends each batch of results to a LocatingHandler, optionally recording
 * them. start() turns Wi-Fi on if needed, registers for scan-result broadcasts and starts a scan.
 * Each broadcast wraps the results as ScanInfo, records them if a recorder is set, rescans when
 * mLoop is set, and sends the list. step() asks for one more scan.
 */
package com.belnezo.indoor.locating.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.belnezo.indoor.library.MapLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class LocatingWifi
extends BroadcastReceiver
implements LocatingSignal
{
	Context mContext;
	LocatingHandler mHandler;
	WifiManager	mWifiManager;
	/**
	 * True when start() found Wi-Fi not enabled and turned it on; stop() only logs it.
	 */
	boolean mNeedOpen;
	boolean mLoop;
	
	/**
	 * Set between startRecord and stopRecord; receives each scan batch before the batch is sent.
	 */
	LocatingRecord mRecord;
	
	LocatingWifi(Context context, LocatingHandler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Reads the manager's current results rather than the intent, so start() must already have set
	 * mWifiManager.
	 */
	public void onReceive(Context context, Intent intent) {
		ArrayList<LocatingInfo.ScanInfo> infolist = new ArrayList<LocatingInfo.ScanInfo>();
		List<ScanResult> results = mWifiManager.getScanResults();
		
		//此处返回的结果包含了附近所有的WiFi的信息
		MapLog.logd("results.size()=" + results.size());
		
		for (ScanResult res : results) {
			LocatingInfo.ScanInfo info = new LocatingInfo.ScanInfo(res);
			infolist.add(info);
		}
		
		if (mRecord != null) {
			mRecord.recordScanInfo(infolist);
		}
		if (mLoop) {
			//启动下一次扫描
			mWifiManager.startScan();
		}
		
		mHandler.send(LocatingHandler.msgScanInfoList, LocatingHandler.rcOK, infolist);
	}
	
	@Override
	public boolean start() {
		mLoop = false;
		
		if (mContext != null) {
			try {
				mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				mNeedOpen = (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED);
				if (mNeedOpen) {
					mWifiManager.setWifiEnabled(true);
				}
				
				mContext.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				mWifiManager.startScan();
			} catch (Throwable e) {
				MapLog.logd(e);
			}
		}
		
		MapLog.logd("mLoop=" + mLoop + ", mNeedOpen=" + mNeedOpen);
		
		return true;
	}
	@Override
	public boolean stop() {
		boolean result = false;
		mLoop = false;
		
		if (mContext != null) {
			try {
				mContext.unregisterReceiver(this);
			} catch (Throwable e) {
				MapLog.logd(e);
			}
		}
		
		MapLog.logd("result=" + result + ", mNeedOpen=" + mNeedOpen);
		
		return result;
	}
	@Override
	public boolean step(int n) {
		MapLog.logd("");
		mWifiManager.startScan();
		return true;
	}
	
	/**
	 * 记录信号
	 * @param file
	 */
	void startRecord(File file) {
		MapLog.logd("");
		mRecord = new LocatingRecord(file);
	}
	/**
	 * 停止记录信号
	 */
	void stopRecord() {
		mRecord = null;
	}
}
