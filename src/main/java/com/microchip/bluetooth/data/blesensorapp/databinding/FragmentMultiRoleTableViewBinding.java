/*
 * Binds the fragment_multi_role_table_view layout: a FrameLayout root with five Buttons and a
 * RecyclerView. Both inflate overloads feed the inflated tree to bind, which searches for the six
 * children in a fixed order and calls the private constructor only after all are found. The first
 * missing child stops binding with a NullPointerException naming its id, so a binding with absent
 * views is never returned.
 */
package com.microchip.bluetooth.data.blesensorapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.microchip.bluetooth.data.blesensorapp.R;

public final class FragmentMultiRoleTableViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button bleSensor;

  @NonNull
  public final Button bleUart;

  @NonNull
  public final Button disconnectBtn;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Button scanBtn;

  @NonNull
  public final Button updateBtn;

  /**
   * Private, so bind, after its null checks, is the only way to obtain an instance.
   */
  private FragmentMultiRoleTableViewBinding(@NonNull FrameLayout rootView,
      @NonNull Button bleSensor, @NonNull Button bleUart, @NonNull Button disconnectBtn,
      @NonNull RecyclerView recyclerView, @NonNull Button scanBtn, @NonNull Button updateBtn) {
    this.rootView = rootView;
    this.bleSensor = bleSensor;
    this.bleUart = bleUart;
    this.disconnectBtn = disconnectBtn;
    this.recyclerView = recyclerView;
    this.scanBtn = scanBtn;
    this.updateBtn = updateBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMultiRoleTableViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMultiRoleTableViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent lets the root take its layout params; attaching is left to the
    // check below, which requires parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_multi_role_table_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMultiRoleTableViewBinding bind(@NonNull View rootView) {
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

      id = R.id.disconnectBtn;
      Button disconnectBtn = ViewBindings.findChildViewById(rootView, id);
      if (disconnectBtn == null) {
        break missingId;
      }

      // Example: with all three buttons above present but no recyclerView, id stays
      // R.id.recyclerView at the break and scanBtn and updateBtn are not searched.
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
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

      // Reached only with all six views found; the cast needs the root passed in to be a
      // FrameLayout.
      return new FragmentMultiRoleTableViewBinding((FrameLayout) rootView, bleSensor, bleUart,
          disconnectBtn, recyclerView, scanBtn, updateBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
