package com.calrotec.beacon;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrotec.beacon.activities.BeaconEditActivity;
import com.calrotec.beacon.activities.BeaconListingActivity;
import com.calrotec.beacon.activities.CalrotecMainActivity;
import com.calrotec.beacon.database.BeaconListDbHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The saved-beacon list, reached from the first beacon screen: add, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class BeaconListTest {

    private BeaconListingActivity list;

    @Before
    public void start() throws Exception {
        BeaconTestSupport.phoneWithBle();
    }

    private View row(int position) {
        RecyclerView rows = list.findViewById(R.id.beacon_recycler_view);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows.getChildAt(position);
    }

    private int rowCount() {
        return ((RecyclerView) list.findViewById(R.id.beacon_recycler_view)).getAdapter().getItemCount();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the form the list asked for, fills it, saves it, and hands the result back to the list. */
    private BeaconEditActivity fillAndSave(String name, String uuid, String major, String minor, String url) {
        ShadowActivity.IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
        BeaconEditActivity form = Robolectric.buildActivity(BeaconEditActivity.class, asked.intent).setup().get();
        if (name != null) ((EditText) form.findViewById(R.id.beaconedit_name)).setText(name);
        if (uuid != null) ((EditText) form.findViewById(R.id.beaconedit_uuid)).setText(uuid);
        if (major != null) ((EditText) form.findViewById(R.id.beaconedit_major)).setText(major);
        if (minor != null) ((EditText) form.findViewById(R.id.beaconedit_minor)).setText(minor);
        if (url != null) ((EditText) form.findViewById(R.id.beaconedit_url)).setText(url);
        form.findViewById(R.id.save_details).performClick();
        assertTrue(form.isFinishing());
        shadowOf(list).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        return form;
    }

    @Test
    public void savedBeaconsAreListedAddedEditedAndDeleted() {
        CalrotecMainActivity main = Robolectric.buildActivity(CalrotecMainActivity.class).setup().get();
        main.findViewById(R.id.add_new).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BeaconListingActivity.class.getName(), opened.getComponent().getClassName());
        list = Robolectric.buildActivity(BeaconListingActivity.class, opened).setup().get();

        // the demo beacon, seeded at the first start, can't be deleted
        assertEquals(1, rowCount());
        assertEquals("Demo_iBeacon", text(row(0), R.id.beacon_name));
        assertEquals("UUID : 218af652-73e3-40b3-b41c-1953242c72f4", text(row(0), R.id.uid));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.delete).getVisibility());

        // add an AltBeacon
        list.findViewById(R.id.add_new).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        types.getListView().performItemClick(null, 1, 1);
        fillAndSave("Door", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", "1", "2", "https://example.com/door");
        assertEquals(2, rowCount());
        assertEquals("Door", text(row(1), R.id.beacon_name));
        assertEquals("Minor : 2", text(row(1), R.id.minor));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.delete).getVisibility());

        // edit the demo beacon: its fields come filled in, and it stays undeletable
        row(0).findViewById(R.id.card_view).performClick();
        BeaconEditActivity form = fillAndSave("Demo at the door", null, null, null, null);
        assertEquals("187", ((EditText) form.findViewById(R.id.beaconedit_major)).getText().toString());
        assertEquals("Demo at the door", text(row(0), R.id.beacon_name));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.delete).getVisibility());

        // delete the added one after confirming
        row(1).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rowCount());
        assertEquals(1, new BeaconListDbHandler(RuntimeEnvironment.getApplication()).getAllBeacons().size());
    }
}
