/*
 * Simulates a transparent UART board and the phone under Robolectric's Bluetooth shadows, in both
 * roles. In the central role, the rig walks the app from the first screen through the scan to the
 * connected tab screen. The board's services are registered on the shadow GATT, and each phone
 * write reported to the LeService listener goes to board(). board() records the write and may
 * answer through notify(), which calls the app's own GATT callback. In the peripheral role, a
 * proxy GATT stack records what the phone notifies and confirms each notification on the "air"
 * thread. The call order matters: connect() sets gatt, which notify() needs, and
 * startAdvertising() sets server, which centralConnects() and write() need.
 */
package com.microchip.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.IBluetoothGatt;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.AttributionSource;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.microchip.BluetoothConfig;
import com.microchip.R;
import com.microchip.gatt.Gatt;
import com.microchip.gatt.GattCharacteristic;
import com.microchip.impl.LePeripheralService;
import com.microchip.impl.LeService;
import com.microchip.ui.ui.BleUartMainActivity;
import com.microchip.util.HexTool;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A transparent UART board and the phone, under Robolectric's Bluetooth shadows. The board's
 * answers are fed to the GATT callback the app registered; the phone's writes are recorded.
 */
final class UartRig {
    /**
     * The three characteristic UUIDs that board() matches writes against; services() gives TX
     * notify, RX write and CTRL write plus notify.
     */
    static final UUID TX = BluetoothConfig.CHR_ISSC_TRANS_TX;
    static final UUID RX = BluetoothConfig.CHR_ISSC_TRANS_RX;
    static final UUID CTRL = BluetoothConfig.CHR_ISSC_TRANS_CTRL;

    /**
     * Used for permissions, the content resolver, service binding and the Bluetooth manager.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The central-role service; the listener added in the constructor forwards its completed
     * writes to board().
     */
    final LeService le;
    /** Every write of the phone on the board's control point, as hex ("800401"). */
    final List<String> ctrlWrites = Collections.synchronizedList(new ArrayList<>());
    /** The data the phone wrote on RX, and the write types it used. */
    final ByteArrayOutputStream rxData = new ByteArrayOutputStream();
    /**
     * One stream per URI the app opened for writing, in the order the suppliers were called.
     */
    final List<ByteArrayOutputStream> downloads = Collections.synchronizedList(new ArrayList<>());
    /**
     * The length of each RX write, made negative when the write was without response: a 20-byte
     * write without response is recorded as -20.
     */
    final List<Integer> rxChunks = Collections.synchronizedList(new ArrayList<>());
    /**
     * scan() sets device and connect() sets gatt; services() sets tx, rx and ctrl, so each call to
     * it replaces them.
     */
    BluetoothDevice device;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic tx, rx, ctrl;
    /** The board sends back what it receives, as this gives it (loopback). */
    volatile java.util.function.UnaryOperator<byte[]> echo;
    /** The board hands out credits for writes without response. */
    volatile boolean credits = true;
    /**
     * Counts RX writes so that every 13th one can be answered on ctrl.
     */
    private int rxWrites;

    /**
     * Prepares the app before any screen exists: every requested permission granted, the adapter
     * on, and static mode and command settings put to UART values.
     */
    UartRig() {
        String[] asked;
        try {
            // GET_PERMISSIONS fills requestedPermissions from the manifest, so every permission
            // the package asks for is granted.
            asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package, so a failure aborts the test.
            throw new AssertionError(e);
        }
        shadowOf(app).grantPermissions(asked);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SettingsActivity.setSelectedModeFile(LeService.Modes.UART);
        SettingsActivity.setSelectedModeRaw(LeService.Modes.UART);
        SettingsActivity.initDefaultValues();
        // Static switches are reset here because static fields outlive a single activity or
        // service.
        RemoteCommandModeController.isEnabled_RemoteCommandMode = false;
        ConnectionParamUpdate.connectParamCmd = "";
        // what the app saves to Downloads/mchp goes here
        for (int i = 1; i < 20; i++)
            shadowOf(app.getContentResolver()).registerOutputStreamSupplier(Uri.parse(MediaStore.Files.getContentUri("external") + "/" + i), () -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                downloads.add(out);
                return out;
            });
        // setupService runs the service's onCreate. bind() then makes bindService from the app
        // return this service's binder.
        le = Robolectric.setupService(LeService.class);
        bind(LeService.class, le.onBind(null));
        le.addListener(new Gatt.ListenerHelper("board") {
            // Writes reported with a null Gatt are ignored. The value is cloned, so board() works
            // on its own copy.
            @Override
            public void onCharacteristicWrite(Gatt g, GattCharacteristic chr, int status) {
                // The write type comes from the platform characteristic behind the
                // GattCharacteristic wrapper.
                if (g != null) board(chr.getUuid(), chr.getValue().clone(), ((BluetoothGattCharacteristic) chr.getImpl()).getWriteType());
            }
        });
    }

    /**
     * Maps an Intent for the given service class to the binder, so any bindService for that class
     * connects to it.
     */
    void bind(Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /**
     * synchronized keeps rxWrites and the order of recorded writes consistent when writes arrive
     * from several threads.
     */
    private synchronized void board(UUID uuid, byte[] v, int writeType) {
        if (uuid.equals(CTRL) || uuid.equals(BluetoothConfig.MCHP_TRCBP_CTRL)) {
            ctrlWrites.add(HexTool.byteArrayToHexString(v));
            // Only a one-byte 0x14 write is answered, and only while credits is true; the answer
            // always goes on the UART ctrl characteristic, even when the write was on the TRCBP
            // control point.
            if (v.length == 1 && v[0] == 0x14 && credits) notify(ctrl, 0x00, 0x14, 0x00, 0xF7, 0x10);
        } else if (uuid.equals(RX)) {
            rxData.write(v, 0, v.length);
            rxChunks.add(writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE ? -v.length : v.length);
            // The pre-increment runs before credits is checked, so writes keep being counted while
            // credits is off. With credits on, writes 13, 26, 39 and so on each trigger a
            // notification.
            if (++rxWrites % 13 == 0 && credits) notify(ctrl, 0x00, 0x14, 0x00, 0xF7, 0x0D);
            // The loopback answer is notified on TX from inside the write callback, on the writing
            // thread.
            if (echo != null) notify(tx, echo.apply(v));
        }
    }

    /**
     * Every characteristic gets read and write permission; cccd adds a client configuration
     * descriptor so the app can enable notifications on it.
     */
    static BluetoothGattCharacteristic chr(BluetoothGattService s, UUID uuid, int properties, boolean cccd) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (cccd) c.addDescriptor(new BluetoothGattDescriptor(BluetoothConfig.DES_CLIENT_CHR_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        return c;
    }

    /** The board's services: transparent UART, device information, and TRCBP if asked. */
    List<BluetoothGattService> services(boolean trcbp) {
        // Builds fresh service objects on each call; connect() registers them on the shadow GATT
        // so the app's discovery finds them.
        List<BluetoothGattService> list = new ArrayList<>();
        BluetoothGattService trp = new BluetoothGattService(BluetoothConfig.SERVICE_ISSC_PROPRIETARY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = chr(trp, TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        rx = chr(trp, RX, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false);
        ctrl = chr(trp, CTRL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        list.add(trp);
        BluetoothGattService dis = new BluetoothGattService(SettingsActivity.SERVICE_DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        chr(dis, SettingsActivity.CHR_MODEL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ, false).setValue("PIC32CX-BZ2");
        chr(dis, SettingsActivity.CHR_FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ, false).setValue("1.2.3");
        list.add(dis);
        if (trcbp) {
            BluetoothGattService coc = new BluetoothGattService(BluetoothConfig.MCHP_TRCBP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // A fixed two-byte value that the app can read from the TRCBP characteristic.
            chr(coc, BluetoothConfig.MCHP_TRCBP_CHAR, BluetoothGattCharacteristic.PROPERTY_READ, false).setValue(new byte[]{0x00, (byte) 0x81});
            chr(coc, BluetoothConfig.MCHP_TRCBP_CTRL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
            list.add(coc);
        }
        return list;
    }

    /** The board notifies bytes on one of its characteristics. */
    void notify(BluetoothGattCharacteristic c, int... bytes) {
        // Each int is narrowed to a byte, so values such as 0xF7 fit the signed byte.
        byte[] v = new byte[bytes.length];
        for (int i = 0; i < v.length; i++) v[i] = (byte) bytes[i];
        notify(c, v);
    }

    void notify(BluetoothGattCharacteristic c, byte[] v) {
        // Calls the app's registered callback directly on the caller's thread; gatt must already
        // be set by connect().
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, v);
    }

    /** The board sends a file on TX in notifications of 244 bytes. */
    void send(byte[] data) {
        // Splits data into 244-byte notifications: 500 bytes go out as 244 (from index 0), 244
        // (from 244) and 12 (from 488).
        for (int i = 0; i < data.length; i += 244)
            notify(tx, java.util.Arrays.copyOfRange(data, i, Math.min(data.length, i + 244)));
    }

    static byte[] file(String name) throws Exception {
        // Reads a file the app saved in its internal files directory.
        return Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath());
    }

    // ---- the screens, as a user goes through them

    static void idle() {
        // Runs the main-looper tasks that are due now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(long ms) {
        // Moves the fake clock forward by ms, running the delayed tasks that fall due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls on real time for work done on other threads. Each round idles the main looper, checks
     * the condition, then sleeps 20 ms, and the test fails after 20 s without success.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent next(Activity a) {
        // Pops the next Intent the activity started, or null if there is none.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The app's first screen; picks the board at position and returns the screen it starts. */
    static Intent pick(int position) {
        // setup() takes the activity to resumed, so the list rows exist and getChildAt(position)
        // returns one.
        BleUartMainActivity main = Robolectric.buildActivity(BleUartMainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.devicelist);
        // Clicking a row makes the first screen start the next screen; that Intent is returned.
        list.performItemClick(list.getChildAt(position), position, position);
        return next(main);
    }

    /** The scan page lists a board advertising the service data FEDA. */
    ScanPageActivity scan(Intent scanIntent, String name, String address, byte[] record, int rssi) {
        // Builds the scan page from the Intent and starts a scan from its menu. Then one result
        // for the named device is delivered to every scan callback the app registered.
        ScanPageActivity page = Robolectric.buildActivity(ScanPageActivity.class, scanIntent).setup().get();
        idle();
        shadowOf(page).clickMenuItem(R.id.menuscan_btn);
        // Stored in device, where connect() later reads the GATT connections the app opened to it.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (ScanCallback cb : shadowOf(scanner).getScanCallbacks())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0));
        idle();
        return page;
    }

    /**
     * Advertisement bytes that central() hands to ScanRecord.parseFromBytes.
     */
    static final byte[] FEDA = {2, 1, 6, 5, 0x16, (byte) 0xDA, (byte) 0xFE, (byte) 0xFF, 1};

    /** Row 0 of the scan page connects; the board answers and the tab screen comes up ready. */
    ActivityController<TransparentActivityTab> connect(ScanPageActivity page, boolean trcbp) {
        ((ListView) page.findViewById(R.id.devices_list)).performItemClick(null, 0, 0);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        // The services are added before the connection change, so the discovery the app starts
        // after connecting finds them.
        for (BluetoothGattService s : services(trcbp)) shadowOf(gatt).addDiscoverableService(s);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // Lists the device as connected in the Bluetooth manager, in addition to firing the
        // connection callback.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // The tab screen is built from the Intent the scan page started, and is returned only once
        // isInitCompleted is true.
        ActivityController<TransparentActivityTab> tab = Robolectric.buildActivity(TransparentActivityTab.class, next(page)).setup();
        waitFor("set-up done", () -> tab.get().isInitCompleted);
        return tab;
    }

    /** From the first screen to the central's tab screen, set up. */
    ActivityController<TransparentActivityTab> central(boolean trcbp) {
        // Uses the first row of the first screen and one board advertising FEDA at -55 dBm.
        return connect(scan(pick(0), "PIC32CXBZ", "00:11:22:33:44:55", FEDA, -55), trcbp);
    }

    /** Opens the settings from the tab screen, lets change them, and comes back. */
    static void settings(ActivityController<? extends Activity> tab, java.util.function.Consumer<SettingsActivity> change) {
        shadowOf(tab.get()).clickMenuItem(R.id.menuscan_btn);
        Intent intent = next(tab.get());
        tab.pause().stop();
        ActivityController<SettingsActivity> s = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        change.accept(s.get());
        idle();
        s.pause().stop().destroy();
        tab.restart().start().resume();
        idle();
        if (tab.get() instanceof TransparentActivityTab)
            waitFor("set-up done", () -> ((TransparentActivityTab) tab.get()).isInitCompleted);
    }

    // ---- the phone as peripheral: a central and the phone's stack

    LePeripheralService lp;
    /**
     * Set by startAdvertising() from the peripheral service's own GATT server.
     */
    BluetoothGattServer server;
    /**
     * The fixed remote device that plays the central in the peripheral tests.
     */
    final BluetoothDevice central = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:BB:CC:DD:EE");
    /** What the phone notified: TX data chunks, and control-point frames as hex. */
    final List<byte[]> uplink = Collections.synchronizedList(new ArrayList<>());
    /**
     * Control-point notifications are kept as hex strings; TX data is kept as raw arrays in
     * uplink.
     */
    final List<String> control = Collections.synchronizedList(new ArrayList<>());
    /** How the phone enabled its advertising set: "enable,duration,maxEvents". */
    final List<String> advEnables = Collections.synchronizedList(new ArrayList<>());

    /**
     * A single daemon thread sends confirmations back in order and off the caller's thread, and
     * does not keep the JVM alive after the tests.
     */
    private final java.util.concurrent.ExecutorService air = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "air");
        t.setDaemon(true);
        return t;
    });

    /** The phone's GATT stack: takes each notification and confirms it from its own thread. */
    final IBluetoothGatt stack = (IBluetoothGatt) Proxy.newProxyInstance(IBluetoothGatt.class.getClassLoader(),
            new Class<?>[]{IBluetoothGatt.class}, (proxy, method, args) -> {
                if (method.getName().equals("sendNotification")) {
                    byte[] value = (byte[]) args[4];
                    if ((int) args[2] == 1) uplink.add(value);
                    else control.add(HexTool.byteArrayToHexString(value));
                    BluetoothGattServerCallback cb = shadowOf(server).getGattServerCallback();
                    // The confirmation is posted to the air thread instead of being delivered
                    // inside sendNotification.
                    air.execute(() -> cb.onNotificationSent(central, BluetoothGatt.GATT_SUCCESS));
                }
                if (method.getName().equals("enableAdvertisingSet")) advEnables.add(args[1] + "," + args[2] + "," + args[3]);
                Class<?> r = method.getReturnType();
                // Every call returns the default value of its return type: 0 for int, false for
                // boolean, null for anything else.
                return r == int.class ? 0 : r == boolean.class ? Boolean.FALSE : null;
            });

    /** The peripheral screen, from the first screen. */
    AdvertisingActivity advertising() {
        // The peripheral service must be bound before the advertising screen is built from row 3
        // of the first screen.
        lp = Robolectric.setupService(LePeripheralService.class);
        bind(LePeripheralService.class, lp.onBind(null));
        AdvertisingActivity a = Robolectric.buildActivity(AdvertisingActivity.class, pick(3)).setup().get();
        idle();
        return a;
    }

    /** Starts advertising from the menu; the phone's stack opens the GATT table. */
    void startAdvertising(AdvertisingActivity a) {
        // Clicking the menu makes the service create its GATT server. Reflection then points the
        // server at the proxy stack with server id 1, and gives the TX and control characteristics
        // instance ids 1 and 2 to match the proxy's check.
        shadowOf(a).clickMenuItem(R.id.adv_start);
        server = ReflectionHelpers.getField(lp, "mBluetoothGattServer");
        ReflectionHelpers.setField(server, "mService", stack);
        ReflectionHelpers.setField(server, "mServerIf", 1);
        ReflectionHelpers.setField(ReflectionHelpers.getField(lp, "mBleUARTTxChar"), "mInstance", 1);
        ReflectionHelpers.setField(ReflectionHelpers.getField(lp, "mBleUARTControlChar"), "mInstance", 2);
    }

    AdvertisingSet advertisingSet() {
        // An AdvertisingSet bound to the proxy stack with id 1, so its enable calls are recorded
        // in advEnables.
        return ReflectionHelpers.callConstructor(AdvertisingSet.class,
                ReflectionHelpers.ClassParameter.from(IBluetoothGatt.class, stack),
                ReflectionHelpers.ClassParameter.from(int.class, 1),
                ReflectionHelpers.ClassParameter.from(BluetoothAdapter.class, BluetoothAdapter.getDefaultAdapter()),
                ReflectionHelpers.ClassParameter.from(AttributionSource.class, null));
    }

    /** A central connects; the tab screen of the peripheral role comes up. */
    ActivityController<TabbarActivity> centralConnects(AdvertisingActivity a) {
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // The central is listed as connected; then the server callback receives the connection and
        // an MTU of 247 before the tab screen is built.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, central);
        BluetoothGattServerCallback cb = shadowOf(server).getGattServerCallback();
        cb.onConnectionStateChange(central, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        cb.onMtuChanged(central, 247);
        idle();
        ActivityController<TabbarActivity> tab = Robolectric.buildActivity(TabbarActivity.class, next(a)).setup();
        waitFor("peripheral set-up", () -> tab.get().isInitCompleted);
        return tab;
    }

    /** The central writes on the phone's characteristic (with response: a command). */
    void write(UUID uuid, boolean response, byte... value) {
        // Delivered as request 1, not prepared, at offset 0, to the characteristic of that UUID in
        // the phone's UART service.
        BluetoothGattCharacteristic c = server.getService(LePeripheralService.MCHP_BLE_UART_SERVICE).getCharacteristic(uuid);
        shadowOf(server).getGattServerCallback().onCharacteristicWriteRequest(central, 1, c, false, response, 0, value);
    }

    /** Waits while the fake clock ticks, for the peripheral's 1 ms retry loops. */
    static void waitTicking(String what, BooleanSupplier condition) {
        // Each poll first advances the fake clock 2 ms, so the peripheral's 1 ms delayed retries
        // keep running while the real-time wait goes on.
        waitFor(what, () -> {
            later(2);
            return condition.getAsBoolean();
        });
    }
}
