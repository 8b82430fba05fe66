/*
 * Drives Zigbee provisioning from the dashboard against a ZigbeeBoard that answers for the device.
 * The path runs from the dashboard to the scan list, then to the device information screen, then
 * to the commissioning screen. The helpers openScan, connect, openDevice and openCommissioning
 * walk that path in order. The board records the frames the app sends, and can hold its replies
 * while a test checks the progress dialog. Its public fields, such as stack, state and status, set
 * what it reports before a screen reads it. The later tests pin the advert filter, the
 * field-length checks, error replies, commissioning statuses and reconnection.
 */
package com.microchip.zigbeeprovisioning.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.microchip.mchpblelib.ZigbeeBoard;
import com.microchip.zigbeeprovisioning.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.microchip.mchpblelib.ZigbeeBoard.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Zigbee provisioning from the dashboard, a ZigbeeBoard answering for the device: scan, connect,
 * device information, name, factory reset and commissioning on each stack; then the frame and
 * input rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ZigbeeProvisioningTest {

    /**
     * A new board with a fixed address is made for each test.
     */
    private ZigbeeBoard board;
    /**
     * Kept so tearDown can destroy it. A test that destroys it itself sets it to null.
     */
    private ActivityController<ZigbeeProvisioningMainActivity> scan;

    @Before
    public void setUp() throws Exception {
        // ZigbeeBoard's static state is reset before the new board is created.
        ZigbeeBoard.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        board = new ZigbeeBoard("00:04:25:1C:A0:03");
    }

    @After
    public void tearDown() {
        if (scan != null) {
            scan.pause().stop().destroy();
        }
    }

    private ZigbeeProvisioningMainActivity openScan() {
        // Row 1 of the dashboard list must open the scan screen; the class name of the next Intent
        // is asserted.
        BLEProvisionDashboardActivity dashboard = Robolectric.buildActivity(BLEProvisionDashboardActivity.class).setup().get();
        ListView rows = dashboard.findViewById(R.id.devicelist);
        // The row view is built through the adapter because the list has not been laid out.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ZigbeeProvisioningMainActivity.class.getName(), next.getComponent().getClassName());
        scan = Robolectric.buildActivity(ZigbeeProvisioningMainActivity.class, next).setup();
        return scan.get();
    }

    /** Picks the board in the scan list; the board takes the link. Returns the screen opened. */
    private Intent connect(ZigbeeProvisioningMainActivity main) {
        // Service data FF 03 under FEDA is an advert the scan keeps, so the board becomes row 0
        // before it is clicked.
        board.advertise(-65, 0xFEDA, "FF 03");
        ((ListView) main.findViewById(R.id.chimeradevices)).performItemClick(null, 0, 0);
        board.accept();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The device information screen, with everything the board reported shown. */
    private ZigbeeDeviceInfoActivity openDevice() {
        Intent next = connect(openScan());
        ZigbeeDeviceInfoActivity info = Robolectric.buildActivity(ZigbeeDeviceInfoActivity.class, next).setup().get();
        awaitLoaded(info);
        return info;
    }

    private void awaitLoaded(ZigbeeDeviceInfoActivity info) {
        // Loading counts as done when the board's name is shown and the progress dialog has
        // closed.
        await(() -> board.name.equals(text(info, R.id.deviceNameValue)) && !ShadowDialog.getLatestDialog().isShowing());
        // Taken here so that later board.frames(n) calls see only frames sent after loading.
        board.frames(0);
    }

    /** The provisioning menu of the device screen opens commissioning with what the device reported. */
    private ZigbeeProvisioningControlActivity openCommissioning(ZigbeeDeviceInfoActivity info) {
        shadowOf(info).clickMenuItem(R.id.menuprovision_btn);
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(ZigbeeProvisioningControlActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ZigbeeProvisioningControlActivity.class, next).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void setText(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String progressMessage() {
        // Fails unless the latest dialog is a ProgressDialog that is still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ProgressDialog && d.isShowing());
        return shadowOf((ProgressDialog) d).getMessage().toString();
    }

    private static String resultMessage() {
        // Fails if the latest dialog is still the progress dialog; returns "title: message".
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(d instanceof ProgressDialog);
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanListsZigbeeDevicesWithNameAndSignal() {
        ZigbeeProvisioningMainActivity main = openScan();
        assertEquals("PIC32CXBZ", main.getSupportActionBar().getTitle().toString());
        board.advertise(-65, 0xFEDA, "FF 03");
        ListView list = main.findViewById(R.id.chimeradevices);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ZB_Light", ((TextView) row.findViewById(R.id.name)).getText().toString());
        ImageView signal = row.findViewById(R.id.signal_strength);
        // An advert at -65 dBm is asserted to show the signal2 drawable.
        assertEquals(R.drawable.signal2, shadowOf(signal.getDrawable()).getCreatedFromResId());
        // The light status part of the row stays hidden for this device.
        assertEquals(View.GONE, row.findViewById(R.id.lightstatuslayout).getVisibility());
    }

    @Test
    public void connectShowsTheDeviceInformation() {
        ZigbeeProvisioningMainActivity main = openScan();
        Intent next = connect(main);
        assertEquals(ZigbeeDeviceInfoActivity.class.getName(), next.getComponent().getClassName());
        // With replies held back, the first five queries can be taken while the progress dialog is
        // still showing. Answering them lets the rest go out, and the whole set is compared
        // without regard to order.
        board.answering = false;
        ZigbeeDeviceInfoActivity info = Robolectric.buildActivity(ZigbeeDeviceInfoActivity.class, next).setup().get();
        List<String> frames = board.frames(5);
        assertEquals("Reading device information...", progressMessage());
        board.answering = true;
        board.answer(frames);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        frames.addAll(board.frames(0));
        assertTrue(frames.toString(), frames.containsAll(Arrays.asList("81 01 51", "81 01 56", "81 01 57", "81 01 59",
                "81 01 70", "81 01 55", "81 01 50", "81 01 53")));

        assertEquals("Dimmable Light", text(info, R.id.devicetypevalue));
        assertEquals("1.0.0", text(info, R.id.softwareVerValue));
        assertEquals("15", text(info, R.id.currentChannelValue));
        // The board address 00:04:25:1C:A0:03 is shown with FF:FE between its two halves, giving
        // 00:04:25:FF:FE:1C:A0:03.
        assertEquals("00:04:25:FF:FE:1C:A0:03", text(info, R.id.currentMacIdValue));
        assertEquals("Not Commissioned", text(info, R.id.deviceStateValue));
        assertEquals("ZB_Light", text(info, R.id.deviceNameValue));
        assertEquals(View.VISIBLE, info.findViewById(R.id.device_type_layout).getVisibility());
    }

    @Test
    public void aNewDeviceNameIsSetAndReadBack() {
        ZigbeeDeviceInfoActivity info = openDevice();
        setText(info, R.id.deviceNameValue, "Lamp 2");
        board.answering = false;
        info.findViewById(R.id.saveDeviceName).performClick();
        List<String> frames = board.frames(1);
        // The set-name frame is asserted byte for byte for the name "Lamp 2" typed above.
        assertEquals(Arrays.asList("81 07 52 4C 61 6D 70 20 32"), frames);
        assertEquals("Device Name setting is in progress...", progressMessage());
        board.answering = true;
        board.answer(frames);
        // After the set reply, the app sends one more query, asserted here as "81 01 53"; the test
        // then waits for the name shown to be "Lamp 2".
        assertEquals(Arrays.asList("81 01 53"), board.frames(1));
        await(() -> "Lamp 2".equals(text(info, R.id.deviceNameValue)));
        assertTrue(ShadowToast.showedToast("Device Name setting success!!"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void factoryResetIsSentAndTheResetDeviceIsReadAgain() {
        // With state 1, the device screen shows "Commissioned" before the reset.
        board.state = 1;
        ZigbeeDeviceInfoActivity info = openDevice();
        assertEquals("Commissioned", text(info, R.id.deviceStateValue));
        board.answering = false;
        info.findViewById(R.id.factory_reset_btn).performClick();
        List<String> frames = board.frames(1);
        assertEquals(Arrays.asList("81 01 5F"), frames);
        assertEquals("Factory reset is in progress...", progressMessage());
        board.answering = true;
        board.answer(frames);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Not Commissioned", text(info, R.id.deviceStateValue));
    }

    @Test
    public void aFailedFactoryResetIsToastedAndTheSpinnerGoes() {
        ZigbeeDeviceInfoActivity info = openDevice();
        // The board answers the reset frame (opcode 0x5F) with status 3; the screen shows a toast,
        // closes its dialog and stays open.
        board.status.put(0x5F, 3);
        info.findViewById(R.id.factory_reset_btn).performClick();
        assertEquals(Arrays.asList("81 01 5F"), board.frames(1));
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Operation Fail", ShadowToast.getTextOfLatestToast());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(info.isFinishing());
    }

    @Test
    public void commissioningWithTheDefaultChannelMap() {
        ZigbeeDeviceInfoActivity info = openDevice();
        ZigbeeProvisioningControlActivity control = openCommissioning(info);
        CheckBox ch11 = control.findViewById(R.id.checkbox11);
        CheckBox ch20 = control.findViewById(R.id.checkbox20);
        // By default channels 11 and 12 are ticked and 20 is not. Swapping 11 for 20 changes the
        // channel map, so a map frame goes before the commissioning frame.
        assertTrue(ch11.isChecked());
        assertTrue(((CheckBox) control.findViewById(R.id.checkbox12)).isChecked());
        assertFalse(ch20.isChecked());
        assertEquals(View.GONE, control.findViewById(R.id.pan_id_layout).getVisibility());
        ch11.setChecked(false);
        ch20.setChecked(true);

        control.findViewById(R.id.provisionBtn).performClick();
        assertEquals(Arrays.asList("81 05 54 00 10 10 00", "81 01 5E"), board.frames(2));
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && "Commissioning is in progress..\n   Wait for 180 Seconds!".equals(progressMessage()));
        // Status 01 in a notification from the board shows the "joined" result dialog.
        board.send("81 02 60 01");
        assertEquals("Commissioning Completed: Device Joined to existing network!", resultMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(control.isFinishing());
    }

    @Test
    public void commissioningWithThreadParameters() {
        // Stack 1 hides the device type and channel map and shows the network key; the PAN ID,
        // extended PAN ID and channel come from what the board reported.
        board.stack = 1;
        ZigbeeDeviceInfoActivity info = openDevice();
        assertEquals(View.GONE, info.findViewById(R.id.device_type_layout).getVisibility());
        ZigbeeProvisioningControlActivity control = openCommissioning(info);
        assertEquals(View.GONE, control.findViewById(R.id.channel_map_layout).getVisibility());
        assertEquals(View.VISIBLE, control.findViewById(R.id.network_key_layout).getVisibility());
        assertEquals("12AB", text(control, R.id.pan_id_edit_text));
        assertEquals("DEAD00BEEF00CAFE", text(control, R.id.ext_pan_edit_text));
        assertEquals(15, ((NumberPicker) control.findViewById(R.id.channel_number_picker)).getValue());
        // The lower-case PAN ID "1a2b" goes out as bytes 1A 2B, and channel 26 goes out as 0x1A in
        // the "5A" frame.
        setText(control, R.id.pan_id_edit_text, "1a2b");
        setText(control, R.id.network_name_edit_text, "Home");
        ((NumberPicker) control.findViewById(R.id.channel_number_picker)).setValue(26);

        control.findViewById(R.id.provisionBtn).performClick();
        // Nine parameter frames in this order, the last one starting commissioning.
        assertEquals(Arrays.asList("81 03 74 1A 2B", "81 02 5A 1A", "81 05 72 00 F8 FF 07",
                "81 11 7E 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00",
                "81 09 76 DE AD 00 BE EF 00 CA FE", "81 05 78 48 6F 6D 65", "81 09 7C FD 00 0D B8 00 00 00 00",
                "81 11 7A 00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF", "81 01 5E"), board.frames(9));
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // the device's own status, as for the default stack
        board.send("81 02 60 01");
        assertEquals("Commissioning Completed: Device Joined to existing network!", resultMessage());
        // A second status on the same screen replaces the result, here with the "failed" dialog
        // for status 00.
        board.send("81 02 60 00");
        assertEquals("Commissioning Failed: Did not find nearby network to Join!", resultMessage());
        // The board stores the network name it was given, "Home".
        assertEquals("Home", board.networkName);
    }

    // ---- rules ----

    /** Only FEDA service data starting FF 03 is a Zigbee device, wherever it stands in the advert. */
    @Test
    public void theScanKeepsOnlyZigbeeAdverts() {
        ZigbeeProvisioningMainActivity main = openScan();
        ListView list = main.findViewById(R.id.chimeradevices);
        // Each rejected advert has a flaw: FEDA data with one byte too many, FF 03 under another
        // service, or FEDA data one byte short.
        board.advertise(-50, 0xFEDA, "FF 02 01");
        board.advertise(-50, 0x180F, "FF 03");
        board.advertise(-50, 0xFEDA, "FF");
        assertEquals(0, list.getAdapter().getCount());
        // Other service data after the FEDA entry does not stop the match.
        board.advertise(-50, 0xFEDA, "FF 03", 0xFFFF, "64");
        assertEquals(1, list.getAdapter().getCount());
    }

    /** MAC/PHY send PAN, channel, mask and user parameter only; each wrong length stops the chain with its toast. */
    @Test
    public void parameterLengthsAreCheckedAsTheChainReachesThem() {
        board.stack = 1;
        ZigbeeProvisioningControlActivity control = openCommissioning(openDevice());
        // Every field starts wrong. Each click stops at the first field still wrong, and that
        // field is then fixed, so the rows must follow the order in which the chain checks the
        // fields.
        String[][] steps = {
                // field, wrong value, toast, right value
                {"pan", "12A", "Pan ID should be of 4 characters and hexadecimal format.", "12AB"},
                {"mask", "00F8FF0", "Channel mask should be of 8 characters and hexadecimal format.", "00F8FF07"},
                {"user", "0011", "User Parameter should be of 32 characters and hexadecimal format.", "00112233445566778899AABBCCDDEEFF"},
                {"ext", "DEAD", "Ext Pan ID should be of 16 characters and hexadecimal format.", "DEAD00BEEF00CAFE"},
                {"mesh", "FD00", "Mesh local prefix should be of 16 characters and hexadecimal format.", "FD000DB800000000"},
                {"key", "0011", "Network key should be of 32 characters and hexadecimal format.", "00112233445566778899AABBCCDDEEFF"},
        };
        int[] ids = {R.id.pan_id_edit_text, R.id.channel_mask_edit_text, R.id.user_parameter_edit_text,
                R.id.ext_pan_edit_text, R.id.mesh_local_edit_text, R.id.network_key_edit_text};
        for (int i = 0; i < ids.length; i++) {
            setText(control, ids[i], steps[i][1]);
        }
        for (int i = 0; i < ids.length; i++) {
            control.findViewById(R.id.provisionBtn).performClick();
            await(() -> ShadowToast.shownToastCount() > 0);
            assertEquals(steps[i][0], steps[i][2], ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            // Takes the frames sent before the check that failed, so they do not leak into the
            // final assertion.
            board.frames(0);
            setText(control, ids[i], steps[i][3]);
        }
        // With every field right, this click is asserted to send exactly these three frames.
        control.findViewById(R.id.provisionBtn).performClick();
        assertEquals(Arrays.asList("81 03 74 12 AB", "81 11 7A 00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF",
                "81 01 5E"), board.frames(3));
    }

    @Test
    public void macAndPhyStacksSendOnlyTheirParameters() {
        // Stacks 2 and 3 each go through a fresh scan, device and commissioning screen. scan is
        // destroyed and set to null, so tearDown does not destroy it a second time.
        for (int stack : new int[]{2, 3}) {
            board.stack = stack;
            ZigbeeProvisioningControlActivity control = openCommissioning(openDevice());
            assertEquals(View.GONE, control.findViewById(R.id.ext_pan_layout).getVisibility());
            setText(control, R.id.user_parameter_edit_text, "00112233445566778899AABBCCDDEEFF");
            control.findViewById(R.id.provisionBtn).performClick();
            assertEquals(Arrays.asList("81 03 74 12 AB", "81 02 5A 0F", "81 05 72 00 F8 FF 07",
                    "81 11 7E 00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF", "81 01 5E"), board.frames(5));
            scan.pause().stop().destroy();
            scan = null;
        }
    }

    /** A set reply with an error status is toasted with what failed, and the chain stops there. */
    @Test
    public void errorRepliesAreShownWithWhatFailed() {
        board.stack = 2;
        ZigbeeProvisioningControlActivity control = openCommissioning(openDevice());
        // Indexed by status - 1: status 1 gives "Op Code Not Supported", 2 "Invalid Parameter" and
        // 3 "Operation Fail", each as written.
        String[] reasons = {" : Op Code Not Supported", " : Invalid Parameter", " :Operation Fail"};
        for (int status = 1; status <= 3; status++) {
            // A non-zero status on the PAN ID frame (opcode 0x74) stops the chain after that
            // single frame.
            board.status.put(0x74, status);
            control.findViewById(R.id.provisionBtn).performClick();
            assertEquals(Arrays.asList("81 03 74 12 AB"), board.frames(1));
            await(() -> ShadowToast.shownToastCount() > 0);
            assertEquals("Pan ID failed." + reasons[status - 1], ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    /**
     * An unchanged channel map starts commissioning at once; without a notification the status
     * is asked after 190 s; each status has its dialog.
     */
    @Test
    public void commissioningStatusesAndTheStatusQuery() {
        ZigbeeProvisioningControlActivity control = openCommissioning(openDevice());
        // With the channel map unchanged, the only frame is the commissioning start.
        control.findViewById(R.id.provisionBtn).performClick();
        assertEquals(Arrays.asList("81 01 5E"), board.frames(1));
        board.commissionResult = 0;
        // After 190 s of fake time with no notification, the screen asks for the status with "81
        // 01 58". The board's commissionResult of 0 gives the "failed" dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(190));
        assertEquals(Arrays.asList("81 01 58"), board.frames(1));
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Commissioning Failed: Did not find nearby network to Join!", resultMessage());

        String joined = "Commissioning Completed: Device Joined to existing network!";
        String formed = "Commissioning Completed: Device Formed new network!";
        String unknown = "Commissioning Failed: Unknown Status!";
        // Statuses 1 and 3 mean joined, 4 and 6 mean formed, and 2, 5 and 7 mean unknown, as each
        // assertion below checks.
        String[] expected = {joined, unknown, joined, formed, unknown, formed, unknown};
        for (int status = 1; status <= 7; status++) {
            board.send(String.format("81 02 60 %02X", status));
            assertEquals("status " + status, expected[status - 1], resultMessage());
        }
    }

    /** A lost link returns to a new scan screen, which keeps the manager and connects again. */
    @Test
    public void aLostLinkReturnsToTheScanAndTheDeviceConnectsAgain() {
        ZigbeeDeviceInfoActivity info = openDevice();
        board.drop();
        // A dropped link shows a toast and relaunches the scan screen with
        // FLAG_ACTIVITY_CLEAR_TASK.
        assertEquals("BLE Disconnected", ShadowToast.getTextOfLatestToast());
        Intent relaunch = shadowOf(info).getNextStartedActivity();
        assertEquals(ZigbeeProvisioningMainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        ActivityController<ZigbeeProvisioningMainActivity> old = scan;
        // The new scan screen is built before the old one is destroyed, and must still connect and
        // load the device.
        scan = Robolectric.buildActivity(ZigbeeProvisioningMainActivity.class, relaunch).setup();
        old.pause().stop().destroy();
        Intent next = connect(scan.get());
        assertEquals(ZigbeeDeviceInfoActivity.class.getName(), next.getComponent().getClassName());
        awaitLoaded(Robolectric.buildActivity(ZigbeeDeviceInfoActivity.class, next).setup().get());
    }

    /** A board ready before the device screen exists gets its queries from that screen. */
    @Test
    public void aBoardFasterThanTheDeviceScreen() {
        Intent next = connect(openScan());
        // The board is allowed to finish its side of the connection before the device screen is
        // created; that screen must still send its queries and fill in the device type.
        ZigbeeBoard.settle();
        ZigbeeDeviceInfoActivity info = Robolectric.buildActivity(ZigbeeDeviceInfoActivity.class, next).setup().get();
        awaitLoaded(info);
        assertEquals("Dimmable Light", text(info, R.id.devicetypevalue));
    }
}
