package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;

/**
 * Blood glucose meter whose readings each take two stored entries on the device.
 */
public class TD4183 extends GeneralBgmMeter {
	/*
	 * --- CONSTRUCTOR ---
	 */

	/**
	 * Construct a new TD4183 instance.
	 * 
	 * @param connect
	 *            - the {@link AbstractConnection} object.
	 * @param meterUserInfo
	 *            - the {@link PCLinkLibraryEnum.MeterUsers} object.
	 */
	public TD4183(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo) {
		super(connect, meterUserInfo);
	}

	/**
	 * Construct a new TD4183 instance.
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
	 */
	public TD4183(AbstractConnection connect, PCLinkLibraryEnum.MeterUsers meterUserInfo,
			int iosHSN, int vid, int pid, int btVersion) {
		super(connect, meterUserInfo, iosHSN, vid, pid, btVersion);
	}

	/*
	 * -- GET COMMANDS ---
	 */

	@Override
	public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex(
			PCLinkLibraryEnum.User user) {
		StorageNumberAndNewestIndexRecord snr = super
				.getStorageNumberAndNewestIndex(user);

		// Because each blood glucose record consists of two stored entries,
		// here we should show the correct storage number of records from our
		// meter.
		int storageNumber = snr.getStorageNumber() / 2;
		int newestIndex = storageNumber - 1;
		snr = new StorageNumberAndNewestIndexRecord(snr.getRawRxCmdList(),
				snr.getUser(), storageNumber, newestIndex);

		return snr;

	}

	@Override
	/**
	 * Each reading occupies two stored entries: the main record at index * 2
	 * and its HCT record at index * 2 + 1.
	 */
	public AbstractRecord getStorageDataRecord(int index, PCLinkLibraryEnum.User user)
			throws MethodCanNotBeInvokedException {
		// Reading index 3 reads entry 6, and its HCT companion is entry 7.
		AbstractRecord rec = super
				.getStorageDataRecord(index * 2, user);
		if (rec instanceof BloodGlucoseRecord) {
			// Only a glucose entry fetches its companion; if the companion is not an HCT record,
			// the glucose record comes back without sub values.
			AbstractRecord rec2 = super.getStorageDataRecord(index * 2 + 1, user);
			if (rec2 instanceof HCTRecord) {
				((BloodGlucoseRecord) rec).mSubArgLow = ((HCTRecord) rec2)
						.getLow();
				((BloodGlucoseRecord) rec).mSubArgHigh = ((HCTRecord) rec2)
						.getHigh();
				((BloodGlucoseRecord) rec).mSubArgType = ((HCTRecord) rec2)
						.getType();
				((BloodGlucoseRecord) rec).mSubArgType2 = ((HCTRecord) rec2)
						.getType2();
				((BloodGlucoseRecord) rec).mSubArgValue = ((HCTRecord) rec2)
						.getValue();
				// Skip the HB conversion when the value is 0xFFFF.
				if (((HCTRecord) rec2).getValue() != 0xFFFF) {
					((BloodGlucoseRecord) rec).mSubArg2Value = ((HCTRecord) rec2)
									.calHbByHct(((HCTRecord) rec2).getValue());
					((BloodGlucoseRecord) rec).mSubArg2Type2 = PCLinkLibraryEnum.BloodGlucoseType.HB;
				}
			}
		} else if (rec instanceof HCTRecord) {
			((HCTRecord) rec).mSubArgValue = ((HCTRecord) rec)
					.calHbByHct(((HCTRecord) rec).getValue());
			((HCTRecord) rec).mSubArgType2 = PCLinkLibraryEnum.BloodGlucoseType.HB;
		}
		return rec;
	}
}
