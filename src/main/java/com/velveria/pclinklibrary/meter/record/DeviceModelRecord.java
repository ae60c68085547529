package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;

import java.util.List;

/**
 * The model a meter reports: its project code (four hex digits, "00" when the 0x24 reply
 * carries none) and its user mode.
 */
public class DeviceModelRecord {
    private List<String> mModelNames;
    /**
     * Data int 1 then data int 0 in hex: ints 0x28, 0x31 give "3128".
     */
    private String mProjectCode;
    /**
     * The whole reply as space-separated upper-case hex.
     */
    private String mRawRxCmd;
    /**
     * Data int 2 of the reply; any value but 1, 2 or 4 gives SingleUserTypeZero.
     */
    private MeterUsers mUser;

    public DeviceModelRecord(List<String> modelNames, String projectCode, String rawRxCmd, MeterUsers user) {
        mModelNames = modelNames;
        mProjectCode = projectCode;
        mRawRxCmd = rawRxCmd;
        mUser = user;
    }

    public String getProjectCode() {
        return mProjectCode;
    }

    public MeterUsers getUser() {
        return mUser;
    }
}
