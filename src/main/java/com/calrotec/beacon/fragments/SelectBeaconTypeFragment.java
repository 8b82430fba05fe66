package com.calrotec.beacon.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calrotec.beacon.activities.BeaconEditActivity;

/**
 * Asks which kind of beacon to add and opens the beacon form for it in insert mode. The form is
 * started for a result so that the list reloads when it closes.
 */
public class SelectBeaconTypeFragment extends DialogFragment {

    private static final int ADD_BEACON_REQUEST = 2222;
    // BeaconType of each entry: 0 iBeacon, 2 AltBeacon
    private static final int[] BEACON_TYPES = {0, 2};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Select beacon type")
                .setItems(new String[]{"iBeacon", "AltBeacon"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent addBeacon = new Intent(getActivity(), BeaconEditActivity.class);
                        addBeacon.putExtra("BeaconType", BEACON_TYPES[which]);
                        addBeacon.putExtra("BeaconEditMode", 0);
                        getActivity().startActivityForResult(addBeacon, ADD_BEACON_REQUEST);
                    }
                })
                .create();
    }
}
