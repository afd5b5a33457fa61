/*
 * Implements LocatingSignal with a BLE LE scan whose results are delivered in batches.
 * leScanCallback keeps one RSSI per MAC in cachedRSSI. When a result arrives more than
 * mUpdateInterval ms after the last flush, the cache becomes a ScanInfo list, is sent as
 * msgScanInfoList through handlerBLEChange, and is cleared. start resets mLastUpdateTime, so the
 * first batch comes at least one interval after scanning begins.
 */
package com.belnezo.indoor.locating.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.belnezo.indoor.library.MapLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class LocatingBLE implements LocatingSignal{

    private static final String TAG = "LocatingBLE";
    private BluetoothAdapter mBluetoothAdapter;
    private BLEManager beaconManager;
    public Context mContext;
    LocatingHandler handlerBLEChange;
    private HashMap<String,Integer> cachedRSSI = new HashMap<String,Integer>();
    
  /**
   * Any Throwable here is logged and swallowed, so a failed lookup leaves mBluetoothAdapter null,
   * and start and stop then skip the scan calls.
   */
  public LocatingBLE(Context context , LocatingHandler locatingListener) {
	  try {
		  mContext = context;
		  handlerBLEChange = locatingListener; 
		  beaconManager = new BLEManager(context);
		  final BluetoothManager bluetoothManager =
		            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		  mBluetoothAdapter = bluetoothManager.getAdapter();

	} catch (Throwable t) {
		MapLog.logd(t);
	}
}

  @Override
  public boolean start() {
	  MapLog.logd(""+(mBluetoothAdapter != null));
	    if (!beaconManager.hasBluetooth()) {
	    	Log.e(TAG, " 手机没有蓝牙设备!");
	    	return false;
	    }
	    
	    // This branch is also taken when permissions are missing, because isBluetoothEnabled
	    // reports false in that case.
	    if (!beaconManager.isBluetoothEnabled()) {
	    	if(!beaconManager.enable()) {
	    		Log.e(TAG, "打开蓝牙设备失败!");
	    		return false;
	    	}
	    }
	    
	    if (mBluetoothAdapter != null) {
            boolean isok = mBluetoothAdapter.startLeScan(leScanCallback);
            Log.e(TAG, "startLeScan---打开扫描！-------");
	        if(!isok) {
	        	Log.e(TAG, "startLeScan---打开扫描失败!!");
	        }
		  }
	    // Restarts the interval clock so that readings cached before start are not flushed
	    // straight away.
	    mLastUpdateTime = System.currentTimeMillis();
	  return true;
  }


	@Override
	public boolean stop() {
		
		MapLog.logd(""+(mBluetoothAdapter != null));
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(leScanCallback);
		}
		Log.e(TAG, "stopLeScan---结束扫描！----");
		return true;
	}
	/**
	 * cachedRSSI is not cleared here, so readings from before the restart can appear in the next
	 * batch.
	 */
	public void reStartLeScan() {
		stop();
		start();
	}
	
	@Override
	public boolean step(int istep) {
		MapLog.logd("");
		return true;
	}


	// BLE扫描回调函数

	private BluetoothAdapter.LeScanCallback leScanCallback =  new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            String mac = device.getAddress();
            MapLog.logd(mac+", "+rssi);
            
            // keep the strongest RSSI per device within one update interval
            if(cachedRSSI.containsKey(mac)){
            	// Example: readings of -80 and then -72 for the same MAC within one interval leave
            	// -72 in the cache, because RSSI values are negative dBm and the larger value is
            	// stronger.
            	cachedRSSI.put(mac, Math.max(cachedRSSI.get(mac),rssi));
            }else
            	cachedRSSI.put(mac,rssi);
            
            long now_time = System.currentTimeMillis();
            // A flush happens only when a new scan result arrives, so no batch is sent while no
            // advertisements are received. The batch includes the reading that triggered it.
            if (now_time-mLastUpdateTime>mUpdateInterval){
	            ArrayList<LocatingInfo.ScanInfo> infolist = new ArrayList<LocatingInfo.ScanInfo>();
	            for(Map.Entry<String, Integer> entry: cachedRSSI.entrySet()){
	            	LocatingInfo.ScanInfo info = new LocatingInfo.ScanInfo();
	            	// The address string becomes the long key that LocatingData matches against
	            	// LocatingMacData.mMac and mMacMap.
	            	info.mMac =  LocatingInfo.encodeMacLong(entry.getKey());
	            	info.mLevel = entry.getValue();
	            	infolist.add(info);
	            }
	            handlerBLEChange.send(LocatingHandler.msgScanInfoList, LocatingHandler.rcOK, infolist);
	            cachedRSSI.clear();
	            Log.e(TAG, "onLeScan ");
	            mLastUpdateTime = now_time;
            }
            return;
        }	
	};
  	
	long mLastUpdateTime=0;
	/**
	 * Measured in milliseconds; the flush condition is strictly greater than this value.
	 */
	int mUpdateInterval = 1000;      //1000ms 更新一次
  
}
