/*
 * Opens one activity in a Robolectric test as a user would, draws its whole window into a PNG and
 * prints the visible texts of its view tree. The activity class comes from the activity system
 * property and the output path from shot. Manifest permissions are granted and Bluetooth LE is
 * switched on before the activity is built, so its creation already sees them. After setup the
 * main looper is drained, then the decor view is drawn and walked by dump, indented one space per
 * level.
 */
package com.microchip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
/** The start: opens the activity named by -Dactivity as a user would (the permissions the manifest asks for
 *  granted, the phone's Bluetooth LE on), writes its screen to a PNG (-Dshot) and prints its visible texts. */
public class Launch {
    @Test
    public void start() throws Exception {
        // Class.forName fails on an unknown name, and asSubclass throws ClassCastException for a
        // class that is not an Activity; with no property the plain platform Activity opens.
        Class<? extends Activity> cls = Class.forName(System.getProperty("activity", "android.app.Activity")).asSubclass(Activity.class);
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // requestedPermissions is null when the manifest asks for none, so the grant is skipped
        // then.
        if (asked != null) shadowOf(app).grantPermissions(asked);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity a = Robolectric.buildActivity(cls).setup().get();
        // Runs the work posted during setup so the picture shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the qualifiers above fix;
        // createBitmap throws if either side is zero.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "target/screen.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        dump(root, "");
    }
    private void dump(View v, String indent) {
        // An INVISIBLE or GONE view is skipped together with all its children, even visible ones.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + " ");
    }
}
