/*
 * Shows the BLE UART board picker and, on each creation, copies six bundled raw resources into the
 * app's internal files directory. The list holds four labels, and a click starts the matching
 * activity with a "board" extra and sets a static board_id on BluetoothConfig or Bluebit. The copy
 * goes through one static OutputStream, mStream, shared by three helpers that must be called in
 * the order open, write, close for each file. Each copy truncates its target, so the files are
 * rewritten every time onCreate runs.
 */
package com.microchip.ui.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.issc.Bluebit;
import com.issc.ui.ActivityMain;
import com.microchip.BluetoothConfig;
import com.microchip.R;
import com.microchip.ui.AdvertisingActivity;
import com.microchip.ui.BLEUartDeviceAdapter;
import com.microchip.ui.ScanPageActivity;
import com.microchip.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class BleUartMainActivity extends AppCompatActivity {
    /**
     * Order matters: the click handler maps positions 0 to 3 to these entries by index.
     */
    ArrayList<String> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ble_uart_main);
        setTitle("BLE UART");
        devices.add("PIC32CXBZ");
        devices.add("BM70");
        devices.add("BM78");
        devices.add("PIC32CXBZ(Peripheral)");

        ListView list = (ListView) findViewById(R.id.devicelist);
        BLEUartDeviceAdapter adapter = new BLEUartDeviceAdapter(BleUartMainActivity.this, devices);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // startActivity returns at once and the new activity is only created after this
                // handler returns, so assigning board_id after the call still comes before the
                // started activity's onCreate.
                if(position == 0) {
                    Log.d("BleUartMainActivity","Comming Soon selected");
                    Intent intent = new Intent(BleUartMainActivity.this, ScanPageActivity.class);
                    intent.putExtra("board", 70);
                    startActivity(intent);
                    BluetoothConfig.board_id = 70;
                } else if(position == 1) {
                    Intent intent = new Intent(BleUartMainActivity.this, ActivityMain.class);
                    intent.putExtra("board", 70);
                    startActivity(intent);
                    Bluebit.board_id = 70;
                } else if(position == 2) {
                    Intent intent = new Intent(BleUartMainActivity.this, ActivityMain.class);
                    intent.putExtra("board", 78);
                    startActivity(intent);
                    Bluebit.board_id = 78;
                } else if(position == 3) {
                    Intent intent = new Intent(BleUartMainActivity.this, AdvertisingActivity.class);
                    intent.putExtra("board", 0);
                    startActivity(intent);
                    BluetoothConfig.board_id = 70;
                }
            }
        });
        // Runs after the list is set up, on the main thread, on every creation of this activity.
        copyFilesFromResToFolder();
    }

    /**
     * For each of six files it opens the target (creating and truncating it), reads the raw
     * resource whole into memory, writes it and closes. Each resource is found by name through
     * getIdentifier; an absent name gives 0, and openRawResource then throws
     * Resources.NotFoundException, which the IOException catch does not handle. An IOException
     * from a read skips every later file.
     */
    public void copyFilesFromResToFolder() {
        // Qualified by package because android.util.Log is the imported Log in this file.
        com.microchip.util.Log.d("BluetoothConfig.DATA_DIR =" + getApplicationContext().getFilesDir());
        com.microchip.util.Log.d("getFilesDir BluetoothConfig.FILE _DIR =" + getApplicationContext().getFilesDir().getAbsolutePath());

        byte[] file_1k;
        try {
            openStreamFileFolder("1k.txt");
            file_1k = Util.readBytesFromStream(getResources().openRawResource(getResources().getIdentifier("file_1k_txt", "raw", getPackageName())));
            com.microchip.util.Log.d("file_1k_txt = " + file_1k.length);
            writeToStream(file_1k);
            closeStream();

            openStreamFileFolder("10k.txt");
            file_1k = Util.readBytesFromStream(getResources().openRawResource(getResources().getIdentifier("file_10k_txt", "raw", getPackageName())));
            com.microchip.util.Log.d("file_10k_txt = " + file_1k.length);
            writeToStream(file_1k);
            closeStream();

            openStreamFileFolder("50k.txt");
            file_1k = Util.readBytesFromStream(getResources().openRawResource(getResources().getIdentifier("file_50k_txt", "raw", getPackageName())));
            com.microchip.util.Log.d("file_50k_txt = " + file_1k.length);
            writeToStream(file_1k);
            closeStream();

            openStreamFileFolder("100k.txt");
            file_1k = Util.readBytesFromStream(getResources().openRawResource(getResources().getIdentifier("file_100k_txt", "raw", getPackageName())));
            com.microchip.util.Log.d("file_100k_txt = " + file_1k.length);
            writeToStream(file_1k);
            closeStream();

            openStreamFileFolder("200k.txt");
            file_1k = Util.readBytesFromStream(getResources().openRawResource(getResources().getIdentifier("file_200k_txt", "raw", getPackageName())));
            com.microchip.util.Log.d("file_200k_txt = " + file_1k.length);
            writeToStream(file_1k);
            closeStream();

            openStreamFileFolder("500k.txt");
            file_1k = Util.readBytesFromStream(getResources().openRawResource(getResources().getIdentifier("file_500k_txt", "raw", getPackageName())));
            com.microchip.util.Log.d("file_500k_txt = " + file_1k.length);
            writeToStream(file_1k);
            closeStream();

            // Only logs how many entries the directory holds after the copies.
            String[] strList = getApplicationContext().getFilesDir().list();
            com.microchip.util.Log.d("file list = " + strList.length);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves filePath under getFilesDir, and opening with append false truncates an existing
     * file. After a close mStream is null, so a failed open here leaves it null and writeToStream
     * skips the write.
     */
    private void openStreamFileFolder(String filePath) {
        try {
            File mFile = new File(getApplicationContext().getFilesDir(), filePath);
            if (!mFile.exists()) {
                com.microchip.util.Log.w("Target file does not exist, create: " + filePath);
                mFile.createNewFile();
            }
            mStream = new FileOutputStream(mFile, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a full path and creates any missing parent directories before the file; otherwise it
     * works like openStreamFileFolder.
     */
    private void openStream(String filePath) {
        try {
            File mFile = new File(filePath);
            if (!mFile.exists()) {
                com.microchip.util.Log.w("Target file does not exist, create: " + filePath);
                File mParent = mFile.getParentFile();
                com.microchip.util.Log.w("make dirs:" + mParent.getPath());
                mParent.mkdirs();
                mFile.createNewFile();
            }
            mStream = new FileOutputStream(mFile, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears mStream even if flush or close throws, so the next open starts from null.
     */
    private void closeStream() {
        com.microchip.util.Log.d("closeStream");
        try {
            if(mStream != null) {
                mStream.flush();
                mStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mStream = null;
    }

    /**
     * Does nothing when no stream is open; otherwise writes the whole array and flushes at once.
     */
    private void writeToStream(byte[] mBytes) {
        com.microchip.util.Log.d("inside writeToStream mStream:" + mStream);
        if(mStream != null) {
            try {
                mStream.write(mBytes, 0, mBytes.length);
                mStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so one stream is shared by every instance of this activity and outlives each of
     * them; the helpers are not synchronized, so calls must come from one thread at a time.
     */
    private static OutputStream mStream;
}
