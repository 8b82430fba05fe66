/*
 * Binds the sensor screen, whose only required child is the included toolbar. The toolbar is
 * exposed as a ToolBarBinding beside the root LinearLayout. Every inflate path ends in bind, so a
 * missing toolbar surfaces as a NullPointerException naming its ID.
 */
package com.microchip.bluetooth.data.blesensorapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.microchip.bluetooth.data.blesensorapp.R;

public final class ActivityChimeraSensorActivitiyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ToolBarBinding toolBar;

  private ActivityChimeraSensorActivitiyBinding(@NonNull LinearLayout rootView,
      @NonNull ToolBarBinding toolBar) {
    this.rootView = rootView;
    this.toolBar = toolBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChimeraSensorActivitiyBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the view is created detached and the caller must add it
    // to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChimeraSensorActivitiyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chimera_sensor_activitiy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChimeraSensorActivitiyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // With a single required view the block holds one lookup; a missing toolbar breaks out with id
    // still set for the error message.
    missingId: {
      id = R.id.tool_bar;
      View toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }
      ToolBarBinding binding_toolBar = ToolBarBinding.bind(toolBar);

      // Casting the root requires the layout to have a LinearLayout at its top.
      return new ActivityChimeraSensorActivitiyBinding((LinearLayout) rootView, binding_toolBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
