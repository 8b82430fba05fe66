package com.microchip.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.microchip.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client of an LE credit-based (L2CAP CoC) channel to a board's PSM. One thread connects, another
 * reads; both report to the caller's Handler:
 * what MESSAGE_STATE_CHANGE: arg1 = the new state (STATE_CONNECTED = 3 once the channel is open);
 * what MESSAGE_READ: obj = the read buffer, arg1 = the number of valid bytes in it;
 * what MESSAGE_WRITE: obj = the bytes of one write(), once per write().
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private Handler mHandler;
	private int mState = STATE_NONE;
	BluetoothSocket mSocket;
	private OutputStream mOut;
	private Thread mConnectThread;
	private Thread mReadThread;

	/**
	 * @param context the caller's context
	 * @param handler receives the messages above
	 * @param le always true here: the channel is an LE credit-based one
	 */
	public BluetoothChatService(Context context, Handler handler, boolean le) {
		mHandler = handler;
	}

	/** The Handler that receives the messages from now on. */
	public synchronized void changeHandler(Handler handler) {
		mHandler = handler;
	}

	/** Opens the channel to the device's PSM on a worker thread. */
	public synchronized void connect(final BluetoothDevice device, final boolean secure, final int psm) {
		Log.d(TAG, "connect to " + device + " psm=" + psm + " secure=" + secure);
		stop();
		setState(STATE_CONNECTING);
		mConnectThread = new Thread(() -> {
			BluetoothSocket socket = null;
			try {
				socket = secure ? device.createL2capChannel(psm) : device.createInsecureL2capChannel(psm);
				socket.connect();
				connected(socket);
			} catch (IOException | SecurityException e) {
				Log.e(TAG, "connect failed: " + e);
				close(socket);
				synchronized (BluetoothChatService.this) {
					if (mConnectThread == Thread.currentThread()) setState(STATE_NONE);
				}
			}
		}, "CocConnect");
		mConnectThread.start();
	}

	private synchronized void connected(final BluetoothSocket socket) throws IOException {
		if (mConnectThread != Thread.currentThread()) {
			// stopped while connecting
			close(socket);
			return;
		}
		mConnectThread = null;
		mSocket = socket;
		mOut = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		int size = socket.getMaxReceivePacketSize();
		final byte[] buffer = new byte[size > 0 ? size : 2048];
		mReadThread = new Thread(() -> {
			while (true) {
				int n;
				try {
					n = in.read(buffer);
				} catch (IOException e) {
					n = -1;
				}
				synchronized (BluetoothChatService.this) {
					if (mReadThread != Thread.currentThread()) return;
					if (n < 0) {
						Log.d(TAG, "channel closed");
						mReadThread = null;
						setState(STATE_NONE);
						return;
					}
					send(MESSAGE_READ, n, buffer.clone());
				}
			}
		}, "CocRead");
		setState(STATE_CONNECTED);
		mReadThread.start();
	}

	/** Sends the bytes on the open channel; MESSAGE_WRITE follows once they are written. */
	public void write(byte[] out) {
		OutputStream os;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			os = mOut;
		}
		try {
			os.write(out);
			os.flush();
			synchronized (this) {
				send(MESSAGE_WRITE, -1, out);
			}
		} catch (IOException e) {
			Log.e(TAG, "write failed: " + e);
		}
	}

	/** Ends the read loop of the open channel (the link is gone) and closes the channel. */
	public synchronized void stopReadingLoopConnected() {
		mReadThread = null;
		close(mSocket);
		mSocket = null;
		mOut = null;
		setState(STATE_NONE);
	}

	/** Stops connecting or the open channel. */
	public synchronized void stop() {
		mConnectThread = null;
		stopReadingLoopConnected();
	}

	private void setState(int state) {
		mState = state;
		send(MESSAGE_STATE_CHANGE, state, null);
	}

	private void send(int what, int arg1, Object obj) {
		if (mHandler != null) mHandler.obtainMessage(what, arg1, -1, obj).sendToTarget();
	}

	private static void close(BluetoothSocket socket) {
		if (socket == null) return;
		try {
			socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed: " + e);
		}
	}
}
