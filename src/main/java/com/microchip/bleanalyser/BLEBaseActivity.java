/*
 * Gives every screen that works on a connected device one shared set of BLEDataReceiver handlers.
 * onCreate builds two PairingAlert dialogs, one for pairing and one relabelled for reconnection,
 * and the connection events show or dismiss them. A subclass registers itself with
 * setConnectionListener or setGattListener while it is visible and passes null when it leaves, as
 * ProximitySettingsActivity does in onResume and onPause. The GATT events have empty defaults, so
 * a subclass overrides only the ones it uses.
 */
package com.microchip.bleanalyser;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.microchip.communicators.BLEDataReceiver;
import com.microchip.utils.PairingAlert;

/**
 * Base of the screens that work on a connected device: it holds the pairing and reconnection
 * dialogs, registers the screen for connection and GATT events, and gives every event a default.
 */
public class BLEBaseActivity extends AppCompatActivity implements BLEDataReceiver.BLEConnection, BLEDataReceiver.GATTProfiles {

    protected PairingAlert mPairAlert;
    protected PairingAlert mReconnectionAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both dialogs need the activity as their context, so they are built here rather than in
        // field initialisers; a subclass can use them only after calling super.onCreate.
        mPairAlert = new PairingAlert(this);
        mReconnectionAlert = new PairingAlert(this);
        mReconnectionAlert.setMessage(getString(R.string.reconnecting));
    }

    /**
     * Forwards to BLEDataReceiver's static setter rather than keeping the listener here; passing
     * null clears the registration.
     */
    public void setConnectionListener(BLEDataReceiver.BLEConnection listener) {
        BLEDataReceiver.setBLEConnectionListener(listener);
    }

    public void setGattListener(BLEDataReceiver.GATTProfiles listener) {
        BLEDataReceiver.setGattListener(listener);
    }

    /**
     * Bluetooth off: back to a fresh scan screen. Otherwise the reconnection dialog shows while
     * the library reconnects.
     */
    @Override
    public void onLeDeviceDisconnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, HomeScreen.class);
            // Clearing the task removes every screen above HomeScreen, so back cannot return to a
            // screen whose device link is gone.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("DISONNECTED", true);
            startActivity(intent);
            finish();
        } else {
            mReconnectionAlert.showAlert();
            // The dialog stays up until onLeDeviceConnected dismisses it.
            BLEConnection.autoConnect(this);
        }
    }

    @Override
    public void onLeDeviceConnected(String deviceName) {
        mReconnectionAlert.dismissAlert();
    }

    @Override
    public void onLePairingRequest() {
        mPairAlert.pairingInProgress();
        mPairAlert.showAlert();
    }

    @Override
    public void onLePairingProgressStatus(boolean status) {
        // Shows the same in-progress dialog as onLePairingRequest, whatever the status value is.
        mPairAlert.pairingInProgress();
        mPairAlert.showAlert();
    }

    @Override
    public void onLePairingDoneStatus(boolean status) {
        mPairAlert.pairingDone();
        mPairAlert.dismissAlert();
    }

    @Override
    public void onLePairingFailedStatus(boolean status) {
        // A failed pairing only closes the dialog and shows no message.
        mPairAlert.dismissAlert();
    }

    @Override
    public void onLeBluetoothStatusChanged() {
    }

    @Override
    public void onLeServiceDiscovered(boolean status) {
    }

    @Override
    public void onLeServicesDiscovered(boolean status, String serviceUuid) {
    }

    @Override
    public void onLeCharacteristicChanged(boolean status) {
    }

    @Override
    public void onLeDescriptorWrite(boolean status) {
    }

    @Override
    public void onLeReadRemoteRssi(int rssi) {
    }

    @Override
    public void onLeCharacteristicRead(boolean status, String value, int code) {
    }

    @Override
    public void onLeCharacteristicWrite(boolean status) {
    }

    @Override
    public void onLeCharacteristicRead(boolean status) {
    }
}
