/*
 * Collects Android sensor readings for indoor positioning, detects steps from the accelerometer
 * and forwards the results to a LocatingHandler. start() gets the sensor manager, registers this
 * listener for the named rotation-vector sensor, for orientation and pressure at normal rate, and
 * for accelerometer, magnetic field and gyroscope at game rate, then sets the step-detector
 * scaling; stop() unregisters it. onSensorChanged packs selected events into 24-byte records in a
 * shared buffer and sends them as one message once a second or when the buffer is nearly full.
 * Accelerometer events also drive a peak/valley step detector that reports steps, walking and
 * stopping. Separate helpers load matrices from asset text files and convert between bytes and
 * numbers.
 */
package com.belnezo.indoor.locating.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

import com.belnezo.indoor.library.MapLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.List;

class LocatingSensors
implements SensorEventListener
{
	Context mContext = null;
	LocatingHandler mHandler = null;
	SensorManager		mSensorManager;
	boolean mLoop;
	float mAngle;
	/**
	 * Time of the last buffer flush, compared against COLLTIME on every event.
	 */
	long lastTime = System.currentTimeMillis();
	long lastTimeTemp = System.currentTimeMillis();
	
	/**
	 * Number of 24-byte records now in buffSensor; a flush copies exactly iSensorCount*24 bytes,
	 * so this count must match the buffer writes.
	 */
	int iSensorCount = 0;
	
	// 每条传感器记录 24 字节：时间(8Byte) 类型(4Byte) float0 float1 float2（没用的置为0）
	// 1-Acceleration 2-Magnetic 3-Orientation 4-Gyroscope 6-Pressure 
	ByteBuffer buffSensor = ByteBuffer.allocate(5000);
	List<Sensor> sensor_list;
	/**
	 * Last values from the named rotation-vector sensor, used to drop repeated readings; starts as
	 * five zeros.
	 */
	private float lastPDRValues[] = new float[5];
	int mSensorListNormal[] = {
    	Sensor.TYPE_ORIENTATION,
    	Sensor.TYPE_PRESSURE,
    };
	
	int mSensorListFast[] ={
    		Sensor.TYPE_ACCELEROMETER,
    		Sensor.TYPE_MAGNETIC_FIELD,
    		Sensor.TYPE_GYROSCOPE,
        };
	
    private static final int MAX_OFFSET = 30;
	/**
	 * Milliseconds without a counted step before walking is reported as stopped; it is static, so
	 * setDetectActionTime changes it for every instance.
	 */
	private static int DETECT_ACTION_TIME = 5000;
	private static final int COLLTIME = 1000; 
	
	byte[] bfOrientation = null;
	byte[] bfAccelerome  = null;
	byte[] bfMagnetic    = null;
	byte[] bfGyroscope   = null;
	
	/**
	 * Extreme type (0 or 1) that last confirmed a step, or -1 after a rejected swing; a step is
	 * refused when the new extreme is the opposite type of this one.
	 */
	private int mLastMatch = -1;
	int mStepCount = 0;
	
	private int iLastTurningAngle = 0;
	
	private float[] mAcc = new float[3];
    private float[] mMagnetic = new float[3];
    
    /**
     * The step detector only ever uses index 0 of these arrays.
     */
    private float[] mLastValues = new float[3 * 2];
    private float[] mScale = new float[2];
    private float[] mLastDirections = new float[3 * 2];
    /**
     * Last valley (slot 0) and last peak (slot 1) of the smoothed signal.
     */
    private float[][] mLastExtremes = {
            new float[3 * 2],
            new float[3 * 2] };
    private float[] mLastDiff = new float[3 * 2];
    private float mYOffset;
    /**
     * Smallest peak-to-valley swing, in scaled units, that can count as a step.
     */
    private float mLimit = 2;
    private long lastRefreshTime;
    private boolean isWalking = false;
    boolean isRunnable = false;
    private boolean hasGyroscope = false;
    private boolean hasOrientation = false;
    
    /**
     * SLAM使用的参数，读取文件，初始化矩阵R D
     */
    double dLd = 0.0;
    /**
     * Filled by readR; more than 13 rows or columns raises an index exception that readR catches,
     * keeping the values already read.
     */
    double[][] dR = new double[13][13];
    double[][] dGmeans = new double[8][13];
	
	LocatingSensors(Context context, LocatingHandler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Routes each event by type, then checks whether the buffered records are due to be sent.
	 * Orientation and magnetic events only update cached values, gyroscope events are ignored, and
	 * only rotation-vector, accelerometer and pressure events are written to the buffer.
	 */
	public void onSensorChanged(SensorEvent event) {
		long currTime = System.currentTimeMillis();
		
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ROTATION_VECTOR:
			if (event.sensor.getName().equals("Cywee PDR Hold")) {
				// A reading counts as new when any of its first three values differs from the
				// stored copy, or when the stored copy has fewer than five entries; after the
				// first clone, the stored length equals the event's value count.
				boolean changed = (lastPDRValues[0] != event.values[0]) || (lastPDRValues[1] != event.values[1]) ||
						(lastPDRValues[2] != event.values[2]) || (lastPDRValues.length < 5);
				if (changed) {
					MapLog.logd("PDR 2 TYPE_ROTATION_VECTOR size =" + lastPDRValues.length
							+ "event.values[0]=" + event.values[0] + "event.values[1]=" + event.values[1] + "event.values[2]=" + event.values[2]
							+ "lastPDRValues[0]=" + lastPDRValues[0] + "lastPDRValues[1]=" + lastPDRValues[1] + "lastPDRValues[2]=" + lastPDRValues[2]);
					lastPDRValues = event.values.clone();
					addSensorData(event, currTime);
				}
			}
			break;
		case Sensor.TYPE_ACCELEROMETER:
			addSensorData(event, currTime);
			
			mAcc    = event.values.clone();
			
			// Step detection runs only when an orientation sensor exists, because each step is
			// sent with the heading from getSensorAngle.
			if (hasOrientation) {
				long currentTime = SystemClock.uptimeMillis();
				// If no step has been counted for DETECT_ACTION_TIME ms (5000 by default),
				// stop-walking is sent once, on the change from walking.
				if (currentTime - lastRefreshTime >= DETECT_ACTION_TIME) {
					if (isWalking) {
						mHandler.send(LocatingHandler.msgPDRStopWalk, LocatingHandler.rcOK, 1);
						Log.e("isWalking", "is not Walking");
					}
					isWalking = false;
				}
				float vSum = 0;
				for (int i = 0; i < 3; i++) {
					// Averages the three axes after applying the mYOffset and mScale[1] set in
					// start(); the scale is negative, so a larger raw acceleration gives a smaller
					// v.
					final float v = mYOffset + event.values[i] * mScale[1];
					vSum += v;
				}
				int k = 0;
				final float v = vSum / 3;

				// +1 rising, -1 falling, 0 unchanged; a change of sign from the previous sample
				// makes the previous value an extreme.
				float direction = (v > mLastValues[k] ? 1 : (v < mLastValues[k] ? -1 : 0));
				if (direction == -mLastDirections[k]) {
					// Direction changed
					int extType = (direction > 0 ? 0 : 1); // minumum or maximum?
					// A rise means the previous value was a valley (slot 0); a fall means it was a
					// peak (slot 1).
					mLastExtremes[extType][k] = mLastValues[k];
					float diff = Math.abs(mLastExtremes[extType][k] - mLastExtremes[1 - extType][k]);

					if (diff > mLimit) {
						// Consecutive swings must be of similar size: the new one must be above
						// two thirds of the previous one and below three times it. Example:
						// previous 6 and new 5 passes (5 > 4 and 6 > 1.67); previous 6 and new 1.5
						// fails.
						boolean isAlmostAsLargeAsPrevious = diff > (mLastDiff[k] * 2 / 3);
						boolean isPreviousLargeEnough = mLastDiff[k] > (diff / 3);
						boolean isNotContra = (mLastMatch != 1 - extType);

						if (isAlmostAsLargeAsPrevious && isPreviousLargeEnough && isNotContra) {
							// Steps less than 300 ms apart still mark walking but are not counted
							// or sent.
							if (currentTime - lastRefreshTime > 300) {
								mHandler.send(LocatingHandler.msgPDRAddStep, LocatingHandler.rcOK, getSensorAngle());

								mStepCount++;
								lastRefreshTime = currentTime;
							}
							
							if (!isWalking) {
								mHandler.send(LocatingHandler.msgPDRWalking, LocatingHandler.rcOK, 1);
								Log.e("isWalking", "is Walking");
							}
							isWalking = true;
							mLastMatch = extType;
						} else {
							mLastMatch = -1;
						}
					}
					// Stored even when it is below mLimit, so a small swing becomes the reference
					// for the next comparison.
					mLastDiff[k] = diff;
				}
				mLastDirections[k] = direction;
				mLastValues[k] = v;
			}
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			mMagnetic = event.values.clone();
			break;
		case Sensor.TYPE_ORIENTATION:
			mAngle = event.values[0];
			break;
		case Sensor.TYPE_GYROSCOPE:
			break;
		case Sensor.TYPE_PRESSURE:
			addSensorData(event, currTime);
			
			mHandler.send(LocatingHandler.msgPressure, LocatingHandler.rcOK, event.values[0]);
			break;
		default:
			MapLog.logd("event.sensor=" + event.sensor);
			break;
		}

		// 采样时间充足 或者 缓冲区快不够了 就发送出去
		if (currTime - lastTime > COLLTIME 
				|| buffSensor.remaining() < 100) 
		{
			lastTime = System.currentTimeMillis();
			// Copies from the backing array because clear() only resets the position; the next
			// records overwrite the old bytes.
			byte bData[] = new byte[iSensorCount * 24];
			// 复制过去
			System.arraycopy(buffSensor.array(), 0, bData, 0, iSensorCount * 24);
			buffSensor.clear();
			iSensorCount = 0;
			mHandler.send(LocatingHandler.msgSensorData, LocatingHandler.rcOK, bData);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@SuppressLint("NewApi")
	boolean start() {
		mLoop = false;

		if (mContext == null) {
			return false;
		}
		
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		
		//register PDR2 sensor
    	sensor_list = mSensorManager.getSensorList(Sensor.TYPE_ALL);
    	for (int i = 0; i< sensor_list.size(); i++) {
    		if (sensor_list.get(i).getName().equals("Cywee PDR Hold" )){
    			MapLog.logd("Cywee PDR Hold registed");
    			mSensorManager.registerListener(this,sensor_list.get(i),SensorManager.SENSOR_DELAY_NORMAL);
    		}
    	}
    	
    	for (int s : mSensorListNormal) {
    	        Sensor sensor = mSensorManager.getDefaultSensor(s);
    	        if (sensor == null) {
    	        	MapLog.logd("sensor " + s + " = " + sensor);
    	            continue;
    	        }
    	        
        		mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    	}
    	for (int s : mSensorListFast) {
        	Sensor sensor = mSensorManager.getDefaultSensor(s);
        	if (sensor == null) {
        		MapLog.logd("sensor " + s + " = " + sensor);
        		continue;
        	}
        	
    		mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    	}
    	
    	
    	this.hasGyroscope = hasGyroscope();
    	this.hasOrientation = hasOrientation();
		MapLog.logd("mLoop=" + mLoop);
		
		mStepCount = 0;
		isRunnable = true;
		
		int h = 480;
		mYOffset = h * 0.5f;
		// With h = 480, the offset is 240 and the scales are -240 divided by twice standard
		// gravity and by the maximum Earth magnetic field; the step detector reads only mScale[1].
		mScale[0] = -(h * 0.5f * (1.0f / (SensorManager.STANDARD_GRAVITY * 2)));
		mScale[1] = -(h * 0.5f * (1.0f / (SensorManager.MAGNETIC_FIELD_EARTH_MAX)));

		return true;
	}

	/**
	 * Unregisters every sensor and resets the step count; returns false in all cases.
	 */
	boolean stop() {
		boolean result = false;
		mLoop = false;
		
		mStepCount = 0;
		isRunnable = false;
		
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
		
		MapLog.logd("result=" + result);
		
		return result;
	}
	
	/**
	 * Writes the most significant byte first (big-endian), unlike the int and float overloads
	 * below.
	 */
	public static byte[] getBytes(long data)   
	{  
	     byte[] bytes = new byte[8];  
	     
	     for(int i=0; i<8; i++)
	     {
	    	 int offset = 64 - (i + 1) * 8;
	    	 bytes[i] = (byte) ((data >> offset) & 0xff); 
	     }
	     
	     return bytes;
	}
	
	/**
	 * Passes the float's IEEE 754 bit pattern through the int overload, so the result is 4 bytes,
	 * least significant first.
	 */
	public static byte[] getBytes(float data)   
	{  
	    int intBits = Float.floatToIntBits(data);

	    return getBytes(intBits);
	}  
	/**
	 * Little-endian: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
	 */
	public static byte[] getBytes(int data)   
	{  
	     byte[] bytes = new byte[4];  
	     bytes[0] = (byte) (data & 0xff);  
	     bytes[1] = (byte) ((data & 0xff00) >> 8);  
	     bytes[2] = (byte) ((data & 0xff0000) >> 16);  
	     bytes[3] = (byte) ((data & 0xff000000) >> 24);  
	     return bytes;  
	}

	//byte数组转换为long 
	//little endian
	public static long bytes2Long(byte[] bytes)
	{ 
		 // Each byte is masked with 0xff after widening so a negative byte cannot fill the higher
		 // bits; needs at least 8 bytes.
		 return    
	      ( ((long)bytes[0]&0xff   )       ) |  
	      ( ((long)bytes[1]&0xff   ) << 8  ) |  
	      ( ((long)bytes[2]&0xff   ) << 16 ) |  
	      ( ((long)bytes[3]&0xff   ) << 24 ) |  
	      ( ((long)bytes[4]&0xff   ) << 32 ) |  
	      ( ((long)bytes[5]&0xff   ) << 40 ) |  
	      ( ((long)bytes[6]&0xff   ) << 48 ) |  
	      ( ((long)bytes[7]&0xff   ) << 56 ) ;
	}
	
	//byte数组转换为int 
	//little endian
	public static int bytes2Int(byte[] bytes)
	{ 
		 return    
	      ( (bytes[0]&0xff   )       ) |  
	      ( (bytes[1]&0xff   ) << 8  ) |  
	      ( (bytes[2]&0xff   ) << 16 ) |  
	      ( (bytes[3]&0xff   ) << 24 );
	}
	
	//byte数组转换为float 
	//little endian
	public static float bytes2Float(byte[] bytes)
	{ 
		return Float.intBitsToFloat(bytes2Int(bytes));
	}

	/**
	 * Joins two arrays into a new one; if either is null, the other is returned as it is, with no
	 * copy.
	 */
	public static byte[] arrayCopy(byte[] buf1, byte[] buf2)
	{
		if (buf1 == null)
		{
			return buf2;
		}
		if (buf2 == null)
		{
			return buf1;
		}
		byte[] bufret = null;
		int len1 = 0;
		int len2 = 0;
		len1 = buf1.length;
		len2 = buf2.length;
		bufret = new byte[len1 + len2];
		if (len1 > 0)
		{
			System.arraycopy(buf1, 0, bufret, 0, len1);
		}
		if (len2 > 0)
		{
			System.arraycopy(buf2, 0, bufret, len1, len2);
		}
		return bufret;
	}
	
	/**
	 * 判断是否有方向传感器 是否可用
	 */
	public boolean hasOrientation()
	{
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 判断是否有气压传感器 是否可用
	 */
	public boolean hasPressure()
	{
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 判断是否有陀螺仪 是否可用
	 */
	public boolean hasGyroscope()
	{
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Truncates the cached orientation azimuth toward zero and moves negative values into 0..359,
	 * e.g. -30.5 becomes -30 and then 330; non-negative values are returned unchanged.
	 */
	public int getSensorAngle()
	{
		int iAngleTemp = (int) mAngle;
		while (iAngleTemp < 0)
		{
			iAngleTemp += 360;
			iAngleTemp %= 360;
		}
		return iAngleTemp;
	}
	
	/**
	 * Reports a turn when the heading has moved more than MAX_OFFSET (30) degrees from the last
	 * reference, measured the shorter way round, and then makes the current heading the new
	 * reference. Example: reference 10 and heading 350 give 340, which folds to 20, so there is no
	 * turn.
	 */
	boolean isTurning()
	{
		boolean bRes = false;
		int iAngleTemp = getSensorAngle();
		
		int iAngleDiff = Math.abs(iAngleTemp - iLastTurningAngle);
		while (iAngleDiff > 180)
		{
			iAngleDiff = iAngleDiff % 360;
			iAngleDiff = 360 - iAngleDiff;
		}
		if (iAngleDiff > MAX_OFFSET)
		{
			iLastTurningAngle = iAngleTemp;
			bRes = true;
		}
		return bRes;
	}

	/**
	 * Computes the azimuth from the cached accelerometer and magnetic vectors instead of the
	 * orientation sensor, in whole degrees truncated toward zero, within -180..180.
	 */
	int getAzimuthInDeg() {
		final float[] rotationMatrix = new float[16];
		final float[] rotation = new float[3];
		
		SensorManager.getRotationMatrix(rotationMatrix, null, mAcc, mMagnetic);
		SensorManager.getOrientation(rotationMatrix, rotation);
		return (int) (180.0f * rotation[0] / Math.PI);
	}

	/**
	 * Values of COLLTIME (1000 ms) or less leave the timeout unchanged.
	 */
	public void setDetectActionTime(int iTime) {
		if (iTime <= COLLTIME)
		{
			iTime = DETECT_ACTION_TIME;
		}
		LocatingSensors.DETECT_ACTION_TIME = iTime;
	}
	
	
	/**
	 * SLAM 矩阵读取
	 */
	public void readMatrix() {
		// Each reader catches its own exceptions, so a failure in one asset does not stop the
		// others.
		readLd();
		readR();
		readGmeans();
	}
	
	/**
	 * 读取 logDetSigma.txt 中的行列式对数值
	 */
	public void readLd() {
		try {
			InputStream in = mContext.getAssets().open("logDetSigma.txt");
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
     
            // Only the first line is parsed; an empty asset makes readLine return null, the parse
            // throws, and dLd stays 0.0.
            dLd = Double.valueOf(br.readLine());
            br.close();
            isr.close();
            in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * 读取 R.txt 矩阵，每行用TAB"\t"分隔
	 */
	public void readR() {
		try {
			InputStream in = mContext.getAssets().open("R.txt");
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            String strLine = "";
            int row = 0;
            // Each line fills the next row from column 0; a short line leaves the rest of that row
            // unchanged, and an exception ends the read but keeps the earlier rows.
            while ((strLine = br.readLine()) != null) {
                String[] arrStr = strLine.split("\t");
    			int col = 0;
    			for (String strData : arrStr) {
    				dR[row][col] = Double.valueOf(strData);
    				col++;
    			}
                
    			row++;
            }
            
            br.close();
            isr.close();
            in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * 读取 gmeans.txt 平均值矩阵，每行用TAB"\t"分隔
	 */
	public void readGmeans() {
		try {
			InputStream in = mContext.getAssets().open("gmeans.txt");
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            String strLine = "";
            int row = 0;
            // Parses the same way as readR, into the 8 by 13 means matrix.
            while ((strLine = br.readLine()) != null) {
                String[] arrStr = strLine.split("\t");
    			int col = 0;
    			for (String strData : arrStr) {
    				dGmeans[row][col] = Double.valueOf(strData);
    				col++;
    			}
    			row++;
            }
            
            br.close();
            isr.close();
            in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the index, in the list saved by start(), of the last sensor with exactly this name,
	 * or -1; start() must have run first to set the list.
	 */
	public int getSensorID(String name) {
		int iRes = -1;
		for (int i = 0; i< sensor_list.size(); i++) {
    		if (name.equals(sensor_list.get(i).getName())) {
    			iRes = i;
    		}
    	}
		return iRes;
	}
	
	/**
	 * 各种传感器数据 时间+类型+三个float
	 * 
	 * @param event
	 * @param time
	 */
	public void addSensorData(SensorEvent event, long time) {
		int iValueSize = event.values.length > 3 ? 3 : event.values.length;
		
		if (iValueSize <= 0) {
			return;
		}
		
		//存储到缓冲区
		iSensorCount ++;
		buffSensor.putLong(time);
		buffSensor.putInt(event.sensor.getType());
		for (int i = 0; i < iValueSize; i++)
		{
			buffSensor.putFloat(event.values[i]);
		}
		if (iValueSize < 3
				&& iValueSize > 0) {
			for (int i = 0; i < 3 - iValueSize; i++) {
				buffSensor.putFloat(0f);
			}
			return;
		}
	}
}
