/*
 * Shows the multirole device list in a RecyclerView, with scan, update, disconnect, chat and
 * sensor actions for the tapped row. The adapter is built once in onViewCreated around itemList;
 * onResume and didReceiveDeviceList refill that list in place, then call notifyDataSetChanged. A
 * row tap stores its position in selectedPosition, an index into itemList. updateButtonVisibility
 * then chooses the buttons from that device's service data, and every command goes to the shared
 * BleSensorManager.
 */
package com.microchip.bluetooth.data.blesensorapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.microchip.bluetooth.data.blesensorapp.adapter.MultiRoleDeviceListAdapter;
import com.microchip.bluetooth.data.blesensorapp.databinding.FragmentMultiRoleTableViewBinding;
import com.microchip.mchpblelib.BleSensorManager;
import com.microchip.mchpblelib.MultiRoleDeviceResults;

import java.util.ArrayList;
import java.util.List;

public class MultiRoleTableViewFragment extends Fragment implements MultiroleActivity.MRMLInterface {
    FragmentMultiRoleTableViewBinding binding;
    BleSensorManager bleSensorManager;
    private List<MultiRoleDeviceResults> itemList;
    private int selectedPosition = -1;
    private MultiRoleDeviceListAdapter adapter;

    private static final String TAG = "MultiRoleTableViewFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bleSensorManager = BleSensorManager.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentMultiRoleTableViewBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This list object is handed to the adapter below, and later refreshes clear and refill it
        // rather than creating a new one.
        itemList = new ArrayList<>();

        adapter = new MultiRoleDeviceListAdapter(getActivity(), itemList, new MultiRoleDeviceListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The adapter position maps straight onto itemList, so row 0 is the first device
                // in the list.
                selectedPosition = position;
                updateButtonVisibility();
                Log.d(TAG, "multirole selected position " + position);
            }
        });
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.recyclerView.setAdapter(adapter);
        Log.d(TAG,"initialized table");

        // Here the scan command is sent on every tap, whatever the button's label reads.
        binding.scanBtn.setOnClickListener(v -> {
            bleSensorManager.commandScanMultiroleDevice();
        });

        binding.updateBtn.setOnClickListener(v -> {
            if (selectedPosition != -1) {
                MultiRoleDeviceResults selectedItem = itemList.get(selectedPosition);
                bleSensorManager.updateMultiroleDevice(selectedItem.getName());
            } else {
                Toast.makeText(getActivity(), "Please select the device from the list.", Toast.LENGTH_SHORT).show();
            }
        });

        binding.disconnectBtn.setOnClickListener(v -> {
            if (selectedPosition != -1) {
                MultiRoleDeviceResults selectedItem = itemList.get(selectedPosition);
                bleSensorManager.disconnectMultiroleDevice(selectedItem.getName());
                // Only the index is cleared; the buttons keep their visibility until the next row
                // tap or onResume.
                selectedPosition = -1;
            } else {
                Toast.makeText(getActivity(), "Please select the device from the list.", Toast.LENGTH_SHORT).show();
            }
        });

        binding.bleUart.setOnClickListener(v -> {
            if(selectedPosition!=-1){
                Intent in = new Intent(getActivity(), BleChatActivity.class);
                MultiRoleDeviceResults device = itemList.get(selectedPosition);
                in.putExtra("CONNECTION_HANDLE",device.getName());
                startActivity(in);
            }
            else{
                Toast.makeText(getActivity(), "Please select the device from the list.", Toast.LENGTH_SHORT).show();
            }
        });

        binding.bleSensor.setOnClickListener(v -> {
            if(selectedPosition!=-1){
                Intent in = new Intent(getActivity(), ChimeraSensorControlActivity.class);
                Bundle bundle = new Bundle();
                // The target screen receives the device name as CONNECTION_HANDLE, its
                // temperature, and the MULTIROLE_MULTILINK flag set to true.
                bundle.putBoolean("MULTIROLE_MULTILINK",true);
                MultiRoleDeviceResults device = itemList.get(selectedPosition);
                in.putExtra("CONNECTION_HANDLE",device.getName());
                in.putExtra("TEMPERATURE",device.getTemperature());
                in.putExtras(bundle);
                startActivity(in);
            }
            else{
                Toast.makeText(getActivity(), "Please select the device from the list.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateButtonVisibility() {
        // Handle display visibility based on the selected item
        boolean hasSelection = selectedPosition != -1;
        if (hasSelection) {
            MultiRoleDeviceResults selectedItem = itemList.get(selectedPosition);
            // The first character gates the sensor button and the second the UART button, so "10"
            // shows only the sensor action; unlisted values change neither button.
            switch (selectedItem.getServiceData()) {
                case "00":
                    binding.bleSensor.setVisibility(View.GONE);
                    binding.bleUart.setVisibility(View.GONE);
                    break;
                case "01":
                    binding.bleSensor.setVisibility(View.GONE);
                    binding.bleUart.setVisibility(View.VISIBLE);
                    break;
                case "10":
                    binding.bleSensor.setVisibility(View.VISIBLE);
                    binding.bleUart.setVisibility(View.GONE);
                    break;
                case "11":
                    binding.bleSensor.setVisibility(View.VISIBLE);
                    binding.bleUart.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            binding.bleSensor.setVisibility(View.GONE);
            binding.bleUart.setVisibility(View.GONE);
        }
        // Row 0, the first device, never shows update or disconnect.
        if(selectedPosition == 0){
            binding.updateBtn.setVisibility(View.GONE);
            binding.disconnectBtn.setVisibility(View.GONE);
        }
        else {
            binding.updateBtn.setVisibility(hasSelection ? View.VISIBLE : View.GONE);
            binding.disconnectBtn.setVisibility(hasSelection ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refilled from the manager's shared multiroleDeviceList each time the fragment resumes.
        itemList.clear();
        itemList.addAll(bleSensorManager.multiroleDeviceList);
        // Only an out-of-range selection is cleared; an index still inside the list is kept, even
        // if a different device now sits there.
        if (selectedPosition >= itemList.size()) {
            selectedPosition = -1;
        }
        // Must follow the in-place refill so that the RecyclerView rebinds every row from the new
        // contents.
        adapter.notifyDataSetChanged();
        updateButtonVisibility();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that didMRMLScanning can tell the view is gone.
        binding = null;
    }

    @Override
    public void didReceiveDeviceList(List<MultiRoleDeviceResults> deviceList) {
        itemList.clear();
        // Uses the list the caller passed. Unlike onResume, it does not refresh the buttons, even
        // when the selection is dropped.
        itemList.addAll(deviceList);
        if (selectedPosition >= itemList.size()) {
            selectedPosition = -1;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void didMRMLScanning(boolean isScanning) {
        if (binding != null) {
            // The label is only for display here, since the scan handler in this fragment never
            // reads it.
            binding.scanBtn.setText(isScanning?"Scanning...":"Scan");
        }
    }
}
