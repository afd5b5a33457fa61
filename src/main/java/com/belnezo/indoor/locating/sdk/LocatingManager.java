/*
 * Runs an indoor positioning loop on its own looper thread. One shared instance, built by
 * getLocatingManager, reacts to messages: it drives a signal source (Wi-Fi, BLE or an emulator)
 * and the sensors, filters scans, and routes them to a server, an offline data loader or the
 * native LocatingJni layer, then forwards results and status to the caller's Handler. Start, stop,
 * building changes and destroy are posted as messages, so they run in order on that thread, while
 * most setters change fields directly. mStatus gates the work: scan, result, timer and sensor
 * messages are handled only in LOCATING or PREPARE. A separate grid of cell probabilities is
 * shifted by PDR moves and reweighted by Wi-Fi results through Gaussian blurs and weights.
 */
package com.belnezo.indoor.locating.sdk;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.belnezo.indoor.library.MapLog;
import com.belnezo.indoor.library.MapUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 功能说明： 室内定位算法管理类
 **/

public class LocatingManager extends LocatingHandler {

    /**
     * 定位方式
     * 0: 离线WIFI指纹定位
     * 1: 在线WIFI指纹定位
     * 2: 离线WIFI指纹定位 和 在线WIFI指纹定位
     * 3: 在线WIFI指纹定位 和 离线WIFI指纹定位
     * 4: 联网 离线WIFI指纹定位
     * 5: 联网 在线WIFI指纹定位
     * 6: 离线蓝牙指纹定位
     * 7: 在线蓝牙指纹定位
     */
    public enum LocatingMethod {
        /**
         * Only four values get their own handling here. WIFI_OFFLINE and WIFI_ONLINE decide where
         * filtered scans are sent. WIFI_OFFLINE_NETWORK and WIFI_OFFLINE_ONLINE start out as
         * WIFI_OFFLINE through useMethod and differ only in how msgNeedOnline is handled. Under
         * any other used method, a scan for a set building is logged but not sent for locating.
         */
        WIFI_OFFLINE, WIFI_ONLINE, WIFI_OFFLINE_ONLINE, WIFI_ONLINE_OFFLINE,
        WIFI_OFFLINE_NETWORK, WIFI_ONLINE_NETWORK, BLUETOOTH_OFFLINE, BLUETOOTH_ONLINE
    }

    /**
     * setAlgorithm maps these in declaration order to native codes 1 to 4, and sends 0 when the
     * algorithm is null.
     */
    public enum LocatingAlgorithm {WIFIFP, OLD, SIMPLE, SIMPLE2}

    /**
     * IDLE drops everything except the control messages. PREPARE, set by checkDataVersion and
     * downloadData, lets data and result replies through while msgWifiScan is only logged.
     * LOCATING also lets msgWifiScan request a scan step.
     */
    enum LocatingStatus {IDLE, PREPARE, LOCATING}

    /**
     * Shared instance and the looper of its thread. Handling msgLocatingDestroy clears both, so
     * the next getLocatingManager call builds a fresh thread.
     */
    static LocatingManager mLocatingManager = null;
    static Looper mLooper = null;

    /**
     * Builds the instance on a new thread that prepares a looper first, so this handler's messages
     * run on that thread. The caller blocks until the object exists, or until construction throws,
     * in which case null is returned. Later calls only rebind the context, also inside the Wi-Fi
     * source and the sensors, and the result handler. The thread, the data sources and the
     * settings from the first call stay.
     */
    public static LocatingManager getLocatingManager(final Context context, final Handler handler) {
        if (mLocatingManager == null) {
            MapLog.logd("");

            final ConditionVariable condition = new ConditionVariable();
            // Closed so that block below waits for the thread to open it, either after
            // construction or after a failure.
            condition.close();
            new Thread() {
                public void run() {
                    try {
                        Looper.prepare();

                        mLocatingManager = new LocatingManager(context, handler);
                        // Opened before loop starts. Messages the caller posts in the meantime
                        // wait in the queue and run once the loop begins.
                        condition.open();

                        mLooper = Looper.myLooper();
                        // Blocks here until msgLocatingDestroy quits the looper. destroy runs
                        // afterwards, but by then the instance field is already null, so it only
                        // logs.
                        Looper.loop();

                        LocatingManager.destroy();
                    } catch (Throwable e) {
                        MapLog.logd(e);
                        // Clearing the field and opening the condition keeps the caller from
                        // blocking forever; the caller receives null.
                        mLocatingManager = null;
                        condition.open();
                    }
                }
            }.start();
            condition.block();
        } else {
            MapLog.logd("");
            // Only these four references change on an existing instance; the BLE source keeps the
            // context it was built with.
            mLocatingManager.mContext = context;
            mLocatingManager.mWifi.mContext = mLocatingManager.mContext;
            mLocatingManager.mSensors.mContext = mLocatingManager.mContext;
            mLocatingManager.mHandler = handler;
        }
        return mLocatingManager;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    Context mContext;
    /**
     * Caller's handler, which receives results, status and failures. While it is null,
     * handleMessage ignores every message, including stop and destroy.
     */
    Handler mHandler;

    LocatingLog mLocatingLog;

    /**
     * mSignal points at one of these or at an emulator; start, stop and step go to whichever is
     * current.
     */
    LocatingWifi mWifi;
    LocatingBLE mBLE;

    LocatingSignal mSignal;
    LocatingServer mServer;

    /**
     * mSqlite stays in use for building checks, the MAC counts in msgSetBuilding and
     * getDataDownloaded, key-value storage and database info, even after mDataSource is switched
     * to a file or database source.
     */
    LocatingSqlite mSqlite;
    LocatingDataSource mDataSource;

    LocatingData mData;
    LocatingSensors mSensors;

    String mBuilding = "";
    /**
     * One-shot request to detect the building from the next dispatched scan. It is cleared once
     * used and re-armed from mEnableBuilding on start, failed replies and timeouts.
     */
    boolean mLocatingBuilding = false;
    boolean mEnableBuilding = false;

    /**
     * 定位方式
     * 0: 离线WIFI指纹定位
     * 1: 在线WIFI指纹定位
     * 2: 离线WIFI指纹定位 和 在线WIFI指纹定位
     * 3: 在线WIFI指纹定位 和 离线WIFI指纹定位
     * 4: 联网 离线WIFI指纹定位
     * 5: 联网 在线WIFI指纹定位
     * 6: 离线蓝牙指纹定位
     * 7: 在线蓝牙指纹定位
     */
    LocatingMethod mMethod = LocatingMethod.WIFI_OFFLINE;       //设置的定位方式
    /**
     * Differs from mMethod only for the two combined methods, which start as WIFI_OFFLINE;
     * msgNeedOnline can move WIFI_OFFLINE_ONLINE to WIFI_ONLINE.
     */
    LocatingMethod mUseMethod = LocatingMethod.WIFI_OFFLINE;    //当前正在使用的定位方式

    LocatingStatus mStatus = LocatingStatus.IDLE;
    /**
     * Scan budget: Integer.MAX_VALUE means continuous scanning and 0 means single steps.
     * handleLocatingResults decrements it once per result message and requests another scan only
     * while it stays above 0.
     */
    int mSteps;
    /**
     * Supplies maxScanInfosListSize and minScanInfoCount for scan filtering.
     */
    LocatingConfig mConfig = LocatingConfig.getLocatingConfig();

    /**
     * setServerAddr and setServerParams keep mServerUrl equal to mServerAddr plus "?" plus
     * mServerParams. setDataSource(File) points the server elsewhere without changing these
     * fields.
     */
    String mServerUrl = "http://127.0.0.1/?div=Android&dip=10880&dic=C3300&diu=20140917113611";
    String mServerAddr = "http://127.0.0.1/";
    String mServerParams = "div=Android&dip=10880&dic=C3300&diu=20140917113611";

    /**
     * Wi-Fi is the first signal source and SQLite the first data source. The native layer gets its
     * data directory under external storage before the data loader, sensors and log are built.
     */
    LocatingManager(Context context, Handler handler) {
        MapLog.logd("");

        mContext = context;
        mHandler = handler;

        mWifi = new LocatingWifi(mContext, this);
        mBLE = new LocatingBLE(mContext, this);
        mSignal = mWifi;
        mServer = new LocatingServer(mServerUrl);

        mSqlite = new LocatingSqlite();
        mDataSource = mSqlite;

        LocatingJni.jniSetPATH(Environment.getExternalStorageDirectory() + "/" + LocatingConfig.PATH_COMP + "/");

        mData = new LocatingData("", mServer, mDataSource);
        mSensors = new LocatingSensors(mContext, this);
        mLocatingLog = new LocatingLog(mServer, mSqlite);
        MapUtils.getSerial(context);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * 对WIFI扫描到的信号进行过滤:
     * 1. 最多保留 maxScanInfosListSize 条记录。
     * 2. 当多条记录中有相同的Mac时，取信号的最大值。
     * 3. 不同Mac的总数少于 minScanInfoCount 时返回空列表。
     */
    ArrayList<ArrayList<LocatingInfo.ScanInfo>> mScanInfosList = new ArrayList<ArrayList<LocatingInfo.ScanInfo>>();

    /**
     * The window is updated even when get is false, and null is returned in that case. Example
     * with minScanInfoCount 2: scans holding MAC A at -70, A at -60 and MAC B at -80 give A at -60
     * and B at -80. With minScanInfoCount 3, the same window gives an empty list.
     */
    ArrayList<LocatingInfo.ScanInfo> getScanInfoList(ArrayList<LocatingInfo.ScanInfo> infolist, boolean get) {
        MapLog.logd("infolist.size()=" + infolist.size());

        mScanInfosList.add(infolist);
        // The window grows by one per call, so removing one entry holds it at the limit.
        if (mScanInfosList.size() > mConfig.maxScanInfosListSize) mScanInfosList.remove(0);

        if (!get) return null;

        // Groups readings by MAC across all kept scans. LongSparseArray keeps its keys sorted, so
        // the output is ordered by MAC value.
        LongSparseArray<ArrayList<LocatingInfo.ScanInfo>> infomap = new LongSparseArray<ArrayList<LocatingInfo.ScanInfo>>();
        for (ArrayList<LocatingInfo.ScanInfo> infos : mScanInfosList) {
            for (LocatingInfo.ScanInfo info : infos) {
                ArrayList<LocatingInfo.ScanInfo> infosm = infomap.get(info.mMac);
                if (infosm == null) {
                    infosm = new ArrayList<LocatingInfo.ScanInfo>();
                    infomap.put(info.mMac, infosm);
                }
                infosm.add(info);
            }
        }

        infolist = new ArrayList<LocatingInfo.ScanInfo>();
        if (infomap.size() >= mConfig.minScanInfoCount) {
            for (int i = 0; i < infomap.size(); i++) {
                ArrayList<LocatingInfo.ScanInfo> infos = infomap.valueAt(i);
                // Start value for the group maximum; any reading above -1000 replaces it.
                int level = -1000;
                for (LocatingInfo.ScanInfo info : infos) {
                    if (level < info.mLevel) level = info.mLevel;
                }

                // Copies the first reading of the group, which comes from the oldest scan holding
                // that MAC, and replaces only its level.
                LocatingInfo.ScanInfo info = new LocatingInfo.ScanInfo(infos.get(0));
                info.mLevel = level;
                infolist.add(info);
            }
        }

        MapLog.logd("infolist.size()=" + infolist.size());
        return infolist;
    }

    /**
     * mLastTime marks the last scan dispatched for locating, and mLastUpdateTime the last result
     * published to the caller. mLastLocatingTime marks the last sign of progress, which the fail
     * timeout measures from.
     */
    long mLastTime = 0;
    long mLastUpdateTime = 0;
    long mLastLocatingTime = 0;

    /**
     * Runs on the locating thread. Start, stop, destroy, set building and need online are handled
     * in any status. Everything else is handled only in LOCATING or PREPARE, and is otherwise
     * logged and dropped.
     */
    public void handleMessage(android.os.Message msg) {
        MapLog.logd("msg.what=" + msg.what);
        if (mHandler == null) {
            MapLog.logd("mHandler=" + mHandler);
            return;
        }

        // A second start while locating skips the reset but still switches to continuous stepping
        // and requests a scan through isStep(false).
        if (msg.what == msgLocatingStart) {
            if (mStatus != LocatingStatus.LOCATING) {
                mLastLocatingTime = System.currentTimeMillis();
                mLocatingBuilding = mEnableBuilding;

                mStatus = LocatingStatus.LOCATING;
                mSignal.start();
                mSensors.start();

                // Clears old scans and native state so readings from before the start cannot mix
                // into the first fix.
                mScanInfosList.clear();
                LocatingJni.jniReset();

                // The timer re-posts itself every second while the status is LOCATING or PREPARE.
                // After stop, the next tick falls to the status check and is dropped, which ends
                // the chain.
                sendEmptyMessageDelayed(msgTimer, 1000);
            }
            isStep(false);
        } else if (msg.what == msgLocatingStop) {
            // Setting IDLE first means messages still queued from the source are dropped when they
            // arrive.
            mStatus = LocatingStatus.IDLE;
            mSignal.stop();
            mSensors.stop();

            mLocatingLog.stop();
        } else if (msg.what == msgLocatingDestroy) {
            // Stops work only when not idle, then clears the shared instance and quits the looper,
            // which ends the thread started in getLocatingManager.
            if (mLocatingManager != null) {
                if (mStatus != LocatingStatus.IDLE) {
                    mStatus = LocatingStatus.IDLE;
                    mSignal.stop();
                    mSensors.stop();

                    mLocatingLog.stop();
                }
                mLocatingManager = null;
            }
            if (mLooper != null) {
                mLooper.quit();
                mLooper = null;
            }
        } else if (msg.what == msgSetBuilding) {
            // Resets native state and restarts the log for the new building. Reapplying mMethod
            // makes a WIFI_OFFLINE_ONLINE session that had switched online start offline again.
            mBuilding = getMessageString(msg);
            MapLog.logd("mBuilding=" + mBuilding);

            LocatingJni.jniReset();
            mLocatingLog.start(mBuilding);

            // 初始化 定位方式
            setMethod(mMethod);

            // getDataDownloaded treats (m - n) / m as the downloaded share, so this branch holds
            // when no MACs are stored or n is positive. Only then, and when MapUtils.isWifi
            // reports false, is msgNeedOnline sent with n.
            int m = mSqlite.getMacCount(mBuilding);
            int n = mSqlite.getMacsCount(mBuilding);
            if (m <= 0 || n > 0) {
                if (!MapUtils.isWifi(mContext))
                    send(msgNeedOnline, rcOK, n);
            }
        } else if (msg.what == msgNeedOnline) {
            // Only WIFI_OFFLINE_NETWORK forwards the request to the caller. WIFI_OFFLINE_ONLINE
            // switches to online locating on its own, and other methods just log the request.
            if( mMethod == LocatingMethod.WIFI_OFFLINE_NETWORK )
            {
                //定位方式是 网络 离线WIFI指纹定位
                //在此直接向外发送指令 开启网络定位
                mHandler.sendMessage(android.os.Message.obtain(msg));
            }
            else if( mMethod == LocatingMethod.WIFI_OFFLINE_ONLINE )
            {
                //定位方式是 离线WIFI指纹定位 和 在线WIFI指纹定位，同时使用
                useMethod( LocatingMethod.WIFI_ONLINE );
                // Zero makes the next scan pass the interval test at once, since the current time
                // minus 0 exceeds any interval.
                mLastTime = 0;
            }
            else
            {
                MapLog.logd("定位方式：" + mMethod);
            }
        } else {
            if (mStatus == LocatingStatus.LOCATING || mStatus == LocatingStatus.PREPARE) {
                if (msg.what == msgScanInfoList) {
                    handleScanInfoList( msg );
                } else if (msg.what == msgLocatingBuilding) {
                    handleLocatingBuilding( msg );
                } else if (msg.what == msgLocatingResult) {
                    handleLocatingResults( msg );
                } else if (msg.what == msgDataByMac) {
                    // Reply from the offline data loader. Empty data with rcOK counts as progress
                    // and sends msgLocatingNotHere, and any empty reply re-arms building
                    // detection. Otherwise the native matcher combines the MAC data with the scan
                    // stored under "List1", and its results go on as msgLocatingResult with the
                    // same return code.
                    ArrayList<LocatingData.LocatingMacData> data = getMessageList(msg);
                    int rc = getMessageReturnCode(msg);
                    if (data == null || data.size() == 0) {
                        if (rc == rcOK) {
                            mLastLocatingTime = System.currentTimeMillis();
                            send(msgLocatingNotHere, rc, 0);
                        }
                        // 定位失败

                        mLocatingBuilding = mEnableBuilding;
                    } else {
                        ArrayList<LocatingInfo.ScanInfo> infolist = msg.getData().getParcelableArrayList("List1");
                        MapLog.logd("data.size()＝" + data.size());
                        ArrayList<LocatingResult> results = LocatingJni.locating(data, infolist, this);
                        send(msgLocatingResult, rc, results);
                    }

                } else if (msg.what == msgWifiScan) {
                    // In PREPARE the source is not stepped, so data checks and downloads run
                    // without scanning.
                    if (mStatus == LocatingStatus.LOCATING) {
                        step(1);
                    } else {
                        MapLog.logd("mStatus=" + mStatus);
                    }
                } else if (msg.what == msgDownloadComplete) {
                    // A copy is sent because the looper recycles msg after handleMessage returns;
                    // the other forwarded messages below are copied for the same reason.
                    mHandler.sendMessage(android.os.Message.obtain(msg));

                    sendEmptyMessage(msgIsLocating);
                } else if (msg.what == msgDownloading) {
                    mHandler.sendMessage(android.os.Message.obtain(msg));
                } else if (msg.what == msgTimer) {
                    sendEmptyMessageDelayed(msgTimer, 1000);

                    // Requests another step when no location pass has run for longer than
                    // mLocatingInterval during continuous stepping. This restarts a step chain that
                    // stopped.
                    if (System.currentTimeMillis() - mLastTime > mLocatingInterval && mSteps > 0) {
                        againMessage();
                    }
                } else if (msg.what == msgDataVersion) {
                    // Reports the downloaded percentage under "Int6" with the reply's return code.
                    // Unless checkDataVersion or downloadData has cleared isAutoCheck, the
                    // download starts and a scan is requested.
                    int per = (int) getDataDownloaded(mBuilding);
                    android.os.Message msg2 = obtainMessage(msgDataVersion);
                    msg2.getData().putInt("Int6", per);
                    setMessageReturnCode(msg2, getMessageReturnCode(msg));
                    mHandler.sendMessage(msg2);
                    if (isAutoCheck) {
                        mData.downloadData(mBuilding, this);

                        againMessage();
                    }
                } else if (msg.what == msgPressure) {
                    /**
                     * 判断是否需要用气压进行定位
                     */
                    if( mEnablePressure )
                    {
                        // Pressure reaches the native layer only while mEnablePressure is set;
                        // otherwise readings are dropped.
                        float pressure = getMessageFloat( msg );
                        LocatingJni.jniSetPressure( pressure );
                    }
                } else if( msg.what == msgSensorData )
                {
                    byte[] sensor_data = getMessageBytes( msg );
                    if( sensor_data.length > 0 )
                    {
                        // The native PDR step returns encoded results. When any decode, they are
                        // published at once with the first as the main result, without the 2000 ms
                        // throttle, history smoothing or lastResult update of
                        // handleLocatingResults.
                        byte[] pdr_location_res = LocatingJni.jniSetSensorData( sensor_data );

                        ArrayList<LocatingResult> results = LocatingResult.decode( pdr_location_res );
                        if( results.size() > 0 )
                        {
                            msg = obtainMessage(msgLocatingResult);
                            setMessageData(msg, results );
                            setMessageData(msg, results.get(0));
                            mHandler.sendMessage( msg );
                        }
                    }
                }
                else if ( msg.what == msgAccelerome ) {
                    // The message must carry at least three values, passed as the three axes;
                    // magnetic and gyroscope data follow the same rule.
                    float[] accelerome = getMessageFloatArr(msg);
                    LocatingJni.jniSetAccelerome( accelerome[0], accelerome[1], accelerome[2] );

                } else if ( msg.what == msgMagnetic ) {
                    float[] magnetic = getMessageFloatArr(msg);
                    LocatingJni.jniSetMagnetic( magnetic[0], magnetic[1], magnetic[2] );
                } else if ( msg.what == msgGyroscope ) {
                    float[] gyroscope = getMessageFloatArr(msg);
                    LocatingJni.jniSetGyroscope( gyroscope[0], gyroscope[1], gyroscope[2] );
                } else if ( msg.what == msgPDRWalking ) {
                    // PDR walking, stop, turning and add-step events go to the native layer
                    // unchanged.
                    int iPDRWalking = getMessageInt(msg);
                    LocatingJni.jniSetPDRWalking( iPDRWalking );
                } else if ( msg.what == msgPDRStopWalk ) {
                    int iPDRStopWalk = getMessageInt(msg);
                    LocatingJni.jniSetPDRStopWalk( iPDRStopWalk );
                } else if ( msg.what == msgPDRTuring ) {
                    int iPDRTuring = getMessageInt(msg);
                    LocatingJni.jniSetPDRTuring( iPDRTuring );
                } else if ( msg.what == msgPDRAddStep ) {
                    int iPDRAddStep = getMessageInt(msg);
                    LocatingJni.jniSetPDRAddStep( iPDRAddStep );
                } else if( msg.what == msgLocatingNotHere )
                {
                    mHandler.sendMessage(android.os.Message.obtain( msg ));
                } else if( msg.what == msgLocatingNotSure )
                {
                    mHandler.sendMessage(android.os.Message.obtain( msg ));
                } else if( msg.what == msgLocatingNotKnow )
                {
                    mHandler.sendMessage(android.os.Message.obtain( msg ));
                } else if( msg.what == msgInBuilding )
                {
                    mHandler.sendMessage(android.os.Message.obtain( msg ));
                } else if( msg.what == msgLocatingBuildings )
                {
                    mHandler.sendMessage(android.os.Message.obtain( msg ));
                } else {
                    MapLog.logd("Unprocessed message: " + msg.toString());
                }
            } else {
                MapLog.logd("mStatus=" + mStatus);
            }
        }
    }

    /**
     * Requests one scan step unless one is already queued, so the timer, scan and result paths
     * cannot pile up duplicate requests.
     */
    void againMessage() {
        if (!hasMessages(msgWifiScan))
            sendEmptyMessage(msgWifiScan);
    }

    int mCountNotKnow = 0;
    int mCountNotSure = 0;
    int mCountNotHere = 0;

    /**
     * Every scan enters the window, but it is dispatched only when the interval for the used
     * method has passed since mLastTime. For example, with WIFI_ONLINE and an update interval of
     * 1000 ms, a scan 600 ms after the last request is only stored, nothing is sent, and only the
     * fail timeout is checked.
     */
    void handleScanInfoList(android.os.Message msg) {
        ArrayList<LocatingInfo.ScanInfo> infos = getMessageList(msg);

        ArrayList<LocatingInfo.ScanInfo> infolist = getScanInfoList(infos,
                (System.currentTimeMillis() - mLastTime > (mUseMethod == LocatingMethod.WIFI_ONLINE?mLocatingUpdateInterval:mLocatingInterval))
        );

        // The next scan is requested before this one is processed, so continuous mode keeps
        // scanning even when no reply comes back.
        if (mSteps > 0) {
            againMessage();
        }
        if (infolist != null && infolist.size() > 0) {
            infos = infolist;
            // Building-check mode answers from SQLite straight to the caller and returns before
            // the fail timeout check. mLastTime is not set here, so later scans keep passing the
            // interval test.
            if (mInBuilding) {
                String[] strs = mSqlite.inBuilding(infos, this);
                android.os.Message msg2;
                msg2 = obtainMessage(msgInBuilding);
                setMessageString(msg2, strs[1]);
                mHandler.sendMessage(msg2);

                msg2 = obtainMessage(msgLocatingBuilding);
                setMessageString(msg2, strs[0]);
                mHandler.sendMessage(msg2);
                return;
            } else if (mLocatingBuildings) {
                // Multi-building mode hands the scan to the server and returns before the fail
                // timeout check.
                mServer.locatingBuildings(infos, this);
                return;
            } else {
                MapLog.logd("MapUtils.isWifi(mContext)="+MapUtils.isWifi(mContext));

                mLastTime = System.currentTimeMillis();
                // Building detection runs when no building is set or detection was requested. The
                // flag is cleared, so one request triggers at most one detection.
                if (mBuilding == null || mBuilding.length() == 0 || mLocatingBuilding) {
                    mServer.locatingBuilding(infolist, this);
                    mLocatingBuilding = false;
                } else {
                    for( LocatingInfo.ScanInfo info : infolist )
                    {
                        MapLog.logd( info.toString() );
                    }

                    // The scan is logged for the current building, then sent to the server under
                    // WIFI_ONLINE or to the data loader under WIFI_OFFLINE.
                    mLocatingLog.add(infolist);
                    if( mUseMethod == LocatingMethod.WIFI_ONLINE )
                    {
                        mServer.locating( mBuilding, infolist, this );
                    }
                    else if( mUseMethod == LocatingMethod.WIFI_OFFLINE )
                    {
                        MapUtils.isWifi( mContext );
                        mData.loadDataVersion( mBuilding, infolist, this );
                    }
                }
            }
        }

        // Example with mLocatingFailTime at 10000: if the last progress was 10001 ms ago, the
        // caller gets msgLocatingFailed. The clock then restarts, so the next failure comes 10 s
        // later at the earliest, and building detection is re-armed.
        if( System.currentTimeMillis() - mLastLocatingTime > mLocatingFailTime )
        {
            // 定位超时
            mHandler.sendEmptyMessage( msgLocatingFailed );
            mLastLocatingTime = System.currentTimeMillis();
            mLocatingBuilding = mEnableBuilding;
        }

    }

    /**
     * A non-empty building counts as progress and is forwarded; it becomes the current building
     * through msgSetBuilding when building detection is enabled. An empty one is forwarded only
     * with rcOK, and other return codes are dropped. In every case another scan is requested and
     * the fail timeout is checked.
     */
    void handleLocatingBuilding( android.os.Message msg )
    {
        String building = getMessageString(msg);
        if (building != null && building.length() > 0) {
            if (mEnableBuilding)
                send(msgSetBuilding, rcOK, building);
            mLastLocatingTime = System.currentTimeMillis();
            mHandler.sendMessage(android.os.Message.obtain(msg));
        } else {
            int rc = getMessageReturnCode(msg);
            if (rc == rcOK) {
                mHandler.sendMessage(android.os.Message.obtain(msg));
            }
        }
        againMessage();

        if( System.currentTimeMillis() - mLastLocatingTime > mLocatingFailTime )
        {
            // 定位超时
            mHandler.sendEmptyMessage( msgLocatingFailed );
            mLastLocatingTime = System.currentTimeMillis();
            mLocatingBuilding = mEnableBuilding;
        }
    }

    /**
     * Last result published to the caller. It serves as the baseline for the movement heading and
     * changes only when a result is published.
     */
    LocatingResult lastResult = null;

    /**
     * Assigns weights, smooths results through the native history and stamps the sensor angle. It
     * then derives a heading from the movement since the last published fix, throttles publishing,
     * reports empty replies and continues the scan chain.
     */
    void handleLocatingResults( android.os.Message msg )
    {
        ArrayList<LocatingResult> results = getMessageList(msg);
        if (results != null) {
            // Results with weight 0 get descending ranks starting at size + 1, and i drops only
            // when a rank is given: weights [0, 5, 0] become [4, 5, 3].
            int i = results.size() + 1;
            for (LocatingResult result : results) {
                if (result.w == 0) result.w = i--;
                MapLog.logd(result.toString());
            }
        }
        if (results != null && results.size() > 0) {
            if (mEnableHistory) {
                results = LocatingJni.locatingHistory(results, this);
            }
        } else {
            // An empty or missing reply resets the native state, so stale history does not carry
            // into the next fix.
            LocatingJni.jniReset();
        }

        // [x偏移位移，y偏移位移，计次基数]
        double deltx = 0, delty = 0;int iAngleCount = 0;
        if (results != null && results.size() > 0) {
            for (LocatingResult result : results) {
                // Every result gets the current sensor angle; the first result may have its
                // direction d replaced below.
                result.a = mSensors.getSensorAngle();
                // Outside this range, t is read as packed data and used here only for logging.
                // Bits 40 to 63 and 16 to 39 are millionth fractions added to the whole parts of x
                // and y, and the low 16 bits are a floor. The log shows the distance between that
                // point and the result, plus any floor mismatch.
                if (result.t<1400000000000l || result.t > 1500000000000l) {
                    double x = (result.t >> 40) & 0xffffff, y = (result.t >> 16) & 0xffffff;
                    x = (int) result.x + x / 1000000f;
                    y = (int) result.y + y / 1000000f;
                    int z = (int) result.t & 0xffff;
                    if (z != result.z) {
                        MapLog.logd("Floor: " + z + ", " + result.z + ", " + (result.z - z));
                    }
                    MapLog.logd("Count=" + results.size() + ",\t" + result.d + ",\tDistance=" + MapUtils.distance(x, y, result.x, result.y) + ",\t" + result.r + ",\t" + result.w);
                }
                // Sums each result's offset from the last published result lastResult.
                if( lastResult!=null )
                {
                    // Example: lastResult at (10, 20) and results at (11, 20) and (12, 21) give
                    // deltx 3, delty 1 and iAngleCount 2.
                    deltx = deltx + (result.x - lastResult.x);
                    delty = delty + (result.y - lastResult.y);
                    iAngleCount = iAngleCount + 1;
                }
            }

            // The emulator adds the second result, or the only one, a second time, so that point
            // counts twice in the movement sum. Math.min keeps the index valid when there is a
            // single result.
            if( mEmulator )
            {
                LocatingResult result = results.get(Math.min(1, results.size() - 1));
                if (result.t<1400000000000l || result.t > 1500000000000l) {
                    MapLog.logd("mTimestamp(Position)=" + result.t);
                    double x = (result.t >> 40) & 0xffffff, y = (result.t >> 16) & 0xffffff;
                    x = (int) result.x + x / 1000000f;
                    y = (int) result.y + y / 1000000f;
                    int z = (int) result.t & 0xffff;
                    if (z != result.z) {
                        MapLog.logd("[Emulator Result] Floor: " + z + ", " + result.z + ", " + (result.z - z));
                    }
                    MapLog.logd("[Emulator Result] Count=" + results.size() + ",\tDistance=" + MapUtils.distance(x, y, result.x, result.y) + ",\t" + result.r + ",\t" + result.w );
                }
                if( lastResult!=null )
                {
                    deltx = deltx + (result.x - lastResult.x);
                    delty = delty + (result.y - lastResult.y);
                    iAngleCount = iAngleCount + 1;
                }
            }

            // Any non-empty reply counts as progress for the fail timeout, even when it is not
            // published.
            mLastLocatingTime = System.currentTimeMillis();
            // Results are published at most once every 2000 ms. lastResult changes only on publish,
            // so the heading reflects the movement since the last published fix.
            if( mLastLocatingTime - mLastUpdateTime >= 2000 )
            {
                if( lastResult!=null )
                {
                    // The heading from the summed offsets replaces d of the first result. With no
                    // baseline yet, the first published result keeps its own d.
                    int iDisToAngle = calAngleByResultsPoint(deltx,delty);

                    // 纠正角度
                    results.get(0).d = iDisToAngle;
                    MapLog.logd("result: ,deltx=" + deltx + ",delty=" + delty + ",d=" + iDisToAngle);
                }
                // The first result becomes the new baseline and is logged; the caller receives
                // both the full list and that result.
                lastResult = results.get( 0 );
                mLocatingLog.add(lastResult);

                mLastUpdateTime = mLastLocatingTime;
                msg = obtainMessage(msgLocatingResult);
                setMessageData( msg, results );
                setMessageData( msg, lastResult );
                mHandler.sendMessage(msg);
            }
        } else {
            // rcOK with no results sends msgLocatingNotSure and counts as progress. rcOK or
            // rcLocalError also re-arms building detection, while other codes change nothing.
            MapLog.logd("results.size()=" + (results==null?-1:results.size()));
            int rc = getMessageReturnCode(msg);
            if (rc == rcOK) {
                mLastLocatingTime = System.currentTimeMillis();
                send(msgLocatingNotSure, rc, 0);
            }
            if (rc == rcOK || rc == rcLocalError) {
                mLocatingBuilding = mEnableBuilding;
            }
        }
        // Each result message uses one step. In single-step mode the count goes below 0 and no
        // further scan is requested; in continuous mode it starts at Integer.MAX_VALUE.
        mSteps--;

        if (mSteps > 0) {
            againMessage();
        }

        if( System.currentTimeMillis() - mLastLocatingTime > mLocatingFailTime )
        {
            // 定位超时
            mHandler.sendEmptyMessage( msgLocatingFailed );
            mLastLocatingTime = System.currentTimeMillis();
            mLocatingBuilding = mEnableBuilding;
        }
    }

    /**
     * atan2 of x over y gives degrees from the +y axis toward +x, truncated toward zero. deltx 3
     * and delty 1 give about 71.57, so 71; deltx 0 and delty -1 give 180.
     */
    private int calAngleByResultsPoint(double x,double y) {
        return (int) (Math.atan2(x,y) / Math.PI * 180);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 设置定位方式
     */
    public void setMethod(LocatingMethod method) {
        // Also hands the method to the server and resets the used method, so a combined method
        // returns to WIFI_OFFLINE.
        mMethod = method;
        mServer.mMethod = mMethod;

        useMethod(mMethod);
    }

    /**
     * 获取定位方式
     */
    public LocatingMethod getMethod() {
        return mMethod;
    }

    /**
     * 当设置的定位方式为 咋线和离线时，设置当前正在使用的定位方式
     */
    public void useMethod(LocatingMethod method) {
        // Combined methods begin offline; msgNeedOnline is the only path in this class that moves
        // WIFI_OFFLINE_ONLINE to online.
        if (method == LocatingMethod.WIFI_OFFLINE_NETWORK
                || method == LocatingMethod.WIFI_OFFLINE_ONLINE)
            mUseMethod = LocatingMethod.WIFI_OFFLINE;
        else
            mUseMethod = method;
    }

    /**
     * 获取正在使用的定位方式
     */
    public LocatingMethod useMethod() {
        return mUseMethod;
    }


    //////////////////////////////////////////////////////////////////////
    /**说明：判断用户是否在楼宇内
     * */
    boolean mInBuilding = false;
    /**
     * 设置用户是否在楼宇内
     */
    public void inBuilding(boolean in) {
        // While set, dispatched scans go to the local building check instead of locating.
        mInBuilding = in;
    }

    public boolean inBuilding() {
        return mInBuilding;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // 室内定位算法
    //////////////////////////////////////////////////////////////////////

    /**
     * 判断是否是　联网定位楼宇　模式
     * */
    boolean mLocatingBuildings = false;
    public void locatingBuildings(boolean in) {
        // While set, and with building-check mode off, dispatched scans go to the server's
        // multi-building lookup instead of locating.
        mLocatingBuildings = in;
    }

    public boolean locatingBuildings( ) {
        return mLocatingBuildings;
    }

    /**设置室内定位算法*/
    LocatingAlgorithm mAlgorithm;
    public void setAlgorithm(LocatingAlgorithm algorithm) {
        mAlgorithm = algorithm;

        // Stays 0 when the algorithm is null.
        int alg = 0;
        if( mAlgorithm == LocatingAlgorithm.WIFIFP)
        {
            alg = 1;
        }
        else if( mAlgorithm == LocatingAlgorithm.OLD)
        {
            alg = 2;
        }
        else if( mAlgorithm == LocatingAlgorithm.SIMPLE)
        {
            alg = 3;
        }
        else if( mAlgorithm == LocatingAlgorithm.SIMPLE2 )
        {
            alg = 4;
        }

        LocatingJni.jniSetAlgorithm( alg );
    }

    /**配置室内定位算法*/
    public void configAlgorithm( int config )
    {
        // The value reaches the native layer unchanged.
        LocatingJni.jniConfigAlgorithm( config );
    }

    /**
     * 模拟定位
     */
    boolean mEmulator;
    /**
     * Emulator pace in ms. The emulator runs at 110 percent of it, 200 + 20 = 220 ms, while both
     * locating intervals drop to 200 ms so each emulated scan can be dispatched.
     */
    int mInterval = 200;

    public boolean isEmulator() {
        return mEmulator;
    }

    /**
     * A positive rid switches to an emulator reading from dbpath; otherwise Wi-Fi returns with
     * 1000 ms intervals. The old source is stopped first, and native state and the scan window are
     * cleared so readings from two sources never combine. The new source is started even when
     * locating is not running.
     */
    public void setEmulator(int rid, String bid, String dbpath) {
        mEmulator = rid > 0;
        mSignal.stop();
        if (mEmulator) {
            mSignal = new LocatingEmulator(dbpath, bid, rid , this);
            ((LocatingEmulator) mSignal).mInterval = mInterval + mInterval / 10;

            mLocatingInterval = mInterval;
            mLocatingUpdateInterval = mInterval;
        } else {
            mSignal = mWifi;

            mLocatingInterval = 1000;
            mLocatingUpdateInterval = 1000;
        }
        LocatingJni.jniReset();
        mScanInfosList.clear();
        mSignal.start();
    }

    public void setEmulator(File file) {
        mEmulator = file != null;
        mSignal.stop();
        if (mEmulator) {
            // Replays the given file; a null file returns to Wi-Fi, with the same reset as the
            // other overloads.
            mSignal = new LocatingEmulator(file, this);
            ((LocatingEmulator) mSignal).mInterval = mInterval + mInterval / 10;

            mLocatingInterval = mInterval;
            mLocatingUpdateInterval = mInterval;
        } else {
            mSignal = mWifi;

            mLocatingInterval = 1000;
            mLocatingUpdateInterval = 1000;
        }
        LocatingJni.jniReset();
        mScanInfosList.clear();
        mSignal.start();
    }

    public void setEmulator(String bid) {
        mEmulator = bid != null && bid.length() > 0;
        mSignal.stop();
        if (mEmulator) {
            // Replays the building's stored data from SQLite; a null or empty id returns to Wi-Fi.
            mSignal = new LocatingEmulator(mSqlite, bid, this);
            ((LocatingEmulator) mSignal).mInterval = mInterval + mInterval / 10;

            mLocatingInterval = mInterval;
            mLocatingUpdateInterval = mInterval;
        } else {
            mSignal = mWifi;

            mLocatingInterval = 1000;
            mLocatingUpdateInterval = 1000;
        }
        LocatingJni.jniReset();
        mScanInfosList.clear();
        mSignal.start();
    }

    boolean isDisplayFinger=false;
    public void displayFinger( boolean display) {
        isDisplayFinger = display;
    }

    public boolean displayFinger() {
        return isDisplayFinger;
    }

    /**
     * Example: 200 MACs, 50 of them counted by getMacsCount, give (200 - 50) * 100 / 200 = 75.0.
     * With no MACs the result is 0.
     */
    public float getDataDownloaded(String bid) {
        int m = mSqlite.getMacCount(bid);
        int n = mSqlite.getMacsCount(bid);

        return m > 0 ? ((m - n) * 100.0f / m): 0;
    }

    /**
     * Counts fingerprint points per position and floor across every MAC of the building. Each blob
     * is read big-endian, as ByteBuffer does by default. It holds int x and y and a byte floor
     * count, then per floor a byte floor and an int entry count, then per entry two shorts
     * subtracted from x and y and a byte signal level. Each result carries its point count in w
     * and d.
     */
    public ArrayList<LocatingResult> getFinger(String bid) {
        ArrayList<LocatingResult> results = new ArrayList<LocatingResult>();

        LocatingData.LocatingBuildingData bdata = new LocatingData.LocatingBuildingData(bid);
        mDataSource.loadData(bdata);

        LongSparseArray<Integer> alldata = new LongSparseArray<Integer>();

        long xx = 0, yy = 0;
        for (int index = 0; index < bdata.mMacMap.size(); index++) {
            LocatingData.LocatingMacData macdata = bdata.mMacMap.valueAt(index);
            if (macdata == null || macdata.mData == null) continue;

            ByteBuffer buf = ByteBuffer.wrap(macdata.mData);
            int x = buf.getInt();
            int y = buf.getInt();

            int count_floor = buf.get();
            for (int i = 0; i < count_floor; i++) {
                int floor = buf.get();
                int count = buf.getInt();
                for (int j = 0; j < count; j++) {
                    xx = x - buf.getShort();
                    yy = y - buf.getShort();
                    int rssi = buf.get();

                    // Keeps the low six decimal digits of each coordinate and puts the floor in
                    // the low 16 bits: xx 5123456, yy 7000042 and floor 2 give parts 123456, 42
                    // and 2. Each coordinate part fits 24 bits, since 999999 is below 2^24.
                    long p = (xx % 1000000) << 40 | (yy % 1000000) << 16 | (floor & 0xffff);
                    alldata.put(p, alldata.get(p, 0) + 1);
                }
            }
        }

        int index = 0, count = 0;
        // index stays 0 and each pass removes that entry, so keys come out in ascending order
        // until the map is empty.
        while (alldata.size() > 0) {
            int cnt = alldata.valueAt(index);
            long p = alldata.keyAt(index);
            MapLog.logd("Points: " + ((p >> 40) & 0xffffff) + ", " + ((p >> 16) & 0xffffff) + ", " + (p & 0xffff) + ", " + cnt);
            LocatingResult result = new LocatingResult();
            // Rebuilds the coordinate from the millions part of the last parsed point plus the
            // key's remainder, then divides by 1000000.
            result.x = xx - (xx % 1000000) + ((p >> 40) & 0xffffff);
            result.y = yy - (yy % 1000000) + ((p >> 16) & 0xffffff);
            result.x = result.x / 1000000;
            result.y = result.y / 1000000;
            result.z = (short) (p & 0xffff);
            result.w = cnt;
            result.d = cnt;
            result.t = p;
            results.add(result);

            count += cnt;
            alldata.removeAt(index);
        }
        MapLog.logd("Points: count=" + count + ", points=" + results.size());
        return results;
    }

    /**
     * Returns every entry of one MAC as single points whose w and d are the negated signal level.
     * The MAC is picked by index modulo the MAC count: index 7 with 5 MACs picks entry 2. An empty
     * map makes the modulo divide by zero and throw ArithmeticException.
     */
    public ArrayList<LocatingResult> getFinger(String bid, int index) {
        ArrayList<LocatingResult> results = new ArrayList<LocatingResult>();

        LocatingData.LocatingBuildingData bdata = new LocatingData.LocatingBuildingData(bid);
        mDataSource.loadData(bdata);

        long xx = 0, yy = 0;
        LocatingData.LocatingMacData macdata = bdata.mMacMap.valueAt(index % bdata.mMacMap.size());
        if( macdata != null && macdata.mData != null)
        {
            ByteBuffer buf = ByteBuffer.wrap(macdata.mData);
            int x = buf.getInt();
            int y = buf.getInt();

            int count_floor = buf.get();
            for (int i = 0; i < count_floor; i++) {
                int floor = buf.get();
                int count = buf.getInt();
                for (int j = 0; j < count; j++) {
                    xx = x - buf.getShort();
                    yy = y - buf.getShort();
                    int rssi = buf.get();

                    long p = (xx % 1000000) << 40 | (yy % 1000000) << 16 | (floor & 0xffff);

                    LocatingResult result = new LocatingResult();
                    result.x = xx ;
                    result.y = yy ;
                    result.x = result.x / 1000000;
                    result.y = result.y / 1000000;
                    result.z = (short) floor;
                    result.w = -rssi;
                    result.d = -rssi;
                    result.t = p;

                    results.add(result);
                }
            }
        }

        return results;
    }

    /**
     * Returns the emulator's building id, or its file name when it replays a file, and "" while a
     * live source is active.
     */
    public String getEmulator() {
        if (mSignal instanceof LocatingEmulator) {
            LocatingEmulator emulator = (LocatingEmulator) mSignal;
            if (emulator.mFile == null) return emulator.mBuildingId;
            else
                return emulator.mFile.getName();
        }
        return "";
    }

    boolean mUsingBLE = false;

    /** 使用蓝牙作为数据源进行定位 */
    public void usingBLE(boolean ble) {
        // Only replaces mSignal and the data source; stop and start are not called, so the swap
        // applies to later start, stop and step calls. BLE fingerprints come from a directory,
        // which also points the server at a local URL.
        MapLog.logd(ble + "");
        mUsingBLE = ble;
        if (mUsingBLE) {
            mSignal = mBLE;
            setDataSource(new File(Environment.getExternalStorageDirectory(), LocatingConfig.PATH_COMP + "/Finger/BLE/"));
        } else {
            mSignal = mWifi;
            setDataSource(false);
        }
    }

    public boolean usingBLE() {
        return mUsingBLE;
    }

    /**
     * 设置数据源从文件还是数据库获取
     */

    public void setDataSource(boolean file) {
        // A fresh source and data loader replace the old ones, dropping any loaded building data.
        // The server goes back to mServerUrl, undoing the redirect from setDataSource(File).
        MapLog.logd(file + "");
        if (file) mDataSource = new LocatingFileSource();
        else mDataSource = new LocatingSqlite();

        mServer.setServerUrl(mServerUrl);
        mData = new LocatingData("", mServer, mDataSource);
    }

    /**
     * A plain file is opened as a database source; anything else is used as a file-source
     * directory. The server is pointed at a local URL until setServerUrl or setDataSource(boolean)
     * replaces it.
     */
    public void setDataSource( File file ) {
        MapLog.logd(file.getAbsolutePath() );
       if( file.isFile() ) mDataSource = new LocatingDbSource( file );
       else mDataSource = new LocatingFileSource( file );

        mData = new LocatingData("", mServer, mDataSource);
        mServer.setServerUrl("http://localhost/");
    }

    public void setPath(String path) {
        MapLog.logd(path);
        // Applies to the current data source only; a source created later by setDataSource does
        // not receive it.
        mDataSource.setPath(path);
    }

    public String getPath() {
        return mDataSource == null ? "" : mDataSource.getPath();
    }

    public String getDatabaseInfo() {
        return mSqlite.getDatabaseInfo();
    }

    /**
     * Names the log by the current time under the building's emulator folder on external storage.
     */
    public void startRecord() {
        File recordFile = new File(Environment.getExternalStorageDirectory(),
                "daxi/Emulator/" + mBuilding + "/"
                        + DateFormat.format("yyyyMMddHHmmss", System.currentTimeMillis()) + ".log");

        // Leaves the emulator first, because recording needs mSignal to be the Wi-Fi source; with
        // BLE in use nothing is recorded.
        if (mEmulator)
            setEmulator("");
        if (mSignal != mWifi)
            return;

        mWifi.startRecord(recordFile);
    }

    public void stopRecord() {
        // During emulation nothing is stopped, since recording only runs on the Wi-Fi source.
        if (!mEmulator) {
            mWifi.stopRecord();
        }

    }

    public boolean isRecording() {
        // True only while Wi-Fi is the active source and holds an open record.
        return mSignal == mWifi && mWifi.mRecord != null;
    }

    void setServerUrl(String url) {
        MapLog.logd(url);
        // Keeps the server and the upload log on the same URL.
        mServerUrl = url;
        mServer.setServerUrl(mServerUrl);

        mLocatingLog.setServerUrl(mServerUrl);
    }

    String getServerUrl() {
        return mServerUrl;
    }

    public void setServerAddr(String addr) {
        if (addr == null) {
            MapLog.logd("addr=" + addr);
            return;
        }
        if( mCheckDebug )
        {
            boolean istest = addr.toLowerCase(Locale.CHINESE).contains("test");
            // && binds tighter than ||, so this reads: already flagged, or no ":80" ending and
            // some colon.
            istest = istest || !addr.endsWith(":80") && addr.contains( ":" );
            istest = istest || addr.matches("[0-9.:]*");

            if( istest ) toast( "服务器地址：" + addr );
        }
        mServerAddr = "http://" + addr + "/wifilocationV2/";
        setServerUrl(mServerAddr + "?" + mServerParams);

        MapLog.logd(mServerAddr);
    }

    void toast(String str)
    {
        Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
    }

    public String getServerAddr() {
        return mServerAddr;
    }

    public void setServerParams( String div, String dip, String dic, String diu ) {
        // Values are joined as given, and the URL is rebuilt with the current address.
        mServerParams = "div=" + div + "&dip=" + dip + "&dic=" + dic + "&diu=" + diu;
        setServerUrl(mServerAddr + "?" + mServerParams);

        MapLog.logd(mServerParams);
    }

    // 设置当前楼宇
    public void setBuilding(String bid) {
        // Posted, so the change runs on the locating thread after any queued messages; it is
        // accepted in any status.
        send(msgSetBuilding, rcOK, bid);
    }

    /**
     * Asynchronous; it returns 0 whether or not locating was already running.
     */
    public int start() {
        MapLog.logdcaller("");
        sendEmptyMessage(msgLocatingStart);
        return 0;
    }

    public int stop() {
        MapLog.logdcaller("");
        try {
            // A failure while posting is logged instead of thrown, and 0 is returned either way.
            sendEmptyMessage(msgLocatingStop);
        } catch (Throwable e) {
            MapLog.logd(e);
        }
        return 0;
    }

    public static int destroy() {
        MapLog.logd(mLocatingManager + "");
        // Only posts the request. The instance and looper are cleared when the message is handled,
        // and the thread ends after that.
        if (mLocatingManager != null) {
            mLocatingManager.sendEmptyMessage(msgLocatingDestroy);
        }
        return 0;
    }

    public boolean isLocating() {
        if (mStatus == LocatingStatus.LOCATING)
            return true;
        return false;
    }

    public int step(int n) {
        MapLog.logd("");
        // Delegates to whichever source is active; the step budget is tracked in mSteps, not here.
        mSignal.step(n);

        return 0;
    }

    public boolean isStep() {
        // True in single-step mode, or once the continuous budget has reached 0.
        if (mSteps <= 0)
            return true;
        return false;
    }

    public void isStep(boolean step) {
        // true selects single steps with no automatic scans. false selects continuous scanning and
        // requests the first scan at once.
        mSteps = step ? 0 : Integer.MAX_VALUE;
        MapLog.logd("isStep=" + step + ", mSteps=" + mSteps);
        if (mSteps > 0) step(1);
    }

    public float getAngle() {
        return mSensors.getSensorAngle();
    }

    public void enableBuilding(boolean enable) {
        // Also sets the one-shot flag, so when enabled the next dispatched scan looks up the
        // building.
        mEnableBuilding = enable;
        mLocatingBuilding = mEnableBuilding;
    }

    public boolean enableBuilding() {
        return mEnableBuilding;
    }

    public void cleanBuilding() {
        MapLog.logd(mBuilding);
        // Removes the building's stored data and clears the loader's held building data and last
        // building name, so the next load reads from the source again.
        mDataSource.cleanBuilding(mBuilding);
        mData.mBuildingData = null;
        mData.mLastBuilding = "";
    }

    public int getMacCount() {
        // Counts from the current data source, not mSqlite, and returns 0 when there is no source
        // or no building.
        if( mDataSource != null && !TextUtils.isEmpty(mBuilding) )
            return mDataSource.getMacCount( mBuilding );
        else
            return 0;
    }

    public Context getContext() {
        return mContext;
    }

    public String getBuilding() {
        return mBuilding;
    }

    /**
     * Minimum gap between dispatched scans: mLocatingUpdateInterval under WIFI_ONLINE and
     * mLocatingInterval otherwise. The timer also uses mLocatingInterval to restart a stalled scan
     * chain, and the emulator switches reset both values.
     */
    int mLocatingUpdateInterval = 1000;
    int mLocatingInterval = 1000;

    public void setLocationUpdateInteval(int ms) {
        mLocatingUpdateInterval = ms;
    }

    public void setLocationInteval(int ms) {
        mLocatingInterval = ms;
    }

    public int getLocationUpdateInteval() {
        return mLocatingUpdateInterval;
    }

    public int getLocationInteval() {
        return mLocatingInterval;
    }

    public void setDownloadDataSize( int n )
    {
        new Error().printStackTrace();
    }

    public void setDownloadMacCount( int n )
    {
        new Error().printStackTrace();
    }

    /**
     * Time without progress before msgLocatingFailed is sent to the caller.
     */
    int mLocatingFailTime = 10*1000;//10 secs
    public void setLocationFailTime(int ms) { mLocatingFailTime = ms; }

    /**
     * When set, non-empty results go through the native history step before publishing.
     */
    boolean mEnableHistory = true;
    public void enableHistory( boolean enable )
    {
        mEnableHistory = enable;
    }

    public boolean enableHistory()
    {
        return mEnableHistory;
    }

    boolean mEnablePressure = true;
    public void enablePressure( boolean enable )
    {
        mEnablePressure = enable;
    }

    public boolean enablePressure() { return mEnablePressure; }

    boolean isDisplayAll = false;
    /**
     * 是否显示所有指纹
     */
    public void displayAll(boolean all)
    {
        isDisplayAll = all;
    }

    /**
     * 获取是否显示所有指纹
     */
    public boolean displayAll( )
    {
        return isDisplayAll;
    }

    /**
     * 是否添加PDR
     */
    boolean mEnablePDR = false;
    public void enablePDR(boolean enable)
    {
        mEnablePDR = enable;
        // The flag is also passed to the native layer at once.
        LocatingJni.jniEnablePDR( mEnablePDR );
    }

    public boolean enablePDR()
    {
        return mEnablePDR;
    }

    public static String jniGetVersion() {
        // Returns "-" if the native call throws anything.
        try {
            MapLog.logd( LocatingJni.jniGetVersion() );
            return LocatingJni.jniGetVersion();
        } catch (Throwable e) {
            MapLog.logd(e);
        }
        return "-";
    }

    public static String jniGetSubVersion()
    {
        try {
            MapLog.logd( LocatingJni.jniGetSubVersion() );
            return LocatingJni.jniGetSubVersion();
        } catch (Throwable e) {
            MapLog.logd(e);
        }
        return "-";
    }

    public static String getVersion()
    {
        MapLog.logd( LocatingVersion.mVersion);
        return LocatingVersion.mVersion;
    }

    public static String getSubVersion()
    {
        MapLog.logd( LocatingVersion.mSubVersion);
        return LocatingVersion.mSubVersion;
    }

    public void setValue(String key, String value) {
        // Stored in SQLite whatever data source is active.
        mSqlite.setValue(key, value);
    }

    public String getValue(String key) {
        return mSqlite.getValue(key);
    }

    public boolean isDebug(boolean debug) {
        // Sets the logging flag, then passes the value MapLog reports to the native layer; with
        // debug checks on, a toast confirms debug logging.
        MapLog.isDebug(debug);
        LocatingJni.jniSetDebug( MapLog.isDebug() );
        if( mCheckDebug && MapLog.isDebug() ) toast( "log debug" );

        return MapLog.isDebug();
    }

    public boolean isDebug() {
        return MapLog.isDebug();
    }

    public ArrayList<LocatingResult> locatingHistory(ArrayList<LocatingResult> results) {
        MapLog.logd(results.toString());
        // Calls the same native history step that live results go through in
        // handleLocatingResults.
        results = LocatingJni.locatingHistory(results, this);
        MapLog.logd(results.toString());

        return results;
    }

    /**
     * Cleared by checkDataVersion and downloadData; after that, data version replies no longer
     * start downloads or scans.
     */
    boolean isAutoCheck = true;

    /**
     * Runs on the calling thread. It turns off auto-download and moves to PREPARE, so replies pass
     * the status gate without scan steps, then checks with an empty scan list.
     */
    public int checkDataVersion(String building) {
        MapLog.logd(building);

        isAutoCheck = false;

        mStatus = LocatingStatus.PREPARE;

        return mData.checkDataVersion(building, new ArrayList<LocatingInfo.ScanInfo>(), this);
    }

    /**
     * Same preparation as checkDataVersion, then starts the download for the given building.
     */
    public int downloadData(String building) {
        MapLog.logd(building);

        isAutoCheck = false;

        mStatus = LocatingStatus.PREPARE;

        return mData.downloadData(building, this);
    }

    HashMap<String, String> mOptions = new HashMap<>();
    public int setOption(String key, String value) {
        MapLog.logd("key=" + key + ", value=" + value);
        // Stored locally so getOption can return it, then passed to the native layer, whose code
        // is returned.
        mOptions.put(key, value);
        return LocatingJni.jniSetOptions(key, value);
    }

    public String getOption(String key) {
        // Defaults appear only while the map is empty. If setOption("a", "1") runs first,
        // getOption("mLocatingValidDistance") returns null.
        if (mOptions.size() == 0) {
            mOptions.put("mLocatingValidDistance", "10");
            mOptions.put("mLocatingSelectFloor", "0");
        }
        return mOptions.get(key);
    }


    /**
     * Static, so it outlives destroy and applies to any later instance.
     */
    static boolean mCheckDebug = false;
    /**
     * 日志调试模式
     * @param check = true
     *              打开toast调试开关
     */
    public static boolean useDebugCheck(boolean check) {
        // Also checks the current instance at once: one toast for debug logging and one for the
        // stored address, flagged by the same kind of rules as setServerAddr.
        mCheckDebug = check;
        if( mCheckDebug && mLocatingManager!=null )
        {
            if( MapLog.isDebug() ) mLocatingManager.toast( "log debug" );

            String addr = mLocatingManager.getServerAddr().replace("http://", "");
            boolean istest = addr.toLowerCase(Locale.CHINESE).contains("test");
            // Checks the stored address, which still includes its path, so the port and digit
            // tests look for the slash before it.
            istest = istest || !addr.contains( ":80/" ) && addr.contains( ":" );
            istest = istest || addr.matches("^[0-9.:]*/.*");
            if( istest ) mLocatingManager.toast( "服务器地址：" + addr );
        }
        return mCheckDebug;
    }

    /**
     * Grid size in cells, set by initGrid. Cell i sits at column i % iXCount and row i / iXCount.
     */
    int iXCount = 0;
    int iYCount = 0;

    /**
     * Grid bounds in the units transferDegree2Gird works in, which are inputs times 1000000; one
     * cell spans stepLength * 10 of them.
     */
    double dMaxX = 116316975;
    double dMaxY = 39978698;
    double dMinX = 116315040;
    double dMinY = 39978055;
    float stepLength = 0.3f;
    /**
     * Probability per cell, row by row; null until initGrid runs.
     */
    double arrProDis[] = null;

    public void setDegree(double dMaxX,double dMaxY,double dMinX,double dMinY)
    {
        this.dMaxX = dMaxX;
        this.dMaxY = dMaxY;
        this.dMinX = dMinX;
        this.dMinY = dMinY;
    }
    /**
     * Example: a width of 2000 units with stepLength 0.3 gives cells of 3 units and round(666.7) =
     * 667 columns. Every cell starts at 1 / (columns * rows), and if either count is 0 the array
     * is empty. Returns true in every case.
     */
    public boolean initGrid(float stepLength)
    {
        this.stepLength = stepLength;

        iXCount = (int) Math.round((dMaxX-dMinX)/(stepLength*10));
        iYCount = (int) Math.round((dMaxY-dMinY)/(stepLength*10));
        int iValidGridCount = iXCount*iYCount;
        double dP = 1.0 / iValidGridCount;
        arrProDis = new double[iXCount*iYCount];
        for( int i=0;i<iXCount*iYCount;i++ )
        {
            arrProDis[i] = dP;
        }
        return true;
    }

    public void reloadGrid() {
        // Resets to a uniform distribution with the existing sizes, so initGrid must have run for
        // the grid to be non-empty.
        int iValidGridCount = iXCount*iYCount;
        double dP = 1.0 / iValidGridCount;
        arrProDis = new double[iXCount*iYCount];
        for( int i=0;i<iXCount*iYCount;i++ )
        {
            arrProDis[i] = dP;
        }
    }

    //对外开放的接口，将经纬度坐标转换为结构内栅格坐标
    public int[] transferDegree2Gird(double x,double y)
    {
        // Cell indices are floored and not clamped. A point 7.5 units past dMinX with stepLength
        // 0.3 lands in column 2, and points outside the bounds give negative or too-large indices.
        int[] arrRes = new int[2];
        x = x*1000000;
        y = y*1000000;
        int inx = (int) Math.floor((x-dMinX)/(stepLength*10));
        int iny = (int) Math.floor((y-dMinY)/(stepLength*10));

        arrRes[0] = inx;
        arrRes[1] = iny;

        return arrRes;
    }

    /**
     * Shifts the grid by a PDR move given in cells and returns false in every case. The blur comes
     * before the shift, with a radius one above the larger move: a move of (2, -1) blurs with
     * radius 3.
     */
    public boolean pdrUpdate(int deltX,int deltY)
    {
        int r =  Math.max(Math.abs(deltX),Math.abs(deltY))+1;
        arrProDis = GaussianUtils.doBlur(arrProDis,r,iXCount,iYCount);
        double[] arrProDisTemp = new double[arrProDis.length];

        double dSum = 0;
        for( int i=0;i<arrProDisTemp.length;i++ )
        {
            double dPro = arrProDis[i];
            int iGridXBase = i%iXCount;
            int iNewGridX = iGridXBase+deltX;

            int iGridYBase = i/iXCount;
            int iNewGridY = iGridYBase+deltY;

            // Mass moved off the grid is lost and left out of dSum, and cells that nothing moves
            // into stay 0.
            if( iNewGridX<iXCount && iNewGridX>=0 && iNewGridY<iYCount && iNewGridY>=0 )
            {
                arrProDisTemp[iNewGridY*iXCount+iNewGridX] = dPro;
                dSum+=dPro;
            }
        }

        // The center is taken before normalization; it depends only on relative values, so the
        // result is the same.
        findCenter(arrProDisTemp);

        arrProDis = GaussianUtils.normalization(arrProDisTemp, dSum);

        return false;
    }

    /**
     * Running estimates of the center column and row. findCenter and updatexy update them, and
     * updateDis reads them as means and spreads.
     */
    Gaussian lastGaX = new Gaussian();
    Gaussian lastGaY = new Gaussian();


    /**
     * The center is the mass-weighted mean position of cells at or above 90 percent of the value
     * range. The spread is the variance of positions at or above 50 percent, replaced by 0.002
     * when zero. If every cell holds the same value, both thresholds equal it and every cell
     * counts.
     */
    public void findCenter(double[] arrDis) {
        double dMax = 0;
        double dMin = Double.MAX_VALUE;
        double dSum = 0;

        ArrayList<Double> cx = new ArrayList<Double>();
        ArrayList<Double> cy = new ArrayList<Double>();

        ArrayList<Double> arrx = new ArrayList<Double>();
        ArrayList<Double> arry = new ArrayList<Double>();

        for( int i=0;i<arrDis.length;i++ )
        {
            double dPro = arrDis[i];
            if( dPro>dMax ){ dMax = dPro; }
            if( dPro<dMin ){ dMin = dPro; }
        }
        for( int i=0;i<arrDis.length;i++ )
        {
            double dPro = arrDis[i];

            // Cells at or above 90% of the value range feed the center, weighted by their share of
            // its mass, and cells at or above 50% feed the spread.
            double centerThreshold = (dMax - dMin) * 0.9 + dMin;
            double rangeThreshold = (dMax - dMin) * 0.5 + dMin;

            if( dPro>=centerThreshold )
            {
                cx.add((i%iXCount)*dPro);
                cy.add((i/iXCount)*dPro);
                dSum += dPro;
            }
            if( dPro>=rangeThreshold ) {
                arrx.add((double) (i%iXCount));
                arry.add((double) (i/iXCount));
            }
        }
        // Example: cells in columns 2 and 4 with values 0.95 and 1.0 give (1.9 + 4.0) / 1.95,
        // about 3.03.
        double cidx = MapUtils.sum(cx) / dSum;
        double cidy = MapUtils.sum(cy) / dSum;
        double varx = MapUtils.var(arrx)!=0?MapUtils.var(arrx):0.002;
        double vary = MapUtils.var(arry)!=0?MapUtils.var(arry):0.002;

        lastGaX.upGaussian(cidx,varx);
        lastGaY.upGaussian(cidy,vary);
    }

    public void updatexy( double meanx,double varx, double meany, double vary ) {
        lastGaX.upGaussian(meanx,varx);
        lastGaY.upGaussian(meany,vary);
    }

    public void updateDis(double[] arrDis) {
        // Works on a copy, so the input array is left unchanged; the weighted copy becomes
        // arrProDis.
        double[] arrDisTemp = arrDis.clone();
        double dMax = 0;
        double dMin = -1;
        double dSum = 0;
        for( int i=0;i<arrDisTemp.length;i++ )
        {
            // Each cell is weighted by the Gaussian density of its column and row under the
            // current estimates, then the grid is normalized by the total.
            double dpx = GaussianUtils.pdf(i%iXCount,lastGaX.getMean(),lastGaX.getStd());
            double dpy = GaussianUtils.pdf(i/iXCount,lastGaY.getMean(),lastGaY.getStd());

            double dPro = dpx*dpy*arrDisTemp[i];
            arrDisTemp[i] = dPro;
            dSum+=dPro;
            if( dPro>dMax ){ dMax = dPro; }
            if( dPro<dMin ){ dMin = dPro; }
        }
        arrDis = GaussianUtils.normalization(arrDisTemp,dSum);
        arrProDis = arrDis;
    }


    /**
     * Floor of the last Wi-Fi update; -1 means none yet, so the first update resets the grid.
     */
    int lastFloor = -1;

    /**
     * Moves the estimate toward a Wi-Fi fix. A floor change resets the grid. The mean is the cell
     * of the highest-weight result, the first one on ties, and the spread is the variance of all
     * result cells, at least 9. The grid is then weighted by those Gaussians and its center
     * recomputed. An empty list throws on get(0), and if no weight is above 0 the mean stays at
     * cell (0, 0).
     */
    public void wifiUpdate(ArrayList<LocatingResult> arr) {
        LocatingResult resPoint = arr.get(0);
        if( lastFloor != resPoint.z )
        {
            lastFloor = resPoint.z;
            reloadGrid();
        }

        // Taken after any floor reset, so the weighting starts from the reset grid.
        double[] arrDis = arrProDis.clone();
        double meanx = 0;
        double meany = 0;
        double dSum=0;
        ArrayList<Double> xa = new ArrayList<Double>();
        ArrayList<Double> ya = new ArrayList<Double>();
        double maxpro=0;
        for (int i = 0; i < arr.size(); i++) {
            double dPro = arr.get(i).w;
            double dx = arr.get(i).x;
            double dy = arr.get(i).y;

            int[] arrGridPos = transferDegree2Gird(dx,dy);

            xa.add((double)arrGridPos[0]);
            ya.add((double)arrGridPos[1]);
            if( dPro>maxpro )
            {
                maxpro = dPro;
                meanx = arrGridPos[0];
                meany = arrGridPos[1];
            }
            dSum+=dPro;


        }



        double varx = MapUtils.var(xa);
        varx = Math.max(varx,9);
        double vary = MapUtils.var(ya);
        vary = Math.max(vary,9);

        updatexy(meanx,varx,meany,vary);

        updateDis(arrDis);
        findCenter(arrProDis);
    }
}
