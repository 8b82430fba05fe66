package com.microchip.adapters;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrotec.bleanalyser.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The GATT services of the connected device, in the order given: the service name and its UUID.
 * Tapping a row hands the service and its position to the listener.
 */
public class ServiceListRecycleViewAdapter extends RecyclerView.Adapter<ServiceListRecycleViewAdapter.ServiceViewHolder> {

    private static final HashMap<String, String> SERVICE_NAMES = new HashMap<>();

    static {
        SERVICE_NAMES.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
        SERVICE_NAMES.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
        SERVICE_NAMES.put("00001802-0000-1000-8000-00805f9b34fb", "Immediate Alert");
        SERVICE_NAMES.put("00001803-0000-1000-8000-00805f9b34fb", "Link Loss");
        SERVICE_NAMES.put("00001804-0000-1000-8000-00805f9b34fb", "Tx Power");
        SERVICE_NAMES.put("00001805-0000-1000-8000-00805f9b34fb", "Current Time Service");
        SERVICE_NAMES.put("00001806-0000-1000-8000-00805f9b34fb", "Reference Time Update Service");
        SERVICE_NAMES.put("00001807-0000-1000-8000-00805f9b34fb", "Next DST Change Service");
        SERVICE_NAMES.put("00001809-0000-1000-8000-00805f9b34fb", "Health Thermometer");
        SERVICE_NAMES.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information");
        SERVICE_NAMES.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate");
        SERVICE_NAMES.put("0000180e-0000-1000-8000-00805f9b34fb", "Phone Alert Status Service");
        SERVICE_NAMES.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
        SERVICE_NAMES.put("00001810-0000-1000-8000-00805f9b34fb", "Blood Pressure");
        SERVICE_NAMES.put("00001811-0000-1000-8000-00805f9b34fb", "Alert Notification Service");
        SERVICE_NAMES.put("00001813-0000-1000-8000-00805f9b34fb", "Scan Parameters");
        SERVICE_NAMES.put("fd5abba0-3935-11e5-85a6-0002a5d5c51b", "Serial Port");
    }

    private List<BluetoothGattService> mServiceList;
    private Context mContext;
    private OnItemClickListener mListener;

    public static class ServiceViewHolder extends RecyclerView.ViewHolder {
        protected TextView serviceName;
        protected TextView serviceUuid;

        public ServiceViewHolder(View v) {
            super(v);
            serviceName = (TextView) v.findViewById(R.id.service_name);
            serviceUuid = (TextView) v.findViewById(R.id.service_uuid);
        }
    }

    public ServiceListRecycleViewAdapter(List<BluetoothGattService> services, Context context) {
        this.mServiceList = services;
        this.mContext = context;
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.service_list_row, viewGroup, false);
        return new ServiceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, final int position) {
        final BluetoothGattService service = mServiceList.get(position);
        if (service == null) {
            holder.serviceName.setText("");
            holder.serviceUuid.setText("");
            holder.itemView.setOnClickListener(null);
            return;
        }
        String uuid = service.getUuid().toString();
        String name = SERVICE_NAMES.get(uuid);
        holder.serviceName.setText(name != null ? name : mContext.getString(R.string.unknown_service));
        holder.serviceUuid.setText(uuid.toUpperCase(Locale.US));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClicked(service, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mServiceList == null ? 0 : mServiceList.size();
    }

    public void setOnItemClickLisener(OnItemClickListener listener) {
        mListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClicked(BluetoothGattService service, int position);
    }
}
