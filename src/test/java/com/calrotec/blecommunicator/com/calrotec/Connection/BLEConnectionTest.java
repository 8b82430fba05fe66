/*
 * Connects a Board, then plays pairing, bond-state and adapter-state broadcasts at BLEConnection
 * and checks the exact ordered list of listener events they produce. After the broadcasts it
 * checks the static connection-state and bond-state getters.
 */
package com.calrotec.blecommunicator.com.calrotec.Connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GATT client side of BLEConnection, called as the scan, service list and profile screens
 * call it, with the events arriving at a BLEDataReceiver listener.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEConnectionTest {

    private Board board;

    @Before
    public void setUp() {
        board = new Board();
    }

    @Test
    public void pairingAndBluetoothEvents() {
        // No services are passed, so the only result is the connected state change, recorded as
        // "connected Board".
        board.connect();
        BluetoothDevice device = board.device();
        // The extra device is the board's own, so the request counts for this connection and
        // yields "pairing request".
        board.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        bond(device, BluetoothDevice.BOND_BONDING);
        bond(device, BluetoothDevice.BOND_BONDED);
        // Bonding is run twice. The second BONDING is followed by BOND_NONE, which the expected
        // list shows as "pairing failed" rather than a plain state.
        bond(device, BluetoothDevice.BOND_BONDING);
        bond(device, BluetoothDevice.BOND_NONE);
        // another device's bonding is not this connection's
        bond(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99"), BluetoothDevice.BOND_BONDED);
        // Turning the adapter off yields "bluetooth changed", and the assertion below expects the
        // connection state to read disconnected afterwards.
        board.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Board.idle();
        assertEquals(Arrays.asList("connected Board", "pairing request", "pairing", "paired", "pairing", "pairing failed",
                "bluetooth changed"), board.events);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, BLEConnection.getmConnectionState());

        // The last broadcast for this device said BOND_NONE. So these asserts pass only if the
        // getters follow the bond state set on the shadow here.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
        assertTrue(BLEConnection.isBonding());
        assertFalse(BLEConnection.isBonded());
        assertEquals(BluetoothDevice.BOND_BONDING, BLEConnection.getmBondstate());
    }

    private void bond(BluetoothDevice device, int state) {
        board.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        // Receivers run on the main looper, so idling after each broadcast records its event
        // before the next one is sent.
        Board.idle();
    }
}
