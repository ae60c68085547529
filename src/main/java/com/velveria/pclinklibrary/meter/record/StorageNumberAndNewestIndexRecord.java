package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.List;

/**
 * How many records a user has on the meter and the index of the newest one.
 */
public class StorageNumberAndNewestIndexRecord extends AbstractRecord {
    private User mUser;
    /**
     * Both values are 16 bits, 0-65535, read low int first.
     */
    private int mStorageNumber;
    private int mNewestIndex;

    public StorageNumberAndNewestIndexRecord(List<int[]> rawRxCmdList, User user, int storageNumber, int newestIndex) {
        super(rawRxCmdList);
        mUser = user;
        mStorageNumber = storageNumber;
        mNewestIndex = newestIndex;
    }

    public User getUser() {
        return mUser;
    }

    public int getStorageNumber() {
        return mStorageNumber;
    }

    public int getNewestIndex() {
        return mNewestIndex;
    }
}
