package com.issc.reliableburst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.microchip.BluetoothConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The credit rules of write-without-response data. */
@RunWith(RobolectricTestRunner.class)
public class ReliableBurstDataTest {
    @Test
    public void creditsComeFromTheBoardsEventsAndEachWriteUsesOne() {
        List<String> writes = new ArrayList<>();
        BluetoothDevice board = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothGatt gatt = board.connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getUuid().toString().substring(9, 13) + ":" + c.getValue().length);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                writes.add("cccd");
            }
        });
        BluetoothGattService trp = new BluetoothGattService(BluetoothConfig.SERVICE_ISSC_PROPRIETARY, 0);
        BluetoothGattCharacteristic ctrl = new BluetoothGattCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_CTRL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ctrl.addDescriptor(new BluetoothGattDescriptor(BluetoothConfig.DES_CLIENT_CHR_CONFIG, 0));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BluetoothConfig.CHR_ISSC_TRANS_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
        trp.addCharacteristic(ctrl);
        trp.addCharacteristic(rx);

        ReliableBurstData transmit = new ReliableBurstData();
        BluetoothConfig.mtu = 23;
        transmit.setTransmitSize();
        assertEquals(20, transmit.transmitSize());
        BluetoothConfig.mtu = 247;
        transmit.setTransmitSize();
        assertEquals(244, transmit.transmitSize());

        transmit.enableReliableBurstTransmit(gatt, ctrl);
        transmit.enableReliableBurstTransmit(gatt, ctrl);
        assertEquals(List.of("cccd", "4c8a:1"), writes);
        assertTrue(transmit.isReliableBurstTransmit(ctrl));
        assertFalse(transmit.isReliableBurstTransmit(rx));
        assertFalse("no credit before the board grants one", transmit.canSendReliableBurstTransmit());

        transmit.decodeReliableBurstTransmitEvent(new byte[]{0x00, 0x15, 0x00, (byte) 0xF7, 0x10});
        assertFalse("other events grant nothing", transmit.canSendReliableBurstTransmit());
        transmit.decodeReliableBurstTransmitEvent(new byte[]{0x00, 0x14, 0x00, (byte) 0xF7, 0x02});
        transmit.decodeReliableBurstTransmitEvent(new byte[]{0x00, 0x14, 0x00, (byte) 0xF7, (byte) 0xFF});
        int sent = 0;
        while (transmit.canSendReliableBurstTransmit()) {
            transmit.reliableBurstTransmit(new byte[]{1, 2, 3}, rx);
            sent++;
        }
        assertEquals(2 + 255, sent);
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, rx.getWriteType());
        assertEquals("8841:3", writes.get(writes.size() - 1));
    }
}
