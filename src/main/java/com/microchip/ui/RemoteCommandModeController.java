/*
 * Runs a remote command screen over a transparent data link reached through static fields. A PIN
 * is sent through the service to enable the mode, and typed commands get a trailing carriage
 * return and are written through whichever data fragment is set. Replies arrive as broadcasts and
 * are appended to a bounded log, with a prompt added after each completed receive. A disconnect
 * broadcast closes the screen; when the screen closes any other way, remote mode is disabled on
 * the service.
 */
package com.microchip.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.microchip.R;
import com.microchip.gatt.GattCharacteristic;
import com.microchip.impl.LeService;
import com.microchip.ui.ui.rawdata.RawDataFragment;
import com.microchip.ui.ui.textfile.TextFileFragment;
import com.microchip.util.Log;
import com.microchip.util.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class RemoteCommandModeController extends AppCompatActivity {
    private static final String TAG = "RemoteCommandModeController";
    /**
     * The PIN send and onDestroy paths call this without a null check, so it has to be set before
     * either of them runs.
     */
    public static LeService sLeService;
    public static GattCharacteristic sTransCtrl;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isEnabled_RemoteCommandMode;
    /**
     * The text file fragment takes priority when both fragments are set; a command is written
     * through only one of them.
     */
    public static RawDataFragment sRawDataFragment;
    public static TextFileFragment sTextFileFragment;
    private static final int MAX_LINES = 100;
    private TextView mMsg;
    private TextView mClear;
    private EditText mInputPin;
    private EditText mInputCmd;
    private ArrayList<String> mLogBuf;
    private Button sendBtnPincCode;
    private Button sendBtnRemoteComand;
    /**
     * Set when a disconnect closed the screen, so onDestroy skips disabling remote mode on a link
     * that is already gone.
     */
    public boolean isClosed=false;

    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A data broadcast carries the raw reply bytes, decoded with the default charset; a
            // completed-receive broadcast starts a fresh RMT> prompt.
            if ("ble_transparent_data".equals(action)) {
                Bundle extras = intent.getExtras();
                byte receive_msg[] = extras.getByteArray("receive_bytes");
                String test = new String(receive_msg);
                if (receive_msg != null) {
                    Log.d("Remote mode recv = " + test);
                    updateView(test);
                }
            } else if ("ble_trans_rx_completed".equals(action)) {
                updateView("\nRMT>");
            }
        }
    };
    private final BroadcastReceiver mConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d("mConnectionStateReceiver " + action);
            if (action.equals(SettingsActivity.ACTION_LE_DISCONNECT)) {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Marked before finish so that onDestroy does not try to disable remote mode after
                // the link dropped.
                isClosed= true;
                finish();

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate RemoteCommandModeController");
        isEnabled_RemoteCommandMode = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_cmd_control);
        mClear = findViewById(R.id.clearText);
        mMsg = findViewById(R.id.logMessageRaw);
        mInputPin = findViewById(R.id.rawdataEdit);
        mInputCmd = findViewById(R.id.remoteCmdEdit);
        sendBtnPincCode = findViewById(R.id.Send);
        sendBtnRemoteComand = findViewById(R.id.SendRmt2);
        mMsg.setMovementMethod(ScrollingMovementMethod.getInstance());

        mMsg.setText("");

        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearMessageArea();
            }
        });
        sendBtnPincCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSendPinCode();
            }
        });

        sendBtnRemoteComand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSendCommand();
            }
        });

        mLogBuf = new ArrayList<String>();
        getSupportActionBar().setTitle(" Remote Control mode");
        // Register DATA broadcast receiver
        IntentFilter filter = new IntentFilter("ble_transparent_data");
        filter.addAction("ble_trans_rx_completed");
        // Neither receiver is exported, so other apps cannot deliver these broadcasts to them;
        // both are unregistered in onDestroy.
        registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        IntentFilter mConnectionStateReceiverfilter = new IntentFilter(SettingsActivity.ACTION_LE_DISCONNECT);
        registerReceiver(mConnectionStateReceiver, mConnectionStateReceiverfilter,Context.RECEIVER_NOT_EXPORTED);

    }

    public void onClickSendPinCode() {
        Log.d("onClickSendPinCode called");
        Editable editable = mInputPin.getText();
        byte data[];
        data = editable.toString().getBytes();
        // After the PIN bytes go to the service and one second has passed, the PIN field and
        // button are disabled, so the PIN is sent once per screen.
        sLeService.enableRemoteControlMode(sTransCtrl, data);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mInputPin.setEnabled(false);
        sendBtnPincCode.setClickable(false);
    }

    public void onClickSendCommand() {
        Log.d("onClickSendCommand called");
        Editable editable = mInputCmd.getText();
        byte data[];
        data = editable.toString().getBytes();
        // Echoes the command into the log before it is sent.
        updateView(editable.toString() + "\n");
        // One byte longer than the command for the carriage return, e.g. "AB" becomes the 3 bytes
        // 0x41 0x42 0x0D.
        ByteBuffer toSendBuffer = Util.prepareOutputBuffer(editable.toString().getBytes().length + 1);
        // command bytes terminated by a carriage return
        toSendBuffer.put(data);
        toSendBuffer.put((byte) 13);
        byte[] toSendData = toSendBuffer.array();
        if (sTextFileFragment != null)
            sTextFileFragment.write(toSendData);
        else if (sRawDataFragment != null)
            sRawDataFragment.write(toSendData);
        mInputCmd.setText("");

    }

    @Override
    public void onStart() {
        Log.d(" onStart RemoteCommandModeController");

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(" onStop RemoteCommandModeController");

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("onDestroy RemoteCommandModeController");
        unregisterReceiver(dataReceiver);
        unregisterReceiver(mConnectionStateReceiver);

        // Remote mode is disabled only when the screen closed for a reason other than a disconnect
        // broadcast.
        if(!isClosed)
            sLeService.disableRemoteControlMode(sTransCtrl);

        isEnabled_RemoteCommandMode = false;
        super.onDestroy();
    }




    /**
     * Empties the log and starts it again with a prompt, scrolled to the top.
     */
    public void clearMessageArea() {
        mLogBuf.clear();
        appendMsg("RMT>");
        mMsg.scrollTo(0, 0);
    }

    /**
     * The append and scroll run on the UI thread. The scroll puts the end of the text at the
     * bottom of the view, e.g. 1200 px of text in a 400 px view scrolls to 800.
     */
    private void updateView(final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appendMsg(message);
                Layout rawDataInputTextLayout = mMsg.getLayout();
                int scrollAmount = rawDataInputTextLayout.getLineTop(mMsg.getLineCount())
                        - mMsg.getHeight();
                if (scrollAmount > 0)
                    mMsg.scrollTo(0, scrollAmount);
            }
        });
    }

    /**
     * Sets the view text, so it must run on the UI thread. It keeps at most MAX_LINES entries by
     * dropping the oldest, then rebuilds the whole text.
     */
    private void appendMsg(final String msg) {
        mLogBuf.add(msg);
        Log.d("appendMsg");
        int s = mLogBuf.size();
        if (s > MAX_LINES)
            mLogBuf.remove(0);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < mLogBuf.size(); ++i) {
            buf.append(mLogBuf.get(i));
        }
        mMsg.setText(buf);

    }

}
