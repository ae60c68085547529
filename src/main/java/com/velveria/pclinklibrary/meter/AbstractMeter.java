/*
 * Shared meter protocol in which most operations build a command with MeterCmdService, send it
 * over the connection with sendAndReceive and hand the reply back to MeterCmdService to parse.
 * Every call goes through the one connection object, so timing values applied to it by the
 * six-argument constructor govern each later exchange. The configured user mode decides which User
 * values the record-reading path accepts before any command is sent. Subclasses supply the reading
 * of a single stored record, which getAllStorageDataRecord calls once per index.
 */
package com.velveria.pclinklibrary.meter;

import android.util.Log;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.CmdType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.exceptions.MethodCanNotBeInvokedException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.SystemClockRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbstractMeter
{
  /**
   * Set once by either constructor and used by every command method; it cannot be swapped for
   * another connection after construction.
   */
  protected final AbstractConnection mConnection;

  /**
   * Read only by checkUserType, so it decides which User values the user-checked methods accept.
   */
  private MeterUsers mMeterUsers;

  public AbstractMeter(AbstractConnection _connection, MeterUsers _meterUsers)
  {
    this.mConnection = _connection;
    mMeterUsers = _meterUsers;
  }

  /**
   * Create a meter and apply the given timing settings to the connection.
   * @param _connection the connection to the meter.
   * @param _meterUsers set meter supported multiple users function.
   * @param txOneByteDelay
   * @param txCommandDelay
   * @param rxTimeout
   * @param retryTimes
   */
  public AbstractMeter(AbstractConnection _connection, MeterUsers _meterUsers, int txOneByteDelay, int txCommandDelay, int rxTimeout, int retryTimes)
  {
    this.mConnection = _connection;
    mMeterUsers = _meterUsers;

    // These setters change the connection object itself, so the values also apply to anything else
    // that uses the same connection.
    this.mConnection.setTxOneByteDelayInMillis(txOneByteDelay);

    this.mConnection.setTxCommandDelayInMillis(txCommandDelay);

    this.mConnection.setRxTimeoutInMillis(rxTimeout);

    this.mConnection.setRetryTimes(retryTimes);
    Log.d("TD4143Connection", "Retry times777:" + retryTimes);
  }

  public abstract AbstractRecord getStorageDataRecord(int StorageDataIndex, User user) throws MethodCanNotBeInvokedException;

  /**
   * Falls back to User.CurrentUser, which checkUserType accepts in the single-user, two-user and
   * four-user modes alike.
   */
  public AbstractRecord getStorageDataRecord(int StorageDataIndex) throws MethodCanNotBeInvokedException
  {
    return getStorageDataRecord(StorageDataIndex, User.CurrentUser);
  }

  public boolean clearMeasureRecords(User user)
  {
    int[] txCommand52 = MeterCmdService.createTx52Cmd(user);

    int[] rxCommand52 = this.mConnection.sendAndReceive(txCommand52);

    return MeterCmdService.parseRx52Cmd(rxCommand52);
  }

  public SystemClockRecord getSystemClock()
  {
    int[] txCommand23 = MeterCmdService.createTx23Cmd();

    int[] rxCommand23 = this.mConnection.sendAndReceive(txCommand23);

    return MeterCmdService.parseRx23Cmd(rxCommand23);
  }

  public boolean setSystemClock(Date date)
  {
    int[] txCommand33 = MeterCmdService.createTx33Cmd(date);

    int[] rxCommand33 = this.mConnection.sendAndReceive(txCommand33);

    return MeterCmdService.parseRx33Cmd(rxCommand33);
  }

  public boolean setBPUnit(boolean isBpUnit)
  {
    int[] txCommand21 = MeterCmdService.createTx21Cmds();
    int[] rxCommand21 = this.mConnection.sendAndReceive(txCommand21);

    // The update reads the current settings first and writes back the whole reply with only one
    // bit changed. If that reply does not parse, no write is sent and the method returns false.
    if (MeterCmdService.parseRx21Cmds(rxCommand21))
    {
      if (isBpUnit)
      {
        // Sets bit 0x20 of byte 2 and leaves the other bits as they were; for example 0x05 becomes
        // 0x25.
        rxCommand21[2] |= 0x20;
      }
      else
      {
        // 0xDF is 0x20 inverted within a byte, so only that bit is cleared; for example 0x25
        // becomes 0x05.
        rxCommand21[2] &= 0xDF;
      }

      int[] txCommand31 = MeterCmdService.createTx31Cmd(rxCommand21);

      int[] rxCommand31 = this.mConnection.sendAndReceive(txCommand31);

      return MeterCmdService.parseRx31Cmds(rxCommand31);
    }
    else
    {
      return false;
    }
  }

  public int getBPUnit()
  {
    int[] txCommand21 = MeterCmdService.createTx21Cmds();
    int[] rxCommand21 = this.mConnection.sendAndReceive(txCommand21);
    Log.i("abstracMeter", "Send txCmd: " + MeterCmdService.createTx21Cmds());

    int status = 0;
    if (MeterCmdService.parseRx21Cmds(rxCommand21))
    {
      // Returns the whole byte 2, not only bit 0x20, and 0 when the reply does not parse. The
      // logging below reads entries 0 to 7, so a reply that parses must have at least eight
      // entries.
      status = rxCommand21[2];
      Log.i("abstracMeter ", "+++ rx21Cmd[0] " + rxCommand21[0]);
      Log.i("abstracMeter ", "+++ rx21Cmd[1] " + rxCommand21[1]);
      Log.i("abstracMeter ", "+++ rx21Cmd[2] " + rxCommand21[2]);
      Log.i("abstracMeter ", "+++ rx21Cmd[3] " + rxCommand21[3]);
      Log.i("abstracMeter ", "+++ rx21Cmd[4] " + rxCommand21[4]);
      Log.i("abstracMeter ", "+++ rx21Cmd[5] " + rxCommand21[5]);
      Log.i("abstracMeter ", "+++ rx21Cmd[6] " + rxCommand21[6]);
      Log.i("abstracMeter ", "+++ rx21Cmd[7] " + rxCommand21[7]);
    }
    Log.i("abstracMeter ", "status " + status);
    return status;
  }

  public boolean disableBPAlwaysOn()
  {
    int[] txCommand31 = MeterCmdService.createBPAlwaysOnCmd();
    int[] rxCommand31 = this.mConnection.sendAndReceive(txCommand31);
    return MeterCmdService.parseRx31Cmds(rxCommand31);

  }

  /**
   * Uses send rather than sendAndReceive, so no reply is read and nothing reports whether the
   * meter acted on the command.
   */
  public void turnOffMeterOrBluetooth(int cmdType)
  {
    int[] txCommand50 = MeterCmdService.createTx50Cmd(cmdType);

    this.mConnection.send(txCommand50);
  }

  public int getBatteryStatus()
  {
    int batteryStatus = 0;

    int txCommand46[] = MeterCmdService.createTx46Cmd();

    int rxCommand46[] = this.mConnection.sendAndReceive(txCommand46);

    // The status stays 0 when the reply does not parse, so callers cannot tell that case from a
    // meter that reports 0.
    if (MeterCmdService.parseRx46Cmds(rxCommand46))
    {
      batteryStatus = rxCommand46[2];
    }

    return batteryStatus;
  }

  public DeviceModelRecord getDeviceModel()
  {
    DeviceModelRecord deviceModel = null;

    // Any exception while sending or parsing is swallowed and the method returns null, so callers
    // must check for null.
    try
    {
      int txCommand24[] = MeterCmdService.createTx24Cmd();

      int rxCommand24[] = this.mConnection.sendAndReceive(txCommand24);

      deviceModel = MeterCmdService.parseRx24Cmd(rxCommand24);
    }
    catch (Exception e)
    {
    }

    return deviceModel;
  }

  public MaskOrFirmwareVersionWithDateRecord getMaskOrFirmwareVersion()
  {
      int txCommand29[] = MeterCmdService.createTx29Cmd();

      int rxCommand29[] = this.mConnection.sendAndReceive(txCommand29);

      return MeterCmdService.parseRx29Cmd(rxCommand29);
  }

  public void wakeUpMeter()
  {
    int txCommand22[] = MeterCmdService.createTx22Cmd(CmdType.WakeUpMeter);

    // The reply is discarded; the exchange is made only for its effect on the meter.
    this.mConnection.sendAndReceive(txCommand22);
  }

  protected void checkUserType(User user) throws MethodCanNotBeInvokedException
  {

    boolean enableCallMethod = false;

    // With SingleUserTypeZero or SingleUserTypeOne only CurrentUser and User1 pass, TwoUsers adds
    // User2, and FourUsers accepts every user except AllUser. For example, TwoUsers with AllUser
    // throws. A mode with no case here leaves the flag false and also throws.
    switch (mMeterUsers)
    {
      case SingleUserTypeZero:
      case SingleUserTypeOne:
        if (user.equals(User.CurrentUser) || user.equals(User.User1))
        {
          enableCallMethod = true;
        }
        break;

      case TwoUsers:
        if (user.equals(User.CurrentUser) || user.equals(User.User1) || user.equals(User.User2))
        {
          enableCallMethod = true;
        }
        break;

      case FourUsers:
        if (!user.equals(User.AllUser))
        {
          enableCallMethod = true;
        }
        break;
    }

    if (!enableCallMethod)
    {
      throw new MethodCanNotBeInvokedException("Meter is not support the function");
    }
  }

  public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex(User user)
  {
    int[] txCommand2B = MeterCmdService.createTx2BCmd(user);

    int[] rxCommand2B = this.mConnection.sendAndReceive(txCommand2B);

    return MeterCmdService.parseRx2BCmd(user, rxCommand2B);
  }

  public boolean canGetStorageDataRecordOldFirmware(int index, User user)
  {
    return false;
  }

  public List<AbstractRecord> getAllStorageDataRecord(User user) throws MethodCanNotBeInvokedException
  {
    // The user is checked before any traffic, so an unsupported user throws without a command
    // being sent.
    checkUserType(user);

    StorageNumberAndNewestIndexRecord storageNumberAndNewestIndexRecord = getStorageNumberAndNewestIndex(user);

    int storageNumber = storageNumberAndNewestIndexRecord.getStorageNumber();

    List<AbstractRecord> abstractRecordList = new ArrayList<AbstractRecord>();

    // Reads indexes 0 through storageNumber minus 1 with one exchange each, so a count of 0 gives
    // an empty list. A failure on any index throws, and records already read are lost.
    for (int index = 0; index < storageNumber; index++)
    {
      AbstractRecord abstractRecord = getStorageDataRecord(index, user);

      abstractRecordList.add(abstractRecord);
    }

    return abstractRecordList;
  }

  public SerialNumberRecord getSerialNumberRecord()
  {
    int[] txCommand27 = MeterCmdService.createTx27Cmd();

    int[] txCommand28 = MeterCmdService.createTx28Cmd();

    // Both commands are built first and then sent in order, 27 before 28. The two replies are
    // parsed together into one record.
    int[] rxCommand27 = this.mConnection.sendAndReceive(txCommand27);

    int[] rxCommand28 = this.mConnection.sendAndReceive(txCommand28);

    return MeterCmdService.parseRx27CmdAndRx28Cmd(rxCommand27, rxCommand28);
  }
  
  public int[] sendCustomCmd(int[] cmd)
  {
    int[] receCmd = null;
    try
    {
      // A null result tells the caller that an exception was caught. The command is sent exactly
      // as given, with no user check or reply parsing.
      receCmd = this.mConnection.sendAndReceive(cmd);      
    }
    catch (Exception e)
    {
    }
    return receCmd;
  }
}
