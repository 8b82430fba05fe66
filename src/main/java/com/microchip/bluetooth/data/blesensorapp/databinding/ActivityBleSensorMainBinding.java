/*
 * Wraps the sensor main screen layout, exposing its root LinearLayout and the device ListView.
 * Both inflate methods route through bind. bind throws a NullPointerException naming the ID if the
 * list is absent, so devicelist is set whenever a binding is returned.
 */
package com.microchip.bluetooth.data.blesensorapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.microchip.bluetooth.data.blesensorapp.R;

public final class ActivityBleSensorMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView devicelist;

  private ActivityBleSensorMainBinding(@NonNull LinearLayout rootView,
      @NonNull ListView devicelist) {
    this.rootView = rootView;
    this.devicelist = devicelist;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBleSensorMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBleSensorMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_ble_sensor_main, parent, false);
    // The view is inflated unattached and then added by hand, so passing true needs a non-null
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBleSensorMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Breaking out of this block skips the constructor and falls through to the exception, with id
    // still holding the ID that was not found.
    missingId: {
      id = R.id.devicelist;
      ListView devicelist = ViewBindings.findChildViewById(rootView, id);
      if (devicelist == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new ActivityBleSensorMainBinding((LinearLayout) rootView, devicelist);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
