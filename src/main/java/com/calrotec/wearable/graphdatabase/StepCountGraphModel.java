/*
 * Plain record of step counts; stepHours holds 24 slots, indices 0 to 23.
 */
package com.calrotec.wearable.graphdatabase;

public class StepCountGraphModel {
	public int hour;
	public Integer id;
	public Integer stepCount;
	public int[] stepHours= new int[24];
}
