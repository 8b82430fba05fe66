/*
 * Shows multi-role device results in a RecyclerView and lets the user highlight one row at a time.
 * Each bind fills the name, formatted temperature, LED state, a role label decoded from the type
 * code, MAC address and RSSI, then colors the row gray if it is the selected one. A click toggles
 * the selection, rebinds every row with notifyDataSetChanged so the old highlight clears, and
 * reports the new selection to the listener.
 */
package com.microchip.bluetooth.data.blesensorapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.microchip.bluetooth.data.blesensorapp.R;
import com.microchip.mchpblelib.MultiRoleDeviceResults;

import java.util.List;

public class MultiRoleDeviceListAdapter extends RecyclerView.Adapter<MultiRoleDeviceListAdapter.ItemViewHolder> {
    private List<MultiRoleDeviceResults> itemList;
    private Context context;
    /**
     * Index of the highlighted row, or -1 when nothing is selected; it is the only selection state
     * and every bind reads it to pick the background color.
     */
    private int selectedPosition = -1;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
    public MultiRoleDeviceListAdapter(Context context, List<MultiRoleDeviceResults> itemList, OnItemClickListener listener) {
        this.context = context;
        this.itemList = itemList;
        this.listener = listener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multirole_device_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        MultiRoleDeviceResults item = itemList.get(position);
        holder.name.setText(item.getLocalName());
        // One decimal place, so a temperature of 23.46 shows as 23.5℃; the width of 2 never pads
        // because the decimal form is already at least three characters.
        holder.temp.setText(String.format("%02.1f℃",item.getTemperature()));

        holder.led.setText(item.led ? "ON" : "OFF");

        // Device type codes: 0 central, 1 peripheral, 2 multi-link, 3 multi-role, 4 multi-role and multi-link
        switch (item.getType()) {

            case 3 :
                holder.type.setText("Multi-Role");
                break;

            case 4:
                holder.type.setText("MultiRole-MultiLink");
                break;

            case 2:
                holder.type.setText("Multi-Link");
                break;
            case 0 :
                holder.type.setText("Central");
                break;
            case 1:
                holder.type.setText("Peripheral");
                break;

            // Any type code outside 0 to 4 shows a dash.
            default:
                holder.type.setText("-");
                break;
        }


        holder.macAddress.setText(item.getMacAddress());
        holder.rssi.setText(item.getRssi());

        // Change background color to gray if selected, else default
        holder.itemView.setBackgroundColor(
                selectedPosition == position ?
                        context.getResources().getColor(R.color.progress_gray) :
                        context.getResources().getColor(R.color.white)
        );

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update selected position when item is clicked
                if (selectedPosition == position) {
                    // If clicked item was already selected, deselect it
                    selectedPosition = -1;
                } else {
                    selectedPosition = position;
                }
                // Rebinding every row is what clears the gray background from the previously
                // selected row, since colors are only set during bind.
                notifyDataSetChanged();
                if (listener != null) {
                    // The listener receives the new selection, so a click that deselects reports
                    // -1; for example clicking row 2 twice reports 2 and then -1.
                    listener.onItemClick(selectedPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView temp;
        TextView type;
        TextView led;
        TextView macAddress;
        TextView rssi;

        public ItemViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            temp = view.findViewById(R.id.temp);
            led = view.findViewById(R.id.led);
            type = view.findViewById(R.id.type);
            macAddress = view.findViewById(R.id.mac_address);
            rssi = view.findViewById(R.id.rssi);

        }
    }
}
