/*
 * Binds the chimera_device_row layout, giving typed references to its three ImageViews, three
 * TextViews and the lightstatuslayout container under a LinearLayout root. Either inflate overload
 * produces the view tree and hands it to bind, which looks up all seven children in a fixed order
 * and constructs the binding only when none is missing. When one is absent, the id of that first
 * missing child is turned into its resource name for a NullPointerException, so callers never
 * receive a partly filled binding.
 */
package com.microchip.bluetooth.data.blesensorapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.microchip.bluetooth.data.blesensorapp.R;

public final class ChimeraDeviceRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ledicon;

  @NonNull
  public final TextView lightStatus;

  @NonNull
  public final LinearLayout lightstatuslayout;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView signalStrength;

  @NonNull
  public final TextView tempValue;

  @NonNull
  public final ImageView tempicon;

  /**
   * Private, so instances come only from bind, which passes each reference only after its null
   * check.
   */
  private ChimeraDeviceRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView ledicon,
      @NonNull TextView lightStatus, @NonNull LinearLayout lightstatuslayout,
      @NonNull TextView name, @NonNull ImageView signalStrength, @NonNull TextView tempValue,
      @NonNull ImageView tempicon) {
    this.rootView = rootView;
    this.ledicon = ledicon;
    this.lightStatus = lightStatus;
    this.lightstatuslayout = lightstatuslayout;
    this.name = name;
    this.signalStrength = signalStrength;
    this.tempValue = tempValue;
    this.tempicon = tempicon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeraDeviceRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeraDeviceRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent for layout params only; if attachToParent is true the row is added to
    // parent below, which then must not be null.
    View root = inflater.inflate(R.layout.chimera_device_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeraDeviceRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // If ledicon through name are found but signal_strength is not, id is left at
      // R.id.signal_strength when the block exits, and tempValue and tempicon are never searched.
      id = R.id.ledicon;
      ImageView ledicon = ViewBindings.findChildViewById(rootView, id);
      if (ledicon == null) {
        break missingId;
      }

      id = R.id.lightStatus;
      TextView lightStatus = ViewBindings.findChildViewById(rootView, id);
      if (lightStatus == null) {
        break missingId;
      }

      id = R.id.lightstatuslayout;
      LinearLayout lightstatuslayout = ViewBindings.findChildViewById(rootView, id);
      if (lightstatuslayout == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.signal_strength;
      ImageView signalStrength = ViewBindings.findChildViewById(rootView, id);
      if (signalStrength == null) {
        break missingId;
      }

      id = R.id.tempValue;
      TextView tempValue = ViewBindings.findChildViewById(rootView, id);
      if (tempValue == null) {
        break missingId;
      }

      id = R.id.tempicon;
      ImageView tempicon = ViewBindings.findChildViewById(rootView, id);
      if (tempicon == null) {
        break missingId;
      }

      return new ChimeraDeviceRowBinding((LinearLayout) rootView, ledicon, lightStatus,
          lightstatuslayout, name, signalStrength, tempValue, tempicon);
    }
    // Only reached by a break; id then holds the id of the first failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
