/*
 * Plain record of one accelerometer sample: device address, timestamp and three axis values.
 */
package com.calrotec.wearable.graphdatabase;

public class AcceleroMeterGraphModel {
	public Integer id;
	public String deviceAddress;
	public long time;
	public Double x;
	public Double y;
	public Double z;
}
