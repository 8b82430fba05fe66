/*
 * Runs a chat through BleSensorManager for one multirole entry. onCreate reads the handle, wires
 * the send button and registers this screen as the manager's MRML chat callback. Sent lines appear
 * at once, and received lines appear only when their handle matches receiveHandle. onDestroy
 * clears the callback. Messages live only in the in-memory list the adapter shows, so leaving the
 * screen drops the history.
 */
package com.microchip.bluetooth.data.blesensorapp.ui;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.microchip.bluetooth.data.blesensorapp.R;
import com.microchip.bluetooth.data.blesensorapp.adapter.BleChatAdapter;
import com.microchip.bluetooth.data.blesensorapp.databinding.ActivityBleChatBinding;
import com.microchip.bluetooth.data.blesensorapp.model.ChatMessage;
import com.microchip.mchpblelib.BLEChatMRMLCallback;
import com.microchip.mchpblelib.BleSensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat with the multirole list entry named by CONNECTION_HANDLE: a peer's handle ("00 1A"), or
 * the linked board's name, whose messages travel with the zero handle "00 00".
 */
public class BleChatActivity extends AppCompatActivity implements BLEChatMRMLCallback {

    private ActivityBleChatBinding binding;
    private BleSensorManager bleSensorManager;
    private String connectionHandle;
    /**
     * The handle received messages of this chat carry.
     */
    private String receiveHandle;
    private final List<ChatMessage> messages = new ArrayList<>();
    private BleChatAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityBleChatBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        connectionHandle = getIntent().getStringExtra("CONNECTION_HANDLE");
        binding.toolBar.getRoot().setTitle(connectionHandle);
        setSupportActionBar(binding.toolBar.getRoot());

        bleSensorManager = BleSensorManager.getInstance();
        // If the handle is the current board's own name, such as "Board A", replies arrive tagged
        // "00 00". Otherwise a peer handle such as "00 1A" is both the send target and the receive
        // match.
        receiveHandle = connectionHandle.equalsIgnoreCase(bleSensorManager.getCurrentDevice().getName()) ? "00 00" : connectionHandle;

        adapter = new BleChatAdapter(messages);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
        binding.sendChatBtn.setOnClickListener(v -> {
            String text = binding.commandEditText.getText().toString();
            // An empty field sends nothing.
            if (text.isEmpty()) {
                return;
            }
            bleSensorManager.chatSendMultiroleDevices(connectionHandle, text);
            binding.commandEditText.setText("");
            // The line is shown as sent without waiting for didSentChatResponse; a failure only
            // adds a toast and the line stays.
            addMessage(new ChatMessage(text, true));
        });

        bleSensorManager.initializeMRMLChatCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bleSensorManager.initializeMRMLChatCallback(null);
    }

    private void addMessage(ChatMessage message) {
        messages.add(message);
        // Only the new row is inserted, and the list scrolls to it so the newest message stays in
        // view.
        adapter.notifyItemInserted(messages.size() - 1);
        binding.recyclerView.scrollToPosition(messages.size() - 1);
    }

    @Override
    public void didReceiveData(String deviceId, String data) {
        // Case is ignored, so "00 1a" matches "00 1A"; data for other handles is dropped.
        if (receiveHandle.equalsIgnoreCase(deviceId)) {
            addMessage(new ChatMessage(data, false));
        }
    }

    @Override
    public void didSentChatResponse(boolean value) {
        if (!value) {
            Toast.makeText(this, R.string.sensor_chat_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
