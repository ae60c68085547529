package meterstandin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for a Velveria Bluetooth blood-pressure meter (a device that can't be had). It sits
 * on the other end of the meter connection's serial stream: it reads the library's 8-int command
 * frames (0x51, command, four data ints, 0xA3, checksum) and answers as the meter classes expect
 * (0x51, command, four data ints, 0xA5, checksum), from the readings a test stores in it:
 * wake-up and project code (0x22), model (0x24), mask version (0x29), serial number (0x27, 0x28),
 * clock (0x23, 0x33), storage count and newest index (0x2B), stored blood-pressure records
 * (0x25 time, 0x26 values), and turn off (0x50, no reply; the meter then stops answering).
 * Other commands get no reply. Readings are kept oldest first; the newest is the last index.
 */
public class StandInMeter {
    private final int mProjectCode;
    private final String mSerialNumber;
    private final List<int[]> mReadings = new ArrayList<>();
    private long mClockOffset;
    private volatile boolean mAnswerNextWrongly;
    private volatile boolean mTurnedOff;

    /**
     * @param projectCode the model as four hex digits, e.g. "3128"
     * @param serialNumber sixteen hex digits
     */
    public StandInMeter(String projectCode, String serialNumber) {
        mProjectCode = Integer.parseInt(projectCode, 16);
        mSerialNumber = serialNumber;
    }

    /**
     * Store a reading, taken at time, as the newest one.
     */
    public synchronized StandInMeter addReading(Date time, int systolic, int diastolic, int pulse) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        int date = ((calendar.get(Calendar.YEAR) - 2000) << 9) | ((calendar.get(Calendar.MONTH) + 1) << 5)
                | calendar.get(Calendar.DAY_OF_MONTH);
        mReadings.add(new int[] { date, calendar.get(Calendar.MINUTE), calendar.get(Calendar.HOUR_OF_DAY),
                systolic, diastolic, pulse });
        return this;
    }

    /**
     * The next reply goes out with a wrong checksum.
     */
    public void answerNextWrongly() {
        mAnswerNextWrongly = true;
    }

    public boolean isTurnedOff() {
        return mTurnedOff;
    }

    /**
     * Start answering: commands are read from commands, replies written to replies, on a thread
     * of the meter's own until it is turned off or the link ends.
     */
    public void plugInto(final InputStream commands, final OutputStream replies) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataInputStream input = new DataInputStream(commands);
                byte[] frame = new byte[8];
                try {
                    while (!mTurnedOff) {
                        input.readFully(frame);
                        int[] reply = answer(frame);
                        if (reply != null) {
                            replies.write(reply(reply));
                            replies.flush();
                        }
                    }
                    replies.close();
                } catch (IOException e) {
                    // the link is gone
                }
            }
        }, "StandInMeter");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The command and data ints of the reply to a command frame, or null when none is due.
     */
    private synchronized int[] answer(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += frame[i] & 0xFF;
        }
        if ((frame[0] & 0xFF) != 0x51 || (frame[6] & 0xFF) != 0xA3 || (sum & 0xFF) != (frame[7] & 0xFF)) {
            return null;
        }
        int cmd = frame[1] & 0xFF;
        int d0 = frame[2] & 0xFF;
        int index = d0 | ((frame[3] & 0xFF) << 8);
        switch (cmd) {
            case 0x22:
                return d0 == 0 ? new int[] { cmd, 0, 0, 0, 0 } : model(cmd);
            case 0x24:
                return model(cmd);
            case 0x29:
                return new int[] { cmd, 1, 0, 0, 0 };
            case 0x27:
            case 0x28:
                int offset = cmd == 0x27 ? 0 : 8;
                int[] serial = { cmd, 0, 0, 0, 0 };
                for (int i = 0; i < 4; i++) {
                    serial[i + 1] = Integer.parseInt(mSerialNumber.substring(offset + 2 * i, offset + 2 * i + 2), 16);
                }
                return serial;
            case 0x23:
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis() + mClockOffset);
                int date = ((calendar.get(Calendar.YEAR) - 2000) << 9) | ((calendar.get(Calendar.MONTH) + 1) << 5)
                        | calendar.get(Calendar.DAY_OF_MONTH);
                return new int[] { cmd, date & 0xFF, date >> 8, calendar.get(Calendar.MINUTE), calendar.get(Calendar.HOUR_OF_DAY) };
            case 0x33:
                int setDate = d0 | ((frame[3] & 0xFF) << 8);
                Calendar set = Calendar.getInstance();
                set.clear();
                set.set(2000 + (setDate >> 9), ((setDate >> 5) & 0x0F) - 1, setDate & 0x1F, frame[5] & 0xFF, frame[4] & 0xFF);
                mClockOffset = set.getTimeInMillis() - System.currentTimeMillis();
                return new int[] { cmd, frame[2] & 0xFF, frame[3] & 0xFF, frame[4] & 0xFF, frame[5] & 0xFF };
            case 0x2B:
                int count = mReadings.size();
                int newest = Math.max(0, count - 1);
                return new int[] { cmd, count & 0xFF, count >> 8, newest & 0xFF, newest >> 8 };
            case 0x25:
            case 0x26:
                if (index >= mReadings.size()) {
                    return null;
                }
                int[] reading = mReadings.get(index);
                if (cmd == 0x25) {
                    return new int[] { cmd, reading[0] & 0xFF, reading[0] >> 8, reading[1], reading[2] | 0x80 };
                }
                return new int[] { cmd, reading[3] & 0xFF, reading[3] >> 8, reading[4], reading[5] };
            case 0x50:
                mTurnedOff = true;
                return null;
            default:
                return null;
        }
    }

    private int[] model(int cmd) {
        return new int[] { cmd, mProjectCode & 0xFF, mProjectCode >> 8, 1, 0 };
    }

    private byte[] reply(int[] cmdAndData) {
        byte[] frame = new byte[8];
        frame[0] = 0x51;
        for (int i = 0; i < 5; i++) {
            frame[i + 1] = (byte) cmdAndData[i];
        }
        frame[6] = (byte) 0xA5;
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += frame[i] & 0xFF;
        }
        if (mAnswerNextWrongly) {
            mAnswerNextWrongly = false;
            sum++;
        }
        frame[7] = (byte) sum;
        return frame;
    }
}
