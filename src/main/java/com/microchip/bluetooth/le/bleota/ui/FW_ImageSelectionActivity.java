package com.microchip.bluetooth.le.bleota.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.microchip.bluetooth.le.bleota.R;
import com.microchip.mchpblelib.OTAManager;

/**
 * Picks an OTA image file, checks its header and shows its version and part to confirm. OK returns
 * RESULT_OK with the file's Uri as data and its version as extra "version"; a file whose header
 * fails the check is refused and cannot be returned.
 */
public class FW_ImageSelectionActivity extends AppCompatActivity {

    static final String TAG = "FwImageSelection";
    private Uri imageUri;
    private String imageVersion;
    private TextView imageInfo;
    private Button okButton;

    private ActivityResultLauncher<String[]> fileLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri uri) {
            // A closed picker gives null and leaves the screen as it was.
            if (uri != null) {
                checkImage(uri);
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fw_image_selection);

        imageInfo = findViewById(R.id.fw_image_info);
        okButton = findViewById(R.id.fw_image_ok);
        findViewById(R.id.fw_image_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFile();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                data.setData(imageUri);
                data.putExtra("version", imageVersion);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        if (savedInstanceState == null) {
            openFile();
        }
    }

    private void openFile() {
        fileLauncher.launch(new String[]{"*/*"});
    }

    private void checkImage(Uri uri) {
        // [0] is the version "a.b.c.d" and [1] the part name; both are empty for a bad header.
        String[] header = OTAManager.getInstance().OTAImageHeader(getApplicationContext(), uri);
        Log.d(TAG, "OTA image " + uri + ", version = " + header[0]);

        if (header[0].equals("")) {
            imageUri = null;
            imageInfo.setText(R.string.ota_fw_image_invalid);
            okButton.setEnabled(false);
        } else {
            imageUri = uri;
            imageVersion = header[0];
            imageInfo.setText(getString(R.string.ota_fw_image_info, header[0], header[1]));
            okButton.setEnabled(true);
        }
    }
}
