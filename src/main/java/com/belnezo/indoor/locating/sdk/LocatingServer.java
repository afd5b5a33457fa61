/*
 * Builds binary request frames, posts them over HTTP on a background thread and decodes the binary
 * replies into building IDs, positions or per-MAC data. Each request method encodes a frame, hands
 * it to post with an anonymous LocatingHandler, and returns 0 at once. postThread later answers
 * that handler with msgHttpResponse carrying the body bytes, and the handler decodes them and
 * sends a typed message to the caller's handler. Every frame starts with a 2-byte request ID,
 * 4-byte Version and 2-byte Length patched after the body, and ends with 8 zero bytes and an XOR
 * check byte. mUrl is the base URL shared by all requests, and mMethod is read only by
 * getDataByMac.
 */
package com.belnezo.indoor.locating.sdk;

import android.os.Message;
import android.text.TextUtils;

import com.belnezo.indoor.library.MapLog;
import com.belnezo.indoor.library.MapUtils;
import com.belnezo.indoor.library.MapZip;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class LocatingServer extends LocatingHandler {

	String mUrl;

	LocatingServer(String url) {

		setServerUrl(url);
	}

	/**
	 * An empty or null argument leaves the earlier mUrl in place, so this can be called repeatedly
	 * without losing a good URL; the caller is logged when no URL is set at all.
	 */
	void setServerUrl(String url) {

		if (!TextUtils.isEmpty(url))
			mUrl = url;

		if (mUrl == null || mUrl.length() == 0) {
			MapLog.logd("mUrl=" + mUrl + ", url=" + url);
			MapLog.logdcaller();
		}
	}

	/**
	 * These are the negative result codes that locatingDecode passes through from the first int of
	 * the response.
	 */
	static int LOCATING_NOT_KNOW = -1;
	static int LOCATING_NOT_HERE = -2;
	static int LOCATING_NOT_SURE = -3;

	/**
	 * The result arrives later on the handler as msgLocatingBuilding. It carries only the first
	 * decoded building, or "" when none decoded, and the HTTP-level return code even if decoding
	 * found nothing.
	 */
	int locatingBuilding(final ArrayList<LocatingInfo.ScanInfo> infolist,
			final LocatingHandler handler) {

		byte[] buffer = locatingBuildingEncode(infolist);

		post(getUrl(mUrl, "", "2"), buffer, new LocatingHandler() {
			public void handleMessage(Message msg) {
				if (msg.what != msgHttpResponse)
					return;

				byte[] buf = getMessageBytes(msg);
				List<String> buildings = locatingBuildingDecode(buf);

				String building = "";
				if (buildings.size() > 0)
					building = buildings.get(0);

				MapLog.logd("buildings:" + buildings.size() + ",building:"
						+ building);

				handler.send(msgLocatingBuilding, getMessageReturnCode(msg), building);
			}
		});

		return 0;
	}

	int locating(final String building, ArrayList<LocatingInfo.ScanInfo> infolist,
			final LocatingHandler handler) {

		MapLog.logd("locating:" + infolist.size());

		byte[] buffer = locatingEncode(building, infolist);

		post(getUrl(mUrl, building, "3"), buffer, new LocatingHandler() {
			public void handleMessage(Message msg) {
				if (msg.what != msgHttpResponse)
					return;

				byte[] buf = getMessageBytes(msg);
				ArrayList<LocatingResult> result = new ArrayList<LocatingResult>();

				int rc = getMessageReturnCode(msg);
				// Decoding only happens for a successful transfer. The negative codes are mapped
				// to their own messages with rcOK, e.g. a first int of -2 gives
				// msgLocatingNotHere. Any other value, such as 0 after parsing or 1 for an empty
				// body, is sent as msgLocatingResult with that value as its code.
				if (rc == rcOK) {
					rc = locatingDecode(buf, result);

					if (rc == LOCATING_NOT_HERE) {
						handler.send(msgLocatingNotHere, rcOK, result);
					} else if (rc == LOCATING_NOT_SURE) {
						handler.send(msgLocatingNotSure, rcOK, result);
					} else if (rc == LOCATING_NOT_KNOW) {
						handler.send(msgLocatingNotKnow, rcOK, result);
					} else
						handler.send(msgLocatingResult, rc, result);
				} else {
					// A transport failure reaches the caller as msgLocatingResult with the failing
					// code and an empty list.
					handler.send(msgLocatingResult, rc, result);
				}
			}
		});

		return 0;
	}

	int post(String url, byte[] buffer, LocatingHandler handler) {

		// Logging uses the frame before MapUtils encodes it. The frame needs at least six bytes,
		// and byte 1 (the low byte of the big-endian request ID) must be 0 to 9 to index
		// mActionNames, e.g. request 3 logs "3:Locating".
		MapLog.logd(buffer);

		MapLog.logd("Request mUrl=" + url + ", buffer.length="
				+ buffer.length + ", buffer[1]=" + mActionNames[buffer[1]]
				+ ", buffer[5]=" + buffer[5]);

		MapLog.logd(buffer);

		url = MapUtils.amapEncodeUrl(url);
		buffer = MapUtils.amapEncodeBody(buffer);

		return postThread(url, buffer, handler);
	}

	/**
	 * A new thread is started per request and 0 is returned at once. Each outcome sends
	 * msgHttpResponse with a byte array, empty on failure and tagged rcServerError or
	 * rcNetworkError.
	 */
	int postThread(final String url, final byte[] buffer,
			final LocatingHandler handler) {

		new Thread() {

			public void run() {

				try {
					MapLog.logd("Request mUrl=" + url + ", buffer.length="
							+ buffer.length + ", buffer[1]="
							+ mActionNames[buffer[1]] + ", buffer[5]="
							+ buffer[5]);

					MapLog.logd(buffer);

					HttpURLConnection conn = (HttpURLConnection) new URL(
							url).openConnection();
					try {
						try {
							// Both connect and read wait at most 10 seconds.
							conn.setReadTimeout(10000);
							conn.setConnectTimeout(10000);
							conn.setRequestMethod("POST");

							conn.setDoOutput(true);
							conn.setDoInput(true);
							conn.setUseCaches(false);

							conn.setInstanceFollowRedirects(true);
							conn.setRequestProperty("Accept-Language", "zh-CN");
							conn.setRequestProperty("Charset", "UTF-8");
							conn.setRequestProperty("Connection", "Keep-Alive");

							OutputStream out = conn.getOutputStream();
							out.write(buffer);
							out.close();

							conn.connect();

							int code = conn.getResponseCode();

							// Any status other than 200 is reported as a server error with no
							// body.
							if (code != HttpURLConnection.HTTP_OK) {
								conn.disconnect();
								handler.send(msgHttpResponse, rcServerError, new byte[0]);
								return;
							}

							MapLog.logd("code=" + code);

							// The reply starts with an 8-byte header: a 4-byte result code and a
							// 4-byte length. Only one read is attempted for it.
							int len = 8;
							byte[] buf = new byte[len];
							InputStream in = conn.getInputStream();

							len = in.read(buf, 0, len);
							// A header shorter than 8 bytes counts as an empty successful reply
							// when the stream reports nothing more available, and as a server
							// error otherwise.
							if (len < 8) {
								MapLog.logd("Response mUrl=" + url
										+ ", buffer.length=" + buffer.length
										+ ", buffer[1]="
										+ mActionNames[buffer[1]] + ", len="
										+ len + ", " + in.available());

								MapLog.logd(buf);

								handler.send(msgHttpResponse, in.available() == 0 ? rcOK : rcServerError,
										new byte[0]);

								in.close();
								conn.disconnect();
								return;
							}

							ByteBuffer bb = ByteBuffer.wrap(buf);
							bb.getInt(); // r
							len = bb.getInt(); // len
							// Total bytes expected = the length field + the 8 header bytes + 4,
							// e.g. a field of 100 gives 112. Replies above 1 MiB (1048576) are
							// refused.
							len += 8 + 4;

							MapLog.logd("len=" + len + ", code=" + code);

							if (len <= 1024 * 1024) {

								int off = 8;

								buf = MapUtils.copyOf(buf, len);

								// The loop fills from offset 8, after the header already in buf,
								// until len bytes or end of stream. buf is then cut to what
								// actually arrived, so decoders may get a short body and rely on
								// their own catch blocks.
								while (off < len) {
									int available = len - off;
									int done = in.read(buf, off, available);
									if (done <= 0)
										break;

									off += done;
								}

								buf = MapUtils.copyOf(buf, off);

								in.close();

								MapLog.logd("Response mUrl=" + url + ", "
										+ "buffer[1]=" + mActionNames[buffer[1]]
										+ ", code=" + code + ", length="
										+ buf.length + ", " + "len=" + len);

								MapLog.logd(buf);

								handler.send(msgHttpResponse, rcOK, buf);

								return;
							}

							// Only reached when the declared length exceeds the 1 MiB cap.
							MapLog.logd("Response mUrl=" + url
									+ ", buffer.length=" + buffer.length
									+ ", buffer[1]=" + mActionNames[buffer[1]]
									+ ", len=" + len);

							MapLog.logd(buf);

							handler.send(msgHttpResponse, rcServerError, new byte[0]);

						} catch (Throwable e) {
							MapLog.logd(e);

							MapLog.logd("Response mUrl=" + url
									+ ", buffer.length=" + buffer.length
									+ ", buffer[1]=" + mActionNames[buffer[1]]);

							handler.send(msgHttpResponse, rcNetworkError, new byte[0]);
						}
					} finally {
						// Runs after every path, including the early returns, so the connection is
						// always released here.
						conn.disconnect();
					}
				} catch (Throwable e) {
					MapLog.logd(e);

					MapLog.logd("Response mUrl=" + url + ", buffer.length="
							+ buffer.length + ", buffer[1]="
							+ mActionNames[buffer[1]]);

					handler.send(msgHttpResponse, rcNetworkError, new byte[0]);
				}
			}
		}.start();

		return 0;
	}

	/**
	 * Indexed by the low byte of the request ID, for logging only.
	 */
	String mActionNames[] = { "0:DownloadData", "1:CheckVersion",
			"2:LocatingBuilding", "3:Locating", "4:LocatingLog",
			"5:LocatingBuildings", "6", "7", "8", "9" };
	/**
	 * When it equals WIFI_OFFLINE, getDataByMac may post even without a Wi-Fi connection.
	 */
	LocatingManager.LocatingMethod mMethod;

	// 版本号
	static final int Version = 1;

	/**
	 * Request 2 body: four zero bytes, IMEI and IMSI written by MapUtils.put, the device Wi-Fi MAC
	 * twice, two zero bytes and a one-byte scan count. Then each scan adds its encoded MAC, level
	 * byte and a zero byte, and a zero byte closes the list. The count is a single byte, so only
	 * up to 255 entries are represented.
	 */
	byte[] locatingBuildingEncode(final ArrayList<LocatingInfo.ScanInfo> infolist) {

		ByteBuffer buffer = ByteBuffer.allocate(infolist.size() * 10 + 1024);

		buffer.putShort((short) 2); // 0,1,requestID
		buffer.putInt(Version); // 2,3,4,5,Version
		buffer.putShort((short) 0); // 6,7,Length

		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.put((byte) 0);

		MapUtils.put(buffer, MapUtils.getImei());
		MapUtils.put(buffer, MapUtils.getImsi());

		buffer.put(LocatingInfo.encodeMac(MapUtils.getWifiAddress()));

		// 我们自己的mac
		buffer.put(LocatingInfo.encodeMac(MapUtils.getWifiAddress()));
		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.put((byte) infolist.size());

		for (LocatingInfo.ScanInfo scanInfo : infolist) {
			buffer.put(LocatingInfo.encodeMac(scanInfo.mMac));
			buffer.put((byte) scanInfo.mLevel);
			buffer.put((byte) 0);

			MapLog.logd("mac=" + scanInfo.mMac + "("
					+ LocatingInfo.macString(scanInfo.mMac) + ")");
		}

		buffer.put((byte) 0);

		// md5. 必须固定为 0
		buffer.putLong(0);

		// Length counts the bytes after the 8-byte header plus the check byte still to come, e.g.
		// position 40 gives 33. It must be patched before getCheckData because the check covers
		// it.
		buffer.putShort(6, (short) (buffer.position() - 8 + 1)); // Length

		byte check = getCheckData(buffer);

		buffer.put(check);

		return MapUtils.copyOf(buffer.array(), buffer.position());
	}

	// XOR of all bytes written so far
	byte getCheckData(ByteBuffer buffer) {

		// Reads by absolute index, so the buffer position is unchanged and the check byte is
		// appended right after. An empty buffer yields 0.
		byte check = 0;

		for (int i = 0; i < buffer.position(); ++i) {
			byte b = buffer.get(i);
			check ^= b;
		}

		return check;
	}

	/**
	 * Request 3 body: the building ID written by MapUtils.put, a one-byte count, then MAC, level
	 * and a zero byte per scan. No device identifiers are sent.
	 */
	byte[] locatingEncode(final String bid,
			final ArrayList<LocatingInfo.ScanInfo> infolist) {

		ByteBuffer buffer = ByteBuffer.allocate(infolist.size() * 10 + 1024);

		buffer.putShort((short) 3); // 0,1,requestID
		buffer.putInt(Version); // 2,3,4,5,Version
		buffer.putShort((short) 0); // 6,7,Length

		MapUtils.put(buffer, bid);

		MapLog.logd("bid=" + bid);

		buffer.put((byte) infolist.size());

		for (LocatingInfo.ScanInfo scanInfo : infolist) {
			buffer.put(LocatingInfo.encodeMac(scanInfo.mMac));
			buffer.put((byte) scanInfo.mLevel);
			buffer.put((byte) 0);
		}

		buffer.put((byte) 0);

		// md5. 必须固定为 0
		buffer.putLong(0);

		buffer.putShort(6, (short) (buffer.position() - 8 + 1)); // Length

		byte check = getCheckData(buffer);

		buffer.put(check);

		return MapUtils.copyOf(buffer.array(), buffer.position());
	}

	/**
	 * The reply holds an int result, an ignored int length, a count byte, then 22 bytes per
	 * result: double x, double y, short z, float r. A truncated body keeps the results already
	 * parsed and still returns 0. The count is a signed byte, so 128 or more reads as negative and
	 * parses nothing.
	 */
	int locatingDecode(final byte[] buf, ArrayList<LocatingResult> result) {

		if (buf == null || buf.length == 0)
			return 1;

		try {
			ByteBuffer buffer = ByteBuffer.wrap(buf);

			int r = buffer.getInt();
			if (r < 0) {
				MapLog.logd("r=" + r);
				return r;
			}

			buffer.getInt();

			int count = buffer.get();

			for (int i = 0; i < count; ++i) {
				LocatingResult res = new LocatingResult();

				res.x = buffer.getDouble();
				res.y = buffer.getDouble();
				res.z = buffer.getShort();
				res.r = buffer.getFloat();

				result.add(res);
			}

		} catch (Throwable e) {
			MapLog.logd(e);
		}

		return 0;
	}

	/**
	 * Same prefix as locatingDecode. Each building is a length byte followed by that many bytes,
	 * turned into a String with the platform default charset. Any failure returns the IDs parsed
	 * so far.
	 */
	List<String> locatingBuildingDecode(final byte[] buf) {

		List<String> result = new ArrayList<String>();

		try {
			if (buf == null || buf.length == 0)
				return result;

			ByteBuffer buffer = ByteBuffer.wrap(buf);

			int r = buffer.getInt();
			if (r < 0) {
				MapLog.logd("r=" + r);
				return result;
			}

			int len = buffer.getInt();

			int count = buffer.get();

			MapLog.logd("count=" + count);

			for (int i = 0; i < count; ++i) {
				len = buffer.get();
				byte[] b = new byte[len];
				buffer.get(b);

				String bid = new String(b);

				result.add(bid);
			}

		} catch (Throwable e) {
			MapLog.logd(e);
		}

		return result;
	}

	/**
	 * Request 0 sends the IMEI and bdata.mBid, each prefixed by a one-byte length, the int 65, the
	 * device MAC, an int count, then MAC and level per scan. Unlike the other frames there is no
	 * per-entry zero byte or closing zero byte. Null is returned when bdata or its ID is null, or
	 * when no scan qualifies.
	 */
	byte[] getDataByMacEncode(LocatingData.LocatingBuildingData bdata,
			ArrayList<LocatingInfo.ScanInfo> infolist) {

		if (bdata == null || bdata.mBid == null)
			return null;

		ByteBuffer buffer = ByteBuffer.allocate(infolist.size() * 10 + 1024);

		buffer.putShort((short) 0); // 0,1,requestID
		buffer.putInt(Version); // 2,3,4,5,Version
		buffer.putShort((short) 0); // 6,7,Length

		byte[] bytes = MapUtils.getImei().getBytes();
		buffer.put((byte) bytes.length);
		buffer.put(bytes);

		bytes = bdata.mBid.getBytes();
		buffer.put((byte) bytes.length);
		buffer.put(bytes);

		buffer.putInt(65);

		// mac address
		buffer.put(LocatingInfo.encodeMac(MapUtils.getWifiAddress()));

		// mac count, overwritten below with the number actually written
		int pos = buffer.position();
		buffer.putInt(infolist.size());
		
		MapLog.logd("bdata.mMacMap.size()=" + bdata.mMacMap.size());

		int n = 0;
		for (LocatingInfo.ScanInfo scanInfo : infolist) {
			LocatingData.LocatingMacData macdata = bdata.mMacMap.get(scanInfo.mMac, null);

			// With a non-empty MAC map, only MACs that the map knows and that have no data yet
			// (mLength not above 0) are requested. With an empty map every scan is sent.
			if (bdata.mMacMap.size() != 0
					&& (macdata == null || macdata.mLength > 0))
				continue;

			++n;

			buffer.put(LocatingInfo.encodeMac(scanInfo.mMac));
			buffer.put((byte) scanInfo.mLevel);
		}
		
		MapLog.logd("n=" + n);
		
		if (n == 0) {
			return null;
		}

		// The count written earlier is replaced at its absolute position, which leaves the write
		// position after the last entry.
		buffer.putInt(pos, n);

		// md5. 必须固定为 0
		buffer.putLong(0);

		buffer.putShort(6, (short) (buffer.position() - 8 + 1)); // Length

		byte check = getCheckData(buffer);

		buffer.put(check);

		return MapUtils.copyOf(buffer.array(), buffer.position());
	}

	/**
	 * The reply holds an int result, an int length, a skipped int and an int count. Each entry is
	 * an int-length name with ".zip" removed before encodeMacLong, then an int-length payload
	 * unzipped by MapZip. A zero-length payload is skipped.
	 */
	ArrayList<LocatingData.LocatingMacData> getDataByMacDecode(final byte[] buf) {

		ArrayList<LocatingData.LocatingMacData> result = new ArrayList<LocatingData.LocatingMacData>();

		try {
			if (buf == null || buf.length == 0) {
				MapLog.logd("buf=" + buf);
				return result;
			}

			ByteBuffer buffer = ByteBuffer.wrap(buf);

			int r = buffer.getInt();
			if (r < 0) {
				MapLog.logd("r=" + r);
				return result;
			}

			int len = buffer.getInt();

			buffer.getInt();

			int count = buffer.getInt();

			MapLog.logd("count=" + count + ", len=" + len);

			for (int i = 0; i < count; ++i) {
				len = buffer.getInt();
				// A length beyond the bytes left, e.g. 5 with 3 remaining, throws
				// BufferUnderflowException. The catch below turns that into the entries decoded so
				// far.
				if (len < 0 || len > buffer.remaining())
					throw new BufferUnderflowException();
				byte[] b = new byte[len];
				buffer.get(b);

				String mac = new String(b);

				long mmac = LocatingInfo.encodeMacLong(mac.replace(".zip", ""));
				len = buffer.getInt();

				MapLog.logd("i=" + i + ", mac=" + mac + ", len=" + len
						+ ", buffer.remaining()=" + buffer.remaining()
						+ ", buffer.position()=" + buffer.position());

				if (len == 0)
					continue;

				if (len < 0 || len > buffer.remaining())
					throw new BufferUnderflowException();

				b = new byte[len];
				buffer.get(b);

				b = MapZip.unzip(b);

				MapLog.logd("mac=" + LocatingInfo.macString(mmac) + ", ziplen=" + len
						+ ", length=" + b.length);

				LocatingData.LocatingMacData dmac = new LocatingData.LocatingMacData(mmac, b);

				result.add(dmac);
			}

		} catch (Throwable e) {
			MapLog.logd(e);
		}

		return result;
	}

	/**
	 * With nothing to request, an empty list is sent at once as msgDataByMac with rcOK and no
	 * network use. Off Wi-Fi and not in WIFI_OFFLINE mode, msgNeedOnline is sent instead of
	 * posting.
	 */
	int getDataByMac(LocatingData.LocatingBuildingData bdata,
			ArrayList<LocatingInfo.ScanInfo> infolist, final LocatingHandler handler) {

		byte[] buffer = getDataByMacEncode(bdata, infolist);
		if (buffer == null) {
			ArrayList<LocatingData.LocatingMacData> result = new ArrayList<LocatingData.LocatingMacData>();
			handler.send(msgDataByMac, rcOK, result);
			return 0;
		}

		if (!MapUtils.isWifi()
				&& mMethod != LocatingManager.LocatingMethod.WIFI_OFFLINE) {

			MapLog.logd("infolist.size()=" + infolist.size()
					+ ", MapUtils.isWifi()=" + MapUtils.isWifi());

			handler.sendEmptyMessage(msgNeedOnline);

			return 0;
		}

		post(getUrl(mUrl, bdata.mBid, "0"), buffer, new LocatingHandler() {
			public void handleMessage(Message msg) {
				if (msg.what != msgHttpResponse) {
					// Other messages go to the caller as a copy, because the original Message is
					// still being dispatched here.
					handler.sendMessage(Message.obtain(msg));
					return;
				}

				byte[] buf = getMessageBytes(msg);

				ArrayList<LocatingData.LocatingMacData> result = getDataByMacDecode(buf);

				handler.send(msgDataByMac, getMessageReturnCode(msg), result);
			}
		});

		return 0;
	}

	/**
	 * Request 1 sends the IMEI, bdata.mBid, mVersion, mAlgorithm and a flag byte. Null is returned
	 * when bdata already holds data (mLength above 0), so a built frame always has a flag byte of
	 * 0. bdata and mBid must be non-null, and the fields must fit the fixed 1024-byte buffer.
	 */
	byte[] getDataVersionByMacEncode(LocatingData.LocatingBuildingData bdata) {

		if (bdata.mLength > 0)
			return null;

		ByteBuffer buffer = ByteBuffer.allocate(1024);

		buffer.putShort((short) 1); // 0,1,requestID
		buffer.putInt(Version); // 2,3,4,5,Version
		buffer.putShort((short) 0); // 6,7,Length

		byte[] bytes = MapUtils.getImei().getBytes();
		buffer.put((byte) bytes.length);
		buffer.put(bytes);

		bytes = bdata.mBid.getBytes();
		buffer.put((byte) bytes.length);
		buffer.put(bytes);

		buffer.putInt(bdata.mVersion);

		buffer.put((byte) bdata.mAlgorithm);
		buffer.put((byte) (bdata.mLength > 0 ? 1 : 0));

		// md5. 必须固定为 0
		buffer.putLong(0);

		buffer.putShort(6, (short) (buffer.position() - 8 + 1)); // Length

		byte check = getCheckData(buffer);

		buffer.put(check);

		MapLog.logd("bdata.mLength > 0 ? 1 : 0 = " + (bdata.mLength > 0 ? 1 : 0)
				+ ", bdata.mVersion=" + bdata.mVersion);

		return MapUtils.copyOf(buffer.array(), buffer.position());
	}

	/**
	 * The reply holds an int result, an ignored int length and an online byte. When online is
	 * positive, a length-prefixed building ID, an int version and an algorithm byte follow. All
	 * remaining bytes are copied to mData and parsed by decode. On empty, negative or failed input
	 * the object created with "" is returned, keeping whatever fields were set before the failure.
	 */
	LocatingData.LocatingBuildingData getDataVersionByMacDecode(final byte[] buf) {

		LocatingData.LocatingBuildingData result = new LocatingData.LocatingBuildingData("");

		try {
			if (buf == null || buf.length == 0) {
				MapLog.logd("buf=" + buf);
				return result;
			}

			ByteBuffer buffer = ByteBuffer.wrap(buf);

			int r = buffer.getInt();
			if (r < 0) {
				MapLog.logd("r=" + r);
				return result;
			}

			int len = buffer.getInt();

			result.mOnline = buffer.get();

			if (result.mOnline > 0) {
				len = buffer.get();
				byte[] b = new byte[len];
				buffer.get(b);

				result.mBid = new String(b);

				result.mVersion = buffer.getInt();

				result.mAlgorithm = buffer.get();

				result.mData = MapUtils.copyOf(buf, buffer.position(), buf.length);
				result.decode(result.mData);
			}

			MapLog.logd("count=" + result.mCount + ", mLength="
					+ result.mLength + ", " + buf.length + ", "
					+ buffer.position());

		} catch (Throwable e) {
			MapLog.logd(e);
		}

		return result;
	}

	/**
	 * When no request is needed, the given bdata is sent back unchanged as msgDataVersion with
	 * rcOK.
	 */
	int getDataVersionByMac(LocatingData.LocatingBuildingData bdata,
			final LocatingHandler handler) {

		byte[] buffer = getDataVersionByMacEncode(bdata);
		if (buffer == null) {
			handler.send(msgDataVersion, rcOK, bdata);
			return 0;
		}

		post(getUrl(mUrl, bdata.mBid, "1"), buffer, new LocatingHandler() {
			public void handleMessage(Message msg) {
				if (msg.what != msgHttpResponse)
					return;

				byte[] buf = getMessageBytes(msg);

				LocatingData.LocatingBuildingData result = getDataVersionByMacDecode(buf);
				MapLog.logd("getDataVersionByMacDecode:" + result.mCount);

				handler.send(msgDataVersion, getMessageReturnCode(msg), result);
			}
		});

		return 0;
	}

	// Request URL: <url>?poi=<bid>&<subVersion><signal>, signal selects the request type
	String getUrl(String url, String bid, String signal) {
		// An empty base falls back to mUrl. A '?' only counts at index 1 or later. Example: a base
		// without '?', bid "B1" and signal "3" give base + "?poi=B1&" + getSubVersion() + "3".
		if (TextUtils.isEmpty(url))
			url = mUrl;

		url += url.indexOf("?") > 0 ? "&" : "?";

		if (!TextUtils.isEmpty(bid))
			url += "poi=" + bid + "&";

		url += LocatingManager.getSubVersion() + signal;

		return url;
	}

	/**
	 * The reply message msgLocatingBuildings carries the HTTP return code, the first building ID
	 * ("" when none) as its string, and the full decoded list as its data.
	 */
	int locatingBuildings(final ArrayList<LocatingInfo.ScanInfo> infolist,
			final LocatingHandler handler) {

		byte[] buffer = locatingBuildingsEncode(infolist);

		MapLog.logd(buffer);

		post(getUrl(mUrl, "", "5"), buffer, new LocatingHandler() {
			public void handleMessage(Message msg) {
				if (msg.what != msgHttpResponse)
					return;

				byte[] buf = getMessageBytes(msg);
				ArrayList<LocatingResult.LocatingBuildingsResult> buildings = locatingBuildingsDecode(buf);

				String building = "";
				if (buildings.size() > 0)
					building = buildings.get(0).bid;

				String str = building;
				for (LocatingResult.LocatingBuildingsResult b : buildings) {
					str += "\n" + b.toString();
				}

				MapLog.logd("buildings:" + buildings.size() + ", building:"
						+ building + ", str=" + str);

				Message min = obtainMessage(msgLocatingBuildings);

				setMessageReturnCode(min, getMessageReturnCode(msg));
				setMessageString(min, building);
				setMessageData(min, buildings);

				handler.sendMessage(min);
			}
		});

		return 0;
	}

	/**
	 * Uses the same layout as locatingBuildingEncode; only the request ID (5) differs.
	 */
	byte[] locatingBuildingsEncode(final ArrayList<LocatingInfo.ScanInfo> infolist) {

		ByteBuffer buffer = ByteBuffer.allocate(infolist.size() * 10 + 1024);

		buffer.putShort((short) 5); // 0,1,requestID
		buffer.putInt(Version); // 2,3,4,5,Version
		buffer.putShort((short) 0); // 6,7,Length

		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.put((byte) 0);

		MapUtils.put(buffer, MapUtils.getImei());
		MapUtils.put(buffer, MapUtils.getImsi());

		buffer.put(LocatingInfo.encodeMac(MapUtils.getWifiAddress()));

		// 我们自己的mac
		buffer.put(LocatingInfo.encodeMac(MapUtils.getWifiAddress()));
		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.put((byte) infolist.size());

		for (LocatingInfo.ScanInfo scanInfo : infolist) {
			buffer.put(LocatingInfo.encodeMac(scanInfo.mMac));
			buffer.put((byte) scanInfo.mLevel);
			buffer.put((byte) 0);

			MapLog.logd("mac=" + scanInfo.mMac + "("
					+ LocatingInfo.macString(scanInfo.mMac) + ")");
		}

		buffer.put((byte) 0);

		// md5. 必须固定为 0
		buffer.putLong(0);

		buffer.putShort(6, (short) (buffer.position() - 8 + 1)); // Length

		byte check = getCheckData(buffer);

		buffer.put(check);

		return MapUtils.copyOf(buffer.array(), buffer.position());
	}

	/**
	 * Each building is a length-prefixed ID in the default charset, a short count, a percent byte
	 * and a level byte. Any failure returns the entries parsed so far.
	 */
	ArrayList<LocatingResult.LocatingBuildingsResult> locatingBuildingsDecode(final byte[] buf) {

		ArrayList<LocatingResult.LocatingBuildingsResult> result = new ArrayList<LocatingResult.LocatingBuildingsResult>();

		try {
			if (buf == null || buf.length == 0)
				return result;

			ByteBuffer buffer = ByteBuffer.wrap(buf);

			int r = buffer.getInt();
			if (r < 0) {
				MapLog.logd("r=" + r);
				return result;
			}

			int len = buffer.getInt();

			int count = buffer.get();

			MapLog.logd("count=" + count);

			for (int i = 0; i < count; ++i) {
				LocatingResult.LocatingBuildingsResult building = new LocatingResult.LocatingBuildingsResult();

				len = buffer.get();
				byte[] b = new byte[len];
				buffer.get(b);

				building.bid = new String(b);
				building.count = buffer.getShort();
				building.percent = buffer.get();
				building.level = buffer.get();

				result.add(building);
			}

		} catch (Throwable e) {
			MapLog.logd(e);
		}

		return result;
	}
}
