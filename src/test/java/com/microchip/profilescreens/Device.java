package com.microchip.profilescreens;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.Constants;
import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.microchip.bleanalyser.AppConstants;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.communicators.BLEDataReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test stand-in for a board and the way the app reaches its profile screens: the connection
 * service runs with the receiver HomeScreen gives it, the app connects to the board (or hosts the
 * services of a server-role device it connects), the service list opens as the scan screen opens
 * it, and a tap on a service starts its screen. The board's answers go through the Bluetooth
 * shadows.
 */
public class Device {

    public static final String ADDRESS = "00:11:22:33:44:55";
    public final BLEApplication app = (BLEApplication) RuntimeEnvironment.getApplication();
    public BluetoothGatt gatt;
    public ActivityController<ServiceListActivity> list;

    public Device() {
        try {
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, BLEConnection.class);
        intent.putExtra(Constants.RESULT_RECEIVER_KEY, new BLEDataReceiver(new Handler(Looper.getMainLooper())));
        Robolectric.buildService(BLEConnection.class, intent).create().startCommand(0, 1);
        BLEConnection.closeGattServer();
        app.removeAdvertisingList();
    }

    public static UUID uuid(String shortOrFull) {
        return UUID.fromString(shortOrFull.length() == 4
                ? "0000" + shortOrFull + "-0000-1000-8000-00805f9b34fb" : shortOrFull);
    }

    /**
     * A service of the board whose characteristics can be read, written, notified and indicated.
     */
    public static BluetoothGattService service(String uuid, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(c),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUIDDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    public static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int... value) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(uuid));
        if (value.length > 0) {
            characteristic.setValue(bytes(value));
        }
        return characteristic;
    }

    public static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    }

    /**
     * The app connects to the board as a client (a plain device) and lists its services, with
     * Generic Access first in the board and last in the list.
     */
    public Device connect(BluetoothGattService... services) {
        return connect(AppConstants.ADV_CATEGORY.DEFAULT, services);
    }

    /**
     * The same for a device of the category (a serial port device connects as a client too).
     */
    public Device connect(AppConstants.ADV_CATEGORY category, BluetoothGattService... services) {
        BLEConnection.connect(ADDRESS, "Board", app);
        gatt = shadowOf(device()).getBluetoothGatts().get(shadowOf(device()).getBluetoothGatts().size() - 1);
        shadowOf(gatt).addDiscoverableService(service("1800", "2a00", "2a01"));
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        board().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        idle();
        openList(category);
        // The shadow answers the list's discovery at once, before the list listens; a board
        // answers once the list is up.
        board().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        idle();
        return this;
    }

    /**
     * The phone hosts the services of a server-role device, the device connects to the phone's
     * server, and the service list opens with the hosted services.
     */
    public Device host(AppConstants.ADV_CATEGORY category, BluetoothGattService... hosted) {
        for (BluetoothGattService service : hosted) {
            app.addAdvertisingService(service);
        }
        BLEConnection.connectGattServer(ADDRESS, "Board", app);
        shadowOf(server()).notifyConnection(device());
        idle();
        return openList(category);
    }

    private Device openList(AppConstants.ADV_CATEGORY category) {
        Bundle profile = new Bundle();
        profile.putSerializable("GATT SERVER PROFILES", category);
        Intent intent = new Intent(app, ServiceListActivity.class).putExtra("GATT SERVER PROFILES", profile);
        list = Robolectric.buildActivity(ServiceListActivity.class, intent).setup();
        idle();
        return this;
    }

    /**
     * Taps the service in the list; the screen the app started is started as Android starts it.
     */
    public <T extends Activity> ActivityController<T> open(String uuid, Class<T> screen) {
        tap(uuid);
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null || !started.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + started);
        }
        list.pause();
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        idle();
        return controller;
    }

    public void tap(String uuid) {
        idleFor(100);
        RecyclerView rows = list.get().findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (uuid(uuid).toString().equalsIgnoreCase(((TextView) row.findViewById(R.id.service_uuid)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(uuid + " not listed");
    }

    public BluetoothGattCallback board() {
        return shadowOf(gatt).getGattCallback();
    }

    /**
     * The board notifies (or indicates) a new value.
     */
    public void notify(BluetoothGattCharacteristic characteristic, int... value) {
        characteristic.setValue(bytes(value));
        board().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    /**
     * The phone's own GATT server, as the connection library opened it.
     */
    public static BluetoothGattServer server() {
        try {
            java.lang.reflect.Field field = BLEConnection.class.getDeclaredField("mGattServer");
            field.setAccessible(true);
            return (BluetoothGattServer) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The device asks for notifications of a characteristic the phone hosts.
     */
    public void subscribes(BluetoothGattCharacteristic hosted) {
        shadowOf(server()).getGattServerCallback().onDescriptorWriteRequest(device(), 1,
                hosted.getDescriptor(UUIDDatabase.UUID_CLIENT_CHARACTERISTIC_CONFIGURATION), false, true, 0, new byte[]{1, 0});
        idle();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
