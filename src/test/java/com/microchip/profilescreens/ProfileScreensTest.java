/*
 * Drives each profile screen end to end under Robolectric. A test builds a board service with
 * Device.service, seeds values with Device.characteristic or setValue, connects, opens the screen
 * for the service UUID, then feeds it notifications, RSSI changes or taps. Results are read back
 * as the texts the screen shows, or as the bytes the app wrote into the characteristics and their
 * client configuration descriptors. The private helpers flatten a view tree to text, name a
 * descriptor's subscription state, sample a drawn pixel row and join the four blood pressure
 * fields.
 */
package com.microchip.profilescreens;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.microchip.bleanalyser.ProximitySettingsActivity;
import com.microchip.profilescreens.gattdb.GattDbService;
import com.microchip.utils.AppUtils;
import com.microchip.views.AnimatingCircle;
import com.microchip.views.RobotoMediumEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screens of a board the phone connects to, each opened from the service list. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    /**
     * Walks the tree depth first in child order and appends the text of each visible TextView that
     * has any, so rows come out top to bottom as the layout orders them. A view that is not
     * VISIBLE hides its whole subtree. The list passed in is returned, so the recursive calls all
     * fill one list.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return into;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void deviceInformationShowsEveryRowFromTheValuesRead() {
        // The six string characteristics get UTF-8 text in the loop below; System ID,
        // certification data and PnP ID get raw bytes after it.
        BluetoothGattService dis = Device.service("180a", "2a29", "2a24", "2a25", "2a27", "2a26", "2a28", "2a23", "2a2a", "2a50");
        String[] strings = {"2a29", "Board Co", "2a24", "BM-70", "2a25", "SN42", "2a27", "HW 2", "2a26", "FW 1.3", "2a28", "SW 7"};
        for (int i = 0; i < strings.length; i += 2) {
            dis.getCharacteristic(Device.uuid(strings[i])).setValue(strings[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // System ID is eight bytes, which the screen splits into a five-byte manufacturer
        // identifier 01..05 and a three-byte OUI 0A 0B 0C, as the expected rows show.
        Device.characteristic(dis, "2a23", 0x01, 0x02, 0x03, 0x04, 0x05, 0x0A, 0x0B, 0x0C);
        Device.characteristic(dis, "2a2a", 0xFE, 0x00);
        // PnP ID: source 01, then vendor CD 00, product 34 12 and version 01 02, each shown as hex
        // in the order received rather than as a number.
        Device.characteristic(dis, "2a50", 0x01, 0xCD, 0x00, 0x34, 0x12, 0x01, 0x02);
        ActivityController<DeviceInformation> opened = new Device().connect(dis).open("180a", DeviceInformation.class);
        DeviceInformation screen = opened.get();

        List<String> rows = List.of("Manufacturer Name", "Board Co", "Model Number", "BM-70", "Serial Number", "SN42",
                "Hardware Revision", "HW 2", "Firmware Revision", "FW 1.3", "Software Revision", "SW 7",
                "System ID", "Manufacturer Identifier", "<0x01 02 03 04 05 >", "Organizationally Unique Identifier", "<0x0A 0B 0C >",
                "IEEE 11073-20601 Regulatory Certification Data List", "<0xFE00>",
                "PnP ID", "Vendor ID Source", "<0x01 >", "Vendor ID", "<0xCD 00 >", "Product ID", "<0x34 12 >",
                "Product Version", "<0x01 02 >");
        // Equality on the list checks order too, so a row moved in the layout fails here.
        assertEquals(rows, texts(screen.findViewById(R.id.scroll_child), new ArrayList<>()));

        // back from another screen, a pull reads the rows again and the spinner stops
        opened.pause().resume();
        // Called directly, as a pull would; the pause and resume just before stand for coming back
        // from another screen.
        screen.onRefreshListener.onRefresh();
        Device.idle();
        assertEquals(rows, texts(screen.findViewById(R.id.scroll_child), new ArrayList<>()));
        // The refresh must end by stopping the spinner, not only by redrawing the rows.
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe)).isRefreshing());
    }

    /**
     * Reads the first byte of the client configuration descriptor as the app last wrote it: 1 is
     * notify, 2 indicate, any other byte or no value yet "off".
     */
    private static String cccd(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getDescriptor(UUIDDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION).getValue();
        return value == null ? "off" : value[0] == 1 ? "notify" : value[0] == 2 ? "indicate" : "off";
    }

    @Test
    public void proximityWritesTheAlertLevelOfEachZoneItEnters() {
        Device device = new Device();
        BluetoothGattService immediate = Device.service("1802", "2a06");
        device.connect(immediate, Device.service("1803", "2a06"));
        // Set before the screen opens, so its first reading is -40.
        shadowOf(device.gatt).setRssi(-40);
        ImmediateAlert screen = device.open("1802", ImmediateAlert.class).get();
        assertEquals("-40 dBm", Device.text(screen, R.id.rssiValueTextView));

        // default zones: safe 0-50 no alert, mid 51-80 mild, danger above high
        int[] rssi = {-70, -90, -30};
        // Traced through the default zones by magnitude: 70 lies in mid 51-80, so level 1 (mild);
        // 90 is past 80, level 2; 30 is in safe 0-50, level 0.
        String[] written = {"[1]", "[2]", "[0]"};
        for (int i = 0; i < rssi.length; i++) {
            shadowOf(device.gatt).setRssi(rssi[i]);
            // The 2000 ms wait is what lets the screen take up the new RSSI before both its label
            // and the written alert level are checked.
            Device.idleFor(2000);
            assertEquals(rssi[i] + " dBm", Device.text(screen, R.id.rssiValueTextView));
            assertEquals(written[i], Arrays.toString(immediate.getCharacteristic(Device.uuid("2a06")).getValue()));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void proximityCircleDrawsAWaveWhileItAnimates() {
        AnimatingCircle circle = new AnimatingCircle(RuntimeEnvironment.getApplication());
        circle.layout(0, 0, 500, 500);
        int[] still = middleRow(circle);
        ShadowChoreographer.setPaused(true); // frames only as the clock moves
        circle.startAnimation();
        // Five 100 ms steps move the paused clock 500 ms, so the animation gets frames to draw;
        // the sampled row must then differ from the still one.
        for (int frame = 0; frame < 5; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(Arrays.equals(still, middleRow(circle)));
    }

    /**
     * Draws the view into an ARGB bitmap of its own size and returns the pixels of the row at half
     * its height, row 250 for the 500 px circle. The view must be laid out first: a zero width or
     * height makes createBitmap throw.
     */
    private static int[] middleRow(View view) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int[] row = new int[view.getWidth()];
        drawn.getPixels(row, 0, row.length, 0, view.getHeight() / 2, row.length, 1);
        return row;
    }

    @Test
    public void proximitySettingsStoreTheZonesTheScreenAlertsOn() {
        Device device = new Device();
        BluetoothGattService immediate = Device.service("1802", "2a06");
        device.connect(immediate, Device.service("1803", "2a06"));
        shadowOf(device.gatt).setRssi(-20);
        ActivityController<ImmediateAlert> proximity = device.open("1802", ImmediateAlert.class);
        proximity.get().findViewById(R.id.settingsmageView).performClick();
        // The proximity screen is paused while the settings screen, built from the intent the
        // click started, is in front.
        proximity.pause();
        ProximitySettingsActivity settings = Robolectric.buildActivity(ProximitySettingsActivity.class,
                shadowOf(device.app).getNextStartedActivity()).setup().get();
        // The defaults read back first: safe 0-50, mid 51-80.
        assertEquals("0 50 51 80", Device.text(settings, R.id.safeMinEditText) + " " + Device.text(settings, R.id.safeMaxEditText)
                + " " + Device.text(settings, R.id.midMinEditText) + " " + Device.text(settings, R.id.midMaxEditText));
        ((EditText) settings.findViewById(R.id.safeMaxEditText)).setText("10");
        ((EditText) settings.findViewById(R.id.midMinEditText)).setText("11");
        // Safe zone now raises a high alert and mid none, the reverse of the defaults.
        settings.findViewById(R.id.safeHighAlert).performClick();
        settings.findViewById(R.id.midNoAlert).performClick();
        settings.findViewById(R.id.saveButton).performClick();
        // Saving finishes the settings screen; the stored values are checked under the keys and
        // with the strings the app writes.
        assertTrue(settings.isFinishing());
        assertEquals("10 11 HIEGH_ALERT NO_ALERT", AppUtils.getIntSharedPreference(device.app, "Safe MaxValue") + " "
                + AppUtils.getIntSharedPreference(device.app, "Mild MinValue") + " "
                + AppUtils.getStringSharedPreference(device.app, "Safe") + " " + AppUtils.getStringSharedPreference(device.app, "Mid"));

        // back on the proximity screen: -20 is now mid (no alert), -5 safe (high)
        proximity.resume();
        // Resumed, the screen uses the new zones: -20 has magnitude 20, now mid (11-80, no alert),
        // so 0 is written; -5 falls in safe (0-10, high alert), so 2.
        Device.idle();
        assertEquals("[0]", Arrays.toString(immediate.getCharacteristic(Device.uuid("2a06")).getValue()));
        shadowOf(device.gatt).setRssi(-5);
        Device.idleFor(2000);
        assertEquals("[2]", Arrays.toString(immediate.getCharacteristic(Device.uuid("2a06")).getValue()));
    }

    @Test
    public void scanParametersWriteTheValidatedIntervalAndWindowOnARefreshRequest() {
        Device device = new Device();
        BluetoothGattService scan = Device.service("1813", "2a4f", "2a31");
        device.connect(scan);
        AppUtils.setBooleanSharedPreference(device.app, "First Time", true);
        ScanParameter screen = device.open("1813", ScanParameter.class).get();
        assertEquals("notify", cccd(scan.getCharacteristic(Device.uuid("2a31"))));

        // the interval in seconds, chosen from the unit menu of its field's icon
        RobotoMediumEditText interval = screen.findViewById(R.id.scanIntervalParamsEditText);
        RobotoMediumEditText window = screen.findViewById(R.id.scanWindowParamsEditText);
        interval.setText("5");
        // An ACTION_UP one pixel inside the field's right edge lands on its icon and opens the
        // unit popup, from which seconds is chosen.
        interval.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, interval.getRight() - 1, 10, 0));
        screen.popup.getMenu().performIdentifierAction(R.id.seconds, 0);
        window.setText("2000");
        // A notified 0 on 2a31 is the refresh request; the screen answers by writing interval and
        // window to 2a4f.
        device.notify(scan.getCharacteristic(Device.uuid("2a31")), 0);
        // Two little-endian 16-bit millisecond values: 88 13 is 0x1388 = 5000 for 5 s, D0 07 is
        // 0x07D0 = 2000.
        assertEquals("[-120, 19, -48, 7]", Arrays.toString(scan.getCharacteristic(Device.uuid("2a4f")).getValue()));

        // a window over 10240 ms is refused: the field falls back to 3 ms
        window.setText("20000");
        device.notify(scan.getCharacteristic(Device.uuid("2a31")), 0);
        assertEquals("Maximum should be less than or equal to 10240 Millisecond",
                ((TextView) Device.dialog().findViewById(android.R.id.message)).getText().toString());
        // The refused window is written as 3 (03 00) while the interval stays 5000.
        assertEquals("3 [-120, 19, 3, 0]", window.getText() + " " + Arrays.toString(scan.getCharacteristic(Device.uuid("2a4f")).getValue()));
    }

    @Test
    public void heartRateShowsRateEnergyIntervalsAndLocation() {
        Device device = new Device();
        BluetoothGattService heart = Device.service("180d", "2a37", "2a38", "2a39");
        // Body sensor location 1 is shown as "Chest".
        Device.characteristic(heart, "2a38", 1);
        device.connect(heart);
        HeartRate screen = device.open("180d", HeartRate.class).get();
        assertEquals("Chest notify", Device.text(screen, R.id.sensorLocationValue) + " " + cccd(heart.getCharacteristic(Device.uuid("2a37"))));

        // 16-bit rate 72, energy 1000 kJ, RR intervals 1024/1024 s and 512/1024 s
        device.notify(heart.getCharacteristic(Device.uuid("2a37")), 0x19, 72, 0, 0xE8, 0x03, 0x00, 0x04, 0x00, 0x02);
        assertEquals("72 bpm 1000 kJ 1000 ms, 500 ms", Device.text(screen, R.id.heartRateValue) + " "
                + Device.text(screen, R.id.energyExpendedValue) + " " + Device.text(screen, R.id.rrIntervalValue));

        // Reset writes 1 to control point 2a39 and the energy field falls back to "--".
        screen.findViewById(R.id.resetEnergyButton).performClick();
        Device.idle();
        assertEquals("[1] --", Arrays.toString(heart.getCharacteristic(Device.uuid("2a39")).getValue()) + " "
                + Device.text(screen, R.id.energyExpendedValue));
    }

    @Test
    public void healthThermometerShowsTemperatureUnitAndType() {
        Device device = new Device();
        BluetoothGattService thermometer = Device.service("1809", "2a1c");
        device.connect(thermometer);
        HealthThermometer screen = device.open("1809", HealthThermometer.class).get();
        assertEquals("indicate", cccd(thermometer.getCharacteristic(Device.uuid("2a1c"))));

        // 98.9 (989 x 10^-1) in Fahrenheit, taken at the ear
        device.notify(thermometer.getCharacteristic(Device.uuid("2a1c")), 0x05, 0xDD, 0x03, 0x00, 0xFF, 3);
        // Flags 0x05 mean Fahrenheit with a type byte present. Value bytes DD 03 00 FF are
        // mantissa 0x0003DD = 989 and exponent -1, so 98.9; type 3 is ear.
        assertEquals("98.9 \u00b0F Ear (usually ear lobe)", Device.text(screen, R.id.temperatureValue) + " "
                + Device.text(screen, R.id.temperatureTypeValue));
    }

    @Test
    public void bloodPressureShowsTheMeasurementAndTheSupportedStatusFlags() {
        Device device = new Device();
        BluetoothGattService pressure = Device.service("1810", "2a35", "2a36", "2a49");
        // Feature 0x0005 sets bits 0 and 2: body movement and irregular pulse supported; bit 1,
        // cuff fit, is clear.
        Device.characteristic(pressure, "2a49", 0x05, 0x00);
        device.connect(pressure);
        BloodPressure screen = device.open("1810", BloodPressure.class).get();
        assertEquals("Supported Not supported Supported", Device.text(screen, R.id.bodyMovementValue) + " "
                + Device.text(screen, R.id.cuffFitValue) + " " + Device.text(screen, R.id.irregularPulseValue));
        // The measurement 2a35 is indicated, the intermediate cuff pressure 2a36 notified.
        assertEquals("indicate notify", cccd(pressure.getCharacteristic(Device.uuid("2a35"))) + " "
                + cccd(pressure.getCharacteristic(Device.uuid("2a36"))));

        // 120/80 mmHg, mean 93, pulse 72
        device.notify(pressure.getCharacteristic(Device.uuid("2a35")), 0x04, 120, 0, 80, 0, 93, 0, 72, 0);
        // Flags 0x04: mmHg units with a pulse rate present; each two-byte field has exponent 0, so
        // 120 shows as 120.0.
        assertEquals("120.0 mmHg 80.0 mmHg 93.0 mmHg 72 bpm", pressures(screen));
        // 16/10 kPa, mean 12, no pulse; then a cuff pressure of 80 mmHg, which has only that
        device.notify(pressure.getCharacteristic(Device.uuid("2a35")), 0x01, 16, 0, 10, 0, 12, 0);
        // Flags 0x01: kPa and no pulse bit, so the pulse field shows "--".
        assertEquals("16.0 kPa 10.0 kPa 12.0 kPa --", pressures(screen));
        // 0x07FF is the SFLOAT not-a-number value, so diastolic and mean show "--"; with no pulse
        // bit, only the cuff pressure of 80 remains.
        device.notify(pressure.getCharacteristic(Device.uuid("2a36")), 0x00, 80, 0, 0xFF, 0x07, 0xFF, 0x07);
        assertEquals("80.0 mmHg -- -- --", pressures(screen));

        // another cuff, connected in its place, supports cuff fit only
        Device.characteristic(pressure, "2a49", 0x02, 0x00);
        // A new connection event on the same gatt makes the screen read 2a49 again, now 0x0002:
        // cuff fit only.
        device.board().onConnectionStateChange(device.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        Device.idle();
        assertEquals("Not supported Supported Not supported", Device.text(screen, R.id.bodyMovementValue) + " "
                + Device.text(screen, R.id.cuffFitValue) + " " + Device.text(screen, R.id.irregularPulseValue));
    }

    private static String pressures(BloodPressure screen) {
        return Device.text(screen, R.id.systolicValue) + " " + Device.text(screen, R.id.diastolicValue) + " "
                + Device.text(screen, R.id.meanArterialValue) + " " + Device.text(screen, R.id.pulseRateValue);
    }

    @Test
    public void batteryShowsTheLevelReadAndThenNotified() {
        Device device = new Device();
        BluetoothGattService battery = Device.service("180f", "2a19");
        // The level is read at open, before notifications are switched on.
        Device.characteristic(battery, "2a19", 87);
        device.connect(battery);
        BatteryService screen = device.open("180f", BatteryService.class).get();
        assertEquals("87 %", Device.text(screen, R.id.batteryLevelValue));

        // The switch subscribes to 2a19, after which a notified 50 replaces the read 87.
        screen.findViewById(R.id.batteryNotifySwitch).performClick();
        Device.idle();
        assertEquals("notify", cccd(battery.getCharacteristic(Device.uuid("2a19"))));
        device.notify(battery.getCharacteristic(Device.uuid("2a19")), 50);
        assertEquals("50 %", Device.text(screen, R.id.batteryLevelValue));
    }

    @Test
    public void findMeWritesTheChosenAlertLevelAndShowsTheSignal() {
        Device device = new Device();
        BluetoothGattService immediate = Device.service("1802", "2a06");
        device.connect(immediate);
        // Set before the screen opens, so -62 is the first value shown.
        shadowOf(device.gatt).setRssi(-62);
        FindMe screen = device.open("1802", FindMe.class).get();
        assertEquals("-62 dBm Range: 0 to 100 (|RSSI| dBm)", Device.text(screen, R.id.rssiValueTextView) + " "
                + Device.text(screen, R.id.rssiRangeTextView));

        // Choosing high alert writes 2 to 2a06 and stores 2 as the remembered selection.
        screen.findViewById(R.id.highAlertRadio).performClick();
        Device.idle();
        assertEquals("[2] 2", Arrays.toString(immediate.getCharacteristic(Device.uuid("2a06")).getValue()) + " "
                + AppUtils.getIntSharedPreference(device.app, "Find Me Selection"));
    }

    @Test
    public void linkLossShowsTheDevicesLevelAndWritesANewOne() {
        Device device = new Device();
        BluetoothGattService linkLoss = Device.service("1803", "2a06");
        // The level read at open, 1, selects mild both in the label and the radio group.
        Device.characteristic(linkLoss, "2a06", 1);
        device.connect(linkLoss);
        LinkLossAlert screen = device.open("1803", LinkLossAlert.class).get();
        assertEquals("Mild Alert", Device.text(screen, R.id.alertLevelValue));
        assertTrue(((RadioButton) screen.findViewById(R.id.mildAlertRadio)).isChecked());

        screen.findViewById(R.id.highAlertRadio).performClick();
        Device.idle();
        // The latest bytes written on the gatt must be the new level 2, and the label follows it.
        assertEquals("[2] High Alert", Arrays.toString(shadowOf(device.gatt).getLatestWrittenBytes()) + " "
                + Device.text(screen, R.id.alertLevelValue));
    }

    @Test
    public void txPowerShowsTheSignedLevel() {
        Device device = new Device();
        BluetoothGattService txPower = Device.service("1804", "2a07");
        // Read as a signed byte, 0xF6 is -10.
        Device.characteristic(txPower, "2a07", 0xF6);
        device.connect(txPower);
        assertEquals("-10 dBm", Device.text(device.open("1804", TxPower.class).get(), R.id.txPowerValue));
    }

    @Test
    public void aServiceWithoutAScreenOpensInTheGattDatabase() {
        Device device = new Device();
        // A vendor UUID that no profile screen handles.
        device.connect(Device.service("f000aa00-0451-4000-b000-000000000000", "f000aa01-0451-4000-b000-000000000000"));
        device.tap("f000aa00-0451-4000-b000-000000000000");
        // Tapping it shows a dialog; its positive button starts the GATT database screen, built
        // from the started intent.
        AlertDialog dialog = (AlertDialog) Device.dialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GattDbService screen = Robolectric.buildActivity(GattDbService.class, shadowOf(device.app).getNextStartedActivity()).setup().get();
        ExpandableListView list = screen.findViewById(R.id.gatt_services_list);
        list.expandGroup(0);
        // The short wait lets the expanded group's child rows appear before they are read.
        Device.idleFor(100);
        // The characteristic row shows its UUID in upper case and the properties the app reads
        // from it.
        assertEquals(List.of("Unknown Service", "UUID:", "F000AA00-0451-4000-B000-000000000000",
                "Characteristic", "Properties",
                "Unknown Characteristic", "F000AA01-0451-4000-B000-000000000000", " READ, WRITE, NOTIFY& INDICATE"),
                texts(list, new ArrayList<>()));
    }
}
