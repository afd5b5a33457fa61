/*
 * Storage contract that LocatingData uses for building fingerprint data. It loads and saves
 * building records, loads data for scanned MACs, lists the MACs still to download, and saves
 * downloaded MAC records.
 */
package com.belnezo.indoor.locating.sdk;

import java.util.ArrayList;

interface LocatingDataSource {
	void setPath(String path);
	String getPath();
	LocatingData.LocatingBuildingData loadBuilding(String buildingId);
	void save(LocatingData.LocatingBuildingData data, LocatingData.LocatingBuildingData newData);
	void loadData(LocatingData.LocatingBuildingData data);
	void cleanBuilding(String id);
	int getMacCount(String id);
	void loadData(LocatingData.LocatingBuildingData data, ArrayList<LocatingInfo.ScanInfo> list);
	ArrayList<LocatingInfo.ScanInfo> loadMacs(LocatingData.LocatingBuildingData data);
	void save(LocatingData.LocatingBuildingData data, ArrayList<LocatingData.LocatingMacData> datalist);
}
