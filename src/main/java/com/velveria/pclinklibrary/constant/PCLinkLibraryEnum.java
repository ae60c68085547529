package com.velveria.pclinklibrary.constant;

/**
 * Enumerations shared by the library: users, user modes, command types, value states, genders,
 * blood test types and the meter models known by project code.
 */
public class PCLinkLibraryEnum
{
  /**
   * The user a record or command belongs to; AllUser covers every user on the meter.
   */
  public enum User
  {
    /**
     * The ordinal is the user code sent in commands (CurrentUser 0, User1 1, User2 2). AllUser is
     * sent as 0xFF, so keep this order.
     */
    CurrentUser, User1, User2, AllUser
  }

  /**
   * The user mode a meter reports with its model.
   */
  public enum MeterUsers
  {
    SingleUserTypeZero, SingleUserTypeOne, TwoUsers, FourUsers
  }

  /**
   * What a 0x22 command asks for.
   */
  public enum CmdType
  {
    /**
     * The ordinal goes into data int 0 of 0x22, so reordering changes the command.
     */
    WakeUpMeter, ProjectCode
  }

  public enum ValueState
  {
    Low, Normal, High, Invalid
  }

  public enum GenderType
  {
    Female, Male
  }

  public enum BloodGlucoseType
  {
    /**
     * The ordinal is the test code in a 0x26 reply; reordering changes how records parse.
     */
    BG, HEMATOCRIT, KETONE, CHOL, UA, TG, HB, LACTATE
  }

  /**
   * Meter models, named "TD" and the project code. valueOf of an unknown code throws
   * IllegalArgumentException.
   */
  public enum MeterModel
  {
    TD1035, TD1261,
    TD2501, TD2551, TD2555, TD2560, TD2599,
    TD3128, TD3129, TD3132, TD3140, TD3223, TD3250, TD3252, TD3258, TD3261, TD3280,
    TD4127, TD4140, TD4143, TD4183, TD4216, TD4230, TD4240, TD4255, TD4256, TD4257, TD4272,
    TD4279, TD4282, TD4283,
    TD8002, TD8201, TD8255
  }
}
