/*
 * Runs a BLE peripheral-side test screen that sends a selected text file to the connected central
 * as GATT notifications, receives a file the central writes back, and times both directions.
 * Pressing START loads the file into a byte list and calls TransmitData, which sends one MTU-sized
 * chunk per call; each successful onNotificationSent then triggers the next chunk until the sent
 * count reaches the list size. Writes to the RX characteristic are appended to a buffer. Meanwhile
 * a credit loop on a background HandlerThread and a one-second idle timer on the main thread keep
 * granting downlink credit; three idle ticks end the receive, compare the data with the matching
 * local file and reset state. The service is bound on a delayed background thread, so
 * mPeripheralService is set only after onServiceConnected, and onDestroyView unbinds it and quits
 * both threads.
 */
package com.microchip.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.microchip.R;
import com.microchip.impl.GattServer;
import com.microchip.impl.LePeripheralService;
import com.microchip.impl.LeService;
import com.microchip.util.HexTool;
import com.microchip.util.Log;
import com.microchip.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * Transfer state lives in plain fields shared by the UI thread, the two HandlerThreads and the
 * GATT server callbacks. TransmitData, the STOP path and the bind/unbind steps synchronize on this
 * instance; the other accesses take no lock.
 */
public class PeripheralTextFileFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final int REQUEST_ENABLE_BT = 1;
    private String mParam1;
    private String mParam2;

    /**
     * Created in initialize, registered with the service in onServiceConnected, and removed in
     * onDestroyView or on disconnect.
     */
    private GattServer.Listener mGattServerListener;
    /**
     * Non-null only between the delayed bind in initialize and onDestroyView, which unbinds only
     * when it is set.
     */
    private PeripheralServiceConnection mPeripheralServiceConnection;
    /**
     * Written under the instance lock so the delayed bind in initialize either finishes before
     * onDestroyView or sees the flag and skips binding.
     */
    private boolean mViewDestroyed;
    /**
     * Set by onServiceConnected and cleared at the end of onDestroyView; most callers,
     * TransmitData included, dereference it directly and so expect the bind to have completed.
     */
    private LePeripheralService mPeripheralService;
    private BluetoothDevice mDevice;
    private View rootView;
    private TextView mMsg,mClear;
    private TextView mStatusText;
    private Button mBtnStart;
    /**
     * The write callback dispatches on these: writes without response to RX carry downlink file
     * data, and CONTROL payloads are handled by BleUartCommandHandler.
     */
    public static UUID MCHP_BLE_UART_RX = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    public static UUID MCHP_BLE_UART_CONTROL = UUID.fromString("49535343-4C8A-39B3-2F49-511CFF073B7E");

    /**
     * appendMsg drops the oldest entry once the buffer passes this count, so at most 50 messages
     * are kept; one message may span several display lines.
     */
    private static final int    MAX_LINES   = 50;                // max display lines
    /**
     * Read and written only inside appendMsg's UI-thread runnable and the Clear handler, so every
     * access happens on the main thread.
     */
    private ArrayList<CharSequence> mLogBuf;                        // Scrolling Log buffer

    /**
     * Set when the first chunk of a run is sent; CalculateThroughput(false) measures Tx duration
     * from it.
     */
    private Calendar mStartTimeTx = null;
    private Calendar mEndTimeTx = null;
    /**
     * Set on the first downlink write of a transfer; CalculateThroughput(true) needs it non-null.
     */
    private Calendar mStartTimeRx = null;
    private Calendar mEndTimeRx = null;

    /**
     * Created lazily on the main thread at the first downlink write and kept afterwards, so only
     * the very first transfer gets the long initial timer delay.
     */
    private Handler mHandler = null;
    /**
     * The idle timer; being non-null also marks a receive in progress for UpdateTddCredit and for
     * the per-write UI block.
     */
    private Runnable mRunnable = null;

    private TextView mTXThroughPutText,mRXThroughPutText;
    /**
     * Display name of the chosen file, refreshed in onStart; the bytes actually sent come from
     * SettingsActivity.getDefaultFileSetting.
     */
    private String mFilePath = "100k.txt";
    /**
     * Accumulates every downlink byte of the current transfer; ClearRxData resets it.
     */
    private ByteArrayOutputStream bleUartData = new ByteArrayOutputStream();
    /**
     * Raw list holding one boxed Byte per file byte; TransmitData casts each element back with
     * (byte).
     */
    private ArrayList mTransmitByteArray = new ArrayList();
    /**
     * Running count of received bytes; zero marks the next RX write as the start of a new
     * transfer.
     */
    private int UART_Downlink_Data_Size = 0;
    /**
     * Index of the next byte to send; equal to the list size when a run is done, and reset to 0 on
     * START and on completion.
     */
    private int mProccessedBytes = 0;
    private String tx_throughput_label;
    private String rx_throughput_label;
    /**
     * Placeholder labels shown at view creation and restored by the Clear button.
     */
    private final static String TX_DEFAULT_TEXT = "Tx size: xxxx B, Time: xxxx ms , xx KB/s";
    private final static String RX_DEFAULT_TEXT = "Rx size: xxxx B, Time: xxxx ms , xx KB/s";

    /**
     * Starts true and is maintained by onConnectionStateChange; START is ignored while it is
     * false.
     */
    private boolean IsConnected = true;
    /**
     * Set by STOP in loopback mode to keep CalculateThroughput from updating the Rx label; START
     * clears it.
     */
    private boolean UserActionStop = false;
    /**
     * Payload size per chunk. 20 is the starting value, and TransmitData treats it as not yet
     * known and copies the service's value; the first downlink write also overwrites it with that
     * write's length.
     */
    private int MAX_MTU_DATA_SIZE = 20;

    /**
     * Looper for the write handler, which runs the `runnable` retries of TransmitData.
     */
    private HandlerThread WriteDataThread;
    private Handler writeThread;
    /**
     * Looper for mThreadHandler, which runs the UpdateTddCredit loop.
     */
    private HandlerThread UpdateCreditThread;
    private Handler mThreadHandler;
    LeService.Modes current_MODE;
    public static UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Only logged when the idle timer ends a receive.
     */
    private int tdd_credit = 0;
    /**
     * Set when a loopback receive ends; the UART-default control command consumes it to re-arm
     * loopback mode.
     */
    private boolean DataTransmissionEnd = false;
    private int count_1s_timeout = 0;
    /**
     * Delay in milliseconds before TransmitData retries while the service cannot yet send.
     */
    private int transmit_ms =1;
    /**
     * When true, each next chunk waits one second and the idle timer sends credit only on its
     * second tick.
     */
    private boolean Debug_delay_1s = false;

    /**
     * Credit loop on the credit thread, active while mRunnable is set. It waits for the service to
     * report pending data notifications (only while uplink bytes are queued) and credit
     * notifications as complete. It then sends downlink credit when CheckDownLinkCredit returns
     * false and reschedules itself after 1 ms; ClearRxData nulling mRunnable or removeCallbacks
     * ends it.
     */
    private Runnable UpdateTddCredit = new Runnable() {
        @Override
        public void run() {
            if(mRunnable != null) {

                if (!mTransmitByteArray.isEmpty()) {
                    //wait until data notification send complete.
                    while (!mPeripheralService.DataNotificationComplete()) {
                        // Each spin of this wait also queues another run of this runnable on the
                        // credit thread.
                        mThreadHandler.post(UpdateTddCredit);
                    }
                }
                //wait until tdd credit notification send complete.
                while (!mPeripheralService.CreditNotificationComplete()) {
                    mThreadHandler.post(UpdateTddCredit);
                }
                // The threshold lives inside the service; here a false result is simply what
                // triggers SendDownlinkCredit.
                if (!mPeripheralService.CheckDownLinkCredit()) {
                    Log.d("credit >= 7."
                            + "send credit. " + mPeripheralService.rx_count);
                    mPeripheralService.SendDownlinkCredit();
                }
                mThreadHandler.postDelayed(UpdateTddCredit, 1);
            }
        }
    };


    public PeripheralTextFileFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PeripheralTextFileFragment.
     */
    public static PeripheralTextFileFragment newInstance(String param1, String param2) {
        PeripheralTextFileFragment fragment = new PeripheralTextFileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        Log.d("PeripheralTextFileFragment onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("PeripheralTextFileFragment onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_peripheral_text_file, container, false);

        mBtnStart = rootView.findViewById(R.id.DeviceStartButton);
        mMsg = rootView.findViewById(R.id.DevicelogMessage);
        // Lets the user scroll the log; UpdateTextView scrolls it from code to the newest line.
        mMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
        mStatusText = rootView.findViewById(R.id.DeviceTransStatus);
        mTXThroughPutText = rootView.findViewById(R.id.DeviceResult_tx);
        mRXThroughPutText = rootView.findViewById(R.id.DeviceResult_rx);
        mTXThroughPutText.setText(TX_DEFAULT_TEXT);
        mRXThroughPutText.setText(RX_DEFAULT_TEXT);
        mLogBuf = new ArrayList<CharSequence>();

        // Both HandlerThreads are started for each view and quit in onDestroyView; getLooper waits
        // until the started thread's looper is ready, so the handlers can be built right away.
        WriteDataThread = new HandlerThread("TransmitDataThread");
        WriteDataThread.start();
        writeThread = new Handler(WriteDataThread.getLooper());

        UpdateCreditThread = new HandlerThread("CreditThread");
        UpdateCreditThread.start();
        mThreadHandler = new Handler(UpdateCreditThread.getLooper());

        // Reset before initialize so the delayed bind goes ahead for this view.
        mViewDestroyed = false;
        // Returns at once; the bind happens about 300 ms later on another thread.
        initialize();
        updateStatus();

        Log.d("file path: " + SettingsActivity.getDefaultFileSetting());
        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = (Button)v;
                int BondState;

                // The button label doubles as state: "START" begins a run and "STOP" aborts it, so
                // the compared strings must match the labels set elsewhere.
                if(b.getText().equals("START")) {
                    if (!IsConnected)
                        return;

                    // The bond state is only reported in the log; it does not gate the transfer.
                    BondState = mPeripheralService.GetBondState();
                     if (BondState == BluetoothDevice.BOND_BONDED) {
                        appendMsg("Bluetooth device is bonded\n");
                     }

                    // Flipped before loading, so a second press takes the STOP branch even while
                    // the first chunk is pending.
                    b.setText("STOP");
                    UserActionStop = false;

                    try {
                        Log.d(mFilePath);
                        // Clears the previous run's timing and send index before the new bytes are
                        // queued.
                        mStartTimeTx = null;
                        mEndTimeTx = null;
                        mProccessedBytes = 0;

                        // Each run restarts from byte 0 with a freshly loaded array. When the
                        // settings give no file (a null path: the chosen test file is missing),
                        // nothing is queued or sent.
                        if(mTransmitByteArray.size() != 0)
                            mTransmitByteArray.clear();

                        String Path = SettingsActivity.getDefaultFileSetting();

                        if (Path != null) {
                            // Every byte is boxed into the list one by one; TransmitData later
                            // slices chunks from it by index.
                            byte[] bytes = Util.readBytesFromFile(Path);
                            for(int j=0; j<bytes.length; j++) {
                                mTransmitByteArray.add(bytes[j]);
                            }

                            /*Start to send data*/
                            appendMsg("\nClick START button\n");
                            // Sends only the first chunk (or queues a retry); onNotificationSent
                            // drives the rest.
                            TransmitData();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d("IO Exception");
                    }

                } else  if(b.getText().equals("STOP")) {
                    Log.d("STOP is pressed");
                    appendMsg("\nData transmission abort.\n");
                    appendMsg("Time: "+Util.getTimeFormatStr(Calendar.getInstance())+"\n");

                    // In loopback, STOP also disables the button until the start control command
                    // in BleUartCommandHandler re-enables it, and suppresses Rx throughput
                    // updates.
                    if (current_MODE == LeService.Modes.loopback) {
                        mBtnStart.setEnabled(false);
                        UserActionStop = true;
                        Log.d("Start button disable" );
                    }

                    // Clearing under the instance lock keeps it from interleaving with the
                    // synchronized TransmitData; afterwards TransmitData returns on the empty
                    // list, and mProccessedBytes is left for START to reset.
                    synchronized (PeripheralTextFileFragment.this) {
                        if(mTransmitByteArray.size() != 0)
                            mTransmitByteArray.clear();
                    }
                    b.setText("START");
                }
            }
        });


        // The Clear control empties the message buffer, scrolls back to the top and restores both
        // throughput placeholders.
        mClear = rootView.findViewById(R.id.DeviceClearMsg);

        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    mLogBuf.clear();
                    mMsg.setText("");
                    mMsg.scrollTo(0, 0);
                    Log.d("Clear message");

                    mTXThroughPutText.setText(TX_DEFAULT_TEXT);
                    mRXThroughPutText.setText(RX_DEFAULT_TEXT);
           }
        });

        return rootView;
    }

    /**
     * Teardown order: cancel the link only on back navigation, detach the listener so callbacks
     * stop, unbind under the lock together with mViewDestroyed, drop queued runnables and quit
     * both threads, and clear the service reference last so the idle timer stops rescheduling.
     */
    @Override
    public void onDestroyView() {
        Log.d(" onDestroyView PeripheralTextFileFragment");
        TabbarActivity parent = (TabbarActivity)getActivity();

        if(mDevice != null && mPeripheralService != null) {
            // Only cancels the connection when the activity reports the back key; otherwise the
            // link is left to the service.
            if(parent.isBackKeyPressed)
                mPeripheralService.CancelConnection(mDevice);

            mPeripheralService.rmListener(mGattServerListener);
        }

        synchronized (this) {
            mViewDestroyed = true;
            if (mPeripheralServiceConnection != null)
                getActivity().unbindService(mPeripheralServiceConnection);
            mPeripheralServiceConnection = null;
        }
        /*Remove all pending Runnable*/
        if (writeThread!=null) writeThread.removeCallbacks(runnable);
        if (WriteDataThread !=null) WriteDataThread.quit();
        if (mThreadHandler !=null) mThreadHandler.removeCallbacks(UpdateTddCredit);
        // A null token removes every pending callback and message, so any queued idle-timer runs
        // on the main thread are dropped.
        if (mHandler !=null) mHandler.removeCallbacksAndMessages(null);
        if (UpdateCreditThread !=null) UpdateCreditThread.quit();
        mPeripheralService = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        Log.d(" onStart PeripheralTextFileFragment");
        TabbarActivity parent = (TabbarActivity)getActivity();

        // All mode and file handling runs only when returning from settings; the flag is cleared
        // at the end so a plain restart does nothing here.
        if(parent.isSettingsLaunched) {
            LeService.Modes Updatemode;
            String FileName;
            String ModeDisplay ="";
            int BigPacketSize = 0;
            boolean path_transfer = false;

            Updatemode = SettingsActivity.getSelectedModeFile();
            FileName = SettingsActivity.getSelectedFileName();

            // Checksum and fixed-pattern selections are refused and written back as the current
            // mode, so they never become current here.
            if (Updatemode == LeService.Modes.checksum || Updatemode == LeService.Modes.fixed_pattern) {
                Log.d("Checksum & Fixed pattern not support.");
                SettingsActivity.setSelectedModeFile(current_MODE);
                Updatemode = current_MODE;
            }

            // path_transfer is true only for a real mode change; while current_MODE is still null,
            // any selection counts as a change.
            if(current_MODE != Updatemode) {
                current_MODE = Updatemode;
                path_transfer = true;
            }

            if (!mFilePath.equals(FileName)) {
                mFilePath = FileName;
            }

            // BigPacketSize is set only in the checksum branch, so the loopback call below always
            // passes 0.
            if(current_MODE == LeService.Modes.UART) {
                ModeDisplay = " UART";
                BigPacketSize=0;
            }

            else if(current_MODE == LeService.Modes.checksum) {
                ModeDisplay = " Checksum";
                if(mFilePath.equals("1k.txt"))
                    BigPacketSize = 600;
                else if(mFilePath.equals("10k.txt"))
                    BigPacketSize = 10008;
                else if(mFilePath.equals("50k.txt"))
                    BigPacketSize = 50004;
                else if(mFilePath.equals("100k.txt"))
                    BigPacketSize = 100008;
                else if(mFilePath.equals("200k.txt"))
                    BigPacketSize = 200004;
                else if(mFilePath.equals("500k.txt"))
                    BigPacketSize = 500004;
            }

            else if(current_MODE == LeService.Modes.fixed_pattern) {
                ModeDisplay = " Fixed pattern";
            }

            else if(current_MODE == LeService.Modes.loopback) {
                ModeDisplay = " Loopback";
            }

            // Entering loopback tells the service the new mode; entering UART ends the data
            // transmission in the service. Both dereference mPeripheralService, so the bind must
            // have completed.
            if(path_transfer) {
                if(current_MODE == LeService.Modes.loopback)
                    mPeripheralService.BleUartSetMode(current_MODE, BigPacketSize, true);
                else if (current_MODE == LeService.Modes.UART)
                    mPeripheralService.DataTransmissionEnd();
            }

            // Built from FileName, which equals mFilePath after the update above.
            String StatusText = ModeDisplay + ", Profile: TRP, Text file: " + FileName;
            Log.d("mFilePath = " + mFilePath);
            mStatusText.setText(StatusText);

            //Update to default value.
            parent.isSettingsLaunched =false;
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(" onStop PeripheralTextFileFragment");
        super.onStop();
    }

    /**
     * Initial status at view creation, built from the enum's toString; onStart replaces it with
     * its own mode labels after settings.
     */
    private void updateStatus() {

        String StatusText = " " + SettingsActivity.getSelectedModeFile().toString() + ", Profile: TRP, File: " +
                SettingsActivity.getSelectedFileName();

        mStatusText.setText(StatusText);
    }

    /**
     * Sleeps 300 ms on a new thread, then under the instance lock checks that the activity still
     * exists and the view is alive before copying the device, creating the listener and
     * connection, and binding. Flags 0 omit BIND_AUTO_CREATE, so the bind connects only to a
     * service that is already running. The UI-thread part sets the default mode and enables tab 1.
     */
    private void initialize() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300);
                    Log.d("Peripheral text frag initialize after  :");
                    synchronized (PeripheralTextFileFragment.this) {
                    TabbarActivity parent = (TabbarActivity) getActivity();
                    if (parent == null || mViewDestroyed)
                        return;

                    mDevice = parent.mDevice;
                    mGattServerListener = new GattServerListener("PeripheralRole");
                    mPeripheralServiceConnection = new PeripheralServiceConnection();
                    parent.bindService(new Intent(parent, LePeripheralService.class),
                            mPeripheralServiceConnection, 0);

                    parent.runOnUiThread(new Runnable() {
                        public void run() {
                            // The flag lives in the activity, so only the first initialization
                            // sets current_MODE to UART here.
                            if (parent.isInitCompleted == false) {
                                parent.isInitCompleted = true;
                                current_MODE = LeService.Modes.UART;
                            }
                            parent.enableTabNav(1);
                        }
                    });
                    }

                    Log.d("Bind LePeripheral Service");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }


    /**
     * Mode true updates the Rx label from DataSize; false updates the Tx label from
     * mProccessedBytes and ignores DataSize. KB/s is bytes per ms times 1000 over 1024, truncated
     * and raised to at least 1: 100000 bytes in 4000 ms gives 25, then 25000, then 24.41, then 24.
     */
    private void CalculateThroughput(boolean Mode, int DataSize) {
        Calendar calendar = Calendar.getInstance();
        long Duration = 0;
        int kb_sec = 0;

        if(getActivity() == null)
            return;

        if(Mode == true) {
            // After a loopback STOP the Rx label is frozen until the next START clears the flag.
            if(UserActionStop) return;
            Duration = calendar.getTimeInMillis() - mStartTimeRx.getTimeInMillis();
            kb_sec = (int)(((float)DataSize/Duration) *1000 * (float) (1 / 1024f));

            if (kb_sec == 0)
                kb_sec = 1;

            // Labels are kept in fields for the posted runnable to read; if a later call
            // overwrites one first, the UI shows the newer text.
            String d = new String(""+Duration);
            rx_throughput_label = "Rx size: " +DataSize+" B, " + "Time: " + d + " ms, " + kb_sec + " KB/s";
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mRXThroughPutText.setText(rx_throughput_label);
                }
            });
        }else {

            Duration = calendar.getTimeInMillis() - mStartTimeTx.getTimeInMillis();
            kb_sec = (int)(((float)mProccessedBytes/Duration) *1000 * (float) (1 / 1024f));

            if (kb_sec == 0)
                kb_sec = 1;

            String d = new String(""+Duration);
            tx_throughput_label = "Tx size: " +mProccessedBytes+" B, " + "Time: " + d + " ms, " + kb_sec + " KB/s";
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mTXThroughPutText.setText(tx_throughput_label);
                    // Each Tx label update also scrolls the log to its newest line.
                    UpdateTextView();
                }
            });
        }
    }

    /**
     * Picks the reference file whose size range contains data_len. Each range ends at the size
     * checksum mode gives that file (600, 10008, 50004, 100008, 200004, 500004), so 100008 bytes
     * maps to 100k.txt. The received bytes must match in length and in every byte; on any mismatch
     * they are saved to Downloads.
     */
    private void UART_Downlink_CompareData(int data_len) {
        mEndTimeRx = Calendar.getInstance();
        Log.d("[UART_Downlink_CompareData] data len = "+data_len);

        try {
            String FilePath = "";
            // the test files are where BleUartMainActivity copies them
            String dir = getActivity().getFilesDir().getPath() + "/";

            if(data_len <= 600)
                FilePath = dir + "1k.txt";
            else if(data_len >= 601 && data_len < 10009)
                FilePath = dir + "10k.txt";
            else if(data_len >= 10009 && data_len < 50005)
                FilePath = dir + "50k.txt";
            else if(data_len >= 50005 && data_len < 100009)
                FilePath = dir + "100k.txt";
            else if(data_len >= 100009 && data_len < 200005)
                FilePath = dir + "200k.txt";
            else if(data_len >= 200005 && data_len < 500005)
                FilePath = dir + "500k.txt";

            // An empty path means no range matched, for example 500005 bytes or more.
            if(FilePath.compareTo("") == 0) {
                appendMsg("[Downlink] File receive: fail\n");
                UpdateTextView();
                return;
            }

            byte[] GoldenFile = Util.readBytesFromFile(FilePath);
            byte[] BleFile = bleUartData.toByteArray();

            // Lengths are checked first, so a received file that is a prefix of the reference
            // fails without a byte loop.
            if (GoldenFile.length == BleFile.length) {
                appendMsg("Time: " + Util.getTimeFormatStr(mEndTimeRx)+"\n");

                for (int i=0; i < GoldenFile.length; i+=1) {
                    // The first differing byte ends the compare, and the full received buffer is
                    // saved for inspection.
                    if (GoldenFile[i] != BleFile[i]) {
                        Log.d("Compare data : FAIL" +", i = "+ i);
                        appendMsg("[Downlink] File receive: fail\n");
                        UpdateTextView();
                        findAndOverWriteInDownloadFolder(BleFile);
                        return;
                    }
                }
                Log.d("Compare data : PASS");
                // Only the last path segment, the file name, is shown in the log.
                String[] split = FilePath.split("/");
                appendMsg("Compared file: " + split[split.length- 1] + "\n");
                appendMsg("[Downlink] File receive: success\n");

            }  else {
                Log.d("File length error");
                appendMsg("[Downlink] File receive: fail\n");
                findAndOverWriteInDownloadFolder(BleFile);
            }

            UpdateTextView();

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("IO Exception");
        }
    }

    /**
     * This is reached only from the Q-and-later branch, which RELATIVE_PATH requires. A failed
     * save is reported in the log.
     */
    private void createWriteFileInDownloadFolder (byte[] array) {
        // Exits when detached, since the content resolver comes from the activity.
        if(getActivity() == null)
            return;

        Uri uri ;
        OutputStream outputStream = null;

        String FILE_NAME = "mchp_Log.txt";
        try {
            Log.d("createWriteFileInDownloadFolder START");

            ContentValues contentValues = new ContentValues();

            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, FILE_NAME);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            // This relative path must stay identical to the selection argument in
            // findAndOverWriteInDownloadFolder, or the saved file is not found next time.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/mchp/");

            uri = getActivity().getContentResolver().insert(MediaStore.Files.getContentUri("external"), contentValues);
            outputStream = getActivity().getContentResolver().openOutputStream(uri);
            outputStream.write(array);
            outputStream.close();
            Log.d("createWriteFileInDownloadFolder END");

        } catch (IOException e) {
            // On failure the error goes to the on-screen log and the stream is closed; on success
            // the stream was already closed after the write.
            appendMsg("Save log fail: " + e.toString() + "\n");
            closeQuietly(outputStream);
        }
    }

    /**
     * Ignores a null stream; an error while closing is only printed.
     */
    private void closeQuietly(OutputStream stream) {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing below Android Q. Otherwise it queries external files whose relative path is
     * Downloads/mchp/. If that folder has entries it overwrites the one named mchp_Log.txt, and if
     * none has that name nothing is written; with no entries it creates the file.
     */
    private void findAndOverWriteInDownloadFolder (byte[] array) {
        if(getActivity() == null)
            return;

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            Log.d("findAndOverWriteInDownloadFolder START");
            Uri contentUri ;
            Uri fileUri = null;
            OutputStream outputStream = null;

            String FILE_NAME = "mchp_Log.txt";
            contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
            String[] selArgs = { Environment.DIRECTORY_DOWNLOADS + "/mchp/" };

            // A null projection returns every column, so the display name and _ID used below are
            // available.
            Cursor cusr = getActivity().getContentResolver().query(contentUri, null, MediaStore.MediaColumns.RELATIVE_PATH + "=?", selArgs, null);

            // try to load if already available
            if(cusr.getCount() != 0) {

                while (cusr.moveToNext()) {
                    // got all files under relative path , now find which one you need to load information about
                    String name = cusr.getString(cusr.getColumnIndex("_display_name"));

                    if (name.equals(FILE_NAME)) {
                        long id = cusr.getLong(cusr.getColumnIndex(MediaStore.Files.FileColumns._ID));
                        fileUri = ContentUris.withAppendedId(contentUri, id);
                        break;
                    }
                }

                if (fileUri == null){
                    Log.d("findAndOverWriteInDownloadFolder mchp_Log.txt uri == null");

                } else {
                    try {
                        // Mode "rwt" truncates before writing, so a shorter new log leaves none of
                        // the old content behind.
                        outputStream = getActivity().getContentResolver().openOutputStream(fileUri, "rwt");
                        outputStream.write(array);
                        outputStream.close();

                    } catch (IOException e) {
                        appendMsg("Save log fail: " + e.toString() + "\n");
                        closeQuietly(outputStream);
                    }
                }
            } else {
                createWriteFileInDownloadFolder(array);
            }
            cusr.close();
            Log.d("findAndOverWriteInDownloadFolder END");
        }
    }

    /**
     * Callable from any thread because all work is posted to the UI thread. Each call appends one
     * entry, drops the oldest once there are more than 50, and rebuilds the whole text, so the
     * 51st message pushes out the first.
     */
    private void appendMsg(final CharSequence msg)
    {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                StringBuffer log = new StringBuffer().append(msg);
                mLogBuf.add(log);

                if (mLogBuf.size() > MAX_LINES) {
                    mLogBuf.remove(0);
                }

                StringBuffer tmp = new StringBuffer();
                for (int i=0; i<mLogBuf.size(); i++) {
                    tmp.append(mLogBuf.get(i));
                }

                mMsg.setText(tmp);
            }
        });
    };

    private void UpdateTextView() {
        // The top of the line after the last one equals the full text height; subtracting the view
        // height gives the offset that shows the bottom, for example 30 lines of 40 px in an 800
        // px view gives 1200 - 800 = 400. It needs a laid-out view and the UI thread.
        int scrollY = mMsg.getLayout().getLineTop(mMsg.getLineCount()) - mMsg.getHeight();

        // Text shorter than the view gives a non-positive value, and no scroll is needed.
        if (scrollY > 0) {
            mMsg.scrollTo(0, scrollY);
        }
    }

    /**
     * Runs on the main thread from the idle timer. A zero size makes the next RX write start a new
     * transfer, and a null mRunnable ends the credit loop at its next run and skips the per-write
     * UI block; mHandler is kept.
     */
    private void ClearRxData() {
        bleUartData.reset();
        UART_Downlink_Data_Size = 0;
        mStartTimeRx = null;
        mEndTimeRx = null;
        mRunnable = null;
        mBtnStart.setText("START");
    }

    private void BleUartCommandHandler(BluetoothGattCharacteristic characteristic, byte[] data) {
        String controlResult;
        UUID uuid = characteristic.getUuid();

        if (uuid.equals(MCHP_BLE_UART_CONTROL)) {
            // Only payloads of two or more bytes whose first byte is 0x80 are treated as commands;
            // they are compared as hex strings.
            if (!(data.length > 1)) return;

            if (data[0] == (byte) 0x80) {
                controlResult = HexTool.byteArrayToHexString(data);

                Log.d("BleUartCommandHandler");

                // default mode: UART
                if (controlResult.equals("800401")) {
                    Log.d("Set default: UART mode");
                    // Re-arms loopback only after a loopback receive has ended, and only once,
                    // because the flag is cleared here.
                    if(current_MODE == LeService.Modes.loopback) {
                        Log.d("Change to UART mode!");
                        if(DataTransmissionEnd) {
                            DataTransmissionEnd = false;
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // A Handler made without a looper inside runOnUiThread binds
                                    // to the main looper, so the one-second delay runs on the UI
                                    // thread; the null check covers a view destroyed in the
                                    // meantime.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d("Enable loopback mode. delay 1000ms");
                                            if (mPeripheralService != null)
                                                mPeripheralService.BleUartSetMode(current_MODE, 0, true);
                                        }
                                    }, 1000);
                                }
                            });
                        }
                    }


                // default transmission path: TRP
                } else if (controlResult.equals("80050401")) {
                    Log.d("Data transmission path: TRP");

                // Transmission start
                } else if (controlResult.equals("800501")) {
                    Log.d("Data transmission: Start");

                    appendMsg("\nReverse loopback Start\n");

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // Re-enables START after a loopback STOP disabled it, but only while
                            // the label reads "START".
                            if(current_MODE == LeService.Modes.loopback) {
                                String Button = (String) mBtnStart.getText();
                                if (Button.equals("START")) {
                                    mBtnStart.setEnabled(true);
                                    Log.d("Start button enable. " + Button);
                                }
                            }
                        }
                    });

                } else {    // unknown command
                    Log.d("Control command = " + controlResult);
                }
            }
        }
    }

    /**
     * The cast to the local binder gets the service object itself. Connecting registers the
     * listener and, when already connected, copies the service's payload size.
     */
    class PeripheralServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder service) {
            //  Return a Service object that we can use to access the Service
            mPeripheralService = ((LePeripheralService.LocalBinder)service).getService();
            Log.d("Le Peripheral Service connected.");
            Log.d("ComponentName = " + className.getClassName());
            mPeripheralService.addListener(mGattServerListener);

            int state = mPeripheralService.getConnectionState(mDevice);

            if(state == BluetoothProfile.STATE_CONNECTED) {
                // When not yet connected the size stays 20 until TransmitData or the first
                // downlink write replaces it.
                MAX_MTU_DATA_SIZE = mPeripheralService.MAX_MTU_DATA_SIZE;
                Log.d("already connected. MTU = " + MAX_MTU_DATA_SIZE);
            }
        }

        /**
         * Only logs; mPeripheralService keeps its old reference.
         */
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            Log.d("OtaService disconnected");
        }
    }

    /**
     * Re-entry point for TransmitData on the write thread, used for retries and for the optional
     * one-second chunk delay.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            TransmitData();
        }
    };

    /**
     * Each call sends at most one chunk. It first waits for the credit notification to finish and
     * for CanSendData, retrying on the write thread after transmit_ms; in loopback with nothing
     * queued it stops retrying and clears tud_credit_update instead. The chunk is the smaller of
     * the payload size and what remains: 1000 bytes, 244 per chunk and 976 sent gives 1220 > 1000,
     * so Len = 24.
     */
    private synchronized void TransmitData() {

        if (!mPeripheralService.CreditNotificationComplete()) {
            writeThread.postDelayed(runnable, transmit_ms);
            return;
        }else if(!mPeripheralService.CanSendData()) {
            if (current_MODE == LeService.Modes.loopback && mTransmitByteArray.isEmpty()) {
                if(mPeripheralService.tud_credit_update) {
                    mPeripheralService.tud_credit_update = false;
                }

                writeThread.removeCallbacks(runnable);
                return;
            }

            writeThread.postDelayed(runnable, transmit_ms);
            return;
        }

        /* Check if transmit data complete*/
        if(mProccessedBytes != mTransmitByteArray.size()) {
            // An emptied list (STOP) with a nonzero index ends the run here without sending.
            if(mTransmitByteArray.isEmpty()) {
                 return;
            } else {
                /*Initiate first data length.*/
                if (MAX_MTU_DATA_SIZE == 20)
                    MAX_MTU_DATA_SIZE = mPeripheralService.MAX_MTU_DATA_SIZE;

                int TotalLen = mTransmitByteArray.size();

                if(TotalLen == 0) {
                    return;
                }
                int CompletePackage = mProccessedBytes + MAX_MTU_DATA_SIZE;
                int Len;

                if (CompletePackage > TotalLen){
                    Len = TotalLen - mProccessedBytes;
                }else {
                    Len = MAX_MTU_DATA_SIZE;
                }

                byte[] customValue = new byte[Len];
                for (int i = 0; i < Len; i++)
                {
                    customValue[i] = (byte) mTransmitByteArray.get(i + mProccessedBytes);
                }

                // The Tx clock starts at the first chunk, so load time is not counted.
                if(mProccessedBytes == 0) {
                    mStartTimeTx = Calendar.getInstance();
                    appendMsg("[Uplink] Start time: "+Util.getTimeFormatStr(mStartTimeTx)+"\n");
                    Log.d("First data transfer. len = "+Len);
                }

                mPeripheralService.TransmitData(mDevice, customValue);
                // The index advances once the chunk is handed to the service, and the Tx label
                // reflects the running total.
                mProccessedBytes += Len;
                Log.d("Tx Bytes = "+mProccessedBytes);
                CalculateThroughput(false, mProccessedBytes);
            }
        }
    }

  class GattServerListener extends GattServer.ListenerHelper {

        public GattServerListener(String tag) {
            super("GattServerCallback");
        }

        /**
         * Drives the uplink. A non-zero status is only reported, and the transfer does not advance
         * from it. Zero status with bytes left sends the next chunk. Once everything is sent, the
         * run is finished and the list is cleared, after which both counts are 0 and later
         * notifications fall into the last branch and do nothing.
         */
        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            /*Non-zero status: notification was not sent*/
            if(status != 0) {
                Log.d("onNotificationSent error! status = "+status);
                appendMsg("Notification sent error\n");
            }
            else if(mProccessedBytes != mTransmitByteArray.size())
            {
                /*Transmit data commence*/
                if (Debug_delay_1s) {
                    writeThread.postDelayed(runnable, 1000);
                    Log.d("send data.delay 1s");
                }else {
                    TransmitData();
                }
            }
            else {
                /*Complete tx data*/
                if (mTransmitByteArray.size()!=0) {
                    // The size check keeps a cleared list from logging a completion twice.
                    mEndTimeTx = Calendar.getInstance();
                    appendMsg("Text file : "+ mFilePath +"\n");
                    appendMsg("Time: "+Util.getTimeFormatStr(mEndTimeTx)+"\n");
                    appendMsg("[Uplink] File transfer complete\n");
                    Log.d("UART Uplink: File transfer complete");
                    Log.d(tx_throughput_label);
                    mProccessedBytes = 0;
                    mTransmitByteArray.clear();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            mBtnStart.setText("START");
                        }
                    });
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.d("[PeripheralTextFileFragment]onConnectionStateChange called.....");
            // On disconnect the device is dropped, the listener removed and tab 1 disabled on the
            // UI thread; STATE_OFF only marks the link down.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d("[PeripheralRole]BluetoothDevice Connected: " + device);
                appendMsg("BluetoothDevice Connected\n");
                IsConnected = true;
            }else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("BluetoothDevice Disconnected: " + device);
                appendMsg("BluetoothDevice Disconnected\n");
                IsConnected = false;
                mDevice = null;
                mPeripheralService.rmListener(mGattServerListener);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ((TabbarActivity)getActivity()).disableTabNav(1);
                    }
                });

            }
            else if (newState == BluetoothAdapter.STATE_OFF ) {
                appendMsg("Bluetooth is Off\n");
                IsConnected = false;
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset ,BluetoothGattCharacteristic characteristic)
        {
            Log.d("onCharacteristicReadRequest, uuid= "+characteristic.getUuid().toString());
            // Every read request, on any characteristic, is answered with success, offset 0 and a
            // null value.
            mPeripheralService.GattServerSendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0 ,null);
        }

      @Override
      public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,BluetoothGattCharacteristic characteristic,
                                               boolean preparedWrite, boolean responseNeeded, int offset,byte[] data) {
          // Writes that need a response go to the command handler; no response is sent from here.
          if(responseNeeded) {
              BleUartCommandHandler(characteristic, data);
          }

          else if(characteristic.getUuid().compareTo(MCHP_BLE_UART_RX) == 0) {
              // The first write of a transfer sets the payload size from its length, starts the Rx
              // clock, builds the idle timer and starts the credit loop.
              if(UART_Downlink_Data_Size == 0) {
                  Log.d("UART Downlink data transfer: start\n");
                  appendMsg("\n");
                  if(MAX_MTU_DATA_SIZE != data.length) {
                    MAX_MTU_DATA_SIZE = data.length;
                    Log.d("MAX_MTU_DATA_SIZE is changed");
                  }

                  mStartTimeRx = Calendar.getInstance();
                  Log.d("time : "+Util.getTimeFormatStr(mStartTimeRx));
                  appendMsg("[Downlink] Start time: "+Util.getTimeFormatStr(mStartTimeRx) +"\n");

                  // One-second idle timer on the main thread. Each run adds 1 to the counter and
                  // each data write resets it, so the third run with no data in between ends the
                  // receive: with a last packet at t, runs at t+1 and t+2 may send credit and the
                  // run at t+3 compares.
                  mRunnable = new Runnable() {
                      @Override
                      public void run() {
                          count_1s_timeout += 1;

                          if(count_1s_timeout == 3) {
                              count_1s_timeout = 0;
                              Log.d("GOING TO CALL compareFile");
                              Log.d("time : "+Util.getTimeFormatStr(Calendar.getInstance()));
                              Log.d("[Debug]tdd_credit = "+tdd_credit);
                              Log.d("rx_count = "+mPeripheralService.rx_count);
                              Log.d("TxBytes = "+mProccessedBytes);

                              // Returning here without reposting stops the timer when the activity
                              // is gone.
                              if(getActivity() == null)
                                  return;

                              // The compare runs before ClearRxData because it reads the buffer
                              // and size that ClearRxData resets.
                              UART_Downlink_CompareData(UART_Downlink_Data_Size);

                              mHandler.removeCallbacks(mRunnable);
                              mThreadHandler.removeCallbacks(UpdateTddCredit);
                              ClearRxData();

                              // In loopback the end is recorded for the control handler and the
                              // service, pending uplink retries are dropped and queued bytes
                              // cleared.
                              if(current_MODE == LeService.Modes.loopback) {
                                  DataTransmissionEnd = true;
                                  mPeripheralService.DataTransmissionEnd();
                                  writeThread.removeCallbacks(runnable);
                                  if(mTransmitByteArray.size() != 0)
                                      mTransmitByteArray.clear();
                              }

                          }else {
                              Log.d("count_1s_timeout");
                              if(mPeripheralService != null) {
                                  // Credit is sent only when neither data nor credit notifications
                                  // are still pending.
                                  if (mPeripheralService.DataNotificationComplete() && mPeripheralService.CreditNotificationComplete()) {
                                      if(Debug_delay_1s) {
                                          if(count_1s_timeout == 2) {
                                              mPeripheralService.SendDownlinkCredit();
                                              Log.d("Send tdd credit");
                                          }
                                      }
                                      else{
                                          mPeripheralService.SendDownlinkCredit();
                                          Log.d("Send tdd credit");
                                      }
                                  }
                             }

                              // Rescheduling stops once onDestroyView has nulled the service.
                              if(mPeripheralService != null) {
                                  mHandler.postDelayed(mRunnable, 1000);
                              }
                          }
                      }
                  };
                  // Posted once per transfer, at its first write.
                  mThreadHandler.post(UpdateTddCredit);
              }

              try {
                  bleUartData.write(data);
              } catch (IOException e) {
                  // ByteArrayOutputStream writes to memory; the checked exception comes from the
                  // OutputStream signature and is rethrown unchecked.
                  throw new RuntimeException(e);
              }

              UART_Downlink_Data_Size += data.length;
              // Any data write restarts the three-tick idle count.
              count_1s_timeout = 0;
              Log.d("UART_Downlink = "+UART_Downlink_Data_Size);

              // Marks reaching 100008 bytes, the size checksum mode gives 100k.txt.
              if (UART_Downlink_Data_Size == 100008) {
                  Log.d("100k.txt, time = "+ Util.getTimeFormatStr(Calendar.getInstance()));
              }

              // Posted to the UI thread so mHandler binds to the main looper and the label update
              // runs there.
              getActivity().runOnUiThread(new Runnable() {
                  public void run() {
                      // A null mRunnable means the receive already ended before this block ran.
                      if(mRunnable != null) {
                          if(mHandler == null) {
                              Log.d("Init handler. time : "+Util.getTimeFormatStr(Calendar.getInstance()));
                              // The first timer is given 50 s before its first tick, and each
                              // later write pushes it back to 1 s; since mHandler is kept, later
                              // transfers start at 1 s.
                              mHandler = new Handler();
                              mHandler.postDelayed(mRunnable, 50000);
                          }else {
                              mHandler.removeCallbacks(mRunnable);
                              mHandler.postDelayed(mRunnable, 1000);
                          }

                          CalculateThroughput(true,UART_Downlink_Data_Size);
                      }
                  }
              });
          }
      }
    }
}
