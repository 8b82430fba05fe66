/*
 * Mutable flag object whose public mClear is false until it is set.
 */
package com.calrotec.wearable.models;

public class StepClearModel {
    public boolean mClear;
}
