package com.microchip.zigbeeprovisioning.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.microchip.zigbeeprovisioning.R;

import java.util.ArrayList;

/**
 * ListView adapter of the provisioning dashboard: one row per provisioner, showing its name.
 */
public class BLEProvisionDeviceAdapter extends BaseAdapter {

    private final ArrayList<String> data;
    private final LayoutInflater inflater;

    public BLEProvisionDeviceAdapter(Activity activity, ArrayList<String> data) {
        this.data = data;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = inflater.inflate(R.layout.provision_device_row, parent, false);
        }
        TextView name = vi.findViewById(R.id.name);
        name.setText(data.get(position));
        return vi;
    }
}
