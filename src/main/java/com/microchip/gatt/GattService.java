package com.microchip.gatt;

import java.util.List;
import java.util.UUID;

public interface GattService {
	/** The platform service, or null when the device does not have this service. */
	Object getImpl();

	/** Null when the service or the characteristic is absent. */
	GattCharacteristic getCharacteristic(UUID uuid);

	List<GattCharacteristic> getCharacteristics();
}
