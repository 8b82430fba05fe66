package com.microchip.gatt;

import java.util.UUID;

public interface GattCharacteristic {
	/** The platform characteristic; the same remote characteristic always gives the same object. */
	Object getImpl();

	UUID getUuid();

	byte[] getValue();

	boolean setValue(byte[] value);

	void setWriteType(int writeType);

	GattDescriptor getDescriptor(UUID uuid);
}
