/*
 * Shows the stored beacons in a list loaded from the beacon database and handles user actions on
 * that list. Tapping a card opens the edit screen with the beacon's fields passed as extras.
 * Tapping delete removes the row and rebuilds the adapter from a fresh query. The add icon opens a
 * type-selection dialog. Any activity result calls onInformationEdit, which reloads the database
 * and refreshes the adapter. The database handler, list and adapter are created in onCreate, and
 * the callbacks rely on them existing.
 */
package com.calrotec.beacon.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrotec.beacon.R;
import com.calrotec.beacon.adapters.RecyclerViewBeaconListAdapter;
import com.calrotec.beacon.database.BeaconListDbHandler;
import com.calrotec.beacon.datasource.BeaconInformationModel;
import com.calrotec.beacon.fragments.SelectBeaconTypeFragment;
import com.microchip.utils.AppUtils;

import java.util.List;

public class BeaconListingActivity extends AppCompatActivity implements RecyclerViewBeaconListAdapter.CardClickListener, View.OnClickListener {

    private BeaconListDbHandler mBeaconListDbHandler;
    private List<BeaconInformationModel> mBeaconList;
    private RecyclerView mRecyclerView;
    private ImageView mAddNewBeaconImageView;
    private RecyclerViewBeaconListAdapter mRecycleViewAdapter;
    private LinearLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets follow the device rotation, while phones are locked to portrait.
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_beacon_listing);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The support action bar can be null, so it is checked first; any exception is only
        // printed, so setup still continues.
        try {
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mRecyclerView = findViewById(R.id.beacon_recycler_view);
        mAddNewBeaconImageView = findViewById(R.id.add_new);
        // The activity is its own click listener, and onClick dispatches by view id.
        mAddNewBeaconImageView.setOnClickListener(this);

        // Create Database instance
        mBeaconListDbHandler = new BeaconListDbHandler(this);
        // Populate for list of beacon
        mBeaconList = mBeaconListDbHandler.getAllBeacons();
        mLayoutManager = new LinearLayoutManager(this);
        mRecycleViewAdapter = new RecyclerViewBeaconListAdapter(mBeaconList, this);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mRecycleViewAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        // Home finishes the activity, but the item is still passed to the superclass, whose return
        // value is used.
        return super.onOptionsItemSelected(item);
    }

    //This is to update UI after returning from edit and add profile activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request and result codes are ignored, so every return, including a cancelled one,
        // reloads the list.
        onInformationEdit();

    }

    @Override
    public void onItemClicked(BeaconInformationModel beacon) {
        Intent editBeacon = new Intent(this, BeaconEditActivity.class);
        // The extra keys must match the ones the edit screen reads; request code 3333 is passed
        // but never checked on return.
        editBeacon.putExtra("BeaconId", beacon.mBeaconId);
        editBeacon.putExtra("BeaconName", beacon.mName);
        editBeacon.putExtra("IBeaconUUID", beacon.mUuid);
        editBeacon.putExtra("IBeaconMajor", beacon.mMajor);
        editBeacon.putExtra("IBeaconMinor", beacon.mMinor);
        editBeacon.putExtra("IBeaconUrl", beacon.mUrl);
        editBeacon.putExtra("BeaconType", beacon.mType);
        editBeacon.putExtra("BeaconEditMode", 1);
        startActivityForResult(editBeacon, 3333);
    }

    @Override
    public void onDeleteClicked(BeaconInformationModel model) {
        //delete from the beacon DB
        mBeaconListDbHandler.deleteBeacon(model);
        //get all the information
        mBeaconList.clear();
        // The list reference is replaced by a new query result, and a new adapter is set instead
        // of notifying the old one.
        mBeaconList = mBeaconListDbHandler.getAllBeacons();
        //update the adaptor
        mRecycleViewAdapter = new RecyclerViewBeaconListAdapter(mBeaconList, this);
        mRecyclerView.setAdapter(mRecycleViewAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_new:
                // Each click builds a new dialog fragment, shown under a fixed tag in the support
                // fragment manager.
                SelectBeaconTypeFragment profileTypeSelectionList = new SelectBeaconTypeFragment();
                profileTypeSelectionList.show(getSupportFragmentManager(), "SelectBeaconTypeFragment");
                break;
        }
    }


    /**
     * This is public so it can be called from outside the class: it reloads every beacon, hands
     * the list to the existing adapter, then notifies it.
     */
    public void onInformationEdit() {
        //get all the information
        mBeaconList = mBeaconListDbHandler.getAllBeacons();
        mRecycleViewAdapter.update(mBeaconList);
        // The notify call is posted through runOnUiThread so it runs on the main thread even if
        // this method is called from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRecycleViewAdapter.notifyDataSetChanged();
            }
        });

    }
}
