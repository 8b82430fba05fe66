/*
 * Builds the Bluetooth environment the beacon tests run in and the advertisement bytes they feed
 * the app. phoneWithBle resets the library's singleton and prepares the Robolectric application,
 * and must run before an activity registers its parsers and notifiers. The byte builders compose
 * BLE advertising structures, each a length byte followed by a type and a payload, and Advert
 * joins them into one scan record. range runs each record through the registered parsers and a
 * telemetry tracker. It then calls every ranging notifier with the result and drains the main
 * looper.
 */
package com.calrotec.beacon;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.service.ExtraDataBeaconTracker;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone as the beacon screens meet it: Bluetooth LE on, permissions granted, and beacons' raw
 * advertisements turned into ranging results by the library's own parsers.
 */
public class BeaconTestSupport {

    /**
     * A fresh library instance for this test's application, BLE present and on, permissions granted.
     */
    public static void phoneWithBle() throws Exception {
        // Clears the library's cached BeaconManager, so getInstanceForApplication builds one for
        // this test's application rather than keeping the parsers and notifiers of an earlier
        // test.
        Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Grants exactly the permissions the manifest requests.
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // what the library's scanning process sets before it reports distances
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
    }

    /** One received advertisement: the device that sent it, its bytes and the RSSI it came with. */
    public static class Advert {
        final String address;
        final byte[] data;
        final int rssi;

        /**
         * Structures are written in argument order, so passing flags() first puts it ahead of the
         * manufacturer data, as in a real advertisement.
         */
        public Advert(String address, int rssi, byte[]... structures) {
            this.address = address;
            this.rssi = rssi;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] s : structures) out.write(s, 0, s.length);
            this.data = out.toByteArray();
        }
    }

    /**
     * Parses the advertisements with the parsers the app registered, joins telemetry frames to
     * their beacon as the library does, and hands the result to every ranging notifier.
     */
    public static List<Beacon> range(Advert... adverts) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        // A fresh tracker per call, so telemetry can only be joined to a beacon ranged in the same
        // call.
        ExtraDataBeaconTracker tracker = new ExtraDataBeaconTracker();
        List<Beacon> beacons = new ArrayList<>();
        for (Advert advert : adverts) {
            // Parsers are tried in registration order, and the first one that yields a beacon
            // wins, so each advertisement gives at most one beacon.
            for (BeaconParser parser : manager.getBeaconParsers()) {
                Beacon beacon = parser.fromScanData(advert.data, advert.rssi,
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(advert.address), System.currentTimeMillis());
                if (beacon != null) {
                    Beacon tracked = tracker.track(beacon);
                    // Telemetry frames (isExtraBeaconData) stay out of the list, and a beacon
                    // equal to one already collected is not added again.
                    if (tracked != null && !tracked.isExtraBeaconData() && !beacons.contains(tracked)) beacons.add(tracked);
                    break;
                }
            }
        }
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            // A region with null identifiers, passed to every notifier the app registered.
            notifier.didRangeBeaconsInRegion(beacons, new Region("test", null, null, null));
        }
        // Runs the UI work the notifiers posted, so callers can inspect views as soon as range
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return beacons;
    }

    public static byte[] flags() {
        // Flags structure: length 2, type 0x01, value 0x06 (LE General Discoverable, BR/EDR not
        // supported).
        return new byte[]{2, 0x01, 0x06};
    }

    public static byte[] iBeacon(String uuid, int major, int minor, int txPower) {
        // The four header bytes are a company id followed by 0x02 0x15, the type and length the
        // iBeacon layout matches; nothing follows the transmit power.
        return manufacturer(new byte[]{0x4c, 0x00, 0x02, 0x15}, uuid, major, minor, txPower, new byte[0]);
    }

    public static byte[] altBeacon(String id1, int id2, int id3, int txPower) {
        // The header is a company id followed by the AltBeacon code 0xBEAC; the trailing 0 fills
        // the layout's last byte.
        return manufacturer(new byte[]{0x18, 0x01, (byte) 0xbe, (byte) 0xac}, id1, id2, id3, txPower, new byte[]{0});
    }

    private static byte[] manufacturer(byte[] head, String uuid, int id2, int id3, int txPower, byte[] tail) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write((byte) 0xff);
        pdu.write(head, 0, head.length);
        UUID u = UUID.fromString(uuid);
        // The UUID goes out big-endian, most significant byte first; write keeps only the low 8
        // bits of each shifted value.
        for (int i = 7; i >= 0; i--) pdu.write((int) (u.getMostSignificantBits() >> (8 * i)));
        for (int i = 7; i >= 0; i--) pdu.write((int) (u.getLeastSignificantBits() >> (8 * i)));
        // Major and minor take two big-endian bytes each, so 187 gives 0x00, 0xBB.
        pdu.write(id2 >> 8);
        pdu.write(id2);
        pdu.write(id3 >> 8);
        pdu.write(id3);
        // One signed byte, so -59 is written as 0xC5.
        pdu.write(txPower);
        pdu.write(tail, 0, tail.length);
        return withLength(pdu.toByteArray());
    }

    /** Eddystone service data (0xFEAA) of the given frame type, preceded by the service list. */
    public static byte[] eddystone(int frameType, byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A complete list of 16-bit service UUIDs (type 0x03) holding 0xFEAA low byte first, as
        // Eddystone advertisements carry.
        out.write(new byte[]{3, 0x03, (byte) 0xaa, (byte) 0xfe}, 0, 4);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Service data (type 0x16) starts with the same UUID, then the frame type and the frame
        // bytes.
        pdu.write(0x16);
        pdu.write(0xaa);
        pdu.write(0xfe);
        pdu.write(frameType);
        pdu.write(frame, 0, frame.length);
        byte[] data = withLength(pdu.toByteArray());
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /** Eddystone TLM: version 0, battery mV, temperature (8.8), PDU count, uptime (0.1 s). */
    public static byte[] tlm(int batteryMv, int temperature88, long pduCount, long uptime) {
        // After the version byte every field is big-endian: 3000 mV becomes 0x0B, 0xB8.
        return eddystone(0x20, new byte[]{0, (byte) (batteryMv >> 8), (byte) batteryMv,
                (byte) (temperature88 >> 8), (byte) temperature88,
                (byte) (pduCount >> 24), (byte) (pduCount >> 16), (byte) (pduCount >> 8), (byte) pduCount,
                (byte) (uptime >> 24), (byte) (uptime >> 16), (byte) (uptime >> 8), (byte) uptime});
    }

    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // The cast keeps the low 8 bits, so bytes above 127 can be written as hex like 0xa1, while
        // negatives like -18 pass through unchanged.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] withLength(byte[] pdu) {
        byte[] out = new byte[pdu.length + 1];
        // The length counts the type byte and the data but not itself: a 3-byte type plus payload
        // gets 3 in front.
        out[0] = (byte) pdu.length;
        System.arraycopy(pdu, 0, out, 1, pdu.length);
        return out;
    }
}
