/*
 * Exposes the device info screen's root ConstraintLayout and its deviceinfolist ListView. Callers
 * inflate through either inflate method or bind an existing view. All paths end in bind, which
 * either returns a binding whose list is present or throws.
 */
package com.microchip.bluetooth.data.blesensorapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.microchip.bluetooth.data.blesensorapp.R;

public final class ActivityChimeraDeviceInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView deviceinfolist;

  private ActivityChimeraDeviceInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView deviceinfolist) {
    this.rootView = rootView;
    this.deviceinfolist = deviceinfolist;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChimeraDeviceInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form inflates with no parent and never attaches.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChimeraDeviceInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chimera_device_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChimeraDeviceInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A missing list breaks out of the block, leaving id set so the exception below can report
    // which resource was absent.
    missingId: {
      id = R.id.deviceinfolist;
      ListView deviceinfolist = ViewBindings.findChildViewById(rootView, id);
      if (deviceinfolist == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast throws.
      return new ActivityChimeraDeviceInfoBinding((ConstraintLayout) rootView, deviceinfolist);
    }
    // getResourceName converts the numeric ID into a readable name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
