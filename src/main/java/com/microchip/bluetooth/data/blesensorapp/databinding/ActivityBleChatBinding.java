/*
 * Holds typed references to the views of the BLE chat screen: the command field, key layout,
 * message list, send button and included toolbar, with the root layout also exposed as main. Both
 * inflate methods end in bind. bind looks up each required child by ID and throws if any is
 * absent, so a returned binding has every looked-up view.
 */
package com.microchip.bluetooth.data.blesensorapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.microchip.bluetooth.data.blesensorapp.R;

public final class ActivityBleChatBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText commandEditText;

  @NonNull
  public final LinearLayout keyLayout;

  @NonNull
  public final RelativeLayout main;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Button sendChatBtn;

  @NonNull
  public final ToolBarBinding toolBar;

  private ActivityBleChatBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText commandEditText, @NonNull LinearLayout keyLayout,
      @NonNull RelativeLayout main, @NonNull RecyclerView recyclerView, @NonNull Button sendChatBtn,
      @NonNull ToolBarBinding toolBar) {
    this.rootView = rootView;
    this.commandEditText = commandEditText;
    this.keyLayout = keyLayout;
    this.main = main;
    this.recyclerView = recyclerView;
    this.sendChatBtn = sendChatBtn;
    this.toolBar = toolBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBleChatBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the layout's root is inflated without a container, so its layout attributes
    // are not resolved against one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBleChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; when attachToParent is true the root is added afterwards,
    // which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_ble_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBleChatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id always holds the last ID looked up, so breaking out of this block leaves it naming the
    // first missing view for the error message below.
    missingId: {
      id = R.id.commandEditText;
      EditText commandEditText = ViewBindings.findChildViewById(rootView, id);
      if (commandEditText == null) {
        break missingId;
      }

      id = R.id.key_layout;
      LinearLayout keyLayout = ViewBindings.findChildViewById(rootView, id);
      if (keyLayout == null) {
        break missingId;
      }

      // main is the root itself, so this cast fails with a ClassCastException if the layout's root
      // is not a RelativeLayout.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.send_chat_btn;
      Button sendChatBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendChatBtn == null) {
        break missingId;
      }

      id = R.id.tool_bar;
      View toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }
      // The included toolbar's own child views are bound through ToolBarBinding.
      ToolBarBinding binding_toolBar = ToolBarBinding.bind(toolBar);

      return new ActivityBleChatBinding((RelativeLayout) rootView, commandEditText, keyLayout, main,
          recyclerView, sendChatBtn, binding_toolBar);
    }
    // Reached only by a break; getResourceName turns the numeric ID into its resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
