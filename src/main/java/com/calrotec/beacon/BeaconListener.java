/*
 * Keeps one application-wide AltBeacon BeaconManager, bound to the activity passed to
 * initBeaconManager, and ranges a region with no identifiers. Every beacon that a registered
 * parser recognises is therefore reported. initBeaconManager must run before the start, stop and
 * release calls, because they all use the stored manager. Each ranging result goes to the radar in
 * the activity's main screen fragment.
 */
package com.calrotec.beacon;

import android.app.Activity;
import android.app.Fragment;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.calrotec.beacon.customcontrols.RadarLayout;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.Collection;

/**
 * Ranges every iBeacon, AltBeacon and Eddystone (UID, URL, with their TLM frames) in reach and hands
 * each ranging result to the radar of the screen that started it.
 */
public class BeaconListener {

    private static final String TAG = "BeaconListener";
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    /**
     * Null identifiers are wildcards in AltBeacon, so this region matches any beacon.
     */
    private static final Region ALL_BEACONS_REGION = new Region("AllBeaconsRegion", null, null, null);
    private static BeaconManager mBeaconManager;
    private static Activity mActivity;

    private static final RangeNotifier mRangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            // The radar lives in the main screen fragment, which is only there once the activity
            // has committed it.
            Activity activity = mActivity;
            // The static field is read once into a local, so the null check and the lookup see the
            // same activity even if releaseBeaconManager clears the field meanwhile.
            if (activity == null) {
                return;
            }
            Fragment fragment = activity.getFragmentManager().findFragmentByTag("MainScreenFragment");
            View view = fragment == null ? null : fragment.getView();
            RadarLayout radar = view == null ? null : (RadarLayout) view.findViewById(R.id.radar);
            if (radar != null) {
                radar.onBeaconCBReceived(beacons);
            }
        }
    };

    public static void initBeaconManager(Activity activity) {
        mActivity = activity;
        mBeaconManager = BeaconManager.getInstanceForApplication(activity);
        // The library starts with a single parser, so the four extra layouts are added only on the
        // first call. On later calls the list already holds five parsers and none is added twice.
        if (mBeaconManager.getBeaconParsers().size() == 1) {
            // AltBeacon is the library's default parser
            mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
            mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconParser.EDDYSTONE_UID_LAYOUT));
            mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconParser.EDDYSTONE_URL_LAYOUT));
            mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconParser.EDDYSTONE_TLM_LAYOUT));
        }
        // The activity must implement BeaconConsumer, or this cast throws ClassCastException.
        mBeaconManager.bind((BeaconConsumer) activity);
    }

    public static void startMonitorBeacons() {
        // Removing before adding leaves the notifier registered once, so repeated starts never
        // deliver each result twice.
        mBeaconManager.removeRangeNotifier(mRangeNotifier);
        mBeaconManager.addRangeNotifier(mRangeNotifier);
        try {
            mBeaconManager.startRangingBeaconsInRegion(ALL_BEACONS_REGION);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot start ranging", e);
        }
    }

    public static void stopMonitorBeacons() {
        mBeaconManager.removeRangeNotifier(mRangeNotifier);
        try {
            mBeaconManager.stopRangingBeaconsInRegion(ALL_BEACONS_REGION);
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot stop ranging", e);
        }
    }

    public static void releaseBeaconManager(Activity activity) {
        mBeaconManager.unbind((BeaconConsumer) activity);
        // Only the stored activity is forgotten. Releasing an older activity after a newer one
        // called initBeaconManager keeps results going to the newer one.
        if (mActivity == activity) {
            mActivity = null;
        }
    }
}
