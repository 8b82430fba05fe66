/*
 * Drives the main beacon screen with built advertisements and checks what its radar draws and what
 * tapping a beacon shows. Each test starts from phoneWithBle and a freshly built
 * CalrotecMainActivity, then pushes adverts through range, which hands the parsed beacons to the
 * activity's ranging notifiers and drains the main looper. The helpers find beacons among the
 * radar's children by their BeaconInfo tags, and read each beacon's icon resource and top margin.
 * A tapped beacon is walked through its popover and then the information view. Back presses are
 * checked to close those views and the proximity view without finishing the activity.
 */
package com.calrotec.beacon;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrotec.beacon.activities.CalrotecMainActivity;
import com.calrotec.beacon.customcontrols.RadarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.calrotec.beacon.BeaconTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The radar of the first beacon screen, fed with beacons' advertisements as the library ranges them. */
@RunWith(RobolectricTestRunner.class)
public class BeaconRadarTest {

    /**
     * Must match the demo beacon the activity saves at first start, or the URL and proximity
     * checks below find no saved match.
     */
    static final String DEMO_UUID = "218af652-73e3-40b3-b41c-1953242c72f4";
    static final String DEMO_URL = "http://www.beacon-vendor.example/technologies/wireless/bluetooth.aspx";
    private CalrotecMainActivity activity;

    @Before
    public void start() throws Exception {
        // Runs before the activity is built, so the activity gets a new BeaconManager and finds
        // BLE present, enabled and permitted.
        phoneWithBle();
        activity = Robolectric.buildActivity(CalrotecMainActivity.class).setup().get();
        // Drains work the activity posted during setup, so the radar exists before anything is
        // ranged.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only radar children tagged with a BeaconInfo and skips the layout's other children, so
     * the count equals the beacons drawn.
     */
    private List<View> beaconViews() {
        RadarLayout radar = activity.findViewById(R.id.radar);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < radar.getChildCount(); i++) {
            if (radar.getChildAt(i).getTag() instanceof RadarLayout.BeaconInfo) views.add(radar.getChildAt(i));
        }
        return views;
    }

    /**
     * Returns the first view whose BeaconInfo type matches; by the icons checked below, 0 is the
     * iBeacon, 1 Eddystone and 2 AltBeacon. The AssertionError fails the test with the missing
     * type in its message.
     */
    private View beaconOfType(int type) {
        for (View v : beaconViews()) if (((RadarLayout.BeaconInfo) v.getTag()).mType == type) return v;
        throw new AssertionError("no beacon of type " + type);
    }

    /**
     * Reads back, through Robolectric's bitmap shadow, the drawable resource the bitmap was
     * decoded from, so it can be compared with R.drawable ids.
     */
    private static int icon(View beacon) {
        Bitmap icon = ((BitmapDrawable) ((ImageView) beacon.findViewById(R.id.image)).getDrawable()).getBitmap();
        return shadowOf(icon).getCreatedFromResId();
    }

    /**
     * The top margin is the beacon's vertical place on the radar; a larger value means lower on
     * screen.
     */
    private static int top(View beacon) {
        return ((RadarLayout.LayoutParams) beacon.getLayoutParams()).topMargin;
    }

    private String tapAndOpenInformation(View beacon) {
        beacon.performClick();
        // Advances the main looper 200 ms so the popover shown after the tap is visible before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TextView popover = activity.findViewById(R.id.popover);
        assertEquals(View.VISIBLE, popover.getVisibility());
        String bubble = popover.getText().toString();
        popover.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.information_view).getVisibility());
        // Bubble and information text are joined with a separator, so one string serves both the
        // startsWith and the contains checks.
        return bubble + "\n---\n" + ((TextView) activity.findViewById(R.id.information_text)).getText();
    }

    @Test
    public void radarShowsRangedBeaconsByTypeAndDistanceAndTappingOneShowsItsInformation() {
        range(new Advert("00:00:00:00:00:01", -50, flags(), iBeacon(DEMO_UUID, 187, 69, -59)),
                new Advert("00:00:00:00:00:02", -90, flags(), altBeacon("11111111-2222-3333-4444-555555555555", 7, 9, -59)),
                new Advert("00:00:00:00:00:03", -70, eddystone(0x00, bytes(-18, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0xa1, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0, 0))),
                new Advert("00:00:00:00:00:03", -70, tlm(3000, 0x1580, 1234, 5678)),
                new Advert("00:00:00:00:00:04", -60, eddystone(0x10, bytes(-18, 0x03, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x00, 'c', 'f', 'g'))));

        // Four views, not five: the telemetry frame adds none of its own.
        assertEquals(4, beaconViews().size());
        View iBeacon = beaconOfType(0), altBeacon = beaconOfType(2);
        assertEquals(R.drawable.ibeacon_icon, icon(iBeacon));
        assertEquals(R.drawable.alt_beacon, icon(altBeacon));
        for (View v : beaconViews()) {
            if (((RadarLayout.BeaconInfo) v.getTag()).mType == 1) assertEquals(R.drawable.eddystone, icon(v));
        }
        // the stronger signal sits lower, nearer the phone at the bottom
        assertTrue(top(iBeacon) > top(altBeacon));

        String demo = tapAndOpenInformation(iBeacon);
        assertTrue(demo, demo.startsWith("UUID : " + DEMO_UUID + "\nMajor : 187\nMinor : 69\nRSSI : -38.0"));
        // the url of the matching saved beacon (the demo beacon seeded at the first start)
        assertTrue(demo, demo.contains("URL : " + DEMO_URL));
        // With a matching saved beacon, the add_new control stays hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.add_new).getVisibility());

        // Back first closes the information view, and the activity stays open.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.information_view).getVisibility());
        assertFalse(activity.isFinishing());

        View uid = null;
        // Only the UID beacon carries a namespace id, so the loop settles on that view.
        for (View v : beaconViews()) if (((RadarLayout.BeaconInfo) v.getTag()).mNameSpaceId != null) uid = v;
        String eddystone = tapAndOpenInformation(uid);
        assertTrue(eddystone, eddystone.startsWith("NamespaceId : 0102030405060708090a\nInstanceId : a1a2a3a4a5a6\nRSSI : -52.0"));
        // TLM values traced: 0x1580 in 8.8 fixed point is 0x15 = 21 plus 0x80/256 = 0.5, so 21.5
        // °C; an uptime of 5678 tenths of a second gives 567.8 s.
        assertTrue(eddystone, eddystone.contains("Battery : 3000 mV\nTemperature : 21.5 °C\nPDU count : 1234\nUptime : 567.8 s"));

        activity.onBackPressed();
        View url = null;
        // The URL beacon is the type-1 view without a namespace id.
        for (View v : beaconViews()) if (((RadarLayout.BeaconInfo) v.getTag()).mNameSpaceId == null && ((RadarLayout.BeaconInfo) v.getTag()).mType == 1) url = v;
        // ranged after the UID beacon's telemetry, it shows none of it
        String urlBeacon = tapAndOpenInformation(url);
        assertTrue(urlBeacon, urlBeacon.startsWith("URL : https://example.com/cfg\nRSSI : -42.0"));
        assertFalse(urlBeacon, urlBeacon.contains("Battery"));
    }

    @Test
    public void anEddystoneSendingUidAndUrlFramesInOneRangingGetsOneView() {
        // Both frames come from address 05 within one call to range.
        range(new Advert("00:00:00:00:00:05", -70, eddystone(0x00, bytes(-18, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0xa1, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0, 0))),
                new Advert("00:00:00:00:00:05", -70, eddystone(0x10, bytes(-18, 0x03, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x00))));

        assertEquals(1, beaconViews().size());
    }

    @Test
    public void inProximityModeASavedBeaconCloseByOpensItsUrl() {
        // Switches the screen into proximity mode, which the mProximityState flag records.
        activity.findViewById(R.id.proximity_image).performClick();
        assertTrue(activity.mProximityState);
        Advert near = new Advert("00:00:00:00:00:01", -45, flags(), iBeacon(DEMO_UUID, 187, 69, -59));
        // The same close advert is ranged in two separate rounds before the proximity view is
        // checked.
        range(near);
        range(near);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.proximity_view).getVisibility());
        WebView page = activity.findViewById(R.id.proximity_webview);
        // The web view loads the URL stored with the matching saved beacon.
        assertEquals(DEMO_URL, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.configure_button).getVisibility());

        // Back leaves proximity mode and returns to the distance view with its image selected,
        // without finishing.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.proximity_view).getVisibility());
        assertFalse(activity.mProximityState);
        assertTrue(activity.findViewById(R.id.distance_image).isSelected());
        assertFalse(activity.isFinishing());
    }
}
