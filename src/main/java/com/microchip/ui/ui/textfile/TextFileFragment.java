/*
 * Runs a Bluetooth LE file-transfer test screen with four modes (checksum, loopback, fixed_pattern
 * and UART) that send a file, receive data, or do both. Once LeService is bound, onDiscovered
 * picks the data and control characteristics and setDefatultMode prepares the device. Outgoing
 * bytes are split into chunks on a private HandlerThread and queued in a TransactionQueue.
 * onTransact sends each chunk by reliable burst, by a plain GATT write or over the L2CAP CoC chat
 * service, and the write callback then counts it for TX throughput. Received notifications are
 * counted and stored, and an idle timer that restarts on every notification runs the per-mode
 * completion check. Log text reaches a scrolling view through ViewHandler messages, so any thread
 * may log.
 */
package com.microchip.ui.ui.textfile;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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
import com.microchip.ui.RemoteCommandModeController;
import com.microchip.ui.SettingsActivity;
import com.microchip.ui.TransparentActivityTab;
import com.microchip.util.HexTool;
import com.microchip.util.Log;
import com.microchip.util.TransactionQueue;
import com.microchip.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class TextFileFragment extends Fragment implements TransactionQueue.Consumer<GattTransaction>
{

    /**
     * Placeholder text for the TX and RX throughput labels. clearMessageArea, handleStart and
     * handleStop put it back, and a real measurement replaces it once data flows.
     */
    private static final String RX_DEFAULT_TEXT = "Rx size: xxxx B, Time: xxxx ms , xx KB/s";
    private static final String TX_DEFAULT_TEXT = "Tx size: xxxx B, Time: xxxx ms , xx KB/s";

    /**
     * Cap on entries in mLogBuf. appendMsg drops the oldest entry once the list passes 50, so the
     * view shows the last 50 msgShow calls, each of which may hold several lines.
     */
    private static final int MAX_LINES = 50;
    /**
     * What codes for ViewHandler and for msgTransHandler. TRANS_CTRLPT_MESSAGE has the same value
     * as SHOW_CONNECTION_DIALOG, but it is only sent to msgTransHandler, so the two never reach
     * the same handler.
     */
    private static final int SHOW_CONNECTION_DIALOG  = 0x1000;
    private static final int DISMISS_CONNECTION_DIALOG  = 0x1001;
    private static final int TRANS_CTRLPT_MESSAGE = 0x1000;
    private static final int APPEND_MESSAGE  = 0x1004;
    private static final int CONNECTION_DIALOG = 1;
    /**
     * Bundle key under which msgShow and onReciveData store the text that ViewHandler appends to
     * the log view.
     */
    private static final String INFO_CONTENT = "the_information_body";
    private TextFileViewModel homeViewModel;
    /**
     * Broadcast actions and extra keys for remote command mode. Received bytes go out as
     * BLE_TRANS_DATA with a BLE_RX_BYTES extra, and the end of a UART receive is signalled with
     * BLE_TRANS_RX_COMPLETED.
     */
    public static final String BLE_TRANS_DATA = "ble_transparent_data";
    public static final String BLE_TRANS_RX_COMPLETED = "ble_trans_rx_completed";
    public static final String BLE_RX_BYTES = "receive_bytes";
    /**
     * Must equal the literal key that onCharacteristicChanged uses when it fills the bundle,
     * because transparentRxHandlerRemoteMode reads the bytes back with this constant.
     */
    public static final String TRANS_RX_BYTES = "trans_RX_bytes";

    public static final String TAG = TextFileFragment.class.getSimpleName();

    private View rootView;
    private TextView mMsg;
    private ProgressDialog mConnectionDialog;
    TransparentActivityTab activity;
    /**
     * Recent log entries. appendMsg rebuilds the whole TextView text from this list each time an
     * entry is added.
     */
    private ArrayList<CharSequence> mLogBuf;

    /**
     * Device Information characteristics set in onDiscovered. readSettings and
     * onCharacteristicRead read the model number, then the firmware revision, then the PSM when
     * CoC is supported, one after another.
     */
    private GattCharacteristic mSystemIdChar;
    private GattCharacteristic mModelNumberChar;
    private GattCharacteristic mSerialNumberChar;
    private GattCharacteristic mFirmwareRevisionChar;
    private GattCharacteristic mHardwareRevisionChar;
    private GattCharacteristic mSoftwareRevisionChar;
    private GattCharacteristic mManufacturerNameChar;

    private GattService mDeviceInfoService;

    /**
     * Data characteristics: notifications on mTransTx carry received bytes, and every outgoing
     * chunk is queued as a write to mTransRx.
     */
    private GattCharacteristic mTransTx;
    private GattCharacteristic mTransRx;

    private GattCharacteristic mAirPatch;

    /**
     * Control characteristic that the mode commands go to. setDefatultMode points it at
     * mTransCtrlCached for GATT or mCoCCtrlCached for the TRCBP profile.
     */
    private GattCharacteristic mTransCtrl;

    private SrvConnection mConn;
    /**
     * Set in onDestroyView while holding the fragment lock. The delayed thread in initialize
     * checks it under the same lock, so it cannot bind the service once the view is gone.
     */
    private boolean mViewDestroyed;
    private LeService mService;
    private BluetoothDevice mDevice;
    /**
     * Handler on a private HandlerThread. write, writeCoC and the TX-completed runnable all run
     * here in the order they are posted, so chunking and the completion delay never block the UI
     * thread. onDestroyView quits its looper.
     */
    private Handler writeThread;
    private Gatt.Listener mListener;
    /**
     * Outgoing transactions with this fragment as consumer. Most accesses lock on the queue object
     * itself. handleStop destroys the queue and makes a new one, so code must always read the
     * field and never keep a copy.
     */
    private TransactionQueue mQueue;

    /**
     * File that receives incoming data. openStream opens it, writeToStream writes to it from the
     * notification path, and it is closed before the received file is compared.
     */
    private OutputStream mStream;

    private ViewHandler mViewHandler;
    private Button mBtnStart;
    private TextView mStatusText;
    private TextView mClear;
    private TextView mRXThroughPutText;
    private TextView mTXThroughPutText;

    /**
     * Reliable burst helper. Its methods decide whether a no-response write may go now and decode
     * its events from control or air patch notifications. After a retried connection it is created
     * again.
     */
    private ReliableBurstData transmit;
    private ReliableBurstData.ReliableBurstDataListener transmitListener;

    /**
     * Transfer mode in effect. It is read from settings when the view is created and updated by
     * onStart and enableTransferMode.
     */
    LeService.Modes current_MODE;

    /**
     * mSuccess and mFail split counted data-write bytes by GATT status. total_bytes sums all
     * counted bytes and also acts as a busy flag: handleStart refuses to start while it is
     * non-zero, and the UART completion re-enables the button only when it is zero.
     */
    private int mSuccess = 0;
    private int mFail = 0;
    private int total_bytes = 0;

    /**
     * Bytes received by notification in the current run. It is reset at each start, by handleStop
     * outside UART, and after each completion check.
     */
    private int total_received_bytes = 0;
    private String time = null;
    private long duration = 0;
    private float speed = 0;

    /**
     * TX timing. mStartTime is set when sending begins, mTotalTime at the first transaction of a
     * run (while total_bytes is 0), and mEndTime at each counted write. Throughput is measured
     * from mTotalTime to mEndTime.
     */
    private Calendar mStartTime = null;
    private Calendar mTotalTime = null;
    private Calendar mEndTime = null;

    /**
     * RX timing. mStartTimeRX is the first notification after a completion runnable is armed and
     * mEndTimeRX the latest one. udpateRXThrouputData uses both.
     */
    private Calendar mStartTimeRX = null;
    private Calendar mTotalTimeRX = null;
    private Calendar mEndTimeRX = null;

    /**
     * Latest formatted throughput lines. The loopback and fixed-pattern completions repeat them in
     * the log.
     */
    private String resultRXLatest = null;
    private String resultTXLatest = null;

    private int sampleRateTX = 0;

    private String timeRX = null;
    private float durationRX = 0;
    private float speedRX = 0;

    /**
     * Receives mStartTime once the final TX chunk has been counted. Stop, disconnect and the
     * loopback completion clear it.
     */
    private Calendar mTempStartTime = null;

    /**
     * mHandler is created on the main thread at the first notification that arrives while a
     * completion is armed. mRunnable is the per-mode completion action, reposted on every
     * notification so it fires only after data stops arriving.
     */
    private Handler mHandler = null;
    private Runnable mRunnable = null;

    /**
     * Lets a run schedule only one TX-completed runnable. onTransact sets it at the first
     * transaction (except in loopback), and didGetData clears it once the runnable is scheduled.
     */
    private boolean throughput_update = true;
    /**
     * Set when a descriptor write fails with insufficient authentication. While it is set,
     * connection-state changes reconnect instead of closing the screen.
     */
    private boolean reTry = false;

    /**
     * Makes onDescriptorWrite call enableTCP() only once. onDiscovered clears it on the board 70
     * path before enabling notifications.
     */
    private boolean enableTCP =  false;
    private GattCharacteristic mPSMChar= null;
    /**
     * True while the Device Information chain is being read, so onCharacteristicRead handles those
     * reads apart from queued transactions.
     */
    private boolean isReadingSettings = false;

    private String mFilePath = null;

    /**
     * Checksum of the file being sent in checksum mode. handleResponse compares it with the byte
     * the device reports, and handleStop resets it to 0.
     */
    private byte mCheckSum  =   0;
    /**
     * Last two bytes of the most recent fixed_pattern notification, kept as the pattern counter
     * and sent back to the device in handleResponse.
     */
    private byte[] mCounterFixedPattern = null;

    /**
     * isInitProgress makes onCharacteristicWrite ignore callbacks while the checksum setup
     * commands are written. isStopProgres marks a stop or finished run, so late responses (and, on
     * TRCBP, late writes) are ignored.
     */
    private boolean isInitProgress = false;
    private boolean isStopProgres = false;

    /**
     * Control characteristics for the GATT and TRCBP paths, cached in onDiscovered. mTransCtrl is
     * switched between them.
     */
    private GattCharacteristic mTransCtrlCached;
    private GattCharacteristic mCoCCtrlCached;

    //Raw Channel
    private int               mPsm = 0;
    /**
     * Profile flag last applied by setDefatultMode. onStart compares it with the current setting
     * to tell whether the profile changed while settings were open.
     */
    boolean prevIsCoCenabled = false; //Default setting
    private boolean isCoCConnected = false;
    private ChatHandler           mChatHandler  = null;

    /**
     * Set when setDefatultMode finds the device still bonding. mBondReceiver acts only while this
     * is true and runs onDiscovered again after bonding.
     */
    private boolean isParingInProgress = false;


    /**
     * Created with the fragment, so it handles messages on the creating thread's looper. It turns
     * received bytes into broadcasts in remote command mode.
     */
    protected transparentRxHandlerRemoteMode msgTransHandler = new transparentRxHandlerRemoteMode();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_textfile, container,  false);

        Log.d(" onCreateView TextFileFragment");


        // The mode is read before the click listener is attached because the listener's logic
        // depends on it.
        current_MODE    =   SettingsActivity.getSelectedModeFile();
        mMsg            =      (TextView)rootView.findViewById(R.id.logMessage);
        mBtnStart       =      (Button)rootView.findViewById(R.id.starButton);
        mTXThroughPutText = (TextView) rootView.findViewById(R.id.result_tx);
        mRXThroughPutText = (TextView) rootView.findViewById(R.id.result_rx);
        mRXThroughPutText.setText(RX_DEFAULT_TEXT);
        mTXThroughPutText.setText(TX_DEFAULT_TEXT);
        mViewHandler    =   new ViewHandler();
        mMsg.setMovementMethod(ScrollingMovementMethod.getInstance());

        mBtnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Button btn = (Button)v;
                // The button label doubles as the state. For a START press, every mode except UART
                // disables the button while starting. Checksum and fixed_pattern keep the "START"
                // label, because handleResponse ends those runs, while loopback and UART switch to
                // "STOP".
                if(btn.getText().equals("START")){

                    if(current_MODE != LeService.Modes.UART) {
                        mBtnStart.setEnabled(false);
                    }
                    handleStart();
                    if(current_MODE != LeService.Modes.checksum && current_MODE != LeService.Modes.fixed_pattern){
                        mBtnStart.setText("STOP");

                    }

                    if(current_MODE == LeService.Modes.UART) {
                        mBtnStart.setEnabled(true);
                    }
                }
                else if(btn.getText().equals("STOP")){
                    // handleStop is synchronized and sleeps up to about a second between device
                    // commands. It runs here on the UI thread.
                    handleStop();
                }
            }
        });
        // Stays disabled until setDefatultMode finishes and finds a test file.
        mBtnStart.setEnabled(false);//disable button launch

        mClear          =      (TextView)rootView.findViewById(R.id.clearMsg);

        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears the log and labels, then logs the current write-response description
                // again so the log still shows the setting in use.
                clearMessageArea();
                updateStatusLog();
            }
        });
        mStatusText     =     (TextView)rootView.findViewById(R.id.trans_status);

        mListener = new GattListener();
        mLogBuf        =  new    ArrayList<CharSequence> ();

        // The listener does nothing. Outgoing data goes through the reliable burst methods that
        // onTransact and the descriptor callbacks call directly.
        transmit = new ReliableBurstData();
        transmitListener = new ReliableBurstData.ReliableBurstDataListener() {

            @Override
            public void onSendDataWithCharacteristic(ReliableBurstData transmit,
                                                     BluetoothGattCharacteristic characteristic) {
            }
        };
        transmit.setListener(transmitListener);
        // Board id decides which characteristic carries reliable burst events: board 70 uses the
        // control point and board 78 the air patch (see onDiscovered).
        transmit.setBoardId(BluetoothConfig.board_id);

        // Background thread for all chunking and completion delays. onDestroyView stops its looper
        // with quitSafely.
        HandlerThread ht = new HandlerThread("writeThread");
        ht.start();
        writeThread = new Handler(ht.getLooper());

        mChatHandler = new ChatHandler();
        mViewDestroyed = false;
        // Binding happens on a delayed background thread. GATT setup then continues in
        // SrvConnection.onServiceConnected.
        initialize();

        // Bond state broadcasts let setup resume when pairing starts during setDefatultMode.
        // onDestroyView unregisters the receiver.
        IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bondFilter.setPriority(1000);
        getActivity().registerReceiver(mBondReceiver, bondFilter);

        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(" onCreate TextFileFragment");
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(" onActivityCreated TextFileFragment");
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Waits 300 ms, then, holding the fragment lock, takes the device from the host activity,
     * clears its init flag, binds LeService without the auto-create flag and creates the
     * transaction queue. It returns early if the activity is gone or the view was already
     * destroyed. The lock is what stops this from racing onDestroyView's unbind.
     */
    private void initialize(){
        Log.d(" Text frag initialize :");
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    Thread.sleep(300);
                    Log.d("Text frag initialize after  :");

                    synchronized (TextFileFragment.this) {
                    TransparentActivityTab activity = (TransparentActivityTab)getActivity();
                    if (activity == null || mViewDestroyed)
                        return;
                    mDevice = activity.mDevice;
                    activity.isInitCompleted = false;

                    Log.d("balaji onCreate Text Frag"+mDevice.getName());
                    mDevice = activity.mDevice;
                    mConn = new SrvConnection();
                    activity.bindService(
                            new Intent(activity, LeService.class),
                            mConn, 0);
                    mQueue = new TransactionQueue(TextFileFragment.this);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
        }).start();
    }
    /**
     * Tears down the queue, file stream, write thread and GATT listener in that order. Only when
     * the host says the back key was pressed does it also release the GATT connection and stop the
     * CoC chat service, pausing 300 ms afterwards. The unbind and mViewDestroyed are updated under
     * the fragment lock, so initialize cannot bind after this point.
     */
    @Override
    public void onDestroyView() {
        Log.d(" onDestroyView TextFileFragment");
        // Clears the static reference that onStop set, so remote command mode no longer targets a
        // fragment without a view.
        RemoteCommandModeController.sTextFileFragment = null;
        if (mQueue != null)
            mQueue.destroy();
        closeStream();
        writeThread.getLooper().quitSafely();
        if (mService != null)
            mService.rmListener(mListener);
        TransparentActivityTab activity = (TransparentActivityTab)getActivity();
        if(activity.isBackKeyPressed){
            Log.d(" back key pressed releaseGatt TextFileFragment");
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
        synchronized (this) {
            mViewDestroyed = true;
            if (mConn != null)
                getActivity().unbindService(mConn);
            mConn = null;
        }
        getActivity().unregisterReceiver(mBondReceiver);
        super.onDestroyView();
    }
    @Override
    public void onDestroy() {
        Log.d(" onDestroy TextFileFragment");
        super.onDestroy();
    }

    /**
     * Runs the extra logic only when returning from settings. If the mode or the CoC profile
     * changed, it clears the log, locks the button and the tab, and reruns setDefatultMode.
     * isProfileChanged is true only when the CoC flag changed, which is the only case where the
     * control characteristic must be switched. It then refreshes the file path, status and timeout
     * lines and clears the settings flag.
     */
    @Override
    public void onStart() {
        Log.d(" onStart TextFileFragment");
        activity = (TransparentActivityTab)getActivity();
        if(activity.isSettingsLaunched){

            if (current_MODE != SettingsActivity.getSelectedModeFile() || prevIsCoCenabled != SettingsActivity.isRawCocEnabled) {

                //Transfer stop and start with new mode
                current_MODE = SettingsActivity.getSelectedModeFile();
                clearMessageArea();
                mBtnStart.setEnabled(false);
                activity.isInitCompleted = false;
                activity.disableTabNav(1);
                if(prevIsCoCenabled != SettingsActivity.isRawCocEnabled){
                    setDefatultMode(false,true);
                }
                else {
                    setDefatultMode(false,false);
                }
            }
            mFilePath = SettingsActivity.getDefaultFileSetting();
            updateStatus();
            msgShow(SettingsActivity.getWriteRespDescritionForFileMode(), "\n");
            activity.isSettingsLaunched = false;

            // Example: timeout index 0 to 3 gives 2 to 5 s. From index 4 up the timeout is (index
            // − 2) × 5 s, so index 4 gives 10 s and index 6 gives 20 s. onCharacteristicChanged
            // uses the same formula as the idle delay for no-response writes.
            if(SettingsActivity.defaultDataTimeoutINDEX < 4){
                msgShow("", "Rx timeout= " + (SettingsActivity.defaultDataTimeoutINDEX+2) + "s");
            }else {
                msgShow("", "Rx timeout= " + (SettingsActivity.defaultDataTimeoutINDEX - 2)* 5 + "s");
            }


        }
        super.onStart();
    }

    /**
     * Builds the status line from settings, for example " UART, Profile: TRP, File: 1k.txt". The
     * profile reads TRCBP when raw CoC is on and TRP otherwise.
     */
    private void updateStatus(){
        String profile;
        if(SettingsActivity.isRawCocEnabled) {
            profile = "TRCBP";
        }else {
            profile = "TRP";
        }

        String s;
        s = " " + SettingsActivity.getSelectedModeFile().toString() +
                ", Profile: " + profile +
                ", File: " + SettingsActivity.getSelectedFileName();
        mStatusText.setText(s);
    }

    /**
     * Publishes the service, this fragment and the control characteristic to
     * RemoteCommandModeController statics, so remote command mode can drive transfers while the
     * fragment is stopped. onDestroyView clears the fragment reference.
     */
    @Override
    public void onStop() {
        Log.d(" onStop TextFileFragment");
        RemoteCommandModeController.sLeService = mService;
        RemoteCommandModeController.sTextFileFragment = this;
        RemoteCommandModeController.sTransCtrl = mTransCtrl;

        super.onStop();
    }


    /**
     * Called for each counted data write from onCharacteristicWrite, on the callback thread,
     * holding the queue lock. It recomputes TX throughput from the first transaction to now and
     * shows it. When one transaction remains and throughput_update is still set, it schedules the
     * run's completion on writeThread after a delay.
     */
    private void didGetData( String msg) {

        synchronized ( mQueue) {

            //local log TX data
            if(SettingsActivity.isFileEnableLogs){

                msgShow("", "\n");
                msgShow("wrote ", msg);
                msgShow("", "\n");

            }

            // mTotalTime is null until onTransact stamps the first transaction, and after a
            // completion or stop. Writes counted outside a run therefore update nothing here.
            if (mTotalTime != null) {
                mEndTime = Calendar.getInstance();
                long currentTime = mEndTime.getTimeInMillis();
                long endTime = mTotalTime.getTimeInMillis();
                time = ""+(currentTime - endTime);
                duration = (currentTime - endTime);
                // Example: 10240 bytes in 2000 ms gives 10 KB / 2 s = 5.0 KB/s. Multiplying by
                // 100, rounding and dividing by 100 keeps two decimals, so 3.456 becomes 3.46.
                float currentSpeed = (float)Math.round(((float)total_bytes/1024)/((float)duration/1000)*100)/100;
                speed     =   currentSpeed;

                // Speeds under 1 KB/s are shown as 1. The UART delay choice below reads this
                // adjusted value.
                if(currentSpeed < 1.0){
                    speed = 1;
                }

                Log.d("new : "+ String.format("%.2f",currentSpeed) );

                final String result = "Tx size: "+total_bytes+" B"+", Time: "+time+ " ms" +" , "+ speed +  " KB/s";
                // The label may only change on the UI thread, and resultTXLatest is kept for the
                // loopback completion summary.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("mTXThroughPutText setText: +" + result);
                        resultTXLatest = result;
                        mTXThroughPutText.setText(result);
                    }
                });
                //local log TX data last queue packet

                if((mQueue.size() == 1) && throughput_update) {
                    // on transmit complted
                    Runnable completedRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Runs on writeThread after the delay chosen below. It logs the final
                            // TX line and details, resets the TX counters and timers (total_bytes
                            // back to 0 lets the next START through), and shows the result on the
                            // UI thread.
                            final TransparentActivityTab tab = (TransparentActivityTab) getActivity();
                            final String transTXresult = "Tx size: " + total_bytes + " B" + ", Time: " + time + " ms" + " , " + speed + " KB/s";

                            if (tab != null) tab.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTXThroughPutText.setText(transTXresult);
                                }
                            });

                            //local log 0 queue packet
                            logFileTransferTXCompletedDetails();
                            msgShow("\n", transTXresult);
                            total_bytes = 0;
                            mSuccess = 0;
                            mFail = 0;
                            mTotalTime = null;
                            mEndTime = null;

                            if (tab != null) tab.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // START comes back only if nothing has been received. In
                                    // loopback and UART the receive completion owns the button
                                    // while data is arriving.
                                    if(total_received_bytes ==0) {
                                        mBtnStart.setText("START");
                                        mBtnStart.setEnabled(true);
                                        tab.enableTabNav(1);
                                    }

                                    mTXThroughPutText.setText(transTXresult);
                                }
                            });
                        }
                    };
                    // Delay before TX is treated as done: 2500 ms with write-with-response.
                    // Without it, UART waits 15000 ms when speed is under 5 KB/s and 2000 ms
                    // otherwise, and other modes wait 1200 ms. Example: UART at 3.2 KB/s waits 15
                    // s.
                    if (SettingsActivity.isFileWriteWithResponse){
                        writeThread.postDelayed(completedRunnable, 2500);
                    }
                    else {
                        if(current_MODE == LeService.Modes.UART)
                        {
                            if(speed< 5.0){
                                writeThread.postDelayed(completedRunnable, 15000);
                            }
                            else {

                                writeThread.postDelayed(completedRunnable, 2000);
                            }

                        }else {
                            writeThread.postDelayed(completedRunnable, 1200);
                        }

                    }
                    // Clearing mStartTime and throughput_update stops a second completion from
                    // being scheduled in the same run. The next run's first transaction sets the
                    // flag again.
                    mTempStartTime = mStartTime;
                    mStartTime = null;
                    throughput_update = false;

                }
            }
        }

    }

    /**
     * Resets the log buffer and view, the scroll position and both throughput labels. It touches
     * views, so it runs on the UI thread.
     */
    public void clearMessageArea()  {
        mLogBuf.clear();
        mMsg.setText("");
        mMsg.scrollTo(0, 0);
        mRXThroughPutText.setText(RX_DEFAULT_TEXT);
        mTXThroughPutText.setText(TX_DEFAULT_TEXT);
    }
    private  void updateStatusLog() {
       msgShow(SettingsActivity.getWriteRespDescritionForFileMode(), "\n");
    }

    /**
     * Turns on local notifications for mTransTx and writes its CCCD with the value from
     * getConstantBytes(22919), the same constant onDescriptorWrite compares against. On the
     * reliable burst path, that descriptor write's callback drives the next step.
     */
    private void enableNotification(){
        Log.d("calling mService.setCharacteristicNotification:Activity Transperent");
        Log.d("set notification:"+mService.setCharacteristicNotification(mTransTx, true));
        // enable cccd's
        GattDescriptor cccd = mTransTx.getDescriptor(BluetoothConfig.DES_CLIENT_CHR_CONFIG);
        byte[] val = cccd.getConstantBytes(22919);
        cccd.setValue(val);
        mService.writeDescriptor(cccd);

    }
    /**
     * Creates a new MediaStore entry "mchp_Log.txt" under Downloads/mchp/ and writes the bytes
     * into it. RELATIVE_PATH exists only from API 29, which matches the version check in its
     * caller. On IOException the error is logged and the stream closed.
     */
    private  void createWriteFileInDownloadFolder(byte[] bytes) {

        if(getActivity() == null){
            return;
        }
        OutputStream outputStream = null;
        try {
            Log.d("createWriteFileInDownloadFolder START");
            ContentValues values = new ContentValues();
            String displayName = "mchp_Log" + ".txt";
            String mimeType = "text/plain";
            values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/mchp/");

            // insert returns the new entry's URI, which openOutputStream then opens for writing.
            Uri insertedUri = getActivity().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
            outputStream = getActivity().getContentResolver().openOutputStream(insertedUri);
            outputStream.write(bytes);
            outputStream.close();
            Log.d("createWriteFileInDownloadFolder END");
        }catch (IOException e) {
            msgShow("\nSave log fail: ", e.toString());
            closeQuietly(outputStream);
        }
    }
    /**
     * Closes a stream and swallows the IOException. A null stream is a no-op, which covers a
     * failure before the stream was opened.
     */
    private void closeQuietly(OutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Saves received bytes as the log file on API 29 and later (older versions return at once). It
     * lists MediaStore entries under Downloads/mchp/ and overwrites the first one named
     * mchp_Log.txt. Only when the folder has no entries at all does it create a new file. If
     * entries exist but none has that name, only a log line is written.
     */
    private  void findAndOverWriteInDownloadFolder(byte[] bytes) {

        if(getActivity() == null){
            return;
        }

        if(Build.VERSION.SDK_INT < 29){

            return;
        }

        Log.d("findAndOverWriteInDownloadFolder START");
        String displayName = "mchp_Log" + ".txt";

        Uri collection = MediaStore.Files.getContentUri("external");

        String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=?";
        String[] selectionArgs = new String[]{Environment.DIRECTORY_DOWNLOADS + "/mchp/"};

        // The selection matches RELATIVE_PATH exactly, so files in subfolders of Downloads/mchp/
        // are not returned.
        Cursor cursor = getActivity().getContentResolver().query(collection, null, selection, selectionArgs, null);

        Uri FoundedURI = null;

        OutputStream outputStream = null;


        if (cursor.getCount() != 0) {

            while (cursor.moveToNext()) {

                if (cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)).equals(displayName)) {

                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri contentUri = ContentUris.withAppendedId(collection, id);

                    FoundedURI = contentUri;
                    break;
                }

            }


            if (FoundedURI == null) {
                Log.d("findAndOverWriteInDownloadFolder mchp_Log.txt uri == null");

            } else {
                try {
                    // The "rwt" mode truncates, so a shorter log does not keep trailing bytes from
                    // an older, longer one.
                    outputStream = getActivity().getContentResolver().openOutputStream(FoundedURI, "rwt");
                    outputStream.write(bytes);
                    outputStream.close();

                } catch (IOException e) {
                    msgShow("\nSave log fail: ", e.toString());
                    closeQuietly(outputStream);
                }

            }

        }
        else {

            createWriteFileInDownloadFolder(bytes);
        }
        cursor.close();
        Log.d("findAndOverWriteInDownloadFolder END");

    }
    /**
     * Opens a file in app-private storage for the received data, creating it if needed.
     * append=false truncates it, so each run starts empty. On IOException the error is logged and
     * mStream is left unchanged.
     */
    private void openStream(String filePath) {
        try {
            File file = null;
            file = new File(getActivity().getApplicationContext().getFilesDir(), filePath);
            if (!file.exists()) {
                Log.w("Target file does not exist, create: " + filePath);
                file.createNewFile();
            }
            mStream = new FileOutputStream(file, false);
        } catch (IOException e) {
            msgShow("open stream fail", e.toString());
            e.printStackTrace();
        }
    }
    /**
     * Flushes and closes the received-data file. mStream is set to null even if closing fails, so
     * writeToStream stops writing to it.
     */
    private void closeStream() {

        Log.d("closeStream");
        try {
            if (mStream != null) {
                mStream.flush();
                mStream.close();
            }
        } catch (IOException e) {
            msgShow("close stream fail", e.toString());
            e.printStackTrace();
        }
        mStream = null;
    }
    /**
     * Writes received bytes to the open file and flushes each time, so the file is complete when
     * the completion closes and compares it. With no open stream in loopback mode, total_bytes is
     * reset to 0.
     */
    private void writeToStream(byte[] value) {

        Log.d("inside writeToStream mStream:" + mStream);
        if (mStream != null) {
            try {
                mStream.write(value, 0, value.length);
                mStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            if(current_MODE == LeService.Modes.loopback){

                if(total_bytes != 0) {
                    total_bytes = 0;
                }
            }

        }
    }

    /**
     * Loopback completion. It runs on the main thread through mHandler once notifications stop. It
     * logs RX details and the last TX line, compares the MD5 of the sent and received files, saves
     * the received copy to Downloads and logs PASS or FAIL. It then restores the button and resets
     * every TX and RX counter and timer. The button reads "STOP" if transactions are still queued.
     */
    private  void compareFileLoopback(String sendPath,String ReceivePath){

        Log.d("compareFileLoopback ");
        logFileTransferRXCompleteDetails();

        if(resultTXLatest != null ){
            mTXThroughPutText.setText(resultTXLatest);
            msgShow("\n"+resultTXLatest,"");
            resultTXLatest = null;
        }

        msgShow("\n"+resultRXLatest,"");
        byte[]sendBytes,receiveBytes;
        try {
            sendBytes = Util.readBytesFromFile(sendPath);
            receiveBytes = Util.readBytesFromFile(ReceivePath);

            String sendMd5 = Util.getMD5FromBytes(sendBytes);
            String receiveMd5 = Util.getMD5FromBytes(receiveBytes);
            findAndOverWriteInDownloadFolder(receiveBytes);

            // Equal digests mean the bytes that came back match the file sent. Any lost, extra or
            // reordered byte gives FAIL.
            if (sendMd5.equals(receiveMd5)) {
                String msg  =   "\n"+Util.getTimeFormatStr(Calendar.getInstance())+" [Loopback] - "+"Compare data : PASS";
                msgShow(msg,"");
            } else {
                String msg  =   "\n"+Util.getTimeFormatStr(Calendar.getInstance())+" [Loopback] - "+"Compare data : FAIL";
                msgShow(msg,"");
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBtnStart.setEnabled(true);
                    if(mQueue.size() == 0) {
                        mBtnStart.setText("START");
                    }
                    else {
                        mBtnStart.setText("STOP");
                    }

                    ((TransparentActivityTab) getActivity()).enableTabNav(1);
                }
            });

            mStartTime = null;
            mEndTime  = null;
            mTempStartTime = null;
            total_bytes = 0;
            mSuccess = 0;
            mFail = 0;
            mTotalTime = null;
            total_received_bytes = 0;
            mStartTimeRX =  null;
            mEndTimeRX = null;

        } catch (IOException e) {
            msgShow("comapre fail",e.toString());
            e.printStackTrace();
        }

    }
    /**
     * Computes RX throughput the same way as TX, from mStartTimeRX to mEndTimeRX. Example: 51200
     * bytes over 4000 ms gives 50 KB / 4 s = 12.5 KB/s, with speeds under 1 shown as 1. It sets
     * the label directly, so its caller runs it on the UI thread. Nothing happens until the first
     * RX timestamp exists.
     */
    private  void udpateRXThrouputData(boolean showData){

        if(mStartTimeRX ==  null){
            Log.d("mTempStartTime is null");
        }

            if (mStartTimeRX != null) {
                long currentTime = mEndTimeRX.getTimeInMillis();
                long endTime = mStartTimeRX.getTimeInMillis();
                long elapsed = currentTime - endTime;
                timeRX = "" + elapsed;
                speedRX = (float) Math.round(((float) total_received_bytes / 1024) / ((float) elapsed / 1000) * 100) / 100;
                if (speedRX < 1.0) {
                    speedRX = 1;
                }
                resultRXLatest = "Rx size: " + total_received_bytes + " B" + ", Time: " + timeRX + " ms" + " , " + speedRX + " KB/s";
                mRXThroughPutText.setText(resultRXLatest);
                if(showData) {

                    msgShow(resultRXLatest, "\n");
                }
            }

    }

    /**
     * Fixed-pattern completion, run when notifications stop. The PASS or FAIL check is done in
     * handleResponse when the device reports its count, so this only logs the RX line, restores
     * the button and tab, and resets the RX counters.
     */
    private void compareFixedPatternData(){

        Log.d("compareFixedPatternData");
        msgShow("\n"+resultRXLatest,"");

        if(getActivity() != null){

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBtnStart.setEnabled(true);
                    mBtnStart.setText("START");
                    ((TransparentActivityTab) getActivity()).enableTabNav(1);
                }
            });

        }else {
            msgShow("\nError. Failed to change to the stop state","");
        }

        total_received_bytes = 0;
        mStartTimeRX =  null;
        mEndTimeRX = null;

    }

    /**
     * UART completion, run on the main thread once notifications stop. In remote command mode it
     * only broadcasts BLE_TRANS_RX_COMPLETED inside the app and returns, leaving the RX counters
     * as they are. Otherwise it guesses which reference file was sent from the received size,
     * compares MD5 digests, saves the received copy and logs the result.
     */
    private void compareFileUart(String sendPath,String ReceivePath){

        if(true == RemoteCommandModeController.isEnabled_RemoteCommandMode){
            Intent rxRCFCompletedIntent = new Intent(BLE_TRANS_RX_COMPLETED);
            rxRCFCompletedIntent.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(rxRCFCompletedIntent);
            return;
        }
        Log.d("compareFileUart");
        logFileTransferRXCompleteDetails();
        msgShow("\n"+resultRXLatest,"");

        byte[]receiveBytes;
        try {

            receiveBytes = Util.readBytesFromFile(ReceivePath);

            File sendFile = null;
            // The reference file is chosen by thresholds of 460800, 194560, 92160, 46080 and 9216
            // bytes. Example: 102400 bytes received is above 92160 but not above 194560, so
            // 100k.txt is the reference. Anything of 9216 bytes or less is checked against 1k.txt.
            if(receiveBytes.length >  460800){
                sendFile = new File(getActivity().getApplicationContext().getFilesDir(), "500k.txt");

            }else if(receiveBytes.length >  194560){

                sendFile = new File(getActivity().getApplicationContext().getFilesDir(), "200k.txt");

            }else if(receiveBytes.length >  92160){
                sendFile = new File(getActivity().getApplicationContext().getFilesDir(), "100k.txt");

            }else if(receiveBytes.length > 46080){
                sendFile = new File(getActivity().getApplicationContext().getFilesDir(), "50k.txt");

            }else if(receiveBytes.length > 9216){
                sendFile = new File(getActivity().getApplicationContext().getFilesDir(), "10k.txt");

            }else
            {
                sendFile = new File(getActivity().getApplicationContext().getFilesDir(), "1k.txt");
            }

            byte[] sendBytes = Util.readBytesFromFile(sendFile.getPath());

            String sendMd5 = Util.getMD5FromBytes(sendBytes);
            String receiveMd5 = Util.getMD5FromBytes(receiveBytes);
            findAndOverWriteInDownloadFolder(receiveBytes);
            if (sendMd5.equals(receiveMd5)) {
                msgShow("\n"+Util.getTimeFormatStr(Calendar.getInstance())+" [UART] - "+"File Receive : Success","");
            } else {
                msgShow("\n"+Util.getTimeFormatStr(Calendar.getInstance())+" [UART] - "+"File Receive : FAIL","");
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The button comes back only when total_bytes is 0, meaning no outgoing
                    // transfer is still being counted.
                    if(total_bytes == 0) {
                        mBtnStart.setEnabled(true);
                        mBtnStart.setText("START");
                        ((TransparentActivityTab) getActivity()).enableTabNav(1);
                    }
                }
            });


            // Counters are reset here, but the received file stays closed until the runnable
            // re-arms receiving through uartPrepareForReceive(false).
            total_received_bytes = 0;
            mStartTimeRX =  null;
            mEndTimeRX = null;


        } catch (IOException e) {

            e.printStackTrace();
        }

    }

    /**
     * Handle received data
     */
    private void onReciveData(byte[] value){
        StringBuffer sb = new StringBuffer();

        // A null payload adds a log line and is not counted or stored.
        if(value == null){
            sb.append("Received empty data");
            Bundle msgBody = new Bundle();
            Log.d("going for msg.putCharSequence(INFO_CONTENT, sb)");

            msgBody.putCharSequence(INFO_CONTENT, sb);
            updateView(APPEND_MESSAGE, msgBody);


        }else{

            // With file logs on, each notification is logged with its size and the running total,
            // which already includes this payload.
            if(SettingsActivity.isFileEnableLogs) {
                msgShow("", String.format("\n RX %d bytes , TOTAL RX=%d", value.length, total_received_bytes));
                String data = new String(value);
            }
            // In fixed_pattern mode the data is not stored. Only the last two bytes are kept as
            // the running counter for handleResponse, so each notification must hold at least two
            // bytes.
            if(current_MODE == LeService.Modes.fixed_pattern){
                mCounterFixedPattern = new byte[2];
                mCounterFixedPattern[0]  =  value[value.length-2];
                mCounterFixedPattern[1] =    value[value.length-1];

            }else{
                // All other modes write the payload to the received-data file.
                writeToStream(value);
            }

        }

    }
    /**
     * Runs on a new thread. It enables loopback on the device, opens the received file and arms
     * the completion runnable. It then sets the data path (L2CAP with raw CoC, GATT otherwise),
     * starts transmission, waits 2500 ms and sends the whole file. mRunnable must be set before
     * echoed data arrives, because onCharacteristicChanged tracks RX timing only while it is
     * non-null.
     */
    private  void startLoopBackFileTransfer(){

        // send mode enable command
        Log.d("chosen startLoopBackTransfer:");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    mService.Enable_Loopback_Mode(mTransCtrl);

                    openStream("received_data");

                    total_received_bytes =  0;
                    mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            closeStream();
                            Log.d("GOING TO CALL compareFile ");
                            if(getActivity() == null){
                                return;
                            }
                            File receiveFile = new File(getActivity().getApplicationContext().getFilesDir(), "received_data");

                            // mFilePath is the file that was sent. It is compared with what came
                            // back in received_data.
                            compareFileLoopback(mFilePath,receiveFile.getPath());
                            mRunnable = null;


                        }
                    };
                    if(SettingsActivity.isRawCocEnabled) {
                        mService.BLE_UART_SetDataPath(mTransCtrl, LeService.L2CAP_DATA_PATH);
                    }
                    else{
                        mService.BLE_UART_SetDataPath(mTransCtrl, LeService.GATT_DATA_PATH);

                    }

                    mService.BLE_Data_Transmission_Start(mTransCtrl);

                    // Gives the device 2.5 s after the control commands before data is queued.
                    Thread.sleep(2500);

                    total_received_bytes =  0;
                    total_bytes = 0;
                    try {

                        // mStartTime is set before the start details are logged, because
                        // logFileTransferTXStartDetails prints it.
                        mStartTime  = Calendar.getInstance();

                        logFileTransferTXStartDetails();
                        write(Util.readBytesFromFile(mFilePath));

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("IO Exception");
                    }

                    //Unlock button
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The button was disabled on START. Re-enabling it here lets the user
                            // press STOP while data is in flight.
                            mBtnStart.setEnabled(true);

                        }
                    });


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
        }).start();
    }
    /**
     * Runs on a new thread. It enables fixed-pattern mode, clears the stop flag, arms the
     * completion runnable, sets the data path and starts transmission. The device produces the
     * data and this side only receives. The 1 s wait comes before the "Start Receiving Data" log
     * line.
     */
    private  void startFixedPattermFileTransfer(){

        // send mode enable command
        Log.d("chosen startFixedPattermFileTransfer:");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mService.Enable_FixedPattern_Mode(mTransCtrl);
                    isStopProgres = false;
                    total_received_bytes =  0;

                    mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            compareFixedPatternData();
                            mRunnable = null;

                        }
                    };

                    if(SettingsActivity.isRawCocEnabled) {
                        mService.BLE_UART_SetDataPath(mTransCtrl, LeService.L2CAP_DATA_PATH);

                    }
                    else{
                        mService.BLE_UART_SetDataPath(mTransCtrl, LeService.GATT_DATA_PATH);

                    }
                    mService.BLE_Data_Transmission_Start(mTransCtrl);

                    Thread.sleep(1000);

                    try {

                        msgShow("\nStart Receiving Data","");

                    } catch (Error e) {
                        e.printStackTrace();
                        Log.d("IO Exception");
                    }


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
        }).start();
    }
    /**
     * Prepares to receive a UART file. When isRunInThread is true it also sends the UART-mode and
     * data-path commands. It always opens a fresh received file, resets the count and installs a
     * completion runnable. That runnable compares the file and then calls this method with false,
     * re-arming for the next file without resending commands. The trailing 600 ms sleep also runs
     * when re-arming from that runnable, which is on the main thread.
     */
    private void uartPrepareForReceive(boolean isRunInThread){
        // Without a bound service the mode commands cannot be sent, so nothing is armed and
        // received data is not stored.
        if(mService == null) {

            return;
        }
        if(isRunInThread) {
            mService.Enable_Go_through_UART_Mode(mTransCtrl);

            if(SettingsActivity.isRawCocEnabled) {
                mService.BLE_UART_SetDataPath(mTransCtrl, LeService.L2CAP_DATA_PATH);

            }
            else{
                mService.BLE_UART_SetDataPath(mTransCtrl, LeService.GATT_DATA_PATH);

            }

        }

        openStream("received_data");
        total_received_bytes = 0;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                closeStream();
                Log.d("GOING TO CALL compareFile ");
                    if(getActivity() == null){
                        return;
                    }
                File receiveFile = new File(getActivity().getApplicationContext().getFilesDir(), "received_data");
                compareFileUart(mFilePath,receiveFile.getPath());
                mRunnable = null;
                uartPrepareForReceive(false);
            }
        };

        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


    }

    /**
     * Logs the RX start time and mode, called once per run when the first notification arrives
     * after arming.
     */
    private void logFileTransferRXtStartDetails(){
        msgShow("\n[RX] Start Current Time: ",Util.getTimeFormatStr(mStartTimeRX));
        msgShow("\nMode enabled: ",current_MODE.toString());
    }


    /**
     * Logs the RX summary. The elapsed time line is left out only in fixed_pattern mode with file
     * logs on, and the end time only appears when an RX end was recorded.
     */
    private void logFileTransferRXCompleteDetails(){
        if( current_MODE != LeService.Modes.fixed_pattern || !SettingsActivity.isFileEnableLogs) {
            msgShow("\nTransmission elapsed time = ", timeRX + " ms");
        }
        msgShow("\nReceived bytes = ", "" + total_received_bytes);
        if(mEndTimeRX != null){
            msgShow("\n[RX] End Current Time: ",Util.getTimeFormatStr(mEndTimeRX));

        }

    }
    /**
     * Logs the TX start time, mode, file name and file size. mStartTime must already be set, since
     * it is formatted here.
     */
    private void logFileTransferTXStartDetails(){
        msgShow("\n[TX] Start Current Time: ",Util.getTimeFormatStr(mStartTime));
        msgShow("\nMode enabled: ",current_MODE.toString());
        msgShow("\nSend file: ",getFileNameForPath(mFilePath));
        msgShow("\nFile size = ",""+getFileSizeForPath(mFilePath));

    }

    private void logFileTransferTXCompletedDetails(){

        //didGetData may be called with wrong timing, so check total_bytes
        if(total_bytes != 0) {
            msgShow("\nTransmission elapsed time = ", time + " ms");
            msgShow("\nFile Transfer is complete! ",getFileNameForPath(mFilePath));
            msgShow("\nBytes transferred = ",""+total_bytes);
            if(mEndTime != null){
                msgShow("\n[TX] End Current Time: ",Util.getTimeFormatStr(mEndTime));

            }
        }
    }

    /**
     * UART send side. After 200 ms it stamps the start time, logs the details and queues the whole
     * file. The receive side was armed earlier by enableTransferMode, so no mode commands are sent
     * here.
     */
    private void startUartFileTransfer(){

        Log.d(" starUartFileTransfer:");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Thread.sleep(200);

                    try {

                        mStartTime  = Calendar.getInstance();
                        logFileTransferTXStartDetails();
                        write(Util.readBytesFromFile(mFilePath));

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("IO Exception");
                    }


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
        }).start();

    }

    /**
     * Checksum-mode send on a new thread. isInitProgress mutes write callbacks while the setup
     * commands go out: enable checksum, file size, data path and transmission start. Then, after
     * 1.5 s, it times the run, logs the checksum and queues the file. The device reports its own
     * checksum later, and handleResponse compares the two. On a read or sleep failure, START and
     * the tab are restored.
     */
    private  void startChecksumTransfer(){

        // send mode enable command
        Log.d("chosen starChecksumTransfer:");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isInitProgress = true;
                    isStopProgres = false;
                    mService.Enable_checksum_function(mTransCtrl);
                    byte[] bytes = Util.readBytesFromFile(mFilePath);
                    Log.d("send size:"+ bytes.length);
                    // The checksum is computed from the same bytes that are sent, so any
                    // difference in handleResponse points to the link, not to a file change.
                    mCheckSum = Util.CalculateCheckSum(bytes);
                    Log.d("check sum: "+String.format("%02X ", mCheckSum)+ "");

                    mService.Transmission_Data_Size(mTransCtrl, bytes.length);

                    if(SettingsActivity.isRawCocEnabled) {
                        mService.BLE_UART_SetDataPath(mTransCtrl, LeService.L2CAP_DATA_PATH);
                    }
                    else{
                        mService.BLE_UART_SetDataPath(mTransCtrl, LeService.GATT_DATA_PATH);

                    }

                    mService.BLE_Data_Transmission_Start(mTransCtrl);
                    isInitProgress = false;

                    Thread.sleep(1500);

                    total_bytes = 0;

                    mStartTime  = Calendar.getInstance();
                    logFileTransferTXStartDetails();

                    byte[] mCheckSumByte = new byte[1];
                    mCheckSumByte[0] = mCheckSum;
                    // %02d prints the signed byte value. Example: a checksum byte of 0xF0 shows as
                    // "-16" and 0x0A as "10".
                    String str = String.format("%02d ", mCheckSumByte[0]);
                    msgShow("\n", "Transmission data checksum = "+str);
                    write(bytes);


                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    Log.d("IO Exception");
                    isInitProgress = false;
                    msgShow("\nSend file fail: ", e.toString());
                    final TransparentActivityTab tab = (TransparentActivityTab) getActivity();
                    if (tab != null) {
                        tab.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBtnStart.setEnabled(true);
                                mBtnStart.setText("START");
                                tab.enableTabNav(1);
                            }
                        });
                    }
                }


            }
        }).start();

    }

    /**
     * Joins the two parts and posts them as APPEND_MESSAGE to ViewHandler. It can be called from
     * any thread because the view is only touched in the handler.
     */
    private void msgShow(CharSequence date,CharSequence msg)    {

        StringBuffer sb =   new StringBuffer()
                .append(date)
                .append(msg);

        Bundle msgBody = new Bundle();

        msgBody.putCharSequence(INFO_CONTENT, sb.toString());
        updateView(APPEND_MESSAGE, msgBody);
    }

    /**
     * Encodes with the platform default charset and sends through the byte path.
     */
    private void write(CharSequence cs) {
        byte[] buf = cs.toString().getBytes();
        Log.d("write(CharSequence cs)");
        write(buf);
    }
    /**
     * Raw CoC data goes to writeCoC. Otherwise, on writeThread and holding the queue lock, it
     * clears leftover transactions and splits the bytes into chunks of transmitSize. It sets the
     * total transaction count, rounded up, and queues each chunk as a write to mTransRx. Example:
     * 1000 bytes with a transmitSize of 244 gives four 244-byte chunks and one of 24, so 5
     * transactions.
     */
    public void write(byte[] bytes){

        Log.d(" write before writeThread.post");

        if(SettingsActivity.isRawCocEnabled) {

            writeCoC(bytes);
            return;
        }
        writeThread.post(new Runnable () {

            @Override
            public void run() {


                synchronized (mQueue) {
                    if (mQueue.size() != 0) {
                        mQueue.clear();
                        Log.d("mQueue. Clear");
                    }
                    ByteBuffer buf = ByteBuffer.allocate(bytes.length);
                    buf.put(bytes);
                    buf.position(0);
                    // A transmitSize of 0 means it was never set. setTransmitSize fills it before
                    // it is used as a divisor below.
                    if (transmit.transmitSize() == 0) {
                        transmit.setTransmitSize();
                    }

                    // Integer division plus one for any remainder equals the ceiling of length /
                    // chunk size.
                    BluetoothConfig.toatal_transactions = (bytes.length / transmit.transmitSize());
                    if ((bytes.length % transmit.transmitSize()) != 0) BluetoothConfig.toatal_transactions = BluetoothConfig.toatal_transactions + 1;
                    Log.d(" TOTAL LENGTH :" + bytes.length);
                    Log.d(" TOTAL TRANSACTIONS :" + BluetoothConfig.toatal_transactions);
                    while (buf.remaining() != 0) {

                        if (!BluetoothConfig.isLogPerfMode) {
                            Log.d(" transmit.transmitSize(): " + transmit.transmitSize());
                            Log.d("buf.remaining() " + buf.remaining());
                        }
                        int chunkSize;
                        if (buf.remaining() > transmit.transmitSize()) {
                            chunkSize = transmit.transmitSize();
                        } else {
                            chunkSize = buf.remaining();
                        }
                        byte[] chunk = new byte[chunkSize];
                        buf.get(chunk, 0, chunkSize);
                        GattTransaction t = new GattTransaction(mTransRx, chunk);
                        mQueue.add(t);
                        if (!BluetoothConfig.isLogPerfMode) Log.i("QUEUE SIZE" + mQueue.size());

                        // start the queue if not already
                        if (mQueue.size() == 1) {

                            // Processing starts when the first chunk lands in an empty queue. The
                            // chunks after it wait for the queue to move on.
                            mQueue.process();
                        }

                    }
                }
            }

        });
    }

    /**
     * Chunks data for the CoC path like write, but with fixed sizes: 245 bytes for payloads under
     * 1500, otherwise 490 in loopback, 735 in UART and 1225 in other modes. Unlike write, it
     * leaves existing queue entries in place. Example: 10000 bytes in UART gives 13 chunks of 735
     * (9555 bytes) plus one of 445, so 14 transactions.
     */
    private void writeCoC(byte[] bytes) {

        Log.d(" writeCoC before writeThread.post");
        writeThread.post(new Runnable () {

            @Override
            public void run() {

                synchronized (mQueue) {
                    int cocTransmitSize;

                    if(bytes.length < 1500){

                        cocTransmitSize = 245;

                    }
                    else {
                        if (current_MODE == LeService.Modes.loopback) {
                            Log.d(" writeCoC current_MODE loopback or UART TRANSMIT_SIZE = 490");
                            cocTransmitSize = 490;
                        }else if (current_MODE == LeService.Modes.UART) {
                            Log.d(" writeCoC current_MODE  UART TRANSMIT_SIZE = 735");
                            cocTransmitSize = 735;
                        } else {
                            cocTransmitSize = 1225;
                        }
                    }

                    ByteBuffer buf = ByteBuffer.allocate(bytes.length);
                    buf.put(bytes);
                    buf.position(0);

                    BluetoothConfig.toatal_transactions = (bytes.length / cocTransmitSize);
                    if ((bytes.length % cocTransmitSize) != 0) BluetoothConfig.toatal_transactions = BluetoothConfig.toatal_transactions + 1;
                    Log.d(" TOTAL LENGTH :" + bytes.length);
                    Log.d(" TOTAL TRANSACTIONS :" + BluetoothConfig.toatal_transactions);
                    while (buf.remaining() != 0) {

                        if (!BluetoothConfig.isLogPerfMode) {
                            Log.d(" TRANSMIT_SIZE = : " + cocTransmitSize);
                            Log.d("buf.remaining() " + buf.remaining());
                        }
                        int chunkSize;
                        if (buf.remaining() > cocTransmitSize) {
                            chunkSize = cocTransmitSize;
                        } else {
                            chunkSize = buf.remaining();
                        }
                        byte[] chunk = new byte[chunkSize];
                        buf.get(chunk, 0, chunkSize);
                        // The chunk is still wrapped as a GattTransaction. onTransact sends its
                        // value over the chat service when raw CoC is on.
                        GattTransaction t = new GattTransaction(mTransRx, chunk);
                        mQueue.add(t);
                        if (!BluetoothConfig.isLogPerfMode) Log.i("QUEUE SIZE" + mQueue.size());

                        // start the queue if not already
                        if (mQueue.size() == 1) {

                            mQueue.process();
                        }

                    }
                }
            }

        });
    }

    /**
     * Builds and shows a cancelable "connecting" progress dialog for CONNECTION_DIALOG. Other ids
     * are ignored.
     */
    protected void onCreateDialog(int id) {
        if (id == CONNECTION_DIALOG) {

            mConnectionDialog = new ProgressDialog(getActivity());
            mConnectionDialog.setMessage(getString(R.string.connecting));
            mConnectionDialog.setCancelable(true);
            mConnectionDialog.show();
        }
    }

    /**
     * Adds one entry, trims to MAX_LINES and rewrites the whole view text. It touches the
     * TextView, so only ViewHandler calls it, on the UI thread.
     */
    private void appendMsg(CharSequence msg){

            StringBuffer sb = new StringBuffer().append(msg);
            mLogBuf.add(sb);
            Log.d("appendMsg");

            if (mLogBuf.size() > MAX_LINES){
                mLogBuf.remove(0);
            }

            StringBuffer display = new StringBuffer();
            for (int n=0; n<mLogBuf.size(); n++){
                CharSequence addThis = (CharSequence)mLogBuf.get(n);
                display.append(addThis);
            }
            mMsg.setText(display);

    }

    /**
     * Runs discovery when the service has no cached services for the device, and onDiscovered when
     * it does. A discovery result comes back through onServicesDiscovered.
     */
    private void onConnected(){
        List<GattService> l = mService.getServices(mDevice);
        Log.d("onConnected");
        if ( l == null || l.size() == 0){
            Log.d("no services, do discovery");
            mService.discoverServices(mDevice);  // assume success
        }else{
            onDiscovered();
        }
    }

    /**
     * Starts the Device Information read chain once per run of the app, using the static
     * IsSettingsRead. It returns false only when settings were already read or the service is not
     * bound. It also returns true when the model number characteristic is missing, and then only
     * marks settings as read. The caller waits 500 ms after true.
     */
    public boolean readSettings(){
        if(SettingsActivity.IsSettingsRead) return false;
        if(mService == null) return false;
        if(mModelNumberChar != null && mModelNumberChar.getImpl() != null){
            mService.readCharacteristic(mModelNumberChar);
            SettingsActivity.IsSettingsRead = true;
            isReadingSettings = true;
            return true;
        }else{
            Log.d("readSettings mModelNumberChar.getImpl() == null return ");

        }
        SettingsActivity.IsSettingsRead = true;
        return true;

    }
    /**
     * Clears TX timers and the queue, then closes the host activity.
     */
    private void onDisconnected(){

        Log.d("transparent activity disconnected, closing");
        mStartTime = null;
        mTempStartTime = null;
        mQueue.clear();
        getActivity().finish();
    }

    /**
     * Main setup after discovery. It collects the Device Information characteristics and records
     * whether the TRCBP service exists. If a chat service already exists, it attaches
     * mChatHandler. It starts setDefatultMode, whose 1 s initial wait lets the rest of this method
     * cache the control characteristics first. Then, by board id, it picks the data
     * characteristics and enables reliable burst either on the control point (70, via
     * notifications and onDescriptorWrite) or on the air patch (78).
     */
    private void onDiscovered(){

        updateView(DISMISS_CONNECTION_DIALOG, null);
        Log.d(" onDiscovered ActivityTransparent Bluebit.CHR_ISSC_TRANS_TX"+BluetoothConfig.CHR_ISSC_TRANS_TX);

        GattService service = mService.getService(mDevice,BluetoothConfig.SERVICE_ISSC_PROPRIETARY);
        mDeviceInfoService = mService.getService(mDevice, SettingsActivity.SERVICE_DEVICE_INFO );
        // getImpl() is null when the device lacks the service. The Device Information
        // characteristics and the TRCBP check are then skipped.
        if(mDeviceInfoService.getImpl() != null){
            mManufacturerNameChar = mDeviceInfoService.getCharacteristic(SettingsActivity.CHR_MANUFACTURE_NAME);

            mModelNumberChar = mDeviceInfoService.getCharacteristic(SettingsActivity.CHR_MODEL_NUMBER);
            mSerialNumberChar = mDeviceInfoService.getCharacteristic(SettingsActivity.CHR_SERIAL_NUMBER);
            mFirmwareRevisionChar = mDeviceInfoService.getCharacteristic(SettingsActivity.CHR_FIRMWARE_REVISION);

            mSoftwareRevisionChar = mDeviceInfoService.getCharacteristic(SettingsActivity.CHR_SOFTWARE_REVISION);
            mHardwareRevisionChar = mDeviceInfoService.getCharacteristic(SettingsActivity.CHR_HARDWARE_REVISION);
            mSystemIdChar = mDeviceInfoService.getCharacteristic(SettingsActivity.CHR_SYSTEM_ID);

            Log.d(" onDiscovered  mService.getServices(mDevice).size()"+ mService.getServices(mDevice).size());
            GattService serviceTRCBP = mService.getService(mDevice,BluetoothConfig.MCHP_TRCBP_SERVICE);
            if(serviceTRCBP.getImpl() != null){

                Log.d(" onDiscovered  serviceTRCBP isFWCoCSupported = true");
                SettingsActivity.isFWCoCSupported    =  true;

                for (int i=0; i <serviceTRCBP.getCharacteristics().size();i++) {
                    Log.v("bala CHARACTERISTIC____: "+((GattCharacteristic) serviceTRCBP.getCharacteristics().get(i)).getUuid());
                }

                mPSMChar = serviceTRCBP.getCharacteristic(BluetoothConfig.MCHP_TRCBP_CHAR);
                if(mPSMChar != null){
                    Log.d(" onDiscovered  mPSMChar ="+mPSMChar.toString() );
                }

            }else{
                Log.d(" onDiscovered  serviceTRCBP isFWCoCSupported = false");
                SettingsActivity.isFWCoCSupported    =  false;

            }
        }

        // An existing chat service is pointed at this fragment's handler and assumed connected, so
        // CoC writes are not dropped by handleCocWrite.
        if(activity.mChatService != null) {
            activity.mChatService.changeHandler(mChatHandler);
            isCoCConnected = true;
        }
        // isProfileChanged is true so setDefatultMode picks mTransCtrl from the cached control
        // characteristics.
        setDefatultMode(false, true);

        if (BluetoothConfig.board_id == 70 ) {
            mTransTx = service.getCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_TX);
            mTransRx = service.getCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_RX);
            mAirPatch = service.getCharacteristic(BluetoothConfig.CHR_AIR_PATCH);
            mTransCtrlCached = service.getCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_CTRL);
            // mTransCtrl starts as the GATT control point. setDefatultMode may swap it for the
            // TRCBP one.
            mTransCtrl = mTransCtrlCached;

            GattService serviceTRCBP = mService.getService(mDevice, BluetoothConfig.MCHP_TRCBP_SERVICE);
            if(SettingsActivity.isFWCoCSupported) {
                mCoCCtrlCached = serviceTRCBP.getCharacteristic(BluetoothConfig.MCHP_TRCBP_CTRL);
            }

            // Clearing the flag lets the descriptor write caused by enableNotification turn on
            // reliable burst again through enableTCP().
            enableTCP = false;
            enableNotification();

            Log.d(String.format("found Tx:%b, Rx:%b, AirPatch:%b, TxCtrl:%b ",(mTransTx != null) , (mTransRx != null)
                    , (mAirPatch != null) , (mTransCtrl != null)));

        } else if (BluetoothConfig.board_id == 78) {
            mTransTx = service.getCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_TX);
            mTransRx = service.getCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_RX);
            mAirPatch = service.getCharacteristic(BluetoothConfig.CHR_AIR_PATCH);


            // When the device has a separate air patch service, its characteristic replaces the
            // one found in the proprietary service.
            GattService airPatchService = mService.getService(mDevice,BluetoothConfig.SERVICE_ISSC_AIR_PATCH_SERVICE);
            if(airPatchService.getImpl() !=  null){
                mAirPatch = airPatchService.getCharacteristic(BluetoothConfig.CHR_AIR_PATCH);
            }
            Log.d(String.format("found Tx:%b, Rx:%b, AirPatch:%b" ,(mTransTx != null),(mTransRx != null),(mAirPatch != null)));
            BluetoothGatt gatt = (BluetoothGatt)mService.getGatt().getImpl();
            if(gatt != null){


                BluetoothGattCharacteristic nativeCharacteristic = (BluetoothGattCharacteristic) mAirPatch.getImpl();
                transmit.enableReliableBurstTransmit(gatt,nativeCharacteristic);
            }
        }
    }

    /**
     * Enables reliable burst on the native control characteristic. onDescriptorWrite calls it once
     * after notifications are set up. Nothing happens when the service has no native GATT object.
     */
    private void enableTCP(){
        BluetoothGatt gatt = (BluetoothGatt)mService.getGatt().getImpl();
        if(gatt != null){
            BluetoothGattCharacteristic nativeCharacteristic = (BluetoothGattCharacteristic) mTransCtrl.getImpl();
            transmit.enableReliableBurstTransmit(gatt,nativeCharacteristic);
        }
    }

    /**
     * Consumer callback for each queued transaction. The first one of a run (total_bytes 0) stamps
     * mTotalTime for throughput. With raw CoC the bytes go to the chat service. Descriptor
     * transactions write the descriptor, and reads read the characteristic. A characteristic write
     * uses the write type from settings. No-response writes, except to the air patch, go through
     * reliable burst, and with-response writes go straight to the service.
     */
    @Override
    public void onTransact(GattTransaction t) {
        if(total_bytes == 0){
            mTotalTime = Calendar.getInstance();
            Log.d("FIRST TRANSACTION curren time mTotalTime: "+mTotalTime.get(Calendar.MINUTE)+" : "+mTotalTime.get(Calendar.SECOND)+" : "+mTotalTime.get(Calendar.MILLISECOND));
            if(current_MODE != LeService.Modes.loopback) {
                // Loopback does not re-arm the TX completion this way, so its results come from
                // compareFileLoopback.
                throughput_update = true;
            }
        }

        if(SettingsActivity.isRawCocEnabled) {
            handleCocWrite(t.value);
            return;
        }

        if (t.isForDescriptor()) {
            GattDescriptor dsc = t.desc;
            boolean success = mService.writeDescriptor(dsc);
            Log.d("writing " + dsc.getCharacteristic().getUuid().toString() + " descriptor:" + success);
        } else {
            t.chr.setValue(t.value);
            new String(t.value);
            if (t.isWrite) {
                int writeType;
                // The setting chooses acknowledged writes (WRITE_TYPE_DEFAULT) or unacknowledged
                // ones (WRITE_TYPE_NO_RESPONSE) for every data chunk.
                if (SettingsActivity.isFileWriteWithResponse) {
                    writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                } else {
                    writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                }
                t.chr.setWriteType(writeType);

                // write without response goes through reliable burst, except for the air patch
                if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        && !t.chr.getUuid().equals(BluetoothConfig.CHR_AIR_PATCH)) {
                    synchronized (mQueue) {
                        // In loopback, a write while no completion runnable is armed is logged as
                        // a timeout. The transaction is dropped and the button left as STOP, so
                        // the user must stop and restart.
                        if (mRunnable == null && current_MODE == LeService.Modes.loopback) {
                            Log.d("Multilink timeout error");
                            msgShow("TRANSACTION", " Timeout error!");
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("Set button state: Stop");
                                        mBtnStart.setEnabled(true);
                                        mBtnStart.setText("STOP");
                                    }
                                });
                            } else {
                                Log.d("Failed to change to stop state");
                            }
                            return;
                        }
                        // When reliable burst cannot send now, or refuses the chunk, the
                        // transaction goes back to the front and onConsumed is called, as a write
                        // callback would. The same chunk then stays first in line.
                        if (!transmit.canSendReliableBurstTransmit()
                                || !transmit.reliableBurstTransmit(t.value, (BluetoothGattCharacteristic) t.chr.getImpl())) {
                            // not ready yet, or the write was refused: requeue this transaction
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
     * Background setup after discovery or a settings change. After 1 s it stops if the device is
     * still bonding and lets mBondReceiver rerun discovery. It reads device settings, waiting 500
     * ms if a read began. On a profile change it picks the control characteristic, may start the
     * L2CAP client and enables TRCBP control notifications. Finally it applies the mode and
     * unlocks START when a test file exists.
     */
    private void setDefatultMode(boolean isWait , boolean isProfileChanged){

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(1000);
                    Log.d("setDefatultMode : Bond state = "+mDevice.getBondState()+" isParingInProgres="+isParingInProgress);
                    if(mDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                        isParingInProgress = true;
                        Log.d("setDefatultMode : Bond state = "+mDevice.getBondState());
                        return;
                    }

                    if(readSettings())
                    {
                        Thread.sleep(500);
                    }

                    Log.d("setDefatultMode current_MODE=" +current_MODE + " isProfileChanged ="+isProfileChanged);

                    if(isProfileChanged){
                        boolean isCoCStarted=false;
                        if(SettingsActivity.isRawCocEnabled) {
                            // The client is started only when no chat service exists and the API
                            // level is above 28, because LE CoC channels need API 29. It then
                            // waits 1 s before notifications are enabled.
                            if((activity.mChatService == null) && (android.os.Build.VERSION.SDK_INT > 28)) {
                                leCocClientConnect();
                                isCoCStarted = true;
                            }
                            mTransCtrl = mCoCCtrlCached;
                        }else if(SettingsActivity.isRawCocEnabled == false){

                            mTransCtrl = mTransCtrlCached;

                        }
                        // Records the applied profile, so onStart can detect the next change.
                        prevIsCoCenabled = SettingsActivity.isRawCocEnabled;

                        if(isCoCStarted) {
                            Log.d("setDefatultMode isCoCProcessed=" + isCoCStarted);
                            Thread.sleep(1000);
                        }
                        if(SettingsActivity.isRawCocEnabled) {
                            enableCocCtrlNotifiation();
                        }
                        Thread.sleep(500);
                    }
                    enableTransferMode(current_MODE);


                    msgShow("\n" + SettingsActivity.getWriteRespDescritionForFileMode(), "");
                    mFilePath = SettingsActivity.getDefaultFileSetting();
                    // A null path means settings found no test file. The user is told where to put
                    // one, and START stays disabled while the tab is unlocked.
                    if (mFilePath == null) {
                        //No test file available, tell the user to provide one.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Please put the test files in /mchp folder and proceed", Toast.LENGTH_LONG).show();
                                msgShow("Please put the test files in /mchp folder and proceed", "\n");
                                TransparentActivityTab activity = (TransparentActivityTab) getActivity();

                                activity.isInitCompleted = true;
                                activity.enableTabNav(1);
                            }
                        });
                    } else {

                        //Unlock button
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mBtnStart.setEnabled(true);
                                TransparentActivityTab activity = (TransparentActivityTab) getActivity();
                                activity.isInitCompleted = true;
                                activity.enableTabNav(1);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
        }).start();

    }

    /**
     * Records the mode and refreshes the status line on the UI thread. Only UART sets anything up
     * here, by arming its receive side and sending the mode commands before any START press. The
     * other modes send their commands from their start methods. It returns early if the fragment
     * has lost its activity.
     */
    private void enableTransferMode(LeService.Modes modes) {
        Log.d("enableTransferMode current_MODE=" +current_MODE );
        Log.d("new mode="+modes);
        current_MODE = modes;
        if(getActivity() == null){
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatus();

            }
        });
        switch (modes){
            case checksum:
                break;
            case loopback:
                break;
            case fixed_pattern:
                break;
            case UART:


                uartPrepareForReceive(true);

                break;
        }
    }

    /**
     * Cancels a run on the UI thread. Outside UART it sends the transmission stop. It destroys the
     * queue and resets TX counters. Outside UART it also cancels the pending completion, clears RX
     * timers and closes the received file. It then sends the mode's disable command with pauses,
     * creates a new queue and restores the button, tab and labels. UART keeps its armed receive
     * and received-byte count, so receiving can go on.
     */
    private synchronized void handleStop(){
        Log.d("handleStop current_MODE=" +current_MODE );

        mBtnStart.setEnabled(false);
        isStopProgres = true;

        if(current_MODE != LeService.Modes.UART) {
            mService.BLE_Data_Transmission_Stop(mTransCtrl);

        }
        msgShow("\nData tranfer cancelled.","");
        mCheckSum = 0;
        mStartTime = null;
        mTempStartTime = null;
        mQueue.destroy();
        if(current_MODE != LeService.Modes.UART){
            total_received_bytes =  0;
        }
        total_bytes = 0;
        mSuccess = 0;
        mFail = 0;
        mTotalTime = null;
        mEndTime  = null;
        sampleRateTX = 0;

        if(current_MODE != LeService.Modes.UART) {


            // Removing the callback stops a stale completion from comparing a half-received file
            // after the stop.
            if(mRunnable != null && mHandler !=null){
                mHandler.removeCallbacks(mRunnable);
            }
            mRunnable =  null;
            mStartTimeRX = null;
            mTotalTimeRX = null;
            mEndTimeRX = null;
            closeStream();
        }
        if(current_MODE == LeService.Modes.checksum){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mService.Disable_checksum_function(mTransCtrl);
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
            e.printStackTrace();
            }

        }
        if(current_MODE == LeService.Modes.loopback){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mService.Disable_Loopback_Mode(mTransCtrl);
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        if(current_MODE == LeService.Modes.fixed_pattern){

            mService.Disable_FixedPattern_Mode(mTransCtrl);
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        LeService.Modes modes = LeService.Modes.UART;

        // The old queue was destroyed above, and write and onTransact read mQueue, so a new queue
        // is needed before the next run.
        mQueue = new TransactionQueue(this);

        mBtnStart.setEnabled(true);
        mBtnStart.setText("START");
        ((TransparentActivityTab) getActivity()).enableTabNav(1);
        mRXThroughPutText.setText(RX_DEFAULT_TEXT);
        mTXThroughPutText.setText(TX_DEFAULT_TEXT);
        total_bytes = 0;
        if(current_MODE != LeService.Modes.UART) {
            total_received_bytes = 0;
        }
        isStopProgres = false;

    }

    /**
     * Handles control-point responses whose first byte is 0x80. Checksum: a 3-byte response is
     * ignored, and otherwise byte 3 holds the device's checksum. Fixed pattern: bytes 1 and 2
     * select the case, and bytes 3 and 4 hold the device's last count. UART: two known patterns
     * are logged and nothing else happens. Each case that acts sends the mode's disable command
     * afterwards.
     */
    private void handleResponse(byte[] value){
        Log.d("handleResponse current_MODE=" +current_MODE );
        switch (current_MODE){
            case checksum:

                // A zero checksum byte or a stop already under way is ignored. Otherwise the
                // transmission is stopped, this side's checksum is sent and the two are compared.
                // The run is then marked finished before checksum mode is disabled.
                if(value.length == 3) return;
                byte receiveChecksum = value[3];
                if(receiveChecksum == 0x00){
                    Log.d("handleResponse IGNORE receivedChecksum == (byte)0x00");
                    return;
                }
                if(isStopProgres){
                    Log.d("handleResponse IGNORE isStopProgres == true");
                    return;
                }
                try {
                    mService.BLE_Data_Transmission_Stop(mTransCtrl);
                    Log.d("Checksum="+mCheckSum+"receivedChecksum"+receiveChecksum);
                    msgShow("\nSend checksum","");
                    mService.BLE_Data_Transmission_Checksum(mTransCtrl,mCheckSum);
                    if(mCheckSum == receiveChecksum)
                    {
                        msgShow("\n"+Util.getTimeFormatStr(Calendar.getInstance())+" [TX] - "+"Compare checksum : PASS","");

                    }else{

                        msgShow("\n"+Util.getTimeFormatStr(Calendar.getInstance())+" [TX] - "+"Compare checksum : FAIL","");
                    }

                    isStopProgres = true;
                    mService.Disable_checksum_function(mTransCtrl);

                    Thread.sleep(500);

                    // Only enabling is needed, since checksum runs keep the "START" label
                    // throughout.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBtnStart.setEnabled(true);
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                break;
            case fixed_pattern:

                // Once a stop is under way, fixed-pattern responses are ignored. With bytes 1 and
                // 2 equal to 0x05 and 0x00 the response is logged and nothing else is done.
                if(isStopProgres) return;
                boolean isSussfull_Start = (((byte)0x05==value[1])&((byte)0x00== value[2]));
                if(isSussfull_Start){

                    Log.d("STOP Data received fixed_pattern");
                    return;
                }
                // Bytes 1 and 2 equal to 0x03 and 0x02 carry the device's last count. On the TRCBP
                // path a 300 ms pause comes first.
                isSussfull_Start = (((byte)0x03)==value[1])&((byte)0x02== value[2]);
                if(isSussfull_Start) {

                    if(SettingsActivity.isRawCocEnabled) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                    }
                    byte[] receivedCount    =  new byte[2]  ;
                    receivedCount[0]    =   value[3];
                    receivedCount[1]    =   value[4];
                    Log.d("Rcv the last COUNT number "+Util.BytesToHex(receivedCount));
                    Log.d("Send the last COUNT number "+Util.BytesToHex(mCounterFixedPattern));

                //Send the last pattern count back
                mService.BLE_Data_Transmission_CounterData(mTransCtrl,mCounterFixedPattern);
                // The stored counter is printed as a number: if BytesToHex gives "012C", the log
                // shows 300. The comparison below uses the same hex strings, ignoring letter case.
                msgShow("\n Last count number = "+Integer.parseInt(Util.BytesToHex(mCounterFixedPattern), 16),"");

                // Log the complete data.
                logFileTransferRXCompleteDetails();
                String msg;
                if (Util.BytesToHex(receivedCount).equalsIgnoreCase(Util.BytesToHex(mCounterFixedPattern))) {
                msg = "\n" + Util.getTimeFormatStr(Calendar.getInstance()) +" [Fixed data pattern]"+" Compare data : PASS";
                } else {
                    msg = "\n" + Util.getTimeFormatStr(Calendar.getInstance()) +" [Fixed data pattern]"+ " Compare data : FAIL";
                }
                msgShow(msg,"");

                    mService.Disable_FixedPattern_Mode(mTransCtrl);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            break;
            case UART:

                // In UART mode these responses are only logged and no state changes.
                isSussfull_Start = (((byte)0x05==value[1])&((byte)0x01== value[2]));
                if(isSussfull_Start){
                    Log.d("START Data received fixed_pattern");
                    return;
                }
                 isSussfull_Start = (((byte)0x05==value[1])&((byte)0x00== value[2]));
                if(isSussfull_Start) {
                    Log.d("STOP Data received fixed_pattern");
                }

                break;

        }

    }

    /**
     * Refuses to start while TX bytes from an earlier run are still counted, and asks the user to
     * stop first. Otherwise it resets TX counters and labels, locks the button and tab, and
     * dispatches to the start method for the current mode.
     */
    private void handleStart(){
        Log.d("handleStart current_MODE=" +current_MODE );

        if(total_bytes != 0) {
            mBtnStart.setEnabled(true);
            msgShow("\nReset data", ",Press stop button and restart");
            return;
        }

            sampleRateTX = 0;
            total_bytes = 0;
            mBtnStart.setEnabled(false);
            ((TransparentActivityTab) getActivity()).disableTabNav(1);
            mRXThroughPutText.setText(RX_DEFAULT_TEXT);
            mTXThroughPutText.setText(TX_DEFAULT_TEXT);

            switch (current_MODE) {
                case checksum:
                    startChecksumTransfer();
                    break;
                case loopback:
                    startLoopBackFileTransfer();
                    break;
                case fixed_pattern:
                    startFixedPattermFileTransfer();
                    break;
                case UART:
                    startUartFileTransfer();
                    break;

            }

    }
    /**
     * Returns the last path segment. Only Error is caught, so a null path throws its
     * NullPointerException to the caller.
     */
    private String getFileNameForPath(String filePath) {
        try {
            File file = new File(filePath);
            String fileName = file.getName();
            return fileName;
        }catch (Error error){
            error.printStackTrace();
            return null;
        }


    }
    /**
     * File.length() returns 0 for a missing file, so a bad path is logged as size 0.
     */
    private long getFileSizeForPath(String filePath) {
        try {
            File file = new File(filePath);
            return file.length();
        }catch (Error error){
            error.printStackTrace();
            return 0;
        }
    }
    /**
     * Sends a chunk over the CoC chat service, or drops it while the channel is not connected. The
     * chat service reports a finished write as MESSAGE_WRITE to ChatHandler, which feeds it
     * through onCharacteristicWrite, so CoC and GATT bytes are counted the same way.
     */
    private void handleCocWrite(byte[] data){

        Log.d(TAG, "handleCocWrite: isCoCConnected ="+isCoCConnected);
        if(!isCoCConnected){
            Log.d(TAG, "handleCocWrite: isCoCConnected == false");
            return;
        }

        Log.d(TAG, "handleCocWrite: device="+data.length);
        activity.mChatService.write(data);

    }

    /**
     * Starts the L2CAP CoC client on the UI thread. The PSM from settings is parsed as hex, so
     * "0080" becomes 128. A new chat service is created with mChatHandler and stored on the host
     * activity.
     */
    private void leCocClientConnect( ) {

        Log.d(TAG, "leCocClientConnect: device="+mDevice+", mSecure="+false);

        if(mDevice == null){
            Log.e(TAG, "leCocClientConnect: mDevice is null");
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // SettingsActivity.PSM is filled as a hex string in onCharacteristicRead, which is
                // why radix 16 is used here.
                mPsm = Integer.parseInt(SettingsActivity.PSM,16);
                Log.d(TAG, "leCocClientConnect: PSM="+mPsm);
                activity.mChatService = new BluetoothChatService( getActivity(),mChatHandler,true);
                activity.mChatService.connect(mDevice,false,mPsm);
            }
        });
    }


    /**
     * Sends CoC data down the GATT notification path. The value is set on mTransTx and the
     * listener is called with a null Gatt, which onCharacteristicChanged does not read.
     */
    private void handleMessageRead(byte[] data){

        mTransTx.setValue(data);
        mListener.onCharacteristicChanged(null,mTransTx);
    }

    /**
     * Reports a finished CoC write as a successful write to mTransRx (status 0 is GATT_SUCCESS),
     * so it is counted and consumed like a GATT write.
     */
    private void handleMessageWrite(byte[] data){

        mTransRx.setValue(data);
        mListener.onCharacteristicWrite(null,mTransRx,0);

    }

    /**
     * Enables notifications on the TRCBP control characteristic, using the same CCCD constant as
     * enableNotification.
     */
    private void enableCocCtrlNotifiation(){
        Log.d("calling enableCocCtrlNotifiation mService.setCharacteristicNotification:Activity Transperent");
        Log.d("set notification:"+mService.setCharacteristicNotification(mCoCCtrlCached, true));
        // enable cccd's
        GattDescriptor cccd = mCoCCtrlCached.getDescriptor(BluetoothConfig.DES_CLIENT_CHR_CONFIG);
        byte[] val = cccd.getConstantBytes(22919);
        cccd.setValue(val);
        mService.writeDescriptor(cccd);
    }


    /**
     * Turns the TRCBP control notifications off, locally and through its CCCD, using the constant
     * that onDescriptorWrite treats as the disabled value.
     */
    private void disableCocCtrlNotifiation(){
        Log.d("calling disableCocCtrlNotifiation mService.setCharacteristicNotification:Activity Transperent");
        Log.d("set notification:"+mService.setCharacteristicNotification(mCoCCtrlCached, false));
        // disable cccd's
        GattDescriptor cccd = mCoCCtrlCached.getDescriptor(BluetoothConfig.DES_CLIENT_CHR_CONFIG);
        byte[] val = cccd.getConstantBytes(22920);
        cccd.setValue(val);
        mService.writeDescriptor(cccd);
    }

    /**
     * Acts only after setDefatultMode found the device bonding. Once bonded, it waits 300 ms and
     * reruns onDiscovered, which restarts setup. If bonding ends with no bond, the screen is
     * closed. It runs on the main thread, so the wait blocks it briefly.
     */
    private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.d("onReceive "+action);
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            {

                if(isParingInProgress == false)
                {
                    Log.d("onReceive Bonding IGNORE isParingInProgress == false");
                    return;
                }
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDING) {
                    Log.d("Bonding...");
                    BluetoothDevice mDevice = TextFileFragment.this.mDevice;

                } else if (state == BluetoothDevice.BOND_BONDED) {
                    Log.d("Bonded!!!");
                    isParingInProgress = false;

                    try {

                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    onDiscovered();

                } else if (state == BluetoothDevice.BOND_NONE) {
                    Log.d("Bond Fail");
                    isParingInProgress = false;
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * Wraps received bytes in a message for msgTransHandler. A null bundle becomes an empty one,
     * so the handler's null check always passes.
     */
    public void processTransRxMsg(int what , Bundle bundle)
    {
        if (bundle == null)
            bundle = new Bundle();

        Message msg = msgTransHandler.obtainMessage(what);
        msg.what = what;
        msg.setData(bundle);
        msgTransHandler.sendMessage(msg);
    }

    /**
     * Forwards the bytes from a message as a BLE_TRANS_DATA broadcast. setPackage keeps delivery
     * inside this app's package.
     */
    class transparentRxHandlerRemoteMode extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            if (bundle == null) {
                Log.d(TAG, "transparentRxHandler handled a message without information");
                return;
            }
            Log.d(TAG, bundle.getByteArray(TextFileFragment.TRANS_RX_BYTES).toString());
            Intent intent = new Intent(TextFileFragment.BLE_TRANS_DATA);
            intent.putExtra(TextFileFragment.BLE_RX_BYTES, bundle.getByteArray(TRANS_RX_BYTES));
            // keep the broadcast inside this app
            intent.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Receives GATT callbacks from LeService, registered in onServiceConnected and removed in
     * onDestroyView. The callbacks move the queue along, count bytes and route control-point
     * events.
     */
    class GattListener extends Gatt.ListenerHelper {
        GattListener(){
            super("ActivityTransparent");
        }

        @Override
        public void onConnectionStateChange(Gatt gatt, int status, int newState) {
            Log.d("onConnectionStateChange DATA TRANSFER called newState: "+newState+"Bond state = "+gatt.getDevice().getBondState()+" status"+status);
           if(!mDevice.getAddress().equals(gatt.getDevice().getAddress())){  // multiple gatt instances need to check address

               return;
           }
            if(newState == BluetoothProfile.STATE_DISCONNECTED && !reTry) {
                TransparentActivityTab activity = (TransparentActivityTab) getActivity();
                if(activity.mChatService != null) {
                    activity.mChatService.stopReadingLoopConnected();
                }
                mService.releaseGatt();
                // This flag makes onDestroyView take its back-key branch and release the chat
                // service as well.
                activity.isBackKeyPressed = true;

                getActivity().finish();
                if(activity.isSettingsLaunched){
                    Log.d("onConnectionStateChange: activity.isSettingsLaunched  ");
                    Intent rxCompletedIntent = new Intent(SettingsActivity.ACTION_LE_DISCONNECT);
                    rxCompletedIntent.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(rxCompletedIntent);
                    activity.isSettingsLaunched = false;
                }
            }else {
                if (reTry == true) {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        mService.connectGatt(getActivity(), false, mDevice);
                    } else {

                        transmit = null;
                        Log.d("ReliableBurstData :DATA TRANSFER");
                        transmit = new ReliableBurstData();
                        transmit.setListener(transmitListener);
                        // onConnected runs before the board id is set on the new helper.
                        // onDiscovered may run straight away when services are cached.
                        onConnected();
                        Log.d("setting board id for trnasmitdata" + BluetoothConfig.board_id);

                        transmit.setBoardId(BluetoothConfig.board_id);

                        reTry = false;
                    }
                    return;
                }

                if (newState == BluetoothProfile.STATE_CONNECTED) onConnected();
                else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(Gatt gatt, int status) {
            onDiscovered();
        }

        @Override
        public synchronized void onCharacteristicWrite(Gatt gatt, GattCharacteristic chr, int status) {
            if(isInitProgress) return;
            if(status == BluetoothGatt.GATT_SUCCESS){
                // A successful write ends any authentication retry.
                reTry = false;
                }
            byte[] charValue = chr.getValue();

            if(charValue.length == 1 && charValue[0] == 0x14){
                return;
            }
            // decode
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)chr.getImpl();

            if (transmit.isReliableBurstTransmit(ch))
            {
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        int sampleRate = BluetoothConfig.board_id;
                    }

                    if(BluetoothConfig.board_id != 78) {
                        Log.d(" total_bytes=" + total_bytes + "charac.getValue().length=" + chr.getValue().length);
                    }

                    Log.d("onCharacteristicWrite isReliableBurstTransmit success transmit.isBusy() "+transmit.isBusy());
                    if(!transmit.isBusy()) {
                        if(chr.getUuid().equals(BluetoothConfig.CHR_AIR_PATCH)) {
                            enableNotification();
                        }
                    }

                }
            }
            else{

                if (chr.getUuid().equals(BluetoothConfig.CHR_AIR_PATCH)) {
                    Log.i("Write AirPatch Characteristic:" + status);
                } else if(chr.getUuid().equals(BluetoothConfig.CHR_ISSC_TRANS_CTRL) ||
                                 chr.getUuid().equals(BluetoothConfig.MCHP_TRCBP_CTRL)){
                    // control point writes are not counted as data

                }
                else  {
                    Log.d("onCharacteristicWrite, uuid=" + chr.getUuid().toString());
                        // written to gatt stack or error
                        if (status == BluetoothGatt.GATT_SUCCESS)
                        {
                            mSuccess += chr.getValue().length;
                        }
                        else {
                            mFail += chr.getValue().length;
                        }

                        // When stopping on the TRCBP path, late writes reset total_bytes and
                        // return before onConsumed, so they leave nothing counted.
                        if (isStopProgres) {
                            Log.d("isStopProgres:true");
                            if(SettingsActivity.isRawCocEnabled){

                                Log.d("[TRCBP]Stop. Ignore the data");
                                total_bytes = 0;

                                return;
                            }
                        }
                        total_bytes += chr.getValue().length;
                                                Log.d("! CHR_ISSC_TRANS_CTR total_bytes:" + total_bytes + "charac.getValue().length=" + chr.getValue().length);
                            // Example line: "244 bytes , success= 4880, fail= 0, pending= 12,
                            // TOTAL=4880". pending is the queue size before this entry is
                            // consumed.
                            String did = String.format("%d bytes , success= %d, fail= %d, pending= %d, TOTAL=%d",
                                    chr.getValue().length, mSuccess, mFail, mQueue.size(),total_bytes);
                            didGetData(did);
                }




                // Consuming lets the queue hand the next transaction to onTransact.
                synchronized (mQueue) {
                    mQueue.onConsumed();
                }
            }
        }

        @Override
        public void onCharacteristicRead(Gatt gatt, GattCharacteristic chr, int status) {
            if(isReadingSettings){

                Log.d("onCharacteristicRead"+new String(chr.getValue()));


                if(chr.getImpl() == mModelNumberChar.getImpl()){

                    SettingsActivity.setModelNumber(new String(chr.getValue()));
                    if(mFirmwareRevisionChar != null)
                    mService.readCharacteristic(mFirmwareRevisionChar);
                }
                if(chr.getImpl() == mFirmwareRevisionChar.getImpl()){

                    SettingsActivity.setFirmwareRevision(new String(chr.getValue()));
                    if(SettingsActivity.isFWCoCSupported) {
                        if (mPSMChar != null)
                            mService.readCharacteristic(mPSMChar);
                    }else{
                        Log.d(" bala done isReadingSettings : false"+SettingsActivity.PSM);
                        isReadingSettings = false;
                    }

                }
                if(SettingsActivity.isFWCoCSupported) {
                    if (chr.getImpl() == mPSMChar.getImpl()) {

                        // The PSM is stored as a hex string, which leCocClientConnect parses back
                        // with radix 16.
                        SettingsActivity.PSM = HexTool.byteArrayToHexString(chr.getValue());
                        Log.d(" bala done isReadingSettings false PSM : "+SettingsActivity.PSM);
                        isReadingSettings = false;
                    }
                }
                return;

            }

            Log.d("onCharacteristicRead");
            Log.d("read char, uuid=" + chr.getUuid().toString());
            byte[] value = chr.getValue();
            Log.d("get value, byte length:" + value.length);
            for(int i = 0; i < value.length; i++){
                Log.d("["+i+"]" + Byte.toString(value[i]));
            }
            synchronized (mQueue) {
                mQueue.onConsumed();
            }
        }

        @Override
        public void onDescriptorWrite(Gatt gatt,GattDescriptor desc,int status){
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) desc.getCharacteristic().getImpl();
            Log.d("onDescriptorWrite status= "+status);
            if(BluetoothConfig.board_id == 70 && enableTCP == false ){
                enableTCP = true;
                enableTCP();
            }

            if(status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION){
                reTry = true;
                return;
            }
            if(reTry == true && status == 133){
                mService.disconnect(mDevice);
                return;
            }
            if (transmit.isReliableBurstTransmit(ch))
            {
                if (status == BluetoothGatt.GATT_SUCCESS && !transmit.isBusy()) {

                    if (mQueue.size() > 0)
                    {
                        mQueue.process();
                    }
                    else {
                        enableNotification();
                    }
                }
            }else {

                mQueue.onConsumed();
                if (desc.getCharacteristic().getUuid().equals(BluetoothConfig.CHR_AIR_PATCH)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i("Write AirPatch Descriptor Success");
                    }
                } else {
                    // path notification
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        byte[] val = desc.getValue();
                        if (Arrays.equals(val, desc.getConstantBytes(22919))) {
                            // notifications enabled
                        } else if (Arrays.equals(val, desc.getConstantBytes(22920))) {
                            // notifications disabled
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(Gatt gatt, GattCharacteristic charc) {

            if(charc.getUuid().equals(BluetoothConfig.CHR_ISSC_TRANS_TX)){
                byte[] value = charc.getValue();
                total_received_bytes += value.length;
                Log.d("get value, RX byte length:" + value.length);
                Log.d("total_received_bytes : "+ total_received_bytes);
                boolean throughPutMsgShow = SettingsActivity.isFileEnableLogs;
                if(RemoteCommandModeController.isEnabled_RemoteCommandMode){
                    //Send this data to remote mode
                 Bundle messageBody = new Bundle();
                    // The key must match TRANS_RX_BYTES, which transparentRxHandlerRemoteMode
                    // reads.
                    messageBody.putByteArray("trans_RX_bytes",charc.getValue());
                    processTransRxMsg(TRANS_CTRLPT_MESSAGE, messageBody);
                }else {
                    onReciveData(charc.getValue());
                }
                //Log rx data.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Notifications that arrive while no completion is armed are counted but
                        // not timed.
                        if( mRunnable != null) {
                            if (mStartTimeRX == null) {
                                mStartTimeRX = Calendar.getInstance();
                                logFileTransferRXtStartDetails();
                                Log.d(" mStartTimeRX:  "+mStartTimeRX.get(Calendar.MINUTE)+" : "+mStartTimeRX.get(Calendar.SECOND)+" ; "+mStartTimeRX.get(Calendar.MILLISECOND));

                            }
                            mEndTimeRX = Calendar.getInstance();

                            if (mHandler == null) {
                                // The first time through, the handler is created on the main
                                // thread and the completion gets a 50 s delay, so the wait for the
                                // start of a slow reply is longer.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHandler = new Handler();
                                        mHandler.postDelayed(mRunnable, 50000);

                                    }
                                });

                            } else {
                                // Each notification restarts the idle timer. With
                                // write-with-response the delay is index + 3 seconds (index 1
                                // gives 4 s). Otherwise it is index + 2 seconds below index 4
                                // (index 1 gives 3 s) and (index − 2) × 5 seconds from 4 up (index
                                // 5 gives 15 s).
                                mHandler.removeCallbacks(mRunnable);
                                if(SettingsActivity.isFileWriteWithResponse){

                                    mHandler.postDelayed(mRunnable, ((SettingsActivity.defaultDataTimeoutINDEX + 2) + 1) * 1000);

                                }else{
                                    if(SettingsActivity.defaultDataTimeoutINDEX < 4){
                                        mHandler.postDelayed(mRunnable, ((SettingsActivity.defaultDataTimeoutINDEX + 2)) * 1000);
                                    }else {
                                        mHandler.postDelayed(mRunnable, ((SettingsActivity.defaultDataTimeoutINDEX - 2)* 5) * 1000);
                                    }
                                }

                            }

                            // In remote command mode the throughput label is not updated, because
                            // the data is forwarded rather than measured here.
                            if(!RemoteCommandModeController.isEnabled_RemoteCommandMode) {
                                udpateRXThrouputData(false);
                            }


                        }

                    }
                });

            }
            if (BluetoothConfig.board_id == 70) {
                if(charc.getUuid().equals(BluetoothConfig.CHR_ISSC_TRANS_CTRL) ||
                        charc.getUuid().equals(BluetoothConfig.MCHP_TRCBP_CTRL) ) {

                    byte[] value = charc.getValue();
                    if(!BluetoothConfig.isLogPerfMode) Log.d("onCharacteristicChanged TRANS_CTRL val= " + HexTool.byteArrayToHexString(value));

                    //process Complete events
                    if (value[0] == (byte) 0x80) {

                        if (charc.getUuid().equals(BluetoothConfig.CHR_ISSC_TRANS_CTRL)) {
                            Log.d("onCharacteristicChanged TRANS_CTRL val= " + charc.getUuid());
                        } else if (charc.getUuid().equals(BluetoothConfig.MCHP_TRCBP_CTRL)) {
                            Log.d("onCharacteristicChanged CoC TRCBP TRANS_CTRL val= "+charc.getUuid());
                        }

                        // The 0x80 first byte separates mode responses from reliable burst events
                        // on the same characteristic.
                        handleResponse(value);
                    } else {
                        transmit.decodeReliableBurstTransmitEvent(charc.getValue());
                    }
                }
            }
            else if (BluetoothConfig.board_id == 78) {
                if (charc.getUuid().equals(BluetoothConfig.CHR_AIR_PATCH))
                {
                    transmit.decodeReliableBurstTransmitEvent(charc.getValue());
                }
            }
        }
    }

    /**
     * When the bind completes, it stores the service and registers the GATT listener before
     * checking the connection. It then continues with onConnected, or closes the screen through
     * onDisconnected if the device is disconnected.
     */
    class  SrvConnection implements ServiceConnection{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((LeService.LocalBinder)service).getService();
            mService.addListener(mListener);
            Log.d("onServiceConnected");
            if (mService.getConnectionState(mDevice) == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected();
            } else {
                Log.d("already connected");
                onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("Gatt Service disconnected");
        }

    }

    /**
     * Created in onCreateView on the UI thread, so its messages run there and may touch views.
     * APPEND_MESSAGE adds the text and scrolls so the last line sits at the bottom. Example: 30
     * lines of 40 px end at 1200, so a view 800 px tall scrolls to 400.
     */
    class ViewHandler extends Handler  {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            if (b == null) {
                Log.d("ViewHandler handled a message without information");
                return;
            }
            if (msg.what == SHOW_CONNECTION_DIALOG) {
                onCreateDialog(CONNECTION_DIALOG);
            } else if (msg.what == DISMISS_CONNECTION_DIALOG) {

                // The DISMISS branch only acts while a dialog exists and is showing.
                if(mConnectionDialog != null){
                    if(mConnectionDialog.isShowing()) {
                        onCreateDialog(CONNECTION_DIALOG);
                    }

                }
            }else if (msg.what == APPEND_MESSAGE) {

                CharSequence info = b.getCharSequence(INFO_CONTENT);
                if (info != null) {
                    appendMsg(info);
                    int scrollAmount = mMsg.getLayout().getLineTop(mMsg.getLineCount()) - mMsg.getHeight();
                    if (scrollAmount > 0)
                        mMsg.scrollTo(0, scrollAmount);
                }
            }


        }
    }

    /**
     * Posts a message to ViewHandler. An empty bundle replaces null so the handler's null check
     * does not drop the message.
     */
    public void updateView(int id, Bundle data) {
        if (data == null)
            data = new Bundle();

        Message msg = mViewHandler.obtainMessage(id);
        msg.what = id;
        msg.setData(data);
        mViewHandler.sendMessage(msg);
    }


    /**
     * Handles CoC chat service events on the main thread. A state change sets isCoCConnected,
     * which handleCocWrite checks. A finished write is counted through handleMessageWrite, and
     * received data goes through handleMessageRead. Reads with no bytes, and events after the
     * fragment has lost its activity, are dropped.
     */
    private class ChatHandler  extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "ChatHandler.handleMessage: msg="+msg);

            int arg1 = msg.arg1;
            switch (msg.what) {

                case BluetoothChatService.MESSAGE_STATE_CHANGE: // state change
                    if(arg1 == BluetoothChatService.STATE_CONNECTED){ // connected
                        isCoCConnected = true;
                    }
                    else {
                        isCoCConnected = false;

                    }
                    Log.d(TAG, "ChatHandler isCoCConnected"+isCoCConnected+"state="+arg1);
                    break;

                case BluetoothChatService.MESSAGE_WRITE: // message written
                    byte[] writeBuf = (byte[]) msg.obj;
                    if (getActivity() == null) {
                        Log.d(TAG, "ChatHandler.write: getActivity() == null) return");
                        return;
                    }
                    handleMessageWrite(writeBuf);
                    break;
                case BluetoothChatService.MESSAGE_READ: // message read
                    byte[] readBuf = (byte[]) msg.obj;
                    int readData = msg.arg1;
                    if( readData < 1 ){
                        return;
                    }
                    if (getActivity() == null) {
                        Log.d(TAG, "ChatHandler.read: getActivity() == null) return");
                        return;
                    }
                    // arg1 is the number of valid bytes, so only that part of the buffer is passed
                    // on.
                    byte[] dataBuff = Arrays.copyOfRange(readBuf,0,readData);
                    handleMessageRead(dataBuff);
                    break;
            }
        }
    }
}
