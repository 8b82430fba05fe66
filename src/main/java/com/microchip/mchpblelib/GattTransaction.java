/*
 * Carries one queued GATT read or write for a TransactionQueue: the target characteristic or
 * descriptor, the value, a write flag and a timeout that the queue reads through getTimeout. Each
 * constructor chain sets one target and leaves the other null. When isWrite or the timeout is
 * omitted, it defaults to true or -999.
 */
package com.microchip.mchpblelib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import com.microchip.util.TransactionQueue;

@SuppressWarnings("unused")
class GattTransaction implements TransactionQueue.Transaction {
	BluetoothGattCharacteristic chr;
	BluetoothGattDescriptor desc;
	byte[] value;
	boolean isWrite;
	long timeout;
	
	GattTransaction(BluetoothGattCharacteristic chr,byte[] value) {
		// -999 stands for the default timeout; getTimeout returns it unchanged.
		this(chr,value,true,-999);	//Defaulting to Write Transaction and default timeout
	}
	
	GattTransaction(BluetoothGattCharacteristic chr,byte[] value,long timeout) {
		this(chr,value,true,timeout);	//Defaulting to Write Transaction
	}
	
	GattTransaction(BluetoothGattCharacteristic chr,byte[] value,boolean isWrite) {
		this(chr,value,isWrite,-999);	//Defaulting to default timeout
	}
	
	GattTransaction(BluetoothGattCharacteristic chr,byte[] value,boolean isWrite,long timeout) {
		this.chr = chr;
		this.value = value;
		this.isWrite = isWrite;
		this.timeout = timeout;
	}
	
	GattTransaction(BluetoothGattDescriptor desc,byte[] value) {
		this(desc,value,true,-999);	//Defaulting to Write Transaction and default timeout
	}
	
	GattTransaction(BluetoothGattDescriptor desc,byte[] value,long timeout) {
		this(desc,value,true,timeout);	//Defaulting to Write Transaction
	}
	
	GattTransaction(BluetoothGattDescriptor desc,byte[] value,boolean isWrite) {
		this(desc,value,isWrite,-999);	//Defaulting to default timeout
	}
	
	GattTransaction(BluetoothGattDescriptor desc,byte[] value,boolean isWrite,long timeout) {
		this.desc = desc;
		this.value = value;
		this.isWrite = isWrite;
		this.timeout = timeout;
	}
	
	/**
	 * Passing a null chr to a characteristic constructor makes both this check and isForDescriptor
	 * return false.
	 */
	boolean isForCharacteristic() {
		return(chr != null);
	}
	
	boolean isForDescriptor() {
		return(desc != null);
	}
	
	@Override
	public long getTimeout() {
		return timeout;
	}
}
