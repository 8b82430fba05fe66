/*
 * Binds the ble_uart_chat_layout layout, whose only required child is the chat_text TextView under
 * a LinearLayout root. Inflating goes through bind, which with a single lookup checks for that
 * view directly and throws a NullPointerException carrying its resource name when it is absent.
 */
package com.microchip.bluetooth.data.blesensorapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.microchip.bluetooth.data.blesensorapp.R;

public final class BleUartChatLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chatText;

  private BleUartChatLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView chatText) {
    this.rootView = rootView;
    this.chatText = chatText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BleUartChatLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BleUartChatLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent for layout params but not attached here; addView below does that and
    // fails on a null parent.
    View root = inflater.inflate(R.layout.ble_uart_chat_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BleUartChatLayoutBinding bind(@NonNull View rootView) {
    int id = R.id.chat_text;
    TextView chatText = ViewBindings.findChildViewById(rootView, id);
    if (chatText == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast requires the root view given to bind to be a LinearLayout.
    return new BleUartChatLayoutBinding((LinearLayout) rootView, chatText);
  }
}
