/*
 * Plays the phone and nearby boards around the real HomeScreen and connection service, so tests
 * drive the app only through Robolectric shadows. The constructor must finish first: it grants
 * permissions, turns Bluetooth on, sets up HomeScreen and then builds the service from the exact
 * intent HomeScreen started. Boards enter by advertise, which reaches whatever scans are running,
 * and later act through the GATT callback of the newest client link, which gatt and board look up
 * each time. The remaining helpers read the screen, the newest dialog or toast, or pop the next
 * started activity, and most drain the main looper so effects are visible at once.
 */
package com.microchip.bleanalyser;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.microchip.fragments.DeviceScanFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test stand-in for the phone and the boards around it: opens HomeScreen as the launcher does
 * (the manifest's permissions granted, Bluetooth LE on, the connection service running with the
 * receiver HomeScreen gave it), and feeds the boards' adverts and answers through the shadows
 * (a board that uses the phone's own GATT services: com.microchip.services.Peer).
 */
public class Phone {

    /**
     * The one application object, also read by tests for broadcasts and started activities.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the HomeScreen built in the constructor; screen() reads the activity from it.
     */
    public final ActivityController<HomeScreen> home;

    public Phone() {
        this(new Intent(RuntimeEnvironment.getApplication(), HomeScreen.class));
    }

    public Phone(Intent start) {
        try {
            String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(asked);
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked exception into a test failure so the constructor needs no throws
            // clause.
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BLEConnection.closeGattServer();
        home = Robolectric.buildActivity(HomeScreen.class, start).setup();
        idle();
        // Pops the intent HomeScreen started; Robolectric does not run services itself, so the
        // service is built and started here from that same intent, extras included, with flags 0
        // and start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BLEConnection.class, service).create().startCommand(0, 1);
    }

    public HomeScreen screen() {
        return home.get();
    }

    public DeviceScanFragment fragment() {
        return (DeviceScanFragment) screen().getSupportFragmentManager()
                .findFragmentByTag(DeviceScanFragment.class.getName());
    }

    public static void idle() {
        // Runs every task already due on the main thread without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Moves the fake clock forward and runs tasks that fall due on the way, so timers such as
        // the 10000 ms connect timeout can be reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public void tap(int id) {
        screen().findViewById(id).performClick();
        idle();
    }

    public String text(int id) {
        View view = screen().findViewById(id);
        // Null for a hidden view; the id must belong to a TextView or the cast fails.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    public BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    /**
     * A board advertises its name and service UUIDs (16-bit "180d" or full); every running scan
     * sees it, and the list's slide-in is let finish.
     */
    public void advertise(String name, String address, int rssi, String... uuids) {
        // Built as Bluetooth AD structures: a length byte counting the type byte plus data, then
        // the type. For advertise("Board", …, "180a") the bytes are 02 01 06, 03 03 0A 18, 06 09 B
        // o a r d.
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        for (String uuid : uuids) {
            if (uuid.length() == 4) {
                int v = Integer.parseInt(uuid, 16);
                // A 16-bit UUID goes low byte first: "180d" gives 0x180D and the bytes 0D 18.
                adv.write(new byte[]{3, 0x03, (byte) v, (byte) (v >> 8)}, 0, 4);
            } else {
                UUID u = UUID.fromString(uuid);
                // 17 is the type byte plus 16 UUID bytes; both halves are written low byte first,
                // least significant half first, so the whole UUID ends up reversed.
                adv.write(17);
                adv.write(0x07);
                for (int i = 0; i < 8; i++) adv.write((byte) (u.getLeastSignificantBits() >> (8 * i)));
                for (int i = 0; i < 8; i++) adv.write((byte) (u.getMostSignificantBits() >> (8 * i)));
            }
        }
        // Length is the name plus the type byte.
        adv.write(name.length() + 1);
        adv.write(0x09);
        adv.write(name.getBytes(), 0, name.length());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi, 0);
        // Iterates over a copy so a callback that stops or starts a scan inside onScanResult does
        // not change the list being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idleFor(500);
    }

    public RecyclerView list() {
        return fragment().mRecyclerView;
    }

    /**
     * The texts of a row of a list: its TextViews in order, blank ones left out.
     */
    public static List<String> row(RecyclerView list, int position) {
        List<String> texts = new ArrayList<>();
        // The row must already be laid out, or findViewHolderForAdapterPosition returns null and
        // this throws.
        collect(list.findViewHolderForAdapterPosition(position).itemView, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A TextView with text is taken and not searched further; depth-first order gives the
        // row's texts in layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void tapRow(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * The client link the app opened to the board last.
     */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(BLEConnection.getDevice()).getBluetoothGatts();
        // The newest link, so after a reconnection the board acts on the new client; with no link
        // yet get(-1) throws.
        return gatts.get(gatts.size() - 1);
    }

    public BluetoothGattCallback board() {
        // The callback the app gave when it connected; calling it plays the board's side of the
        // link.
        return shadowOf(gatt()).getGattCallback();
    }

    /**
     * The board takes the app's connection.
     */
    public void boardConnects() {
        board().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        idle();
    }

    /**
     * The board answers the app's service discovery (which it keeps answering with these
     * services).
     */
    public void boardAnswersDiscovery(BluetoothGattService... services) {
        for (BluetoothGattService service : services) {
            // Services are added before discoverServices so its answer includes them; each call
            // adds them again to the same link.
            shadowOf(gatt()).addDiscoverableService(service);
        }
        gatt().discoverServices();
        idle();
    }

    public void boardDisconnects() {
        board().onConnectionStateChange(gatt(), BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        idle();
    }

    /**
     * The screen the app opened last, started as Android starts it.
     */
    public <T extends android.app.Activity> ActivityController<T> opened(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // opened here only once; null or another class fails the test.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("opened " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /**
     * The text of the dialog on screen: a progress dialog's message, an alert's title; null when
     * none shows.
     */
    public static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog still counts as latest, so isShowing decides whether one is on
        // screen.
        if (d == null || !d.isShowing()) {
            return null;
        }
        if (d instanceof ProgressDialog) {
            return shadowOf((ProgressDialog) d).getMessage().toString();
        }
        // Any dialog that is not a ProgressDialog is expected to be an AppCompat alert with a
        // title view.
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
