package com.velveria.pclinklibrary.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import com.velveria.pclinklibrary.usb_cdc.CDCUSBDeviceManager;
import com.velveria.pclinklibrary.usb_cdc.DataReceiveThread;
import com.velveria.pclinklibrary.usb_cdc.SerialSettings;
import com.velveria.pclinklibrary.usb_cdc.SocketLogger;
import com.velveria.pclinklibrary.usb_cdc.USBTerminalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bridges an Android USB host connection to a meter: finds the device, gets permission, prepares
 * it and collects incoming serial bytes. start() and stop() must be called as a pair because
 * stop() unregisters the receiver that start() registered.
 */
public class UsbUtils
{
    /**
     * The action of the permission broadcast. It must match the PendingIntent and the permission
     * filter, or the grant result is never delivered here.
     */
    final static String USB_REQUEST_PERMISSION_ACTION = "com.holtek.usb_cdc.USB_PERMISSION";

    private Context mContext;

    private ITD4143Conn mUsbHandler;

    private UsbManager usbManager = null;
    private CDCUSBDeviceManager usbDeviceManager = null;
    private DataReceiveThread dataReceiveThread = null;
    private PendingIntent permissionIntent = null;

    private IntentFilter filter;
    private IntentFilter filter1;
    private IntentFilter filter2;

    private SerialSettings serialSettings = new SerialSettings();


    public UsbUtils(Context context, ITD4143Conn usbHandler)
    {
        mContext = context;
        mUsbHandler = usbHandler;

        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Passes the field handler in, so incoming data messages are delivered to the handler
        // declared below.
        this.usbDeviceManager = new CDCUSBDeviceManager(context, handler, usbManager);

        // FLAG_UPDATE_CURRENT reuses one PendingIntent for every permission request made by this
        // instance.
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(USB_REQUEST_PERMISSION_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        filter = new IntentFilter(USB_REQUEST_PERMISSION_ACTION);
        filter1 = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter2 = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // A device that is already attached is looked up in start(), after the receiver is
        // registered, so its permission broadcast is not missed.
        loadPreferences();
    }

    /**
     * Register three events: permission, attached and detached
     */
    private void registerFilter()
    {
        // The same receiver is registered three times, once per action, so one unregisterReceiver
        // call removes all three.
        mContext.registerReceiver(mUsbReceiver, filter);
        mContext.registerReceiver(mUsbReceiver, filter1);
        mContext.registerReceiver(mUsbReceiver, filter2);

    }

    /**
     * Unregister the USB receiver
     */
    private void unRegisterFilter()
    {
        // Throws IllegalArgumentException if start() was not called first.
        mContext.unregisterReceiver(mUsbReceiver);
    }

    /**
     * Load the preference setting 
     */
    private void loadPreferences()
    {
        SharedPreferences prefs = mContext.getSharedPreferences("cdc_settings", Context.MODE_PRIVATE);
        serialSettings.loadPreferences(prefs);
    }

    /**
     * Enumerate the attached USB devices, request the permission for the first one
     * that has a HID interface and the expected vendor id, and return it.
     * 
     * @return UsbDevice - The matching device or null if none is found. 
     */
    private UsbDevice EnumerateDevice()
    {
        // Returns a new map on each call, so devices attached later are not included.
        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();

        for (UsbDevice device : deviceList.values())
        {
            // Matches on vendor id and HID interface only, while the attach handler also checks
            // the product id.
            if ((this.usbDeviceManager.findHIDInterface(device) != null) && (device.getVendorId() == 0x04D9))
            {
                this.usbManager.requestPermission(device, this.permissionIntent);
                return device;
            }
        }

        return null;
    }

    /**
     * Prepare the USB CDC device. Check for the permission, if it is not granted, 
     * request for the permission, if it is granted, initialize the device, set the
     * line coding and feature report, then start a DataReceiveThread instance.
     * 
     * @param device - The USB CDC device. 
     * @return boolean -
     *          return true if the device is prepared successfully, false otherwise.
     */
    private boolean prepareDevice(UsbDevice device)
    {
        // Without permission it only re-requests and reports false. A later grant broadcast calls
        // this method again.
        if (this.usbManager.hasPermission(device) == false)
        {
            this.usbManager.requestPermission(device, this.permissionIntent);
            return false;
        }

        SocketLogger.debug("prepareDevice: " + this.serialSettings);

        boolean initStatus;
        try
        {
            initStatus = this.usbDeviceManager.initDevice(mContext, this.usbManager, device, this.serialSettings);
        }
        catch (USBTerminalException exception)
        {
            exception.printStackTrace();
            return false;
        }

        // Stops before any line coding is sent or any thread is started, so a failed init leaves
        // no receive thread running.
        if (initStatus == false)
        {
            return false;
        }

        try
        {
            // Eight-byte line coding value handed to MakeLineControl.
            byte[] LineCoding =
            { 0x00, 0x4b, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00 };
            // Set the line coding value
            this.usbDeviceManager.MakeLineControl(LineCoding);

            // Set the feature report value
            this.usbDeviceManager.SetFeatureReport();
        }
        catch (Exception e)
        {

        }

        // A new receive thread starts on every successful prepare. The detach handler keeps a
        // reference only to the latest one.
        this.dataReceiveThread = new DataReceiveThread(mContext, this.usbDeviceManager, this.serialSettings.enableFileLogging);
        this.dataReceiveThread.start();
        
        mUsbHandler.didConnect();

        return true;
    }

    public void start()
    {
        registerFilter();
        // Only asks for permission for a device that is already attached. Preparing it waits for
        // the permission broadcast, which the receiver registered above now gets.
        if (dataReceiveThread == null)
        {
            EnumerateDevice();
        }
    }

    public void stop()
    {
        unRegisterFilter();
    }
   
    /**
     * Bytes collected by the handler, stored as unsigned values from 0 to 255. Nothing in this
     * class clears or reads the list.
     */
    List<Integer> gRecvData = new ArrayList<Integer>();
    
    /**
     * The message handler for handling the DataReceiveThread's sent data message.
     */
    public final Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {

            // Only what 5 is handled here. Any other message is ignored.
            switch (msg.what)
            {
                // Serial data message; the first byte holds the length
                case 5:

                    byte[] data = (byte[]) msg.obj;

                    if (data == null || data.length == 0)
                    {
                        break;
                    }

                    // The first byte is the count including itself, so the payload is
                    // data[1..len-1]. Example: {3, 0xA1, 0xB2, ...} adds 161 and 178. A count byte
                    // of 0x80 or above is negative as a Java byte, so the loop adds nothing.
                    int len = Math.min(data[0], data.length);
                    
                    for(int i=1; i<len ; i++)
                    {
                    	// The mask removes sign extension, so byte -1 is stored as 255.
                    	gRecvData.add(Integer.valueOf(data[i]&0xFF));
                    }
                    
                    break;
                    
            }
        }
    };

    /**
     * A BroadcastReceiver for receiving 
     * 1. The action if the USB device detaches, if this is the CDC device we 
     *    are using, stop the DataReceiveThread 
     * 2. The action and the permission status if the action is to grant the
     *    permission of the USB CDC device, if this event is granted, call the
     *    method for preparing the device. 
     * 3. The action if the USB device attaches, if this is the expected device,
     *    call the method for preparing the device.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            UsbDevice device;
            if (USB_REQUEST_PERMISSION_ACTION.equals(action))
            {
                // Locks on the receiver object. All three branches share this lock.
                synchronized (this)
                {
                    // "device" is the key under which UsbManager.EXTRA_DEVICE stores the device.
                    device = (UsbDevice) intent.getParcelableExtra("device");
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        if (device != null)
                        {
                            prepareDevice(device);
                        }
                    }
                    else
                    {
                        // The callback runs for any denied grant, including when the device is
                        // null.
                        mUsbHandler.cancelPermission();
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                synchronized (this)
                {
                    device = (UsbDevice) intent.getParcelableExtra("device");
                    // Attach is only honoured for this vendor and product pair that also has a HID
                    // interface.
                    if ((device != null) && (device.getVendorId() == 0x04D9) && (device.getProductId() == 0xB564) && (usbDeviceManager.findHIDInterface(device) != null))
                    {
                        prepareDevice(device);
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                synchronized (this)
                {
                    device = (UsbDevice) intent.getParcelableExtra("device");
                    if ((device != null) && (device.getVendorId() == 0x04D9) && (device.getProductId() == 0xB564))
                    {
                        // A null thread means the device was never prepared, so the disconnect
                        // callback is skipped.
                        if (dataReceiveThread != null)
                        {
                            SocketLogger.debug("Interrupt thread");
                            dataReceiveThread.interrupt();
                            // Clearing the field lets the next detach skip teardown until another
                            // prepare succeeds.
                            dataReceiveThread = null;

                            usbDeviceManager.close();
                            mUsbHandler.didDisconnect();
                        }
                    }
                }
            }
        }
    };
    

    /**
     * Any exception from send is turned into false, so the caller gets no cause.
     */
    public boolean	sendData(byte[] data)
	{
    	try 
    	{
			usbDeviceManager.send(data);
			return true;
		} 
    	catch (Exception e) 
    	{
			return false;
		}
	}

	/**
	 * 
	 * @param bytes - receive data buffer
	 * @return return the length of data buffer 
	 */
	public int	recvData(byte[] bytes)
	{
		try 
		{
			byte[] data = usbDeviceManager.recv();	
			int length = data.length;
			System.arraycopy(data, 0, bytes, 0, length);
			return length;
		} 
		catch (Exception e) 
		{
			return 0;
		}
	}
}
