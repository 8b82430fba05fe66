/*
 * Single no-argument callback that an implementer receives through onMethodCallback, carrying no
 * data.
 */
package com.calrotec.wearable.interfaces;

public interface AdapterCallBack {

    void onMethodCallback();
}
