/*
 * Wraps one boxed graph value, set at construction, which may be null.
 */
package com.calrotec.wearable.models;

public class GraphEventModel {

    private Integer mGraphValue;

    public GraphEventModel(Integer graphValue){
        this.mGraphValue = graphValue;
    }

    public Integer getGraphValue(){
        return mGraphValue;
    }
}
