package com.microchip.gatt;

public interface GattDescriptor {
	/** getConstantBytes(ENABLE_NOTIFICATION_VALUE) gives the client configuration value 01 00. */
	int ENABLE_NOTIFICATION_VALUE = 0x5987;
	/** getConstantBytes(DISABLE_NOTIFICATION_VALUE) gives the client configuration value 00 00. */
	int DISABLE_NOTIFICATION_VALUE = 0x5988;

	Object getImpl();

	GattCharacteristic getCharacteristic();

	/** The platform's constant value named by the id above; null for an unknown id. */
	byte[] getConstantBytes(int id);

	byte[] getValue();

	boolean setValue(byte[] value);
}
