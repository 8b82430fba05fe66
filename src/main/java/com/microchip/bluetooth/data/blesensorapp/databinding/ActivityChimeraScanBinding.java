/*
 * Binds the device scan screen: a root ConstraintLayout, the chimeradevices ListView and the
 * included toolbar, which gets its own ToolBarBinding. bind checks the list first and the toolbar
 * second. It throws on the first one missing, so a returned binding has both.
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

public final class ActivityChimeraScanBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView chimeradevices;

  @NonNull
  public final ToolBarBinding toolBar;

  private ActivityChimeraScanBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView chimeradevices, @NonNull ToolBarBinding toolBar) {
    this.rootView = rootView;
    this.chimeradevices = chimeradevices;
    this.toolBar = toolBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChimeraScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChimeraScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chimera_scan, parent, false);
    // Inflation is unattached; the root is added to parent afterwards only when asked, so parent
    // must be non-null in that case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChimeraScanBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.chimeradevices;
      ListView chimeradevices = ViewBindings.findChildViewById(rootView, id);
      if (chimeradevices == null) {
        break missingId;
      }

      // id is overwritten before each lookup so the exception names whichever view was missing; if
      // both are absent the list is reported because it is checked first.
      id = R.id.tool_bar;
      View toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }
      // The toolbar is an included layout, so it is wrapped in its own binding instead of being
      // stored as a plain View.
      ToolBarBinding binding_toolBar = ToolBarBinding.bind(toolBar);

      return new ActivityChimeraScanBinding((ConstraintLayout) rootView, chimeradevices,
          binding_toolBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
