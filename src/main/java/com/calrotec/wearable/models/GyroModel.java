/*
 * Three-axis gyroscope readings; the factory returns a new instance storing x, y and z as given,
 * without the division by 1000 that DeviceOrientationModel applies.
 */
package com.calrotec.wearable.models;

public class GyroModel {

    public Double mX;
    public Double mY;
    public Double mZ;

    private GyroModel mGyroModel;

    public GyroModel getGyroscopeModel(Double x, Double y, Double z){
        mGyroModel = new GyroModel();
        mGyroModel.mX = x;
        mGyroModel.mY = y;
        mGyroModel.mZ = z;

        return mGyroModel;
    }
}
