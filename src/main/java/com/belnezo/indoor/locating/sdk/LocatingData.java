/*
 * Loads per-building fingerprint data by combining a local LocatingDataSource with a remote
 * LocatingServer, and reports progress through LocatingHandler messages. mBuildingData caches the
 * current building, and a request for a different building id discards it. The version methods
 * reuse cached data when mLength > 0; otherwise they load from the data source, ask the server for
 * the version and save the reply. loadDataVersion then runs loadData for the scanned MACs and
 * downloadData, which fetches batches until the server returns none. mDownloadCount is -1 until a
 * version reply arrives and then counts the downloaded MAC records. isDownloading keeps a second
 * download loop from starting.
 */
package com.belnezo.indoor.locating.sdk;

import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LongSparseArray;

import com.belnezo.indoor.library.MapLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class LocatingData extends LocatingHandler {
	
	LocatingServer mServer;
	LocatingDataSource mDataSource;
	String mPath = "";
	
	LocatingData(String path, LocatingServer server, LocatingDataSource datasource) {
		mPath = path;
		mServer = server;
		mDataSource = datasource;
	}

	LocatingBuildingData mBuildingData;
	boolean isDownloading = false;
	int mDownloadCount = -1;
	
	/**
	 * Always returns 0; the result comes through handler as msgDataVersion, either at once from
	 * the cache or after the server replies.
	 */
	int checkDataVersion(final String building, final ArrayList<LocatingInfo.ScanInfo> infolist, final LocatingHandler handler) {
		mDownloadCount = -1;
		// Drops the cache when the building changes, so one building's fingerprint set is never
		// served for another.
		if(mBuildingData!=null && !mBuildingData.mBid.equals(building)) {
			MapLog.logd("building=" + building + ", mBuildingData.mBid=" + mBuildingData.mBid);
			mBuildingData = null;
		}
		// building数据已加载时直接返回
		if(mBuildingData!=null && mBuildingData.mLength>0) {
			MapLog.logd("mBuildingData.mCount=" + mBuildingData.mCount + "\u951b\ufffdmBuildingData.mLength=" + mBuildingData.mLength);
			handler.send(msgDataVersion, rcOK, mBuildingData);
			return 0;
		}
		
		// load building data from data source
		mBuildingData = mDataSource.loadBuilding(building);
		
		// 从网络获取building数据版本
		mServer.getDataVersionByMac(mBuildingData, new LocatingHandler() {
			// Setting mDownloadCount to 0 marks that a version was fetched. Message.obtain(msg)
			// copies the message before forwarding, because the Looper recycles the original after
			// handleMessage returns. Replies other than msgDataVersion are forwarded unchanged.
			public void handleMessage(Message msg) {
				if (msg.what==msgDataVersion) {
					LocatingBuildingData data =(LocatingBuildingData) getMessageData(msg);
					mDownloadCount = 0;
					mDataSource.save(mBuildingData, data);
					MapLog.logd("data.mCount=" + data.mCount + "\u951b\ufffddata.mLength=" + data.mLength);
					MapLog.logd("mBuildingData.mCount=" + mBuildingData.mCount + "\u951b\ufffdmBuildingData.mLength=" + mBuildingData.mLength);
					Message msg2 = Message.obtain(msg);
					handler.sendMessage(msg2);
				}else {
					handler.sendMessage(Message.obtain(msg));
				}
			}
		});
		
		return 0;
	}

	
	/**
	 * Unlike checkDataVersion, this does not send msgDataVersion to handler on success; it goes on
	 * to loadData and downloadData, whose messages reach handler instead.
	 */
	int loadDataVersion(final String building, final ArrayList<LocatingInfo.ScanInfo> infolist, final LocatingHandler handler) {
		mDownloadCount = -1;
		if(mBuildingData!=null && !mBuildingData.mBid.equals(building)) {
			MapLog.logd("building=" + building + ", mBuildingData.mBid=" + mBuildingData.mBid);
			mBuildingData = null;
		}
		// building数据已加载时直接使用
		if(mBuildingData!=null && mBuildingData.mLength>0) {
			MapLog.logd("mBuildingData.mCount=" + mBuildingData.mCount + "\u951b\ufffdmBuildingData.mLength=" + mBuildingData.mLength);
			// Requests data for the scanned MACs first and then starts the full download, so a
			// position fix does not wait for the whole building.
			loadData(building, infolist, handler);
			downloadData(building, handler);
			return 0;
		}
		
		// load building data from data source
		mBuildingData = mDataSource.loadBuilding(building);
		
		// 从网络获取building数据版本
		mServer.getDataVersionByMac(mBuildingData, new LocatingHandler() {
			public void handleMessage(Message msg) {
				if (msg.what==msgDataVersion) {
					LocatingBuildingData data =(LocatingBuildingData) getMessageData(msg);
					// With a count of 0, the empty reply that ends downloadData can send
					// msgDownloadComplete.
					mDownloadCount = 0;
					mDataSource.save(mBuildingData, data);
					MapLog.logd("data.mCount=" + data.mCount + "\u951b\ufffddata.mLength=" + data.mLength);
					MapLog.logd("mBuildingData.mCount=" + mBuildingData.mCount + "\u951b\ufffdmBuildingData.mLength=" + mBuildingData.mLength);
					loadData(building, infolist, handler);
					downloadData(building, handler);
				}else {
					handler.sendMessage(Message.obtain(msg));
				}
			}
		});
		
		return 0;
	}
	
	
	/**
	 * Returns -1 when no building is cached. Otherwise it first loads local data for the scanned
	 * MACs, then asks the server for them. The reply carries two parallel lists built in scan
	 * order.
	 */
	int loadData(final String building, final ArrayList<LocatingInfo.ScanInfo> infolist, final LocatingHandler handler) {
		if(mBuildingData == null) {
			return -1;
		}
		
		// Captures the building so that a late reply is applied to the building it was requested
		// for, even if mBuildingData has been replaced since.
		final LocatingBuildingData bdata = mBuildingData;
		MapLog.logd("");
		mDataSource.loadData(bdata, infolist);
		
		// 继续从网络下载
		mServer.getDataByMac(bdata, infolist, new LocatingHandler() {
			public void handleMessage(Message msg) {
				if (msg.what==msgDataByMac) {
					ArrayList<LocatingMacData> data=getMessageList(msg);
					// When mDownloadCount is still -1 (the cached path), a reply of 5 records
					// brings it to 4, which lets downloadData report completion later.
					mDownloadCount += data.size();
					mDataSource.save(bdata, data);
					
					Message msg2 = Message.obtain(msg);
					data = new ArrayList<LocatingData.LocatingMacData>();
					ArrayList<LocatingInfo.ScanInfo> infos = new ArrayList<LocatingInfo.ScanInfo>();
					{
						// Example: for 4 scanned MACs of which 3 are in mMacMap, List5 and List1
						// both have 3 entries, and entry i of one list matches entry i of the
						// other.
						for(LocatingInfo.ScanInfo info : infolist) {
							LocatingMacData macdata = bdata.mMacMap.get(info.mMac);
							if(macdata != null) {
								data.add(macdata);
								infos.add(info);
							}
						}
					}
					MapLog.logd("data.size()"+data.size());
					msg2.getData().putParcelableArrayList("List5", data);
					msg2.getData().putParcelableArrayList("List1", infos);

					handler.sendMessage(msg2);
				}else {
					handler.sendMessage(Message.obtain(msg));
				}
			}
		});
		return 0;
	}
	
	
	/**
	 * The building whose msgDownloadComplete was last sent, so completion is reported only once
	 * for each building.
	 */
	String mLastBuilding;
	/**
	 * Returns -1 when no building is cached, and 0 otherwise, including when a download is already
	 * running and no request is made. Each reply that carries records saves them and calls this
	 * method again for the next batch. Example: after a version fetch sets the count to 0, batches
	 * of 50, 20 and then 0 records report 70. If nothing was downloaded, mBuildingData.mCount is
	 * reported instead.
	 */
	int downloadData(final String building, final LocatingHandler handler) {
		
		if(mBuildingData == null) {
			return -1;
		}
		
		if(isDownloading) return 0;
		
		// Each reply branch clears this flag before recursing, so the recursive call passes the
		// guard above.
		isDownloading = true;
		// 提示开始下载
		// load macs from data source
		ArrayList<LocatingInfo.ScanInfo> infolist = mDataSource.loadMacs(mBuildingData);
		if (infolist!=null && infolist.size()>0) {
			handler.send(msgDownloading, rcOK, infolist.size());
		}

		mServer.getDataByMac(mBuildingData, infolist, new LocatingHandler() {
			public void handleMessage(Message msg) {
				if (msg.what == msgDataByMac) {
					ArrayList<LocatingMacData> data = getMessageList(msg);
					mDownloadCount += data.size();
					if (data.size() > 0) {
						mDataSource.save(mBuildingData, data);
						isDownloading = false;
						downloadData(building, handler);
					} else if (mDownloadCount>=0 && !mBuildingData.mBid.equals(mLastBuilding)) {
						isDownloading = false;
						handler.send(msgDownloadComplete, rcOK, (mDownloadCount>0 ? mDownloadCount : mBuildingData.mCount));
						mLastBuilding = mBuildingData.mBid;
						mDownloadCount = -1;
					}else {
						isDownloading = false;
					}
				} else {
					isDownloading = false;
					handler.sendMessage(Message.obtain(msg));
				}
			}
		});
		return 0;
	}
	
	
	/**
	 * One MAC's raw fingerprint bytes. The constructor that takes data sets mLength from the
	 * array, or 0 when the array is null. The parcel order is mac, length, then the byte array,
	 * and writeToParcel and the Parcel constructor must keep that order.
	 */
	public static class LocatingMacData implements Parcelable {
		int mLength;
		long mMac;
		byte[] mData;
		
		LocatingMacData(long mac) {
			mMac = mac;
		}
		
		LocatingMacData(long mac, byte[] data) {
			mMac = mac;
			mData = data;
			mLength = (mData == null ? 0 : mData.length);
		}

		LocatingMacData(Parcel in) {
			mMac = in.readLong();
			mLength = in.readInt();
			// The array is sized from the length field that was written before it, because
			// readByteArray needs an array whose length matches the stored array.
			mData = new byte[mLength];
			in.readByteArray(mData);
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(mMac);
			dest.writeInt(mLength);
			dest.writeByteArray(mData);
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		public static final Creator<LocatingMacData> CREATOR = new Creator<LocatingMacData> () {
			@Override
			public LocatingMacData createFromParcel(Parcel in) {
				return new LocatingMacData(in);
			}
			@Override
			public LocatingMacData[] newArray(int size) {
				return new LocatingMacData[size];
			}
		};
		
	}


	/**
	 * One building's version header, its raw MAC list mData, and mMacMap keyed by MAC long.
	 * Unparceling decodes mData again to rebuild mMacMap, so after the round trip the map holds
	 * only MACs with no per-MAC bytes, and mCount and mLength take their decoded values.
	 */
	static class LocatingBuildingData implements Parcelable {

		String mBid; // buildingID
		int mOnline; // 在线
		int mVersion; // 指纹版本号
		int mAlgorithm; // 算法类型
		int mCount;
		int mLength;
		byte[] mData;
		LongSparseArray<LocatingMacData> mMacMap;
		
		LocatingBuildingData(String bid) {
			mBid = bid;
			mOnline = 1;
			mVersion = 0;
			mAlgorithm = 1;
			this.mLength = 0;
			mMacMap = new LongSparseArray<LocatingData.LocatingMacData>();
		}
		
		LocatingBuildingData(Parcel in) {
			mBid = in.readString();
			mOnline = in.readInt();
			mVersion = in.readInt();
			mAlgorithm = in.readInt();
			mCount = in.readInt();
			mLength = in.readInt();
			mMacMap = new LongSparseArray<LocatingData.LocatingMacData>();
			
			mData = new byte[in.readInt()];
			in.readByteArray(mData);
			
			// 解析mData，及mMacMap;
			decode(mData);
		}
		
		/**
		 * Reads big-endian ints count and len, then count records of 6 MAC bytes plus one skipped
		 * byte (7 bytes each). Example: count 2 needs 8 + 14 = 22 bytes; shorter data throws
		 * BufferUnderflowException. Null or empty input leaves every field unchanged.
		 */
		void decode(byte[] data) {
			if(data==null || data.length==0) return ;
			
			ByteBuffer buffer = ByteBuffer.wrap(data);
			int count = buffer.getInt();
			mCount = count;
			int len = buffer.getInt();
			mLength = len;
			
			MapLog.logd("count="+count+", len="+len);
			for(int i=0; i<count; i++) {
				byte[] b = new byte[6];
				buffer.get(b);
				long mac = LocatingInfo.encodeMacLong(b);
				
				// skip the byte following each mac
				buffer.get();
			
				LocatingMacData macdata = new LocatingMacData(mac);
				// A repeated MAC replaces the earlier entry, so the map can hold fewer entries
				// than mCount.
				mMacMap.put(mac,  macdata);
			}
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mBid);
			dest.writeInt(mOnline);
			dest.writeInt(mVersion);
			dest.writeInt(mAlgorithm);
			dest.writeInt(mCount);
			dest.writeInt(mLength);
			
			// The length is written separately because the Parcel constructor reads it first to
			// size the array; mData must not be null here.
			dest.writeInt(mData.length);
			dest.writeByteArray(mData);
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		public static final Creator<LocatingBuildingData> CREATOR = new Creator<LocatingBuildingData>() {
			@Override
			public LocatingBuildingData createFromParcel(Parcel in) {
				return new LocatingBuildingData(in);
			}
			@Override
			public LocatingBuildingData[] newArray(int size) {
				return new LocatingBuildingData[size];
			}
		};
	}

}
