/*
 * Wraps a view that is known to be a Toolbar so callers reach it typed through getRoot; bind is
 * the only way to build one.
 */
package com.microchip.bluetooth.data.blesensorapp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;


/**
 * Binding for the included tool_bar layout, whose root is the Toolbar itself.
 */
public final class ToolBarBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  private ToolBarBinding(@NonNull Toolbar rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolBarBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the given view is not a Toolbar.
    return new ToolBarBinding((Toolbar) rootView);
  }
}
