package com.velveria.pclinklibrary.interfaces;

import com.velveria.pclinklibrary.meter.record.AbstractRecord;

/**
 * Receives a record that a meter imports in the background; null when none was imported.
 */
public interface getStorageDataRecordInterface {
	/**
	 * record may be null, so check it before use.
	 */
	void onFinish(AbstractRecord record);
}
