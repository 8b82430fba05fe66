package com.microchip.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.microchip.R;

/**
 * A non-cancelable progress dialog for connecting, pairing and reconnecting messages.
 * Showing or dismissing it while its activity is finishing does nothing.
 */
public class PairingAlert {

    private final Context mContext;
    private final ProgressDialog mDialog;

    public PairingAlert(Context context) {
        mContext = context;
        mDialog = new ProgressDialog(context);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
    }

    public void setMessage(String message) {
        mDialog.setMessage(message);
    }

    public void showAlert() {
        if (!isFinishing() && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void dismissAlert() {
        if (!isFinishing() && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void pairingInProgress() {
        setMessage(mContext.getString(R.string.pair_progress));
    }

    public void pairingDone() {
        setMessage(mContext.getString(R.string.pair_done));
    }

    private boolean isFinishing() {
        return mContext instanceof Activity && ((Activity) mContext).isFinishing();
    }
}
