package com.microchip.adapters;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrotec.bleanalyser.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The scanned devices: name (or unknown_device), address and RSSI of each. Tapping a row hands
 * its address, name and advertised service UUIDs to the listener.
 */
public class RecyclerViewBleDeviceAdapter extends RecyclerView.Adapter<RecyclerViewBleDeviceAdapter.DeviceViewHolder> {
    /**
     * The rows shown: the list the scan screen passes in, filtered by the search text.
     */
    private List<BluetoothDevice> mDeviceList;
    /**
     * Every device found in this scan, whatever the search text.
     */
    private List<BluetoothDevice> mDeviceListSecond;
    private HashMap<String, Integer> mRssiMap = new HashMap<>();
    private HashMap<String, List<ParcelUuid>> mUuidMap = new HashMap<>();
    private String mSearchText = "";
    private Activity mContext;
    private OnDeviceConnectionListener mListener;

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        protected TextView deviceName;
        protected TextView deviceAddress;
        protected TextView rssiValue;
        protected ImageView signalImageView;

        public DeviceViewHolder(View v) {
            super(v);
            deviceName = (TextView) v.findViewById(R.id.ble_device_name);
            deviceAddress = (TextView) v.findViewById(R.id.ble_device_address);
            rssiValue = (TextView) v.findViewById(R.id.ble_device_rssi);
            signalImageView = (ImageView) v.findViewById(R.id.ble_device_signal);
        }
    }

    public RecyclerViewBleDeviceAdapter(ArrayList<BluetoothDevice> deviceList, Activity context) {
        this.mDeviceList = deviceList;
        mDeviceListSecond = new ArrayList<>(deviceList);
        this.mContext = context;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.ble_device_row, viewGroup, false);
        return new DeviceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        final BluetoothDevice device = mDeviceList.get(position);
        final String name = device.getName();
        final String address = device.getAddress();
        holder.deviceName.setText(name != null && name.length() > 0 ? name
                : mContext.getString(R.string.unknown_device));
        holder.deviceAddress.setText(address);
        Integer rssi = mRssiMap.get(address);
        int rssiValue = rssi == null ? -100 : rssi;
        holder.rssiValue.setText(rssiValue + " dBm");
        holder.signalImageView.setImageResource(signalDrawable(rssiValue));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDeviceConnected(address, name, mUuidMap.get(address));
                }
            }
        });
    }

    /**
     * The same RSSI steps as the other device lists: <=-90, -89..-70, -69..-60, -59..-50, >-50.
     */
    private int signalDrawable(int rssi) {
        if (rssi <= -90) {
            return R.drawable.signal0;
        } else if (rssi <= -70) {
            return R.drawable.signal1;
        } else if (rssi <= -60) {
            return R.drawable.signal2;
        } else if (rssi <= -50) {
            return R.drawable.signal3;
        }
        return R.drawable.signal4;
    }

    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }

    /**
     * A device already listed (same address) only gets its RSSI refreshed.
     */
    public void addDevices(BluetoothDevice device, int rssi, List<ParcelUuid> uuids) {
        String address = device.getAddress();
        mRssiMap.put(address, rssi);
        if (!mDeviceListSecond.contains(device)) {
            mDeviceListSecond.add(device);
            mUuidMap.put(address, uuids);
            if (matches(device, mSearchText)) {
                mDeviceList.add(device);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Shows only the devices whose name or address contains the text, ignoring case; an empty
     * text shows them all.
     */
    public void search(String text) {
        mSearchText = text == null ? "" : text;
        mDeviceList.clear();
        for (BluetoothDevice device : mDeviceListSecond) {
            if (matches(device, mSearchText)) {
                mDeviceList.add(device);
            }
        }
        notifyDataSetChanged();
    }

    private boolean matches(BluetoothDevice device, String text) {
        if (text.length() == 0) {
            return true;
        }
        String query = text.toLowerCase(Locale.getDefault());
        String name = device.getName();
        return (name != null && name.toLowerCase(Locale.getDefault()).contains(query))
                || device.getAddress().toLowerCase(Locale.getDefault()).contains(query);
    }

    /**
     * Forgets every device found; the shown list is cleared by its owner.
     */
    public void clearList() {
        mDeviceListSecond.clear();
        mRssiMap.clear();
    }

    /**
     * Forgets the advertised UUIDs of the devices found.
     */
    public void removeCustomList() {
        mUuidMap.clear();
    }

    public void setonDeviceConnectedLisetener(OnDeviceConnectionListener listener) {
        mListener = listener;
    }

    public interface OnDeviceConnectionListener {
        void onDeviceConnected(String address, String name, List<ParcelUuid> uuids);
    }
}
