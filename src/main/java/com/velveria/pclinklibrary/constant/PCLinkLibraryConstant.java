/*
 * Shared compile-time constants for the library: meter name prefixes, a version string, a PIN
 * string, message keys and type codes, brand-specific delays, low and high bounds per measurement
 * kind, and numeric command codes. The class holds no state or logic.
 */
package com.velveria.pclinklibrary.constant;

public class PCLinkLibraryConstant
{
  /**
   * Every field here is a static final primitive or String, so its value is inlined into the
   * classes that read it; changing one means recompiling those classes, not only this one.
   */
  public static final boolean DEBUG = true;
  
  public static final String DIAMOND_SERIES_METER_NAME_PREFIX = "diamond";

  public static final String VELVERIA_SERIES_METER_NAME_PREFIX = "velveria";
  
  public static final String FORA_SERIES_METER_NAME_PREFIX = "fora";

  public static final String VERSION_CODE = "1.1.1";
  
  public static final String METER_PIN_CODE = "111111";
  // Message data keys
  public static final String DEVICE_NAME = "device_name";
  /**
   * DEVICE_NAME and TOAST are key strings, while the MESSAGE_ ints below are type codes; both
   * kinds are needed to build and read one message.
   */
  public static final String TOAST = "TOAST";
  // Message types
  public static final int MESSAGE_STATE_CHANGE = 1;
  /**
   * The message type codes run from 1 to 5 with no repeats; a new one needs an unused value so
   * code that switches on the type can still tell them apart.
   */
  public static final int MESSAGE_READ = 2;
  public static final int MESSAGE_WRITE = 3;
  public static final int MESSAGE_DEVICE_NAME = 4;
  public static final int MESSAGE_TOAST = 5;

  public static final String hTC_BRAND_NAME = "HTC";
  /**
   * Both delays are plain ints with no unit stated here; only their size relative to each other,
   * 3000 against 2000, is fixed by this class.
   */
  public static final int hTC_DEVICE_DELAY_TIME = 3000;
  public static final int hTC_DEVICE_UNPAIR_AND_PAIRED_DELAY_TIME = 2000;

  // Normal range
  public static final double BG_HIGH = 600;
  /**
   * Each kind has a LOW and a HIGH bound, and in every pair LOW is below HIGH; for example HB
   * spans 6.8 to 24, and HCT starts at 0.
   */
  public static final double BG_LOW = 20;
  public static final double CHOL_HIGH = 500;
  public static final double CHOL_LOW = 100;
  public static final double TG_HIGH = 600;
  public static final double TG_LOW = 70;
  public static final double UA_HIGH = 20;
  public static final double UA_LOW = 3;
  public static final double HCT_HIGH = 70;
  public static final double HCT_LOW = 0;
  public static final double HB_HIGH = 24;
  public static final double HB_LOW = 6.8;
  public static final double KT_HIGH = 8;
  public static final double KT_LOW = 0.1;
  public static final double LAC_HIGH = 23;
  public static final double LAC_LOW = 0.3;

//======================================================
//Command codes
//======================================================
  public static final int CMD_16 = 22;
  /**
   * Each value is the hexadecimal number in its name written in decimal, for example CMD_2B is
   * 0x2B, which is 43, and CMD_BA is 0xBA, which is 186; a new code should keep that match.
   */
  public static final int CMD_21 = 33;
  public static final int CMD_87 = 135;
  public static final int CMD_22 = 34;
  public static final int CMD_23 = 35;
  public static final int CMD_24 = 36;
  public static final int CMD_25 = 37;
  public static final int CMD_26 = 38;
  public static final int CMD_27 = 39;
  public static final int CMD_28 = 40;
  public static final int CMD_29 = 41;
  public static final int CMD_2A = 42;
  public static final int CMD_2B = 43;
  public static final int CMD_2E = 46;
  public static final int CMD_31 = 49;
  public static final int CMD_32 = 50;
  public static final int CMD_33 = 51;
  public static final int CMD_3A = 58;
  public static final int CMD_37 = 55;
  public static final int CMD_38 = 56;
  public static final int CMD_41 = 65;
  public static final int CMD_43 = 67;
  public static final int CMD_46 = 70;
  public static final int CMD_47 = 71;
  public static final int CMD_48 = 72;
  public static final int CMD_49 = 73;
  public static final int CMD_4B = 75;
  public static final int CMD_4C = 76;
  public static final int CMD_52 = 82;
  public static final int CMD_54 = 84;
  public static final int CMD_70 = 112;
  public static final int CMD_84 = 132;
  public static final int CMD_BA = 186;
  public static final int CMD_74 = 116;
  public static final int CMD_71 = 113;
  public static final int CMD_72 = 114;
  public static final int CMD_77 = 119;
  public static final int CMD_86 = 134;
  public static final int CMD_BD = 189;
}
