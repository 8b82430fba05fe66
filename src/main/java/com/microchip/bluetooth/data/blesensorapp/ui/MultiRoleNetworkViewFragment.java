/*
 * Presents the multirole device list as a network diagram: the first device becomes the central
 * circle of CustomNetworkCircleView and each later device a small circle around it. A circle tap
 * sets selectedPosition, which indexes itemList directly. updateButtonVisibility then shows only
 * the actions that device allows. Those buttons send update or disconnect commands through the
 * shared BleSensorManager, or open the sensor or chat screen for the chosen device. itemList is
 * rebuilt from the manager's list in onResume and in didReceiveDeviceList.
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

import com.microchip.bluetooth.data.blesensorapp.databinding.FragmentMultiRoleNetworkViewBinding;
import com.microchip.mchpblelib.BleSensorManager;
import com.microchip.mchpblelib.MultiRoleDeviceResults;

import java.util.ArrayList;
import java.util.List;

public class MultiRoleNetworkViewFragment extends Fragment implements MultiroleActivity.MRMLInterface{
    FragmentMultiRoleNetworkViewBinding binding;
    BleSensorManager bleSensorManager;
    private List<MultiRoleDeviceResults> itemList;
    /**
     * Index into itemList, or -1 for none. 0 is the central device, because the view reports small
     * circle i as i + 1.
     */
    private int selectedPosition = -1;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bleSensorManager = BleSensorManager.getInstance();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentMultiRoleNetworkViewBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("multirole","initialized network");

        binding.bleSensor.setOnClickListener(v -> {
            // The device is identified to the next screen by its name under CONNECTION_HANDLE. The
            // MULTIROLE_MULTILINK flag arrives through a separate bundle merged into the intent.
            if(selectedPosition!=-1){
                Intent in = new Intent(getActivity(), ChimeraSensorControlActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("MULTIROLE_MULTILINK",true);
                MultiRoleDeviceResults device = itemList.get(selectedPosition);
                in.putExtra("CONNECTION_HANDLE",device.getName());
                in.putExtra("TEMPERATURE",device.getTemperature());
                in.putExtras(bundle);
                startActivity(in);
            }
            else{
                Toast.makeText(getActivity(), "Please select the device.", Toast.LENGTH_SHORT).show();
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
                Toast.makeText(getActivity(), "Please select the device.", Toast.LENGTH_SHORT).show();
            }
        });

        binding.customNetworkCircleView.setOnCircleSelectedListener(new CustomNetworkCircleView.OnCircleSelectedListener() {
            @Override
            public void onCircleSelected(int index) {
                selectedPosition = index;
                updateButtonVisibility();
            }
        });

        binding.scanBtn.setOnClickListener(v -> {
            if(binding != null){
                // The command is sent only while the label reads Scan; didMRMLScanning switches
                // the label to Scanning..., so taps during a scan do nothing.
                if(binding.scanBtn.getText().toString().equalsIgnoreCase("Scan")){
                    bleSensorManager.commandScanMultiroleDevice();
                }
            }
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
                // Only the fragment's index is cleared; the buttons and the circle view's
                // highlight are not refreshed here.
                selectedPosition = -1;
            } else {
                Toast.makeText(getActivity(), "Please select the device from the list.", Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void updateButtonVisibility() {
        // Handle display visibility based on the selected item
        boolean hasSelection = selectedPosition != -1;
        if (hasSelection) {
            MultiRoleDeviceResults selectedItem = itemList.get(selectedPosition);
            // The two-character service data works as two flags: the first character shows the
            // sensor button, the second the UART button. Any other value leaves both buttons as
            // they were.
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
        // The central device at index 0 never gets update or disconnect buttons; every other
        // selected device gets both.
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
        // A new list is filled from the manager's multiroleDeviceList, so later changes to the
        // shared list reach this screen only through another refresh.
        itemList = new ArrayList<>();
        itemList.addAll(bleSensorManager.multiroleDeviceList);
        // A selection past the end of the new list is dropped. A smaller index is kept, even if it
        // now points at a different device.
        if (selectedPosition >= itemList.size()) {
            selectedPosition = -1;
        }
        // With an empty list the circle view keeps whatever labels it last had.
        if (!itemList.isEmpty()) {
            binding.customNetworkCircleView.setCentralCircleText(itemList.get(0).getLocalName());
            List<String> smallCircleText = new ArrayList<>();
            for (int i = 1; i < itemList.size(); i++) {
                smallCircleText.add(itemList.get(i).getLocalName());
            }
            binding.customNetworkCircleView.setSmallCircleText(smallCircleText);
        }
        updateButtonVisibility();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void didReceiveDeviceList(List<MultiRoleDeviceResults> deviceList) {
        itemList.clear();
        // Refills in place from the manager's multiroleDeviceList rather than from the deviceList
        // argument. The buttons are refreshed only when the selection had to be dropped.
        itemList.addAll(bleSensorManager.multiroleDeviceList);
        if (selectedPosition >= itemList.size()) {
            selectedPosition = -1;
            updateButtonVisibility();
        }
        if (!itemList.isEmpty()) {
            binding.customNetworkCircleView.setCentralCircleText(itemList.get(0).getLocalName());
            List<String> smallCircleText = new ArrayList<>();
            for (int i = 1; i < itemList.size(); i++) {
                smallCircleText.add(itemList.get(i).getLocalName());
            }
            binding.customNetworkCircleView.setSmallCircleText(smallCircleText);
        }
    }
    @Override
    public void didMRMLScanning(boolean isScanning) {
        if(binding != null){
            // binding is null after onDestroyView, so a scanning callback that arrives then is
            // ignored.
            binding.scanBtn.setText(isScanning?"Scanning...":"Scan");
        }
    }
}
