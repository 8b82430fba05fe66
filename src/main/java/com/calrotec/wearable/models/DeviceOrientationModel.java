/*
 * Three-axis orientation readings, scaled by the factory method below.
 */
package com.calrotec.wearable.models;

public class DeviceOrientationModel {

    public Double mX;
    public Double mY;
    public Double mZ;
    private DeviceOrientationModel mAccelerationModel;

    /**
     * Returns a new instance with each input divided by 1000, so 2500.0 becomes 2.5; a null
     * argument throws a NullPointerException on unboxing.
     */
    public DeviceOrientationModel getAccelerationModel(Double x, Double y, Double z){
        mAccelerationModel = new DeviceOrientationModel();
        mAccelerationModel.mX = x / 1000;
        mAccelerationModel.mY = y / 1000;
        mAccelerationModel.mZ = z / 1000;

        return mAccelerationModel;
    }

}
