/*
 * Collects four connection-parameter fields, stores their concatenation in the static
 * connectParamCmd for other screens to read, and closes on Save.
 */
package com.microchip.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.microchip.R;

public class ConnectionParamUpdate extends AppCompatActivity {

    private static final String TAG = "ConnectionParamUpdate";

    private EditText minInput, maxInput, latInput, supervInput;
    private Button saveBtn;

    /**
     * Cleared in onCreate, so a stale command is not reused; it stays empty if input is rejected
     * or Save is never pressed.
     */
    public static String connectParamCmd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_params);

        minInput = (EditText) findViewById(R.id.mininterval);
        maxInput = (EditText) findViewById(R.id.maxinterval);
        latInput = (EditText) findViewById(R.id.latencyValue);
        supervInput = (EditText) findViewById(R.id.supervisonValue);

        connectParamCmd = "";
        saveBtn = (Button) findViewById(R.id.saveButton);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectParamCmd = minInput.getText().toString() + maxInput.getText().toString() + latInput.getText().toString() + supervInput.getText().toString();
                Log.d(TAG, "connectParamCmd = " + connectParamCmd);
                // Only the total length is checked: four 4-character fields pass, and so would
                // 5+3+4+4. Any other length clears the command, yet the screen still closes.
                if(connectParamCmd.length() != 16)
                {
                    connectParamCmd ="";
                    Toast.makeText(getApplication(),"Error input", Toast.LENGTH_LONG).show();

                }
                ConnectionParamUpdate.this.finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
