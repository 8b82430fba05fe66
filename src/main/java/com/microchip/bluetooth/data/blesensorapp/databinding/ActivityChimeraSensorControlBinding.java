/*
 * Wraps the activity_chimera_sensor_control layout so callers get typed references to its ten
 * named child views and a nested toolbar binding instead of searching the tree themselves. Both
 * inflate overloads end in bind, which looks up each child by id in a fixed order, wraps the
 * tool_bar child through ToolBarBinding.bind, and only then runs the private constructor, so an
 * instance exists only once every lookup has succeeded. A missing child stops binding with a
 * NullPointerException that names the absent id, and getRoot hands back the top-level LinearLayout
 * for the caller to display or attach.
 */
package com.microchip.bluetooth.data.blesensorapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.microchip.bluetooth.data.blesensorapp.R;

public final class ActivityChimeraSensorControlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView colorwheel;

  @NonNull
  public final LinearLayout colorwheelLayout;

  @NonNull
  public final TextView colorwheelLayoutTitle;

  @NonNull
  public final ImageView ledBulb;

  @NonNull
  public final Switch ledswitch;

  @NonNull
  public final SeekBar seekbarBrightness;

  @NonNull
  public final View selectedcolorview;

  @NonNull
  public final LinearLayout tempSeek;

  @NonNull
  public final SeekBar tempSeekBar;

  @NonNull
  public final TextView tempText;

  @NonNull
  public final ToolBarBinding toolBar;

  private ActivityChimeraSensorControlBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView colorwheel, @NonNull LinearLayout colorwheelLayout,
      @NonNull TextView colorwheelLayoutTitle, @NonNull ImageView ledBulb, @NonNull Switch ledswitch,
      @NonNull SeekBar seekbarBrightness, @NonNull View selectedcolorview,
      @NonNull LinearLayout tempSeek, @NonNull SeekBar tempSeekBar, @NonNull TextView tempText,
      @NonNull ToolBarBinding toolBar) {
    this.rootView = rootView;
    this.colorwheel = colorwheel;
    this.colorwheelLayout = colorwheelLayout;
    this.colorwheelLayoutTitle = colorwheelLayoutTitle;
    this.ledBulb = ledBulb;
    this.ledswitch = ledswitch;
    this.seekbarBrightness = seekbarBrightness;
    this.selectedcolorview = selectedcolorview;
    this.tempSeek = tempSeek;
    this.tempSeekBar = tempSeekBar;
    this.tempText = tempText;
    this.toolBar = toolBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChimeraSensorControlBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container; use the
    // three-argument form when the root will sit inside one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChimeraSensorControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater use parent to build the root's
    // layout params while leaving the attach decision to the check below; with attachToParent
    // true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_chimera_sensor_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChimeraSensorControlBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in this fixed order; if, say, colorwheel and colorwheelLayout are found but
      // colorwheelLayoutTitle is not, id still holds R.id.colorwheelLayoutTitle at the break, so
      // the error names it and the remaining eight lookups never run.
      id = R.id.colorwheel;
      ImageView colorwheel = ViewBindings.findChildViewById(rootView, id);
      if (colorwheel == null) {
        break missingId;
      }

      id = R.id.colorwheelLayout;
      LinearLayout colorwheelLayout = ViewBindings.findChildViewById(rootView, id);
      if (colorwheelLayout == null) {
        break missingId;
      }

      id = R.id.colorwheelLayoutTitle;
      TextView colorwheelLayoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (colorwheelLayoutTitle == null) {
        break missingId;
      }

      id = R.id.led_bulb;
      ImageView ledBulb = ViewBindings.findChildViewById(rootView, id);
      if (ledBulb == null) {
        break missingId;
      }

      id = R.id.ledswitch;
      Switch ledswitch = ViewBindings.findChildViewById(rootView, id);
      if (ledswitch == null) {
        break missingId;
      }

      id = R.id.seekbar_brightness;
      SeekBar seekbarBrightness = ViewBindings.findChildViewById(rootView, id);
      if (seekbarBrightness == null) {
        break missingId;
      }

      id = R.id.selectedcolorview;
      View selectedcolorview = ViewBindings.findChildViewById(rootView, id);
      if (selectedcolorview == null) {
        break missingId;
      }

      id = R.id.temp_seek;
      LinearLayout tempSeek = ViewBindings.findChildViewById(rootView, id);
      if (tempSeek == null) {
        break missingId;
      }

      id = R.id.tempSeekBar;
      SeekBar tempSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (tempSeekBar == null) {
        break missingId;
      }

      id = R.id.temp_text;
      TextView tempText = ViewBindings.findChildViewById(rootView, id);
      if (tempText == null) {
        break missingId;
      }

      id = R.id.tool_bar;
      // Found as a plain View because what the binding stores is not this view but the
      // ToolBarBinding built from it on the next line.
      View toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }
      ToolBarBinding binding_toolBar = ToolBarBinding.bind(toolBar);

      // Reached only when all eleven lookups succeeded; the cast throws ClassCastException if the
      // root passed in is not a LinearLayout.
      return new ActivityChimeraSensorControlBinding((LinearLayout) rootView, colorwheel,
          colorwheelLayout, colorwheelLayoutTitle, ledBulb, ledswitch, seekbarBrightness,
          selectedcolorview, tempSeek, tempSeekBar, tempText, binding_toolBar);
    }
    // Turns the numeric id left by the break into its resource name so the exception message
    // identifies which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
