/*
 * Detects which meter model is on the other end of a connection and builds the matching
 * AbstractMeter, and also offers static helpers that each send one command frame and parse its
 * reply. Detection runs in a fixed order: a detectConnectedMeter variant gets a DeviceModelRecord,
 * either fixed for two KNV device names or probed with the 0x22 and 0x24 commands by
 * detectMeterType. getConnectedMeter then maps the record's project code to a meter class, first
 * by exact enum name and otherwise by the code's first digit. Most helpers build a Tx frame with
 * MeterCmdService, call sendAndReceive and parse the Rx frame, turning any failure into
 * ExceedRetryTimesException. The class keeps no state beyond its log tag.
 */
package com.velveria.pclinklibrary.meter.util;

import android.text.TextUtils;
import android.util.Log;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.InterruptSerialPortThreadException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.interfaces.getStorageDataRecordInterface;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmAndBpmMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmMeter;
import com.velveria.pclinklibrary.meter.GeneralBpmMeter;
import com.velveria.pclinklibrary.meter.GeneralBpmMeter_V3;
import com.velveria.pclinklibrary.meter.GeneralIRTMeter;
import com.velveria.pclinklibrary.meter.GeneralKNVWeightScaleMeter;
import com.velveria.pclinklibrary.meter.GeneralWeightScaleMeter;
import com.velveria.pclinklibrary.meter.TD1035;
import com.velveria.pclinklibrary.meter.TD2560;
import com.velveria.pclinklibrary.meter.TD3128;
import com.velveria.pclinklibrary.meter.TD3140;
import com.velveria.pclinklibrary.meter.TD3223;
import com.velveria.pclinklibrary.meter.TD3258;
import com.velveria.pclinklibrary.meter.TD3261;
import com.velveria.pclinklibrary.meter.TD4143;
import com.velveria.pclinklibrary.meter.TD4183;
import com.velveria.pclinklibrary.meter.TD4216;
import com.velveria.pclinklibrary.meter.TD4255;
import com.velveria.pclinklibrary.meter.TD4283;
import com.velveria.pclinklibrary.meter.TD8002;
import com.velveria.pclinklibrary.meter.TD8201;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;

// 建立與血壓計相關(連接,量測,設定)的method
public class MeterManager {

	/**
	 * Log tag, used only when getConnectedMeter's fallback rejects a project code.
	 */
	private static final String TAG = "MeterManager";

	// 連接血壓計前,先偵測血壓機型
	public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection connection) throws ExceedRetryTimesException {
		DeviceModelRecord deviceModelRecord = null;
		try {
			// The device name check ignores case, and either of these two names skips all protocol
			// probing in favour of a fixed record.
			if(connection.getConnectedDeviceName() != null && (connection.getConnectedDeviceName().equalsIgnoreCase("knv v125") || 
					connection.getConnectedDeviceName().equalsIgnoreCase("diamond balance")) ) {
				deviceModelRecord = detectKNVMeterType(connection);
			}else {
				// Passing false runs the 0x22 wake-up probe before the 0x24 model query.
				deviceModelRecord = detectMeterType(connection, false);
			}
			// A null record means neither 0x24 attempt gave a usable reply, and that case returns
			// null instead of throwing.
			if (deviceModelRecord != null) {
				return getConnectedMeter(deviceModelRecord, connection);
			}
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (MeterCmdWrongException e) {
			// A wrong-command reply during detection reaches callers as NotSupportMeterException,
			// the same as an unmapped project code.
			throw new NotSupportMeterException();
		} catch (NotSupportMeterException e) {
			throw new NotSupportMeterException();
		}
		return null;
	}
	// 連接血壓計前,先偵測血壓機型(跳過 Cmd 0x22)
	public static AbstractMeter detectConnectedMeterSkipCmd22(AndroidBluetoothConnection connection) throws ExceedRetryTimesException {
		DeviceModelRecord deviceModelRecord = null;
		try {
			if(connection.getConnectedDeviceName() != null && (connection.getConnectedDeviceName().equalsIgnoreCase("knv v125") || 
					connection.getConnectedDeviceName().equalsIgnoreCase("diamond balance")) ) {
				deviceModelRecord = detectKNVMeterType(connection);
			}else {
				// Same flow as detectConnectedMeter, except that true makes detectMeterType start
				// directly with the 0x24 query.
				deviceModelRecord = detectMeterType(connection, true);
			}
			if (deviceModelRecord != null) {
				return getConnectedMeter(deviceModelRecord, connection);
			}
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (MeterCmdWrongException e) {
			throw new NotSupportMeterException();
		} catch (NotSupportMeterException e) {
			throw new NotSupportMeterException();
		}
		return null;
	}

	// 連接血壓計前,先偵測血壓機型
	public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection connection,
			getStorageDataRecordInterface storageDataRecordInterface) throws ExceedRetryTimesException {
		DeviceModelRecord deviceModelRecord = null;
		try {
			if(connection.getConnectedDeviceName() != null && (connection.getConnectedDeviceName().equalsIgnoreCase("knv v125") || 
					connection.getConnectedDeviceName().equalsIgnoreCase("diamond balance")) ) {
				deviceModelRecord = detectKNVMeterType(connection);
			}else {
				deviceModelRecord = detectMeterType(connection, false);
			}
			if (deviceModelRecord != null) {
				// Only this overload forwards the storage callback, and getConnectedMeter uses it
				// only for TD2599, the model that the KNV branch produces.
				return getConnectedMeter(deviceModelRecord, connection, storageDataRecordInterface);
			}
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (MeterCmdWrongException e) {
			throw new NotSupportMeterException();
		} catch (NotSupportMeterException e) {
			throw new NotSupportMeterException();
		}
		return null;
	}

	public static boolean isMeasuring(int[] receivebuf) {
		// Only index 1, the command byte of a frame, is read, so a non-null buffer needs at least
		// two elements; a null buffer gives false.
		if (receivebuf != null && (receivebuf[1] == PCLinkLibraryConstant.CMD_47 || receivebuf[1] == PCLinkLibraryConstant.CMD_48 || receivebuf[1] == PCLinkLibraryConstant.CMD_4B || receivebuf[1] == PCLinkLibraryConstant.CMD_4C)) {
			return true;
		}
		return false;
	}
	
	public static boolean isMeasuring(byte[] receivebuf) {
		// Same test on raw bytes; each byte is sign-extended to int before it is compared with the
		// constant.
		if (receivebuf != null && (receivebuf[1] == PCLinkLibraryConstant.CMD_47 || receivebuf[1] == PCLinkLibraryConstant.CMD_48 || receivebuf[1] == PCLinkLibraryConstant.CMD_4B || receivebuf[1] == PCLinkLibraryConstant.CMD_4C)) {
			return true;
		}
		return false;
	}

	public static int[] getMeasurementCmd(AndroidBluetoothConnection connection) throws ExceedRetryTimesException {
		int[] returnbuf = null;
		try {
			// Sends nothing and only reads one 16-element frame, so it serves frames the meter
			// sends without a request.
			returnbuf = connection.receiveUtilLength(16);
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
		return returnbuf;
	}

	public static void startMeasurement(AndroidBluetoothConnection connection, int num, int command, int client, int index)
			throws ExceedRetryTimesException {
		try {
			// The 0x43 frame is built from the four arguments, and no reply is read here.
			connection.send(MeterCmdService.createTx43Cmd(num, command, client, index));
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}

	public static SpO2Record getMeasurementCmdForSpO2(AndroidBluetoothConnection connection) throws ExceedRetryTimesException {
		SpO2Record record = null;
		try {
			// The 0x49 request and its parsed reply happen in one round trip.
			int[] returnbuf = connection.sendAndReceive(MeterCmdService.createTx49Cmd());
			record = MeterCmdService.parseRx49Cmd(returnbuf);
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
		return record;
	}
	
	public static SpO2Record getMeasurementCmdForSpO2(int[] cmd) throws ExceedRetryTimesException {
		SpO2Record record = null;
		try {
			// No I/O; this only parses a frame the caller already received, as a 0x61 reply.
			record = MeterCmdService.parseRx61Cmd(cmd);
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
		return record;
	}
	
	public static void getMeasurementCmd49ForSpO2(AndroidBluetoothConnection connection) throws ExceedRetryTimesException {
		try {
			// The reply to this 0x61 request is discarded, so the caller gets no result from this
			// call.
			connection.sendAndReceive(MeterCmdService.createTx61Cmd());
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}

	public static void turnOffMeter(AndroidBluetoothConnection connection) {
		// The frame is sent with argument 0 and no reply is awaited; exceptions from send are not
		// wrapped.
		connection.send(MeterCmdService.createTx50Cmd(0));
	}
	
	// 血壓計量測間隔設定
	public static boolean setMeterInterval(AndroidBluetoothConnection connection, int sec) {
		boolean result = false;
		try {
			// setMeterInterval and factoryReset send the same 0x41 frame and differ only in this
			// flag: false here, true there.
			int[] rx41_response = connection.sendAndReceive(MeterCmdService.createTx41Cmd(sec, false));
			result = MeterCmdService.parseRx41Cmds(rx41_response);
		} catch (Exception e) {
			// Any exception, including a parse failure, is rethrown as ExceedRetryTimesException,
			// so callers see the same type for a timeout and for a bad reply.
			throw new ExceedRetryTimesException();
		}
		return result;
	}
	// 血壓計恢復出廠設定
	public static boolean factoryReset(AndroidBluetoothConnection connection, int sec) {
		boolean result = false;
		try {
			// The reset flag is true here, and sec is still encoded in the frame.
			int[] rx41_response = connection.sendAndReceive(MeterCmdService.createTx41Cmd(sec, true));
			result = MeterCmdService.parseRx41Cmds(rx41_response);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
		return result;
	}

	// 清除血壓計使用者資料
	public static boolean clearMeterData(AndroidBluetoothConnection connection, PCLinkLibraryEnum.User user) {
		boolean result = false;
		try {
			// The user argument chooses whose records the 0x52 command clears.
			int[] rx52_response = connection.sendAndReceive(MeterCmdService.createTx52Cmd(user));
			result = MeterCmdService.parseRx52Cmd(rx52_response);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
		return result;
	}

	// 取得血壓計資料總筆數
	public static int getMeterCount(AndroidBluetoothConnection connection, PCLinkLibraryEnum.User user) {
		int count = 0;
		try {
			int[] rx2B_response = connection.sendAndReceive(MeterCmdService.createTx2BCmd(user));
			// The count is the storage number from the parsed 0x2B reply for the same user that
			// was put in the request.
			count = MeterCmdService.parseRx2BCmd(user, rx2B_response).getStorageNumber();
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
		return count;
	}

	// 設定血壓計單位
	public static boolean setMeterUnit(AndroidBluetoothConnection connection, int unit) {
		boolean result = false;
		try {
			int[] rx74_response = connection.sendAndReceive(MeterCmdService.createTx74Cmd(unit));
			result = MeterCmdService.parseRx74Cmds(rx74_response);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
		return result;
	}

	// 設定血壓計開關機
	public static boolean sendCmd47(AndroidBluetoothConnection connection, int on_off) {
		boolean result = false;
		// The second field is the inverse of the first: on_off 1 gives 0, and any other value,
		// including 0 or 2, gives 1.
		int twoOn_off = on_off == 1 ? 0 : 1;
		try {
			int[] rx47_response = connection.sendAndReceive(MeterCmdService.createTx47Cmd(on_off, twoOn_off));
			result = MeterCmdService.parseRx47Cmds(rx47_response);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
		return result;
	}

	// 設定血壓計
	public static boolean sendCmd3A(AndroidBluetoothConnection connection, int enable) {
		boolean result = false;
		try {
			int[] rx3a_response = connection.sendAndReceive(MeterCmdService.createTx3ACmd(enable));
			// The enable value goes into the 0x3A frame unchanged, and only the parsed
			// acknowledgement is returned.
			result = MeterCmdService.parseRx3aCmd(rx3a_response);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
		return result;
	}

	// 取得血壓計目前電量
	public static int getBatteryStatus(AndroidBluetoothConnection connection) {
		int battery = 0;
		try {
			int[] rx46_response = connection.sendAndReceive(MeterCmdService.createTx46Cmd());

			boolean result = MeterCmdService.parseRx46Cmds(rx46_response);
			// 接收到電量值且有正確回傳血壓計指令
			if (result) {
				// The level is the raw value at index 2 of the reply; when parseRx46Cmds rejects
				// the frame, 0 is returned, the same as a zero reading.
				battery = rx46_response[2];
			}
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
		return battery;
	}

	/**
	 * 偵測血壓計機型
	 */
	private static DeviceModelRecord detectMeterType(AbstractConnection connection, boolean isSkipCmd22Test) {
		int[] receivebuf = null;
		DeviceModelRecord record = null;
		try {
			if (!isSkipCmd22Test) {
				// 先測試 0x22 是否可以成功發送、接收，最多測試二次
				// 若出現 exception，則停止測試並進行下個 method
				for (int i = 0; i < 2; i++) {
					try {
						receivebuf = connection.sendAndReceive(MeterCmdService.createTx22Cmd(PCLinkLibraryEnum.CmdType.WakeUpMeter));
					} catch (Exception e) {
						break;
					}
					// An 8-element reply ends the probe early, and any other reply just triggers
					// one more send; the probe's reply is never parsed and is overwritten by the
					// 0x24 reply below.
					if (receivebuf != null && receivebuf.length == 8) {
						break;
					}
				}
			}
			// Up to two 0x24 attempts: a null reply, or one whose command byte is CMD_54, moves on
			// to the next attempt, and two such replies give null.
			for (int i = 0; i < 2; i++) {
				receivebuf = connection.sendAndReceive(MeterCmdService.createTx24Cmd());
				if (receivebuf == null || receivebuf[1] == PCLinkLibraryConstant.CMD_54) {
					continue;
				}
				// 若格式不正確，會丟出 exception
				record = MeterCmdService.parseRx24Cmd(receivebuf);

				// A project code of "00" starts a second 0x22 query; if that query throws
				// MeterCmdWrongException, the 0x24 record is returned with "00" still in it.
				if (record != null && record.getProjectCode().equals("00")) {
					// 有些型號回應的指令，無法正確取得機型的ProjectCode
					// 需要再透過0x22 詢問 project code
					try {
						receivebuf = connection.sendAndReceive(MeterCmdService.createTx22Cmd(PCLinkLibraryEnum.CmdType.ProjectCode));
					} catch (MeterCmdWrongException e) {
						return record;
					}
					record = MeterCmdService.parseRx22Cmd(receivebuf);
				}
				// The first reply that parses ends the loop, so a second attempt only happens
				// after a skipped reply.
				return record;
			}
			return null;
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (MeterCmdWrongException e) {
			// do nothing
		} catch (Exception e) {
			// ExceedRetryTimesException is caught first and keeps its type; MeterCmdWrongException
			// falls through to the check below, and every other failure becomes
			// NotSupportMeterException.
			throw new NotSupportMeterException();
		}

		// 若有回傳非血壓計指令，需丟出 wrong meter cmd exception
		if (receivebuf != null) {
			// receivebuf still holds the last frame received, so the message shows the reply that
			// failed to parse; if no frame was ever received, null is returned.
			String errorMessage = MeterCmdService.convertToHexString(receivebuf);
			throw new MeterCmdWrongException("wrong cmd in detect meter: " + errorMessage);
		}
		return null;
	}

	private static DeviceModelRecord detectKNVMeterType(AndroidBluetoothConnection connection) {
		ArrayList<String> MeterModelName = new ArrayList<String>();
		// Formats to "2599", so getConnectedMeter looks up TD2599 and creates
		// GeneralKNVWeightScaleMeter; no command is sent to the meter.
		String projectCode = String.format("%02X%02X", 0x25, 0x99);
		DeviceModelRecord deviceModelRecord = new DeviceModelRecord(MeterModelName, projectCode, "", PCLinkLibraryEnum.MeterUsers.SingleUserTypeOne);

		return deviceModelRecord;
	}

	/**
	 * 建立對應型號的血壓計物件
	 */
	private static AbstractMeter getConnectedMeter(DeviceModelRecord deviceModelRecord, AndroidBluetoothConnection connection) {
		// A null callback is fine for every model except TD2599, whose meter receives it as given.
		return getConnectedMeter(deviceModelRecord, connection, null);
	}
	
	private static AbstractMeter getConnectedMeter(DeviceModelRecord deviceModelRecord, AbstractConnection connection,
			getStorageDataRecordInterface storageDataRecordInterface) {
		// Stays null when an enum model has no case below, or when the fallback's first digit is
		// not 1, 2, 3, 4 or 8.
		AbstractMeter currentMeter = null;
		PCLinkLibraryEnum.MeterModel meterModel;
		String projectCode;
		try {
			// 0. 取得 project code
			projectCode = deviceModelRecord.getProjectCode();
			// 1. 利用 project code 取得 meter model
			meterModel = PCLinkLibraryEnum.MeterModel.valueOf("TD" + projectCode);
			// 2. 取得 user
			PCLinkLibraryEnum.MeterUsers user = deviceModelRecord.getUser();
			// 3. 建立對應血壓計實體
			switch (meterModel) {
			case TD3128:
			case TD3129:
			case TD3132:
				// The four numbers fill the timeout, byteTimeout, totalTimeout and maxRetryTimes
				// parameters: 50, 100, 5000 and 3 for most models.
				currentMeter = new TD3128(connection, user, 50, 100, 5 * 1000, 3);
				break;
			case TD3140:
				// mask version 為 3 時使用 V3 血壓計
				if (MeterCmdService.parseRx29Cmd(connection.sendAndReceive(MeterCmdService.createTx29Cmd())).getMaskVersion() == 3) {
					currentMeter = new GeneralBpmMeter_V3(connection, user, 50, 100, 5 * 1000, 3);
				}else {
					currentMeter = new TD3140(connection, user, 50, 100, 5 * 1000, 3);
				}
				break;
			case TD3223:
				currentMeter = new TD3223(connection, user, 50, 100, 5 * 1000, 3);
				break;
			case TD3250:
			case TD3252:
				currentMeter = new GeneralBgmAndBpmMeter(connection, user, 50, 100, 5 * 1000, 3);
				break;
			case TD3261:
			case TD3280:
				currentMeter = new TD3261(connection, user, 50, 100, 5 * 1000, 3);
				break;
			case TD3258:
				currentMeter = new TD3258(connection, user, 50, 100, 5 * 1000, 3);
				break;
			case TD4183:
				currentMeter = new TD4183(connection, user, 50, 100, 5 * 1000, 3);
				break;
			case TD4216:
				currentMeter = new TD4216(connection, user, 50, 100, 5 * 1000, 3);
				break;
			case TD4143:
			case TD4140:
				// TD4143 and TD4140 are the only models with different settings: timeout 1 and
				// total timeout 550.
				currentMeter = new TD4143(connection, user, 1, 100, 550, 3);
				break;
			case TD4255:
				currentMeter = new TD4255(connection, user, 50, 100, 5 * 1000, 3);
				break;
			case TD4240:
			case TD4230:
			case TD4282:
			case TD4127:
			case TD4283:
				currentMeter = new TD4283(connection, user, 50, 100, 5 * 1000, 3);
				break;
			case TD4256:
			case TD4257:
			case TD4272:
			case TD4279:
				currentMeter = new GeneralBgmMeter(connection, user, 50, 100, 5 * 1000, 3);
				break;
			case TD1261:
				currentMeter = new GeneralIRTMeter(connection, user, 50, 100, 5 * 1000, 3);
				break;
			case TD1035:
				currentMeter = new TD1035(connection, user, 50, 100, 5 * 1000, 3);
				break;
			case TD8002:
				// The TD8xxx models get 15 retries instead of 3.
				currentMeter = new TD8002(connection, user, 50, 100, 5 * 1000, 15);
				break;
			case TD8201:
				currentMeter = new TD8201(connection, user, 50, 100, 5 * 1000, 15);
				break;
			case TD8255:
				currentMeter = new TD8255(connection, user, 50, 100, 5 * 1000, 15);
				break;
			// 使用 GeneralWeightScaleMeter 去與TD-2501連接
			case TD2501:
			case TD2551:
			case TD2555:
				currentMeter = new GeneralWeightScaleMeter(connection, user, 50, 100, 5 * 1000, 3);
				break;
			case TD2599:
				// This is the only case that passes the storage callback on.
				currentMeter = new GeneralKNVWeightScaleMeter(connection, user, 50, 100, 5 * 1000, 3, storageDataRecordInterface);
				break;
			case TD2560:
				currentMeter = new TD2560(connection, user, 50, 100, 5 * 1000, 3);
				break;
			default:
				// An enum constant without a case here leaves currentMeter null, and no exception
				// is thrown.
				break;
			}
		} catch (IllegalArgumentException e) {
			// 機型序號已更新，會讓 MeterModel.values() 沒有對應型號
			// 藉由機型序號第1碼做通則判斷
			projectCode = deviceModelRecord.getProjectCode();
			// 確認血壓計機型是否為 null、空字串、長度不足，拋出錯誤並回報
			if (TextUtils.isEmpty(projectCode) || projectCode.length() != 4) {
				// valueOf turns a null code into "TDnull", so it lands here too; isEmpty rejects
				// it, and the length test rejects any code not exactly four characters long, e.g.
				// "325".
				Log.e(TAG, "not support meter", e);
				throw new NotSupportMeterException();
			} else {
				// 取得 user
				PCLinkLibraryEnum.MeterUsers user = deviceModelRecord.getUser();
				// 取機型第1碼
				int meterType = Integer.valueOf(projectCode.substring(0, 1));
				// Example: a four-character code such as "3301" with no enum constant has first
				// digit 3 and does not start with "32", so it gets GeneralBpmMeter; a first
				// character that is not a digit makes Integer.valueOf throw NumberFormatException
				// out of this method.
				switch (meterType) {
				case 1:
					currentMeter = new GeneralIRTMeter(connection, user, 50, 100, 5 * 1000, 3);
					break;
				case 2:
					currentMeter = new GeneralWeightScaleMeter(connection, user, 50, 100, 5 * 1000, 3);
					break;
				case 3:
					// 以 32 開頭的機型為特例
					if (projectCode.startsWith("32")) {
						currentMeter = new GeneralBgmAndBpmMeter(connection, user, 50, 100, 5 * 1000, 3);
					} else {
						currentMeter = new GeneralBpmMeter(connection, user, 50, 100, 5 * 1000, 3);
					}
					break;
				case 4:
					currentMeter = new GeneralBgmMeter(connection, user, 50, 100, 5 * 1000, 3);
					break;
				case 8:
					// Any unlisted code starting with 8 gets TD8201, with 15 retries.
					currentMeter = new TD8201(connection, user, 50, 100, 5 * 1000, 15);
					break;
				}
			}
		}
		return currentMeter;
	}

	public static AbstractMeter detectConnectedMeter(AbstractConnection connection) throws NotConnectSerialPortException {
		DeviceModelRecord deviceModelRecord = null;
		AbstractMeter abstractMeter = null;
		try {
			// This overload always skips the 0x22 probe, has no KNV name check and passes no
			// storage callback.
			deviceModelRecord = detectMeterType(connection, true);
			if (deviceModelRecord != null) {
				abstractMeter = getConnectedMeter(deviceModelRecord, connection, null);
			}
			return abstractMeter;
		} catch (NotConnectSerialPortException e) {
			throw new NotConnectSerialPortException();
		} catch (InterruptSerialPortThreadException e) {
			throw new InterruptSerialPortThreadException();
		} catch (NotSupportMeterException e) {
			throw new NotSupportMeterException();
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (Exception e) {
			// Known exception types are rethrown as new instances of the same type, and any other
			// failure becomes NotSupportMeterException.
			throw new NotSupportMeterException();
		}
	}
}
