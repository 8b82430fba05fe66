/*
 * Drives one board's LED and colour from this screen and mirrors the states the board reports
 * back. The LED switch sends its state at once. The colour wheel and brightness bar only repaint
 * the preview while they move, and they send the HSV bytes when the finger lifts or the bar is
 * released. Board reports come through two callback sets, which onCreate registers and onDestroy
 * clears, and each report is filtered by isDirectDevice or by the connection handle before it
 * touches the views. The hue and saturation fields are shared by wheel input and board replies,
 * and showColor combines them with the bar's progress.
 */
package com.microchip.bluetooth.data.blesensorapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.microchip.bluetooth.data.blesensorapp.R;
import com.microchip.bluetooth.data.blesensorapp.databinding.ActivityChimeraSensorControlBinding;
import com.microchip.mchpblelib.BLEMrmlSensorLightCallback;
import com.microchip.mchpblelib.BleSensorManager;
import com.microchip.mchpblelib.SensorControlCallback;

/**
 * Temperature and RGB LED of one sensor board. Without extras it controls the board the phone is
 * linked to (0x8A frames). With MULTIROLE_MULTILINK it controls the multirole list entry named by
 * CONNECTION_HANDLE (0x8B frames for a peer), starting from the TEMPERATURE extra.
 * Colours go out as three hex bytes: hue scaled from 0..360 degrees to 0..0xFF, saturation and
 * brightness in percent (0..0x64).
 */
public class ChimeraSensorControlActivity extends AppCompatActivity implements SensorControlCallback, BLEMrmlSensorLightCallback {

    private ActivityChimeraSensorControlBinding binding;
    private BleSensorManager bleSensorManager;
    private boolean isMultirole;
    private String connectionHandle;
    /**
     * The board on this screen is the one the phone is linked to, so its 0x8A events are shown.
     */
    private boolean isDirectDevice;
    /**
     * Hue is in degrees, 0..360, as Color.HSVToColor expects, and saturation is 0..1. The wheel or
     * a board reply sets them, and they are kept as fields so that a later brightness change
     * repaints the last colour picked.
     */
    private float hue = 0f;
    private float saturation = 0f;
    /**
     * Set while the switch shows a state the board reported, so that it is not sent back.
     */
    private boolean showingBoardState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityChimeraSensorControlBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        bleSensorManager = BleSensorManager.getInstance();
        isMultirole = getIntent().getBooleanExtra("MULTIROLE_MULTILINK", false);
        connectionHandle = getIntent().getStringExtra("CONNECTION_HANDLE");
        String deviceName = bleSensorManager.getCurrentDevice().getName();
        // In multirole mode the entry is the linked board itself when its handle equals the
        // board's name, ignoring case. Without multirole, the short-circuit means connectionHandle
        // is never read.
        isDirectDevice = !isMultirole || connectionHandle.equalsIgnoreCase(deviceName);
        binding.toolBar.getRoot().setTitle(isMultirole ? connectionHandle : deviceName);
        setSupportActionBar(binding.toolBar.getRoot());

        binding.ledswitch.setOnCheckedChangeListener((button, checked) -> {
            showLED(checked);
            // showLED runs first, so the bulb follows the switch in every case. The flag stops a
            // state the board reported from being written back, which works because showBoardLED
            // sets it around a synchronous setChecked.
            if (showingBoardState) {
                return;
            }
            if (isMultirole) {
                bleSensorManager.setLEDMutiroleDevice(connectionHandle, checked);
            } else {
                bleSensorManager.switchOnLED(checked);
            }
        });
        binding.colorwheel.setOnTouchListener(this::onColorWheelTouch);
        binding.seekbarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for programmatic setProgress as well, for example from showBoardColor. It
                // only repaints, so a board reply is never echoed back.
                showColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends only when the user releases the bar, so dragging sends one colour frame
                // instead of one per step.
                sendColor();
            }
        });

        bleSensorManager.initializeSensorControlCallback(this);
        // The light callback is registered before the requests below are sent, and the LED and
        // colour replies arrive through updateLightStatus and updateLightColor.
        if (isMultirole) {
            bleSensorManager.initializeMRMLLightCallback(this);
            showTemperature(getIntent().getDoubleExtra("TEMPERATURE", 0));
            bleSensorManager.getLEDMutiroleDevice(connectionHandle);
            bleSensorManager.getLightColorMultiroleDevice(connectionHandle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the callbacks keeps the manager from calling into a destroyed screen.
        bleSensorManager.initializeSensorControlCallback(null);
        if (isMultirole) {
            bleSensorManager.initializeMRMLLightCallback(null);
        } else if (isFinishing()) {
            bleSensorManager.disconnect(bleSensorManager.getCurrentDevice());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The device info menu is offered only when the board shown is the linked board.
        if (isDirectDevice) {
            getMenuInflater().inflate(R.menu.menu_sensor_control, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.sensor_device_info) {
            startActivity(new Intent(this, ChimeraDeviceInfoActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The angle around the wheel's centre gives the hue, the distance from it the saturation. The
     * colour is sent when the finger lifts.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean onColorWheelTouch(View wheel, MotionEvent event) {
        // Offsets are measured from the wheel's centre in view pixels. For example, on a 400x400
        // wheel a touch at (300, 200) gives dx 100 and dy 0, so radius is 200 and distance 100,
        // which gives hue 0 and saturation 0.5.
        float dx = event.getX() - wheel.getWidth() / 2f;
        float dy = event.getY() - wheel.getHeight() / 2f;
        float radius = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f;
        float distance = (float) Math.hypot(dx, dy);
        // A touch outside the circle, such as in a corner, is consumed but ignored, and an
        // ACTION_UP there sends nothing. A radius of 0 before layout would otherwise divide by
        // zero.
        if (radius <= 0 || distance > radius) {
            return true;
        }
        // atan2 returns -180..180 degrees, and adding 360 then taking the remainder maps that to
        // 0..360. Because y grows downward, a touch straight above the centre (dx 0, dy -100)
        // gives -90 + 360 = 270.
        hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        saturation = distance / radius;
        showColor();
        // Every move event repaints, but only the final ACTION_UP sends.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            sendColor();
        }
        return true;
    }

    private void sendColor() {
        // Hue is scaled to a byte, so 270 degrees gives 270*255/360 = 191.25, rounded to 191,
        // written as "BF". Saturation 0.5 becomes 50, written "32", and brightness progress is
        // sent as it is, so 100 becomes "64".
        String h = String.format("%02X", Math.round(hue * 255 / 360));
        String s = String.format("%02X", Math.round(saturation * 100));
        String v = String.format("%02X", binding.seekbarBrightness.getProgress());
        if (isMultirole) {
            bleSensorManager.setLightColorMultiroleDevice(connectionHandle, h, s, v);
        } else {
            bleSensorManager.setHSVColor(h, s, v);
        }
    }

    private void showColor() {
        // Progress is read as a percentage and divided by 100 to give the HSV value, 0..1.
        float value = binding.seekbarBrightness.getProgress() / 100f;
        binding.selectedcolorview.setBackgroundColor(Color.HSVToColor(new float[]{hue, saturation, value}));
    }

    private void showBoardColor(byte h, byte s, byte v) {
        // Reverses sendColor: the byte is masked to 0..255 and then scaled to degrees, so "BF"
        // (191) comes back as 269.6 degrees. A round trip can therefore move the hue by up to
        // about 1.4 degrees.
        hue = (h & 0xFF) * 360f / 255;
        // A saturation byte above 100 is capped at 100, so the result stays within 0..1.
        saturation = Math.min(s & 0xFF, 100) / 100f;
        // setProgress repaints through onProgressChanged only when the value changes, so the call
        // to showColor below covers the case where it does not.
        binding.seekbarBrightness.setProgress(v & 0xFF);
        showColor();
    }

    private void showTemperature(double temperature) {
        binding.tempText.setText(String.format("%.1f℃", temperature));
        // The label has one decimal place, while the bar takes the nearest whole degree, so 23.6
        // shows as "23.6" with a bar position of 24.
        binding.tempSeekBar.setProgress((int) Math.round(temperature));
    }

    private void showLED(boolean on) {
        binding.ledBulb.setImageResource(on ? R.drawable.led_on : R.drawable.led_off);
    }

    private void showBoardLED(boolean on) {
        // The flag is raised before setChecked and lowered after it, so the switch listener sees
        // it and skips sending.
        showingBoardState = true;
        binding.ledswitch.setChecked(on);
        // setChecked does not call the listener when the state is unchanged, so the bulb is
        // updated here directly.
        showLED(on);
        showingBoardState = false;
    }

    // SensorControlCallback: 0x8A events of the linked board

    @Override
    public void updateTemperature(double temperatureValue) {
        if (isDirectDevice) {
            showTemperature(temperatureValue);
        }
    }

    @Override
    public void updateHSVValue(byte hue, byte saturation, byte value) {
        if (isDirectDevice) {
            showBoardColor(hue, saturation, value);
        }
    }

    @Override
    public void updateLEDStatus(byte status) {
        if (isDirectDevice) {
            // Only a status of 1 means on; any other byte turns the switch off.
            showBoardLED(status == 1);
        }
    }

    @Override
    public void handleErrorCode(byte errorCode) {
        if (isDirectDevice) {
            // The error byte is masked so that codes above 0x7F show as positive numbers, for
            // example 0x90 shows as 144 rather than -112.
            Toast.makeText(this, getString(R.string.sensor_error_code, errorCode & 0xFF), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void handleBLEDisconnection() {
        // A disconnection closes this screen whether or not the board shown is the linked one.
        Toast.makeText(this, R.string.sensor_disconnected, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void disableRGBController() {
        // The wheel and its title are hidden together, which leaves only the LED and temperature
        // controls.
        binding.colorwheelLayout.setVisibility(View.GONE);
        binding.colorwheelLayoutTitle.setVisibility(View.GONE);
    }

    // BLEMrmlSensorLightCallback: the multirole list entry named by CONNECTION_HANDLE

    @Override
    public void updateTemperature(String deviceId, double temperature) {
        // Reports for other list entries are ignored, and the comparison ignores case just as the
        // one in onCreate does.
        if (connectionHandle.equalsIgnoreCase(deviceId)) {
            showTemperature(temperature);
        }
    }

    @Override
    public void updateLightStatus(String deviceId, boolean status) {
        if (connectionHandle.equalsIgnoreCase(deviceId)) {
            showBoardLED(status);
        }
    }

    /**
     * The manager sends no such response.
     */
    @Override
    public void didRGBSetResponse(String deviceId, boolean status) {
    }

    /**
     * The colour replies carry no handle; they answer this screen's own request.
     */
    @Override
    public void updateLightColor(byte hue, byte saturation, byte value) {
        showBoardColor(hue, saturation, value);
    }
}
