/*
 * Callback contract with paired auto-disconnect and fragment-became-visible notifications for the
 * accelerometer and the gyroscope.
 */
package com.calrotec.wearable.interfaces;

public interface AccelerometerCallBack {

    void accelerometerAutoDisconnect();

    void accelerometerFragmentBecameVisible();

    void gyroscopeAutoDisconnect();

    void gyroscopeFragmentBecameVisible();
}
