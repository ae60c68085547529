package tw.com.prolific.driver.pl2303;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for Prolific's PL2303 USB-serial driver (a device driver that can't be had): finds an
 * attached Prolific device (vendor 0x067B) through UsbManager, opens it, and reads and writes
 * its bulk endpoints, and sets the baud rate. Only the members that PL2303Connection calls.
 */
public class PL2303Driver {
    private static final int PROLIFIC_VENDOR_ID = 0x067B;
    private static final int TIMEOUT = 100;

    public enum BaudRate {
        B9600(9600), B19200(19200), B115200(115200);

        private final int mBaud;

        BaudRate(int baud) {
            mBaud = baud;
        }
    }

    private final UsbManager mUsbManager;
    private final PendingIntent mPermissionIntent;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mInEndpoint;
    private UsbEndpoint mOutEndpoint;

    public PL2303Driver(UsbManager usbManager, Context context, String permissionAction) {
        mUsbManager = usbManager;
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE);
    }

    public boolean isConnected() {
        return mConnection != null;
    }

    /**
     * Open the first attached Prolific device; asks for permission when it is not granted yet.
     */
    public boolean enumerate() {
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (device.getVendorId() != PROLIFIC_VENDOR_ID || device.getInterfaceCount() == 0) {
                continue;
            }
            if (!mUsbManager.hasPermission(device)) {
                mUsbManager.requestPermission(device, mPermissionIntent);
                return false;
            }
            UsbInterface usbInterface = device.getInterface(0);
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mInEndpoint = endpoint;
                    } else {
                        mOutEndpoint = endpoint;
                    }
                }
            }
            UsbDeviceConnection connection = mUsbManager.openDevice(device);
            if (connection != null && mInEndpoint != null && mOutEndpoint != null && connection.claimInterface(usbInterface, true)) {
                mConnection = connection;
                return true;
            }
        }
        return false;
    }

    /**
     * Set the line coding (baud rate, 1 stop bit, no parity, 8 data bits) with a CDC
     * SET_LINE_CODING request; a negative result when it failed.
     */
    public int InitByBaudRate(BaudRate baudRate) {
        if (mConnection == null) {
            return -1;
        }
        int baud = baudRate.mBaud;
        byte[] lineCoding = { (byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24), 0, 0, 8 };
        return mConnection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, TIMEOUT);
    }

    /**
     * @return the number of bytes read, 0 when none came
     */
    public int read(byte[] buffer) {
        if (mConnection == null) {
            return -1;
        }
        return Math.max(0, mConnection.bulkTransfer(mInEndpoint, buffer, buffer.length, TIMEOUT));
    }

    public int write(byte[] buffer) {
        if (mConnection == null) {
            return -1;
        }
        return mConnection.bulkTransfer(mOutEndpoint, buffer, buffer.length, TIMEOUT);
    }

    public void end() {
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }
}
