package com.microchip.impl;

import com.microchip.gatt.GattCharacteristic;
import com.microchip.gatt.GattDescriptor;
import com.microchip.util.TransactionQueue;

/**
 * One GATT operation waiting in a TransactionQueue (mchpblelib.GattTransaction over the gatt types).
 */
public class GattTransaction implements TransactionQueue.Transaction {
	public GattCharacteristic chr;
	public GattDescriptor desc;
	public byte[] value;
	public boolean isWrite;
	public long timeout;

	public GattTransaction(GattCharacteristic chr, byte[] value) {
		// -999 marks no explicit timeout: the queue then waits for the result.
		this.chr = chr;
		this.value = value;
		this.isWrite = true;
		this.timeout = -999;
	}

	public boolean isForDescriptor() {
		return (desc != null);
	}

	@Override
	public long getTimeout() {
		return timeout;
	}
}
