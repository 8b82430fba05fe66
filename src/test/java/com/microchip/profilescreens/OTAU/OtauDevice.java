package com.microchip.profilescreens.OTAU;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Environment;

import androidx.appcompat.widget.Toolbar;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.otau.commands.OTAUManager;
import com.microchip.bleanalyser.Phone;
import com.microchip.bleanalyser.ServiceListActivity;
import com.microchip.profilescreens.Device;

import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test stand-in for a board with the OTAU service, reached as the user reaches it: the scan screen
 * lists it, the user taps it, it connects and its service list opens. It answers the OTAU frames
 * the app writes with indications of OTAU characteristic 1. The image files the test makes go
 * where the app looks for them.
 */
public class OtauDevice {

    /** payload of an image: patch 10 bytes, app header patch 4, app 25; the board takes pages of 8 */
    public static final int PATCH = 10, HEADER_PATCH = 4, APP = 25, PAGE = 8;

    public final Phone phone = new Phone();
    public final BluetoothGattService otau = Device.service(UUIDDatabase.UUID_OTAU_SERVICE.toString(),
            UUIDDatabase.UUID_OTAU_CHARACTERISTIC_1_INDICATE.toString(),
            UUIDDatabase.UUID_OTAU_CHARACTERISTIC_2_WRITE.toString(),
            UUIDDatabase.UUID_OTAU_CHARACTERISTIC_3_READ.toString());
    private BluetoothGattService[] services;
    public final File folder = new File(Environment.getExternalStorageDirectory(), "Calrotec");

    public OtauDevice() {
        try {
            // the engine keeps the folder it found at its first use; the test's storage is new
            Field field = OTAUManager.class.getDeclaredField("fileDirectory");
            field.setAccessible(true);
            field.set(null, folder);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        folder.mkdirs();
        // the app starts anew: no engine left from an earlier test
        OTAUManager.getInstance().clear();
    }

    /**
     * The board, with its OTAU service and the services given, is found by a scan, tapped and
     * connected; its service list opens and runs the update check, which the board answers:
     * product 0x1234, vendor 0x00CD, firmware 1.0(3), hardware 2.0 revision 1, nothing pending.
     */
    public ActivityController<ServiceListActivity> connect(BluetoothGattService... others) {
        services = others;
        phone.tap(R.id.startStopView);
        phone.advertise("OTAU board", "00:11:22:33:44:0A", -50);
        Phone.tapRow(phone.list(), 0);
        phone.boardConnects();
        Phone.idleFor(2000);
        ActivityController<ServiceListActivity> list = phone.opened(ServiceListActivity.class);
        discovered();
        return list;
    }

    /** the link drops and the board takes the app's reconnection */
    public void reconnect() {
        phone.boardDisconnects();
        phone.boardConnects();
        discovered();
    }

    /** the discovery the app asked for completes, then the update check is answered */
    private void discovered() {
        BluetoothGattService[] all = Arrays.copyOf(services, services.length + 1);
        all[services.length] = otau;
        phone.boardAnswersDiscovery(all);
        updateCheck();
    }

    /** the board answers the device information request of the update check */
    public void updateCheck() {
        Phone.idleFor(1000);
        reply(0x1C, 0x34, 0x12, 0xCD, 0x00, 1, 0, 3, 0, 2, 0, 1, 0xFF, 0xFF, 0xFF, 0xFF);
    }

    /** taps the OTAU action of the screen's toolbar */
    public static void tapOtau(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_otau).getActionView().performClick();
        Phone.idle();
    }

    /** the last frame the app wrote to the board, as hex */
    public String written() {
        return hex(last());
    }

    /** the board's reply: length, then the command and its fields */
    public void reply(int... commandAndFields) {
        byte[] value = new byte[2 + commandAndFields.length];
        value[0] = (byte) commandAndFields.length;
        for (int i = 0; i < commandAndFields.length; i++) {
            value[2 + i] = (byte) commandAndFields[i];
        }
        BluetoothGattCharacteristic indicate = otau.getCharacteristic(UUIDDatabase.UUID_OTAU_CHARACTERISTIC_1_INDICATE);
        indicate.setValue(value);
        phone.board().onCharacteristicChanged(phone.gatt(), indicate);
        Phone.idle();
    }

    /** the board takes the new image and answers its information: pages of 8 bytes from section:page */
    public void accept(int section, int page) {
        reply(0x02);
        Phone.idleFor(500);
        reply(0x04, 0x6F, PAGE, 0, section, page, 0);
    }

    /** acknowledges the page frames the app writes until it writes something else */
    public void ackPages() {
        byte[] frame = last();
        while (frame[2] == 0x06) {
            reply(0x07, frame[3], frame[4], frame[5]);
            byte[] next = last();
            if (next == frame) {
                break;
            }
            frame = next;
        }
    }

    /** takes the pages and the section ends the app sends, up to its image end */
    public void takeAllPages() {
        for (int command = last()[2]; command == 0x06 || command == 0x19; command = last()[2]) {
            if (command == 0x06) {
                ackPages();
            } else {
                reply(0x1A);
            }
        }
    }

    private byte[] last() {
        return shadowOf(phone.gatt()).getLatestWrittenBytes();
    }

    /** writes an image of firmware major.minor(build) where the user places them */
    public void image(String name, int major, int minor, int build) throws IOException {
        int[] header = {60, 0, 0x34, 0x12, 0xCD, 0x00, 0, major, minor, build, 0, 2, 0, 1, 0, 3,
                PATCH + HEADER_PATCH + APP, 0, 0, 0,
                1, PATCH, 0, 0, 0, 0x10, 0, 0,
                2, HEADER_PATCH, 0, 0, 0, 0x20, 0, 0,
                3, APP, 0, 0, 0, 0x30, 0, 0,
                0xDD, 0xCC, 0xBB, 0xAA, 0x11, 0x11, 0x11, 0x11, 0x22, 0x22, 0x22, 0x22, 0x33, 0x33, 0x33, 0x33};
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            for (int b : header) {
                out.write(b);
            }
            for (int i = 1; i <= PATCH + HEADER_PATCH + APP; i++) {
                out.write(i);
            }
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }
}
