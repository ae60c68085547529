/*
 * Static factories that only construct the Bluetooth, PL2303 and TD4143 connection objects,
 * passing the given Context and Handler straight to their constructors. Nothing is cached, so each
 * call returns a new connection.
 */
package com.velveria.pclinklibrary.connection.util;

import android.content.Context;
import android.os.Handler;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.PL2303Connection;
import com.velveria.pclinklibrary.connection.TD4143Connection;

/**
 * Factory methods for creating the Bluetooth, PL2303 and TD4143 meter connections.
 */
public class ConnectionManager
{
  public static AndroidBluetoothConnection createAndroidBluetoothConnection()
  {
    return new AndroidBluetoothConnection();
  }

  public static AndroidBluetoothConnection createAndroidBluetoothConnection(Handler mHandler)
  {
    return new AndroidBluetoothConnection(mHandler);
  }

  public static PL2303Connection createPL2303Connection(Context context)
  {
    return new PL2303Connection(context);
  }

  public static PL2303Connection createPL2303Connection(Context context, Handler mHandler)
  {
    return new PL2303Connection(context, mHandler);
  }

  /**
   * Unlike the other two kinds, TD4143 has a single factory, so a Context and a Handler must
   * always be supplied.
   */
  public static TD4143Connection createTD4143Connection(Context context, Handler mHandler)
  {
    return new TD4143Connection(context, mHandler);
  }
}
