package com.calrotec.blecommunicator.com.calrotec.otau.commands;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calrotec.blecommunicator.com.calrotec.Attributes.UUIDDatabase;
import com.calrotec.blecommunicator.com.calrotec.Characteristics.OTAUCharacteristic1Indicate;
import com.calrotec.blecommunicator.com.calrotec.Characteristics.OTAUCharacteristic2Write;
import com.calrotec.blecommunicator.com.calrotec.Characteristics.OTAUCharacteristic3Read;
import com.calrotec.blecommunicator.com.calrotec.Connection.Board;
import com.calrotec.blecommunicator.com.calrotec.Services.OTAUService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A board with the OTAU service, connected and set up as the service list sets it up, plus the
 * image file the test drops where the OTAU engine looks. The board's replies go back as
 * indications of characteristic 1.
 */
public class OtauBoard implements OTAUManager.OTAUProgressInfoListener {

    /** payload: patch 10 bytes, app header patch 4, app 25; pages of 8 bytes */
    public static final int PATCH = 10, HEADER_PATCH = 4, APP = 25, PAGE = 8;

    public final Board board = new Board();
    public final List<String> progress = new ArrayList<>();
    public final BluetoothGattCharacteristic indicate = Board.characteristic(UUIDDatabase.UUID_OTAU_CHARACTERISTIC_1_INDICATE,
            BluetoothGattCharacteristic.PROPERTY_INDICATE);
    public final OTAUManager manager;
    public byte[] payload;

    public OtauBoard() {
        BluetoothGattService otau = Board.service(UUIDDatabase.UUID_OTAU_SERVICE, indicate,
                Board.characteristic(UUIDDatabase.UUID_OTAU_CHARACTERISTIC_2_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE),
                Board.characteristic(UUIDDatabase.UUID_OTAU_CHARACTERISTIC_3_READ, BluetoothGattCharacteristic.PROPERTY_READ));
        board.connect(otau);
        OTAUCharacteristic1Indicate.getInstance().setOTAUCharacteristic1Indicate(indicate);
        OTAUCharacteristic2Write.getInstance().setOTAUCharacteristic2Write(otau.getCharacteristic(UUIDDatabase.UUID_OTAU_CHARACTERISTIC_2_WRITE));
        OTAUCharacteristic3Read.getInstance().setOTAUCharacteristic3Read(otau.getCharacteristic(UUIDDatabase.UUID_OTAU_CHARACTERISTIC_3_READ));
        new OTAUService(otau).startIndicateOTAUCharacteristic();
        OTAUManager.getInstance().clear();
        manager = OTAUManager.getInstance();
        manager.otauProgressInfoListener = this;
        OTAUCommandGetDeviceInformation.PENDING_FIRMWARE_VERSION = -1;
        File[] old = folder().listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    /** the folder the engine looks in for images */
    private static File folder() {
        try {
            Field field = OTAUManager.class.getDeclaredField("fileDirectory");
            field.setAccessible(true);
            File folder = (File) field.get(null);
            folder.mkdirs();
            return folder;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void OTAUProgressUpdater(String msg, float fraction) {
        progress.add(msg + " " + fraction);
    }

    /** the last frame the app wrote to characteristic 2, as hex */
    public String written() {
        return hex(shadowOf(board.gatt).getLatestWrittenBytes());
    }

    /** the board's reply: length, then the command and its fields */
    public void reply(int... commandAndFields) {
        byte[] value = new byte[2 + commandAndFields.length];
        value[0] = (byte) commandAndFields.length;
        for (int i = 0; i < commandAndFields.length; i++) {
            value[2 + i] = (byte) commandAndFields[i];
        }
        board.notify(indicate, value);
    }

    /** device information: product 0x1234, vendor 0x00CD, firmware 1.0(3), hardware 2.0 rev 1, pending as given */
    public void deviceInformation(int... pending) {
        int[] reply = {0x1C, 0x34, 0x12, 0xCD, 0x00, 1, 0, 3, 0, 2, 0, 1, 0xFF, 0xFF, 0xFF, 0xFF};
        System.arraycopy(pending, 0, reply, 12, pending.length);
        reply(reply);
    }

    /**
     * Writes an image of firmware major.minor(build) under the engine's folder and returns its path.
     */
    public String image(String name, int major, int minor, int build) throws IOException {
        byte[] header = new byte[60];
        int[] fields = {60, 0, 0x34, 0x12, 0xCD, 0x00, 0, major, minor, build, build >> 8, 2, 0, 1, 0, 3,
                PATCH + HEADER_PATCH + APP, 0, 0, 0,
                1, PATCH, 0, 0, 0, 0x10, 0, 0,
                2, HEADER_PATCH, 0, 0, 0, 0x20, 0, 0,
                3, APP, 0, 0, 0, 0x30, 0, 0,
                0xDD, 0xCC, 0xBB, 0xAA, 0x11, 0x11, 0x11, 0x11, 0x22, 0x22, 0x22, 0x22, 0x33, 0x33, 0x33, 0x33};
        for (int i = 0; i < fields.length; i++) {
            header[i] = (byte) fields[i];
        }
        payload = new byte[PATCH + HEADER_PATCH + APP];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i + 1);
        }
        File file = new File(folder(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header);
            out.write(payload);
        }
        return file.getPath();
    }

    /**
     * Acknowledges page frames as the board stores them, until the app writes something else;
     * returns the pages as "section:page".
     */
    public List<String> ackPages(ByteArrayCollector data) {
        List<String> pages = new ArrayList<>();
        byte[] frame = shadowOf(board.gatt).getLatestWrittenBytes();
        while (frame[2] == 0x06) {
            pages.add(frame[3] + ":" + frame[4]);
            data.add(Arrays.copyOfRange(frame, 6, frame.length));
            reply(0x07, frame[3], frame[4], frame[5]);
            byte[] next = shadowOf(board.gatt).getLatestWrittenBytes();
            if (next == frame) {
                break;
            }
            frame = next;
        }
        return pages;
    }

    public static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    /** the page bytes the board received */
    public static class ByteArrayCollector extends java.io.ByteArrayOutputStream {
        public void add(byte[] bytes) {
            write(bytes, 0, bytes.length);
        }
    }
}
