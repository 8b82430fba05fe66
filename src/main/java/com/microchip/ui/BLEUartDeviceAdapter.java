/*
 * Feeds a list view from a list of strings, one single-line platform row per string, and uses the
 * position as the item id.
 */
package com.microchip.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the board chooser: one board name each, in the order of the list.
 */
public class BLEUartDeviceAdapter extends BaseAdapter {
    private final ArrayList<String> devices;
    private final LayoutInflater inflater;

    public BLEUartDeviceAdapter(Context context, ArrayList<String> devices) {
        // The caller's list is kept by reference, so changes made to it show after
        // notifyDataSetChanged.
        this.devices = devices;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only its text is replaced.
        View row = convertView;
        if (row == null)
            row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(devices.get(position));
        return row;
    }
}
