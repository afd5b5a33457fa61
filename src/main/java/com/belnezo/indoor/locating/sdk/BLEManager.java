/*
 * Answers Bluetooth LE questions for a given Context: whether the device has the LE feature,
 * whether the BLUETOOTH and BLUETOOTH_ADMIN permissions are granted, and whether the adapter is
 * on. It can also switch the adapter on. Each adapter method looks up BluetoothManager from the
 * context again instead of caching the adapter. LocatingBLE.start calls hasBluetooth, then
 * isBluetoothEnabled, then enable only when the adapter reads as off.
 */
package com.belnezo.indoor.locating.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * BLE Beacon管理
 */
@SuppressLint("NewApi") 
public class BLEManager {
	private final Context context;

	public BLEManager(Context context) {
		this.context = context;
	}
	
	public boolean hasBluetooth() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Checks both permissions against this package through PackageManager, and returns true only
	 * when both are granted.
	 */
	public boolean checkPermissions() {
		PackageManager pm = context.getPackageManager();
		int nResultBT = pm.checkPermission("android.permission.BLUETOOTH", context.getPackageName());
		int nResultBTA = pm.checkPermission("android.permission.BLUETOOTH_ADMIN", context.getPackageName());
		if( nResultBT == PackageManager.PERMISSION_GRANTED &&
				nResultBTA == PackageManager.PERMISSION_GRANTED)
			return true;
		else
			return false;
	}
	
	public boolean isBluetoothEnabled() {
		
		// Without both permissions this returns false before touching the adapter, so a missing
		// permission looks the same to callers as Bluetooth being off.
		if(!checkPermissions()) return false;
		
	    final BluetoothManager bluetoothManager =
	            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
	    
	    // Ensures Bluetooth is available on the device and it is enabled.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
        	return false;
        }
    	
		return true;
	}
	
	/**
	 * Returns true at once when the adapter is already STATE_ON; otherwise it returns what
	 * BluetoothAdapter.enable reports, which means turning on has started, not that the adapter is
	 * ready.
	 */
	public boolean enable() {
		final BluetoothManager bluetoothManager =
	            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
	    if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
	        return true; 
	    } else {
	    	return mBluetoothAdapter.enable();
	    }
	}
	
	/**
	 * Looks the adapter up fresh on every call; getAdapter returns null on a device without one,
	 * so callers must check for null.
	 */
	public BluetoothAdapter getBluetoothAdapter() {
	    final BluetoothManager bluetoothManager =
	            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	    return bluetoothManager.getAdapter();
	}
	
	public void startMonitoring() {
		
	}
	
	public void stopMonitoring() {

	}
	
	public void disconnect() {
		
	}

}
