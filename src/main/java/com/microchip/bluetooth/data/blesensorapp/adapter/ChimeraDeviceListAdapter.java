/*
 * Builds the ListView rows for scanned devices, showing each ScanResultDevice's name, LED state,
 * signal-strength icon and temperature. getView reuses a recycled row when the ListView supplies
 * one, inflates a new row otherwise, then overwrites every displayed field from the device at that
 * position. The data list is shared with the caller rather than copied, so getCount follows its
 * current size.
 */
package com.microchip.bluetooth.data.blesensorapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.microchip.bluetooth.data.blesensorapp.R;
import com.microchip.bluetooth.data.blesensorapp.model.ScanResultDevice;

import java.util.ArrayList;

public class ChimeraDeviceListAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<ScanResultDevice> data;
    /**
     * Each adapter keeps its own inflater.
     */
    private LayoutInflater inflater = null;

    public ChimeraDeviceListAdapter(Activity activity, ArrayList<ScanResultDevice> data) {
        this.activity = activity;
        this.data = data;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the device; getView reads the ScanResultDevice straight
        // from the data list instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        // A null convertView means no row is available for recycling, so a fresh one is inflated;
        // a reused row keeps its old values until the setters below overwrite them.
        if(convertView == null) {
            vi = inflater.inflate(R.layout.chimera_device_row, null);
        }

        TextView name = vi.findViewById(R.id.name); // device name

        TextView lightStatus = vi.findViewById(R.id.lightStatus); // led status
        TextView tempValue = vi.findViewById(R.id.tempValue); // temperature

        ImageView ledicon = vi.findViewById(R.id.ledicon);

        ImageView signal_strength = vi.findViewById(R.id.signal_strength);

        ScanResultDevice scanResultDevice = (ScanResultDevice) data.get(position);
        name.setText(scanResultDevice.getDeviceName());

        int rssi = scanResultDevice.getRssi();

        int ledstatus = scanResultDevice.getLightStatus();

        // Only a status of exactly 1 counts as on; any other value, including 0 or a negative,
        // shows OFF with the off icon.
        if(ledstatus == 1){
            lightStatus.setText("ON");
            ledicon.setImageDrawable(vi.getResources().getDrawable(R.drawable.led_on));
        }else{
            lightStatus.setText("OFF");
            ledicon.setImageDrawable(vi.getResources().getDrawable(R.drawable.led_off));
        }

        // The five RSSI ranges are disjoint and together cover every int, so exactly one icon is
        // set: for example -65 fails the first two checks, passes rssi <= -60 && rssi > -70 and
        // shows signal2, while exactly -50 lands on signal3 because the last check needs rssi
        // above -50.
        if(rssi <= -90){
            signal_strength.setImageDrawable(vi.getResources().getDrawable(R.drawable.signal0));
        }
        if(rssi <= -70 && rssi > -90){
            signal_strength.setImageDrawable(vi.getResources().getDrawable(R.drawable.signal1));
        }
        if(rssi <= -60 && rssi > -70){
            signal_strength.setImageDrawable(vi.getResources().getDrawable(R.drawable.signal2));
        }
        if(rssi <= -50 && rssi > -60){
            signal_strength.setImageDrawable(vi.getResources().getDrawable(R.drawable.signal3));
        }
        if(rssi > -50){
            signal_strength.setImageDrawable(vi.getResources().getDrawable(R.drawable.signal4));
        }

        String temp = String.valueOf(scanResultDevice.getTemperature());
        tempValue.setText(temp + "°C");

        return vi;
    }
}
