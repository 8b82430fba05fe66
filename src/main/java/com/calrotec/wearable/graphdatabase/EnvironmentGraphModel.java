/*
 * Plain record of one environment reading: timestamp, temperature, pressure, humidity and UV.
 */
package com.calrotec.wearable.graphdatabase;

public class EnvironmentGraphModel {
	public Integer id;
	public Long time;
	public Double temperature;
	public Integer pressure;
	public Integer humidity;
	public Double UV;
}
