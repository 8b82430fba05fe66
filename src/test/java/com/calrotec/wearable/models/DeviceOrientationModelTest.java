package com.calrotec.wearable.models;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DeviceOrientationModelTest {

    @Test
    public void accelerationIsScaledDownByAThousand() {
        DeviceOrientationModel m = new DeviceOrientationModel().getAccelerationModel(1500.0, -200.0, 0.0);
        assertEquals(1.5, m.mX, 0);
        assertEquals(-0.2, m.mY, 1e-12);
        assertEquals(0.0, m.mZ, 0);
    }
}
