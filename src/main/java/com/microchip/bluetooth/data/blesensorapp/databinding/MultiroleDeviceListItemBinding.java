/*
 * Binds the multirole_device_list_item layout, a LinearLayout root holding six TextViews. inflate
 * creates the tree and bind looks up the six ids in order, constructing the binding only when
 * every lookup succeeds and otherwise throwing a NullPointerException with the first missing
 * view's resource name. Its fields are set once by the private constructor and never change.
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

public final class MultiroleDeviceListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView led;

  @NonNull
  public final TextView macAddress;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView rssi;

  @NonNull
  public final TextView temp;

  @NonNull
  public final TextView type;

  /**
   * Only bind calls this, and only after every argument has passed its null check.
   */
  private MultiroleDeviceListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView led,
      @NonNull TextView macAddress, @NonNull TextView name, @NonNull TextView rssi,
      @NonNull TextView temp, @NonNull TextView type) {
    this.rootView = rootView;
    this.led = led;
    this.macAddress = macAddress;
    this.name = name;
    this.rssi = rssi;
    this.temp = temp;
    this.type = type;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MultiroleDeviceListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MultiroleDeviceListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, supplies the root's layout params; the root is attached only if
    // attachToParent is true, and parent must then be non-null.
    View root = inflater.inflate(R.layout.multirole_device_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MultiroleDeviceListItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run top to bottom; if led and mac_address are found but name is not, id keeps
      // R.id.name and rssi, temp and type are never looked up.
      id = R.id.led;
      TextView led = ViewBindings.findChildViewById(rootView, id);
      if (led == null) {
        break missingId;
      }

      id = R.id.mac_address;
      TextView macAddress = ViewBindings.findChildViewById(rootView, id);
      if (macAddress == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.rssi;
      TextView rssi = ViewBindings.findChildViewById(rootView, id);
      if (rssi == null) {
        break missingId;
      }

      id = R.id.temp;
      TextView temp = ViewBindings.findChildViewById(rootView, id);
      if (temp == null) {
        break missingId;
      }

      id = R.id.type;
      TextView type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root passed to bind is a LinearLayout.
      return new MultiroleDeviceListItemBinding((LinearLayout) rootView, led, macAddress, name,
          rssi, temp, type);
    }
    // Resolves the failed id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
