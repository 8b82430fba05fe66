/*
 * Shows and extends the serial-port message list that SPPService keeps in its static mMessageList:
 * ChatAdapter reads that list directly, sendMessage hands text to SPPService and appends it as a
 * sent entry, and each local "Message Received" broadcast only makes the adapter redraw. onResume
 * claims the OTAU progress listener and the connection listener, reacts to a link that dropped
 * while the screen was away, and refreshes the list and the toolbar. The OTAU toolbar views exist
 * only once onCreateOptionsMenu has run, so the progress code checks for them before use.
 */
package com.microchip.profilescreens;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Utils.Utils;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.calrotec.blecommunicator.com.calrotec.otau.fileread.BinModel;
import com.microchip.adapters.SerialPort.MessageModel;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.HomeScreen;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.OTAU.OTAUHomeScreen;
import com.microchip.profilescreens.OTAU.OTAUServiceStatus;
import com.microchip.services.SPPService;
import com.microchip.utils.AppUtils;

import java.util.ArrayList;

/**
 * Serial port chat: the messages SPPService keeps (received from the device, and sent from here)
 * and a field to send a new one. SPPService receives the device's notifications as the GATT
 * listener, so this screen does not take that listener: it follows SPPService's "Message
 * Received" broadcast.
 */
public class SerialPort extends BLEBaseActivity implements OTAUManager.OTAUProgressInfoListener {

    private EditText mMessageEditText;
    private ChatAdapter mChatAdapter;

    //OTAU Progress
    public String mOTAUStatusText;
    /**
     * Last progress passed to OTAUProgressUpdater, as a whole percent: a progress of 0.42 is
     * stored as 42.
     */
    public int mOTAUProgress;
    /**
     * Action view of the OTAU menu item and its two children. All three stay null until
     * onCreateOptionsMenu runs, which is why changeToolbarProgress and the progress runnable test
     * them first.
     */
    private View mOtaView;
    private TextView mOtauPercentage;
    private ProgressBar mOTAUProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets may rotate freely, while phones are held in portrait.
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_serial_port);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The list lives on SPPService and may not exist yet. It is created here so that
        // ChatAdapter.getCount and sendMessage never dereference null.
        if (SPPService.mMessageList == null) {
            SPPService.mMessageList = new ArrayList<>();
        }
        mChatAdapter = new ChatAdapter();
        ((ListView) findViewById(R.id.chatList)).setAdapter(mChatAdapter);
        mMessageEditText = findViewById(R.id.messageEditText);
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        // Registered from onCreate until onDestroy, not only while resumed, so messages that
        // arrive while the screen is covered still reach the adapter.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("Message Received"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // OTAUManager holds a single listener field, so the screen resumed most recently is the
        // one that receives progress.
        OTAUManager.getInstance().otauProgressInfoListener = this;
        setConnectionListener(this);
        // The connection listener is cleared in onPause, so a disconnect while away never reached
        // this screen. The state is therefore checked again here.
        if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        }
        // Messages added while paused are drawn now.
        mChatAdapter.notifyDataSetChanged();
        changeToolbarProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disconnects during the pause are caught by the state check in onResume.
        setConnectionListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    private void sendMessage() {
        String message = mMessageEditText.getText().toString();
        // An empty field sends nothing and adds no list entry.
        if (message.length() == 0) {
            return;
        }
        // The text goes to the device first. It is then stored with sent = true, so it draws on
        // the right, and the field is cleared for the next message.
        SPPService.sendingMessage(message);
        SPPService.mMessageList.add(new MessageModel(message, true));
        mMessageEditText.setText("");
        mChatAdapter.notifyDataSetChanged();
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are not read: the adapter re-reads the shared list, which
            // already holds the new message.
            mChatAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Sent messages on the right, received ones on the left.
     */
    private class ChatAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Counts the live shared list, so every add shows up after notifyDataSetChanged.
            return SPPService.mMessageList.size();
        }

        @Override
        public MessageModel getItem(int position) {
            return SPPService.mMessageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. The row layout's root must be a
            // LinearLayout because of the cast below.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(SerialPort.this).inflate(R.layout.serial_port_chat_row, parent, false);
            MessageModel message = getItem(position);
            TextView text = row.findViewById(R.id.chatMessage);
            text.setText(message.getMessage());
            // Sent messages use the chat_sent colour and right gravity, and received ones use
            // light_background and left gravity. Both are set on every call, because a recycled
            // row may still carry the other style.
            text.setBackgroundResource(message.isSent() ? R.color.chat_sent : R.color.light_background);
            ((LinearLayout) row).setGravity(message.isSent() ? Gravity.RIGHT : Gravity.LEFT);
            return row;
        }
    }

    /**
     * With Bluetooth on, the serial port device is connected again once.
     */
    @Override
    public void onLeDeviceDisconnected() {
        // A null adapter (no Bluetooth hardware) is handled the same way as Bluetooth being off.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, HomeScreen.class);
            // Clears the task, so HomeScreen becomes the only screen, with the extra key spelled
            // exactly as written.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("DISONNECTED", true);
            startActivity(intent);
            finish();
        } else {
            try {
                // A failure to show the alert is caught, so the reconnect below still runs.
                mReconnectionAlert.showAlert();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The flag is cleared after the first attempt. Later disconnect callbacks still show
            // the alert but do not call connectSPP again until the flag is set true elsewhere.
            if (BLEConnection.mReconnectionEnabled) {
                BLEConnection.connectSPP(this);
                BLEConnection.mReconnectionEnabled = false;
            }
        }
    }

    /**
     * Progress views are shown only while an OTAU is running. Then, independently, a stored pause
     * flag replaces the percentage text with "Paused".
     */
    private void changeToolbarProgress() {
        if (mOtaView != null) {
            if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                mOTAUProgressBar.setVisibility(View.VISIBLE);
                mOtauPercentage.setVisibility(View.VISIBLE);
            } else {
                mOtauPercentage.setVisibility(View.GONE);
                mOTAUProgressBar.setVisibility(View.GONE);
            }
        }
        if (Utils.getBooleanSharedPreference(this, Constants.OTAU_PAUSE_STATUS_NAME_KEY) && mOtauPercentage != null) {
            mOtauPercentage.setText("Paused");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The OTAU item is shown only when ServiceListActivity has set otaAvailableFlag.
        menu.findItem(R.id.action_otau).setVisible(ServiceListActivity.otaAvailableFlag);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.otau_menu, menu);
        mOtaView = menu.findItem(R.id.action_otau).getActionView();
        mOtauPercentage = mOtaView.findViewById(R.id.otau_text);
        mOTAUProgressBar = mOtaView.findViewById(R.id.otau_progress);
        try {
            // The bar's maximum uses the same units as getTotalImagesize, which lets
            // OTAUProgressUpdater scale a 0–1 fraction into it. Any exception is caught so the
            // menu is still built.
            mOTAUProgressBar.setMax(BinModel.getTotalImagesize());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mOtaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An OTAU already running opens its status screen, and otherwise the OTAU start
                // screen opens.
                if (OTAUManager.getInstance().mOTAUOngoingFlag) {
                    startActivity(new Intent(SerialPort.this, OTAUServiceStatus.class));
                } else {
                    startActivity(new Intent(SerialPort.this, OTAUHomeScreen.class));
                }
            }
        });
        changeToolbarProgress();
        return true;
    }

    @Override
    public void OTAUProgressUpdater(String statusText, final float progress) {
        mOTAUStatusText = statusText;
        // For example, progress 0.375 gives (int) 37.5 = 37.
        mOTAUProgress = (int) (progress * 100);
        Log.e("Progress>>", "Status " + mOTAUStatusText + "Progress " + mOTAUProgress + " " + progress);
        // The views are touched only inside runOnUiThread, so this updater may be called from any
        // thread. Before the menu exists the update is dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOtauPercentage == null || mOTAUProgressBar == null) {
                    return;
                }
                mOtauPercentage.setText(mOTAUProgress + " %");
                // For example, progress 0.25 with a total image size of 4000 sets 1000 on a bar
                // whose maximum is 4000.
                mOTAUProgressBar.setProgress((int) (progress * BinModel.getTotalImagesize()));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
