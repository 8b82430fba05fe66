/*
 * Lets the user pick a firmware file for an over-the-air update and hands the choice back to the
 * screen that started this one. On creation it walks the Calrotec folder on external storage and
 * builds a model for each .bin file, which reads that file's header. The models are shown in a
 * RecyclerView. A tap returns the file's name, path, firmware version and upgrade type as the
 * result, unless the type is Force Downgrade; a long press offers to delete the file. While in
 * front, the screen is the GATT and connection listener, and it goes to the home screen when
 * Bluetooth is off.
 */
package com.microchip.profilescreens.OTAU;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrotec.bleanalyser.R;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEConnection;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLEKitKatScanner;
import com.calrotec.blecommunicator.com.calrotec.Connection.BLELollipopScanner;
import com.microchip.bleanalyser.BLEBaseActivity;
import com.microchip.bleanalyser.HomeScreen;
import com.microchip.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the .bin files found under the "Calrotec" folder on external storage and returns the chosen
 * one to the caller as an activity result.
 */
public class OTAUFilesListingActivity extends BLEBaseActivity {

    private Toolbar mToolBar;
    /**
     * Shared by reference with the adapter, so each add or remove here must be followed by
     * notifyDataSetChanged.
     */
    private final ArrayList<OTAUFileListModel> mArrayListFiles = new ArrayList<>();
    private OTAUFileListRecyclerAdapter mFirmwareAdapter;
    public static Boolean mApplicationInBackground = false;
    /**
     * Recycler view to list files
     */
    private RecyclerView mFileListRecycler;
    /**
     * onCreate sets only one of the two scanners, chosen by API level, and onResume checks
     * whichever one is non-null.
     */
    private BLEKitKatScanner mBleKitkatScanner;
    private BLELollipopScanner mBleLollipopScanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_otau_file_listing);
        //Tool bar
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        //To display up button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Registered here and again in onResume, because onPause clears both listeners.
        setGattListener(OTAUFilesListingActivity.this);
        setConnectionListener(OTAUFilesListingActivity.this);
        if (Build.VERSION.SDK_INT >= 21) {
            mBleLollipopScanner = BLELollipopScanner.getInstance(this);
        } else {
            mBleKitkatScanner = BLEKitKatScanner.getInstance(this);
        }

        mFileListRecycler = (RecyclerView) findViewById(R.id.otau_file_recycler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mFileListRecycler.setLayoutManager(mLayoutManager);
        mFileListRecycler.setItemAnimator(new DefaultItemAnimator());

        // The search root is the Calrotec folder directly under external storage, and its
        // subfolders are searched as well.
        String root_sd = Environment.getExternalStorageDirectory().toString();
        File file = new File(root_sd + File.separator + "Calrotec");
        // The adapter wraps the same list that the scan below fills, and it is created before the
        // scan runs.
        mFirmwareAdapter = new OTAUFileListRecyclerAdapter(OTAUFilesListingActivity.this, mArrayListFiles);
        mFileListRecycler.setAdapter(mFirmwareAdapter);
        // Taps and long presses arrive through RecyclerTouchListener, which reports the position
        // of the row under the finger.
        mFileListRecycler.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), mFileListRecycler, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
            OTAUFileListModel model =  mArrayListFiles.get(position);
            // A file labelled Force Downgrade cannot be chosen. The dialog reuses the label,
            // giving "Force Downgrade not possible!", and the activity stays open.
            if("Force Downgrade".equalsIgnoreCase(model.getmFileUpgradetype())) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(OTAUFilesListingActivity.this, R.style.AppCompatAlertDialogStyle);
                dialog.setTitle("Alert!");
                dialog.setMessage(model.getmFileUpgradetype()+" not possible!");
                dialog.setPositiveButton("OK",null);
                dialog.show();
            }
            else {
                // These four extra keys are the ones OTAUHomeScreen reads in onActivityResult.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("filename", model.getFileName());
                returnIntent.putExtra("filepath", model.getFilePath());
                returnIntent.putExtra("firmware", model.getmFileFirmwareVersion());
                returnIntent.putExtra("upgradetype", model.getmFileUpgradetype());
                setResult(RESULT_OK,returnIntent);
                finish();
            }

            }

            @Override
            public void onLongClick(View view, final int deletePosition) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(OTAUFilesListingActivity.this, R.style.AppCompatAlertDialogStyle);
                alertDialog.setTitle("Delete");
                alertDialog.setMessage("Do you want delete this item?");
                alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the file on storage first, then drops its row; the row is
                        // removed whatever delete() returns.
                        File file = new File(mArrayListFiles.get(deletePosition).getFilePath());
                        file.delete();

                        // Removing by position shifts later entries up, and the full-data notify
                        // below keeps the rows and their positions in step.
                        mArrayListFiles.remove(deletePosition);
                        mFirmwareAdapter.notifyDataSetChanged();
                    }
                });
                alertDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }));
        // An exception thrown during the scan, for example while reading a header, is printed. The
        // list then keeps the files added before it.
        try {
            searchRequiredFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A single notify after the whole scan; the addFiles calls during the scan do not refresh
        // the view.
        mFirmwareAdapter.notifyDataSetChanged();
    }
    /**
     * Depth-first: a subfolder is searched completely at the point it appears in the listing,
     * before the rest of the current folder. Files match on the extension only, compared without
     * case, so both "fw.bin" and "FW.BIN" are listed.
     */
    void searchRequiredFile(File dir) {
        if (dir.exists()) {
            File listFile[] = dir.listFiles();
            // listFiles() gives null for unreadable directories
            if (listFile != null && listFile.length > 0) {
                for (int i = 0; i < listFile.length; i++) {
                    if (listFile[i] != null) {
                        if (listFile[i].isDirectory()) {
                            searchRequiredFile(listFile[i]);
                        } else {
                            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(listFile[i]).toString());
                            if (fileExtension.equalsIgnoreCase("bin")) {
                                // Building the model opens the file and parses its header twice,
                                // once for the firmware version and once for the upgrade type.
                                OTAUFileListModel singleFile = new OTAUFileListModel(listFile[i].getName(), listFile[i].getAbsolutePath());
                                mArrayListFiles.add(singleFile);
                                // Passes the same list object again, so this only keeps the
                                // adapter pointed at mArrayListFiles.
                                mFirmwareAdapter.addFiles(mArrayListFiles);
                            }
                        }
                    }
                }
            }
        } else {
            // Subfolders passed in come from listFiles, so in the usual case this message is about
            // the Calrotec folder itself.
            Toast.makeText(this, "Directory does not exist", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared while paused so that callbacks do not reach this screen when it is not in front.
        setGattListener(null);
        setConnectionListener(null);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // If Bluetooth is off, start HomeScreen as a fresh task with the "DISONNECTED" extra and
        // close this screen. Only one of the two checks can apply, because only one scanner is
        // set.
        if (mBleKitkatScanner != null && !mBleKitkatScanner.getBluetoothStatus()) {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, HomeScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("DISONNECTED", true);
            startActivity(intent);
            finish();
        }
        if (mBleLollipopScanner != null && !mBleLollipopScanner.getBluetoothStatus()) {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, HomeScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("DISONNECTED", true);
            startActivity(intent);
            finish();
        }
        // Runs even when finish() was called above, since finish() does not end this method.
        setGattListener(OTAUFilesListingActivity.this);
        setConnectionListener(OTAUFilesListingActivity.this);
        // A connection that is already down when the screen resumes is handed to
        // onLeDeviceDisconnected.
        if (BLEConnection.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            onLeDeviceDisconnected();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up returns RESULT_CANCELED, which makes OTAUHomeScreen hide its upgrade button.
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED,returnIntent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the touched row view and its position from RecyclerTouchListener.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Turns touches on the RecyclerView into row clicks and long presses without consuming them.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true marks a completed single tap, and onInterceptTouchEvent waits for
                // that before it reports a click.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Finds the row under the press point; a press between rows or below the last
                    // row reports nothing.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Every event goes to the GestureDetector, which returns true when onSingleTapUp
            // fires. After a long press the up event is not counted as a tap, so a long press
            // gives only onLongClick.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            // Never intercepts, so the RecyclerView still scrolls and the rows still receive their
            // own touches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {
        }
    }
}
