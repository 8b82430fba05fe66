/*
 * Implements a raw-text send and receive screen for a connected Bluetooth LE device. After a 300
 * ms delay, a background thread binds to LeService; once bound, the code finds the device's
 * characteristics and, on another thread, switches the data path and transfer mode with timed
 * control writes. Typed text is cut into chunks sized by ReliableBurstData and queued as
 * GattTransactions, which the queue hands one at a time to onTransact. Each write or read callback
 * releases the next chunk. Incoming GATT notifications and CoC reads (routed by ChatHandler
 * through the same GattListener) are posted to ViewHandler, which keeps a 50-entry log on screen;
 * in remote command mode they are broadcast instead.
 */
package com.microchip.ui.ui.rawdata;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.issc.reliableburst.ReliableBurstData;
import com.microchip.BluetoothConfig;
import com.microchip.R;
import com.microchip.gatt.Gatt;
import com.microchip.gatt.GattCharacteristic;
import com.microchip.gatt.GattDescriptor;
import com.microchip.gatt.GattService;
import com.microchip.impl.BluetoothChatService;
import com.microchip.impl.GattTransaction;
import com.microchip.impl.LeService;
import com.microchip.ui.ConnectionParamUpdate;
import com.microchip.ui.RemoteCommandModeController;
import com.microchip.ui.SettingsActivity;
import com.microchip.ui.TransparentActivityTab;
import com.microchip.ui.ui.textfile.TextFileViewModel;
import com.microchip.util.HexTool;
import com.microchip.util.Log;
import com.microchip.util.TransactionQueue;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the consumer of its own TransactionQueue: initialize creates mQueue with this fragment,
 * so the queue calls onTransact whenever it is ready for the next transaction.
 */
public class RawDataFragment extends Fragment implements TransactionQueue.Consumer<GattTransaction> {


    /**
     * GattListener registered on mService once bound. handleMessageRead and handleMessageWrite
     * also call it directly, so CoC traffic is handled by the same code as GATT traffic.
     */
    private Gatt.Listener mListener;
    private LeService mService;
    private SrvConnection mConn;
    /**
     * Read and written under synchronized(this), both by the initialize thread and by
     * onDestroyView. This stops the delayed bind from happening after the view has been torn down.
     */
    private boolean mViewDestroyed;
    /**
     * Characteristic whose notifications carry incoming data (see onCharacteristicChanged).
     * mTransRx is the one each outgoing chunk is written to.
     */
    private GattCharacteristic mTransTx;
    private GattCharacteristic mTransRx;
    private GattCharacteristic mAirPatch;
    /**
     * mTransCtrl is the control characteristic currently in use. setDefatultMode points it at
     * mTransCtrlCached for plain GATT or at mCoCCtrlCached for the CoC profile.
     */
    private GattCharacteristic mTransCtrl, mTransCtrlCached, mCoCCtrlCached;
    /**
     * Byte counts of chunks whose write callback reported success or failure. They are added to in
     * onCharacteristicWrite and reset three seconds after a throughput report.
     */
    private int mSuccess = 0;
    private int mFail = 0;
    private OutputStream mStream;
    private BluetoothDevice mDevice;
    private TransactionQueue mQueue;
    private TextView mMsg, mStatusText;
    private TextView mClear;
    private EditText mInput;
    private Button sendBtn;

    /**
     * Sum of chunk lengths seen in onCharacteristicWrite; it is the numerator of the throughput
     * figure in didGetData.
     */
    private int total_bytes = 0;
    private int total_received_bytes = 0;
    private String time = null;
    private float duration = 0;
    private float speed = 0;
    private Calendar mStartTime = null;
    private Calendar mTotalTime = null;
    private Calendar mEndTime = null;
    private Calendar mTempStartTime = null;
    private Handler mHandler = null;
    private Runnable mRunnable = null;
    /**
     * Created by write only in remote command mode. Once notifications arrive it is armed on
     * mHandler, so BLE_TRANS_RX_COMPLETED is broadcast only after the device has gone quiet.
     */
    private Runnable mRunnableRMtCmd = null;
    /**
     * didGetData reports throughput only while this is true, and clears it after reporting.
     */
    private boolean throughput_update = false;
    /**
     * Text of the last send. In loopback mode, onReciveData compares it with receivedRawData,
     * which gathers the echoed notifications.
     */
    private String latestRawData = "";
    private String receivedRawData = "";

    private ProgressDialog mConnectionDialog;

    /**
     * Set when a descriptor write fails for insufficient authentication. While it is set, a
     * disconnect leads to a reconnect instead of closing the screen. A reconnect or any successful
     * characteristic write clears it.
     */
    private boolean reTry = false;
    /**
     * Tracks reliable-burst credits and chunk size. It is replaced with a fresh instance after a
     * retry reconnect, so credits from the old link are dropped.
     */
    private ReliableBurstData transmit;
    /**
     * Handler on its own HandlerThread; chunking and the delayed throughput report run there, off
     * the UI thread. onDestroyView quits its looper.
     */
    private Handler writeThread;
    private ReliableBurstData.ReliableBurstDataListener transmitListener;

    /**
     * Flips on each descriptor write when board_id is 70, so enableTCP() runs on every other
     * completion, starting with the first one after onDiscovered clears this flag.
     */
    private boolean enableTCP = false;

    private View rootView;
    private ViewHandler mViewHandler;
    /**
     * Each entry is one msgShow call, not one text line. At most MAX_LINES entries are kept, and
     * the oldest is dropped first.
     */
    private ArrayList<CharSequence> mLogBuf;
    private static final int MAX_LINES = 50;

    private static final String INFO_CONTENT = "the_information_body";
    private static final int CONNECTION_DIALOG = 1;

    //transparent
    private static final int SHOW_CONNECTION_DIALOG = 0x1000;
    private static final int DISMISS_CONNECTION_DIALOG = 0x1001;
    //remote command
    private static final int TRANS_CTRLPT_MESSAGE = 0x1000;
    private static final int APPEND_MESSAGE = 0x1004;

    private TextView mConectParam;

    private TextFileViewModel homeViewModel;

    /**
     * Set when onStart sends a connection parameter command. handleResponse then reads the next
     * 4-byte control response as that command's status and clears the flag.
     */
    boolean isConnectParamUpdate = false;
    /**
     * Profile (CoC or not) that setDefatultMode last set up. onStart compares it with the current
     * setting to decide whether a full profile switch is needed.
     */
    boolean prevIsCoCenabled = false;

    /**
     * Built when the fragment is constructed; a Handler made with no arguments is tied to the
     * looper of the creating thread.
     */
    protected transparentRxHandlerRemoteMode msgTransHandler = new transparentRxHandlerRemoteMode();

    LeService.Modes current_MODE;
    private String mFilePath = null;
    private int dataSizeTrans = 0;
    private byte mCheckSum = 0;

    /**
     * While true, onCharacteristicWrite returns at once without touching counters or the queue.
     */
    private boolean isInitProgress = false;
    TransparentActivityTab activity;
    private int mPsm = 0;
    private boolean isCoCConnected = false;
    private ChatHandler mChatHandler = null;
    public static final String TAG = "RawDataFragment";
    public static final String BLE_RX_BYTES = "receive_bytes";
    public static final String BLE_TRANS_RX_COMPLETED = "ble_trans_rx_completed";
    public static final String BLE_TRANS_DATA = "ble_transparent_data";
    public static final String TRANS_RX_BYTES = "trans_RX_bytes";
	/**
	 * Wires the views and click handlers, builds the reliable-burst helper and the write thread,
	 * then starts initialize. mListener and mViewHandler must exist before that thread binds the
	 * service, because the first callbacks already use them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_rawdata, container, false);
		Log.d( " onCreateView RawDataFragment");
        current_MODE = SettingsActivity.getSelectedModeRaw();
		 mMsg = (TextView) rootView.findViewById(R.id.logMessageRaw);
		 mInput = (EditText) rootView.findViewById(R.id.rawdataEdit);
		 sendBtn =  (Button)rootView.findViewById(R.id.Send);
		 
		 mViewHandler = new ViewHandler();

	        mMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
	      

	        sendBtn.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                onClickSend();
	            }
	        });
	    
	        mClear = (TextView) rootView.findViewById(R.id.clearText);
	        mClear.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                clearMessageArea();
	            }
	        });
	        
	        mConectParam = (TextView) rootView.findViewById(R.id.connParamTxt);
            mConectParam.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), ConnectionParamUpdate.class);
                    startActivity(intent);
                }
            });
	        
	        mListener = new GattListener();
	        mLogBuf = new ArrayList<CharSequence>();

	        mStatusText = (TextView)rootView.findViewById(R.id.trans_status);
            transmit = new ReliableBurstData();

            // Empty callback. Chunks are written by ReliableBurstData itself, so nothing needs
            // doing here.
            transmitListener = new ReliableBurstData.ReliableBurstDataListener() {
                @Override
                public void onSendDataWithCharacteristic(ReliableBurstData transmit,
                                                         BluetoothGattCharacteristic charac) {
                }
            };
            transmit.setListener(transmitListener);
            transmit.setBoardId(BluetoothConfig.board_id);

            // The write thread has its own looper. Chunking a long message and the three-second
            // delayed report therefore never block the UI or the GATT callback threads.
            HandlerThread handlerThread = new HandlerThread("writeThread");
            handlerThread.start();

            writeThread = new Handler(handlerThread.getLooper());

            mChatHandler = new ChatHandler();

		 // Cleared before initialize starts, because the delayed thread aborts when it finds this
		 // set.
		 mViewDestroyed = false;
		 initialize();
		return rootView;
	}

	/**
	 * Builds a line such as " loopback, Profile: TRCBP" from the selected mode and the CoC
	 * setting. It touches a view, so enableTransferMode posts it to the UI thread.
	 */
	private void updateStatus() {
        String profile = SettingsActivity.isRawCocEnabled ? "TRCBP" : "TRP";
        String trans_status = " " + SettingsActivity.getSelectedModeRaw().toString() + ", Profile: " + profile;
        mStatusText.setText(trans_status);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d( " onCreate RawDataFragment");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d( " onActivityCreated RawDataFragment");
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Waits 300 ms on a new thread, then binds to LeService with flags 0, which does not create
	 * the service if it is not already running. The lock and the mViewDestroyed check keep this
	 * from binding after onDestroyView has unbound.
	 */
	private void initialize(){
		Log.d("Raw frag iinitialize :");
		new Thread(new Runnable() {
            @Override
            public void  run() {
                try {
                    Thread.sleep(300);
                    Log.d(" Raw frag initialize after  :");
                    synchronized (RawDataFragment.this) {
                    TransparentActivityTab activity = (TransparentActivityTab) getActivity();
                    if (activity == null || mViewDestroyed)
                        return;
                    mDevice = activity.mDevice;
                    // Stays false until setDefatultMode has finished configuring the device and
                    // sets it back to true.
                    activity.isInitCompleted = false;


                    Log.d("robin onCreate Raw Frag" + mDevice.getName());
                    mDevice = activity.mDevice;
                    mConn = new SrvConnection();
                    activity.bindService(new Intent(activity, LeService.class), mConn, 0);
                    mQueue = new TransactionQueue(RawDataFragment.this);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
	}

	/**
	 * Stops the queue and detaches the listener first, so no callback reaches a fragment without
	 * views. Only on a back-key exit does it release GATT and stop the CoC chat service, pausing
	 * 300 ms after the stop. The unbind happens under the same lock initialize uses.
	 */
	@Override
	public void onDestroyView() {
		Log.d( " onDestroyView RawDataFragment");
		if (mQueue != null)
			mQueue.destroy();
		RemoteCommandModeController.sRawDataFragment = null;
		if (mService != null)
			mService.rmListener(mListener);
        TransparentActivityTab activity = (TransparentActivityTab) getActivity();
        if(activity.isBackKeyPressed == true) {
            Log.d(" back key pressed releaseGatt RawDataFragment");
            if (mService != null)
                mService.releaseGatt();
            if(activity.mChatService != null) {
                activity.mChatService.stop();
                activity.mChatService = null;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        mService = null;
		mChatHandler = null;
		// quitSafely lets messages already due on the write thread finish; later ones, such as a
		// pending delayed report, are dropped.
		writeThread.getLooper().quitSafely();
		synchronized (this) {
			mViewDestroyed = true;
			if (mConn != null)
				getActivity().unbindService(mConn);
			mConn = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.d( " onDestroy RawDataFragment");
		super.onDestroy();
	}

	/**
	 * Coming back from settings: a changed CoC setting calls setDefatultMode(true), which also
	 * switches the control characteristic; a changed mode alone calls setDefatultMode(false). Tab
	 * 0 is disabled until that finishes. A pending 16-hex-character connection parameter command
	 * is then sent as 8 bytes on the current control characteristic.
	 */
	@Override
	public void onStart() {
		Log.d( " onStart RawDataFragment");
		activity = (TransparentActivityTab) getActivity();
		if(activity.isSettingsLaunched == true) {
		    if(prevIsCoCenabled != SettingsActivity.isRawCocEnabled) {
                current_MODE = SettingsActivity.getSelectedModeRaw();
                activity.isInitCompleted = false;

                activity.disableTabNav(0);
                setDefatultMode(true);
            }
            else if (current_MODE != SettingsActivity.getSelectedModeRaw()) {
                current_MODE = SettingsActivity.getSelectedModeRaw();
                activity.isInitCompleted = false;

                activity.disableTabNav(0);
                setDefatultMode(false);
            }
            updateStatus();
            activity.isSettingsLaunched = false;
        }

        if(ConnectionParamUpdate.connectParamCmd.length() == 16){
	        byte[] cmd_hex = HexTool.hexStringToByteArray(ConnectionParamUpdate.connectParamCmd);
            mService.BLE_Connection_Parameter_Update(mTransCtrl,cmd_hex);
	        isConnectParamUpdate = true;
        }
		
		super.onStart();
	}

	/**
	 * Hands the bound service, this fragment and the active control characteristic to
	 * RemoteCommandModeController while the fragment is not started. onDestroyView clears the
	 * fragment reference again.
	 */
	@Override
	public void onStop() {
		Log.d( " onStop RawDataFragment");
		RemoteCommandModeController.sLeService = mService;
        RemoteCommandModeController.sRawDataFragment = this;
        RemoteCommandModeController.sTransCtrl = mTransCtrl;
		super.onStop();
	}

	/**
	 * After a chunk is written, logs it. Once the queue is empty and a timing run is in progress,
	 * it computes throughput. Example: 2000 bytes over 1500 ms gives duration 1.5 s and speed
	 * 2000/1500*1000 ≈ 1333.3 bytes/sec. The message and the counter reset are posted three
	 * seconds later on the write thread.
	 */
	private void didGetData(String msg) {

        synchronized (mQueue) {

            msgShow("", "\n");
			msgShow("wrote ", msg);
			msgShow("", "\n");
			
            if (mQueue.size() == 0 && mTotalTime != null) {
                if (throughput_update) {
                    Calendar current = Calendar.getInstance();


                    long elapsedTime = current.getTimeInMillis() - mTotalTime.getTimeInMillis();
                    Log.d(" total_bytes :" + total_bytes + " current time: " + current.get(Calendar.MINUTE) + " : " + current.get(Calendar.SECOND) + " : " + current.get(Calendar.MILLISECOND));
                    Log.d(" elapse in milliseconds :" + elapsedTime);
                    time =  elapsedTime/1000 + "." + elapsedTime%1000 ;
                    duration = (float) elapsedTime / 1000;
                    speed = (((float) total_bytes / (float) elapsedTime) * 1000);
                    Log.d("value : +" + speed);

                    final Runnable r = new Runnable() {
                        public void run() {
                            msgShow("time", "spent " + duration + " seconds"  + "  Throughput: " + speed + " bytes/sec");
                            total_bytes = 0;
                            mSuccess = 0;
                            mFail = 0;
                            mTotalTime = null;
                        }
                    };

                    writeThread.postDelayed(r, (long) 3000);
                    mTempStartTime = mStartTime;
                    mStartTime = null;

                    throughput_update = false;
                }
            }
        }
    }

	/**
	 * Clears both the stored entries and the shown text, and scrolls back to the top so the next
	 * append starts from an empty view.
	 */
	public void clearMessageArea() {
	    mLogBuf.clear();
        mMsg.setText("");
        mMsg.scrollTo(0, 0);
    }

	// Called when the user clicks the Send button

	public void onClickSend() {
		Log.d("onClickSend called");
        TextView view = (TextView) mInput;
        Editable message = (Editable) view.getText();
        latestRawData = message.toString();
        receivedRawData = "";
        Log.d("latestRawData="+ latestRawData);
        msgShow("\n[TX]:", message);
        write(new StringBuffer(message));

        mInput.setText("");

    }



	/**
	 * Turns on notifications for mTransTx locally, then writes its client configuration
	 * descriptor. The value comes from getConstantBytes(22919), the same constant
	 * onDescriptorWrite compares against.
	 */
	private void enableNotification() {
		 Log.d("calling mService.setCharacteristicNotification:Activity Transperent");
		 Log.d("set notification:" + mService.setCharacteristicNotification(mTransTx, true));

		GattDescriptor desc = mTransTx.getDescriptor(BluetoothConfig.DES_CLIENT_CHR_CONFIG);
        byte[] val = desc.getConstantBytes(22919);
        desc.setValue(val);
        mService.writeDescriptor(desc);
    }


    /**
     * Same two steps as enableNotification, applied to the CoC control characteristic;
     * setDefatultMode calls it only when the CoC profile is on.
     */
    private void enableCocCtrlNotifiation() {
        Log.d("calling mService.setCharacteristicNotification:Activity Transperent");
        Log.d("set notification:" + mService.setCharacteristicNotification(mCoCCtrlCached, true));

        GattDescriptor desc = mCoCCtrlCached.getDescriptor(BluetoothConfig.DES_CLIENT_CHR_CONFIG);
        byte[] val = desc.getConstantBytes(22919);
        desc.setValue(val);
        mService.writeDescriptor(desc);
    }

	/**
	 * Shows each notification as [RX] text, decoded with the default charset. In loopback mode,
	 * chunks are gathered until their length equals the sent text. Example: "hello" sent, "hel"
	 * then "lo" received; after "lo" both lengths are 5, so the strings are compared and both
	 * buffers reset. In other modes the buffers are cleared on every notification.
	 */
	private void onReciveData(byte[] readBuf) {
        StringBuffer sb = new StringBuffer();
        if(readBuf == null) {
            sb.append("Received empty data");
            Bundle mBundle = new Bundle();
            Log.d("going for msg.putCharSequence(INFO_CONTENT, sb)");
            mBundle.putCharSequence(INFO_CONTENT, sb);
            updateView(APPEND_MESSAGE, mBundle);;
        }
        else {

            String rawTXdata = new String(readBuf);

            msgShow("\n[RX]:", rawTXdata);
            receivedRawData += rawTXdata;
            Log.d("(latestRawData.length=" + latestRawData.length());
            Log.d("(receivedRawData.length=" + receivedRawData.length());
            if (current_MODE == LeService.Modes.loopback) {
                if (latestRawData.length() == receivedRawData.length()) {
                    if (latestRawData.equals(receivedRawData)) {
                        msgShow("\n", "Comparison Success");
                    } else {
                        msgShow("\n", "Comparison Fail");
                    }
                    receivedRawData = "";
                    latestRawData = "";
                }
            }
            else{
                receivedRawData = "";
                latestRawData = "";
            }
        }

	}

    /**
     * On a separate thread, selects the L2CAP or GATT data path according to the CoC setting. It
     * waits 500 ms, then, unless in UART mode, sends the transmission start command followed by
     * another 500 ms pause. The sleeps space out consecutive control writes.
     */
    private void startTransfer(){
        Log.d("chosen startLoopBackTransfer:");
        new Thread(new Runnable() {
            @Override
            public void  run() {
                try {

                    if(SettingsActivity.isRawCocEnabled) {
                        mService.BLE_UART_SetDataPath(mTransCtrl, LeService.L2CAP_DATA_PATH);
                    } else {
                        mService.BLE_UART_SetDataPath(mTransCtrl, LeService.GATT_DATA_PATH);
                    }
                    Thread.sleep(500);

                    if(current_MODE != LeService.Modes.UART) {

                        mService.BLE_Data_Transmission_Start(mTransCtrl);
                        Thread.sleep(500);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }



    /**
     * Joins head and body and routes them through updateView, so any thread can call it; only
     * ViewHandler touches the text view.
     */
    private void msgShow(CharSequence head, CharSequence body) {

        StringBuffer sb = new StringBuffer().append(head).append(body);

        Bundle mBundle = new Bundle();
        mBundle.putCharSequence(INFO_CONTENT, sb.toString());
        updateView(APPEND_MESSAGE, mBundle);
    }

	
	/**
	 * Encodes the text with the default charset. With the CoC profile the bytes go straight to the
	 * chat service, skipping the GATT queue and its chunking.
	 */
	private void write(CharSequence cs) {
		byte[] bytes = cs.toString().getBytes();
		Log.d ("write(CharSequence cs)");

		if(SettingsActivity.isRawCocEnabled) {
		    handleCocWrite(bytes);
        } else {
            write(bytes);
        }

	}
	
	/**
	 * In remote command mode, first prepares the completion broadcast; notifications arm it later.
	 * It then chunks the bytes on the write thread. Example: 45 bytes with transmitSize 20 gives
	 * toatal_transactions 45/20 = 2, plus 1 for the remainder = 3, and chunks of 20, 20 and 5
	 * bytes.
	 */
	public void write(byte[] bytes) {


        Log.d (" write before writeThread.post");

		if(RemoteCommandModeController.isEnabled_RemoteCommandMode) {
            mRunnableRMtCmd = new Runnable() {
                public void run() {

                    Intent ble_trans_data = new Intent(BLE_TRANS_RX_COMPLETED);
                    ble_trans_data.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(ble_trans_data);
                    mRunnableRMtCmd = null;

                }
            };
        }
        writeThread.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mQueue) {
					ByteBuffer buf = ByteBuffer.allocate(bytes.length);
					buf.put(bytes);
					buf.position(0);

					// transmitSize is set lazily on first use, because the chunk length and the
					// division below both need it to be non-zero.
					if (transmit.transmitSize() == 0) {
						transmit.setTransmitSize();
					}

					BluetoothConfig.toatal_transactions = bytes.length / transmit.transmitSize();
					if (bytes.length % transmit.transmitSize() != 0)
						BluetoothConfig.toatal_transactions += 1;
					Log.d(" TOTAL LENGTH :" + bytes.length);
					Log.d(" TOTAL TRANSACTIONS :" + BluetoothConfig.toatal_transactions);
					while (buf.remaining() != 0) {
						Log.d(" transmit.transmitSize(): " + transmit.transmitSize());
						Log.d("buf.remaining() " + buf.remaining());
						int len;
						if (buf.remaining() > transmit.transmitSize()) {
							len = transmit.transmitSize();
						} else {
							len = buf.remaining();
						}

						byte[] data = new byte[len];
						buf.get(data, 0, len);

						GattTransaction tx = new GattTransaction(mTransRx, data);
						mQueue.add(tx);
						Log.i("QUEUE SIZE" + mQueue.size());
						// Processing is started only when the queue goes from empty to one item.
						// Later chunks are released one at a time as each write callback calls
						// onConsumed.
						if (mQueue.size() == 1) {
							mQueue.process();
						}
					}
				}
		        }
		});
			
	}

    /**
     * Sends one queued chunk, as TextFileFragment does: over the CoC channel when TRCBP is on,
     * otherwise on the GATT characteristic. Without response, a chunk goes out only under a
     * reliable-burst credit and is put back to wait for one.
     */
    @Override
    public void onTransact(GattTransaction t) {
        // The CoC path writes the bytes at once and never waits for a GATT callback; completion
        // comes back through ChatHandler's MESSAGE_WRITE.
        if (SettingsActivity.isRawCocEnabled) {
            handleCocWrite(t.value);
            return;
        }
        if (t.isForDescriptor()) {
            mService.writeDescriptor(t.desc);
        } else {
            t.chr.setValue(t.value);
            if (t.isWrite) {
                // The write type is chosen per transaction from the settings flag. Writes with a
                // response go straight to LeService and are released by onCharacteristicWrite.
                int writeType = SettingsActivity.isFileWriteWithResponse
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                t.chr.setWriteType(writeType);
                // The air-patch characteristic is left out of the credit path, so writes to it
                // always go through writeCharacteristic.
                if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        && !t.chr.getUuid().equals(BluetoothConfig.CHR_AIR_PATCH)) {
                    synchronized (mQueue) {
                        if (!transmit.canSendReliableBurstTransmit()
                                || !transmit.reliableBurstTransmit(t.value, (BluetoothGattCharacteristic) t.chr.getImpl())) {
                            // no credit yet, or the write was refused: put it back, the queue hands it on again
                            mQueue.addFirst(t);
                            mQueue.onConsumed();
                        }
                    }
                } else {
                    mService.writeCharacteristic(t.chr);
                }
            } else {
                mService.readCharacteristic(t.chr);
            }
        }
    }

    /**
     * Shows a cancelable progress dialog for CONNECTION_DIALOG. ViewHandler dismisses it when
     * DISMISS_CONNECTION_DIALOG arrives, which onDiscovered sends.
     */
    protected void onCreateDialog(int id) {
        if (id == CONNECTION_DIALOG){
            mConnectionDialog = new ProgressDialog(getActivity());
            mConnectionDialog.setMessage(getString(R.string.connecting));

            mConnectionDialog.setCancelable(true);
            mConnectionDialog.show();
        }

    }

    /**
     * Runs only from ViewHandler, on the handler's looper. Each call rebuilds the whole text from
     * the stored entries, so the view never shows more than MAX_LINES entries.
     */
    private void appendMsg(CharSequence msg) {
        StringBuffer sb = new StringBuffer();
        sb.append(msg);

        mLogBuf.add(sb);
        Log.d("appendMsg");
        if (mLogBuf.size() > MAX_LINES){
            mLogBuf.remove(0);
        }

        StringBuffer allsb = new StringBuffer();
        for (int i=0; i<mLogBuf.size(); i++){
            allsb.append(mLogBuf.get(i));
        }

        mMsg.setText(allsb);

    }

	/**
	 * Uses cached services when LeService already has them. Otherwise it starts discovery, whose
	 * callback reaches onDiscovered through GattListener.onServicesDiscovered.
	 */
	private void onConnected() {
	       List<GattService> services = mService.getServices(mDevice);
	       Log.d("onConnected");
	        if (services == null || services.size() == 0) {
	            Log.d("no services, do discovery");
	            mService.discoverServices(mDevice);
	        }
	        else {
	            onDiscovered();
	        }
	}
	
	/**
	 * Drops any chunks still queued and closes the hosting activity; the timing starts are reset
	 * so no stale run survives.
	 */
	private void onDisconnected() {
		Log.d("transparent activity disconnected, closing");
		mStartTime = null;
		mTempStartTime = null;
        mQueue.clear();
        getActivity().finish();
	}
	
	/**
	 * Dismisses the dialog and points the existing chat service at this fragment's ChatHandler. It
	 * then starts setDefatultMode, whose thread sleeps before reading mTransCtrl and
	 * mCoCCtrlCached, giving the lookups below time to assign them.
	 */
	private void onDiscovered() {
        updateView(DISMISS_CONNECTION_DIALOG, null);

        Log.d( " onDiscovered ActivityTransparent Bluebit.CHR_ISSC_TRANS_TX"+ BluetoothConfig.CHR_ISSC_TRANS_TX);

        GattService srv = mService.getService(mDevice, BluetoothConfig.SERVICE_ISSC_PROPRIETARY);

        if(activity.mChatService != null)
            activity.mChatService.changeHandler(mChatHandler);

        setDefatultMode(true);

        // For board_id 70, the control characteristic is kept both as the active one and as the
        // GATT cache. The CoC control is fetched only when the firmware reports CoC support. The
        // notification write that follows leads, through onDescriptorWrite, to enableTCP().
        if (BluetoothConfig.board_id == 70) {
            mTransTx = srv.getCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_TX);

            mTransRx = srv.getCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_RX);
            mAirPatch = srv.getCharacteristic(BluetoothConfig.CHR_AIR_PATCH);

            mTransCtrlCached = mTransCtrl = srv.getCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_CTRL);
            if(SettingsActivity.isFWCoCSupported) {
                GattService coc_service = mService.getService(mDevice, BluetoothConfig.MCHP_TRCBP_SERVICE);
                mCoCCtrlCached  = coc_service.getCharacteristic(BluetoothConfig.MCHP_TRCBP_CTRL);
            }

            enableTCP = false;
            enableNotification();


            Log.d(String.format("found Tx:%b, Rx:%b, AirPatch:%b, TxCtrl:%b ",
                    mTransTx != null, mTransRx != null, mAirPatch != null, mTransCtrl != null));

        } else if (BluetoothConfig.board_id == 78) {

            mTransTx = srv.getCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_TX);
            mTransRx = srv.getCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_RX);

            mAirPatch = srv.getCharacteristic(BluetoothConfig.CHR_AIR_PATCH);
            GattService airPatch= mService.getService(mDevice, BluetoothConfig.SERVICE_ISSC_AIR_PATCH_SERVICE);

            if(airPatch.getImpl() != null) {
                mAirPatch = airPatch.getCharacteristic(BluetoothConfig.CHR_AIR_PATCH);
            }
            Log.d(String.format("found Tx:%b, Rx:%b, AirPatch:%b", mTransTx != null,
                    mTransRx != null, mAirPatch != null));

            BluetoothGatt gatt = (BluetoothGatt) mService.getGatt().getImpl();
            if(gatt != null) {
                BluetoothGattCharacteristic chr =  (BluetoothGattCharacteristic) mAirPatch.getImpl();
                transmit.enableReliableBurstTransmit(gatt, chr);

            }

        }
    }

    /**
     * Binds reliable-burst credits to the active control characteristic; it only works once
     * LeService has a live BluetoothGatt.
     */
    private void enableTCP(){
	    BluetoothGatt gatt = (BluetoothGatt) mService.getGatt().getImpl();
        if(gatt != null) {
            BluetoothGattCharacteristic chr =  (BluetoothGattCharacteristic) mTransCtrl.getImpl();
            transmit.enableReliableBurstTransmit(gatt, chr);
        }
    }

    /**
     * On bind, registers the listener. It then either closes the screen, if the device is already
     * disconnected, or carries on with service lookup.
     */
    class SrvConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((LeService.LocalBinder) rawBinder).getService();
            mService.addListener(mListener);
            Log.d("onServiceConnected");
            if (mService.getConnectionState(mDevice) == BluetoothGatt.STATE_DISCONNECTED) {
                onDisconnected();
            }
            else {
                Log.d("already connected");
                onConnected();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            Log.e("Gatt Service disconnected");

        }
    }

    class GattListener extends Gatt.ListenerHelper {
        GattListener() {
            super("ActivityTransparent");
        }
        public void onConnectionStateChange(Gatt gatt, int status, int state) {
            Log.d("onConnectionStateChange: DATA TRANSFER ");

            // Callbacks for any other device on the shared service are ignored.
            if (!mDevice.getAddress().equals(gatt.getDevice().getAddress()))
                return;

            // A real disconnect (no retry pending) stops the chat reader and releases GATT, then
            // closes the activity. isBackKeyPressed is set so onDestroyView also stops the chat
            // service. If the settings screen is open, it is told through ACTION_LE_DISCONNECT.
            if (state == BluetoothGatt.STATE_DISCONNECTED && !reTry) {
                final TransparentActivityTab activity = (TransparentActivityTab) getActivity();

                if(activity.mChatService != null)
                    activity.mChatService.stopReadingLoopConnected();

                mService.releaseGatt();


                activity.isBackKeyPressed = true;
                getActivity().finish();

                if(activity.isSettingsLaunched) {
                    Log.d("onConnectionStateChange: activity.isSettingsLaunched  ");
                    Intent ble_disconnect = new Intent(SettingsActivity.ACTION_LE_DISCONNECT);
                    ble_disconnect.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(ble_disconnect);
                    activity.isSettingsLaunched = false;
                }
                return;
            } else if (reTry) {
                if ( state == BluetoothGatt.STATE_DISCONNECTED) {
                    mService.connectGatt(getActivity(), false, mDevice);
                } else {
                    transmit = null;
                    Log.d("ReliableBurstData :DATA TRANSFER");
                    transmit = new ReliableBurstData();
                    transmit.setListener(transmitListener);
                    onConnected();
                    Log.d("setting board id for trnasmitdata" + BluetoothConfig.board_id);
                    transmit.setBoardId(BluetoothConfig.board_id);
                    reTry = false;
                }
                return;
            }

            if (state == BluetoothGatt.STATE_CONNECTED) {
                onConnected();
            } else if (state == BluetoothGatt.STATE_DISCONNECTED){
                onDisconnected();
            }
        }

        public void onServicesDiscovered(Gatt gatt, int status) {
            onDiscovered();
        }

        /**
         * Reads are only logged; onConsumed lets the queue hand out its next transaction.
         */
        public void onCharacteristicRead(Gatt gatt, GattCharacteristic chr, int status) {
            Log.d("onCharacteristicRead");
            Log.d("read char, uuid=" + chr.getUuid().toString());
            byte[] val = chr.getValue();
            Log.d("get value, byte length:" + val.length);
            for (int n = 0; n < val.length; n++) {
                Log.d("[" + n + "]" + Byte.toString(val[n]));
            }
            synchronized (mQueue) {
                mQueue.onConsumed();
            }
        }

        /**
         * Handles incoming data notifications and, for board_id 70 or 78, control or air-patch
         * notifications. In remote command mode, data is broadcast, and the completion runnable is
         * armed: the first time with a 3000 ms delay, on a Handler made on the UI thread, then
         * removed and reposted with 2000 ms on each later notification.
         */
        public void onCharacteristicChanged(Gatt gatt, GattCharacteristic chr) {
            Log.d("on chr changed" + "isInitProgress="+isInitProgress);
            String uuid = chr.getUuid().toString();
            Log.d ("onCharacteristicChanged, uuid="+uuid);

            if (chr.getUuid().equals(BluetoothConfig.CHR_ISSC_TRANS_TX)){
                Log.d("onCharacteristicChanged:  getUuid successful ");
                Log.d("mRunnable" + String.valueOf(mRunnable));

                Log.d ("read char, uuid="+chr.getUuid().toString());
                byte[] val = chr.getValue();

                total_received_bytes += val.length;
                Log.d("get value, byte length:" + val.length);
                Log.d("total_received_bytes : " + total_received_bytes);

                String data = "";
                for (int n = 0; n < val.length; n++) {
                    data += String.format("%02X ", val[n]);
                }
                Log.d ("["+data+"]");

                if(RemoteCommandModeController.isEnabled_RemoteCommandMode){
                    Bundle mBundle = new Bundle();
                    mBundle.putByteArray(TRANS_RX_BYTES,chr.getValue());
                    processTransRxMsg(TRANS_CTRLPT_MESSAGE, mBundle);
                    if(mRunnableRMtCmd != null) {
                        if (mHandler == null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mHandler = new Handler();
                                    mHandler.postDelayed(mRunnableRMtCmd, (long) 3000);
                                }
                            });
                        } else {
                            mHandler.removeCallbacks(mRunnableRMtCmd);
                            mHandler.postDelayed(mRunnableRMtCmd, (long) 2000);
                        }
                    }

                } else
                    onReciveData(chr.getValue());
                // Timing runs only while mRunnable is set. The first notification records
                // mStartTime, and each one updates mEndTime. mRunnable is first posted with 50000
                // ms and then pushed back to 3000 ms on each later notification. mHandler is
                // shared with the remote command runnable.
                if(mRunnable != null){
                if (mStartTime == null) {
                    mStartTime = Calendar.getInstance();
                    Log.d(" mStartTime:  " + mStartTime.get(Calendar.MINUTE) + " : " + mStartTime.get(Calendar.SECOND) + " ; " + mStartTime.get(Calendar.MILLISECOND));
                }
                mEndTime = Calendar.getInstance();

                if (mHandler == null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            mHandler = new Handler();
                            mHandler.postDelayed(mRunnable, (long) 50000);
                        }
                    });

                } else {
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.postDelayed(mRunnable, (long) 3000);
                }

                Log.d ("read char, uuid="+chr.getUuid().toString());
                Log.d("get value, byte length:" + val.length);
                for (int n = 0; n < val.length; n++) {
                    data += String.format("%02X ", val[n]);
                }
                Log.d ("["+data+"]");
                }
            }

		if(BluetoothConfig.board_id == 70) {

            if (chr.getUuid().equals(BluetoothConfig.CHR_ISSC_TRANS_CTRL) || chr.getUuid().equals(BluetoothConfig.MCHP_TRCBP_CTRL)) {
                byte[] val = chr.getValue();
                Log.d("onCharacteristicChanged TRANS_CTRL val= " + HexTool.byteArrayToHexString(val));

                // A control notification starting with 0x80 is a command response for
                // handleResponse; any other control notification is a reliable-burst event that
                // updates credits.
                if (val[0] == (byte) 0x80) { //isResponse
                    if (chr.getUuid().equals(BluetoothConfig.CHR_ISSC_TRANS_CTRL) ) {


                        Log.d("onCharacteristicChanged TRANS_CTRL val= " + chr.getUuid());
                    } else if (chr.getUuid().equals(BluetoothConfig.MCHP_TRCBP_CTRL)){
                        Log.d("onCharacteristicChanged CoC TRCBP TRANS_CTRL val= " + chr.getUuid());
                    }
                    handleResponse(val);
                } else {
                    transmit.decodeReliableBurstTransmitEvent(chr.getValue());
                }
            }
        } else if(BluetoothConfig.board_id == 78) {
            if (chr.getUuid().equals(BluetoothConfig.CHR_AIR_PATCH)) {
                transmit.decodeReliableBurstTransmitEvent(chr.getValue());
            }
		}
    }

        @Override
        public synchronized void onCharacteristicWrite(Gatt gatt, GattCharacteristic chr, int status) {
            Log.d ("onCharacteristicWrite status= "+status + "isInitProgress=" + isInitProgress);
            if(isInitProgress ){
                return;
            }
            // Any GATT_SUCCESS write ends a pending retry, even if the write came from the CoC path.
            if(status  == BluetoothGatt.GATT_SUCCESS){
                    reTry = false;

            }

            boolean isAirPatch = true;


            byte[] val = chr.getValue();


            if(val.length == 1 && val[0] == 0x14) {
                return;
            } else {

                BluetoothGattCharacteristic gattC = (BluetoothGattCharacteristic) chr.getImpl();
                isAirPatch = transmit.isReliableBurstTransmit(gattC);

                // When the burst helper owns the characteristic and is idle after a successful
                // write, writing the air-patch characteristic again enables notifications.
                if(isAirPatch) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        if(BluetoothConfig.board_id != 78)
                            Log.d(" total_bytes=" + total_bytes + "charac.getValue().length=" + chr.getValue().length);

                        Log.d("onCharacteristicWrite isReliableBurstTransmit success" + " transmit.isBusy() " + transmit.isBusy());
                        if (transmit.isBusy() == false) {
                            if (chr.getUuid().equals(BluetoothConfig.CHR_AIR_PATCH)) {
                                enableNotification();
                            }
                        }

                    }
                }
                else {synchronized (mQueue) {
                        mQueue.onConsumed();
                    }

                    if(chr.getUuid().equals(BluetoothConfig.CHR_AIR_PATCH)) {
                        Log.i("Write AirPatch Characteristic:" + status);
                    } else  if(chr.getUuid().equals(BluetoothConfig.CHR_ISSC_TRANS_CTRL) || chr.getUuid().equals(BluetoothConfig.MCHP_TRCBP_CTRL)) {
            } else {
                // Only data writes are counted. Example: a successful 20-byte chunk adds 20 to
                // mSuccess and to total_bytes; a failed one adds 20 to mFail and to total_bytes.
                if (status == BluetoothGatt.GATT_SUCCESS){
                    mSuccess += chr.getValue().length;
                }
                else
                    mFail += chr.getValue().length;
                total_bytes += chr.getValue().length;
                Log.d("Result =" + String.format("%d bytes , success= %d, fail= %d, pending= %d, TOTAL=%d", chr.getValue().length, mSuccess, mFail, mQueue.size(), total_bytes));
            }
        }
            }
        }

        /**
         * Completes the notification setup. For board_id 70, it alternately calls enableTCP().
         * Insufficient authentication starts a retry, and status 133 during a retry forces a
         * disconnect, which the connection-state branch turns into a reconnect. Burst-owned
         * descriptors resume the queue or re-enable notification; others release the queue.
         */
        public void onDescriptorWrite(Gatt gatt, GattDescriptor desc, int status) {
            BluetoothGattCharacteristic gattC = (BluetoothGattCharacteristic) desc.getCharacteristic().getImpl();
            Log.d ("onDescriptorWrite");

            if(BluetoothConfig.board_id == 70) {
                if(enableTCP == false) {
                    enableTCP = true;
                    enableTCP();
                } else {
                    enableTCP = false;
                }
            }

            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                reTry = true;
                return;
            }

            if (reTry && status == 133) {
                mService.disconnect(mDevice);
                return;
            }

            if(transmit.isReliableBurstTransmit(gattC)) {

                if (status == BluetoothGatt.GATT_SUCCESS && transmit.isBusy() == false) {
                	
                	// An idle burst helper either drains chunks that were waiting for credit or,
                	// when nothing is queued, enables notification again.
                	if(mQueue.size() > 0)
                		mQueue.process();
                	else
                		enableNotification();
                }
            } else {
                mQueue.onConsumed();
                if(desc.getCharacteristic().getUuid().equals(BluetoothConfig.CHR_AIR_PATCH)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i("Write AirPatch Descriptor Success");
                    }
                } else {
                    if (status == BluetoothGatt.GATT_SUCCESS){
                        byte[] val = desc.getValue();
                        if (Arrays.equals(val, desc.getConstantBytes(22919))) {
                        }
                        else if (Arrays.equals(val, desc.getConstantBytes(22920))) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets any thread request a UI change: the event and bundle travel as a Message to
     * ViewHandler. A null bundle becomes an empty one, so the handler always gets data.
     */
    public void updateView(int event, Bundle mBundle) {
        Bundle bundle = (mBundle==null) ? new Bundle() : mBundle;
        Message msg = mViewHandler.obtainMessage(event);
        msg.what = event;
        msg.setData(bundle);

        mViewHandler.sendMessage(msg);
    }

    /**
     * Runs UI updates on its looper. After each append it scrolls so the last line sits at the
     * bottom. Example: text 1200 px tall in a 400 px view scrolls to y = 800; when the text is
     * shorter than the view, y is not positive and nothing scrolls.
     */
    class ViewHandler extends Handler {
        public void handleMessage(Message message) {
            Bundle toastInfo = message.getData();

            if (toastInfo == null) {
                Log.d("ViewHandler handled a message without information");
                return;
            }
            int id = message.what;

            if (id == SHOW_CONNECTION_DIALOG) {
                onCreateDialog(CONNECTION_DIALOG);
            }
            else if (id == DISMISS_CONNECTION_DIALOG) {
                if ((mConnectionDialog != null) && (mConnectionDialog.isShowing() == true))
                    mConnectionDialog.dismiss();

            } else if (id == APPEND_MESSAGE) {
                  CharSequence str = toastInfo.getCharSequence(INFO_CONTENT);
                  if (str != null) {
                      appendMsg(str);

                      int y;
                      int lineTop = mMsg.getLayout().getLineTop(mMsg.getLineCount());
                      y = lineTop - mMsg.getHeight();
                      if(y > 0) {
                          mMsg.scrollTo(0, y);
                      }
                  }
            }
        }
    }

    /**
     * Moves received bytes from the GATT callback thread onto msgTransHandler's looper, which does
     * the broadcast.
     */
    public void processTransRxMsg(int id, Bundle mBundle) {

        Bundle bundle = (mBundle==null) ? new Bundle() : mBundle;
        final Message message = msgTransHandler.obtainMessage(id);
        message.what = id;
        message.setData(bundle);
        msgTransHandler.sendMessage(message);
    }

    /**
     * Sends the bytes to other components of this package as BLE_TRANS_DATA, with the payload
     * under BLE_RX_BYTES.
     */
    class transparentRxHandlerRemoteMode extends Handler {
        public void handleMessage(Message message) {
            Bundle toastInfo = message.getData();

            if (toastInfo == null) {
                Log.d(TAG, "transparentRxHandler handled a message without information");
                return;
            }

            Log.d(TAG, toastInfo.getByteArray(TRANS_RX_BYTES).toString());
            Intent ble_trans_data = new Intent(BLE_TRANS_DATA);
            ble_trans_data.putExtra(BLE_RX_BYTES, toastInfo.getByteArray(TRANS_RX_BYTES));

            ble_trans_data.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(ble_trans_data);

        }
    }
	 /**
	  * Records the new mode, refreshes the status line on the UI thread and sends the matching
	  * mode command on the active control characteristic. Modes other than loopback and UART send
	  * no command.
	  */
	 private void enableTransferMode(LeService.Modes new_mode) {

		Log.d("enableTransferMode current_MODE="+ current_MODE + " isRawCocEnabled " +SettingsActivity.isRawCocEnabled);

        Log.d("new mode="+ new_mode);

        msgShow( "\nEnabled Mode:", new_mode.toString());
        current_MODE = new_mode;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                updateStatus();
            }
        });

        switch(new_mode) {
            case loopback:
                mService.Enable_Loopback_Mode(mTransCtrl);
                break;
            case UART:
                 mService.Enable_Go_through_UART_Mode(mTransCtrl);
                break;
            default:
                break;
        }
    }

    /**
     * Loopback and UART both start the transfer; other modes start nothing.
     */
    private void handleStart(){
	    Log.d("handleStart current_MODE="+ current_MODE + current_MODE + " isRawCocEnabled " +SettingsActivity.isRawCocEnabled);

	    switch(current_MODE) {
            case loopback:
                startTransfer();
                break;
            case UART:

                startTransfer();
                break;
        }
    }

    /**
     * Runs the configuration steps on a new thread, with sleeps in between. On a profile change,
     * after 1 s: when the CoC setting is on, a chat client is connected if none exists and the API
     * level is above P, and the CoC control is selected; otherwise the GATT control is selected.
     * Then, after 1 s, CoC control notifications are enabled (CoC only); after 500 ms the mode is
     * set and the transfer started. Finally tab 0 is re-enabled.
     */
    private void setDefatultMode(final boolean isProfileChanged){
        new Thread(new Runnable() {
            @Override
            public void  run() {
                try {

                    Log.d("setDefatultMode current_MODE=" + current_MODE + " isProfileChanged =" + isProfileChanged);

                    if(isProfileChanged){
                        Thread.sleep(1000);
                        if(SettingsActivity.isRawCocEnabled) {
                            if (activity.mChatService == null) {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                    leCocClientConnect();
                                }
                            }
                            mTransCtrl = mCoCCtrlCached;
                        } else if(!SettingsActivity.isRawCocEnabled) {
                            mTransCtrl = mTransCtrlCached;
                        }
                        // Recorded only after the switch so that onStart's next comparison
                        // reflects the profile that is actually active.
                        prevIsCoCenabled = SettingsActivity.isRawCocEnabled;
                    }
                    Thread.sleep(1000);
                    if(SettingsActivity.isRawCocEnabled) {
                        enableCocCtrlNotifiation();
                    }
                    Thread.sleep(500);

                    enableTransferMode(current_MODE);

                    handleStart();

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            TransparentActivityTab activity = (TransparentActivityTab) getActivity();
                            activity.isInitCompleted = true;
                            activity.enableTabNav(0);
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void displayConnParamStatusAlert(byte status) {
	    return;
    }

    /**
     * When a parameter update is pending and the response is 4 bytes long, byte 3 is the status: 0
     * reports success and anything else reports failure. Clearing connectParamCmd stops onStart
     * from sending the command again.
     */
    private void handleResponse(byte[] data){
	   Log.d("handleResponse current_MODE=" + current_MODE + " isConnectParamUpdate = " + isConnectParamUpdate);

        if(isConnectParamUpdate && data.length == 4) {
            byte status = data[3];
            if (status == 0)
                msgShow("\n", "Connection Param Update Success");
            else
                msgShow("\n", "Connection Param Update Fail");

            isConnectParamUpdate = false;
            ConnectionParamUpdate.connectParamCmd = "";
            displayConnParamStatusAlert(status);
        }else {
            switch (current_MODE) {
                case loopback:
                    break;
                case UART:
                    break;
            }
        }
    }

    /**
     * Requires activity.mChatService to exist, which holds only after the CoC client has been
     * created.
     */
    private void handleCocWrite(byte[] cmd){
        activity.mChatService.write(cmd);
    }

    /**
     * Parses the PSM setting as hexadecimal; for example "25" gives 37. It then creates and
     * connects the chat service on the UI thread, so the new ChatHandler gets the main looper.
     */
    private void leCocClientConnect() {
        final String TAG = RawDataFragment.TAG;
        Log.d(TAG, "leCocClientConnect: device=" + mDevice + ", mSecure=" + false);
        if (mDevice == null) {
            Log.e(TAG, "leCocClientConnect: mDevice is null");
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
		mPsm = Integer.parseInt(SettingsActivity.PSM, 16);

                Log.d(TAG, "leCocClientConnect: PSM=" + mPsm);

                activity.mChatService = new BluetoothChatService(getActivity(), new ChatHandler(), true);
                activity.mChatService.connect(mDevice, false, mPsm);

    	    }
        });

    }

    /**
     * Feeds CoC data into mTransTx and calls the listener directly, so CoC reads are displayed,
     * compared and counted exactly like GATT notifications.
     */
    private void handleMessageRead(byte[] data) {
        mTransTx.setValue(data);
        mListener.onCharacteristicChanged(null, mTransTx);
    }

    /**
     * Reports a CoC write as a successful write on mTransRx, status 0 being GATT_SUCCESS. This
     * updates the counters, releases the queue and clears a pending retry.
     */
    private void handleMessageWrite(byte[] bytes) {
        mTransRx.setValue(bytes);
         mListener.onCharacteristicWrite(null, mTransRx, 0);
    }

    /**
     * Receives chat service events on the main looper and updates isCoCConnected. It also forwards
     * writes and reads into the GATT listener paths.
     */
    private class ChatHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final String TAG = RawDataFragment.TAG;

            Log.d(TAG, "ChatHandler.handleMessage: msg=" + msg);

            // For what MESSAGE_STATE_CHANGE, arg1 is a state; only STATE_CONNECTED counts as connected. For what MESSAGE_READ, arg1 is
            // the number of valid bytes read.
            int state = msg.arg1;

            switch (msg.what) {
                // connection state change
                case BluetoothChatService.MESSAGE_STATE_CHANGE:
                            if (state == BluetoothChatService.STATE_CONNECTED) {
                                isCoCConnected = true;

                            } else {
                                isCoCConnected = false;

                            }

                    Log.d(TAG, "ChatHandler isCoCConnected" + isCoCConnected + "state=" + state);

                    break;

                // data written
                case BluetoothChatService.MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    handleMessageWrite(writeBuf);
                    break;

                // data read
                case BluetoothChatService.MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    int readBytes = msg.arg1;
                    Log.d(TAG, "ChatHandler.read: msg=" + HexTool.byteArrayToHexString(readBuf));

                    // A zero or negative count means nothing usable arrived, so nothing is
                    // forwarded.
                    if(readBytes < 1){return;}

                    // Only the first readBytes bytes of the buffer are valid; the rest may be left
                    // over from earlier reads.
                    String readMessage = new String(readBuf, 0, readBytes);
                    Log.d(TAG, "ChatHandler.read: msg=" + readMessage);
                    handleMessageRead(readMessage.getBytes());
                    break;
            }
        }
    }
}
