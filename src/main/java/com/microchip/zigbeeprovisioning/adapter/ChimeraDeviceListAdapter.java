package com.microchip.zigbeeprovisioning.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.microchip.zigbeeprovisioning.R;
import com.microchip.zigbeeprovisioning.model.ScanResultDevice;

import java.util.ArrayList;

/**
 * ListView adapter of the Zigbee scan list: the sensor scan's row with the device name and a
 * signal-strength icon; a Zigbee device reports no light or temperature, so that part is hidden.
 */
public class ChimeraDeviceListAdapter extends BaseAdapter {

    private final ArrayList<ScanResultDevice> data;
    private final LayoutInflater inflater;

    public ChimeraDeviceListAdapter(Activity activity, ArrayList<ScanResultDevice> data) {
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
            vi = inflater.inflate(R.layout.chimera_device_row, parent, false);
            vi.findViewById(R.id.lightstatuslayout).setVisibility(View.GONE);
        }
        ScanResultDevice scanResultDevice = data.get(position);
        ((TextView) vi.findViewById(R.id.name)).setText(scanResultDevice.getDeviceName());

        // Same RSSI buckets as the sensor scan list: <=-90, -89..-70, -69..-60, -59..-50, >-50 dBm.
        int rssi = scanResultDevice.getRssi();
        int signal;
        if (rssi <= -90) {
            signal = R.drawable.signal0;
        } else if (rssi <= -70) {
            signal = R.drawable.signal1;
        } else if (rssi <= -60) {
            signal = R.drawable.signal2;
        } else if (rssi <= -50) {
            signal = R.drawable.signal3;
        } else {
            signal = R.drawable.signal4;
        }
        ((ImageView) vi.findViewById(R.id.signal_strength)).setImageResource(signal);
        return vi;
    }
}
