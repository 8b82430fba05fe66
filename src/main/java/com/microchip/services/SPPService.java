/*
 * Connects the serial port GATT profile to the app. initialize wires the application's
 * BluetoothGattService into the SerialPortService singleton, enables notifications and about a
 * second later asks for an MTU change. sendingMessage splits outgoing text into chunks and
 * notifies connected devices. As the registered GATT listener, the running service stores each
 * received message in the shared static list and announces it with a local broadcast. State lives
 * in static fields, so initialize must run before sendingMessage.
 */
package com.microchip.services;

import android.app.Service;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrotec.blecommunicator.com.calrotec.Services.SerialPortService;
import com.microchip.adapters.SerialPort.MessageModel;
import com.microchip.bleanalyser.BLEApplication;
import com.microchip.communicators.BLEDataReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * manage the serial port profile service.
 */

public class SPPService extends Service implements BLEDataReceiver.GATTProfiles {

    /**
     * Static so the static helpers and the running service instance share the same serial port
     * service, application and message list.
     */
    static SerialPortService mSerialPortService;
    static BLEApplication application;

    static BluetoothGattService mBluetoothGattService;
    public static List<MessageModel> mMessageList;
    /**
     * Checked when the delayed task in sendNotifyCharacteristic runs, not when it is scheduled, so
     * setting it within that second still skips the MTU request.
     */
    public static boolean doNotRequestMtu;

    /**
     * initialize the serial port profile service.
     * @param context  activity context.
     */
    public static void initialize(Context context) {


        if (application == null) {
            application = (BLEApplication) context.getApplicationContext();
        }

        // Created lazily here or in onCreate, whichever runs first, so both paths share one list.
        if (mMessageList == null) {
            mMessageList = new ArrayList<>();
        }

        // The GATT service must be set before getCharacteristic and notifications are started
        // below.
        mBluetoothGattService = application.getmBluetoothGattService();

        Log.d("mBluetoothGattService", "" + mBluetoothGattService);
        mSerialPortService = SerialPortService.getInstance();

        mSerialPortService.setmSerialPortService(mBluetoothGattService);


        mSerialPortService.getCharacteristic();
        sendNotifyCharacteristic();
    }


    /**
     * Sends a message to the connected devices, split into chunks when it is too long.
     */
    public static void sendingMessage(String message) {
        int mMTU;
        // Chunk size is 150 characters on API levels above 19 and 20 otherwise; it counts
        // characters, not encoded bytes.
        if (Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT) {
            mMTU = 150;
        } else {
            mMTU = 20;
        }
        if (message.length() > mMTU) {
            // Example: a 320-character message at size 150 is sent as three notifications of 150,
            // 150 and 20 characters.
            String[] sendingMessage = splitStringEvery(message, mMTU);

            for (int i = 0; i < sendingMessage.length; i++) {
                mSerialPortService.notifyConnectedDevices(sendingMessage[i]);
            }
        } else {
            mSerialPortService.notifyConnectedDevices(message);
        }
    }

    /**
     * Splits the text into parts of the given size; the last part holds the remainder.
     */
    public static String[] splitStringEvery(String text, int size) {

        // For 320 characters and size 150, ceil(320/150) = 3 parts; the loop fills the first two
        // at offsets 0 and 150, and the remainder from 300 goes last.
        int numberOfParts = (int) Math.ceil((double) text.length() / size);
        String[] parts = new String[numberOfParts];
        int startPosition = 0;
        int i = 0;
        int partLength = 0;

        for (startPosition = 0, i = 0; i < numberOfParts - 1; startPosition += partLength, i++) {
            partLength = size;
            parts[i] = text.substring(startPosition, startPosition + size);
        }
        // Empty text gives zero parts and this index is -1, so callers must pass non-empty text;
        // sendingMessage only calls this for text longer than the chunk size.
        parts[numberOfParts - 1] = text.substring(startPosition);
        return parts;
    }



    /**
     * enable the sending notification for characteristic.
     */
    public static void sendNotifyCharacteristic() {
        mSerialPortService.startNotifyCharacteristic();
        // The Handler posts to the calling thread's looper, so this must be called from a thread
        // that has one.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!SPPService.doNotRequestMtu) {
                    // The MTU request is delayed by 1000 ms after enabling notifications.
                    mSerialPortService.requestMtuChange();
                }
            }
        }, 1000);
    }

    /**
     * created the SPPService object.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this instance to receive characteristic change callbacks from BLEDataReceiver.
        BLEDataReceiver.setGattListener(this);
        if (mMessageList == null) {
            mMessageList = new ArrayList<MessageModel>();
        }
        if (application == null) {
            application = (BLEApplication) getApplicationContext();
        }
    }

    @Override
    public void onLeCharacteristicChanged(boolean status) {

        if (status) {

            // The text is read from the serial port service's field, so it must already hold the
            // new value when this callback fires.
            String mReceivedMessage = mSerialPortService.mRecevicedMessage;

            addNewMessage(new MessageModel(mReceivedMessage, false));

            // Only a status flag is broadcast; receivers read the message itself from
            // mMessageList.
            Intent intent = new Intent("Message Received");
            intent.putExtra("Message Received Status", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onLeDescriptorWrite(boolean status) {

    }

    /**
     * add a new message in message list.
     * @param newMessage new message.
     */
    void addNewMessage(MessageModel newMessage) {

        mMessageList.add(newMessage);

    }

    @Override
    public void onLeReadRemoteRssi(int rssi) {

    }

    @Override
    public void onLeCharacteristicRead(boolean status, String value, int code) {

    }

    @Override
    public void onLeCharacteristicWrite(boolean status) {

    }

    @Override
    public void onLeCharacteristicRead(boolean status) {

    }

    public static void setGattListener() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
