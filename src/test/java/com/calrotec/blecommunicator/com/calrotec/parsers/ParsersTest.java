/*
 * Parser tests use two routes. In one, notifications and a read travel from a connected Board
 * through BLEConnection into the parsers. In the other, characteristics and descriptors are built
 * with set values and passed to the parsers directly. The parsers keep their last results in
 * static fields read through getters, so each assertion sees what the parse just before it left.
 * The intermediate cuff case relies on this: its diastolic value is the one the preceding blood
 * pressure parse stored. Descriptor texts come from app resources, so those parsers take a
 * Context.
 */
package com.calrotec.blecommunicator.com.calrotec.parsers;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Connection.Board;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static org.junit.Assert.assertEquals;

/**
 * The parsers turn the bytes a board sends into the values the profile screens show; BLEConnection
 * runs them on each notification or read before the screen hears of it.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Bluetooth SIG service UUIDs, from the 16-bit numbers 0x180D, 0x1809, 0x1810 and 0x180F
     * placed in the SIG base UUID; the Board services are built from them.
     */
    private static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID THERMOMETER = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    private static final UUID BLOOD_PRESSURE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    @Test
    public void measurementsArriveParsed() {
        Board board = new Board();
        BluetoothGattCharacteristic hr = Board.characteristic(UUIDDatabase.UUID_HEART_RATE_MEASUREMENT, PROPERTY_NOTIFY);
        BluetoothGattCharacteristic temperature = Board.characteristic(UUIDDatabase.UUID_TEMPERATURE_MEASUREMENT, PROPERTY_INDICATE);
        BluetoothGattCharacteristic bp = Board.characteristic(UUIDDatabase.UUID_BLOOD_PRESSURE_MEASUREMENT, PROPERTY_INDICATE);
        // The battery level characteristic starts out holding 87, which the read below fetches
        // rather than a notification.
        BluetoothGattCharacteristic level = Board.characteristic(UUIDDatabase.UUID_BATTERY_LEVEL, PROPERTY_READ, (byte) 87);
        board.connect(Board.service(HEART_RATE, hr), Board.service(THERMOMETER, temperature),
                Board.service(BLOOD_PRESSURE, bp), Board.service(BATTERY, level));

        // Flags 0x00 leave bit 0 clear, so the rate is the single byte after the flags: 72.
        board.notify(hr, (byte) 0x00, (byte) 72);
        assertEquals(72, HRMParser.getHeartRate());
        // 36.5 as IEEE-11073 FLOAT (365 x 10^-1), Celsius, type 6 (mouth)
        board.notify(temperature, (byte) 0x04, (byte) 0x6D, (byte) 0x01, (byte) 0x00, (byte) 0xFF, (byte) 6);
        // Mantissa 0x00016D = 365 with exponent 0xFF = -1 gives 365 x 10^-1 = 36.5.
        assertEquals(36.5f, HTMParser.getTemperature(), 0.001f);
        assertEquals("\u00b0C Mouth", HTMParser.getTemperatureUnit() + " " + HTMParser.getTemperatureType());
        // 120/80 mmHg, mean 93, pulse 72
        board.notify(bp, (byte) 0x04, (byte) 120, (byte) 0, (byte) 80, (byte) 0, (byte) 93, (byte) 0, (byte) 72, (byte) 0);
        // Flags 0x04 select mmHg (bit 0 clear), no time stamp and a pulse field; each value is a
        // two-byte SFLOAT with exponent 0, so 120 prints as 120.0.
        assertEquals("120.0/80.0 mmHg 72.0", BloodPressureParser.getSystolicBloodPressure() + "/"
                + BloodPressureParser.getDiastolicBloodPressure() + " " + BloodPressureParser.getBloodPressureUnit()
                + " " + BloodPressureParser.getPulseRate());
        // The read's result only reaches the parser once Board.idle has run the pending callbacks,
        // so the level is checked after it.
        BLEConnection.readCharacteristic(level);
        Board.idle();
        assertEquals(87, BatteryLevelParser.getBatteryLevel());
        // One connect event, a changed event for each of the three notifications, then the read,
        // in the order they were sent.
        assertEquals(Arrays.asList("connected Board", "changed true", "changed true", "changed true", "read true"), board.events);
    }

    /**
     * Builds a characteristic holding the given values, each cut to a byte (0xE8 becomes -24), so
     * a parser can be called without a board or connection.
     */
    private static BluetoothGattCharacteristic value(UUID uuid, int... bytes) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, PROPERTY_NOTIFY, 0);
        byte[] v = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            v[i] = (byte) bytes[i];
        }
        c.setValue(v);
        return c;
    }

    /** Flags choose field sizes, units and which optional fields follow. */
    @Test
    public void flagsChooseFormatsUnitsAndOptionalFields() {
        // 16-bit rate 300, energy expended 1000, RR intervals 1024 and 512
        BluetoothGattCharacteristic hr = value(UUIDDatabase.UUID_HEART_RATE_MEASUREMENT, 0x19, 0x2C, 0x01, 0xE8, 0x03, 0x00, 0x04, 0x00, 0x02);
        // Flags 0x19 set bit 0 (16-bit rate), bit 3 (energy) and bit 4 (RR). That makes rate
        // 0x012C = 300, energy 0x03E8 = 1000, and RR intervals 0x0400 = 1024 and 0x0200 = 512, all
        // little-endian.
        HRMParser.parse(hr);
        assertEquals("300 1000 [1024, 512]", HRMParser.getHeartRate() + " " + HRMParser.getEnergyExpended() + " " + HRMParser.getRRInterval(hr));
        // 8-bit rate, RR only
        BluetoothGattCharacteristic rr = value(UUIDDatabase.UUID_HEART_RATE_MEASUREMENT, 0x10, 60, 0x00, 0x04);
        // Flags 0x10 give an 8-bit rate (60) and no energy field, so the RR interval starts at
        // byte 2: 0x0400 = 1024.
        assertEquals("[1024]", HRMParser.getRRInterval(rr).toString());
        // Location byte 2 reads as Wrist, and 9 as Other.
        assertEquals("Wrist Other", HRMParser.getBodySensorLocation(value(UUID.randomUUID(), 2)) + " "
                + HRMParser.getBodySensorLocation(value(UUID.randomUUID(), 9)));

        // Fahrenheit with a time stamp: the type byte follows the 7 time bytes
        HTMParser.parse(value(UUIDDatabase.UUID_TEMPERATURE_MEASUREMENT, 0x07, 0xDD, 0x03, 0x00, 0xFF,
                0xE8, 0x07, 1, 2, 3, 4, 5, 3));
        // Flags 0x07 select Fahrenheit, a time stamp and a type byte: mantissa 0x0003DD = 989 with
        // exponent -1 gives 98.9, and type 3 comes after the seven time bytes.
        assertEquals(98.9f, HTMParser.getTemperature(), 0.001f);
        assertEquals("\u00b0F Ear (usually ear lobe)", HTMParser.getTemperatureUnit() + " " + HTMParser.getTemperatureType());
        // Temperature type 0 is reported as Reserved.
        assertEquals("Reserved", TemperatureTypeParser.parse(value(UUID.randomUUID(), 0), 0));

        // kPa with a time stamp: pulse after the 7 time bytes
        BloodPressureParser.parse(value(UUIDDatabase.UUID_BLOOD_PRESSURE_MEASUREMENT, 0x07, 16, 0, 10, 0, 12, 0,
                0xE8, 0x07, 1, 2, 3, 4, 5, 65, 0), false);
        // Flags 0x07 select kPa, a time stamp and a pulse rate, so 16/10 (mean 12) is followed by
        // seven time bytes and then pulse 65. The second argument is false here and true for the
        // cuff pressure below.
        assertEquals("16.0/10.0 kPa 65.0", BloodPressureParser.getSystolicBloodPressure() + "/"
                + BloodPressureParser.getDiastolicBloodPressure() + " " + BloodPressureParser.getBloodPressureUnit()
                + " " + BloodPressureParser.getPulseRate());
        // intermediate cuff pressure: the diastolic value is the last measurement's
        BloodPressureParser.parse(value(UUIDDatabase.UUID_INTERMEDIATE_CUFF_PRESSURE, 0x00, 50, 0, 0xFF, 0x07, 0xFF, 0x07), true);
        // Flags 0x00 switch the unit back to mmHg and the cuff pressure is 50. The next two fields
        // are 0x07FF, SFLOAT's not-a-number, so the diastolic shown is still the 10.0 left by the
        // measurement above.
        assertEquals("50.0/10.0 mmHg", BloodPressureParser.getSystolicBloodPressure() + "/"
                + BloodPressureParser.getDiastolicBloodPressure() + " " + BloodPressureParser.getBloodPressureUnit());
        // Feature bits 0x0005: bit 0 (body movement) and bit 2 (irregular pulse) are set, bit 1
        // (cuff fit) is clear.
        BloodPressureParser.parseBPFeature(value(UUIDDatabase.UUID_BLOOD_PRESSURE_FEATURE, 0x05, 0x00));
        assertEquals("true false true", BloodPressureParser.getBodyMovementStatus() + " " + BloodPressureParser.getCuffFitStatus()
                + " " + BloodPressureParser.getIrregularPulseStatus());

        // Serial port bytes come back as their text, and a scan refresh value of 0 reads as 0.
        assertEquals("hi", SerialPortParser.getParse("hi".getBytes()));
        assertEquals(0, ScanParamPrser.getvalue(value(UUIDDatabase.UUID_SCAN_REFRESH, 0)));
    }

    /**
     * RR intervals start after the flags byte, the 1 or 2 rate bytes and, when flag 0x08 is set, 2
     * energy bytes: offsets 2, 3, 4 and 5 for the four cases. Bytes 00 03 and 01 04 read as 0x0300
     * = 768 and 0x0401 = 1025.
     */
    @Test
    public void rrIntervalsStartAfterTheFieldsTheFlagsAnnounce() {
        // flags -> value whose RR intervals are 0x0300 and 0x0401
        int[][] cases = {
                {0x10, 60, 0x00, 0x03, 0x01, 0x04},                 // 8-bit rate
                {0x11, 60, 0x00, 0x00, 0x03, 0x01, 0x04},           // 16-bit rate
                {0x18, 60, 0x09, 0x00, 0x00, 0x03, 0x01, 0x04},     // 8-bit rate, energy
                {0x19, 60, 0x00, 0x09, 0x00, 0x00, 0x03, 0x01, 0x04} // 16-bit rate, energy
        };
        for (int[] c : cases) {
            // The flags value labels the assertion, so a failure names the layout that broke.
            assertEquals("flags " + c[0], Arrays.asList(768, 1025), HRMParser.getRRInterval(value(UUID.randomUUID(), c)));
        }
        // Flags 0x08 announce energy but not RR (bit 4 clear), so the trailing bytes give no
        // intervals.
        assertEquals(0, HRMParser.getRRInterval(value(UUID.randomUUID(), 0x08, 60, 0x00, 0x03)).size());
    }

    /**
     * Expands a 16-bit descriptor number such as "2902" into the SIG base UUID and sets the given
     * bytes, each cut to a byte.
     */
    private static BluetoothGattDescriptor descriptor(String uuid16, int... bytes) {
        BluetoothGattDescriptor d = new BluetoothGattDescriptor(UUID.fromString("0000" + uuid16 + "-0000-1000-8000-00805f9b34fb"), 0);
        byte[] v = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            v[i] = (byte) bytes[i];
        }
        d.setValue(v);
        return d;
    }

    @Test
    public void descriptorsReadAsTexts() {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        // CCCD value 0x0002: indication bit set, notification bit clear; the two states are joined
        // by a newline.
        assertEquals("Indication enabled\nNotification disabled",
                DescriptorParser.getClientCharacteristicConfiguration(descriptor("2902", 2, 0), c));
        // Extended properties 0x0001: bit 0 (reliable write) set, bit 1 (writable auxiliaries)
        // clear. Each bit's text sits under its own key in the returned map.
        assertEquals("Reliable write enabled Writable auxiliaries disabled",
                DescriptorParser.getCharacteristicExtendedProperties(descriptor("2900", 1, 0), c).get(DescriptorParser.FIRST_BIT_KEY_VALUE)
                        + " " + DescriptorParser.getCharacteristicExtendedProperties(descriptor("2900", 1, 0), c).get(DescriptorParser.SECOND_BIT_KEY_VALUE));
        assertEquals("Broadcast enabled", DescriptorParser.getServerCharacteristicConfiguration(descriptor("2903", 1), c));
        // Report ID 0x80 is shown unsigned, as 128, and type 1 as Input Report. With no type byte,
        // as in the next case, the type reads Not specified.
        assertEquals("[128, Input Report]", DescriptorParser.getReportReference(descriptor("2908", 0x80, 1)).toString());
        assertEquals("[5, Not specified]", DescriptorParser.getReportReference(descriptor("2908", 5)).toString());
        // uint8, exponent -2, unit 0x2727 (percentage), SIG namespace, description 0
        assertEquals("Format: unsigned 8-bit integer\nExponent: -2\nUnit: 10023\nNamespace: Bluetooth SIG assigned number\nDescription: 0",
                DescriptorParser.getCharacteristicPresentationFormat(descriptor("2904", 4, 0xFE, 0x27, 0x27, 1, 0, 0), c));
        // The bounds are little-endian: bytes 10 00 and FF 00 become 0x0010 and 0x00FF, shown with
        // four hex digits.
        assertEquals("Lower inclusive value: 0x0010\nUpper inclusive value: 0x00FF",
                DescriptorParser.getValidRange(descriptor("2906", 0x10, 0x00, 0xFF, 0x00), c));
    }
}
