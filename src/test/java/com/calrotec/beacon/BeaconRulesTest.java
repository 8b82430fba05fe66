/*
 * Checks the saved-beacon rules at two levels: the BeaconEditActivity form, driven through intents
 * and its save button, and BeaconListDbHandler called directly. Form tests seed rows with
 * addBeacon, fill the five fields and click save. They then read field errors, toasts, whether the
 * activity finishes and what the table holds. Matching ranged beacons to saved rows is tested
 * against stored values that differ in case and leading zeros. The last test builds the main
 * activity twice and expects the demo row to be seeded only once.
 */
package com.calrotec.beacon;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.calrotec.beacon.activities.BeaconEditActivity;
import com.calrotec.beacon.activities.CalrotecMainActivity;
import com.calrotec.beacon.database.BeaconListDbHandler;
import com.calrotec.beacon.datasource.BeaconInformationModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The rules the saved-beacon jobs rest on: the form's checks and the table behind it. */
@RunWith(RobolectricTestRunner.class)
public class BeaconRulesTest {

    /**
     * Equals the demo beacon's UUID, the key the duplicate and edit checks clash with.
     */
    static final String DEMO_UUID = "218af652-73e3-40b3-b41c-1953242c72f4";

    @Before
    public void start() throws Exception {
        // Sets up BLE and permissions only; no main activity is built, so the form and table tests
        // see only the rows they add themselves.
        BeaconTestSupport.phoneWithBle();
    }

    /**
     * Mode 0 opens an empty form for a new beacon. Mode 1 is an edit and also passes the row id
     * and the demo beacon's values as extras; any other mode gets no prefilled extras.
     */
    private BeaconEditActivity form(int type, int mode, int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeaconEditActivity.class)
                .putExtra("BeaconType", type).putExtra("BeaconEditMode", mode);
        if (mode == 1) {
            intent.putExtra("BeaconId", id).putExtra("BeaconName", "Demo_iBeacon").putExtra("IBeaconUUID", DEMO_UUID)
                    .putExtra("IBeaconMajor", "187").putExtra("IBeaconMinor", "69").putExtra("IBeaconUrl", "http://a.example/");
        }
        return Robolectric.buildActivity(BeaconEditActivity.class, intent).setup().get();
    }

    private static EditText field(BeaconEditActivity form, int id) {
        return form.findViewById(id);
    }

    /**
     * Sets all five fields before clicking save, because the save click is what runs the checks.
     */
    private static void fill(BeaconEditActivity form, String name, String uuid, String major, String minor, String url) {
        field(form, R.id.beaconedit_name).setText(name);
        field(form, R.id.beaconedit_uuid).setText(uuid);
        field(form, R.id.beaconedit_major).setText(major);
        field(form, R.id.beaconedit_minor).setText(minor);
        field(form, R.id.beaconedit_url).setText(url);
        form.findViewById(R.id.save_details).performClick();
    }

    /**
     * A new handler per call over the same application database, so rows written through one are
     * read through the next.
     */
    private static BeaconListDbHandler db() {
        return new BeaconListDbHandler(RuntimeEnvironment.getApplication());
    }

    /**
     * Fills every stored column except the id, which the table assigns on insert; the second test
     * shows two inserts get different ids.
     */
    private static BeaconInformationModel beacon(String name, String uuid, String major, String minor, String url, int type, boolean isDefault) {
        BeaconInformationModel b = new BeaconInformationModel();
        b.mName = name;
        b.mUuid = uuid;
        b.mMajor = major;
        b.mMinor = minor;
        b.mUrl = url;
        b.mType = type;
        b.mDefault = isDefault;
        return b;
    }

    @Test
    public void theFormChecksEveryFieldBeforeSaving() {
        // Seeds the row that the duplicate and edit checks below clash with.
        db().addBeacon(beacon("Demo_iBeacon", DEMO_UUID, "187", "69", "http://a.example/", 0, true));

        BeaconEditActivity form = form(0, 0, 0);
        // A single space counts as blank, just like the empty fields.
        fill(form, "", " ", "", "", "");
        for (int id : new int[]{R.id.beaconedit_name, R.id.beaconedit_uuid, R.id.beaconedit_major, R.id.beaconedit_minor, R.id.beaconedit_url}) {
            assertEquals("This field can't be blank", String.valueOf(field(form, id).getError()));
        }

        // A truncated UUID fails the format check even though every other field passes.
        fill(form, "Shop", "218af652-73e3-40b3-b41c", "1", "2", "http://b.example/");
        assertEquals("Enter a UUID like 218af652-73e3-40b3-b41c-1953242c72f4", String.valueOf(field(form, R.id.beaconedit_uuid).getError()));

        // major and minor take only numbers from 0 to 65535
        EditText major = field(form, R.id.beaconedit_major);
        // Appending 6 to 6553 would make 65536, above 65535, so the digit is refused and the text
        // stays 6553.
        major.setText("6553");
        major.append("6");
        assertEquals("6553", major.getText().toString());
        // A non-digit rejects the whole new text, leaving the field empty.
        major.setText("12a");
        assertEquals("", major.getText().toString());
        major.setText("65535");
        assertEquals("65535", major.getText().toString());

        fill(form, "Shop", DEMO_UUID, "1", "2", "no url");
        assertEquals("Enter a valid URL", String.valueOf(field(form, R.id.beaconedit_url).getError()));

        // the same beacon typed in capitals and with a leading zero is already saved
        fill(form, "Copy", DEMO_UUID.toUpperCase(), "0187", "69", "http://b.example/");
        // Upper-case letters and major 0187 still match the saved lower-case UUID and 187, so
        // UUIDs are compared ignoring case and major and minor as numbers. The save is refused
        // with a toast, the form stays open and no row is added.
        assertEquals("A beacon with this UUID, major and minor is already saved", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(1, db().getAllBeacons().size());

        // the saved UUIDs are offered for an iBeacon
        assertEquals(1, ((AutoCompleteTextView) form.findViewById(R.id.beaconedit_uuid)).getAdapter().getCount());

        // editing a beacon may keep its own uuid, major and minor, but not take another's
        int demoId = db().getAllBeacons().get(0).mBeaconId;
        // Editing the seeded row with its own UUID, major and minor must not count as a clash.
        BeaconEditActivity edit = form(0, 1, demoId);
        fill(edit, "Demo", DEMO_UUID, "187", "69", "http://c.example/");
        assertTrue(edit.isFinishing());
        assertEquals("http://c.example/", db().getAllBeacons().get(0).mUrl);
        // A second row with major 1 and minor 1 gives the next edit a key to clash with.
        db().addBeacon(beacon("Other", DEMO_UUID, "1", "1", "http://d.example/", 2, false));
        BeaconEditActivity clash = form(0, 1, demoId);
        // Minor 01 equals 1 as a number, so this edit takes the Other row's key and is refused.
        fill(clash, "Demo", DEMO_UUID, "1", "01", "http://c.example/");
        assertFalse(clash.isFinishing());
    }

    @Test
    public void theTableKeepsBeaconsAndMatchesRangedOnes() {
        BeaconListDbHandler db = db();
        // Row A is stored with an upper-case UUID and a zero-padded major; row B has the same UUID
        // in lower case.
        db.addBeacon(beacon("A", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", "0010", "7", "https://a.example/", 2, true));
        db.addBeacon(beacon("B", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", "11", "7", "https://b.example/", 0, false));

        List<BeaconInformationModel> all = db.getAllBeacons();
        BeaconInformationModel a = all.get(0);
        // Values come back exactly as they were stored, not normalised.
        assertEquals(Arrays.asList("A", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", "0010", "7", "https://a.example/"),
                Arrays.asList(a.mName, a.mUuid, a.mMajor, a.mMinor, a.mUrl));
        assertEquals(2, a.mType);
        assertTrue(a.mDefault);
        assertFalse(all.get(1).mDefault);
        assertNotEquals(a.mBeaconId, all.get(1).mBeaconId);

        // the radar asks with the library's lower-case uuid and plain numbers
        assertEquals("https://a.example/", db.getUrlOfMatchingBeacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", "10", "7"));
        // Major 12 matches neither row, and a miss returns an empty string, not null.
        assertEquals("", db.getUrlOfMatchingBeacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", "12", "7"));
        // 07 equals B's minor 7 as a number, so B is counted once.
        assertEquals(1, db.getCountOfMatchingBeacons("e2c56db5-dffb-48d2-b060-d0f5a71096e0", "11", "07"));
        // The lookup also works from the upper-case side and returns B's row id.
        assertEquals(all.get(1).mBeaconId, db.getIdOfMatchingBeacon("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", "11", "7"));
        // An unmatched UUID gives -1.
        assertEquals(-1, db.getIdOfMatchingBeacon(DEMO_UUID, "11", "7"));
        // Both rows are listed even though their UUIDs differ only in case.
        assertEquals(2, db.getAllBeaconUUIDs().size());

        // an edit (the form carries no default flag) keeps the row's id and its default flag
        BeaconInformationModel edited = beacon("A2", a.mUuid, "10", "8", "https://a2.example/", 2, false);
        // Reusing A's id makes this an update of A: its name and minor change, yet mDefault stays
        // true even though the model carries false.
        edited.mBeaconId = a.mBeaconId;
        db.updateBeacon(edited);
        a = db.getAllBeacons().get(0);
        assertEquals("A2", a.mName);
        assertEquals("8", a.mMinor);
        assertTrue(a.mDefault);

        // Deletes B through its model, leaving only A.
        db.deleteBeacon(all.get(1));
        assertEquals(1, db.getAllBeacons().size());
    }

    @Test
    public void theDemoBeaconIsSeededOnce() {
        // The first activity is destroyed before the second starts, so the second start finds the
        // demo row already saved and adds none.
        Robolectric.buildActivity(CalrotecMainActivity.class).setup().destroy();
        Robolectric.buildActivity(CalrotecMainActivity.class).setup();
        List<BeaconInformationModel> all = db().getAllBeacons();
        assertEquals(1, all.size());
        assertEquals("Demo_iBeacon", all.get(0).mName);
        assertTrue(all.get(0).mDefault);
    }
}
