package com.velveria.pclinklibrary.connection;

import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.interfaces.MeasurementListener;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.List;

/**
 * Base for meter links. It holds the shared timing and retry settings and the retry loops, while
 * subclasses supply the actual send and receive.
 */
public abstract class AbstractConnection {
	public List<Byte> mKNVData;
	public boolean mV3KNV;
	protected int sys 			= 0;
	protected int dia 			= 0;
	protected int pulse 		= 0;
	protected boolean mCanScanV3KNV = true;
	private int mTxOneByteDelayInMillis;
	private int mTxCommandDelayInMillis;
	private int mRxTimeoutInMillis;
	private int mRetryTimes;
	protected MeasurementListener mMeasurementListener;

	/**
	 * Expects a response exactly as long as the command itself.
	 */
	public int[] sendAndReceive(int[] txCmd) {
		return sendAndReceive(txCmd, txCmd.length);
	}

	/**
	 * Same as sendAndReceive(int[]), but returns null instead of throwing when every attempt
	 * fails.
	 */
	public int[] sendAndReceiveWithouExceptiont (int[] txCmd) {
		return sendAndReceiveWithoutException(txCmd, txCmd.length);
	}

	/**
	 * <p>Send txCmd and retry.</p> 
	 * @param txCmd command to send
	 * @param len expected length of the response
	 * @return rxCmd received response
	 */
	public int[] sendAndReceive(int[] txCmd, int len) {
		int[] rxCmd = null;
		// Runs mRetryTimes + 1 attempts, each one sending the command again. With 3 retries that
		// is 4 sends.
		for (int i = 0; i <= mRetryTimes; i++) {
			send(txCmd);
			rxCmd = receive(len);
			if (rxCmd != null) {
				break;
			}
		}
		// Reached only when every receive returned null.
		if (rxCmd == null) {
			throw new ExceedRetryTimesException();
		}

		return rxCmd;
	}
	/**
	 * <p>Send txCmd and retry without Exception.</p>
	 * @param txCmd command to send
	 * @param len expected length of the response
	 * @return received response, or null if every retry failed
	 */
	public int[] sendAndReceiveWithoutException(int[] txCmd, int len) {
		int[] rxCmd = null;
		for (int i = 0; i <= mRetryTimes; i++) {
			send(txCmd);
			rxCmd = receive(len);
			if (rxCmd != null) {
				break;
			}
		}
		if (rxCmd == null) {
			return null;
		}

		return rxCmd;
	}

	/**
	 * Same retry rule as sendAndReceive, but reads through receive2.
	 */
	public int[] sendAndReceive2(int[] txCmd, int len) {
		int[] rxCmd = null;
		for (int i = 0; i <= mRetryTimes; i++) {
			send(txCmd);
			rxCmd = receive2(len);
			if (rxCmd != null) {
				break;
			}
		}
		if (rxCmd == null) {
			throw new ExceedRetryTimesException();
		}

		return rxCmd;
	}
	
	/**
	 * Send data to the device.
	 * @param txCmd command to send
	 */
	abstract public void send(int[] txCmd);

	/**
	 * Receive data from the device.
	 * @param len expected length of the response
	 * @return rxCmd
	 */
	abstract public int[] receive(int len);
	abstract public int[] receive2(int len);
	
	/**
	 * <p> Receive command without sending command, retrying on failure.</p> 
	 * @return rxCmd received response, or null if every retry failed
	 */
	public int[] ReceiveRxCmd(int len) {
		int[] rxCmd = null;
		// Only reads and never sends. It makes mRetryTimes + 1 read attempts.
		for (int i = 0; i <= mRetryTimes; i++) {
			rxCmd = receive(len);

			if (rxCmd != null) {
				break;
			}
		}

		return rxCmd;
	}

	public void setRetryTimes(int retryTimes) {
		this.mRetryTimes = retryTimes;
	}

	public void setRxTimeoutInMillis(int rxTimeout) {
		this.mRxTimeoutInMillis = rxTimeout;
	}

	public int getRxTimeoutInMillis() {
		return mRxTimeoutInMillis;
	}

	public int getTxCommandDelayInMillis() {
		return mTxCommandDelayInMillis;
	}

	public void setTxCommandDelayInMillis(int txCommandDelay) {
		this.mTxCommandDelayInMillis = txCommandDelay;
	}
	
	public int getTxOneByteDelayInMillis() {
		return mTxOneByteDelayInMillis;
	}

	public void setTxOneByteDelayInMillis(int txOneByteDelay) {
		this.mTxOneByteDelayInMillis = txOneByteDelay;
	}
	
	public void startMeasurement(MeasurementListener measureListener) throws ExceedRetryTimesException{
		try {
			// The listener is stored before the send, so it stays set even if the send throws.
			mMeasurementListener=measureListener;
			
			send(MeterCmdService.createTx43Cmd(0, 0, 0, 0));
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}
	public void setMeasureListener(MeasurementListener measureListener){
		mMeasurementListener=measureListener;
		
	}
	
}
