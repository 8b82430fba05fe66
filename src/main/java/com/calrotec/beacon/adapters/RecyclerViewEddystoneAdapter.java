/*
 * Lists Bluetooth devices found by scanning and lets the user connect to, disconnect from or open
 * a device from its card. Scan results come in through addDevices, which appends new devices to
 * the display list, to a second copy list and to a parallel list of Device records holding rssi
 * and service UUIDs, and stores the latest rssi per address in a map. onBindViewHolder labels each
 * row's button from stored connection state and the static BLEConnection state. Its click handlers
 * choose between requesting a connection through the OnDeviceConnectionListener, disconnecting, or
 * calling the Activity's AdapterCallBack. The listener must be set with
 * setonDeviceConnectedListener before rows are tapped.
 */
package com.calrotec.beacon.adapters;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.calrotec.beacon.R;
import com.calrotec.wearable.interfaces.AdapterCallBack;
import com.microchip.utils.AppUtils;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecyclerViewEddystoneAdapter extends RecyclerView.Adapter<RecyclerViewEddystoneAdapter.DeviceViewHolder> {
    /**
     * Drives the row count and binding; shared with the list passed to the constructor.
     */
    private List<BluetoothDevice> mDeviceList;
    /**
     * Separate copy that starts with the constructor list's contents and grows with addDevices;
     * clearList empties only this list.
     */
    private List<BluetoothDevice> mDeviceListSecond;
    /**
     * Parallel records for devices added by addDevices; the click handlers look up service UUIDs
     * here by row position.
     */
    private List<Device> mCustomDeviceList = new ArrayList<>();

    private Activity mContext;
    private OnDeviceConnectionListener mListener;
    private AdapterCallBack mAdapterCallback;

    /**
     * Latest rssi per device address, overwritten by each scan result for that address.
     */
    private HashMap<String,Integer> mHashMap;

    /**
     * Scan record pairing a device with its rssi and its advertised service UUIDs.
     */
    public static class Device {
        BluetoothDevice device;
        int rssi;
        List<ParcelUuid> uuid;
        int mConnectionState;
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        protected TextView deviceName;
        protected TextView deviceAddress;
        protected TextView signalStrengthValue;
        protected ImageView mSignalStrengthImageView;
        protected ImageView mDeviceImageView;
        protected TextView mConnectButton;
        protected CardView cardView;

        public DeviceViewHolder(View v) {
            super(v);
            deviceName = (TextView) v.findViewById(R.id.ble_device_name);
            cardView = (CardView) v.findViewById(R.id.card_view);
            mConnectButton = (TextView) v.findViewById(R.id.button_connect_disconnect);
            deviceAddress = (TextView) v.findViewById(R.id.ble_device_address);
        }

    }

    /**
     * The Activity must implement AdapterCallBack, and a failed cast is rethrown with a clearer
     * message; setAdapterCallback can replace that callback later.
     */
    public RecyclerViewEddystoneAdapter(List<BluetoothDevice> contactList, Activity context) {
        this.mDeviceList = contactList;
        mDeviceListSecond = new ArrayList<BluetoothDevice>();
        mDeviceListSecond.addAll(mDeviceList);
        this.mContext = context;
        mHashMap = new HashMap<String,Integer>();
        try {
            mAdapterCallback = (AdapterCallBack) mContext;
        } catch (ClassCastException E) {
            throw new ClassCastException("Activity must implement AdapterCallback.");
        }
    }

    /**
     * Empties the UUID records; positions looked up afterwards fall out of range, so clicks pass a
     * null UUID list.
     */
    public void removeCustomList(){
        if(mCustomDeviceList != null && mCustomDeviceList.size()>0){
            mCustomDeviceList.clear();
        }
    }

    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public void add(BluetoothDevice item, int position) {
        mDeviceList.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder personViewHolder, final int pos) {

        BluetoothDevice info = mDeviceList.get(pos);
        final String name = info.getName();
        final String address = info.getAddress();

        personViewHolder.deviceAddress.setText(address);
        // A named device takes its label from the connection state AppUtils stores for its
        // address; an unnamed one is shown as unknown and offered connect.
        if( name != null && name.length() > 0){
            personViewHolder.deviceName.setText(name);
            if(AppUtils.getConnectionState(info.getAddress(),mContext)){
                personViewHolder.mConnectButton.setText(mContext.getResources().getString(R.string.disconnect));
            }else {
                personViewHolder.mConnectButton.setText(mContext.getResources().getString(R.string.connect));
            }
        }else{
            personViewHolder.deviceName.setText(mContext.getResources().getString(R.string.unknown));
            personViewHolder.deviceName.setSelected(true);
            personViewHolder.mConnectButton.setText(mContext.getResources().getString(R.string.connect));
        }

        // The live BLEConnection state then overrides the label. With no device every row reads
        // connect, even one AppUtils marked connected. While connected, the row whose address
        // matches the connected device reads disconnect, and other rows keep the label chosen
        // above.
        if(BLEConnection.getDevice() == null){
            personViewHolder.mConnectButton.setText(mContext.getResources().getString(R.string.connect));
        }else if(BLEConnection.getmConnectionState()==BluetoothProfile.STATE_CONNECTED){
            if(BLEConnection.getDevice().getAddress().equals(info.getAddress())){
                personViewHolder.mConnectButton.setText(mContext.getResources().getString(R.string.disconnect));
            }
        }

        personViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UUIDs are looked up by the position captured at bind time; if that index is
                // missing from mCustomDeviceList, the exception is printed and null is passed on.
                List<ParcelUuid> uuid = null;
                try{
                    uuid = mCustomDeviceList.get(pos).uuid;
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Tapping the card of the connected device calls the Activity callback. Tapping
                // another card while connected disconnects the current device without connecting
                // the new one. When a device is known but not connected, a connection to this
                // row's device is requested.
                if(BLEConnection.getDevice() != null){
                    if(BLEConnection.getmConnectionState() == BluetoothProfile.STATE_CONNECTED){
                        if(BLEConnection.getDevice().getAddress().equals(info.getAddress())){
                            mAdapterCallback.onMethodCallback();
                        }else{
                            BLEConnection.disconnect();
                        }
                    }else{
                        mListener.onDeviceConnected(info.getAddress(),name,uuid);
                    }
                }else{
                    // With no device at all, the stored address and connection state are reset to
                    // empty and disconnected, the button is shown as connect, and a connection is
                    // requested.
                    AppUtils.setStringSharedPreference(mContext,"PREF DEV ADDRESS","");
                    AppUtils.setIntSharedPreference(mContext, "PREF CONNECTION STATE", BluetoothProfile.STATE_DISCONNECTED);
                    personViewHolder.mConnectButton.setText(mContext.getResources().getString(R.string.connect));
                    mListener.onDeviceConnected(info.getAddress(),name,uuid);
                }
            }
        });

        personViewHolder.mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ParcelUuid> uuid = null;
                try{
                    uuid = mCustomDeviceList.get(pos).uuid;
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(BLEConnection.getDevice() != null){
                    // Unlike the card tap, the button disconnects whenever any device is
                    // connected, whichever row was pressed.
                    if(BLEConnection.getmConnectionState() == BluetoothProfile.STATE_CONNECTED){
                        BLEConnection.disconnect();
                    }else{
                        mListener.onDeviceConnected(info.getAddress(),name,uuid);
                    }
                }else{
                    AppUtils.setStringSharedPreference(mContext,"PREF DEV ADDRESS","");
                    AppUtils.setIntSharedPreference(mContext, "PREF CONNECTION STATE", BluetoothProfile.STATE_DISCONNECTED);
                    personViewHolder.mConnectButton.setText(mContext.getResources().getString(R.string.connect));
                    mListener.onDeviceConnected(info.getAddress(),name,uuid);
                }
            }
        });

    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.eddystone_list_row, viewGroup, false);

        return new DeviceViewHolder(itemView);
    }

    /**
     * A device already in mDeviceList only has its rssi refreshed; a new one is appended to all
     * three lists. Both paths call notifyDataSetChanged, which redraws every row.
     */
    public void addDevices(BluetoothDevice device, int rssi, List<ParcelUuid> uuid) {
        if (!mDeviceList.contains(device)) {
            mDeviceList.add(device);
            mDeviceListSecond.add(device);
            mHashMap.put(device.getAddress(),rssi);
            if(mCustomDeviceList != null){
                Device customDevice = new Device();
                customDevice.device = device;
                customDevice.rssi = rssi;
                customDevice.uuid = uuid;
                mCustomDeviceList.add(customDevice);
            }
            notifyDataSetChanged();
        }else{
            mHashMap.put(device.getAddress(),rssi);
            notifyDataSetChanged();
        }
    }

    /**
     * Leaves mDeviceList and the Device records untouched, so the visible list does not change.
     */
    public void clearList(){
        mDeviceListSecond.clear();
    }

    public void setonDeviceConnectedListener(OnDeviceConnectionListener listener){
        mListener = listener;
    }

    public void setAdapterCallback(AdapterCallBack callBack) {
        mAdapterCallback = callBack;
    }

    public interface OnDeviceConnectionListener{
        public void onDeviceConnected(String address, String name, List<ParcelUuid> uuid);
    }

}
