/*
 * Stateless static helpers that turn requests into 8-int command frames and meter replies into
 * records. Every create method ends in createCmd, which masks data to 8 bits and fills the
 * checksum. Every parseRx method first validates the reply, either with checkRxCmd, which throws,
 * or with isValidRxCmd, which returns false; it then decodes fields with word and parseDate. The
 * meter classes send 0x25 and 0x26 for the same index and user and hand both replies to one parse
 * method, which keeps them as the record's raw list.
 */
package com.velveria.pclinklibrary.meter.service;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.CmdType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.GenderType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.record.CHOLRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.HBRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.record.LACRecord;
import com.velveria.pclinklibrary.meter.record.MaskOrFirmwareVersionWithDateRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.SpO2DeviceStatusRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.SystemClockRecord;
import com.velveria.pclinklibrary.meter.record.TGRecord;
import com.velveria.pclinklibrary.meter.record.UARecord;
import com.velveria.pclinklibrary.meter.record.WeightScaleRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Builds the command frames sent to a meter and parses its replies.
 *
 * A frame is 8 ints: 0x51, the command, four data ints, a stop int (0xA3 sent, 0xA5 received)
 * and the checksum, the low 8 bits of the sum of the first seven. 0x77 replies carry 36 data ints.
 * Dates are two data ints, low first: day in bits 0-4, month in bits 5-8, year since 2000 in
 * bits 9-15; then the minute and the hour. In a stored record's 0x25 reply the hour int has
 * bit 7 set when the record is a blood pressure one.
 */
public class MeterCmdService
{
  public static final int START = 0x51;
  public static final int TX_STOP = 0xA3;
  public static final int RX_STOP = 0xA5;
  public static final int CMD_50 = 0x50;
  public static final int CMD_61 = 0x61;
  /**
   * Tested against the hour int of a 0x25 reply. Because parseDate masks the hour with 0x1F, an
   * hour int of 0x8E reads as a blood pressure record at hour 14.
   */
  public static final int BP_RECORD_FLAG = 0x80;

  /*
   * --- FRAMES ---
   */

  public static int[] createCmd(int cmd, int d0, int d1, int d2, int d3)
  {
    // Masking keeps the low 8 bits, so (byte) 0x80, widened to -128, goes out as 0x80, and an
    // oversized value loses its high part. Slot 7 starts at 0 and is filled next, since checksum
    // skips the last slot.
    int[] txCmd = { START, cmd, d0 & 0xFF, d1 & 0xFF, d2 & 0xFF, d3 & 0xFF, TX_STOP, 0 };
    // Example: createTx50Cmd(0) sums 0x51 + 0x50 + 0xA3 = 0x144, giving checksum 0x44.
    txCmd[7] = checksum(txCmd);
    return txCmd;
  }

  /**
   * Sums every element but the last, so it fits both 8-int and 40-int frames and can recheck a
   * finished reply against its last int; an empty array gives 0.
   */
  public static int checksum(int[] cmd)
  {
    int sum = 0;
    for (int i = 0; i < cmd.length - 1; i++)
    {
      sum += cmd[i];
    }
    return sum & 0xFF;
  }

  public static boolean isValidRxCmd(int[] rxCmd, int cmd, int len)
  {
    // Null and length are checked first so the index reads cannot go out of bounds; a reply of any
    // other length is rejected, not trimmed.
    return rxCmd != null && rxCmd.length == len && rxCmd[0] == START && rxCmd[1] == cmd
        && rxCmd[len - 2] == RX_STOP && rxCmd[len - 1] == checksum(rxCmd);
  }

  /**
   * Throws MeterCmdWrongException unless rxCmd is a well-formed reply to cmd.
   */
  public static void checkRxCmd(int[] rxCmd, int cmd, int len)
  {
    if (!isValidRxCmd(rxCmd, cmd, len))
    {
      // convertToHexString prints "null" for a null reply, so building this message never throws.
      throw new MeterCmdWrongException("wrong reply to cmd " + Integer.toHexString(cmd) + ": " + convertToHexString(rxCmd));
    }
  }

  private static void checkRxCmd(int[] rxCmd, int cmd)
  {
    checkRxCmd(rxCmd, cmd, 8);
  }

  private static int word(int[] rxCmd, int idx)
  {
    // Little-endian 16-bit value, low int first: 0x2C then 0x01 give 0x012C = 300. Each int is
    // expected in 0-255, or its bits would overlap the high byte.
    return rxCmd[idx] | (rxCmd[idx + 1] << 8);
  }

  private static int userCode(User user)
  {
    // CurrentUser, User1 and User2 go out as their ordinals 0-2 and AllUser as 0xFF, so the order
    // of the User enum is part of the protocol.
    return user == User.AllUser ? 0xFF : user.ordinal();
  }

  public static Date parseDate(int[] rxCmd, int idx)
  {
    int date = word(rxCmd, idx);
    Calendar calendar = Calendar.getInstance();
    // Clearing drops the current time that getInstance filled in, so only the meter's fields
    // remain and seconds and milliseconds are 0.
    calendar.clear();
    // Month bits hold 1-12 but Calendar months start at 0, hence the -1. Masking the hour with
    // 0x1F strips the blood pressure flag. The lenient default Calendar rolls an out-of-range
    // field over instead of throwing, and it works in the default time zone.
    calendar.set(2000 + (date >> 9), ((date >> 5) & 0x0F) - 1, date & 0x1F, rxCmd[idx + 3] & 0x1F, rxCmd[idx + 2]);
    return calendar.getTime();
  }

  public static int[] packDate(Date date)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // The year must be 2000-2127 to fit 7 bits, seconds are dropped and the hour carries no 0x80
    // flag; the minute precedes the hour, matching the order parseDate reads.
    int packed = ((calendar.get(Calendar.YEAR) - 2000) << 9) | ((calendar.get(Calendar.MONTH) + 1) << 5) | calendar.get(Calendar.DAY_OF_MONTH);
    return new int[] { packed & 0xFF, packed >> 8, calendar.get(Calendar.MINUTE), calendar.get(Calendar.HOUR_OF_DAY) };
  }

  public static byte[] intArrayToByteArray(int[] cmd)
  {
    byte[] bytes = new byte[cmd.length];
    for (int i = 0; i < cmd.length; i++)
    {
      // The cast keeps the low 8 bits, so 0xA3 becomes the Java byte -93 but keeps the same bit
      // pattern on the wire.
      bytes[i] = (byte) cmd[i];
    }
    return bytes;
  }

  public static String convertToHexString(int[] cmd)
  {
    if (cmd == null)
    {
      return "null";
    }
    StringBuilder builder = new StringBuilder();
    for (int value : cmd)
    {
      // Masking prints negative values as two hex digits; each value is followed by a space that
      // trim removes at the end, so {0x51, 0x05} becomes "51 05".
      builder.append(String.format("%02X ", value & 0xFF));
    }
    return builder.toString().trim();
  }

  public static String convertToHexString(byte[] cmd)
  {
    int[] values = new int[cmd.length];
    for (int i = 0; i < cmd.length; i++)
    {
      values[i] = cmd[i] & 0xFF;
    }
    return convertToHexString(values);
  }

  /*
   * --- DEVICE ---
   */

  public static int[] createTx22Cmd(CmdType cmdType)
  {
    // Data int 0 is the CmdType ordinal, WakeUpMeter 0 and ProjectCode 1, so reordering CmdType
    // changes the request.
    return createCmd(PCLinkLibraryConstant.CMD_22, cmdType.ordinal(), 0, 0, 0);
  }

  public static int[] create0x22Cmd(byte arg0, byte arg1)
  {
    return createCmd(PCLinkLibraryConstant.CMD_22, arg0, arg1, 0, 0);
  }

  public static DeviceModelRecord parseRx22Cmd(int[] rxCmd)
  {
    return parseModel(rxCmd, PCLinkLibraryConstant.CMD_22);
  }

  public static int parseRx22CmdValue(int[] rxCmd)
  {
    checkRxCmd(rxCmd, PCLinkLibraryConstant.CMD_22);
    return word(rxCmd, 2);
  }

  public static int[] createTx24Cmd()
  {
    return createCmd(PCLinkLibraryConstant.CMD_24, 0, 0, 0, 0);
  }

  /**
   * The project code is data ints 1 then 0 as hex ("3128"), or "00" when both are 0; data int 2
   * is the user mode (0, 1, 2 or 4 users).
   */
  public static DeviceModelRecord parseRx24Cmd(int[] rxCmd)
  {
    return parseModel(rxCmd, PCLinkLibraryConstant.CMD_24);
  }

  private static DeviceModelRecord parseModel(int[] rxCmd, int cmd)
  {
    checkRxCmd(rxCmd, cmd);
    // %02X gives upper-case digits, data int 1 first: data int 0 = 0x0A and data int 1 = 0x41 give
    // "410A".
    String projectCode = (rxCmd[2] == 0 && rxCmd[3] == 0) ? "00" : String.format("%02X%02X", rxCmd[3], rxCmd[2]);
    // Only 4, 2 and 1 are recognised; 0, 3 and any other value fall through to SingleUserTypeZero.
    MeterUsers users = rxCmd[4] == 4 ? MeterUsers.FourUsers : rxCmd[4] == 2 ? MeterUsers.TwoUsers
        : rxCmd[4] == 1 ? MeterUsers.SingleUserTypeOne : MeterUsers.SingleUserTypeZero;
    return new DeviceModelRecord(new ArrayList<String>(), projectCode, convertToHexString(rxCmd), users);
  }

  public static int[] createTx29Cmd()
  {
    return createCmd(PCLinkLibraryConstant.CMD_29, 0, 0, 0, 0);
  }

  public static int[] createSpO2MeterTx29Cmd()
  {
    return createCmd(PCLinkLibraryConstant.CMD_29, 1, 0, 0, 0);
  }

  public static MaskOrFirmwareVersionWithDateRecord parseRx29Cmd(int[] rxCmd)
  {
    checkRxCmd(rxCmd, PCLinkLibraryConstant.CMD_29);
    // The mask version is data int 0; the other data ints are kept only in the raw list.
    return new MaskOrFirmwareVersionWithDateRecord(Arrays.asList(rxCmd), rxCmd[2]);
  }

  public static int[] createTx27Cmd()
  {
    return createCmd(PCLinkLibraryConstant.CMD_27, 0, 0, 0, 0);
  }

  public static int[] createTx28Cmd()
  {
    return createCmd(PCLinkLibraryConstant.CMD_28, 0, 0, 0, 0);
  }

  /**
   * The serial number is the data ints of 0x27 then of 0x28, as hex.
   */
  public static SerialNumberRecord parseRx27CmdAndRx28Cmd(int[] rxCmd27, int[] rxCmd28)
  {
    checkRxCmd(rxCmd27, PCLinkLibraryConstant.CMD_27);
    checkRxCmd(rxCmd28, PCLinkLibraryConstant.CMD_28);
    // Unlike the project code, each reply's data ints are written in ascending order, giving 16
    // hex digits: the four from 0x27 followed by the four from 0x28.
    String serialNumber = String.format("%02X%02X%02X%02X%02X%02X%02X%02X", rxCmd27[2], rxCmd27[3], rxCmd27[4], rxCmd27[5],
        rxCmd28[2], rxCmd28[3], rxCmd28[4], rxCmd28[5]);
    return new SerialNumberRecord(Arrays.asList(rxCmd27, rxCmd28), serialNumber);
  }

  public static int[] createTx23Cmd()
  {
    return createCmd(PCLinkLibraryConstant.CMD_23, 0, 0, 0, 0);
  }

  public static SystemClockRecord parseRx23Cmd(int[] rxCmd)
  {
    checkRxCmd(rxCmd, PCLinkLibraryConstant.CMD_23);
    return new SystemClockRecord(Arrays.asList(rxCmd), parseDate(rxCmd, 2));
  }

  public static int[] createTx33Cmd(Date date)
  {
    int[] packed = packDate(date);
    return createCmd(PCLinkLibraryConstant.CMD_33, packed[0], packed[1], packed[2], packed[3]);
  }

  public static boolean parseRx33Cmd(int[] rxCmd)
  {
    // Set commands such as this one report success as a boolean: a malformed or null reply gives
    // false, not an exception.
    return isValidRxCmd(rxCmd, PCLinkLibraryConstant.CMD_33, 8);
  }

  /*
   * --- SETTINGS ---
   */

  public static int[] createTx21Cmds()
  {
    return createCmd(PCLinkLibraryConstant.CMD_21, 0, 0, 0, 0);
  }

  public static int[] createTx21Cmd()
  {
    return createTx21Cmds();
  }

  public static boolean parseRx21Cmds(int[] rxCmd)
  {
    // A boolean check of a 0x21 reply, whereas parseRx21Cmd throws on the same input.
    return isValidRxCmd(rxCmd, PCLinkLibraryConstant.CMD_21, 8);
  }

  public static SpO2DeviceStatusRecord parseRx21Cmd(int[] rxCmd)
  {
    checkRxCmd(rxCmd, PCLinkLibraryConstant.CMD_21);
    return new SpO2DeviceStatusRecord(Arrays.asList(rxCmd));
  }

  /**
   * Writes back the settings data of a 0x21 reply.
   */
  public static int[] createTx31Cmd(int[] rxCmd21)
  {
    // Copies data ints 0-3 of a 0x21 reply unchanged, so a caller can edit the settings in that
    // reply before writing them back. rxCmd21 must hold at least six ints and is not validated
    // here.
    return createCmd(PCLinkLibraryConstant.CMD_31, rxCmd21[2], rxCmd21[3], rxCmd21[4], rxCmd21[5]);
  }

  /**
   * A 0x31 write with the always-on flag (data int 1) cleared.
   */
  public static int[] createBPAlwaysOnCmd()
  {
    return createCmd(PCLinkLibraryConstant.CMD_31, 0, 0, 0, 0);
  }

  public static boolean parseRx31Cmds(int[] rxCmd)
  {
    return isValidRxCmd(rxCmd, PCLinkLibraryConstant.CMD_31, 8);
  }

  public static int[] create0x32Cmd(byte arg0, byte arg1, byte arg2, byte arg3)
  {
    return createCmd(PCLinkLibraryConstant.CMD_32, arg0, arg1, arg2, arg3);
  }

  public static int parseRx32CmdValue(int[] rxCmd)
  {
    checkRxCmd(rxCmd, PCLinkLibraryConstant.CMD_32);
    return word(rxCmd, 2);
  }

  public static int[] createTx3ACmd(int enable)
  {
    return createCmd(PCLinkLibraryConstant.CMD_3A, enable, 0, 0, 0);
  }

  public static boolean parseRx3aCmd(int[] rxCmd)
  {
    return isValidRxCmd(rxCmd, PCLinkLibraryConstant.CMD_3A, 8);
  }

  public static int[] createTx41Cmd(int sec, boolean factoryReset)
  {
    // sec is split low then high, so 300 gives 0x2C and 0x01; values above 65535 lose their upper
    // bits in createCmd.
    return createCmd(PCLinkLibraryConstant.CMD_41, sec, sec >> 8, factoryReset ? 1 : 0, 0);
  }

  public static boolean parseRx41Cmds(int[] rxCmd)
  {
    return isValidRxCmd(rxCmd, PCLinkLibraryConstant.CMD_41, 8);
  }

  public static int[] createTx43Cmd(int num, int command, int client, int index)
  {
    return createCmd(PCLinkLibraryConstant.CMD_43, num, command, client, index);
  }

  public static int[] createTx46Cmd()
  {
    return createCmd(PCLinkLibraryConstant.CMD_46, 0, 0, 0, 0);
  }

  public static boolean parseRx46Cmds(int[] rxCmd)
  {
    return isValidRxCmd(rxCmd, PCLinkLibraryConstant.CMD_46, 8);
  }

  public static int[] createTx47Cmd(int onOff, int twoOnOff)
  {
    return createCmd(PCLinkLibraryConstant.CMD_47, onOff, twoOnOff, 0, 0);
  }

  public static boolean parseRx47Cmds(int[] rxCmd)
  {
    return isValidRxCmd(rxCmd, PCLinkLibraryConstant.CMD_47, 8);
  }

  /**
   * Turns the meter (0) or its radio (1) off; the meter does not reply.
   */
  public static int[] createTx50Cmd(int cmdType)
  {
    return createCmd(CMD_50, cmdType, 0, 0, 0);
  }

  public static int[] createTx50Cmd()
  {
    return createTx50Cmd(0);
  }

  public static int[] createTx52Cmd(User user)
  {
    // The user code goes in data int 3, the same slot that createTx2BCmd, createTx25Cmd and
    // createTx26Cmd use.
    return createCmd(PCLinkLibraryConstant.CMD_52, 0, 0, 0, userCode(user));
  }

  public static boolean parseRx52Cmd(int[] rxCmd)
  {
    return isValidRxCmd(rxCmd, PCLinkLibraryConstant.CMD_52, 8);
  }

  public static int[] createTx74Cmd(int unit)
  {
    return createCmd(PCLinkLibraryConstant.CMD_74, unit, 0, 0, 0);
  }

  public static boolean parseRx74Cmds(int[] rxCmd)
  {
    return isValidRxCmd(rxCmd, PCLinkLibraryConstant.CMD_74, 8);
  }

  public static int[] createTxBACmd(byte arg0, byte arg1)
  {
    return createCmd(PCLinkLibraryConstant.CMD_BA, arg0, arg1, 0, 0);
  }

  public static int[] createTxBDCmd(byte arg0, byte arg1)
  {
    return createCmd(PCLinkLibraryConstant.CMD_BD, arg0, arg1, 0, 0);
  }

  public static boolean parseRxBDCmdValue(int[] rxCmd)
  {
    checkRxCmd(rxCmd, PCLinkLibraryConstant.CMD_BD);
    return rxCmd[2] != 0;
  }

  /*
   * --- STORED RECORDS ---
   */

  public static int[] createTx2BCmd(User user)
  {
    return createCmd(PCLinkLibraryConstant.CMD_2B, 0, 0, 0, userCode(user));
  }

  /**
   * Data ints 0-1 are the number of stored records, 2-3 the index of the newest one.
   */
  public static StorageNumberAndNewestIndexRecord parseRx2BCmd(User user, int[] rxCmd)
  {
    checkRxCmd(rxCmd, PCLinkLibraryConstant.CMD_2B);
    // Example: data ints 0x2C, 0x01, 0x05, 0x00 give 300 stored records, with the newest at index
    // 5.
    return new StorageNumberAndNewestIndexRecord(Arrays.asList(rxCmd), user, word(rxCmd, 2), word(rxCmd, 4));
  }

  public static int[] createTx25Cmd(int index, User user)
  {
    // The index is split low then high into data ints 0-1, and the user code goes in data int 3;
    // index 300 for User1 sends 0x2C, 0x01, 0x00, 0x01.
    return createCmd(PCLinkLibraryConstant.CMD_25, index, index >> 8, 0, userCode(user));
  }

  public static int[] createTx26Cmd(int index, User user)
  {
    // Uses the same layout as 0x25; a record is read by sending both with the same index and user.
    return createCmd(PCLinkLibraryConstant.CMD_26, index, index >> 8, 0, userCode(user));
  }

  public static boolean isBloodPressureRecord(int[] rxCmd25)
  {
    checkRxCmd(rxCmd25, PCLinkLibraryConstant.CMD_25);
    // Data int 3 of the 0x25 reply is the hour int. The reply is validated first, so a bad reply
    // throws before the flag is read.
    return (rxCmd25[5] & BP_RECORD_FLAG) != 0;
  }

  /**
   * 0x26 of a blood pressure record: systolic in data ints 0-1, diastolic in 2, pulse in 3.
   */
  public static BloodPressureRecord parseRx25CmdAndRx26CmdToBpRec(User user, int[] rxCmd25, int[] rxCmd26)
  {
    checkRxCmd(rxCmd25, PCLinkLibraryConstant.CMD_25);
    checkRxCmd(rxCmd26, PCLinkLibraryConstant.CMD_26);
    // The date comes from the 0x25 reply and the values from 0x26; the user is copied from the
    // argument, not read from either reply.
    return new BloodPressureRecord(Arrays.asList(rxCmd25, rxCmd26), parseDate(rxCmd25, 2), user, word(rxCmd26, 2), rxCmd26[4], rxCmd26[5]);
  }

  /**
   * 0x26 of a blood test record: the value in data ints 0-1, the ambient temperature in 2 and
   * the test in 3 (the BloodGlucoseType ordinal; HB, ketone and lactate values are in tenths).
   */
  public static AbstractRecord parseRx25CmdAndRx26CmdToBgRec(User user, int[] rxCmd25, int[] rxCmd26)
  {
    checkRxCmd(rxCmd25, PCLinkLibraryConstant.CMD_25);
    checkRxCmd(rxCmd26, PCLinkLibraryConstant.CMD_26);
    List<int[]> raw = Arrays.asList(rxCmd25, rxCmd26);
    Date date = parseDate(rxCmd25, 2);
    int value = word(rxCmd26, 2);
    int ambient = rxCmd26[4];
    BloodGlucoseType[] types = BloodGlucoseType.values();
    // BloodGlucoseType has 8 values, so test codes 0-7 map by ordinal, and 8 or more throw instead
    // of indexing past the array.
    if (rxCmd26[5] >= types.length)
    {
      throw new MeterCmdWrongException("unknown test type: " + convertToHexString(rxCmd26));
    }
    // The ordinal lookup ties the wire code to the enum order: 0 is BG and 3 is CHOL.
    BloodGlucoseType type = types[rxCmd26[5]];
    switch (type)
    {
      case HEMATOCRIT:
        return new HCTRecord(raw, date, user, false, value, 0, type, ambient);
      case KETONE:
        // Ketone is in tenths: a raw value of 15 becomes 1.5.
        return new KTRecord(raw, date, user, false, value / 10.0, 0, type, ambient);
      case CHOL:
        return new CHOLRecord(raw, date, user, false, value, 0, type, ambient);
      case UA:
        return new UARecord(raw, date, user, false, value, 0, type, ambient);
      case TG:
        return new TGRecord(raw, date, user, false, value, 0, type, ambient);
      case HB:
        return new HBRecord(raw, date, user, false, value / 10.0, 0, type, ambient);
      case LACTATE:
        return new LACRecord(raw, date, user, false, value / 10.0, 0, type, ambient);
      default:
        // Only BG reaches the default branch, since every other type has its own case; the type is
        // passed twice.
        return new BloodGlucoseRecord(raw, date, user, false, value, 0, type, type, ambient);
    }
  }

  /**
   * 0x26 of a weight record: the weight in tenths of a kilogram in data ints 0-1.
   */
  public static WeightScaleRecord parseRx25CmdAndRx26CmdToWeightScaleRec(int[] rxCmd25, int[] rxCmd26)
  {
    checkRxCmd(rxCmd25, PCLinkLibraryConstant.CMD_25);
    checkRxCmd(rxCmd26, PCLinkLibraryConstant.CMD_26);
    // The weight word is in tenths, so 655 becomes 65.5. Gender is fixed to Female and the
    // remaining numeric arguments are 0, because nothing else is read from this reply pair.
    return new WeightScaleRecord(Arrays.asList(rxCmd25, rxCmd26), parseDate(rxCmd25, 2), 0, GenderType.Female, 0,
        word(rxCmd26, 2) / 10.0, 0, 0, 0, 0, 0, 0, 0, 0);
  }

  /**
   * 0x26 of an SpO2 record: SpO2 in data int 0, pulse in 2.
   */
  public static SpO2Record parseRx25CmdAndRx26CmdToSpO2Rec(User user, int[] rxCmd25, int[] rxCmd26)
  {
    checkRxCmd(rxCmd25, PCLinkLibraryConstant.CMD_25);
    checkRxCmd(rxCmd26, PCLinkLibraryConstant.CMD_26);
    return new SpO2Record(Arrays.asList(rxCmd25, rxCmd26), parseDate(rxCmd25, 2), rxCmd26[2], rxCmd26[4]);
  }

  public static int[] createTx77Cmd(int index)
  {
    return createCmd(PCLinkLibraryConstant.CMD_77, index, index >> 8, 0, 0);
  }

  /**
   * A 40-int reply: the date in data ints 0-3, gender (0 female) 4, height in cm 5, age 6, then
   * pairs, low first: weight, BMI, body fat, muscle, bone and body water in tenths, BMR in kcal.
   */
  public static WeightScaleRecord parseRx77CmdToWeightScaleRec(int[] rxCmd)
  {
    // The 0x77 reply is 40 ints long, so the stop int sits at index 38 and the checksum covers
    // indexes 0-38.
    checkRxCmd(rxCmd, PCLinkLibraryConstant.CMD_77, 40);
    // The frame index is the data int plus 2: date at 2-5, gender at 6, height at 7 and age at 8.
    // Little-endian words follow at 9 (weight), 11 (BMI), 13 to 19 (the four tenths values) and 21
    // (BMR), and BMR alone is not divided by 10. For example, bytes 0x8F, 0x02 at 9-10 give 655,
    // so 65.5.
    return new WeightScaleRecord(Arrays.asList(rxCmd), 0, parseDate(rxCmd, 2), 0,
        rxCmd[6] == 0 ? GenderType.Female : GenderType.Male, rxCmd[7], word(rxCmd, 9) / 10.0, rxCmd[8],
        word(rxCmd, 11) / 10.0, word(rxCmd, 21), word(rxCmd, 13) / 10.0, word(rxCmd, 15) / 10.0,
        word(rxCmd, 17) / 10.0, word(rxCmd, 19) / 10.0, 0, 0);
  }

  /*
   * --- LIVE SPO2 ---
   */

  public static int[] createTx49Cmd()
  {
    return createCmd(PCLinkLibraryConstant.CMD_49, 0, 0, 0, 0);
  }

  /**
   * SpO2 in data int 0, pulse in 2; 0 SpO2 means no reading.
   */
  public static SpO2Record parseRx49Cmd(int[] rxCmd)
  {
    checkRxCmd(rxCmd, PCLinkLibraryConstant.CMD_49);
    // The 0x49 reply has no date, so the reading is stamped with the device's current time.
    return new SpO2Record(Arrays.asList(rxCmd), new Date(), rxCmd[2], rxCmd[4]);
  }

  public static int[] createTx61Cmd()
  {
    return createCmd(CMD_61, 0, 0, 0, 0);
  }

  public static SpO2Record parseRx61Cmd(int[] rxCmd)
  {
    checkRxCmd(rxCmd, CMD_61);
    // Like parseRx49Cmd, but also passes data int 3 (frame index 5) to SpO2Record.
    return new SpO2Record(Arrays.asList(rxCmd), new Date(), rxCmd[2], rxCmd[4], rxCmd[5]);
  }
}
