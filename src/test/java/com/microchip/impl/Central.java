package com.microchip.impl;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import com.microchip.util.HexTool;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The central connected to the phone's GATT server: Robolectric's server sends notifications nowhere, so this stands
 * in for the stack under the server and records each notification as "TX:hex" or "CTRL:hex".
 */
class Central {
	final List<String> notifications = new ArrayList<>();

	Central(BluetoothGattServer server) {
		BluetoothGattService uart = server.getService(LePeripheralService.MCHP_BLE_UART_SERVICE);
		final BluetoothGattCharacteristic tx = uart.getCharacteristic(LePeripheralService.MCHP_BLE_UART_TX);
		tx.setInstanceId(1);
		uart.getCharacteristic(LePeripheralService.MCHP_BLE_UART_CONTROL).setInstanceId(2);
		Class<?> stack = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.bluetooth.IBluetoothGatt");
		Object recorder = Proxy.newProxyInstance(stack.getClassLoader(), new Class<?>[] {stack}, (p, m, args) -> {
			if (m.getName().equals("sendNotification")) {
				notifications.add(((int) args[2] == 1 ? "TX:" : "CTRL:") + HexTool.byteArrayToHexString((byte[]) args[4]));
				return 0;
			}
			Class<?> r = m.getReturnType();
			if (r == boolean.class) return false;
			if (r == int.class) return 0;
			if (r == long.class) return 0L;
			return null;
		});
		ReflectionHelpers.setField(server, "mService", recorder);
		ReflectionHelpers.setField(server, "mServerIf", 1);
	}
}
