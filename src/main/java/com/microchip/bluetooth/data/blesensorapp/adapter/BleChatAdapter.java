/*
 * Shows a list of ChatMessage objects in a RecyclerView, one row per message inflated from the
 * chat row layout. The caller's list is held by reference, not copied, so the caller must notify
 * the adapter after changing it. Each bind sets the row's text and aligns it by whether the
 * message was sent.
 */
package com.microchip.bluetooth.data.blesensorapp.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.microchip.bluetooth.data.blesensorapp.R;
import com.microchip.bluetooth.data.blesensorapp.model.ChatMessage;

import java.util.List;

public class BleChatAdapter extends RecyclerView.Adapter<BleChatAdapter.ViewHolder> {

    private List<ChatMessage> itemChatList;

    public BleChatAdapter(List<ChatMessage> itemChatList) {
        this.itemChatList = itemChatList;
    }

    @NonNull
    @Override
    public BleChatAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ble_uart_chat_layout, parent, false);
        return new BleChatAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BleChatAdapter.ViewHolder holder, int position) {

        ChatMessage itemChat = itemChatList.get(position);
        holder.chat_text.setText(itemChat.getMessage());

        // Sent messages are aligned to the start edge and received ones to the end; both branches
        // set gravity because a recycled holder keeps the previous row's alignment.
        if(itemChat.isSent()){
            holder.chat_text.setGravity(Gravity.START);
        }else{
            holder.chat_text.setGravity(Gravity.END);
        }
    }

    @Override
    public int getItemCount() {
        return itemChatList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView chat_text;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            chat_text = itemView.findViewById(R.id.chat_text);
        }
    }
}
