package com.lorveria.simbleeformobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LorveriaScannerActivityTest {

    /**
     * Starts the activity that the manifest declares as the launcher, as the phone's launcher does.
     */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // Resolving the class from the launch intent keeps the test tied to whatever the manifest
        // declares; setup drives the activity through creation and resume to a visible state.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** A phone with Bluetooth LE, as the scanner's tests need it. */
    static void phone(boolean bluetoothOn, boolean locationGranted) {
        Application app = RuntimeEnvironment.getApplication();
        // Without this feature the activity shows the not-supported toast, which
        // phoneWithoutBluetoothLeIsTold relies on by never calling phone.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        if (locationGranted) {
            // Only coarse location is granted; when locationGranted is false nothing is granted,
            // so the app starts without it.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private static View row(ListActivity activity, int position) {
        // Rows are made by the list view's layout, so pending main-looper work runs first;
        // getChildAt gives null for a position with no row.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getListView().getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View row) {
        // Expects the row container's background to be a plain ColorDrawable; any other drawable
        // fails with a ClassCastException.
        return ((ColorDrawable) row.findViewById(R.id.lorveriaContainer).getBackground()).getColor();
    }

    @Test
    public void launcherShowsTheAppTitle() throws Exception {
        Activity activity = launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_title), toolbar.getTitle().toString());
    }

    @Test
    public void phoneWithoutBluetoothLeIsTold() throws Exception {
        launch();
        assertEquals("Bluetooth LE Not Supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationIsExplainedThenRequested() throws Exception {
        phone(true, false);
        Activity activity = launch().get();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app needs location access", shadowOf(explanation).getTitle().toString());
        // Nothing is requested while the explanation dialog is showing.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Dismissing the explanation is what leads to the permission request, once the posted
        // dismissal has run on the looper.
        explanation.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;

        // Clears the recorded dialogs so the null check below proves that a grant opens no new
        // dialog.
        ShadowAlertDialog.reset();
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The same request code with a denial must bring up the limited-functionality dialog.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Functionality limited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndDoesNotScan() throws Exception {
        phone(false, true);
        Activity activity = launch().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // No scan starts while Bluetooth is off.
        assertTrue(scanner().getActiveScans().isEmpty());

        // Declining closes the scanner rather than asking again.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanListsSortsAgesAndForgetsDevices() throws Exception {
        phone(true, true);
        ActivityController<? extends Activity> controller = launch();
        ListActivity activity = (ListActivity) controller.get();
        // The first active scan must use low-latency mode and filter on SIMBLEEUI_SERVICE; the
        // UUID is compared in lower case, the form UUID.toString produces.
        ShadowBluetoothLeScanner.ScanParams scan = scanner().getActiveScans().get(0);
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
        assertEquals(LorveriaDevice.SIMBLEEUI_SERVICE.toLowerCase(),
                scan.scanFilters().get(0).getServiceUuid().toString());

        LorveriaStandInDevice zed = new LorveriaStandInDevice("Zed", "00:00:00:00:00:01", -70, "zed sketch");
        LorveriaStandInDevice amy = new LorveriaStandInDevice("Amy", "00:00:00:00:00:02", -50, "amy sketch");
        LorveriaStandInDevice unnamed = new LorveriaStandInDevice(null, "00:00:00:00:00:03", -80, "");
        zed.advertise();
        amy.advertise();
        unnamed.advertise();
        // Rows are sorted by name, with the unnamed device first as an empty name: "", Amy, Zed,
        // whatever their signal strength.
        assertEquals(3, activity.getListAdapter().getCount());
        assertEquals("", text(row(activity, 0), R.id.lorveriaName));
        assertEquals("Amy", text(row(activity, 1), R.id.lorveriaName));
        assertEquals("RSSI: -50", text(row(activity, 1), R.id.lorveriaRSSI));
        assertEquals("amy sketch", text(row(activity, 1), R.id.lorveriaAdData));
        assertEquals("Zed", text(row(activity, 2), R.id.lorveriaName));

        // A new advertisement from a known address updates its row instead of adding one, so the
        // count stays 3.
        zed.rssi = -40;
        zed.advertise();
        assertEquals(3, activity.getListAdapter().getCount());
        assertEquals("RSSI: -40", text(row(activity, 2), R.id.lorveriaRSSI));
        // A row seen just now is light grey.
        assertEquals(Color.parseColor("#D3D3D3"), background(row(activity, 2)));

        // The app stamps results with the real clock, and its timer runs on the looper's.
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 2.1 s of real time with no result, and 500 ms of looper time for the timer, the
        // row turns red; one more advertisement turns it grey again.
        assertEquals(Color.RED, background(row(activity, 2)));
        zed.advertise();
        assertEquals(Color.parseColor("#D3D3D3"), background(row(activity, 2)));

        // Pausing must stop the scan and empty the list, so no row remains at position 0.
        controller.pause();
        assertTrue(scanner().getActiveScans().isEmpty());
        assertEquals(0, activity.getListAdapter().getCount());
        assertNull(row(activity, 0));
    }

    @Test
    public void menuHasSettingsAndHandlesIt() throws Exception {
        phone(true, true);
        Activity activity = launch().get();
        Menu menu = new RoboMenu(activity);
        // The options menu is inflated into a RoboMenu, and selecting the settings item must be
        // reported as handled.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings).getTitle());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void tappingARowOpensTheDeviceScreen() throws Exception {
        phone(true, true);
        ListActivity activity = (ListActivity) launch().get();
        LorveriaStandInDevice device = new LorveriaStandInDevice();
        device.advertise();
        // Clicking row 0 must start LorveriaUIActivity with the tapped BluetoothDevice under
        // "btDevice", and the scanner itself keeps running.
        shadowOf(activity.getListView()).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LorveriaUIActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(device.device, intent.<BluetoothDevice>getParcelableExtra("btDevice"));
        assertFalse(activity.isFinishing());
    }
}
