/*
 * Holds scan-count limits and storage path names. getLocatingConfig creates one shared instance
 * lazily on its first call and returns that same instance afterwards.
 */
package com.belnezo.indoor.locating.sdk;

public class LocatingConfig {
	static LocatingConfig mConfig = null;
	static LocatingConfig getLocatingConfig() {
		if(mConfig==null) mConfig = new LocatingConfig();
		return mConfig;
	}
	int minScanInfoCount = 3;
	int maxScanInfosListSize = 3;
	public static final String PATH_COMP = "daxi";
	final String PATH_PROJ = "IndoorMap";
	public static final String PATH_F = "Locating";
	public static final String PATH_MAP = "map_data";
	public static final String PATH_INDOORLOC_FILENAME = "IndoorLocating";
	
	LocatingConfig(){
		
	}
}
