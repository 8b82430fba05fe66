/*
 * Binds the fragment_multi_role_network_view layout: a FrameLayout root holding five Buttons and a
 * CustomNetworkCircleView. The inflate overloads produce that tree and pass it to bind, which
 * looks up the six children in order and builds the binding only once each is found; the first
 * absent one ends binding with a NullPointerException carrying its resource name. The fields are
 * final and filled only by the private constructor, so holders of a binding can use them without
 * null checks.
 */
package com.microchip.bluetooth.data.blesensorapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.microchip.bluetooth.data.blesensorapp.R;
import com.microchip.bluetooth.data.blesensorapp.ui.CustomNetworkCircleView;

public final class FragmentMultiRoleNetworkViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button bleSensor;

  @NonNull
  public final Button bleUart;

  /**
   * Declared as CustomNetworkCircleView; if the customNetworkCircleView id belongs to a view of
   * another class, the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final CustomNetworkCircleView customNetworkCircleView;

  @NonNull
  public final Button disconnectBtn;

  @NonNull
  public final Button scanBtn;

  @NonNull
  public final Button updateBtn;

  private FragmentMultiRoleNetworkViewBinding(@NonNull FrameLayout rootView,
      @NonNull Button bleSensor, @NonNull Button bleUart,
      @NonNull CustomNetworkCircleView customNetworkCircleView, @NonNull Button disconnectBtn,
      @NonNull Button scanBtn, @NonNull Button updateBtn) {
    this.rootView = rootView;
    this.bleSensor = bleSensor;
    this.bleUart = bleUart;
    this.customNetworkCircleView = customNetworkCircleView;
    this.disconnectBtn = disconnectBtn;
    this.scanBtn = scanBtn;
    this.updateBtn = updateBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMultiRoleNetworkViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMultiRoleNetworkViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; the optional attach is done by addView below and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_multi_role_network_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMultiRoleNetworkViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ble_sensor;
      Button bleSensor = ViewBindings.findChildViewById(rootView, id);
      if (bleSensor == null) {
        break missingId;
      }

      id = R.id.ble_uart;
      Button bleUart = ViewBindings.findChildViewById(rootView, id);
      if (bleUart == null) {
        break missingId;
      }

      // If ble_sensor and ble_uart exist but this id does not, the break leaves id at
      // R.id.customNetworkCircleView and the three button lookups after it are skipped.
      id = R.id.customNetworkCircleView;
      CustomNetworkCircleView customNetworkCircleView = ViewBindings.findChildViewById(rootView, id);
      if (customNetworkCircleView == null) {
        break missingId;
      }

      id = R.id.disconnectBtn;
      Button disconnectBtn = ViewBindings.findChildViewById(rootView, id);
      if (disconnectBtn == null) {
        break missingId;
      }

      id = R.id.scanBtn;
      Button scanBtn = ViewBindings.findChildViewById(rootView, id);
      if (scanBtn == null) {
        break missingId;
      }

      id = R.id.updateBtn;
      Button updateBtn = ViewBindings.findChildViewById(rootView, id);
      if (updateBtn == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root; a root of another type throws ClassCastException
      // here.
      return new FragmentMultiRoleNetworkViewBinding((FrameLayout) rootView, bleSensor, bleUart,
          customNetworkCircleView, disconnectBtn, scanBtn, updateBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
