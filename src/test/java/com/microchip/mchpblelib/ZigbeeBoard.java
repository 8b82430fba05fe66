package com.microchip.mchpblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * A PIC32CXBZ board as the Bluetooth shadows show it: it advertises FEDA "FF 03", accepts a GATT
 * link with the transparent service, records every 0x81 frame the app writes to RX and answers it
 * on TX from its state (reply id = command + 0x50, or 0xC0 for the stack type), as the device
 * would. The end of commissioning (0x60) is sent by the test.
 */
public class ZigbeeBoard {

    public final BluetoothDevice device;
    public String name = "ZB_Light";
    public String version = "1.0.0";
    public int deviceType = 0x0B;
    public int channel = 15;
    public int state = 0;
    /** 0 DEFAULT, 1 THREAD, 2 MAC, 3 PHY */
    public int stack = 0;
    public int channelMap = 0x00001800;
    /** The status a commission status query (0x58) answers. */
    public int commissionResult = 4;
    public byte[] mac = bytes("03 A0 1C FE FF 25 04 00");
    public byte[] panId = bytes("12 AB");
    public byte[] channelMask = bytes("00 F8 FF 07");
    public byte[] userParameter = new byte[16];
    public byte[] extPanId = bytes("DE AD 00 BE EF 00 CA FE");
    public String networkName = "Net1";
    public byte[] meshLocalPrefix = bytes("FD 00 0D B8 00 00 00 00");
    public byte[] networkKey = bytes("00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF");
    /** Status to answer a command with, by command byte (default 0 = success). */
    public final Map<Integer, Integer> status = new HashMap<>();
    /** When false, commands are recorded but not answered. */
    public volatile boolean answering = true;

    private final List<String> frames = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;

    public ZigbeeBoard(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    static String hex(byte[] b) {
        return SensorBoard.hex(b);
    }

    static byte[] bytes(String hex) {
        return SensorBoard.bytes(hex);
    }

    /** One advert to every running scan: flags plus service data (16-bit uuid, payload hex) pairs. */
    public void advertise(int rssi, Object... serviceData) {
        SensorBoard.advertise(device, rssi, serviceData);
    }

    /**
     * Accepts the link the app opened (the last one): services, notifications, MTU. The app's
     * screens run on the main looper, which is not idled here.
     */
    public void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService transparent = SensorBoard.transparent();
        tx = transparent.getCharacteristic(Constants.CHR_ISSC_TRANS_TX);
        shadowOf(gatt).addDiscoverableService(transparent);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        BleZigbeeManager.getInstance().addListener(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                if (g == gatt && c.getUuid().equals(Constants.CHR_ISSC_TRANS_RX)) {
                    synchronized (frames) {
                        frames.add(hex(c.getValue()));
                    }
                    if (answering) {
                        answer(c.getValue());
                    }
                }
            }
        });
        shadowOf(gatt).notifyConnection(device.getAddress());
        for (int i = 0; i < 500 && shadowOf(gatt).getLatestWrittenBytes() == null; i++) {
            pause();
        }
        pause();
    }

    /** The board sends one frame on TX. */
    public void send(String frame) {
        // a characteristic of its own per frame: the app's queue thread and the test may both send
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(tx.getUuid(), tx.getProperties(), 0);
        c.setValue(bytes(frame));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        idle();
    }

    /** The link drops (out of range, board reset). */
    public void drop() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    /** Waits (idling the main looper) until the app has written at least n frames; returns and forgets them. */
    public List<String> frames(int n) {
        await(() -> {
            synchronized (frames) {
                return frames.size() >= n;
            }
        });
        pause();
        idle();
        synchronized (frames) {
            List<String> got = new ArrayList<>(frames);
            frames.clear();
            return got;
        }
    }

    /** Answers frames recorded while not answering. */
    public void answer(List<String> recorded) {
        for (String frame : recorded) {
            answer(bytes(frame));
        }
        idle();
    }

    /** Lets the app's queue thread and the main looper run for a while. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            pause();
            idle();
        }
    }

    private void answer(byte[] f) {
        int op = f[2] & 0xFF;
        byte[] args = Arrays.copyOfRange(f, 3, f.length);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        switch (op) {
            case 0x50: payload.write(deviceType >> 8); payload.write(deviceType); break;
            case 0x51: payload.write(version.getBytes(), 0, version.length()); break;
            case 0x52: name = new String(args); break;
            case 0x53: payload.write(name.getBytes(), 0, name.getBytes().length); payload.write(0); break;
            case 0x54: channelMap = (args[0] & 0xFF) | (args[1] & 0xFF) << 8 | (args[2] & 0xFF) << 16 | (args[3] & 0xFF) << 24; break;
            case 0x55: for (int i = 0; i < 4; i++) payload.write(channelMap >> (8 * i)); break;
            case 0x56: payload.write(state); break;
            case 0x57: payload.write(mac, 0, mac.length); break;
            case 0x58: payload.write(commissionResult); break;
            case 0x59: payload.write(channel); break;
            case 0x5A: channel = args[0]; break;
            case 0x5F: state = 0; break;
            case 0x70: payload.write(stack); break;
            case 0x71: payload.write(channelMask, 0, 4); break;
            case 0x72: channelMask = args; break;
            case 0x73: payload.write(panId, 0, 2); break;
            case 0x74: panId = args; break;
            case 0x75: payload.write(extPanId, 0, 8); break;
            case 0x76: extPanId = args; break;
            case 0x77: payload.write(networkName.getBytes(), 0, networkName.length()); payload.write(0); break;
            case 0x78: networkName = new String(args); break;
            case 0x79: payload.write(networkKey, 0, 16); break;
            case 0x7A: networkKey = args; break;
            case 0x7B: payload.write(meshLocalPrefix, 0, 8); break;
            case 0x7C: meshLocalPrefix = args; break;
            case 0x7D: payload.write(userParameter, 0, 16); break;
            case 0x7E: userParameter = args; break;
        }
        int reply = op == 0x70 ? 0xC0 : op + 0x50;
        byte[] body = payload.toByteArray();
        int st = status.getOrDefault(op, 0);
        send(String.format("81 %02X %02X %02X", body.length + 2, reply, st) + (body.length == 0 ? "" : " " + hex(body)));
    }

    /** Forgets the manager and the local broadcast receivers of the previous test. */
    public static void reset() throws Exception {
        java.lang.reflect.Field manager = BleZigbeeManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Idles the main looper until the condition holds (work also arrives from the GATT queue's thread). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            pause();
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static void idle() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
