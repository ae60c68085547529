package com.velveria.pclinklibrary.meter;

import android.os.Looper;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.interfaces.getStorageDataRecordInterface;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class defines the features of General KNV Weight Scale Meter.
 */
public class GeneralKNVWeightScaleMeter extends AbstractMeter {

	/**
	 * The identifier that obtain KNV record.
	 */
	public static final int MESSAGE_GET_KNV_RECORD = 1;
	/**
	 * The identifier that obtain KNV record failed.
	 */
	public static final int MESSAGE_GET_KNV_RECORD_FAILED = 2;
	/**
	 * The {@link WeightScaleRecord} which needs to be obtained.
	 */
	private WeightScaleRecord mWSRecord;

	/**
	 * Created once per instance; later calls to getStorageDataRecord reuse the running thread
	 * instead of starting another.
	 */
	private ImportThread mImportThread;
	private List<Integer> mKNVData33;
	private List<Integer> mKNVData55;
	/**
	 * Never set to true in this class, so only mImportThread being null decides whether a new
	 * thread starts.
	 */
	private boolean sImportThreadStarted;
	private getStorageDataRecordInterface mHandler;

	/**
	 * Construct a new GeneralKNVWeightScaleMeter instance.
	 * 
	 * @param conn
	 *            - the {@link AbstractConnection} object.
	 * @param meterUserInfo
	 *            - the {@link PCLinkLibraryEnum.MeterUsers} object.
	 */
	public GeneralKNVWeightScaleMeter(AbstractConnection conn,
			PCLinkLibraryEnum.MeterUsers meterUserInfo) {
		super(conn, meterUserInfo);
	}
	
	/**
	 * Construct a new GeneralKNVWeightScaleMeter instance and start importing
	 * the record.
	 * 
	 * @param connect
	 *            - the {@link AbstractConnection} object.
	 * @param meterUserInfo
	 *            - the {@link PCLinkLibraryEnum.MeterUsers} object.
	 * @param vid
	 *            - the vendor ID of Bluetooth.
	 * @param pid
	 *            - the product ID of Bluetooth.
	 * @param iosHSN
	 *            - the iOS EA Protocol String.
	 * @param btVersion
	 *            - the version of Bluetooth.
	 * @param handler
	 *            - receives the record when the import finishes.
	 */
	public GeneralKNVWeightScaleMeter(AbstractConnection connect,
			PCLinkLibraryEnum.MeterUsers meterUserInfo, int iosHSN, int vid, int pid, int btVersion,getStorageDataRecordInterface handler) {
		super(connect, meterUserInfo, iosHSN, vid, pid, btVersion);
		mHandler = handler;
		// The import starts during construction, so the handler must already be assigned when this
		// runs.
		getStorageDataRecord(0, PCLinkLibraryEnum.User.User1);
	}

	/**
	 * Start the thread that imports the record from the meter.
	 * 
	 * @param index
	 *            - the record index.
	 * @param user
	 *            - User1 or User2.
	 * @return always null; the record is delivered through the handler.
	 */
	@Override
    public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user){
		checkUserType(user);
		// Index and user are ignored beyond the user check; every call reads the same KNV buffer.
		if (null == mImportThread && !sImportThreadStarted){
			mImportThread = new ImportThread();
			mImportThread.start();
		}
		return null;
	}
	
	/**
	 * Polls the KNV data buffer until a weight record has been assembled.
	 */
	private class ImportThread extends Thread{
		
		@Override
		public void run() {
			// The thread needs a Looper because it calls Looper.loop after delivering the record
			// and keeps running until that loop is quit.
			Looper.prepare();
			// The loop runs while a GATT connection exists or the connection is in V3 KNV mode,
			// and ends once the record is assembled or both stop holding.
			while((AndroidBluetoothConnection.getBluetoothGatt() != null) || (mConnection != null && mConnection.mV3KNV )){
				if (mConnection.mKNVData.size() > 0) {
					byte cmd = mConnection.mKNVData.get(0);
					switch (cmd) {
					case 0x33:
						// A 0x33 packet that is still incomplete (fewer than 5 bytes) stays at the
						// head and is checked again on the next pass.
						processCmd33();
						break;
					case 0x55:
						// Assumes a 0x33 packet arrived first; without mKNVData33, reading the
						// profile fields throws.
						processCmd55();
						break;
					case 0x56:
						if (mHandler != null){
							// This signals finish with no record but keeps polling; the 0x56
							// byte is dropped so the next packet reaches the head.
							mHandler.onFinish(null);
						}
						mConnection.mKNVData.remove(0);
						break;
					case 0x00:
						if (mHandler != null){
							mHandler.onFinish(null);
						}
						mConnection.mKNVData.remove(0);
						break;

					default:
						mConnection.mKNVData.remove(0);
						break;
					}
					// The loop stops as soon as a 0x55 packet produces a record.
					if (mWSRecord !=null){
						break;
					}
				}
				Thread.yield();
			}
			// onFinish can be called with null when the connection drops before a record arrives.
			if (mHandler != null){
				mHandler.onFinish(mWSRecord);
			}
			Looper.loop();
		}
		
	}
	
	/**
	 * Get the Weight Scale Record.
	 * @return the record, or null if none has been received yet.
	 */
	public WeightScaleRecord getRecord(){
		return mWSRecord;
	}
	
	private boolean processCmd33(){
    	boolean bRet = false;
		try {
			if ((null != mConnection) && (mConnection.mKNVData.size() >= 5)) {
				mKNVData33 = new ArrayList<Integer>();
				for (byte data : mConnection.mKNVData.subList(1, 5)) {
					// The shifted value masked with 0xff is always 0, so each entry is just the
					// unsigned byte: 0x96 gives 150.
					int index = data << 8;
					int realData = index & 0xff;
					mKNVData33.add((realData) | ((data & 0xff) << 0));
				}
				// Drops the command byte and its four data bytes so the next packet reaches index
				// 0.
				mConnection.mKNVData.subList(0, 5).clear();
				bRet = true;
			}
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;
	}

	private boolean processCmd55() {
		boolean bRet;
		if (mConnection.mKNVData.size() >= 12) {
			mKNVData55 = new ArrayList<Integer>();
			// Reads ten data bytes after the command byte; the 0x55 packet is not removed from the
			// buffer.
			for (byte data : mConnection.mKNVData.subList(1, 12)) {
				int index = data << 8;
				int realData = index & 0xff;
				mKNVData55.add((realData) | ((data & 0xff) << 0));
			}
			List<List<Integer>> temp = new ArrayList<List<Integer>>();
			temp.add(mKNVData33);
			temp.add(mKNVData55);
			List<int[]> compositeData = new ArrayList<int[]>();
			for (List<Integer> i : temp) {
				int[] toAdd = new int[i.size()];
				for (int index = 0 ; index < i.size() ; index++){
					toAdd[index] = i.get(index);
				}
				compositeData.add(toAdd);
			}
			Date date;
			PCLinkLibraryEnum.GenderType gender;
			int height;
			double weight;
			int age;
			double bmi;
			int fatRate;
			double basalMetabolism;
			int bodyType;
			double bodyAge;
			double smLevel;
			double pulseRate;
			Date now = Calendar.getInstance().getTime();
			date = now;
			// Profile fields come from the 0x33 packet in the order body type, gender, age,
			// height.
			gender = (mKNVData33.get(1) == 0) ? PCLinkLibraryEnum.GenderType.Female
					: PCLinkLibraryEnum.GenderType.Male;
			height = mKNVData33.get(3);
			// Two bytes big-endian in tenths: 0x02 0xBC gives 700, which is 70.0.
			weight = ((mKNVData55.get(0) << 8) | (mKNVData55.get(1))) * 0.1f;
			age = mKNVData33.get(2);
			bmi = calculateBmi((float) weight, height);
			// 0xFF in both bytes means no value and maps to 0.
			fatRate = ((mKNVData55.get(4) == 0xFF && mKNVData55.get(5) == 0xFF) ? 0
					: (mKNVData55.get(4) << 8) | (mKNVData55.get(5)));
			basalMetabolism = ((mKNVData55.get(2) == 0xFF && mKNVData55.get(3) == 0xFF) ? 0.0
					: ((mKNVData55.get(2) << 8) | (mKNVData55.get(3))) * 0.1f);
			bodyType = mKNVData33.get(0);
			bodyAge = (mKNVData55.get(6) == 0xFF && mKNVData55.get(7) == 0xFF) ? 0.0
					: ((mKNVData55.get(6) << 8) | (mKNVData55.get(7))) * 0.1f;
			smLevel = (mKNVData55.get(8) == 0xFF && mKNVData55.get(9) == 0xFF) ? 0.0
					: ((mKNVData55.get(8) << 8) | (mKNVData55.get(9))) * 0.1f;
			// A single byte in tenths, with 0xFF treated as absent.
			pulseRate = mKNVData55.get(10) == 0xFF ? 0.0
					: mKNVData55.get(10) * 0.1f;
			mWSRecord = new WeightScaleRecord(compositeData, date,
					0, gender, height, weight, age, bmi, fatRate,
					basalMetabolism, bodyType, bodyAge, smLevel, pulseRate);
			bRet = true;
		} else {
			bRet = false;
		}
		return bRet;
	}

	private double calculateBmi(float weight, int height) {
		if (height > 0) {
			// Height is in centimetres and the result is rounded to one decimal: 70.0 kg at 175 cm
			// gives 22.857, which becomes 22.9.
			return Math.round((weight / (Math.pow(height / 100.0d, 2))) * 10) / 10.0d;
		} else {
			return 0;
		}
	}

	/**
	 * Clearing the measured records is not supported by this meter.
	 * 
	 * @param user
	 *            - User1 or User2.
	 * @return always {@code false}.
	 */
	@Override
	public boolean clearMeasureRecords(PCLinkLibraryEnum.User user) {
		return false;
	}

}
