/*
 * Shows a scrolling log of text received from a connected central and lets the user type text to
 * send back to it, as the peripheral side of a UART-style link. Creating the view starts a
 * background thread that waits briefly, copies the activity's device, creates a GATT server
 * listener and binds to the peripheral service. Once the service is bound, the listener is
 * registered, and tab navigation is enabled when the device is already connected. Writes on the RX
 * characteristic are decoded as UTF-8 and appended to a bounded log on the UI thread, while
 * control-characteristic writes feed the service's credit bookkeeping. Sending needs credit
 * reported by the service, and tearing down the view unregisters and unbinds under the lock the
 * initializer holds.
 */
package com.microchip.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.microchip.R;
import com.microchip.impl.GattServer;
import com.microchip.impl.LePeripheralService;
import com.microchip.impl.LeService;
import com.microchip.util.HexTool;
import com.microchip.util.Log;
import com.microchip.util.Util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class PeripheralRawDataFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Upper bound on entries kept in mLogBuf; each entry is one appended chunk of text, which may
     * span several display lines or only part of one.
     */
    private static final int MAX_LINES = 50;
    private String mParam1;
    private String mParam2;
    /**
     * Writes without response on this characteristic carry incoming data shown in the log.
     */
    public static UUID MCHP_BLE_UART_RX = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    /**
     * Writes with response on this characteristic carry credit updates or other commands.
     */
    public static UUID MCHP_BLE_UART_CONTROL = UUID
            .fromString("49535343-4C8A-39B3-2F49-511CFF073B7E");
    /**
     * Holds the appended chunks in arrival order; it is only touched on the UI thread, through
     * appendMsg.
     */
    private ArrayList<CharSequence> mLogBuf;
    private View rootView;
    private Button mSendBtn;
    private EditText mInput;
    private TextView mMsg;
    private TextView mStatusText;
    private GattServer.Listener mGattServerListener;
    private LePeripheralService mPeripheralService;
    /**
     * Set by the init thread from the activity and cleared on disconnect; while null, sending does
     * nothing and onDestroyView skips the service cleanup.
     */
    private BluetoothDevice mDevice;
    private PeripheralServiceConnection mPeripheralServiceConnection;
    /**
     * Read and written under the fragment's monitor together with mPeripheralServiceConnection, so
     * the delayed init thread never binds after the view is gone.
     */
    private boolean mViewDestroyed;
    public PeripheralRawDataFragment() {
        // Required empty public constructor

    }

    /**
     * Packs both strings into the arguments bundle, which onCreate reads back; arguments survive
     * re-creation of the fragment by the framework.
     */
    public static PeripheralRawDataFragment newInstance(String param1, String param2) {
        PeripheralRawDataFragment fragment = new PeripheralRawDataFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        Log.d("PeripheralRawDataFragment onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("PeripheralRawDataFragment onCreateView");
        rootView = inflater.inflate(R.layout.fragment_peripheral_raw_data, container, false);
        mSendBtn = rootView.findViewById(R.id.DeviceSend);
        mInput = rootView.findViewById(R.id.Device_rawdataEdit);
        mMsg = rootView.findViewById(R.id.devicelogMessageRaw);
        mMsg.setMovementMethod(ScrollingMovementMethod.getInstance());

        mStatusText = rootView.findViewById(R.id.Text_trans_status);
        mStatusText.setText(" UART, Profile: TRP");

        // Created per view, so a view that is created again starts with an empty log.
        mLogBuf = new ArrayList<>();

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Click send button");
                onClickSend();
            }
        });

        // Reset before initialize so that a view created again after onDestroyView lets the init
        // thread go ahead.
        mViewDestroyed = false;
        initialize();

        return rootView;
    }
    @Override
    public void onStart() {
        Log.d(" onStart PeripheralRawDataFragment");
        // When returning from the settings screen, put the selected mode back to UART for this
        // screen, then clear the activity flag so later starts skip the check.
        TabbarActivity activity = (TabbarActivity) getActivity();
        if (activity.isSettingsLaunched) {
            if (SettingsActivity.getSelectedModeFile() != LeService.Modes.UART) {
                Log.d("Support UART mode");
                SettingsActivity.setSelectedModeFile(LeService.Modes.UART);
            }
            //Reset the global variable
            activity.isSettingsLaunched = false;
        }
        super.onStart();
    }
    @Override
    public void onStop() {
        Log.d(" onStop PeripheralRawDataFragment");
        super.onStop();
    }
    @Override
    public void onDestroyView() {
        Log.d(" onDestroyView PeripheralTextFileFragment");
        TabbarActivity activity = (TabbarActivity) getActivity();
        // The link to the central is cancelled only when leaving via the back key; otherwise only
        // this fragment's listener is removed and the connection is left open.
        if (mDevice != null && mPeripheralService != null) {
            if (activity.isBackKeyPressed)
                mPeripheralService.CancelConnection(mDevice);
            mPeripheralService.rmListener(mGattServerListener);
        }
        // Shares the init thread's lock: either that thread already bound and the binding is
        // released here, or it later sees mViewDestroyed and never binds.
        synchronized (this) {
            mViewDestroyed = true;
            if (mPeripheralServiceConnection != null)
                getActivity().unbindService(mPeripheralServiceConnection);
            mPeripheralServiceConnection = null;
        }
        mPeripheralService = null;
        super.onDestroyView();
    }
    /**
     * Defers binding to a thread that sleeps 300 ms; the null-activity and mViewDestroyed checks
     * inside the lock cover a fragment detached or a view destroyed during that wait.
     */
    private void initialize() {

        // take the connected device from the activity and bind to the peripheral service
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);

                    Log.d("Peripheral RawData frag initialize after  :");
                    synchronized (PeripheralRawDataFragment.this) {
                    TabbarActivity activity = (TabbarActivity) getActivity();
                    if (activity == null || mViewDestroyed)
                        return;
                    mDevice = activity.mDevice;

                    // The listener is created before binding so that onServiceConnected can
                    // register it straight away.
                    mGattServerListener = new GattServerListener("PeripheralRole");

                    mPeripheralServiceConnection = new PeripheralServiceConnection();
                    // Flags of 0 omit BIND_AUTO_CREATE, so the connection is only made if the
                    // service is already running.
                    activity.bindService(new Intent(activity, LePeripheralService.class),
                            mPeripheralServiceConnection, 0);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
        t.start();
    }

    /**
     * Called from GATT callbacks, so the work is posted to the UI thread. It adds the text as a
     * new entry, drops the oldest entry when more than MAX_LINES remain, and rebuilds the whole
     * text; the 51st entry pushes out the first, leaving 50.
     */
    private void appendMsg(final CharSequence msg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuffer buf = new StringBuffer().append(msg);
                mLogBuf.add(buf);
                int s = mLogBuf.size();
                if (s > MAX_LINES)
                    mLogBuf.remove(0);
                buf = new StringBuffer();
                for (int i = 0; i < mLogBuf.size(); ++i) {
                    buf.append(mLogBuf.get(i));
                }
                mMsg.setText(buf);

            }
        });
    }

    /**
     * Scrolls so the last line sits at the bottom. The top of the line past the last one is the
     * content height; subtracting the view height gives the offset, e.g. 900 px of content in a
     * 300 px view scrolls to 600. Shorter content gives a negative amount and no scroll, and
     * unlaid-out text returns early.
     */
    private void UpdateTextView() {
        Layout rawDataInputTextLayout = mMsg.getLayout();
        if (rawDataInputTextLayout == null)
            return;
        int scrollAmount = rawDataInputTextLayout.getLineTop(mMsg.getLineCount())
                - mMsg.getHeight();
        if (scrollAmount > 0)
            mMsg.scrollTo(0, scrollAmount);
    }

    /**
     * Sends only when a device is set and the service reports credit; otherwise the input is kept
     * for another try. The text is encoded with the platform default charset.
     */
    private void onClickSend() {
        if (mDevice != null) {
            if(!mPeripheralService.CanSendData()) {
                Log.d("No TUD credit");
                return;
            }
            Editable editable = mInput.getText();
            StringBuffer builder = new StringBuffer(editable);
            mPeripheralService.TransmitData(mDevice, builder.toString().getBytes());
            mInput.setText("");
        }
    }

    /**
     * Receives GATT server callbacks from the peripheral service; these arrive off the UI thread,
     * so view updates go through appendMsg or a post.
     */
    class GattServerListener extends GattServer.ListenerHelper {

        public GattServerListener(String tag) {
            super("GattServerCallback");
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.d("[PeripheralRawDataFragment]onConnectionStateChange called.....");
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d("[PeripheralRole]BluetoothDevice Connected: " + device);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("BluetoothDevice Disconnected: " + device);
                appendMsg("\nBluetoothDevice Disconnected");
                // Clearing mDevice stops sending and skips the service cleanup in onDestroyView;
                // tab 0 navigation is then disabled on the UI thread.
                mDevice = null;

                mPeripheralService.rmListener(mGattServerListener);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TabbarActivity)getActivity()).disableTabNav(0);
                    }
                });
            } else if (newState == BluetoothAdapter.STATE_OFF) {
                appendMsg("Bluetooth is Off\n");
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice Bluetoothdevice, int requestId,
                                                int offset, BluetoothGattCharacteristic characteristic) {
            Log.d("onCharacteristicReadRequest, uuid= " + characteristic.getUuid().toString());
            // Answers every read request with success, offset 0 and no value.
            mPeripheralService.GattServerSendResponse(Bluetoothdevice, requestId,
                    BluetoothGatt.GATT_SUCCESS, 0, null);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice Bluetoothdevice, int requestId,
                                                 BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                                                 int offset,
                                                 byte[] value) {
            // Writes needing a response are only examined on the control characteristic. A value
            // the service accepts as uplink credit clears its tud_credit_update flag; anything
            // else is logged in hex as a command.
            if (responseNeeded == true) {
                if (characteristic.getUuid().compareTo(MCHP_BLE_UART_CONTROL) == 0) {
                    if(mPeripheralService.ReceiveUplinkCredit(value))
                        mPeripheralService.tud_credit_update = false;
                    else
                        Log.d("BLE UART Command = " + HexTool.byteArrayToHexString(value));
                }
            } else {
                // Data arrives on the RX characteristic. When the service's downlink credit check
                // fails, it sends fresh credit before the bytes are decoded and logged. The scroll
                // is posted to mMsg so that it runs on the UI thread after the append.
                if (characteristic.getUuid().compareTo(MCHP_BLE_UART_RX) == 0) {
                    if(!mPeripheralService.CheckDownLinkCredit()) {
                        Log.d("credit >= 7.send credit. "+mPeripheralService.rx_count);
                        Log.d("time : " +Util.getTimeFormatStr(Calendar.getInstance()));
                        mPeripheralService.SendDownlinkCredit();
                    }
                    String str = new String(value,StandardCharsets.UTF_8);
                    Log.d(str);
                    appendMsg(str);
                    mMsg.post(new Runnable() {
                        @Override
                        public void run() {
                            UpdateTextView();
                        }
                    });
                }
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice bluetoothdevice, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS)
                Log.d("onNotificationSent. Error");
        }
    }

    /**
     * Class for managing service connection
     */
    class PeripheralServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Registers the listener created by the init thread so that server callbacks reach
            // this fragment.
            mPeripheralService = ((LePeripheralService.LocalBinder)  service).getService();
            Log.d("Le Peripheral Service connected.");
            Log.d("ComponentName = "+className.getClassName());
            mPeripheralService.addListener(mGattServerListener);


            // If the device is not disconnected, enable tab 0. When loopback mode was left
            // selected, switch back to UART and tell the service that data transmission has ended.
            if (mPeripheralService.getConnectionState(mDevice) != BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("already connected.");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TabbarActivity) getActivity()).enableTabNav(0);
                    }
                });
                if(SettingsActivity.getSelectedModeFile() == LeService.Modes.loopback) {
                    SettingsActivity.setSelectedModeFile(LeService.Modes.UART);
                    Log.d("[PeripheralRawDataFragment]Set UART mode.");
                    mPeripheralService.DataTransmissionEnd();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("OtaService disconnected");
        }
    }


}
